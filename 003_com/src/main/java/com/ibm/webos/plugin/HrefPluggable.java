/*
 * Sink pluggable that parses each written object for links, using the ODGPluggable named by the
 * "odg" stanza token. init registers the parent's tokens plus "odg", verifies the stanza, then
 * looks up and casts the named pluggable; every failure is logged before one PluggableException is
 * thrown. write counts the data size, then feeds the data's reader, the object name, the ODG and
 * the write interface to a new LinkParser. erase does nothing and reports success.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.HashMap;

public class HrefPluggable extends DaemonPluggable implements SinkPluggable, SystemDispatching, StatsProducer{

    /**
     * Set only by a successful init; write passes it to every parse.
     */
    ODGPluggable odg = null;
    private String odgname = null;

    public void init(PluggableConfig config) throws PluggableException{
	super.init(config);

	// The "odg" callback stores the name into odgname while verifyCompleteStanza runs, so the
	// lookup below must come after verification.
	HashMap has = new HashMap(1);
	super.setConfigTokens(has);
	has.put("odg", new StringTokenData(){
		protected boolean setValue(String data){  odgname = data; return true; }
	    });

	boolean valid = verifyCompleteStanza(has);
	
	PluggableContext pc = config.getPluggableContext();

	System.out.println("Trying to load "+odgname);

	// A missing pluggable and a wrong type are logged with different texts, and both mark the
	// configuration invalid.
	Pluggable p = pc.getPluggable(odgname);
	if (p==null){
	    logConfigError("Cannot load odg "+odgname);
	    valid = false;
	}else{
	    try{
		odg = (ODGPluggable) p;
	    }catch(Exception e){
		logConfigError("Cannot cast odg to DaedalusODG "+odgname);
		valid = false;
	    }
	}

	// All checks run before this throw, so every configuration problem is logged in one pass.
	if (! valid){
	    throw new PluggableException(config, "failed initialization");
	}
    }
    
    /**
     * Returns true only when parsing completes; parser and I/O failures are logged with the
     * interface ID and set as the interface error, then reported as false.
     */
    public boolean write(String name, DataInterface data, WriteAPIInterface wapii){
	updateStats(data.size());

	LinkParser parser = new LinkParser();
	try{
	    parser.parse(data.getReader(), name, odg, wapii);
	    return true;
	}catch(ParserException pe){
	    log(wapii.getID(), "Parser exception while link parsing "+name+": "+pe.getMessage());
	    wapii.setError(pe.getMessage());
	}catch(IOException ioe){
	    log(wapii.getID(), "IOexception while link parsing "+name+": "+ioe.getMessage());
	    wapii.setError(ioe.getMessage());
	}
	return false;
    }
    /**
     * Nothing is stored by this sink, so an erase always succeeds.
     */
    public boolean erase(String name, APIInterface apii) {
	return true;
    }
}
