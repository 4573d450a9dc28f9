package com.ibm.events.bnimble.plugin.generic;

import com.ibm.events.bnimble.common.Directives;
import com.ibm.events.bnimble.common.ExceptionMessages;
import com.ibm.events.bnimble.common.LogMessages;
import com.ibm.events.bnimble.common.Response;
import com.ibm.events.bnimble.common.Responses;
import com.ibm.events.bnimble.plugin.logging.LogHandler;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.plugin.DaemonPluggable;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GenericPluggable is the base class that all bNimble
 * pluggables should extend.
 * <p> 
 * GenericPluggable defines the following directives
 * used within the Daemon.conf and should be documented within
 * any bNimble pluggable:
 * <p>
 * <ul>
 *   <li> Debug <i>boolean</i>
 *   <li> Simultaneous-Threads <i>number</i>
 *   <li> Site <i>Sting-user-defined</i>
 * </ul>
 * <p>
 * GenericPluggable also overrides a handful of class methods
 * to provided enhanced features specific to bNimble.
 * @see com.ibm.webos.plugin.Pluggable
 * @see com.ibm.webos.plugin.DaemonPluggable
 */
public abstract class GenericPluggable extends DaemonPluggable implements LogMessages, ExceptionMessages, Directives, Responses
{
	/**
	 * Configurable Simultaneous Directive
	 */
	private static final String SIMULTANEOUS_THREADS_DIRECTIVE = "Simultaneous-Threads";
	/**
	 * Site - a configurableItem used only for logging
	 */
	private static final String SITE_DIRECTIVE = "Site";
	private static final String URI_PLUGGABLE_INFO_MACHINE= "machine";
	private static final String URI_PLUGGABLE_INFO_STATS= "stats";
	private static final String URI_PLUGGABLE_INFO_VERSION= "version";
	private static final String URI_PLUGGABLE_INFO_CONFIG= "config";
	private static final String URI_PLUGGABLE_INFO_QUEUE = "queue";
	protected static final String NO_QUEUE_INFORMATION = "No Queue Information";
	protected static final String URI_PLUGGABLE_INFORMATION = "/info";
	
	private final static String THIS_CLASS_NAME= "GenericPluggable";
	private final static Logger logger= Logger.getLogger(com.ibm.events.bnimble.plugin.generic.GenericPluggable.class.getName());
	private final String nameAndVersion;
	private Date startDate;
	protected String site = "None";
	private final String logID;
	protected boolean debug = false;
	private String CONFIGURATION_STRING = "Site = {0}\nDebug = {1} \nSimultaneous-Threads = {2,number,integer}\n";
	private static Logger rootLogger;
	private static LogHandler bNimbleLogHandler;
	private static final String BNIMBLE_BASE_VERSION = "bNimble Version 2.0.0.7";
	protected static final String NEW_LINE_SEPERATOR = "\n";
	
	/**
	 * Constructor for GenericPluggable 
	 * @param version the version of this pluggable for output.
	 * @param logID is the ID that this pluggable should use to create log entries.
	 */
	protected GenericPluggable(String version, String logID) 
	{
		super();
		
		// setup the strings
		this.nameAndVersion = version;
		this.logID = logID;
		
		// when did we start
		startDate = new Date();
	}
	
	public final String getLogId()
	{
		return logID;
	}
	/**
	 * init for GenericPluggable
	 * 
	 * @param pluggableConfig the configuration of this pluggable
	 */
	public final void init(PluggableConfig pluggableConfig) throws PluggableException
	{
		logger.log(Level.FINE,"{0} Initialization started.",nameAndVersion);

		super.init(pluggableConfig);
		
		setupLogging(pluggableConfig);

		HashMap configurationTokens = new HashMap();
		
		// perform any initialization parameters that are "shared" among bNimble pluggables.
		setMasterConfigurationTokens(configurationTokens);	

		// give decended classes a change to add their own!
		setConfigurationTokens(configurationTokens);

		// verify we parsed all of them
		boolean noExtraTokens = verifyCompleteStanza(configurationTokens);

		if (!noExtraTokens)
		{
			logger.log(Level.SEVERE,"Unknown configuration directive detected during initializing.  Pluggable will exit.");
			throw new PluggableException(pluggableConfig, "Unknown configuration directive.");
		}
		
		initializePluggable(pluggableConfig);

		logger.log(Level.INFO,"{0} Initialization completed.",nameAndVersion);
	}
	private synchronized void setupLogging(PluggableConfig pluggableConfig)
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(THIS_CLASS_NAME,"setupLogging");
		}
		if (rootLogger == null && bNimbleLogHandler == null )
		{
			rootLogger = Logger.getLogger("");
			
			rootLogger.setLevel(Level.CONFIG);
		
			Handler[] handlers = rootLogger.getHandlers();
		
			for (int ctr = 0; ctr < handlers.length; ctr++)
			{
				rootLogger.removeHandler(handlers[ctr]);
			}
		
			bNimbleLogHandler = new LogHandler(pluggableConfig);
			
			rootLogger.addHandler(bNimbleLogHandler);
		}
		
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(THIS_CLASS_NAME,"setupLogging");
		}
	}
	/**
	 * Destroy for GenericPluggable
	 */
	public final void destroy()
	{
		logger.log(Level.INFO,"{0} Shutdown started.",nameAndVersion);
		
		destroyPluggable();
		
		logger.log(Level.INFO,"{0} Shutdown completed.",nameAndVersion);
	}
	/**
	 * The Java Runtime and system properties are accessed and the information
	 * is placed inside a string and returned.
	 * @return the Java Runtime related configuration information.
	 */
	private String getMachineInfo()
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(THIS_CLASS_NAME,"getMachineInfo");
		}
		final Runtime runtime = Runtime.getRuntime();
		final String MACHINE_INFO_FORMAT = "Java Virtual Machine Vendor: {0}\nJava Virtual Machine Vendor URL: {1}\nJava Virtual Machine Version: {2}\nJava Virtual Machine Name: {3}\nJava Virtual Machine Home: {4}\nJava Virtual Machine Classpath: {5}\nOperating System Name: {6}\nSystem Architecture: {7}\nUser Name: {8}\nCurrent Working Directory: {9}\nRunning Since: {10,date,full}\nTotal Memory: {11,number,integer}\nFree Memory: {12,number,integer}\n";
		
		String machineInfo = StringUtils.format(MACHINE_INFO_FORMAT,new Object[]
		                                                                        {
		    System.getProperty("java.vm.vendor"),
		    System.getProperty("java.vendor.url"),
		    System.getProperty("java.vm.version"),
		    System.getProperty("java.vm.name"),
		    System.getProperty("java.home"),
		    System.getProperty("java.class.path"),
		    System.getProperty("os.name"),
		    System.getProperty("os.arch"),
		    System.getProperty("user.name"),
		    System.getProperty("user.dir"),
		    startDate,
		    new Long(runtime.totalMemory()),
		    new Long(runtime.freeMemory())
		                                                                        }
		);

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(THIS_CLASS_NAME,"getMachineInfo",machineInfo);
		}

		return machineInfo;
	}
	/**
	 * ConfigurationTokens set the tokens that bNImble desires to pass into the pluggable.
	 * @param tokensToBeParsed a Map representing the initial stanza of parameters and their
	 * corresponding TokenData objects.
	 */
	protected abstract void setConfigurationTokens(Map tokensToBeParsed);
	/**
	 * This method returns information regarding the size of any queues
	 * that this pluggable has.
	 * @return a string describing the queue information of this pluggable
	 */
	protected abstract String getQueueInfo();
	/**
	 * This method returns information regarding the configuration of this particular pluggable. 
	 * @return a string describing the important configuration items.
	 */
	protected abstract String getConfigInfo();
	/**
	 * This method provides statistical output of all configuration items.
	 * @return a string describing the statistics of this pluggable.
	 */
	protected abstract String getStatsInfo();
	/**
	 * Each bNimble pluggable provides an initialize implementation.
	 * Important bNimble initialization takes place.
	 * These resources obtained in the overridden method must be freed in the
	 * destroyPluggable method. 
	 * @throws PluggableException
	 */
	protected abstract void initializePluggable(PluggableConfig config) throws PluggableException;
	/**
	 * This method frees resources allocated in the initializePluggable method.
	 */
	protected abstract void destroyPluggable();
	/**
	 * bNimble has a couple of standard tags that it accepts in its configuration scripts. These
	 * must be processed upon the initialization of the pluggable.
	 * <p>
	 * <ul>
	 *   <li> Debug <i>boolean</i>
	 *   <li> Simultaneous-Threads <i>number</i>
	 *   <li> Site <i>Sting-user-defined</i>
	 * <p>
	 * </ul>
	 * @param tokens the Hashmap of TokenData items that represent the set of all bNimble standard tokens.
	 */
	protected void setMasterConfigurationTokens(HashMap tokens)
	{
		tokens.put(SITE_DIRECTIVE,new StringTokenData ()
		{
			protected boolean setValue(String value)
			{
				site = value;
				return true;
			}
		}
		);
		
		tokens.put("Debug",new BooleanTokenData ()
		{
			protected boolean setValue(boolean value)
			{
				if ( value )
				{
					synchronized (GenericPluggable.this)
					{
						if ( rootLogger != null)
						{
							rootLogger.setLevel(Level.ALL);
						}
					}
				}
				
				debug = value;
				return true;
			}
		}
		);
		
		tokens.put(SIMULTANEOUS_THREADS_DIRECTIVE,new IntTokenData ()
		{
			protected boolean setValue(int value)
			{
				setNumThreads(value);
				return true;
			}
		}
		);

		super.setConfigTokens(tokens);
	}
	/**
	 * This method handles general information requests that bNImble pluggables
	 * provide.  All of these information requests are typically submitted to the
	 * bNImble pluggable during runtime via an HTTP Get URL string.
	 * @param request the HttpDaemonRequest associated with the request for information.
	 * @param response the response object to set the information into.
	 * @return boolean<ul>
	 * <li> true if the request matched an information URI and was handled.
	 * <li> false if the request was not an information request. 
	 * </ul>
	 */	
	protected boolean doPluggableInformation(HttpDaemonRequest request, HttpDaemonResponse response)
	{

		if ( logger.isLoggable(Level.FINE))
		{
			logger.entering(THIS_CLASS_NAME,"doPluggableInformation",new Object [] {request,response});
		}

		String path = request.getPathInfo();
		boolean requestURIMatch;

		if ( path != null )
		{
			if ( path.equals(URI_PLUGGABLE_INFORMATION))
			{
				String queryString = request.getQueryString();

				if ( URI_PLUGGABLE_INFO_QUEUE.equals(queryString))
				{
					requestURIMatch = true;
					response.setContent(getQueueInfo().getBytes());
					setResponse(response,OK);
				}
				else if ( URI_PLUGGABLE_INFO_CONFIG.equals(queryString))
				{
					requestURIMatch = true;
					String genericPluggableConfigInfo = getGenericPluggableConfigInfo(); 
					response.setContent( (genericPluggableConfigInfo + getConfigInfo()).getBytes());
					setResponse(response, OK);
				}
				else if ( URI_PLUGGABLE_INFO_VERSION.equals(queryString))
				{
					requestURIMatch = true;
					response.setContent((BNIMBLE_BASE_VERSION + NEW_LINE_SEPERATOR + getVersionInfo()).getBytes());
					setResponse(response,OK);
				}
				else if ( URI_PLUGGABLE_INFO_STATS.equals(queryString))
				{
					requestURIMatch = true;
					response.setContent(getStatsInfo().getBytes());
					setResponse(response,OK);
				}
				else if ( URI_PLUGGABLE_INFO_MACHINE.equals(queryString))
				{
					requestURIMatch = true;
					response.setContent(getMachineInfo().getBytes());
					setResponse(response,OK);
				}
				else
				{
					requestURIMatch = false;
				}
			}
			else
			{
				requestURIMatch = false;
			}
		}
		else
		{
			requestURIMatch = false;
		}

		if ( logger.isLoggable(Level.FINE))
		{
			logger.exiting(THIS_CLASS_NAME,"doPluggableInformation");
		}

		return requestURIMatch;
	}

	/**
	 * @see com.ibm.webos.plugin.DaemonPluggable#doGet(HttpDaemonRequest, HttpDaemonResponse)
	 */
	public void doGet(HttpDaemonRequest request, HttpDaemonResponse response)
	{
		boolean informationRequest = doPluggableInformation(request,response);

		if ( !informationRequest )
		{
			String path = request.getPathInfo();

			setResponse(response,NOT_FOUND,path);
		}
	}
	/**
	 * Each bNImble pluggable can optionally provide a version string to
	 * describe itself.
	 * @return a string that describes the current version of this pluggable.
	 */
	protected String getVersionInfo()
	{
		return nameAndVersion + "\n";
	}
	/**
	 * Sets how many threads the pluggable utilizes.
	 * @param numberOfThreads the number of threads
	 */
	protected void setNumThreads(int numberOfThreads)
	{
		this.numthreads = numberOfThreads;
	}
	/**
	 * setResponse does some book-keeping for setting the HttpResponse code
	 * and the associated bNimble log message.
	 * @param httpResponse the HttpDaemonResponse object
	 * @param response the type of response
	 */
	protected void setResponse(HttpDaemonResponse httpResponse, Response response)
	{
		if ( logger.isLoggable(Level.FINER))  
		{
			logger.entering(THIS_CLASS_NAME,"setResponse");
		}

		setStatus(response, httpResponse);

		logger.log(response.getLogLevel(),response.getLogEntry());

		if ( logger.isLoggable(Level.FINER)) 
		{
			logger.exiting(THIS_CLASS_NAME,"setResponse");
		}
	}
	/**
	 * setResponse does some book-keeping for setting the HttpResponse code
	 * and the associated bNImble log message. Includes the injection of a single
	 * parameter.
	 * @param httpResponse the HttpDaemonResponse object
	 * @param response the type of response
	 * @param logParam a single parameter to inject into the message
	 */
	protected void setResponse(HttpDaemonResponse httpResponse, Response response, Object logParam)
	{
		if ( logger.isLoggable(Level.FINER)) 
		{
			logger.entering(THIS_CLASS_NAME,"setResponse");
		}

		setStatus(response, httpResponse);

		logger.log(response.getLogLevel(),response.getLogEntry(), logParam);

		if ( logger.isLoggable(Level.FINER))  
		{
			logger.exiting(THIS_CLASS_NAME,"setResponse");
		}
	}
	/**
	 * setResponse does some book-keeping for setting the HttpResponse code
	 * and the associated bNImble log message. Includes the injection of two
	 * parameters.
	 * @param httpResponse the HttpDaemonResponse object
	 * @param response the type of response
	 * @param logParam1 first parameter to inject into the message
	 * @param logParam2 second parameter to inject into the message
	 */
	protected void setResponse(HttpDaemonResponse httpResponse, Response response, Object logParam1, Object logParam2)
	{
		if ( logger.isLoggable(Level.FINER))  
		{
			logger.entering(THIS_CLASS_NAME,"setResponse");
		}

		setResponse(httpResponse, response, new Object [] {logParam1, logParam2});

		if ( logger.isLoggable(Level.FINER))  
		{
			logger.exiting(THIS_CLASS_NAME,"setResponse");
		}
	}
	/**
	 * setResponse does some book-keeping for setting the HttpResponse code
	 * and the associated bNImble log message. Includes the injection of a 
	 * set of parameters.
	 * @param httpResponse the HttpDaemonResponse object
	 * @param response the type of response
	 * @param params the set of parameters to be injected into the formatted message.
	 */
	protected void setResponse(HttpDaemonResponse httpResponse, Response response, Object[] params)
	{
		if ( logger.isLoggable(Level.FINER))  
		{
			logger.entering(THIS_CLASS_NAME,"setResponse");
		}

		setStatus(response, httpResponse);

		logger.log(response.getLogLevel(),response.getLogEntry(),params);

		if ( logger.isLoggable(Level.FINER))  
		{
			logger.exiting(THIS_CLASS_NAME,"setResponse");
		}
	}
	/**
	 * setStatus does some book-keeping for setting the HttpResponse code.
	 * After this call, the httpResponse will have been modified with the
	 * httpResponse information from the Response object.
	 * @param response response type
	 * @param httpResponse the HttpDaemonResponse object
	 */
	private void setStatus(Response response, HttpDaemonResponse httpResponse)
	{
		if ( logger.isLoggable(Level.FINER))  
		{
			logger.entering(THIS_CLASS_NAME,"setStatus");
		}

		httpResponse.setStatus(response.getHttpResponse(),response.getHttpResponseString());

		if ( logger.isLoggable(Level.FINER))  
		{
			logger.exiting(THIS_CLASS_NAME,"setStatus");
		}
	}
	/**
	 * This method does the work to verify that the document root exists and is
	 * valid for reading and writing.
	 * @param documentRoot the document root directory to verify.
	 * @throws PluggableException on a fatal error.
	 */
	public void verifyDocumentRoot(File documentRoot) throws PluggableException
	{
		verifyDocumentRoot(documentRoot, true, true);
	}
	/**
	 * This method does the work to verify that the document root exists and is
	 * a directory, optionally checking that it is readable and writable.
	 * @param documentRoot the document root directory to verify.
	 * @param checkRead whether reading should be verified.
	 * @param checkWrite whether writing should be verified.
	 * @throws PluggableException on a fatal error.
	 */
	protected void verifyDocumentRoot(File documentRoot, boolean checkRead, boolean checkWrite) throws PluggableException
	{
		if ( logger.isLoggable(Level.FINE))  
		{
			logger.entering(THIS_CLASS_NAME,"verifyDocumentRoot",new Object [] {documentRoot,Boolean.valueOf(checkRead),Boolean.valueOf(checkWrite)});
		}
		
		if ( documentRoot == null)
		{
			logger.log(Level.SEVERE,"{0} must be specified and be valid. Operation cannot continue.","Document-Root");
			PluggableException pluggableException = new PluggableException(getPluggableConfig(),
					StringUtils.format("{0} must be specified and be valid. Operation cannot continue.","Document-Root"));
			logger.throwing(THIS_CLASS_NAME,"configureDocumentRoot",pluggableException);
			throw pluggableException;
		}

		if ( ! documentRoot.exists())
		{
			logger.log(Level.SEVERE,"Disk Object {0} does not exist.",documentRoot.getAbsolutePath());
			PluggableException pluggableException = new PluggableException(getPluggableConfig(),
					StringUtils.format("Disk Object ({0}) specified by {1} must exist.",documentRoot.getAbsolutePath(),"Document-Root"));
			logger.throwing(THIS_CLASS_NAME,"configureDocumentRoot",pluggableException);
			throw pluggableException;
		}

		if ( ! documentRoot.isDirectory())
		{
			logger.log(Level.SEVERE,"Disk Object {0} must be of type directory.",documentRoot.getAbsolutePath());
			PluggableException pluggableException = new PluggableException(getPluggableConfig(),
					StringUtils.format("Disk Object ({0}) specified by {1} must be of type directory.",documentRoot.getAbsolutePath(),"Document-Root"));
			logger.throwing(THIS_CLASS_NAME,"configureDocumentRoot",pluggableException);
			throw pluggableException;
		}
		
		if ( checkWrite && ! documentRoot.canWrite())
		{
			logger.log(Level.SEVERE,DISK_OBJECT_MUST_BE_WRITABLE_LOG_MESSAGE,documentRoot.getAbsolutePath());
			PluggableException pluggableException = new PluggableException(getPluggableConfig(),
					StringUtils.format(SPECIFIED_DISK_OBJECT_MUST_BE_WRITABLE_EXCEPTION_MESSAGE,documentRoot.getAbsolutePath(),"Document-Root"));
			logger.throwing(THIS_CLASS_NAME,"configureDocumentRoot",pluggableException);
			throw pluggableException;
		}
		
		if ( checkRead && ! documentRoot.canRead())
		{
			logger.log(Level.SEVERE,DISK_OBJECT_MUST_BE_READABLE_LOG_MESSAGE,documentRoot.getAbsolutePath());
			PluggableException pluggableException = new PluggableException(getPluggableConfig(),
					StringUtils.format(SPECIFIED_DISK_OBJECT_MUST_BE_READABLE_EXCEPTION_MESSAGE,documentRoot.getAbsolutePath(),"Document-Root"));
			logger.throwing(THIS_CLASS_NAME,"configureDocumentRoot",pluggableException);
			throw pluggableException;
		}

		if ( logger.isLoggable(Level.FINE))  
		{
			logger.exiting(THIS_CLASS_NAME,"verifyDocumentRoot");
		}
	}
	/**
	 * This method retrieves the configuration information of the Generic pluggable.
	 * @return the generic pluggable configuration information.
	 */
	protected String getGenericPluggableConfigInfo()
	{
		if ( logger.isLoggable(Level.FINE))  
		{
			logger.entering(THIS_CLASS_NAME,"getGenericPluggableConfigInfo");
		}
		
		String configurationInformation = StringUtils.format(CONFIGURATION_STRING,new Object[]
		                                                                           {
				site,
				Boolean.valueOf(debug),
				new Integer(getNumThreads())
		                                                                           }
		);

		if ( logger.isLoggable(Level.FINE))  
		{
			logger.exiting(THIS_CLASS_NAME,"getGenericPluggableConfigInfo");
		}

		return configurationInformation;
	}
}
