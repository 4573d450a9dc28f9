package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.parser.FragmentParser;
import com.ibm.webos.parser.FragmentParserInterface;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.StringTokenData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic Handler that does Fragment Parsing.  This handler will read
 * the object named by its pathinfo from the configured source,
 * assemble all fragments, and write the result to the response.
 */
public class AssemblerHandler
    extends DaemonPluggable implements HttpHandler {

    /** name of source for assembly */
    protected String sourcename = null;

    /** the source pluggable */
    protected SourcePluggable source;

    /**
     * adds extra config tokens.  Sub-classes should overrride this (and call super).
     * it is called before verifying the config.
     * @param tokens should be add tokens to the list.
     */
    protected void setConfigTokens(Map tokens) {
	// Base-class tokens go in first. A subclass that puts the same key afterwards replaces the
	// earlier entry.
	super.setConfigTokens(tokens);
	// name of source to use
	tokens.put("source",
		   new StringTokenData() {
		       protected boolean setValue(String s) {
			   sourcename = s;
			   return true;
		       }
		   }
	    );
    }
    /**
     * This is the config initializer that the Pluggable Framework will call
     *
     * @param cfg Properties passed in from the pluggable framework
     * @exception PluggableException If a missing property is found, a show stopping exception is thrown.
     */
    public void init(PluggableConfig cfg) throws PluggableException {

	// init the base class
	super.init(cfg);

	// Filled before verification so that tokens added by subclasses are verified as well.
	HashMap tokenList = new HashMap(5);

	//call the function that allows subclasses to add additional tokens
	setConfigTokens(tokenList);

	boolean rc = verifyCompleteStanza(tokenList);
	// The source is resolved only when the stanza itself verified.
	if (rc) {
	    if (sourcename == null) {
		text(4L, this.getClass().getName(),
			      "Error", "Missing required keyword 'source'",null);
		rc = false;
	    } else {
		// The SourcePluggable Class object is loaded once and cached in a static field. A missing
		// class surfaces as NoClassDefFoundError.
		source = (SourcePluggable) getCompletePluggable(sourcename,
								(sourcePluggableClass == null)
								    ? (sourcePluggableClass = loadClass("com.ibm.webos.api.SourcePluggable"))
								    : sourcePluggableClass);
		// Null means no stanza exists for the named source.
		if (source == null) {
		    text(4L, this.getClass().getName(),
			      "Error", "Missing stanza for source '" + sourcename + "'", null);
		    rc = false;
		}
	    }
	}

	// throw an exception, if the forced error is seen
	if(!rc)
	    throw new PluggableException(cfg, "failed initialization");
    }

    public void doGet(HttpDaemonRequest request, HttpDaemonResponse response) {
	String objectName = request.getPathInfo();

	// A null or empty path is rejected with 400 before the source is read.
	if(objectName == null || objectName.length() < 1) {
	    response.setStatus(400, "Missing object name");
	    return;
	}
	try {
	    // Output goes straight to the response stream as it is assembled. Any exception, including
	    // a parse error, is reported as 404.
	    new AssembleFragment(objectName, request, response.getOutputStream());
	}
	catch(Exception e) {
	    exception(e);
	    response.setStatus(404, e.toString());
	}
    }

    static Class sourcePluggableClass;

    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException ce) {
	    throw new NoClassDefFoundError(ce.getMessage());
	}
    }

    //
    // assembles one object and its fragments into the output stream
    //
    class AssembleFragment implements FragmentParserInterface, ReadAPIInterface
    {

	OutputStreamWriter outstream;
	public String id;
	public String error = "";
	Reader rdr = null;
	byte[] data = null;
	HttpDaemonRequest request;

	AssembleFragment(String objectName, HttpDaemonRequest request, OutputStream out) throws IOException, ParserException
	{
	    this.id = objectName;
	    this.request = request;

	    // Uses the platform default charset.
	    outstream=new OutputStreamWriter(out);

	    assemble(objectName);

	    // clean up
	    outstream.flush();
	    // Closing the writer also closes the response output stream.
	    outstream.close();
	}

	void assemble(String objectName) throws IOException, ParserException {
	    // Relies on a non-empty name; doGet checks the top-level name.
	    if (objectName.charAt(0) != '/')
		objectName = "/" + objectName;
	    // Cleared so that content from the enclosing object is never reused. source.read fills one
	    // of these through the setContent callbacks.
	    rdr = null;
	    data = null;
	    // A false return is reported with the message last passed to setError.
	    if (!source.read(objectName, this)) {
		throw new IOException("Cannot read "+ objectName + ": " + error);
	    }
	    // parse file for assembly routines
	    FragmentParser parser = new FragmentParser();
	    // The reader is obtained before parsing, so nested assemble calls that overwrite rdr and
	    // data do not disturb the outer parse.
	    parser.parse(getReader(), this);
	}

	Reader getReader() throws IOException {
	    if (rdr != null) {
		return rdr;
	    } else if (data != null) {
		// Bytes are decoded with the platform default charset. A reader set through setContent
		// takes priority over raw bytes.
		return new InputStreamReader(new ByteArrayInputStream(data));
	    } else {
		throw new IOException("Unexpectedly found NO DATA!");
	    }
	}

	/** writes out data directly to output stream */
	public void write(char[] data, int start, int length) throws IOException {
	    outstream.write(data, start, length);
	}

	/**
	 * This is the tag writer called by the parser for each fragment
	 * tag.
	 */
	public void writeFragmentTag(char[] tag, int start, int length) throws IOException {
	    // tags are not written to the output
	}

	/**
	 * Fold in another fragment.
	 * @param objectName Name of file to fold in
	 * @param newObjectName fallback object name
	 */
	public void writeFragment(String objectName, String newObjectName) throws IOException {
	    String filename = objectName;
	    OutputStreamWriter saved = outstream;
	    try {
		// An IOException on the first name, such as an object the source cannot read, retries with
		// the fallback name when there is one. An IOException from the fallback propagates unchanged.
		try {
		    if (newObjectName == null) {
			assemble(objectName);
		    } else {
			// Output of the first name is held until it completes, so a failure leaves nothing behind.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			outstream = new OutputStreamWriter(buf);
			try {
			    assemble(objectName);
			    outstream.flush();
			} finally {
			    outstream = saved;
			}
			outstream.write(buf.toString());
		    }
		}
		catch(IOException e) {
		    // case that cannot find file; try second choice if possible
		    if (newObjectName == null)
			throw e;
		    System.out.println("Error assembling "+ objectName + "(" + e.toString() +") trying default named " + newObjectName);
		    filename = newObjectName;
		    assemble(newObjectName);
		}
	    }
	    catch(ParserException e) {
		// A ParserException from either attempt becomes an IOException that names the object tried
		// last.
		throw new IOException("Error parsing fragment " + filename + ": " + e.toString());
	    }
	}

	////////////////////////////////////////////////////////////
	// iterator API to satisfy the ReadAPIInterface interface
	////////////////////////////////////////////////////////////

	public String getID() {
	    return id;
	}

	public void setError(String msg) {
	    error = msg;
	}

	public void setContent(byte[] bytes, int start, int length) {
	    // Copies the slice so the caller can reuse its buffer. The single-argument form keeps the
	    // caller's array.
	    data = new byte[length];
	    System.arraycopy(bytes, start, data, 0, length);
	}

	public void setContent(byte[] bytes) {
	    data = bytes;
	}

	public void setContent(ByteArray bytes) {
	    rdr = bytes.getReader();
	}

	public void setContent(CharArray chars) {
	    rdr = chars.getReader();
	}

	/**
	 * Headers and renames do not affect assembly.
	 */
	public void setHeaders(CharArray chars) {
	}

	public void setNewName(String objectName) {
	}

	public HttpDaemonRequest getHttpRequest() {
	    return request;
	}
    }
}
