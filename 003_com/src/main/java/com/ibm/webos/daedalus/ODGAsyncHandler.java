/*
 * Base for asynchronous handlers that use an object dependency graph and an extension map, both
 * looked up as pluggables by name. setConfigTokens registers the odg and extension-map settings.
 * doinit then resolves both names and fails initialization if either cannot be found. The
 * extension-map wrappers turn any failure of the map into a logged UnknownError.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.ExtensionMapPluggable;
import com.ibm.webos.api.ExtensionPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.daemon.DaemonPluggableWrap;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.StringTokenData;

import java.util.Map;

public abstract class ODGAsyncHandler extends AsyncHandler {
    protected PublishODG odg;
    private String odgname;
    /**
     * Defaults to the default stanza name joined to the extension-map keyword by an underscore,
     * unless the extension-map setting overrides it.
     */
    private String extmapName = Keywords.defaultStanzaName + "_" 
        + DaedalusKeywords.EXTENSIONMAP;
    private ExtensionMapPluggable extmap;
   
    /**
     * Each setting only stores its raw value and accepts it; the values are checked later in
     * doinit.
     */
    protected void setConfigTokens(Map tokens) {
        super.setConfigTokens(tokens);
        tokens.put("odg", new StringTokenData() {
            protected boolean setValue(String arg) {
                odgname = arg;
                return true;
            }
        });
        tokens.put("extension-map", new StringTokenData() {
            protected boolean setValue(String arg) {
                extmapName = arg;
                return true;
            }
        });

    }

    /**
     * Returns false on the first problem: the superclass failing, no odg setting (AsyncH01), a
     * pluggable lookup exception, or a lookup returning null (AsyncH03). The odg has no default,
     * unlike the extension map.
     */
    protected boolean doinit() {

        if (!super.doinit()) {
            return false;
        }
        if (odgname == null) {
            Daedalus.logConfigError("AsyncH01", IniFile.getIniFileInfo(this),
                                    "odg");
            return false;
        }

        try {
            odg = (PublishODG) getPluggable(odgname, PublishODG.class);
        }
        catch (PluggableException e) {
            DaemonPluggableWrap.handlePluggableException(e);
            return false;
        }

        if (odg == null) {
            Daedalus.logConfigError("AsyncH03",
                                    new Object[] {IniFile.getIniFileInfo(this), 
                                                      "odg", odgname });
            return false;
        }
        try {
            extmap = (ExtensionMapPluggable) getPluggable(extmapName, ExtensionMapPluggable.class);
        }
        catch (PluggableException e) {
            DaemonPluggableWrap.handlePluggableException(e);
            return false;
        }
        if (extmap == null) {
            Daedalus.logConfigError("AsyncH03",
                                    new Object[] {IniFile.getIniFileInfo(this),
                                                      "extension-map",extmapName });
            return false;
        }

        return true;
    }

    /**
     * Any throwable from the map, including a null result turned into a NullPointerException, is
     * passed to handleHandlerException. That method always throws, so callers get either a
     * non-null extension or an UnknownError.
     */
    public ExtensionPluggable getExtensionPluggable(String stem) {
        ExtensionPluggable ext;
        try {
            ext = extmap.mapToExtension(stem);
            if (ext == null) {
                /* Throw NullPointerException if unexpected null received. */
                throw new NullPointerException(
                                              "Unexpected null received");
            }
        }
        catch (Throwable t) {
            /* Handle incorrect or unexpected behavior in extension map. */
            handleHandlerException(t);
            ext = null;
        }
        return ext;
    }

    /**
     * Unlike getExtensionPluggable, a null name from the map is returned as it is; only a
     * throwable is converted.
     */
    public String getAssembledName(String key) {
        String s;
        try {
            s = extmap.getAssembledName(key);
        }
        catch (Throwable t) {
            /* Handle incorrect or unexpected behavior in extension map. */
            handleHandlerException(t);
            s = null;
        }
        return s;
    }    
    
    /**
     * Logs the throwable and then throws an UnknownError that names both the throwable and the
     * extension map.
     */
    private void handleHandlerException(Throwable t) {		

        /* Handle incorrect or unexpected behavior in extension map. */
        Daedalus.exception(t);
		
        /* Rethrow as an error. */
        throw new UnknownError("Error " + t.toString() + 
                               " in '" + extmapName + "'");
    }
    


}
