package com.ibm.webos.plugin;

import com.ibm.webos.api.ObjectMapPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ProcessProperties;
import com.ibm.webos.api.RenameInterface;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps an object name to a ProcessProperties using the extensions. The mapped ProcessProperties is returned when mapToObject is
 * called.
 *
 * @see com.ibm.webos.plugin.PublishProcessProperties
 */

public class ProcessPropertiesMap extends GenericPluggable implements ObjectMapPluggable, RenameInterface
{
    /** HashMap of extensions and their ProcessProperties */
				protected HashMap extensionMap;
    /** Used when the object name does not match the object list. */
				protected ProcessProperties defaultProperties;


				/** Stanza keyword determining the ProcessProperties and corresponding extensions */
				String[] extensionList = null;

				/** Stanza keyword determining the default ProcessProperties */
				String defaultExtensionName = null;

				/** Pluggable reflection Class */
				static Class processPropertiesClass;

    

				public void init(PluggableConfig configObj) throws PluggableException
				{
						
						super.init(configObj);
						
						HashMap tokenMap = new HashMap (6);
						tokenMap.put("extension", new StringArrayTokenData() {
										protected boolean setValue(String[] value)
          {
              extensionList = value;
              return true;
          }
								});
						tokenMap.put("default-extension", new StringTokenData() {
										protected boolean setValue(String value)
          {
              defaultExtensionName = value;
              return true;
          }
								});

						boolean rc = verifyCompleteStanza(tokenMap);


						if (extensionList != null)
						{
             // Sized to the number of extension entries. Each entry may contribute several keys.
             extensionMap = new HashMap (extensionList.length);

             for (int i=0; i<extensionList.length; i++)
              {
             		ProcessProperties ext =
                        (ProcessProperties)
                        getPluggable(extensionList[i],(processPropertiesClass == null ?
                                (processPropertiesClass = classForName("com.ibm.webos.api.ProcessProperties")) : processPropertiesClass));

									String[] extKeys = null;
								if (ext == null)
									{
										logConfigError("EXTMP01", extensionList[i], null);
												rc = false;
										}
									else
              {
												extKeys = ext.getKeyList();
              			if (extKeys == null)
														{
												logConfigError("EXTMP02", extensionList[i], null);
																rc = false;
												}
              }
									// rc is cumulative, so once any entry has failed, later valid
									// entries are neither registered nor given the renamer. init
									// then throws anyway.
									if (rc)
										{
												Map themap = ext.getPropertiesMap();
												// Puts this map under "assembler-renamer" in each
												// registered ProcessProperties, making getNewName
												// reachable from its properties.
												themap.put("assembler-renamer", this);

									
												for (int k=0; k<extKeys.length; k++)
                  {
                  		// Keys must include the leading dot to be found, since getSpecifiedObject
                  		// looks up ".html" for "a/b.html". A key listed by several extensions ends
                  		// up mapped to the last one.
                  		extensionMap.put(extKeys[k], ext);
                  }
              }

             }
						} else
              {
									// An empty map rather than null lets getSpecifiedObject look
									// up without a null check.
									extensionMap = new HashMap(0);
              }
						
						// default-extension is optional. Without it, names no extension matches
						// fall through to BaseProcessProperties.defaultProcessProperties in
						// mapToObject.
						if (defaultExtensionName!=null)
  						{
               defaultProperties = (ProcessProperties)
                       getPluggable(defaultExtensionName, (processPropertiesClass == null ?
                               (processPropertiesClass = classForName("com.ibm.webos.api.ProcessProperties")) : processPropertiesClass));
               if (defaultProperties == null)
                     {
															logConfigError("EXTMP01", defaultExtensionName, null);
                          rc = false;
               }

              }


						if (!rc)
            {
                throw new PluggableException(configObj, "failed initialization");
            }
				}

    /**
     * Maps the input fully qualified name to the corresponding ProcessProperties from configuration
     *
     * @param newName The fully qualified name to be mapped to an object.
     *
     * @return An Object.
     */
				public Object mapToObject(String newName)
				{
						Object rc = getSpecifiedObject(newName);

    if (rc == null)
        rc = getDefaultObject();

    return rc;

				}

    /**
     * Get the default ProcessProperties
     *
     * @return An Object which is the default ProcessProperties object.
     */
				protected Object getDefaultObject() {
						return BaseProcessProperties.defaultProcessProperties;
				}

    /**
     * Maps the input fully qualified name to the corresponding ProcessProperties from configuration
     *
     * @param newName The fully qualified name to be mapped to an object.
     *
     * @return An Object.
     */
				protected Object getSpecifiedObject(String newName)
				{
						Object rc = null;
						// 46 is '.'. The lookup key runs from the last dot to the end, so
						// "a/b.html" gives ".html". A name without any dot goes straight to
						// defaultProperties.
						int index = newName.lastIndexOf(46); // match extension
   if (index != -1)
								{
  									String sname = newName.substring(index);
  									rc = extensionMap.get(sname);
   }
						if (rc == null) // match default
       rc = defaultProperties;
						return rc;
				}

    /**
     * Get the type of object stored in this map.
     *
     * @return The object's class
     */
				public Class getObjectClass() {
						// Loads the class on first use and caches it in the static field that init
						// also uses.
						return (processPropertiesClass == null ?
								(processPropertiesClass = classForName("com.ibm.webos.api.ProcessProperties")) : processPropertiesClass);
				}

    /**
     * Get the fully qualified name after renaming.
     * This checks for a 'rename-assembled' property
     * and if it finds a value, it replaces the extension
     * of the input fully qualified name with that value.
     *
     * @param oldName the fully qualified name to rename.
     *
     * @return The String fully qualified name after renaming.
     */
				public String getNewName(String oldName) {

      ProcessProperties pp = (ProcessProperties) getSpecifiedObject(oldName);
						// Null only when neither an extension nor default-extension resolved, in
						// which case the name is kept unchanged.
						if (pp == null) return oldName;
						
						String sinkExtension = (String) pp.getProcessProperty("rename-assembled");
						if (sinkExtension != null)
							{
          // With rename-assembled ".html", "a/b.jsp" becomes "a/b.html" and "a/b" becomes
          // "a/b.html".
          int index = oldName.lastIndexOf(46); // match extension
          if (index == -1 || index < oldName.lastIndexOf('/'))
									{
          return oldName + sinkExtension;
          } else
										{
          return oldName.substring(0, index) + sinkExtension;
										}
      }
      else return oldName;
    }

    /**
     * Method for classForName throwing unchecked exception
     *
     * @param name name of a class
     *
     * @return A Class object.
     */
				static Class classForName(String name)
				{
						try
						{
								return Class.forName(name);
						} catch (ClassNotFoundException ex)
							{
									throw new NoClassDefFoundError(ex.getMessage());
							}
				}
}
