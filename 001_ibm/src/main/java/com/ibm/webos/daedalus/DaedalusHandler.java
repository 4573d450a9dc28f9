package com.ibm.webos.daedalus;

import com.ibm.webos.api.DirectHandler;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.plugin.DaemonPluggable;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.LogMsgType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public abstract class DaedalusHandler 
extends DaemonPluggable
implements HttpHandler,
	   StatsProducer,
	   LogMsgType,
	   DaedalusLog,
	   DaedalusMsg,
	   DirectHandler
{
    private Daedalus daed;

    /**
     * super.init runs first. The Daedalus singleton is captured here, so it must already exist
     * when handlers are initialised.
     */
    public void init (PluggableConfig config) throws PluggableException {

	super.init(config);

	this.daed = Daedalus.daedalus;

	// Indicate that the work has commenced for this handler.
	Daedalus.message (1L,
			  this.getClass().getName(),
			  "Init",
			  "DHand01",
			  this.getClass().getName(),
			  this.getName());
    }


    public final Daedalus getDaedalus () {
	return daed;
    }

    /**
       Returns a boolean indicating whether this DirectHandler is expecting its DaemonRequest object to be 
       initialized with an absolute URL.
    */
    public boolean makeAbsolute() {
	return false;
    }
    
    /**
       Nothing needs to be released when the wait object is closed.
    */
    public void close(WaitObject waitObject) {

    }

    /**
       This method is called by the Dispatcher if the Request is a POST method
    */
    public void doPost(HttpDaemonRequest req, HttpDaemonResponse rsp) {
	DaedalusResponse response = new DaedalusResponse();
	byte content[] = req.getContent ();
	if(content == null)
	{
	    // A POST with no body is rejected before any command runs.
	    rsp.setStatus(400, "No Content Received");
	    return;
	}

	String s = new String(content);
	BufferedReader rdr = new BufferedReader (new StringReader (s));
	
	while (true)
	{
	    try
	    {
		s = rdr.readLine ();
		
		if (s==null)
		    break;
		
		// Lines are trimmed, so blank lines and lines whose first non-space character is '#' are
		// skipped.
		s = s.trim ();
		if (s.equals ("") ||
		    s.charAt(0)== '#')
		    continue;
	    } 
	    catch (IOException e)
	    {
		// Reading from an in-memory StringReader is not expected to fail, so any failure is
		// treated as a program error.
		throw new IllegalStateException ("Found IOException "+ e.toString () + " when reading from string");
	    }
	    // Remember that the response object is accumulating the
	    //  content of all commands.
	    runCommand (s, response);
	}
	// The status and content are written once, after every line has run, so one reply carries the
	// output of all commands.
	response.setResponse (rsp);
    }

    // doCommand is invoked through the DirectHandler interface.  It takes in
    //  a String that describes the command to process as well as a CharArray
    //  where the results are stored.
    public int doCommand (String cmdString, CharArray result)
    {
	// Create and respond to admin command
	if(Daedalus.daedalus.completelyInitialized == true) {
	    // Results are written straight into the caller's CharArray, and the returned value is the
	    // status that the command produced.
	    DaedalusResponse response = new DaedalusResponse();
	    response.content = result;
	    runCommand (cmdString, response);
	    return response.getStatus();
	}
	else {  // We are still working on init or post-load, queue this task. 
	    // Before initialisation completes, the command is only queued. The caller gets 0 and a
	    // note instead of the command's result.
	    Daedalus.daedalus.queueDoCommand(this, cmdString);
	    result.append("Requested task will be queued after completion of initialization");
	    return 0;
	}
    }


    /**
	Builds the request for a command, parses it and executes it
	unless parsing reported an error.
    */

    private void runCommand (String cmdString, DaedalusResponse response)
    {
	DaedalusRequest tr =
	    createDaedalusRequest (cmdString, response);
	// processCommand must run before isError is checked. execute is reached only for a request
	// that parsed without error.
	tr.processCommand();

	if (!tr.isError ())
	{
	    // Note that execute is a void.  All of the reporting
	    // will be done back through "Response".
	    execute (tr);
	}
    }

    /**
       This method must be implemented as a factory method to instantiate
       an object of class that extends DaedalusRequest
    */
    protected abstract DaedalusRequest createDaedalusRequest(String cmdString, DaedalusResponse response);
    /**
       This void method is where the processing of a parsed request
       takes place.
    */
    public abstract void execute(DaedalusRequest request);

    /**
       This method must be implemented as a way of reporting the
       statistics of this handler.
    */
    public abstract boolean getTaskStats(TaskStats taskStats);

}
