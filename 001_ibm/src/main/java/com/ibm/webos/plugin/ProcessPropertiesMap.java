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
 * Maps request names to ProcessProperties objects, selected by the
 * extension of the name.
 * <p>
 * <strong>extension:</strong> a list of ProcessProperties stanza names.
 * Each stanza is registered under every key of its key list. If a named
 * stanza is missing or has no key list, an error occurs.
 * <p>
 * <strong>default-extension:</strong> an optional ProcessProperties stanza
 * used for names whose extension is not mapped.
 * 
 * @see ProcessProperties
 */
public class ProcessPropertiesMap extends GenericPluggable implements ObjectMapPluggable, RenameInterface{
   /**
    * Keys are compared against the name from its last dot onward, dot included. A key list must
    * therefore hold entries like ".shtml" to match "page.shtml".
    */
   protected HashMap extensionMap;
   protected ProcessProperties defaultProperties;
   String[] extensionList=null;
   String defaultExtensionName=null;

   public void init(PluggableConfig config) throws PluggableException {
      super.init(config);
      HashMap tokens = new HashMap(6);

      tokens.put("extension", new StringArrayTokenData() {
         protected boolean setValue(String[] value) {
            extensionList = value;
            return true;
         }
      });
      tokens.put("default-extension", new StringTokenData() {
         protected boolean setValue(String value) {
            defaultExtensionName = value;
            return true;
         }
      });
      boolean rc = verifyCompleteStanza(tokens);
      if (extensionList != null) {
         extensionMap = new HashMap(extensionList.length);
         for (int i = 0; i < extensionList.length; ++i) {
            String s= extensionList[i];
            ProcessProperties ext = (ProcessProperties) getPluggable(s, ProcessProperties.class);
            String[] extKeys=(String[])null;
            if (ext == null) {
               // EXTMP01 is a missing stanza; EXTMP02 is a stanza without a key list.
               logConfigError("EXTMP01", extensionList[i],null);
               rc=false;
            } else {
            	extKeys= ext.getKeyList();
            	if (extKeys== null) {
            		logConfigError("EXTMP02",extensionList[i],null);
            		rc= false;
            	}
            }
            // rc is cumulative. Once any entry has failed, later entries are not registered. It
            // also guarantees ext and extKeys are non-null below.
            if (rc) {
               Map themap=ext.getPropertiesMap();
               // This map is stored in each registered properties map under "assembler-renamer".
               themap.put("assembler-renamer", this);
               for (int j=0;j<extKeys.length; ++j) {
                 // If two stanzas share a key, the later one in the list wins.
                 extensionMap.put(extKeys[j],ext);
               }
            }
         }
      } else {
         // An empty map keeps lookups in getSpecifiedObject from needing a null check.
         extensionMap = new HashMap(0);
      }

      // default-extension is optional. If it is absent, defaultProperties stays null.
      if (defaultExtensionName != null) {
         defaultProperties = (ProcessProperties) getPluggable(defaultExtensionName, ProcessProperties.class);
         if (defaultProperties == null) {
            logConfigError("EXTMP01",defaultExtensionName,null);
            rc=false;
         }
      }
      if (!rc) throw new PluggableException(config, "failed initialization");
   }

   public Object mapToObject(String name) {
      Object rc= getSpecifiedObject(name);
      // The global default is used only when neither an extension entry nor default-extension
      // applies.
      if (rc == null) rc= getDefaultObject();
      return rc;
   }

   /* get the default return value of mapToObject */
   protected Object getDefaultObject() {
      // Subclasses can override this to change the final fallback.
      return BaseProcessProperties.defaultProcessProperties;
   }

   protected Object getSpecifiedObject(String name) {
      int index;
      String sname;
      Object rc=null;
      // The last dot decides. "a.tar.gz" gives ".gz", and "dir.v2/file" gives ".v2/file", which
      // normally falls through to the default.
      index = name.lastIndexOf('.'); // -1 indicates no extension
      if (index != -1) {
         sname = name.substring(index);
         rc= extensionMap.get(sname);
      }
      if (rc == null) {
         rc=defaultProperties;
      }
      return rc;
   }


   public Class getObjectClass() {
      return ProcessProperties.class;
   }

/**
 * Implements the RenameInterface, returning the new name for the
 * provided name, after applying the selected renaming rule.
 * This code uses the end of string testing used in most of this
 * class.
 * @see com.ibm.webos.api.RenameInterface#getNewName 
 * @param oldName the file name for which the new name is returned
 * @return a new name to be used by the assembler
 */
	public String getNewName(String oldName) {
		// This uses getSpecifiedObject, not mapToObject, so the final fallback from
		// getDefaultObject is never consulted for renaming.
		ProcessProperties ext=(ProcessProperties)getSpecifiedObject(oldName);
		if (ext != null) {
			// The value replaces everything from the last dot. With ".html", "index.shtml" becomes
			// "index.html".
			String sinkExtension= (String)ext.getProcessProperty("rename-assembled");
			if (sinkExtension != null) {
				   int index = oldName.lastIndexOf('.'); // -1 indicates no extension
				   // Names without a dot can reach this point through default-extension. The value
				   // is then appended, so "README" becomes "README.html".
				   if (index == -1) {
				   return new StringBuffer(oldName.length()+sinkExtension.length()).
				       append(oldName).append(sinkExtension).toString();
				   } else {
				      return new StringBuffer(oldName.length()+sinkExtension.length()).
				           append(oldName.substring(0,index)).append(sinkExtension).toString();
				   }
			}
		}
		// With no matching properties or no rename-assembled setting, the name is unchanged.
		return oldName;
	}
}
