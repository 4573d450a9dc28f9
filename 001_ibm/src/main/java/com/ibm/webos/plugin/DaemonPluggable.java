/*
 * Base class for daemon plug-ins that ties configuration tokens, statistics and HTTP request
 * handling to shared fields. setConfigTokens registers handlers that write the dispatching and
 * HTTP fields, which getNumThreads, getInitialStatus, maxRetry, preService and postService later
 * read. service runs a fixed sequence: preService for authorization, checkTaint on the request
 * URI, dispatch by method name to a do* method, then postService for keep-alive handling.
 * postService runs even when authorization or the taint check stopped the request. Subclasses
 * override the do* methods, whose defaults answer 501.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpAuthPluggable;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class DaemonPluggable extends GenericPluggable
{
    /*
     * Constants
     */
    public static final String	METHOD_DELETE = "DELETE";
    public static final String	METHOD_HEAD = "HEAD";
    public static final String	METHOD_GET = "GET";
    public static final String	METHOD_OPTIONS = "OPTIONS";
    public static final String	METHOD_POST = "POST";
    public static final String	METHOD_PUT = "PUT";
    public static final String	METHOD_TRACE = "TRACE";

    //
    // attributes for dispatching
    //
    protected boolean	enabled = true;
    protected int	numthreads = 5;
    /**
     * maxfound tells a configured value apart from the default, so a configured -1 differs from no
     * max-retry token at all.
     */
    protected int	maxretry = -1;
    protected boolean	maxfound=false;

    //
    // attributes for HTTP handling
    //
    protected HttpAuthPluggable 	auth = null;
    protected boolean	keepAlive = false;
    /**
     * The default of 30000 ms equals a configured timeout of 30.
     */
    protected int	timeout = 30000;


    //
    // attributes for statistics
    //
    protected localIOStats stats = new localIOStats();
    /**
     * Subclasses set these on use; getStats checks them before the implemented interfaces.
     */
    protected boolean isSink = false;
    protected boolean isSource = false;


    /**
     * Fills the caller's map with token handlers, chosen by the interfaces this object implements;
     * the fields change only when a handler's setValue runs. Every handler accepts its value
     * except http-auth, which returns false when getHttpAuthPluggable cannot resolve the name.
     */
    protected void setConfigTokens(Map tokens)
    {
        if (this instanceof SystemDispatching)
        {
            tokens.put("status", new BooleanTokenData(){ protected boolean
                setValue(boolean value)
                { enabled=value; return true;}});
            tokens.put("num-threads", new IntTokenData() { protected boolean
                setValue(int value)
                { numthreads=value; return true;}});
            // Any value, even a negative one, marks max-retry as configured; see maxRetry.
            tokens.put("max-retry", new IntTokenData() { protected boolean
                setValue(int value) { maxretry = value;
                maxfound = true;
                return true;}});
        }

        if (this instanceof HttpHandler)
        {
            //
            // add tokens for HTTP access
            //
            tokens.put("http-auth", new StringTokenData(){ protected boolean
                setValue(String value)
                { 
		  auth = getHttpAuthPluggable(value);
		  if (auth == null) return false;
		  return true;}});

	    // keep-alive and timeout are offered only when isKeepAliveSupported returns true.
	    if (isKeepAliveSupported())
	    {


              tokens.put("keep-alive", new BooleanTokenData() {
                   protected boolean setValue(boolean value) {
                       keepAlive = value; return true; 
                  }
               });

              // configured in seconds, stored in milliseconds
              tokens.put("timeout", new IntTokenData() {
                   protected boolean setValue(int value) {
                       timeout=value * 1000; return true;
                   }
              });
            }
        }
    }

   /**
    * An override returning false removes the keep-alive and timeout tokens, so keepAlive stays
    * false and postService changes nothing.
    */
   public boolean isKeepAliveSupported()
   {
      return true;
   }

    public void updateStats(int bytes_processed)
    {
        stats.update(bytes_processed);
    }

    /**
     * Builds an IOStats for a sink or source and fills task statistics for dispatching objects; if
     * neither applies, a plain Stats named after the pluggable is returned.
     */
    public Stats getStats()
    {
	Stats t = null;

	String thetype = null;

	// If both flags are set the type is source; with neither set, a class implementing both
	// interfaces reports sink because SinkPluggable is checked first.
	if (isSource) thetype = "source";
	else if (isSink) thetype = "sink";
	else if (this instanceof SinkPluggable) thetype = "sink";
	else if (this instanceof SourcePluggable) thetype = "source";

	if (thetype != null) {
		t = new IOStats(getName());
		t.type = thetype;
		getIOStats((IOStats)t);
	}

	// When an IOStats was already built, the task statistics are filled into that same object
	// through the cast.
	if (this instanceof SystemDispatching) {
		if (t==null) t= new TaskStats(getName());
		getTaskStats((TaskStats)t);
	}

	if (t==null) t = new Stats(getName());

	return t;
    }

    public void getIOStats(IOStats s)
    {
        stats.getStats(s);
    }


    public int getNumThreads()
    {
        return numthreads;
    }

    public int getInitialStatus()
    {
        if (enabled) return 0;
        return 1;
    }
    /**
     * Returns -1 when max-retry was never configured, Integer.MAX_VALUE for a configured negative
     * value, else the configured value: max-retry -1 yields 2147483647, max-retry 3 yields 3.
     */
    public int maxRetry()
    {
        if (maxfound) {
            if (maxretry < 0) return Integer.MAX_VALUE;
            else return maxretry;
        }
        return -1;
    }

    /**
     * Looks up the named plug-in as an HttpAuthPluggable; on a PluggableException it logs the
     * message and returns null, which makes the http-auth token reject the value.
     */
    public HttpAuthPluggable getHttpAuthPluggable(String name)
    {
      HttpAuthPluggable auth = null;

        try
        {
            // The Class object is loaded once and cached; a missing class surfaces as a
            // NoClassDefFoundError.
            if (httpAuthPluggableClass == null) {
                try {
                    httpAuthPluggableClass = Class.forName(
                        "com.ibm.webos.api.HttpAuthPluggable");
                } catch (ClassNotFoundException e) {
          	    throw new NoClassDefFoundError( e.getMessage() );
                }
            }
            auth = (HttpAuthPluggable)getCompletePluggable(name,httpAuthPluggableClass);
        }
        catch(PluggableException e)
        {
            text(4L,"ERROR",null,e.getMessage(),null);
        }
        return auth;
    }
    /**
     * Static, so shared by all instances and filled lazily by getHttpAuthPluggable.
     */
    static Class         httpAuthPluggableClass;

    //
    // HTTP service methods
    //
    protected boolean preService(
        HttpDaemonRequest request,
        HttpDaemonResponse response)
    {
        // With no http-auth configured every request passes; otherwise the authorizer's answer
        // decides whether service dispatches the request.
        if (auth != null)
        {
            return auth.authorize(request,response);
        }

        return true;
    }

    protected void postService(
        HttpDaemonRequest request,
        HttpDaemonResponse response)
    {
        response.containsHeader("content-length");



	// With keep-alive off the response is left as the handler set it.
	if (keepAlive) {

	   //
	   // close connection if returning error 
	   //
	   if (response.getStatus() >= 400)
	   {
              response.setNextTimeout(0);
              response.setHeader("connection","close");
	   }
	   else
	   {
              // A success keeps the connection for timeout milliseconds only when the client's
              // connection header equals keep-alive in any letter case; otherwise just a trace
              // message is written.
              String connection = request.getHeader("connection");
	      if (connection != null && connection.equalsIgnoreCase("keep-alive")) {
                 response.setNextTimeout(timeout);
	      }
	      else
	      {
		 text(137438953472L,this,"KeepAlive",
		     "Client did not request keep-alive, closing socket",null,null);
	      }
	   }

	}       
    }


    /*
     * checkTaint
     *
     * check the URI for tainted strings:
     *	embedded '\' : windows relative filename
     *	embedded ':' : windows device designation
     *	embedded ';'
     *	embedded '|'
     *	embedded '*'
     *	embedded '?'
     *	embedded '/..' : parent directory reference
     *	embedded '\0' : anywhere in the URI, including the query
     *  after '?' : only '\0' is checked.
     *  return : true if URI is tainted
     *	       : false if URI is not tainted
     */
    protected boolean checkTaint (String uri)
    {
	boolean	pastQuery = false;
	char[]	charArray = uri.toCharArray();

	/*
	 * scan the string for tainted characters
	 */
	int stringLength = charArray.length;

	for (int stringPosition=0; stringPosition < stringLength; stringPosition++) {

	    char currentChar = charArray[stringPosition];

	    if (currentChar == '\000') {
	        return true;
	    }

	    if (!pastQuery) {

		if (currentChar == '?') {
		    pastQuery = true;
		}
		else if (currentChar == '\\') {
		    return true;
		}
		else if (currentChar == ':') {
		    return true;
		}
		else if (currentChar == ';') {
		    return true;
		}
		else if (currentChar == '|') {
		    return true;
		}
		else if (currentChar == '*') {
		    return true;
		}
		else if (currentChar == '?') {
		    return true;
		}
		else if (currentChar == '/') {
		    // A slash followed by two dots is rejected anywhere before the query, so /a/../b, /..x
		    // and a trailing /.. are tainted, while /./ and /a.b pass.
		    int nextPosition = stringPosition+1;

		    if ((nextPosition < stringLength) && (charArray[nextPosition] == '.')) {

		        if (++nextPosition < stringLength) {
			    if ( charArray[nextPosition] == '.') {

				return true;
			    }
			}
		    }
		}
	    }
	}

	return false;
    }

    /**
     * Final, so subclasses change behaviour through the do* methods and preService or postService.
     * Example: a GET for /a/../b passes preService, fails checkTaint and gets 403 without reaching
     * doGet; postService still runs and, with keep-alive on, closes the connection since 403 is at
     * least 400.
     */
    public final void service(HttpDaemonRequest req, HttpDaemonResponse resp)
    {
        boolean	continueServicing = preService(req,resp);

        if (continueServicing) {

	  boolean taintedURI = checkTaint(req.getRequestURI());
	  if (taintedURI) {
	      resp.setStatus(403,"Tainted URL detected");
	  }
	  else {
	      String method = req.getMethod();

	      if (method.equalsIgnoreCase(METHOD_POST))
	      {
		  doPost(req, resp);
	      }
	      else if (method.equalsIgnoreCase(METHOD_GET))
	      {
		  doGet(req, resp);
	      }
	      else if (method.equalsIgnoreCase(METHOD_HEAD))
	      {
		  doHead(req, resp);
	      }
	      else if (method.equalsIgnoreCase(METHOD_PUT))
	      {
		  doPut(req, resp);
	      }
	      else if (method.equalsIgnoreCase(METHOD_DELETE))
	      {
		  doDelete(req, resp);
	      }
	      else if (method.equalsIgnoreCase(METHOD_OPTIONS))
	      {
		  doOptions(req, resp);
	      }
	      else if (method.equalsIgnoreCase(METHOD_TRACE))
	      {
		  doTrace(req, resp);
	      }
	      else if (method.equalsIgnoreCase("CONFIG"))
	      {
		  doConfig(req,resp);
	      }
	      else
	      {
		  doOther(req, resp);
	      }
	  }
        }

        postService(req,resp);
    }

    //
    // default methods : respond 501 (not implemented)
    //
    public void doOther(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doPost(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doGet(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doHead(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doPut(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doDelete(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doOptions(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doTrace(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
        resp.setStatus(501);
    }

    public void doConfig(
        HttpDaemonRequest   req,
        HttpDaemonResponse  resp)
    {
	// Writes a '#' line with getPluggableInfo when it is non-null, then calls store on the same
	// stream and closes it; status 200 is set after the try block, also when an IOException was
	// caught.
	OutputStream out = resp.getOutputStream();

        try
	{

	    String name = getPluggableInfo();

	    if (name != null)
	    {
              String data  = new StringBuffer().append('#').append(name).append('\n').toString();

               out.write(data.getBytes());
	    }

	    store(out);

	    out.close();
	}
	catch (IOException e) {
	}
	resp.setStatus(200);
     }
}
