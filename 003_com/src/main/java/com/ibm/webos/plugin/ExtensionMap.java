package com.ibm.webos.plugin;

import com.ibm.webos.api.ExtensionMapPluggable;
import com.ibm.webos.api.ExtensionPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;

/**
 * Class used to map a name to an ExtensionPluggable<p>
 * This pluggable is used to obtain an ExtensionPluggable based on the extension
 * of a fully qualified or partial name
 * <p>
 * CONFIGURATION FILE PARAMETERS: <br>
 * default-extension   <i>value</i> <br>
 * extension           <i>value</i> <p>
 */
public class ExtensionMap extends GenericPluggable implements ExtensionMapPluggable{

    /**
     * Hash map of extension name to its corresponding ExtensionPluggable<p>
     */
    protected  HashMap extensionMap;
    
    /**
     * Default extension to use. This may be null<p>
     */
    protected  ExtensionPluggable defaultExtension;
    

    /**
     * List of extensions found in the configuration<p>
     */
    String[] extensionList=null;
    
    /**
     * Pluggable-name of default exension<p>
     */
    String defaultExtensionName=null;

    /**
     * Parses the configuration file, and populate the extension map<p>
     * @param config the configuration object.
     * @throws PluggableException when the stanza is not completely filled, 
     * or the stanza and requested extension pluggables do not exists, 
     * or do not implement Extension.
     */
    public void init(PluggableConfig config) throws PluggableException{
	// The base class reads its own part of the stanza first; the tokens below only add this
	// pluggable's keywords.
	super.init(config);
	HashMap configTokens= new HashMap(6);

	configTokens.put("extension",new StringArrayTokenData()
	{
	    protected boolean setValue(String[] value)
	    {extensionList=value;return true;}
	});

	configTokens.put("default-extension",new StringTokenData()
	{
	    protected boolean setValue(String value)
	    {defaultExtensionName=value;return true;}
	});

	boolean ok=verifyCompleteStanza(configTokens);

	// extensionList stays null when the 'extension' keyword is absent; the empty map then sends
	// every lookup to the default.
	if (extensionList != null)
	{
	    extensionMap= new HashMap(extensionList.length);
	    for (int x=0;x<extensionList.length;x++)
	    {
		ExtensionPluggable extPlug=(ExtensionPluggable)getPluggable(extensionList[x],ExtensionPluggable.class);
		String[] extensionValue= null;
		if (extPlug == null)
		{
		    logConfigError("Extension stanza '" + extensionList[x] + "' is missing");
		    ok=false;
		}
		else if (!(extPlug instanceof Extension))
		{
		    logConfigError("Extension stanza " + extensionList[x] + " is not an instance of Extension");
		    ok=false;
		}
		else
		{
		    // Each Extension stanza lists its own suffixes, and each suffix is mapped to that
		    // stanza's pluggable.
		    extensionValue= ((Extension)extPlug).extensionList;
		    if (extensionValue == null)
		    {
			logConfigError("Extension stanza " + extensionList[x] + " is missing the required keyword 'extension'");
			ok=false;
		    }
		}
		// ok stays true only when every check above passed, so extensionValue is non-null here;
		// after the first failure no further suffixes are added. A suffix listed by two stanzas
		// maps to the later one.
		if (ok)
		    for (int i=0; i<extensionValue.length;i++)
			extensionMap.put(extensionValue[i],extPlug);
	    }
	}
	else
	    extensionMap=new HashMap(0);
	// A missing default only logs and clears ok, so every configuration error is reported before
	// the single exception below.
	if (defaultExtensionName != null)
	{
	    defaultExtension=(ExtensionPluggable)getPluggable(defaultExtensionName,ExtensionPluggable.class);
	    if (defaultExtension == null)
	    {
		logConfigError("Extension stanza '" + defaultExtensionName + " is missing");
		ok=false;
	    }
	}
	if (!ok)
	{ throw new PluggableException(config,"failed initialization");}
    }

    /**
     * Maps the specified name to an extension<p>
     * @param pageName the name whose extension is to be mapped
     * @return the mapped extension, or Extension.defaultExtension if none maps<p>
     */
    public ExtensionPluggable mapToExtension(String pageName)
    {
	ExtensionPluggable extension=getSpecifiedExtension(pageName);
	// The static Extension default is used only when no suffix matches and no default-extension is
	// configured.
	if (extension == null)
	    extension=Extension.defaultExtension;

	return extension;
    }

    /**
     * Internal method to parse the extension and map it to a pre-defined extension<p>
     * @param fileName the name to map
     * @return the ExtensionPluggable if the file maps, otherwise the configured default extension (may be null)
     */
    protected ExtensionPluggable getSpecifiedExtension(String fileName) {
        ExtensionPluggable extensionSpecified = null;
        // The key keeps its dot: "a.b.html" looks up ".html", so map keys must include the leading
        // dot.
        int x = fileName.lastIndexOf('.');
        if (x != -1)
            {
                String ext = fileName.substring(x);
                extensionSpecified = (ExtensionPluggable) extensionMap.get(ext);
            }
        if (extensionSpecified == null)
            extensionSpecified = defaultExtension;
        return extensionSpecified;
    }

    /**
     * Utility method to determine the system name: the name's extension is replaced
     * by the sink extension of the mapped extension<p>
     * @param fileName the file name whose extension is to be mapped
     * @return the system name.
     */
    public String getAssembledName(String fileName)
    {
	ExtensionPluggable plug=getSpecifiedExtension(fileName);
	Extension ext=(plug instanceof Extension)?(Extension)plug:null;

	if (ext == null || ext.sinkExtension == null)
	    return fileName;
	int x=fileName.lastIndexOf('.');
	if (x < fileName.lastIndexOf('/'))
	    x=-1;
	// With sinkExtension ".htm": "page" becomes "page.htm" and "dir/page.shtml" becomes
	// "dir/page.htm".
	if (x == -1)
	    return fileName +ext.sinkExtension;
	return fileName.substring(0,x)+ext.sinkExtension;
    }
}
