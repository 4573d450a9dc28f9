/*
 * Bridges java.util.logging records into the pluggable configuration's log output. publish maps
 * the record's Level to a DaedalusLogType, builds a "Class/method" component from the record's
 * source, and passes the message with its parameters to config.text, then any attached Throwable
 * to config.exception. The config given to the constructor is the only state; flush does nothing
 * and close just calls flush.
 */
package com.ibm.events.bnimble.plugin.logging;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.util.LogMsgType;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A java.util.logging Handler that logs messages to bNimble's logging infrastructure.
 */
public class LogHandler extends Handler implements LogMsgType {

	private static final String THIS_CLASS_NAME = "LogHandler";
	private static final Logger logger = Logger.getLogger( "com.ibm.events.bnimble.plugin.generic." + THIS_CLASS_NAME );
	
	private final PluggableConfig config;
	
	/**
	 * Constructs a new LogHandler, which will log text through the given pluggable configuration.
	 * @param config	configuration used to write log text and exceptions.
	 */
	public LogHandler( final PluggableConfig config ) {
			
		if (logger.isLoggable( Level.FINER ))
			logger.entering( THIS_CLASS_NAME, "LogHandler" );

		this.config = config;

		if (logger.isLoggable( Level.FINER ))
			logger.exiting( THIS_CLASS_NAME, "LogHandler" );
	}

	/**
	 * Compares by reference, so only the standard Level constants match; any other level, such as
	 * a custom one or ALL, gets DEFAULT with mask 15.
	 */
	private DaedalusLogType getDaedalusLogType(Level level) {
		DaedalusLogType logType;
		if ( level == Level.FINE )
			logType = DaedalusLogType.FINE;
		else if ( level == Level.FINER )
			logType = DaedalusLogType.FINER;
		else if ( level == Level.FINEST )
			logType = DaedalusLogType.FINEST;
		else if ( level == Level.CONFIG )
			logType = DaedalusLogType.CONFIG;
		else if ( level == Level.INFO )
			logType = DaedalusLogType.INFO;
		else if ( level == Level.WARNING )
			logType = DaedalusLogType.WARNING;
		else if ( level == Level.SEVERE )
			logType = DaedalusLogType.SEVERE;
		else
			//Don't know the level that was presented, lets just default.
			logType = DaedalusLogType.DEFAULT;
		return logType;
	}
	
	/* (non-Javadoc)
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	public void publish( LogRecord logRecord ) {
		Level level = logRecord.getLevel();
		DaedalusLogType logType = getDaedalusLogType(level);
		String className = logRecord.getSourceClassName();
		String simpleClassName = className;
		// Trims the source class to its last segment: "a.b.Outer$Inner" becomes "Inner" and
		// "a.b.Foo" becomes "Foo".
		int inner = className.lastIndexOf('$');
		if ( inner > -1 ) {
			simpleClassName = className.substring( inner + 1 );
		} else {
			int dot = className.lastIndexOf('.');
			if ( dot > -1 )
				simpleClassName = className.substring( dot + 1 ); 
		}
		// With method "run" this gives "Foo/run"; a null method name is appended as "null".
		String component = new StringBuffer().append( simpleClassName ).append("/").append( logRecord.getSourceMethodName() ).toString();
		config.text( logType.getType(), component, logType.getId(), logRecord.getMessage(), logRecord.getParameters() );
		
		// The exception goes out as a separate entry after the text, with the same mask and id.
		Throwable e = logRecord.getThrown();
		if ( e != null ) {
			config.exception( logType.getType(), component, logType.getId(), e );
		}
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Handler#flush()
	 */
	public void flush() {
		
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Handler#close()
	 */
	public void close() throws SecurityException {
		flush();
	}

}
