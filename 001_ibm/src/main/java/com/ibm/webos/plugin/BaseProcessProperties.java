/*
 * Holds process settings read from a config stanza. init builds a keyword table through
 * setConfigTokens, in which each entry stores its value in a field or in map, and checks the
 * stanza against that table with verifyCompleteStanza. Only if that check passes does doinit
 * reject conflicting keyword combinations. The rename-assembled and top-level values live in map,
 * which getProcessProperty and getPropertiesMap expose. Subclasses can add keywords by overriding
 * setConfigTokens and add checks by overriding doinit.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ProcessProperties;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;
import java.util.Map;

/**
* Default implementation of <code>ProcessProperties</code> object.
*/
public class BaseProcessProperties extends GenericPluggable implements ProcessProperties {
                        
    /**
     * Built with the no-argument constructor and never passed through init or setConfigTokens, so
     * it keeps the field defaults and its map stays empty; getBooleanValue on it falls back to the
     * caller's default for top-level.
     */
    public static final BaseProcessProperties defaultProcessProperties = new BaseProcessProperties();

    public String[] keyList = null;
    public String sinkExtension = null;

    boolean readFromSource = true;
    boolean sourceToSink = true;
    boolean assembleToSink = false;
    /**
     * Set only when the source-to-sink keyword actually appears, so the default sourceToSink of
     * true never counts as a conflict with read-from-source false.
     */
    boolean checkSourceToSinkError = false;
    /**
     * Backs getProcessProperty; the rename-assembled entry is what getSinkExtension returns.
     */
    public HashMap map = new HashMap(20);

    protected void setDefaultMap() {
        map.put("top-level", new Boolean(false));
    }
    /**
     * Handle all token parsing.  This method exists to allow subclasses
     * to add new tokens to the parsing hash table.
     *
     * @param tokens Map used to hold token processing data.
     */
    protected void setConfigTokens(Map tokens) {
        // Seeds top-level as false before the keyword table exists, so a stanza without top-level
        // still yields an explicit false, while a top-level keyword later overwrites it.
        setDefaultMap();

        tokens.put("extension", new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
                keyList = value;
                return true;
            }
        });

        tokens.put("read-from-source", new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                readFromSource = value;
                return true;
            }
        });

        tokens.put("source-to-sink", new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                checkSourceToSinkError = true; // Warning for this keyword only
                sourceToSink = value;
                return true;
            }
        });

        tokens.put("assemble-to-sink", new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                assembleToSink = value;
                return true;
            }
        });

        tokens.put("rename-assembled", new StringTokenData() {
            protected boolean setValue(String value) {
                map.put("rename-assembled", value);
                return true;
            }
        });

        tokens.put("top-level", new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                map.put("top-level", new Boolean(value));
                return true;
            }
        });
    }

    /**
     * Process handler initializer.  Reads a stanza of the following
     * format from the config file:
     *
     * <pre>
     * properties-class <class> 
     * [extension <ext>]
     *        </pre>
     *
     * @param config PluggableConfig object containing data from config file.
     * @exception PluggableException Stanza configuration error.
     */
	public void init(PluggableConfig config) throws PluggableException {
		super.init(config);

        HashMap tokens = new HashMap(10);
        setConfigTokens(tokens);

		boolean rc = verifyCompleteStanza(tokens);

        if (rc) {
            rc = doinit();
        }

        if (!rc) throw new PluggableException(config, "failed initialization");

    }

    /**
     * Validates the combination of configured keywords.  Subclasses may
     * override this method.
     */
    protected boolean doinit() {

        boolean rc = true;

        // Every conflict in a branch is logged rather than stopping at the first, because each
        // check only overwrites rc with false; for example, read-from-source false with
        // assemble-to-sink true and rename-assembled x logs two EXT02 messages and returns false.
        if (!isReadFromSource()) {                    // --read-from-source false
            if (checkSourceToSinkError && isSourceToSink()) {
                rc = logit("source-to-sink", "true", "read-from-source", "true");
            }
            if (isAssembledToSink()) {
                rc = logit("assemble-to-sink", "true", "read-from-source", "true");
            }
            if (getSinkExtension() != null) {
                rc = logit("rename-assembled", getSinkExtension(), "read-from-source", "true");
            }
        }
        else if (!isAssembledToSink()) {     // --RS-true  --assemble-to-sink false
            if (getSinkExtension() != null) {
                rc = logit("rename-assembled", getSinkExtension(), "assemble-to-sink", "false");
            }
        }
        else if (isSourceToSink() && getSinkExtension() == null) { // RS-true AT-true SS-true
            logConfigError("EXT01", null, null);
            rc = false;
        }

        return rc;
    }


    protected final boolean logit(String errorKeyword, String errorValue,
                                  String otherKeyword, String otherValue) {
        // Slot 0 is left null; the two keyword and value pairs go into slots 1 to 4 for the EXT02
        // message.
        Object os[] = new Object[5];
        os[1] = errorKeyword;
        os[2] = errorValue;
        os[3] = otherKeyword;
        os[4] = otherValue;
        logConfigError("EXT02", os);
        return false;
    }

    /**
     * Treats both null and Keywords.defaultNoStanzaName as meaning no value was given.
     */
    protected final boolean isNoValue(String val) {
        if (val == null) return true;
        if (val.equals(Keywords.defaultNoStanzaName)) {
            return true;
        }
        return false;
    }

    protected final boolean checkForNull(Object o, String keyword, String value) {
        if (o == null) {
            Object os[] = new Object[3];
            os[1] = value;
            os[2] = keyword;
            logConfigError("EXT03", os);
            return false;
        }
        return true;
    }

    protected final boolean checkStringConflict(String errorKeyword, String errorValue,
                                                String otherKeyword, String otherValue) {
        // An absent value cannot conflict, so the result is true; otherwise the EXT02 message is
        // logged and the result is false.
        if (isNoValue(errorValue)) return true;
        return logit(errorKeyword, errorValue, otherKeyword, otherValue);
    }

    /**
     * Casts the stored value to Boolean, so a non-Boolean value under the key throws
     * ClassCastException; a missing key returns def.
     */
    public static boolean getBooleanValue(String key, boolean def, ProcessProperties p) {
        Boolean rc = (Boolean)p.getProcessProperty(key);
        if (rc == null) {
            return def;
        }
        return rc.booleanValue();
    }

    /**
     * Tests only for presence, so a stored Boolean false still yields true.
     */
    public boolean checkForValue(String key) {
        Object rc = getProcessProperty(key);
        if (rc == null) return false;
		return true;
	}

    public Map getPropertiesMap() {
        return map;
    }

    public String[] getKeyList() {
        return keyList;
    }

    public Object getProcessProperty(String key) {
        return map.get(key);
    }

    public boolean isReadFromSource() {
        return readFromSource;
    }

    public boolean isPreParsed() {
        return false;
    }

    public boolean isAssembled() {
        return false;
    }

    public boolean isSourceToSink() {
        return sourceToSink;
    }

    public boolean isAssembledToSink() {
        return assembleToSink;
    }

    public final String getSinkExtension() {
        // Returns null unless rename-assembled was configured, and that null is what the doinit
        // checks rely on.
        return (String)getProcessProperty("rename-assembled");
    }
}
