/*
 * Parses command-line arguments into one command plus connection options, then sends a text
 * command by HTTP or HTTPS POST and prints the reply. run reads the options through abbrev, incr
 * and verifyCmd and fills in the default port, then builds a request to the /admin URI for admin
 * commands and hands it to a per-command method that sets the body and calls sendCommand(req).
 * Submit and send instead build their own requests to a handler path taken from the arguments.
 * With a thread count, submit loads the file's lines into the shared lines Vector, and worker
 * threads pull them one at a time through the synchronized getLine, which advances the shared cur
 * index. Most failures print a message and call System.exit(0).
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.net.HttpClientResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Parsed options live in instance fields because the command methods and worker threads read them
 * after run has finished parsing.
 */
public class DaedalusCtl 
{
    /**
     * For submit this is the path of the file to post; for send it holds the joined command text
     * that becomes the request body.
     */
    String filename = null;
    boolean ssl = false;
    String handler = null;
    String trigid = null;
    String trigger_file = null;
    String host = "localhost";
    /**
     * Stored as a short, so a port above 32767 becomes negative; getHttpClientRequest masks it
     * back, e.g. 40000 casts to -25536 and -25536 & 0xFFFF is 40000 again.
     */
    short port = 0;
    boolean raw = false;
    int  threads = 0;
    String newState = null;
    String changeCommand = null;
    Vector lines = null;
    /**
     * Starts at -1 because getLine increments before it reads, so the first call returns element
     * 0.
     */
    int cur = -1;

    /**
     * Starts as NOCOMMAND so that verifyCmd can reject a second command option.
     */
    int command = NOCOMMAND;
    static final int NOCOMMAND = -1;
    static final int TERMINATE = 0;
    static final int QUEUES = 1;
    static final int PURGE = 2;
    static final int STARTLOG = 3;
    static final int STOPLOG = 4;
    static final int ROLLOG = 5;
    static final int SUBMIT = 6;
    static final int QTRIGGER = 7;
    static final int SEND = 8;
    static final int QALL = 9;
    static final int CHANGE = 10;
    static final int TERMNOW = 11;

    public static void main (String[] args) throws IOException
    {
	DaedalusCtl tr = new DaedalusCtl();
	tr.run(args);
    }

    public void run (String[] args)
    {
	// Options may come in any order; an option that takes values moves i forward through incr, so
	// its values are never read as options.
	for (int i=0; i<args.length; i++)
	{
	    if (abbrev(args[i], "?", 1) ||
		abbrev (args[i], "-?", 2))
		usage();
	    else
	    if (args[i].equalsIgnoreCase ("-ssl"))
		ssl = true;
	    else
	    if (abbrev (args[i], "hostname", 1) || 
		abbrev (args[i], "-host", 2))
	    {
		i = incr(args, i, "Hostname is missing.");
		host = args[i];
	    }
	    else
	    if (abbrev (args[i], "port", 1) || 
		abbrev (args[i], "-port", 2))
	    {
		i = incr(args, i, "Port is missing.");
		// A value that is not a number makes parseInt throw NumberFormatException, which is not
		// caught here.
		port = (short)Integer.parseInt(args[i]);
	    }
	    else
	    if (abbrev (args[i], "raw", 3) || 
		abbrev (args[i], "-raw", 4))
		raw  = true;
	    else
	    if (abbrev (args[i], "threads", 2) || 
		abbrev (args[i], "-threads", 3))
	    {
		i = incr(args, i, "Thread number is missing.");
		threads = Integer.parseInt (args[i]);
	    }
	    else
	    if (abbrev (args[i], "submit", 2) ||
		abbrev (args[i], "-submit", 3))
	    {
		command = verifyCmd(SUBMIT);
		i = incr(args, i, "Handler is missing.");
		handler = args[i];
		i = incr(args, i, "Filename is missing.");
		filename = args[i];
	    }
	    else
	    if (abbrev (args[i], "send", 2) ||
		abbrev (args[i], "-send", 3))
	    {
		command = verifyCmd(SEND);
		i = incr(args, i, "Handler is missing.");
		handler = args[i];
		i = incr(args, i, "Command is missing.");
		filename = args[i];
		// Send takes every remaining argument, joined with single spaces, and the break ends
		// parsing; "send foo -terminate now" gives the body "-terminate now", and an option such
		// as -ssl placed after it becomes command text.
		for (int j=i+1; j<args.length; j++)
		{
		    filename += ' ';
		    filename += args[j];
		}
		break;
	    }
	    else
	    if (abbrev (args[i], "startlog", 3) ||
		abbrev (args[i], "-startlog", 4))
		command = verifyCmd(STARTLOG);
	    else
	    if (abbrev (args[i], "stoplog", 3) ||
		abbrev (args[i], "-stoplog", 4))
		command = verifyCmd(STOPLOG);
	    else
	    if (abbrev (args[i], "terminate", 2) ||
		abbrev (args[i], "-terminate", 3))
		command = verifyCmd(TERMINATE);
	    else
	    if (abbrev (args[i], "quitnow", 7) ||
		abbrev (args[i], "-quitnow", 8))
		command = verifyCmd(TERMNOW);
	    else
	    if (abbrev (args[i], "queues", 2) ||
		abbrev (args[i], "-queues", 3))
		command = verifyCmd(QUEUES);
	    else
	    if (abbrev (args[i], "qtrigger", 2) ||
		abbrev (args[i], "-qtrigger", 3))
	    {
		command = verifyCmd(QTRIGGER);
		i = incr(args, i, "ID to query is missing.");
		trigid = args[i];
	    }
	    else
	    if (abbrev (args[i], "chsink", 4) ||
		abbrev (args[i], "-chsink", 5))
	    {
		command = verifyCmd(CHANGE);
		changeCommand = "-chsink";
		i = incr(args, i, "Handler name to change is missing.");
		handler = args[i];
		i = incr(args, i, "Enable/Disable indication missing.");
		newState = args[i];
	    }
	    else
	    if (abbrev (args[i], "qall", 2) ||
		abbrev (args[i], "-qall", 3))
		command = verifyCmd(QALL);
	    else
	    if (abbrev (args[i], "purge", 1) ||
		abbrev (args[i], "-purge", 2))
	    {
		command = verifyCmd(PURGE);
		i = incr(args, i, "ID to purge is missing.");
		trigid = args[i];
	    }
	    else
	    if (abbrev (args[i], "rollog", 1) ||
		abbrev (args[i], "-rollog", 2))
		command = verifyCmd(ROLLOG);
	    else
	    {
		// Any argument that matches no option ends the program before anything is sent.
		System.out.println ("Unknown option \"" + args[i] + "\"");
		System.exit(0);
	    }
	}

	// post processing and default computing
	if (host == null)
	    host = getMyHostname();

	// Zero means no port was given, so the default 7049 is used.
	if (port==0)
	    port = 7049;

	HttpClientRequest request = null;
	HttpClientResponse response = null;

	// Submit and send post to their own handler path, so only the other commands share this /admin
	// request.
	if (command != SUBMIT && command != SEND)
	{
	    request = getHttpClientRequest(host, port);
	    request.setHeader ("Content-type", 
			       "application/x-trigger-request");
	    request.setMethod ("POST");
	    request.setURI("/admin");
	}


	switch (command)
	{
	// usage exits the program, so the break after it is never reached.
	case NOCOMMAND:
	    System.out.println("No command specified.");
	    usage ();
	    break;
	case TERMINATE:
	    response = terminate (request);
	    break;
	case TERMNOW:
	    response = termnow (request);
	    break;
	case STARTLOG:
	    response = startlog (request);
	    break;
	case STOPLOG:
	    response = stoplog (request);
	    break;
	case ROLLOG:
	    response = rollog (request);
	    break;
	case QUEUES:
	    response = queues (request);
	    break;
	case SUBMIT:
	    invokeHandler ();
	    break;
	case QTRIGGER:
	    response = qtrigger (request);
	    break;
	case SEND:
	    sendCommand ();
	    break;
	case QALL:
	    response = qall (request);
	    break;
	case CHANGE:
	    response = change (request);
	    break;
	case PURGE:
	    response = purge (request);
	    break;
	default:
	    System.out.println ("Command not implemented yet");
	    break;
	}

	// printResponse ignores null, which is what submit, send and the reformatted queues output
	// leave here.
	printResponse (response);
    }

    HttpClientResponse terminate (HttpClientRequest req)
    {
	req.content.setByteContent ("-terminate");
	return sendCommand (req);
    }


    HttpClientResponse termnow (HttpClientRequest req)
    {
	// Same command as terminate, with the word "now" added to the body.
	req.content.setByteContent ("-terminate now");
	return sendCommand (req);
    }

    HttpClientResponse rollog (HttpClientRequest req)
    {
	req.content.setByteContent ("-id DaedalusCtl -rolllog");
	return sendCommand (req);
    }

    HttpClientResponse stoplog (HttpClientRequest req)
    {
	req.content.setByteContent ("-id DaedalusCtl -stoplog");
	return sendCommand (req);
    }

    HttpClientResponse startlog (HttpClientRequest req)
    {
	req.content.setByteContent ("-id DaedalusCtl -startlog");
	return sendCommand (req);
    }

    HttpClientResponse queues (HttpClientRequest req)
    {
	req.content.setByteContent ("-id DaedalusCtl -queues");
	HttpClientResponse resp = sendCommand (req);

	// A failed status, or a request for raw output, is returned unchanged and printed by run.
	if (resp.getStatus() != 200)
	    return resp;

	if (raw)
	    return resp;

	// We didn't get asked to dump the raw data, reformat and dump.
	int namelen = 20;
	// Column widths; the name column is padded on the right and every other column on the left.
	int activelen = 7;
	int queuedlen = 7;
	int deferedlen = 7;
	int totallen = 7;
	int failedlen = 7;
	int retriedlen = 8;
	int statuslen = 14;

	String line;
	BufferedReader rdr = new BufferedReader (
	    new InputStreamReader(resp.content.getByteInputStream()));
	System.out.println (
	    pad ("NAME OF ENTITY", namelen, true) +
	    pad ("ACTIVE", activelen, false) +
	    pad ("QUEUED", queuedlen, false) +
	    pad ("DEFER", deferedlen, false) +
	    pad ("TOTAL", totallen, false) +
	    pad ("FAILED", failedlen, false) +
	    pad ("RETRIED", retriedlen, false) +
	    pad ("STATUS", statuslen, false) 
	    );
	System.out.println (
	    pad ("--------------", namelen, true) +
	    pad ("------", activelen, false) +
	    pad ("------", queuedlen, false) +
	    pad ("-----",   deferedlen, false) +
	    pad ("-----",   totallen, false) +
	    pad ("------",  failedlen, false) +
	    pad ("-------", retriedlen, false) +
	    pad ("-------", statuslen, false) 
	    );

	// A read error is reported and then treated like end of input, which ends the loop.
	while (true)
	{
	    try
	    {
		line = rdr.readLine ();
	    } 
	    catch (IOException e)
	    {
		System.out.println ("Unexpected IOException: '" +
				    e.toString () + "'");
		line = null;
	    }

	    if (line == null)
		break;

	    // Only lines that start with "1140" and have a '!' after the first character are
	    // reformatted into table rows.
	    if (line.startsWith ("1140"))
	    {
		// we have a Line that we know about

		int index = line.indexOf ('!');
		if (index>0)
		{
		    // The line carries a name after the '!' up to ':', followed by
		    // active=, queued=, defer=, lifetime-total=, lifetime-failed=,
		    // lifetime-retried= and status= fields.

		    // Parse each of the salient words.
		    int index1,index2;

		    // The name starts two characters past the '!', so "! queueA: active=3 ..." yields
		    // "queueA".
		    index1 = line.indexOf (':', index);
		    String name = line.substring (index+2, index1);

		    index1 = line.indexOf ("active=", index);
		    // The value runs up to the next space, or to the end of the line when no space
		    // follows; "active=3 queued=0" yields "3".
		    index2 = line.indexOf (' ', index1);
		    if (index2<=0) index2 = line.length ();
		    String active = line.substring (index1+7, index2);

		    index1 = line.indexOf ("queued=", index);
		    index2 = line.indexOf (' ', index1);
		    if (index2<=0) index2 = line.length ();
		    String queued = line.substring (index1+7, index2);

		    index1 = line.indexOf ("defer=", index);
		    index2 = line.indexOf (' ', index1);
		    if (index2<=0) index2 = line.length ();
		    String defered = line.substring (index1+6, index2);

		    index1 = line.indexOf("lifetime-total=", index);
		    index2 = line.indexOf(' ', index1+15);
		    if (index2<=0) index2 = line.length ();
		    String total = line.substring (index1+15, index2);

		    index1 = line.indexOf("lifetime-failed=", index);
		    index2 = line.indexOf(' ', index1+16);
		    if (index2<=0) index2 = line.length ();
		    String failed = line.substring (index1+16, index2);


		    index1 = line.indexOf("lifetime-retried=", index);
		    index2 = line.indexOf(' ', index1+17);
		    if (index2<=0) index2 = line.length ();
		    String retried = line.substring (index1+17, index2);


		    index1 = line.indexOf("status=", index);
		    index2 = line.indexOf(' ', index1+7);
		    if (index2<=0) index2 = line.length ();
		    String status = line.substring (index1+7, index2);

		    System.out.println (
			pad (name, namelen, true) +
			pad (active, activelen, false) +
			pad (queued, queuedlen, false) +
			pad (defered, deferedlen, false) +
			pad (total, totallen, false) +
			pad (failed, failedlen, false) +
			pad (retried, retriedlen, false) +
			pad (status, statuslen, false)
			);
		    // Clearing line marks it as already printed, so the raw print below skips it.
		    line = null;
		}
	    }


	    // Lines that were not reformatted are printed as received.
	    if (line != null)
	    {
		System.out.println (line);
	    }
	}

	// Returns null because the table has already been printed, so run prints nothing more.
	return null;
    }

    /**
     * Pads val to width with spaces, on the right when right is true and on the left otherwise;
     * pad("ACTIVE", 7, false) gives " ACTIVE". A value as wide as width or wider comes back
     * unchanged, which pushes later columns out of line.
     */
    String pad (String val, int width, boolean right)
    {
	if (val.length() >= width)
	    return val;

	String out="";
	  
	for (int i=width; i>val.length (); i--)
	    out += " ";

	if (right)
	    return val + out;
	else
	    return out + val;
    }


    HttpClientResponse purge (HttpClientRequest req)
    {
	req.content.setByteContent ("-id DaedalusCtl -purge " + trigid);
	return sendCommand (req);
    }


    HttpClientResponse qall (HttpClientRequest req)
    {
	req.content.setByteContent ("-id DaedalusCtl -qall");
	return sendCommand (req);
    }

    HttpClientResponse qtrigger (HttpClientRequest req)
    {
	req.content.setByteContent ("-id DaedalusCtl -qtrigger " + trigid);
	return sendCommand (req);
    }

    HttpClientResponse change (HttpClientRequest req)
    {
	req.content.setByteContent (changeCommand + " " + 
				    handler + " " + newState);
	return sendCommand (req);
    }

    void invokeHandler ()
    {
	// Adds a leading '/' so the handler can be used as the URI; an empty handler makes substring
	// throw.
	if (!handler.substring(0,1).equals ("/"))
	    handler = "/" + handler;

	File file = new File (filename);

	if (!file.exists ())
	{
	    System.out.println ("File \""+filename+"\" does not exist.");
	    System.exit(0);
	}

	if (!file.canRead ())
	{
	    System.out.println ("File \""+filename+"\" can not be read.");
	    System.exit(0);
	}

	// With threads each non-comment line is posted as its own request; without threads the whole
	// file is sent as one body.
	if (threads>0)
	{
	    sendMultiple (file);
	}
	else
	{
	    // File length counts bytes, and a multibyte encoding can give fewer chars, so n keeps the
	    // number actually read and the loop stops at end of file or when the buffer is full.
	    int len = (int)file.length ();
	    char data[] = new char[len];
	    int n = 0;

	    try
	    {
		
		FileReader rdr = new FileReader (file);
		int r;
		while (n < len && (r = rdr.read (data, n, len - n)) > 0)
		    n += r;
		rdr.close ();
	    }
	    catch (IOException e)
	    {
		System.out.println ("IO Error reading file \"" +
				    filename +"\"");
		System.out.println (e);
		System.exit(0);
	    }
		
	    HttpClientRequest requesti = null;
	    HttpClientResponse responsei = null;

	    requesti = getHttpClientRequest(host, port);

	    requesti.setHeader ("Content-type", 
			       "application/x-trigger-request");
	    requesti.setMethod ("POST");
	    requesti.setURI(handler);
	    // Only the first n chars become the body, so unfilled buffer slots are not sent.
	    requesti.content.setByteContent(new String(data, 0, n));

	    responsei = sendCommand (requesti);	    
	    printResponse (responsei);
	}	
    }

    /** When the user specified a file of commands and a thread count,
        this code reads the commands and sends each one to the handler
	from a set of worker threads.
    */
    void sendMultiple (File file)
    {
	// read in all of the lines
	lines = new Vector (10, 10);
	// The handler already has its leading '/' from invokeHandler before this method runs.
	BufferedReader in = null;
	try 
	{
	    in = new BufferedReader (new FileReader (file));
	}
	catch (FileNotFoundException e)
	{
	    System.out.println ("File \""+filename+"\" does not exist.");
	    System.exit(0);
	}

	try
	{
	    String s;
	    while (true)
	    {
		s = in.readLine ();

		if (s==null)
		    break;
		
		// Watch for empty lines or lines with a '#' as the first
		// nonwhitespace character
		if (s.trim ().length() == 0 ||
		    s.trim().charAt(0) == '#')
		    continue;

		// add the rest to the vector
		lines.addElement (s);
	    }
	    in.close ();
	}
	catch (IOException e)
	{
	    System.out.println ("IO Error reading file \"" +
				filename +"\"");
	    System.out.println (e);
	    System.exit(0);
	}

	// Start the worker threads; each one takes lines until none remain.
	for (int i=0; i<threads; i++)
	{
	    // The threads are started but not joined, so sendMultiple and run return at once while the
	    // non-daemon workers keep the program alive until every line is sent.
	    Thread t = new Thread ()
		{
		    public void run ()
		    {
			String l;
			HttpClientRequest request = null;
			HttpClientResponse response = null;

			while (true)
			{
			    // A null line means the shared list is used up, so this worker ends.
			    l = getLine ();
			    if (l == null)
				return;

			    // Create the request.
			    request = getHttpClientRequest (host, port);
			    request.setHeader ("Content-type", 
					       "application/x-trigger-request");
			    request.setMethod ("POST");
			    request.setURI(handler);
			    request.content.setByteContent(l);

			    // A send failure calls System.exit, which stops every worker, including those with
			    // lines still to send.
			    response = sendCommand (request);	    
			    // Several threads print at the same time, so the status and body lines of
			    // different replies can interleave.
			    printResponse (response);
			}
		    }
		};
	    t.start ();
	}
    }


    /** Get the next line to send off to be processed by the HTTP server.
     */
    synchronized String getLine ()
    {
	// Synchronized so that each index is handed to only one thread; with three lines the calls
	// return elements 0, 1 and 2, and every call after that returns null while cur keeps rising.
	cur ++;
	if (cur >= lines.size())
	    return null;
	else
	    return (String)lines.elementAt (cur);
    }


    /** This is the code that sends commands off to the HTTP server.
        We expect a pretty direct conversion from what the user wants to 
	what the HTTP server gets.
	For example: 
	    DaedalusCtl -send foo "-terminate"
	is effectively: 
	    curl --data-binary "-terminate" \
	    -H "Content-Type:application/x-trigger-request" \
	    http://localhost:7049/foo
     */
    void sendCommand ()
    {
	HttpClientRequest request = null;
	HttpClientResponse response = null;

	// Same leading '/' rule as in invokeHandler.
	if (!handler.substring(0,1).equals ("/"))
	    handler = "/" + handler;
	request = getHttpClientRequest (host, port);
	request.setHeader ("Content-type", 
			   "application/x-trigger-request");
	request.setMethod ("POST");
	request.setURI(handler);
	// For send, filename holds the joined command text, not a path.
	request.content.setByteContent(filename);

	response = sendCommand (request);	    
	printResponse (response);
	response = null;
    }

    void printResponse (HttpClientResponse response)
    {
	if (response == null)
	    return;

	String msg = response.getStatusMessage ();
	if (msg == null)
	    msg = "";

	System.out.println (
	    "Status="+response.getStatus ()+ " " +msg
	    );

	// The body bytes are decoded with the platform's default charset.
	byte[] d = response.content.getByteBuffer ();
	if (d != null)
	{
	    System.out.println (new String (d));
	}
    }


    /**
     * Sends one request and returns its response; on an unresolvable host or an I/O error it exits
     * the program instead of returning.
     */
    HttpClientResponse sendCommand (HttpClientRequest req)
    {
	HttpClientResponse resp = null;
	
	try
	{
	    resp = req.sendRequest();
	}
	catch (UnknownHostException e)
	{
	    System.out.println ("Host " + host +
				" cannot be resolved.  Command not issued.");
	    System.exit(0);
	}
	catch (IOException e)
	{
	    // The message is skipped only when the command is terminate and the error text is exactly
	    // "Connection reset by peer"; the program exits in both cases.
	    if (!"Connection reset by peer".equals(e.getMessage()) ||
		command != TERMINATE)
	    {
		System.out.println ("IOError sending request, command may not have succeeded.");
		System.out.println ("The error is:");
		System.out.println (e);
	    }
	    System.exit(0);
	}

	return resp;
    }

    /**
     * Returns the local machine's host name, or exits if the local host cannot be resolved.
     */
    String getMyHostname ()
    {
	String answer = null;

	try
	{
	    InetAddress address;
	    address = InetAddress.getLocalHost ();
	    answer = address.getHostName();

	} 
	catch (UnknownHostException e)
	{
	    System.out.println ("Well dont' that beat all.  I can't resolve my own hostname.");
	    System.out.println ("Command cannot be issued.");
	    System.exit(0);
	}

	return answer;
    }


    /**
     * Moves to the value after an option; when none is left, usage exits, so the index returned is
     * always within args.
     */
    int incr(String[] args, int i, String msg)
    {
	i++;

	if (i >= args.length)
	{
	    System.out.println (msg);
	    usage ();
	}

	return i;
    }


    /**
     * Returns cmd for the caller to store, unless a command was already set, in which case usage
     * exits.
     */
    int verifyCmd (int cmd)
    {
	if (command != NOCOMMAND)
	{
	    System.out.println ("Conflicting commands issued.");
	    usage ();
	}

	return cmd;
    }

    /**
     * True when s1 is a case-insensitive prefix of s2 that is at least min characters long; "th"
     * matches "threads" with min 2, but "t" fails because regionMatches needs min characters in
     * s1. Since options are tested in order, "p" matches port first, so purge needs at least "pu".
     */
    boolean abbrev (String s1, String s2, int min)
    {
	if (s1.length() > s2.length())
	    return false;

	if (s1.length() > min)
	    min = s1.length();

	if (s1.regionMatches (true, 0, s2, 0, min))
	    return true;
	else
	    return false;
    }
    

    /**
     * Chooses https or http from the -ssl flag, and the mask turns the signed short port back into
     * its 0 to 65535 value.
     */
    final HttpClientRequest getHttpClientRequest(String host, int port) {
	String protocol;
	if(ssl) {
	    protocol = "https";
	} else {
	    protocol = "http";
	}
	return new HttpClientRequest(protocol, host, port & 0xFFFF);
    }

    /**
     * Prints the syntax summary and always exits, so no caller continues after calling it.
     */
    static void usage () 
    {
	System.out.println ();
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] su(bmit) <handler> <fn>");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] se(nd) <handler> \"<command>\"");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] qu(eues)");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] qt(rigger) <id>");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] qa(ll>");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] p(urge) <id>");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] sta(rtlog)");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] sto(plog)");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] r(ollog)");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] te(rminate)");
	System.out.println ("DaedalusCtl [-h(ost) <host> -p(ort) <port>] quitnow");
	System.exit(0);
    }
}
