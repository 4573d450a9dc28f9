package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class to provide a string-to-object mapping.  Subclass of
 * GenericPluggable.
 * <p>
 * An implementation should override setConfigTokens and init.  In particular,
 * setConfigTokens should store it's own config tokens into the tokens Map passed
 * to that method.  The init method should create a token Map of all the 
 * configuration parameters that are needed, and pass that to setConfigTokens
 * before calling verifyCompleteStanza.
 *  
 * Loading mapped items into the map is up to the subclass.  Usually, a subclass would
 * define what config parameters it needs, and use those to read in a set of key-to-object
 * mapping values.  Those would be loaded into the inherited map along the way.
 * 
 */
public class MapPluggable extends GenericPluggable {

    /** Where key-to-object mappings can be stored.  Subclass can add or remove items during lifetime. */
    public HashMap map;

    /** Default constructor. */
    public MapPluggable() {
        // The map is created here, so it exists before init and is available to subclass
        // setConfigTokens.
        map = new HashMap(20);
    }

    /**
     * Add tokens to recognize -- this one does nothing.  
     * 
     * @param tokens Map to store tokens to.
     */
    protected void setConfigTokens(Map tokens) {
    	
    }
    
    /**
     * Obtain all configuration information required to initialize.
     * 
     */
    public void init(PluggableConfig config) throws PluggableException {

    // The base init runs before the tokens are collected and verified.
    super.init(config);
    // This class adds no tokens, so unless a subclass overrides setConfigTokens, the stanza is
    // verified against an empty token map.
    HashMap tokens = new HashMap(10);

    // subclass sets up the tokens
    setConfigTokens(tokens);
    
    // make sure we have all the tokens we're looking for
    boolean rc = verifyCompleteStanza(tokens);
    if (!rc) {
        throw new PluggableException("Error initializing");
    }
    }

}
