package com.ibm.webos.daedalus;

import com.ibm.webos.api.ObjectMapPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.daemon.DaemonPluggableWrap;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.StringTokenData;

import java.util.Map;

/**
 * All asynchronous handlers for the ODG environment
 *
 */
public abstract class ODGAsyncHandler extends AsyncHandler
{
    /**
     * ODG associated with this handler
     */
    protected PublishODG odg;

    // Additional configuration file items
    private String odgname;
    /**
     * Default name for the extension map; the "extension-map" token replaces it.
     */
    private String extmapName = DaedalusKeywords.defaultStanzaName + "_" + DaedalusKeywords.EXTENSIONMAP;
    protected ObjectMapPluggable extmap;

    /**
     * Connect the tokens and a target for their values
     * @param tokhash   Where to place the known tokens that have a value associated with them
     */
    protected void setConfigTokens(Map tokhash) {
        super.setConfigTokens(tokhash);
        // odg has no default, so leaving this token out makes doinit fail with AsyncH01.
        tokhash.put("odg", new StringTokenData() { protected boolean setValue(String val) { odgname = val; return true; } });
        tokhash.put("extension-map", new StringTokenData() { protected boolean setValue(String val) { extmapName = val; return true; } });
    }

    /**
     * Implementation specific initialization
     *
     * Initialize ourself, validate the configuration file, ...
     * @return  boolean true means keep going, false is a fatal error
     */
    protected boolean doinit() {
        // Let the parent initialize
        if ( !(super.doinit()) ) return false;

        if (odgname == null) {
            Daedalus.logConfigError("AsyncH01", IniFile.getIniFileInfo(this), "odg");
            return false;
        }
        try {
            odg = (PublishODG) getPluggable(odgname, com.ibm.webos.daedalus.PublishODG.class);
        } catch (PluggableException pe) {
            DaemonPluggableWrap.handlePluggableException(pe);
            return false;
        }
        // getPluggable can return null without throwing, which is reported separately as AsyncH03
        // with the key and the value that was looked up.
        if (odg == null) {
            Daedalus.logConfigError("AsyncH03", new Object[] { IniFile.getIniFileInfo(this), "odg", odgname });
            return false;
        }

        // The extension map is resolved only after the ODG succeeded, so a bad ODG hides any
        // extension-map error.
        try {
            extmap = (ObjectMapPluggable) getPluggable(extmapName, ObjectMapPluggable.class);
        } catch (PluggableException pe) {
            DaemonPluggableWrap.handlePluggableException(pe);
            return false;
        }
        if (extmap == null) {
            Daedalus.logConfigError("AsyncH03", new Object[] { IniFile.getIniFileInfo(this), "extension-map", extmapName });
            return false;
        }


        return true;
    }

    /**
     * Allow the handler to handle the Throwable
     *
     * The Throwable was caught and is passed back to the handler to have
     * a chance to do something about it.
     *
     * @param t     Throwable caught either in constructor or handleTask
     */
    protected void handleHandlerException(Throwable t) {
	Daedalus.exception(t);
	// Rethrown as an Error so the failure cannot be quietly dropped; the message carries the
	// extension-map name, not the ODG name.
	throw new UnknownError("Error " + t.toString() + " in '" + extmapName + "'");
    }

}
