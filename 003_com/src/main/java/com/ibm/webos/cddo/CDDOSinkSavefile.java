/*
 * Receives data objects as a sink and saves each one under a local file path derived from its
 * name, optionally keeping a compressed copy made by a configured compressor pluggable. When
 * distribution targets exist, it queues a KeyData record describing the saved file. getTokens adds
 * the "compressor" keyword whose value init then checks against keepCompressed and resolves
 * through the pluggable context. write takes an external id and priority from the writer's HTTP
 * headers, when the writer offers them, and carries them into the queued record. The inner
 * CDDOCompressorAPIInterface keeps the compressor's output and encoding instead of passing them
 * on.
 */
package com.ibm.webos.cddo;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.CompressorAPIInterface;
import com.ibm.webos.api.CompressorPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SetHttpHeadersInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.plugin.IOStats;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class CDDOSinkSavefile extends CDDOSavefile implements 
			      SinkPluggable, SystemDispatching
{
    /**
     * The name of the compressor pluggable to use to compress unfiltered
     * packets before saving them off to a file
     */
    protected String compressorname = null;
    /**
     * Resolved in init from compressorname; while it is null, write skips compression entirely.
     */
    protected CompressorPluggable compressor = null;
    
    /**
     * Initialize the save file pluggable.
     */
    public void init (PluggableConfig config) throws PluggableException
    {
	super.init(config);
        stats.type = "hub-sink";

	// check for gzip/filtering inconsistency
	if ((keepCompressed) && (compressorname == null))
	    {
		logConfigError("SSave01", 
			       null, null, "com_ibm_webos_cddo_CDDOLog");
		throw new PluggableException("Inconsistent keyword specification");
	    }

	// load the compressor
	if (compressorname != null)
	    {
		// The reverse case is rejected too: a compressor name and keepCompressed must be given
		// together.
		if (!keepCompressed)
		    {
			logConfigError("SSave02", 
				       null, null, "com_ibm_webos_cddo_CDDOLog");
			throw new PluggableException("Inconsistent keyword specification");
		    }

 		// The Class object is cached in a static field, so Class.forName runs only while that
 		// field is still null.
 		compressor = (CompressorPluggable)
 		    getPluggableContext().getPluggable(compressorname, 
		       (compressorPluggableClass == null 
			? (compressorPluggableClass =
			   classForName("com.ibm.webos.api.CompressorPluggable")) 
			: compressorPluggableClass));
		if (compressor == null)
		    {
			logConfigError("Save002", "compressor", 
				       compressorname, 
				       "com_ibm_webos_cddo_CDDOLog");
			throw new PluggableException("Missing pluggable " + compressorname);
		    }
	    }

	// A false decompress setting is only logged and does not stop init.
	if (!decompress)
	    {
		logConfigError("SSave003", 
			       null, null, "com_ibm_webos_cddo_CDDOLog");
	    }
    }


    /**
     * Create tokens to configure this pluggable.
     */
    public HashMap getTokens (int tokenTypes)
    {
	HashMap tokens = super.getTokens(tokenTypes+1);
	// The token only records the name; it is checked and loaded in init.
	tokens.put("compressor", new StringTokenData ()
		   {
		       protected boolean setValue (String compressorname)
		       {
			   CDDOSinkSavefile.this.compressorname = compressorname;
			   return true;
		       }
		   });
	return tokens;
    }


    /**
     * Save an incoming data object in a local file
     */
    public boolean write (String name, DataInterface input, 
			  WriteAPIInterface writer)
    {
	// Check the validity of the specified name
	if (!checkName(name))
	    {
		writer.setError("Invalid name " + name);
		return false;
	    }

	// Check the ID and save the data
	String id = writer.getID();
	String externalId = "";
	// Integer.MAX_VALUE stands for "no priority"; PushTask sends a priority header only when the
	// value differs from it.
	int priority = Integer.MAX_VALUE;
        if (writer instanceof SetHttpHeadersInterface)
	    {		
		// The writer fills a fresh request object with its headers, and that object then serves
		// only as a lookup for the two headers read below.
		HttpClientRequest request = new HttpClientRequest();
		((SetHttpHeadersInterface)writer).setHttpHeaders(request);
		externalId = request.getValue("x-daedalus-external-id");
		// For example, external id "abc" with writer id "42" gives "abc-42" for checkFile and the
		// log messages; a missing header resets externalId to "", so the queued record never holds
		// null.
		if (externalId != null)
		    id = externalId + '-' + id;
		else
		    externalId = "";

		String value = request.getValue("x-daedalus-priority");
		if (value != null)
		    {
			// A non-numeric priority header is ignored and leaves Integer.MAX_VALUE.
			try
			    {
				priority = Integer.parseInt(value);
			    }
			catch (NumberFormatException nfe) {}
		    }
	    }

	File file = new File(getAbsolutePath(name));
	try
	    {
		int storedUncomp = 0;
		int storedComp = 0;
		boolean isCompressed = false;
		// When checkFile returns true, nothing is saved, but the file is still queued for
		// distribution below.
		if (!checkFile(id, file, input.size()))
		    {
			// store uncompressed if keepUncompressed is true
			if (keepUncompressed)
			    {
				storedUncomp = saveStream(input, input.size(), 
							  file);
				logSavedMsg(id, storedUncomp, file);
			    }

			// do compression if required
			if (compressor != null)
			    {
				CDDOCompressorAPIInterface cddocapii = 
				    new CDDOCompressorAPIInterface(writer);
				// A failing compressor ends write with false; any error it reports reaches the
				// writer through setError.
				if (!compressor.compress(name, input, cddocapii))
				    return false;
				// A null encoding means the compressor declined; the uncompressed copy is then
				// saved unless keepUncompressed has already saved it.
				if (cddocapii.encoding != null)
				    {
					isCompressed = true;
					storedComp = saveCompressed(name, 
							    cddocapii.content,
							    cddocapii.content.size(), id);
				    }
				else
				    { // not compressible!
					if (!keepUncompressed)
					    {
						storedUncomp = saveStream(input, input.size(), 
									  file);
						logSavedMsg(id, storedUncomp, file);
					    }
				    }
			    }
			// Both copies count, e.g. 1000 uncompressed bytes plus 300 compressed bytes record
			// 1300.
			addStored(file, storedUncomp + storedComp);
		    }

		// if distributing, add this file to the queue
		boolean retval = true;
		if (dists != null)
		    {
			// The record's id is the plain writer ID, not the prefixed id; the external id is kept
			// apart in eid.
			KeyData kdata = new KeyData(getAbsolutePath(name), 
					   writer.getID());
			// store the external id and priority from the headers
			kdata.eid = externalId;
			kdata.priority = priority;
			// A suffix makes PushTask read the file name with gzipSuffix appended and send a gzip
			// content-encoding.
			if (isCompressed)
			    kdata.zipsuffix = gzipSuffix;
			retval = queue(name, kdata);
		    }
		return retval;
	    }
	catch (IOException ioe)
	    {
		// A save failure is logged, passed to exception and counted as failed, and write returns
		// false.
		logErr("An error occured: {0}", ioe.getMessage(), null);
		exception(ioe);
		addFailed(file, ioe);
		return false;
	    }
    }


    /**
     * Not implemented on the sink
     * @return false
     */
    public boolean erase (String name, APIInterface dummy)
    {
	return false;
    }


    /**
     * Get the statistics collected by this CDDO sink
     */
    public Stats getStats ()
    {
	Stats str = super.getStats();

	// Task statistics are added only when the superclass returns IOStats.
	if (str instanceof IOStats)
	    getTaskStats((IOStats)str);

	return str;
    }



    /**
     * This class implements a local CDDO specific modification 
     * to the compressor API.
     */
    class CDDOCompressorAPIInterface implements CompressorAPIInterface
    {
	/**
	 * Encoding and content stay null until the compressor calls the setters; write reads encoding
	 * to tell whether compression happened.
	 */
	String encoding = null;
	DataInterface content = null;
	APIInterface base = null;

	CDDOCompressorAPIInterface(APIInterface base)
	{
	    this.base = base;
	}

	public String getID()
	{
	    return base.getID();
	}
	
	public void setError(String error)
	{
	    base.setError(error);
	}
	
	public void setContent(DataInterface content)
	{
	    this.content = content;
	}
	
	public void setContentEncoding(String encoding)
	{
	    this.encoding = encoding;
	}
    }

    static Class compressorPluggableClass = null;


    /**
     * A missing class becomes NoClassDefFoundError, an Error, which init does not catch.
     */
    static Class classForName (String name)
    {
	try
	    {
		return Class.forName(name);
	    }
	catch (ClassNotFoundException cnfe)
	    {
		throw new NoClassDefFoundError(cnfe.getMessage());
	    }
    }
  
}
