package com.ibm.webos.plugin;

import com.ibm.webos.api.ObjectMapPluggable;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ProxyMapperInterface;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;

/**
 * Create a map between URIs/URLs and java objects derived from a
 * related class.
 *                                                                          <p>
 * The mapping flow looks like:  ObjectMap looks in the
 * array named "objectList" for each java object.  If the
 * java object does an <code>instanceof</code> ProxyMapperInterface, its
 * <code>mapsToName()</code> is used to determine if a proposed
 * URI or URL is within their scope.  If not an instanceof ProxyMapperInterface,
 * the object names in the object directory stanza are compared to
 * see if the proposed URI or URL begins with a set of charaters
 * identitcal to the name of the object.                                      <p>
 * 
 * Finally, if no object is found to map the proposed URI or URL to,
 * a default object named by directive in the object directory stanza
 * is returned.
 * 	                                                                     <br>
 * If a configuration error is encountered, initialization fails.
 *                                                                          <br>
 * ObjectMap accepts the following directives:                      <br>
 * <dl>
 * <dt>[object-list <i>pluggable-name</i>]<dd>                                          
 * A list of Pluggable names, each of which is an object we attach to
 * this namespace.                                                             <br>
 * </dl><dl>
 * <dt>[object-class &lt;classname&gt;]<dd>
 * The class of template managed by this object, which should be
 * derived from 'com.ibm.webos.api.Pluggable'                                  <br>
 * </dl><dl>
 * <dt>[default-object <i>pluggable-name</i>]<dd>
 * The name of the default object to use for unknown URIs/URLs                 <br>
 * </dl>
 *
 */
public class ObjectMap extends com.ibm.webos.plugin.GenericPluggable
  /*                          */implements ObjectMapPluggable {

  // the set of objects managed by this object
  protected Pluggable[] objectList = null;

  // the default object for this namespace
  protected Pluggable defaultObject = null;

  /**
   * The default is the Pluggable interface, and the loaded Class is cached in the static
   * pluggableClass so later instances skip the lookup. loadClass turns a missing class into
   * NoClassDefFoundError, so that failure surfaces when an instance is created, not in init.
   */
  protected Class objectClass = pluggableClass == null ?
    pluggableClass = loadClass("com.ibm.webos.api.Pluggable") : pluggableClass;

  // the set of names of objects managed by this object
  String objectNameList[] = null;

  // the name of the default object for this namespace
  String defaultName = null;

  // the descriptive class of object we intend to host
  String objectClassName = null;

  static Class pluggableClass;

  /**
   * Ask GenericPluggable to do most of the initialization work, but also
   * collect the object list, the default object and the object class.
   */
  public void init(PluggableConfig c) throws PluggableException {

    // This runs first so getPluggableContext, verifyCompleteStanza and logConfigError are ready.
    super.init(c);
    
    HashMap m = new HashMap(6);

    m.put("object-list", new StringArrayTokenData() {
      protected boolean setValue(String[] value) {
        objectNameList = value;
        return true;
      }
    });

    m.put("default-object", new StringTokenData() {
      protected boolean setValue(String value) {
        defaultName = value;
        return true;
      }
    });

    m.put("object-class", new StringTokenData() {
      protected boolean setValue(String value) {
        objectClassName = value;
        return true;
      }
    });

    // result only ever goes from true to false below, so every configuration error is logged
    // before the single exception at the end.
    boolean result = verifyCompleteStanza(m);

    // default-object is required and must name an existing pluggable stanza.
    if (defaultName != null) {
      // find a suitable default object
      defaultObject = getPluggableContext().getPluggable(defaultName);
      if (defaultObject == null) {
        logConfigError("stanza for '" + defaultName + " is missing");
        result = false;
      }
    } else {
      logConfigError("Required keyword default-object is missing");
      result = false;
    }
    
    // a private class for objects managed by this namespace?
    if (objectClassName != null) {
      Class test;
      try {
        // Any Throwable, including linkage errors from the named class, is caught and reported as
        // an invalid class name.
        test = Class.forName(objectClassName);
        // objectClass changes only on success, and before the lookup below, which fetches each
        // listed object by objectClass.
        objectClass = test;
      } catch (Throwable t) {
        logConfigError("Invalid class name '" + objectClassName
        /**/ + "': " + t.toString());
        result = false;
      }
    }

    // get all the objects managed by this namespace
    if (null != objectNameList) {
      // objectList stays index-aligned with objectNameList; mapToObject relies on that pairing for
      // its name-prefix match.
      objectList = new Pluggable[objectNameList.length];
      for (int i = 0; i < objectNameList.length; i++) {
        objectList[i] = getPluggable(objectNameList[i],objectClass);
        // make sure we have a valid object vs trusting it 
        if (null == objectList[i]) {
          logConfigError("Stanza for '" + objectNameList[i] + "' is missing");
          result = false;
        }
      }  
    }
    if (!result) throw new PluggableException(c, "failed initialization");
  }

  /**
   * Using our managed objects, try to find one that would handle
   * a request sent to the server by the given name.<br>
   *
   * @param file_name is the full MIME-COOKED-URL passed in a request
   *                                            <br>
   * Returns an object.<br>
   */
  public Object mapToObject(String file_name) {
    // search the managed objects for one to serve our request
    int i;
    // The first match in list order wins. With plain (non-ProxyMapperInterface) objects "/a"
    // listed before "/ab", a request for "/abc" goes to "/a", so more specific names belong
    // earlier.
    for (i = 0; objectList != null && i < objectList.length; i++) {
      boolean map_to_name;
      Pluggable test = objectList[i];
      if (test instanceof ProxyMapperInterface) {
        map_to_name = ((ProxyMapperInterface)test).mapsToName(file_name);
      } else {
        // some classes may not be ProxyMapperInterfaces, so match
        // a name that starts with or equals the object name
        if (file_name.startsWith(objectNameList[i])) {
          map_to_name = true;
        } else {
          map_to_name = false;
        }
      }
      if (map_to_name) return test;
    }

    // no object found, so return the default
    return defaultObject;

  }

  /**
   * Return the class of the objects managed by this selector.
   **/
  public Class getObjectClass() {
    return objectClass;
  }

  /**
   * This turns the checked ClassNotFoundException into an unchecked error, so it can be called
   * from a field initializer.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}
