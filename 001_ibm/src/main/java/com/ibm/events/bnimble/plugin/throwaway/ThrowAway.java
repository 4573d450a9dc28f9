package com.ibm.events.bnimble.plugin.throwaway;

import com.ibm.events.bnimble.plugin.generic.GenericPluggable;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example of an GenericPluggable.
 */
public class ThrowAway extends GenericPluggable implements HttpHandler {
	/**
	 * Self reference to this class name.
	 */
	private static final String THIS_CLASS_NAME = "ThrowAway";
	
	/**
	 * Set up the logger
	 */
	private static final Logger logger = Logger.getLogger( "com.ibm.events.bnimble.plugin.throwaway." + THIS_CLASS_NAME );
	
	
    /**
     * Product, Component, and Version (PCV) information for this plugin.
     */
    private static final String VERSION = "bNimble Throw Away plugin 2.0.0.0";

    /**
     * Placeholder order is DELETE, HEAD, GET, OPTIONS, POST, PUT, TRACE, OTHER. The array built in
     * getStatsInfo must follow this order, not the order the counters are declared in.
     */
    private static final String STATS_STRING = 
        "Received {0,number,integer} requests using the DELETE method.\n" +
        "Received {1,number,integer} requests using the HEAD method.\n" +
        "Received {2,number,integer} requests using the GET method.\n" +
        "Received {3,number,integer} requests using the OPTIONS method.\n" +
        "Received {4,number,integer} requests using the POST method.\n" +
        "Received {5,number,integer} requests using the PUT method.\n" +
        "Received {6,number,integer} requests using the TRACE method.\n" +
        "Received {7,number,integer} requests using the OTHER method.\n";
    
    /**
     * Counts the number of DELETE operations received.
     */
    private int deleteReceived = 0;

    /**
     * Counts the number of PUT operations received.
     */
    private int putReceived = 0;
    
    /**
     * Counts the number of GET operations received.
     */
    private int getReceived = 0;
    
    /**
     * Counts the number of HEAD operations received.
     */
    private int headReceived = 0;
    
    /**
     * Counts the number of OPTIONS operations received.
     */
    private int optionsReceived = 0;
    
    /**
     * Counts the number of POST operations received.
     */
    private int postReceived = 0;
    
    /**
     * Counts the number of TRACE operations received.
     */
    private int traceReceived = 0;
    
    /**
     * Counts the number of OTHER operations received.
     */
    private int otherReceived = 0;
    
	

    /**
     * Constant used to mark all log statements done by this plugin.
     */
    private static final String LOG_ID = "ThrowAway";
    



    // Version and log id are passed to the base class.
	public ThrowAway() {
		// VERSION and LOG_ID are the only setup; initializePluggable and setConfigurationTokens
		// read nothing.
		super( VERSION, LOG_ID );    	
	}

	/**
	 * No configuration is read, so this plugin has no settings beyond what the base class handles.
	 */
	public void initializePluggable( PluggableConfig conf ) throws PluggableException {
		    	
	}

    /**
     * No tokens are recorded.
     */
    protected void setConfigurationTokens( Map map ) {
		
	}  


    /**
     * Called once after this plugin is through processing HTTP requests.
     */
    public void destroyPluggable() {
    	if (logger.isLoggable( Level.FINER ))
			logger.entering( THIS_CLASS_NAME, "destroyPluggable" );
    	if (logger.isLoggable( Level.FINER ))
			logger.exiting( THIS_CLASS_NAME, "destroyPluggable" );
    }


	/**
	 * Every method except GET answers OK, ignores the request and only bumps its counter after the
	 * response is set.
	 */
	public void doPut(HttpDaemonRequest request, HttpDaemonResponse response) {
		setResponse( response, OK );
		synchronized (this) { putReceived++; }
	}


	public void doDelete(HttpDaemonRequest request, HttpDaemonResponse response) {
		setResponse( response, OK );
		synchronized (this) { deleteReceived++; }
	}


	public void doHead(HttpDaemonRequest request, HttpDaemonResponse response) {
		setResponse( response, OK );
		synchronized (this) { headReceived++; }
	}


	/**
	 * GET is the only method that returns content: the base class's plugin information, which
	 * comes from the get*Info methods below.
	 */
	public void doGet(HttpDaemonRequest request, HttpDaemonResponse response) {
		super.doPluggableInformation(request, response);
		synchronized (this) { getReceived++; }
	}


	public void doOptions(HttpDaemonRequest request, HttpDaemonResponse response) {
		setResponse( response, OK );
		synchronized (this) { optionsReceived++; }
	}


	public void doPost(HttpDaemonRequest request, HttpDaemonResponse response) {
		setResponse( response, OK );
		synchronized (this) { postReceived++; }
	}


	public void doTrace(HttpDaemonRequest request, HttpDaemonResponse response) {
		setResponse( response, OK );
		synchronized (this) { traceReceived++; }
	}


	/**
	 * Counts any method not routed to one of the named handlers.
	 */
	public void doOther(HttpDaemonRequest request, HttpDaemonResponse response) {
		setResponse( response,  OK );
		synchronized (this) { otherReceived++; }
	}


    /**
     * Gets information on this plugin's product, component and version.
     *
     * @return  The version string followed by a newline.
     */
    protected String getVersionInfo() {
        return VERSION + "\n";
    }
    
    /**
     * Gets the stats for this plugin.
     *
     * @return  The stats for this plugin.
     */
    protected synchronized String getStatsInfo() {
        // The values are boxed in placeholder order, so index 1 is headReceived and index 5 is
        // putReceived.
        return StringUtils.format( STATS_STRING,
                new Object[] {
                    new Integer( deleteReceived ), new Integer( headReceived ), new Integer( getReceived ), new Integer( optionsReceived ), 
                    new Integer( postReceived ), new Integer( putReceived ), new Integer( traceReceived ), new Integer( otherReceived )
                }
        );
    }

    
    /**
     * Gets information about the configuration of this plugin.
     *
     * @return  A descriptive string about the configuration of this plugin.
     */
    protected String getConfigInfo() {
        // The thread count comes from the base class; this plugin adds no settings of its own.
        return "Number of Threads: " + getNumThreads() + "\n";
    }    

    
    /**
     * Gets the current queue information for this plugin. 
     *
     * @return  A fixed string; this plugin keeps no queue.
     */
    protected String getQueueInfo() {
        String QUEUE_INFORMATION_STRING = "No Queue Information";
        return QUEUE_INFORMATION_STRING;
    }

}
