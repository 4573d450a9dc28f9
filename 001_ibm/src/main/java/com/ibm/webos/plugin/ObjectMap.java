/*
 * Reads a stanza that names a list of pluggables, a required default pluggable and an optional
 * class they must be, then resolves them all during init. At request time mapToObject walks the
 * resolved list in configured order and returns the first entry that claims the name, or the
 * default if none does. An entry claims a name either through its own ProxyMapperInterface test
 * or, failing that, because the name starts with that entry's configured stanza name. objectList
 * and objectNameList share indexes, so position i in one always belongs with position i in the
 * other.
 */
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
 * A general mapping service.  This pluggable maps request names
 * to arbitrary objects. 
 */
public class ObjectMap extends GenericPluggable implements ObjectMapPluggable {
   /**
    * objectClass starts as Pluggable.class, so when object-class is not configured the list
    * entries are only required to be pluggables.
    */
   public ObjectMap() {
      objectClass = Pluggable.class;
      objectNameList = null;
      defaultName = null;
      objectClassName = null;
   }

   protected Pluggable[] objectList=null;
   protected Pluggable defaultObject=null;
   protected Class objectClass;
   String[] objectNameList;
   String defaultName;
   String objectClassName;

   public void init(PluggableConfig config) throws PluggableException {
      super.init(config);

      HashMap tokens = new HashMap(6);
      tokens.put("object-list", new StringArrayTokenData() {
         protected boolean setValue(String[] value) {
            objectNameList = value;
            return true;
         }
      });
      tokens.put("default-object", new StringTokenData() {
         protected boolean setValue(String value) {
            defaultName = value;
            return true;
         }
      });
      tokens.put("object-class", new StringTokenData() {
         protected boolean setValue(String value) {
            objectClassName = value;
            return true;
         }
      });
      // rc collects every failure rather than stopping at the first one. Each check below logs its
      // problem and clears rc, so one run reports all missing stanzas and bad class names before
      // the single exception at the end.
      boolean rc = verifyCompleteStanza(tokens);
      if (defaultName != null) {
         defaultObject = getPluggableContext().getPluggable(defaultName);
         if (defaultObject == null) {
            logConfigError(
               new StringBuffer("stanza for '").append(defaultName).append(" is missing").toString()
            );
            rc = false;
         }
      } else {
         logConfigError("Required keyword default-object is missing");
         rc = false;
      }
      // The class is resolved before the list is loaded because the loop passes objectClass to
      // getPluggable. If the name cannot be loaded, objectClass keeps the Pluggable.class default.
      if (objectClassName != null) {
         try {
            objectClass = Class.forName(objectClassName);
         } catch (Throwable e) {
            logConfigError(
               new StringBuffer("Invalid class name '").append(objectClassName).
                     append("': ").append(e.toString()).toString()
            );
            rc = false;
         }
      }
      if (objectNameList != null) {
         objectList = new Pluggable[objectNameList.length];
         for (int i = 0; i < objectNameList.length; ++i) {
            objectList[i] = getPluggable(objectNameList[i], objectClass);
            if (objectList[i] == null) {
               logConfigError(
                  new StringBuffer("Stanza for '").append(objectNameList[i]).
                                                   append("' is missing").toString()
               );
               rc = false;
            }
         }
      }
      if (!rc) throw new PluggableException(config, "failed initialization");
   }

   public Object mapToObject(String name) {
      // The first match wins, so list order matters. With object-list "doc", "docs", the name
      // "docs/a.html" starts with "doc" and returns the first entry, so the second entry can never
      // be reached by a prefix match. A null objectList skips the loop and returns defaultObject.
      for (int i = 0; objectList != null && i < objectList.length; ++i) {
         Pluggable x = objectList[i];
         boolean rc;
         if (x instanceof ProxyMapperInterface) {
            rc = ((ProxyMapperInterface)x).mapsToName(name);
         } else if (name.startsWith(objectNameList[i])) {
            rc= true;
         } else {
            rc= false;
         }
         if (rc) return x;
      }
      return defaultObject;
   }

   public Class getObjectClass() {
      return objectClass;
   }
}
