package com.ibm.webos.cddo;

import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.DispatchingException;
import com.ibm.webos.api.dispatcher.SelfDispatching;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.daedalus.Daedalus;
import com.ibm.webos.daemon.DaemonPluggableWrap;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.StringHashKey;
import com.ibm.webos.plugin.DaemonPluggable;
import com.ibm.webos.plugin.IOStats;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.TokenUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Forward Objects to the Sink
 * URL table is saved to a separate database file for processing by a background thread.
 * <BR>
 * @pluggable	com.ibm.webos.cddo.CDDODistributor
 */

public class CDDODistributor extends DaemonPluggable
		implements SelfDispatching, StatsProducer, HttpHandler {

	static final String htodname	= File.separatorChar +"distributor.htod";
	static final String statusname	= File.separatorChar +"status";
	static final String pattern		= "{2}: {1} {0}";
	static final String VERSION = "daedalus";

	protected HashtableOnDisk	htod;
	protected DistributorSink	http;
	protected CDDOTaskHandler	handler;

	protected int				maxacklist = 0;
	protected AckPluggable		ackplug[];
	protected ArrayList			acklist = new ArrayList();
	protected long				ackid = 0;

	/** Current status */
	protected int status;
	protected RandomAccessFile statusFile;

	/**
	 * Has this distributor sent an ack in the most recent timeout period?
	 */
	private boolean sent=false;

	/**
	 * Initialize the pluggable.
 	 *
	 * @exception PluggableException Initialization error
	 */
	public void init(PluggableConfig config) throws PluggableException {
		super.init(config);

		/* Get the data from the distributor section of the file */
		http = new DistributorSink( );
		http.init( config );

		/* Initial status and ack settings */
		status = http.getInitialStatus();
		maxacklist = http.maxacklist;
		if((http.acknames != null) && (!setAcks( http.acknames ))) {
			throw new PluggableException( "Error during initialization" );
		}

		/* Create the task handler that does the actual work */
		handler = new CDDOTaskHandler(this, http);

		/* Make sure the working directory exists */
		String home = getPluggableContext().getServerHome();
		String tmpname = getName();
		tmpname = tmpname.replace('/', File.separatorChar);
		String root = home + File.separatorChar + tmpname;
		File dir = new File( root );
		if ( !dir.isDirectory( ) ) {
			dir.mkdirs( );
		}
		dir = null;

		/* Open the status and HTOD files */
		String thename = root + htodname;
		try {
			// The status file exists only after a previous run, so its stored value overrides the
			// sink's initial status.
			thename = root + statusname;
			File file = new File( root + statusname );
			boolean exists = file.exists( );
			statusFile = new RandomAccessFile( file, "rw" );
			if ( exists )
				status = statusFile.readInt( );
			else
				writeStatus( status );

			htod = new HashtableOnDisk( root	+ htodname );
		} catch ( Exception e ) {
			logConfigError("Dist001", thename, e.toString(), "com_ibm_webos_cddo_CDDOLog");
			throw new PluggableException("Error accessing "+thename+": "+e.toString() );
		}

		/* Check for auto suspend (status 3) */
		if ( getStatus( ) == 3 )
			runRetry( );

		/* Start the idle timeout thread that forces pending acks out */

		if ( ackplug != null && http.idletimeout > 0 ) {
			// Throwable is caught inside the loop so one failed check does not end the timer
			// thread.
			Thread t = new Thread( "itimeout" + getName( ) ) {
				public void run( ) {
					while ( true )
						try {
							sleep( http.idletimeout * 1000 );
							checkIdleTimeout( );
						} catch ( Throwable e ) {
							exception ( e );
						}
				}
			};
			t.start( );
		}

		/* If enabled, queue all tasks when Daedalus finishes initializing */
		if ( getStatus( ) == 0 ) {
			// Tasks are only queued after Daedalus reports full initialization, polled once a
			// second.
			Thread t = new Thread( "queue" + getName( ) ) {
				public void run( ) {
					while ( !Daedalus.daedalus.completelyInitialized ) {
						try {
							sleep( 1000 );
						} catch ( Throwable e ) {
							exception ( e );
						}
					}
					queuePushTasks( );
				}
			};
			t.start( );
		}

		/* Log */
		text(	2251799813685248L,
				getClass().getName(),
				"Info",
				"Starting distributor version {0}",
				VERSION,
				null );
	}

	/**
	 * Check to see if we should send the compressed object.
	 */
	public boolean sendCompressed() {
		return( http.sendCompressed );
	}

	/**
	 * Clear the contents of the HTOD file.
	 */
	protected synchronized boolean clearHTOD( ) {
		if ( htod != null ) {
			try {
				htod.clear( );
			} catch ( Exception e ) {
				logConfigError("Dist001", e.toString(), null, "com_ibm_webos_cddo_CDDOLog");
			}
		}
		return( true );
	}

	/**
	 * Check to see if a send has occured during the idle timeout period.
	 * If not, then force an ack.
	 */
	protected synchronized void checkIdleTimeout( ) {
		// The sent flag covers one idle period. An ack is forced only when nothing was sent since
		// the last check and names are waiting. The flag is then reset for the next period.
		if ( !sent && acklist.size( ) > 0 ) {
			text(	1125899906842624L,
					getClass( ).getName( ),
					"Info",
					"{0}: Forcing ack because idle timeout",
					getName( ),
					null );
			sendAck( );
		}
		sent = false;
	}

	/**
	 * Resolves each ack name to a pluggable that is SelfDispatching or SystemDispatching. Returns
	 * false on the first name that fails, after logging it.
	 */
	boolean setAcks( String[] acknames ) {
		ackplug = new AckPluggable[acknames.length];
		try {
			for (int i = 0; i < acknames.length; i++) {
				ackplug[i] = (AckPluggable)getPluggableContext( ).getPluggable( acknames[i], AckPluggable.class );
				if (ackplug[i] == null) {
					localConfigError(	"Dist003",
										new Object[] { IniFile.getIniFileInfo(this), AckPluggable.class.getName(), acknames[i]},
										"com_ibm_webos_cddo_CDDOLog" );
					return false;
				}
				if (!((ackplug[i] instanceof SelfDispatching)
					|| (ackplug[i] instanceof SystemDispatching))) {
					// The Ack plug-in is neither a SelfDispatching nor SystemDispatching plug-in
					localConfigError(
						"Dist004",
						new Object[] { IniFile.getIniFileInfo(this), ackplug[i].getPluggableConfig().getName() },
						"com_ibm_webos_cddo_CDDOLog");
					return false;
				}
			}
		} catch ( PluggableException e ) {
			DaemonPluggableWrap.handlePluggableException( e );
			return false;
		}
		return true;
	}

	/**
	 * Cleanly destroy the pluggable.
	 */
	public synchronized void destroy( ) {
		// Nulling htod makes queue, deleteName, purgeName and queuePushTasks return early, and
		// doGet reports shutdown.
		handler.destroy( );
		http.destroy( );
		try {
			htod.close( );
			statusFile.close( );
			htod = null;
			statusFile = null;
		} catch ( IOException e ) {
		}
	}

	/**
	 * Get the statistics for the distributor
	 * @return The statistics object
	 */
	public Stats getStats( ) {
		IOStats t = new IOStats( getName( ) );
		http.getIOStats( t );
		getTaskStats( t );
		t.type = "distributor";
		// The queued count is read from HTOD only when the sink's stats report a non-zero status.
		if ( t.status != 0 ) {
			synchronized ( this ) {
				if ( htod != null ) {
					t.totalQueued = htod.size( );
				}
			}
		}
		return t;
	}

	/**
	 * Fill in the task statistics from the task handler.
	 */
	public boolean getTaskStats(TaskStats t) {
		return handler.getTaskStats(t);
	}

	/**
	 * Update the on disk state
	 */
	protected synchronized void writeStatus( int newval ) {
		// The in-memory status changes even when there is no status file or the write fails.
		status = newval;
		if ( statusFile == null )
			return;
		try {
			// The file holds a single int, overwritten in place at offset 0.
			statusFile.seek( 0 );
			statusFile.writeInt( status );
		} catch ( IOException e ) {
			logConfigError(	"Dist002",
							TaskStats.convertStatus( status ),
  							e.toString(),
							"com_ibm_webos_cddo_CDDOLog");
		}
	}

	/**
	 * Queue an object for forwarding.
	 * @param name The object name.
	 * @param dd The key data of the object.
	 * @return true if the object was added, false if there was an error.
	 */
	public synchronized boolean queue(String name, KeyData dd) {
		// Names the sink does not forward count as success, so the caller sees no error.
		if ( !http.needsForwarding( name ) ) {
			text(1125899906842624L, getClass().getName(), dd.id, pattern, new Object[] { name, "not forwardd", getName() });
			return( true );
		}

		/* See if in a state in which to queue data */
		if ( getStatus( ) == 1 ) {
			return( true );
		} else if ( htod == null ) {
			return( false );
		}

		try {
			StringHashKey key = new StringHashKey( name );
			// An existing entry is kept and no second task is queued, so each name has at most one
			// pending push.
			if ( htod.containsKey(key)) {
				KeyData ddo = (KeyData) htod.get( key );
				text(	2251799813685248L,
						getClass().getName(),
						getName(),
						"{0}-{1} New version of object {2} overlaid version {3}-{4}",
						new Object[] { dd.eid, dd.id, key, ddo.eid, ddo.id } );
			} else {
				String msg = "saved only  ";
				// The caller passes the same KeyData to every distributor. Cloning keeps the
				// zipsuffix change here from reaching the others.
				dd = dd.getClone( );
				if ( !sendCompressed( ) ) dd.zipsuffix = null;
				htod.put(key, dd);
				// In suspend states (2, 3) the entry is only stored. enable() pushes it later
				// through queuePushTasks.
				if ( getStatus( ) == 0 ) {
					msg = "saved/queued";
					queueTask(key.toString( ), dd );
				}
				text(	1125899906842624L,
						getClass().getName(),
						dd.id,
						pattern,
						new Object[] { name, msg, getName( ) } );
			}
			return(true);
		} catch ( Exception e ) {
			handleHashtableFatal(dd.id, "CDDODistributor:queue", e);
			return( false );
		}
	}

	/**
	 * Remove the object from HTOD
	 * @param name The object name
	 */
	public synchronized void deleteName(String name) {
		/* See if delete processing is turned on */
		if ( getStatus( ) == 1 ) {
			return;
		} else if ( htod == null ) {
			return;
		}

		/* Process the delete request */
		try {
			StringHashKey key = new StringHashKey( name );
			if ( htod.containsKey( key ) ) {
				if ( !htod.remove( key ) )
					throw new Exception( "Unexpected failure during remove" );
			}
			else
				text(	2L,
						getClass( ).getName( ),
						"Warning",
						"{1}: {0} unexpectedly deleted from HTOD",
						name,
						getName( ) );
			text(1125899906842624L,
				 getClass().getName(),
				 "",
			     pattern,
			     new Object[] { name, "deleted     ", getName( ) });
		} catch ( Exception e ) {
			handleHashtableFatal("", "CDDODistributor:deleteName", e);
		}

		/* Queue a delete ack of the path if configured for it */
		addToAckList( name );
	}

	/**
	 * Add the specified name to the acklist
	 * @param name The name to add
	 */
	public synchronized void addToAckList( String name ) {
		if ( ackplug == null )
			return;

		acklist.add( name );
		// With maxacklist of 0 or less, only the idle timeout flushes the list.
		if ( maxacklist <= 0 )
			return;

		if ( acklist.size( ) >= maxacklist )
			sendAck( );
	}

	/**
	 * Send a delete ack
	 */
	protected synchronized void sendAck( ) {
		if ( acklist.size( ) == 0 )
			return;

		/* Create message arguments */
		StringBuffer sb = new StringBuffer( );
		for ( int i = 0; i < acklist.size( ); i++ ) {
			String s = (String) acklist.get( i );
			sb.append( s );
			sb.append ( ' ' );
		}
		// The list is cleared before enqueueing. Names whose ack task fails to enqueue are
		// therefore not retried.
		acklist.clear( );

		/* Create Ack object */
		String id = String.valueOf( ackid++ );
		Ack ack = new Ack(	"M1162",
							new Object[] { sb },
							id,
							id,
							getName( ),
							"com_ibm_webos_daedalus_DaedalusMsg" );

		/* Send Ack message via all configured ack pluggables */
		for (int i = 0; i < ackplug.length; i++) {
			// Each ack pluggable gets its own task wrapping the shared Ack.
			AckTask task = new AckTask( new Ack[] { ack }, id );
			try {
				getPluggableContext( ).enqueue( ackplug[i], task );
			} catch( DispatchingException e ) {
				text( 4L, getClass( ).getName( ), "Error", "Error queueing ack task {0}", e.toString( ), null );
			}
		}

		// Set even when enqueueing failed, which suppresses the next idle-timeout ack.
		sent = true;
	}

	/**
	 * Report the hashtable error and log the exception
	 * @param id The message id
	 * @param source The source
	 * @param e The exception
	 */
	protected void handleHashtableFatal( String id, String source, Exception e ) {
		Daedalus.handleHashtableFatal( id, source, e );
		exception( e );
	}

	/**
	 * Defer the task for a later retry.
	 * @param t The task to defer.
	 */
	public boolean deferTask(Task t, int timeout) {
		return handler.deferTask(t, timeout);
	}

	/**
	 * Requeue the task.
	 * @param t The task to requeue.
	 */
	public void requeue(Task t) {
		handler.requeue(t);
	}

	/**
	 * Send the specified task
	 */
	public void enqueue(Task t) {
		handler.enqueue(t);
	}

	/**
	 * Handle a task that failed.
	 * @param t The task to process.
	 */
	public void handleFailedTask(Task t) {
		handler.handleFailedTask(t);
	}

	/**
	 * The distributor always reports itself as enabled.
	 */
	public boolean isEnabled( ) {	
		return( true );
	}

	/**
	 * Change the status of the pluggable
	 */
	public boolean changeStatus( int value ) {
		boolean rc = true;
		// Status 3 cannot be requested here, only through autoSuspend. The result is true even
		// when the state was already the requested one.
		if ( value == 0 )
			enable( );
		else if ( value == 1 )
			disable( );
		else if ( value == 2 )
			suspend( );
		else {
			rc = false;
		}
		return rc;
	}

	/**
	 * Get the current status
	 */
	public int getStatus( ) {
		return status;
	}

	/**
	 * Should we defer this task
	 */
	public boolean shouldDefer( ) {
		// Tasks are deferred only while enabled. In any other status they are not.
		if ( getStatus( ) == 0 )
			return true;
		return false;
	}

	/**
	 * Auto suspend request
	 */
	public synchronized boolean autoSuspend( ) {
		// Auto suspend is entered only from the enabled state.
		if ( getStatus( ) != 0 )
			return false;

		text(	2251799813685248L,
				getClass( ).getName( ),
				"Info",
				"{0}: Changing to Auto Suspend State",
				getName( ),
				null );
		writeStatus( 3 );
		runRetry( );
		return true;
	}

	/**
	 * Suspend request
	 */
	public synchronized boolean suspend( ) {
		if ( getStatus( ) == 2 )
			return false;

		text(	2251799813685248L,
				getClass( ).getName( ),
				"Info",
				"{0}: Changing to Suspended State",
				getName( ),
				null );
		writeStatus( 2 );
		return true;
	}

	/**
	 * Auto enable request
	 */
	public synchronized boolean autoEnable( ) {
		if ( getStatus( ) != 3 )
			return false;

		return( enable( ) );
	}

	/**
	 * Enable request
	 */
	public synchronized boolean enable( ) {
		if ( getStatus( ) == 0 )
			return false;

		text(	2251799813685248L,
				getClass( ).getName( ),
				"Info",
				"{0}: Changing to Enabled State",
				getName( ),
				null );
		writeStatus( 0 );
		// Pushes every stored entry, including those saved while suspended.
		queuePushTasks( );
		return true;
	}

	/**
	 * Disable request
	 */
	public synchronized boolean disable( ) {
		if ( getStatus( ) == 1 )
			return false;

		text(	2251799813685248L,
				getClass( ).getName( ),
				"Info",
				"{0}: Changing to Disabled State",
				getName( ),
				null );
		writeStatus( 1 );
		// Disabling discards all pending entries.
		clearHTOD( );
		return true;
	}

	/**
	 * Run the retry
	 */
	public void runRetry( ) {
		// With no auto defer time there is no retry thread, and status 3 holds until changed by
		// hand.
		if ( http.autoDeferTime <= 0 )
			return;

		Thread t = new Thread( ) {
			public void run( ) {
				// The loop ends once anything moves the status off 3, or after a successful send
				// check enables it.
				while ( getStatus( ) == 3 ) {
					if ( http.sendCheck( ) ) {
						autoEnable( );
						break;
					} else {
						try {
							sleep( http.autoDeferTime * 1000 );
						} catch ( InterruptedException e ) {
						}
					}
				}

			}
		};
		t.start( );
	}

	/**
	 * Push all HTOD to the queue
	 */
	protected synchronized void queuePushTasks( ) {
		if ( htod == null )
			return;

		try {
			Iterator it = htod.keyIterator( );
			while ( it.hasNext( ) ) {
				Object key = it.next( );
				KeyData dd = (KeyData) htod.get( key );
				text(	1125899906842624L,
						getClass().getName(),
						dd.id,
						pattern,
						new Object[] { key.toString( ), "Queue push  ", getName( ) } );

				queueTask(key.toString( ), dd );
			}
		} catch ( Exception e ) {
			handleHashtableFatal("", "CDDODistributor:queuePushTasks", e);
		}
	}

	private void queueTask(String key, KeyData dd) {
		Task t = new PushTask( key, dd,  this );
		enqueue( t );
	}

	/**
	 * Log a configuration error.
	 */
	public void localConfigError(String key,
	                             Object[] args,
	                             String msgfile) {
		message(4L, this.getClass().getName(), "ErrorConfig", key, args, msgfile);
	}

	/**
	 * Handle a post method to change the distributor
	 * @see com.ibm.webos.api.HttpHandler
	 */
	public void doPost( HttpDaemonRequest req, HttpDaemonResponse resp ) {
		String error = "Bad Request";
		byte[] content = req.getContent( );
        if ( content == null ) {
            resp.setStatus( 400, "No Content Received" );
            return;
        }
		// Decoded with the platform default charset. The body is "<command> <name>". An empty body
		// falls through to "Bad Request".
		String command = new String( content );
		StringTokenizer tok = new StringTokenizer( command );

		text(	2251799813685248L,
				getClass( ).getName( ),
				getName( ),
				"Parsing command {0}",
				command,
				null );

		if ( tok.hasMoreTokens( ) ) {
			String n		= tok.nextToken( );
			// The only known command is -purge, matched through TokenUtil.abbrev.
			if ( TokenUtil.abbrev(n, "-purge", 2)) {
				if ( tok.hasMoreTokens( ) ) {
					String name	= tok.nextToken( );
					if ( purgeName( name ) ) {
						resp.setStatus( 200, "Command complete" );
						return;
					} else {
						error = "Could not purge object " + name;
					}
				} else {
					error = "Missing name of object to purge";
				}
			} else {
				error = "Unknown command " + n;
			}
		}

        resp.setStatus( 400, error );
	}

	/**
	 * Force the deletion of an HTOD entry
	 * @param name The name to delete.
	 */
	protected synchronized boolean purgeName( String name ) {
		if ( htod == null )
			return( false );
		try {
			StringHashKey key = new StringHashKey( name );
			if ( htod.containsKey( key ) ) {
				if ( htod.remove( key ) ) {
					text(	2251799813685248L,
							getClass().getName(),
							"",
							pattern,
							new Object[] { name, "deleted     ", getName( ) } );
					return( true );
				}
				text(	4L,
						getClass( ).getName( ),
						"Error",
						"{1}: Could not remove {0}",
						name,
						getName( ) );
				return( false );
			}
			return( false );
		} catch ( Throwable t ) {
			exception( t );
			return( false );
		}

	}

	/**
	 * Handle a get method to display the contents of the distributor.
	 */
	public synchronized void doGet( HttpDaemonRequest req, HttpDaemonResponse resp ) {
		// Lists the HTOD keys, one per line, as plain text.
		PrintWriter os = new PrintWriter(resp.getOutputStream());
		if ( htod != null ) {
			try {
				Iterator it = htod.keyIterator( );
				while ( it.hasNext( ) ) {
					String key = it.next( ).toString( );
					os.println( key );
				}
			} catch ( Exception e ) {
				exception( e );
			}
		} else {
			os.println("In shutdown, wait for restart");
		}

		os.close();
		resp.setStatus( 200, "Status follows" );
		resp.setHeader("Content-Type", "text/plain");
	}
}
