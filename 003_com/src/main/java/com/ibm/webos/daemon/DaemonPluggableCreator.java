package com.ibm.webos.daemon;

import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.util.Keywords;

import java.util.Map;
import java.util.Properties;

/**
 * Class used by Daemon to create PluggableConfig and Pluggable classes.  This
 * is used for all components.
 * @see DaemonPluggableConfig
 * @see com.ibm.webos.api.Pluggable
 */
public class DaemonPluggableCreator {

   /** Interface to be implemented by the Pluggable. */
   protected Class iface;
   /** Default name of Pluggable class */
   protected String defaultName=null;
   /** Shortcut name map.  Maps the abbreviation to the full class name. */
   protected Map shortcuts=null;

   /** Constructor.
     * @param comp The name of the component
     * @param iface The name of the interface to be implemented by this type of Pluggable
     * @param defName The default name of the Pluggable class to use if none is specified
     * @param map Map of commonly used names onto their full class names, for convenience
     * @exception ClassNotFoundException
     */
   public DaemonPluggableCreator(String comp, String iface, String defName, Map map) throws ClassNotFoundException {
      // Resolves the interface first. defaultName and shortcuts are used later by
      // createPluggable().
      this(iface);
      defaultName=defName;
      shortcuts=map;
   }

   /** Constructor
     * @param iface String containing name of an interface.
     * @exception ClassNotFoundException
     */
   public DaemonPluggableCreator(String iface) throws ClassNotFoundException {
      try {
         // A null iface leaves no interface check, so any Pluggable is accepted.
         if(iface!=null)
            this.iface=Class.forName(iface);
      } catch (ClassNotFoundException e) {
         throw e;
      } catch (Throwable t) {
         // Other failures, such as linkage or static initializer errors, are turned into
         // ClassNotFoundException, so callers handle a single checked type.
         throw new ClassNotFoundException(t.getMessage());
      }
   }

   String handleShortcuts(String name) {
      String n;
      // A name missing from the map, or any name when there is no map, is returned unchanged as
      // the class name.
      if(shortcuts!=null && (n=(String) shortcuts.get(name))!=null)
         return n;
      else return name;
   }

   /** Create a PluggableConfig object for the specified Pluggable.
     * @param pc The context to be used for the configuration
     * @param prop The properties to be used by the configuration
     * @param plug The Pluggable to be wrapped with this config
     */
   public DaemonPluggableConfig createPluggableConfig(PluggableContext pc, Properties prop, Pluggable plug) {
      return new DaemonPluggableConfig(pc,prop,plug);
   }

   /** Create a Pluggable using the implementation specified by the passed string. */
   public Pluggable createPluggable(String name, String cfgfile) {
      // A missing class key falls back to the default. If both are null, a config error is logged
      // and null is returned.
      if(name==null)
         name=defaultName;
      Pluggable plug=null;
      if(name==null)
         Daemon.log.logConfigError("DCreator01",cfgfile,Keywords.classKey);
      else {
        String className=handleShortcuts(name);
        try {
           Class c;
           c=Class.forName(className);
           Object o;
           // Assignability is checked before newInstance(), so no instance of a non-Pluggable
           // class is ever created.
           if(!(pluggableClass == null
                   ? pluggableClass = loadClass("com.ibm.webos.api.Pluggable")
                   : pluggableClass).isAssignableFrom(c))
                   Daemon.log.logConfigError("DCreator02",new Object[]{cfgfile,className,"com.ibm.webos.api.Pluggable"});
           else {
              o=c.newInstance();
              // The component-specific interface is checked on the instance.
              if(iface!=null && !iface.isInstance(o))
                      Daemon.log.logConfigError("DCreator02",new Object[]{cfgfile,className,iface.getName()});
              else if (o instanceof Pluggable)
                 plug=(Pluggable) o;
              else Daemon.log.logConfigError("DCreator02",new Object[]{cfgfile,className,"com.ibm.webos.api.Pluggable"});
         }
        } catch (Throwable t) {
           // Any failure, from class loading to the constructor, is logged and the method returns
           // null.
           Daemon.log.logConfigError("DCreator03",new Object[]{cfgfile,className,t.toString()});
		}
      }
      return plug;
   }

   static Class pluggableClass = null;

  /*
   * Replacement for Class.forName()
   *
   * Same as Class.forName() but if the class is not found this method
   * throws a NoClassDefFoundError instead of ClassNotFoundException.
   *
   * @param s the class name to resolve into a Class object.
   *  @return a Class object for the specified class name.
   */
  static Class loadClass(String s)
  {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
