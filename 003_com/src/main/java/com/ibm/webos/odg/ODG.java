package com.ibm.webos.odg;

import com.ibm.webos.filemgr.FileManagerException;
import com.ibm.webos.filemgr.HTODMap;
import com.ibm.webos.filemgr.HashtableAction;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.HashtableOnDiskException;
import com.ibm.webos.filemgr.StringHashKey;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ODG represents an on-disk dependency graph.  An ODG consists of a
 * unique name (that identifies it on disk), the dependency objects
 * and their edges, a set of edge types, a debug flag, and a session
 * file used to log the changes made during a session.<p>
 *
 * ODG provides a high-level API for performing ODG
 * operations such as traversing the graph, finding 
 * changed objects, and managing disk I/O.  It is 
 * implemented using a HashtableOnDisk to hold the individual
 * nodes of the ODG.<p>
 *
 * Edge types (i.e. the relationship of one object to another)
 * are identified by strings instead of by an integer.
 * EdgeType provides these mappings.  
 * An ODGInfo object is used to persist an ODG's instance information 
 * in the hashtable.
 *<p>ODG keeps the DependObjects (objects (nodes) of the ODG graph) 
 * that have been fetched, created or deleted since the beginning of the session.  
 * On rollback these objects are reverted to their beginning state.
 * The changes made during a session are stored in the session log
 * for recovery purposes.
 *
 * @see DependObject
 *
 */

public class ODG {

	/**
	 * The ODG's own state is stored under this key in the same hashtable as the graph objects.
	 * walkGraph skips it, and queryAll subtracts one from the table size for it.
	 */
	static final String ODGInfoKey="@#$odginfo$#@";

	/**
	 * The hashtable that contains all of the objects in the graph.
	 */
	HashtableOnDisk graph = null;

	/**
	 * The name of the disk file housing the graph.
	 */
	String diskname = null;

	/**
	 * The initial size of the disk file.
	 */
	int initialDiskSize = 0;

	/**
	 * The hash table's load factor.
	 */
	float loadFactor = 0f;

	/**
	 * The current ODG state as an object.
	 */
	ODGInfo odg_info;

	/**
	 * The current list of edge types.
	 * <pre>
	 * Key			Value
	 * String		Integer
	 * -----------	------------
	 * edge name	edge number
	 * </pre>
	 */
	EdgeType edge_types;

	/**
	 * A quick access array of valid edge names.
	 */
	String[] edge_list;

	/**
	 * A convenience field set to edge_types.size().
	 */
	int num_edge_types;
		
	/**
	 * The threshold at which a hashtable replaces the array used
	 * in holding predecessors and successors for a node/dependencyObject.
	 */
	private int depend_object_threshold = 50;

	/**
	 * The session file.
	 */
	File session_file;

	/**
	 * The commit file.
	 */
	File commit_file;

	/** 
	 * Name of the session file.  The commit file name is
	 * derived from it.
	 */
	String session_file_name;
 
	/**
	 * A stream created on the session file used for writing to
	 * the session file.
	 */
	PrintWriter session_stream = null;

	/**
	 * A flag indicating a session is in progress.
	 * Set to true when the session starts,
	 * set to false when the session is over.
	 */
	boolean session_active = false;

	/**
	 * The rollback in progress flag is set
	 * when a rollback of the session occurs.
	 */
	boolean rollback_in_progress = false;

	/**
	 * The recovery in progress flag is set
	 * when file recovery is occurring.
	 */
	boolean recovery_in_progress = false;
	
	/**
	 * Indicates this ODG opened on an existing file.
	 */
	boolean restart = false;

	/**
	 * Indicates this ODG is read-only.
	 */
	boolean readonly = false;

	/**
	 * A mapping of current objects (that may be different
	 * than the object on the disk, i.e. recently created, updated).  There is
	 * one entry per dependency object.
	 * <PRE>
	 * Key             Value
	 * Object name     DependObject
	 * </PRE>
	 */
	HashMap activeObjects = null;

	/**
	 * An hash table of deleted objects (deleted since last session/reset).  There is
	 * one entry per dependency object.
	 * <PRE>
	 * Key             Value
	 * Object name     DependObject
	 * </PRE>
	 */
	HashMap deletedObjects = null;

	/**
	 * A set of counters for all of the ODG calls.
	 * See ODGCounter for more information on this feature.
	 */
	ODGCounter counterObject = null;

	/**
	 *  Used to turn on various debug procedures/flags.
	 */
	int debug = 0;

	/**
	 * Keeps the commit file after a commit and the session
	 * file after a rollback instead of deleting them.
	 */
	public static final int DEBUG_COMMIT = 0x1;

	/**
	 * Turns on debugging in the HashtableOnDisk.
	 */
	public static final int DEBUG_HTOD = 0x2;

	/**
	 * Combination of DEBUG_COMMIT and DEBUG_HTOD.
	 */
	public static final int DEBUG_INIT = (DEBUG_COMMIT | DEBUG_HTOD);

	/**
	 * General debug flag.
	 */
	public static final int DEBUG_GENERAL = 0x4;

	/**
	 * @return true if the debug flag DEBUG_HTOD is set.
	 */
	boolean debugHTOD() {
		return ((debug & DEBUG_HTOD) != 0);
	}

	/**
	 * @return true if the debug flag DEBUG_COMMIT is set.
	 */
	boolean debugCommit() {
		return ((debug & DEBUG_COMMIT) != 0);
	}

	/**
	 * @return true if the debug flag DEBUG_INIT is set.
	 */
	boolean debugInit() {
		// DEBUG_INIT has two bits, so this is true when either DEBUG_COMMIT or DEBUG_HTOD is set,
		// not only when both are.
		return ((debug & DEBUG_INIT) != 0);
	}

	/**
	 * @return true if the debug flag DEBUG_GENERAL is set.
	 */
	boolean debugGeneral() {
		return ((debug & DEBUG_GENERAL) != 0);
	}

	/** 
	 * Sets this ODG's debug flag.
	 */
	public void setDebug(int flag) {
		debug = flag;
		// Only a set DEBUG_HTOD bit is passed to an open table. Before init() the flag is only
		// stored, and init() applies it.
		if (graph != null) {
			if ((debug & DEBUG_HTOD) != 0)
				graph.setDebug(true);
		}
	}

	/**
	 * Creates a new ODG.  The name of the ODG must be set
	 * by using init() before this ODG object can be used.
	 */
	public ODG() {
	}

	/**
	 * Creates a new read-only ODG "instance".  This constructor should be used only with
	 * an ODG that already exists (the ODG should already have a dependency graph
	 * stored in it).
	 * @param diskname The name of the dependency graph to be used.
	 */
	public ODG(String diskname) {
		// The read-only form sets restart so init() insists the file exists, and it opens the
		// table in "r" mode. edge_list stays null, which is allowed because validation is skipped
		// on restart.
		this.diskname = diskname;
		this.session_file_name = "session";
		edge_list = null;
		initialDiskSize = 4999;
		loadFactor = 0.75f;
		this.restart = true;
		readonly = true;
	}

	/**
	 * Creates a new ODG "instance".  This constructor should be used only with
	 * an ODG that already exists (the ODG should already have a dependency graph
	 * stored in it). The ODG will be instantiated with the default initial hash table size 
	 * of 4999 and the default hash table load factor of 0.75f.
	 * @param diskname The name of the dependency graph to be used.
	 * @param sessionFileName The name of the session file created for this ODG.
	 */
	public ODG(String diskname, String sessionFileName) {
		// restart is set after delegating because the delegated constructor does not set it. An
		// existing file is therefore required and the null edge list is never validated.
		this(diskname, sessionFileName, null);
		restart = true;
	}
	/**
	 * Creates a new ODG "instance".
	 * The ODG will be instantiated with the default initial hash table size 
	 * of 4999 and the default hash table load factor of 0.75f.
	 *
	 * @param diskname The name of the dependency graph to be used.
	 * @param session_file_name The name of the session file created for this ODG.
	 * @param edge_list The names of the edge types to be used in this ODG.
	 */
	public ODG (String diskname, String session_file_name, String edge_list[]) {
		this(diskname, session_file_name, edge_list, 4999, 0.75f);
	}

	/**
	 * Creates a new ODG "instance".
	 * The ODG will be instantiated with the default load factor of 0.75f.
	 *
	 * @param diskname The name of the dependency graph to be used.
	 * @param session_file_name The name of the session file created for this ODG.
	 * @param edge_list The names of the edge types to be used in this ODG.
	 * @param initialDiskSize The initial size of the disk
	 */
	public ODG (String diskname, String session_file_name, String edge_list[], int initialDiskSize) {
		this(diskname, session_file_name, edge_list, initialDiskSize, 0.75f);
	}


	/**
	 * Creates a new ODG "instance".
	 *
	 * @param diskname The name of the dependency graph to be used.
	 * @param session_file_name The name of the session file created for this ODG.
	 * @param edge_list The names of the edge types to be used in this ODG.
	 * @param initialDiskSize The initial size of the disk
	 * @param loadFactor The loadfactor passed into the HashTableOnDisk.
	 */
	public ODG (String diskname, String session_file_name, String edge_list[], int initialDiskSize, float loadFactor) {
		this.diskname = diskname;
		this.session_file_name = session_file_name;
		this.edge_list = edge_list;
		this.initialDiskSize = initialDiskSize;
		this.loadFactor = loadFactor;
	}

	/**
	 * Creates a new ODG "instance".
	 *
	 * @param diskname The name of the dependency graph to be used.
	 * @param session_file_name The name of the session file created for this ODG.
	 * @param edge_list The names of the edge types to be used in this ODG.
	 * @param initialDiskSize The initial size of the disk
	 * @param loadFactor The loadfactor passed into the HashTableOnDisk.
	 * @param depend_object_threshold The depend object threshold.
	 */
	public ODG (String diskname, String session_file_name, String edge_list[], int initialDiskSize, 
			float loadFactor, int depend_object_threshold) {
		this.diskname = diskname;
		this.session_file_name = session_file_name;
		this.edge_list = edge_list;
		this.initialDiskSize = initialDiskSize;
		this.loadFactor = loadFactor;
		this.depend_object_threshold = depend_object_threshold;
	}

	/**
	 * Initializes or reads in an existing graph.
	 * @param diskname The name of the dependency graph to be used.
	 *
	 * @param session_file_name The name of the session file created for this ODG.
	 *
	 * @param edge_list The names of the edge types to be used in this ODG.
	 * @exception ODGFatalException thrown if the HashtableOnDisk cannot be
	 * instantiated or the ODG cannot be recovered.
	 */
	public void init(String diskname, String session_file_name, String edge_list[]) throws ODGFatalException {
		this.diskname = diskname;
		this.session_file_name = session_file_name;
		initialDiskSize = 4999;
		loadFactor = 0.75f;
		this.edge_list = edge_list;
		init();
	}

	/**
	 * Initializes or reads in an existing graph.
	 * @param diskname The name of the dependency graph to be used.
	 *
	 * @param session_file_name The name of the session file created for this ODG.
	 *
	 * @param edge_list The names of the edge types to be used in this ODG.
	 * @param initialDiskSize The initial size of the disk
	 * @param loadFactor The loadfactor passed into the HashTableOnDisk.
	 *
	 * @exception ODGFatalException thrown if the HashtableOnDisk cannot be
	 * instantiated or the ODG cannot be recovered.
	 */ 
	public void init(String diskname, String session_file_name, String edge_list[], int initialDiskSize, float loadFactor) throws ODGFatalException {

		this.diskname = diskname;
		this.session_file_name = session_file_name;
		this.initialDiskSize = initialDiskSize;
		this.loadFactor = loadFactor;
		this.edge_list = edge_list;
		init();
	}

	/**
	 * Initializes or reads in an existing graph.
	 * @param diskname The name of the dependency graph to be used.
	 *
	 * @param session_file_name The name of the session file created for this ODG.
	 *
	 * @param edge_list The names of the edge types to be used in this ODG.
	 * @param initialDiskSize The initial size of the disk
	 * @param loadFactor The loadfactor passed into the HashTableOnDisk.
	 * @param depend_object_threshold The depend object threshold.
	 *
	 * @exception ODGFatalException thrown if the HashtableOnDisk cannot be
	 * instantiated or the ODG cannot be recovered.
	 */ 
	public void init(String diskname, String session_file_name, String edge_list[], int initialDiskSize, 
				float loadFactor, int depend_object_threshold) throws ODGFatalException {

		this.diskname = diskname;
		this.session_file_name = session_file_name;
		this.initialDiskSize = initialDiskSize;
		this.loadFactor = loadFactor;
		this.edge_list = edge_list;
		this.depend_object_threshold = depend_object_threshold;
		init();
	}

	/**
	 * Initializes this ODG by creating or opening the HashtableOnDisk that
	 * will be used for holding data.
	 *
	 * @exception ODGFatalException thrown if the HashtableOnDisk cannot be
	 * instantiated or the ODG cannot be recovered.
	 */
	public void init() throws ODGFatalException {
		// Every constructor path and init() overload ends here. diskname must be set, and the
		// counters and caches are created fresh on each call.
		if (diskname == null)
			throw new ODGFatalException("Cannot instantiate ODG, no disk name specified.");
		// Restart and read-only opens require the file to exist already. Without this check the
		// read-write path would create a new empty table under that name.
		if (restart) {
			File dk = new File(diskname);
			if (! dk.exists()) {
				throw new ODGFatalException("ODG " + dk + " does not exist.");
			} 
		}
		counterObject = new ODGCounter();
		try {
			// tmpinfo is handed both to the hashtable constructor and to restore(), so a stored
			// ODGInfo is restored against a fresh instance built for this ODG.
			ODGInfo tmpinfo = new ODGInfo(this);
			if (readonly) {
				graph = new HashtableOnDisk(diskname, "r");
			} else {
				graph = new HashtableOnDisk(diskname, initialDiskSize, loadFactor, tmpinfo);
			}

			if (debugHTOD()) {
				graph.setDebug(true);
			}

			session_file = new File(session_file_name);
			commit_file = new File(session_file_name + ".commit");
			// A load factor of 20 lets each map hold about twenty entries per bucket before it
			// grows.
			activeObjects = new HashMap(20,20);
			deletedObjects = new HashMap(20,20);
 
			// The first open of a new file has no info entry. The edge map is then built from
			// edge_list and stored at once. Later opens restore the stored map, and the edge
			// numbers come from there, not from the caller.
			odg_info = (ODGInfo) graph.get(ODGInfoKey);
			if (odg_info == null) {
				initializeEdgeTypes();
				odg_info = new ODGInfo(this, edge_types);
				put(ODGInfoKey, odg_info);
			} else {
				odg_info.restore(this, tmpinfo);
			
				// Restart and read-only constructors leave edge_list null, so validation runs only
				// when a caller supplies an edge list for an existing file.
				if (!restart) {
					validateEdgeTypes();
				}
			}
			// The edge count is cached after either branch so that later code does not ask the map
			// again.
			num_edge_types = edge_types.size();
			// Recovery depends on which files a crash left behind. A session file alone means the
			// session never reached commit, so nothing of it was written to the table and the file
			// is discarded. A commit file alone means commit() had begun writing objects, so the
			// log is replayed to finish the work. Both files together cannot be told apart, so
			// init() stops.
			if (! readonly) {
			// Check for a bad shutdown of the ODG.
			// A leftover session file alone is discarded.
			// A leftover commit file means the last commit did not complete, so it is replayed.
				if (session_file.exists()) {
					if (commit_file.exists()) {
						throw new ODGFatalException("A session file \"" + 
										session_file.toString() + "\" and commit file \"" + 
										commit_file.toString() +"\" both exist.  Cannot recover ODG.");
					} else {
						session_file.delete();
					}
				} else {
					if (commit_file.exists()) {
						// Replay runs inside its own session and ends with commit().
						// recovery_in_progress keeps it from writing a new session file. The
						// explicit deletes that follow remove both files even when DEBUG_COMMIT
						// would have kept the commit file.
						recover(commit_file);
						session_file.delete();
						commit_file.delete();
					}
				}
			}
		} catch(ODGFatalException e) {
			if (graph != null) {
				try {
					graph.close();
				} catch(Exception ce) {
					printException(ce);
				}
				graph = null;
			}
			throw e;
		} catch(ClassNotFoundException e) {
			printException(e);
			throw new ODGFatalException("Cannot instantiate HastableOnDisk.  File may be corrupted.");
		} catch (HashtableOnDiskException ee) {
			printException(ee);
			throw new ODGFatalException("Cannot instantiate HastableOnDisk.  Magic string missing from file.");
		} catch (IOException eee) {
			printException(eee);
			throw new ODGFatalException("I/O Error, cannot instantiate HashtableOnDisk\n"+eee.toString());
		} catch (FileManagerException eeee) {
			printException(eeee);
			throw new ODGFatalException("FileManagerException, cannot instantiate HashtableOnDisk:\n"+eeee.toString());
		}
	}

	void initializeEdgeTypes() {
		edge_types = new EdgeType(edge_list);
	}

	void validateEdgeTypes() throws ODGFatalException {
		if (edge_types == null)
			throw new ODGFatalException("Internal error: no edge map found in ODG file");
		
		// The stored map and the given list must have the same size, and every given name must
		// already be present. Order is not compared: ["a","b"] passes against a stored map holding
		// b and a.
		if (edge_list.length != edge_types.size()) {
			throw new ODGFatalException("Edge map in constructor does not match existing map (size mismatch)");
		}
		
		for (int qc = 0; qc < edge_list.length; qc++) {
			if (! edge_types.containsKey(edge_list[qc]))
				throw new ODGFatalException("Edge map in constructor does not match existing map (value mismatch)");
		}
	}

	/** 
	 * Indicates if the given edge name is a valid edge.
	 * @param edgeName the edge name to be tested.
	 * @return true if the edge name is valid for this ODG.
	 */
	public boolean validateEdgeName(String edgeName) {
		return edge_types.containsKey(edgeName);
	}

	/**
	 * Returns the edge (internal numeric) value associated with the given edge string.
	 * @param edgeName The edge string.
	 * @return The edge's internal numeric value.
	 * @throws InvalidEdgeException The edge name (string) was invalid.
	 */
	int getEdgeNum(String edgeName) throws InvalidEdgeException {
		return edge_types.getEdgeNum(edgeName);
	}

	/**
	 * Returns the edge string associated with the given edge
	 * numeric value.  This method is useful when printing graphs etc.
	 * @param edgeNum The internal edge (integer) value
	 * @return The string associated with the given edge number.
	 * @throws InvalidEdgeException The edge number (integer value) was invalid.
	 */
	String getEdgeName(int edgeNum) throws InvalidEdgeException {
		return edge_types.getEdgeName(edgeNum);
	}

	/**
	 * Returns the set of counters for ODG
	 * calls.  These are used for gathering statistics on
	 * the number of times a given method or action is called
	 * (e.g. deleteObjectCount, queryAllCount).
	 * @see ODGCounter
	 * @return The counter object for this ODG.
	 */
	public ODGCounter getCounterObject() {
		return counterObject;
	}

	/**
	 * closeEdges.  Calls closeEdges on all active objects, thus closing
	 * the edge files used by the individual DependObjects.
	 * @exception IOException Problem closing the file.
	 */
	void closeEdges() throws IOException {
		// Every cached object closes its edge files. close() relies on this before the table
		// itself is closed.
		if (activeObjects.size() > 0) {
			for (Iterator iter = activeObjects.values().iterator(); iter.hasNext(); ) {
				DependObject obj = (DependObject) iter.next();
				obj.getTrueKey();
				obj.closeEdges();
			}
		}
	}
			

	/**
	 *  Commits an active session, saves the ODG state and closes the hash table.
	 *  @exception ODGFatalException thrown if the ODG could not be closed successfully
	 */
	public void close() throws ODGFatalException {
		// A read-only ODG writes nothing on close, including no commit of a pending session.
		if (readonly)
			return;
		if (graph != null) {
			try {
				if (session_active) {
					// Commit the last session.
					commit();
				}
				closeEdges();
				// The info entry is rewritten on close so that the object id counter and edge map
				// persist. This happens after commit() and closeEdges(), so it reflects the final
				// state.
				put(ODGInfoKey, odg_info);
				graph.close();
			} catch(HashtableOnDiskException hod) {
				printException(hod);
				throw new ODGFatalException(hod.toString());
			} catch(IOException e) {
				printException(e);
				throw new ODGFatalException("IOException(close), File may be corrupted.");
			}
		}
	}
			

	/**
	 * Returns the next number to use when creating a new DependObject.
	 * Does a ++ on the current DependObject number in the graph.
	 * @return a new dependency object number
	 */
	long get_next_dependobject_id() {
		// Pre-increment: on a fresh graph the first id handed out is 1. The counter lives in
		// odg_info, so it persists only once close() stores the info entry.
		return ++ odg_info.current_depend_object;
	}

	/**
	 * Returns the current DependObject number.
	 * @return the current dependency object identifier
	 */
	long get_current_dependobject_id() {
		return odg_info.current_depend_object;
	}

	/**
	 * Returns the threshold at which a dependobject goes from
	 * an in-memory list (array) of predecessors/successors to
	 * a hashtable holding the same info.
	 * @return the dependobject threshold setting.
	 */ 
	int get_dependobject_threshold () {
		return depend_object_threshold;
	}

	/**
	 * Returns the size the hashtable was created with.
	 * @return the initial table size.
	 */
	public int getInitialDiskSize() {
		return initialDiskSize;
	}

	/**
	 * Returns the hashtable's load factor.
	 * @return the hashtable load factor.
	 */
	public float getLoadFactor() {
		return loadFactor;
	}

	//**************************************************************************************
	// Session management
	// A session is a group of method calls delimited by beginSession and commit (or rollback).

	/**
	 * Starts a new ODG session (group of updates).
	 *
	 * @exception IOException session could not be started.
	 * @exception IllegalStateException There was a problem starting 
	 * the session.
	 */
	public void beginSession() throws IllegalStateException, IOException {
		// Make sure there's a graph that's been init()'ed.

		if (graph == null) 
			throw new IllegalStateException("ODG: Attempt to start new session without calling init.\n");

		// Make sure a rollback isn't in progress.

		if (rollback_in_progress) 
			throw new IllegalStateException("ODG: Attempt to start new session while rollback is in progress.\n");

		// Make sure we don't already have a session.

		if (session_active) 
			throw new IllegalStateException("ODG: Attempt to start new session while old session in progress.\n");

		// Make note of session being active

		session_active = true;
	}

	/**
	 * Commits all changes since the last beginSession.  Deletes the log file.
	 *
	 * @exception ODGFatalException Session could not be committed to disk.
	 * @exception IllegalStateException There was a problem with
	 * committing the session.
	 */
	public void commit() throws IllegalStateException, ODGFatalException {
		// Make sure a rollback isn't in progress.

		if (rollback_in_progress) 
			throw new IllegalStateException("ODG: Attempt to commit while rollback is in progress.\n");

		// Make sure we do have a session.

		if (!session_active) 
			throw new IllegalStateException("ODG: attempt to commit nonexistent session.\n");


		synchronized (counterObject) {
			counterObject.commitCount++;
		}

		// The order here is the crash protocol. The log is closed and renamed to the commit file
		// before any object is written. If the process dies during the puts and removes below,
		// init() finds only the commit file and replays it. When the session recorded nothing, no
		// file is renamed.
		if (session_stream != null) {
			session_stream.close();
			session_file.renameTo(commit_file);
			session_stream = null;
		}

		if (activeObjects.size() > 0) {
			for (Iterator iter = activeObjects.values().iterator(); iter.hasNext(); ) {
				DependObject obj = (DependObject) iter.next();
				StringHashKey key = obj.getTrueKey();
				if(obj.isDirty()) {
					put(key, obj);
				}
				// Objects that use a map for their edges stay cached and are only marked clean.
				// All others are dropped from the cache, so the next find() reads them again from
				// disk.
				if (obj.usesMap()) {
					obj.markClean();
				} else {
					iter.remove();
				}
			}
		}

		if (deletedObjects.size() > 0) {
			Object key;
			for (Iterator iter = deletedObjects.values().iterator(); iter.hasNext(); ) {
				DependObject obj = (DependObject) iter.next();
				key = obj.getTrueKey();
				remove(key);
				iter.remove();
			}
		}

		// The commit file is deleted only after every dirty object has been put and every deleted
		// object removed. Moving this earlier would leave a half-written table with no log to
		// replay.
		if ( ! debugCommit()) {
			commit_file.delete();
		}
		session_active = false;
	}

	/**
	 * Reverts all changes since the last beginSession.  Deletes the log file.
	 * Resets ODG to the state when beginSession() was last called.
	 *
	 * @exception ODGFatalException I/O problem with the rollback.
	 * @exception IllegalStateException No session is active.
	 */
	public void rollback() throws ODGFatalException, IllegalStateException {

		// Make sure we do have a session.

		if (!session_active) 
			throw new IllegalStateException("Attempt to rollback nonexistent session.\n");

		synchronized (counterObject) {
			counterObject.rollbackCount++;
		}

		// Mark the rollback as in progress.

		rollback_in_progress = true;

		// The log is discarded unless DEBUG_COMMIT keeps it. Nothing from this session reached the
		// table, so there is nothing to undo on disk.
		if (session_stream != null) {
			session_stream.close();
			if (! debugCommit()) {
				session_file.delete();
			}
			session_stream = null;
		}

		// Objects are reverted in place. Those that use a map also close their edge files. Both
		// caches are then cleared, so the next find() reads the committed state from disk.
		if (activeObjects.size() > 0) {
			for (Iterator iter = activeObjects.values().iterator(); iter.hasNext(); ) {
				DependObject obj = (DependObject) iter.next();
				obj.rollback();
				if (obj.usesMap()) {
					try {
						obj.closeEdges();
					} catch (java.io.IOException e) {
						throw new ODGFatalException("IOError during rollback: "+e.toString());
					}
				}
			}
		}

		if (deletedObjects.size() > 0) {
			for (Iterator iter = deletedObjects.values().iterator(); iter.hasNext(); ) {
				DependObject obj = (DependObject) iter.next();
				obj.rollback();
				if (obj.usesMap()) {
					try {
						obj.closeEdges();
					} catch (java.io.IOException e) {
						throw new ODGFatalException("IOError during rollback: "+e.toString());
					}
				}
			}
		}

		// After a rollback no object instance survives in memory. Callers holding a DependObject
		// from the session must fetch it again.
		activeObjects.clear();
		deletedObjects.clear();

		rollback_in_progress = false;
		session_active = false;
	}
	
	//**************************************************************************************
	// This group of methods find either an active or deleted object (which
	// is sort of a non-existing object).  These methods are NOT dependent on a
	// session being active.

	/**
	 * Locates a dependency object using the given identifying
	 * key/object name.  Uses the object name for the key.
	 * Does NOT create a new object if one isn't found.
	 * <p><B>Note:</B> Calls to find are allowed, even if a session is not active.
	 * @param key The unique (for a given ODG) object name.
	 * @return A DependObject or null if an object with the given name is not found.
	 *
	 * @exception IllegalStateException ODG hasn't been init()'ed yet.
	 * @exception ODGFatalException There was a problem with
	 * accessing the underlying HashtableOnDisk.
	 */
	DependObject find(StringHashKey key) throws ODGFatalException, IllegalStateException {
		try {
			DependObject obj = null;

			// Objects deleted in this session are hidden even though the disk copy is still
			// present; it is removed only at commit. Anything read from disk is cached in
			// activeObjects, so later calls see the same instance and its uncommitted changes.
			if (deletedObjects.get(key) == null) {
				obj = (DependObject) activeObjects.get(key);
				if (obj == null) {
					obj = (DependObject) graph.get(key);
					if (obj != null) {
						obj.restoreVolatile(this);
						activeObjects.put(key,obj);
					}
				}
			}
			return (obj);
		} catch(ClassNotFoundException e) {
			printException(e);
			throw new ODGFatalException("ClassNotFoundException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(EOFException ee) {
			printException(ee);
			throw new ODGFatalException("EOFException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(IOException eee) {
			printException(eee);
			throw new ODGFatalException("IOException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(FileManagerException eeee) {
			printException(eeee);
			throw new ODGFatalException("FileManagerException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(HashtableOnDiskException eeeee) {
			printException(eeeee);
			throw new ODGFatalException("HashtableOnDiskException(find), Cannot read object from disk.  File may be corrupted.");
		}

	}

	boolean exists(StringHashKey key) throws ODGFatalException, IllegalStateException {
		try {
			boolean val = false;

			// Same lookup order as find(): deleted first, then the cache, then the disk table. It
			// avoids reading the object from disk when only presence is asked.
			if (deletedObjects.get(key) == null) {
				if (activeObjects.get(key) == null) {
					val = graph.containsKey(key);
				} else {
					val = true;
				}
			}
			return val;
		} catch(ClassNotFoundException e) {
			printException(e);
			throw new ODGFatalException("ClassNotFoundException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(EOFException ee) {
			printException(ee);
			throw new ODGFatalException("EOFException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(IOException eee) {
			printException(eee);
			throw new ODGFatalException("IOException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(FileManagerException eeee) {
			printException(eeee);
			throw new ODGFatalException("FileManagerException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(HashtableOnDiskException eeeee) {
			printException(eeeee);
			throw new ODGFatalException("HashtableOnDiskException(find), Cannot read object from disk.  File may be corrupted.");
		}

	}

	DependObject find(String objectName) throws ODGFatalException, IllegalStateException {
		return find(new StringHashKey(objectName));
	}

	/**
	 * Checks if the given dependency object exists.
	 * Does NOT create a new object if one isn't found.
	 * @param objectName The unique (for a given ODG) object name.
	 * @return True if the given object exists in the ODG.
	 *
	 * @exception IllegalStateException the ODG session isn't in progress.
	 * @exception ODGFatalException there was a problem with
	 * accessing the underlying HashtableOnDisk.
	 */

	public boolean exists(String objectName) throws ODGFatalException, IllegalStateException {
		// Unlike the package-private exists(StringHashKey), the public form requires an active
		// session and is counted.
		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}

		synchronized (counterObject) {
			counterObject.existsCount++;
		}

		return exists(new StringHashKey(objectName));

	}

	/**
	 * Creates a dependency object if one isn't found in the ODG.
	 *
	 * @param objectName The unique (for a given ODG) object name.
	 *
	 * @exception IllegalStateException the ODG session isn't in progress.
	 * @exception ODGFatalException there was a problem with
	 * accessing the underlying HashtableOnDisk or with 
	 * creating the new ODG object.
	 */

	public void create(String objectName) throws ODGFatalException, IllegalStateException {
		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		get(objectName, true);
	}

	/**
	 * Locates a dependency object using the given identifying
	 * key/object name, creating it if it isn't found.
	 * If record is set, saves the create in the session file (if it is a new object).
	 * @param objectName The unique (for a given ODG) object name.
	 * @return The dependency object associated with the key.
	 *
	 * @exception ODGFatalException There was a problem with
	 * accessing the underlying HashtableOnDisk.
	 * @exception IllegalStateException the ODG hasn't been opened (init()'ed)
	 */
	DependObject get(String objectName, boolean record) throws ODGFatalException, IllegalStateException {
		try {
			StringHashKey objectKey = new StringHashKey(objectName);
			DependObject obj = (DependObject) activeObjects.get(objectKey);
			if (obj == null) {
				obj = (DependObject) deletedObjects.get(objectKey);
				if (obj == null) {
					obj = (DependObject) graph.get(objectKey);
					if (obj != null) {
						obj.restoreVolatile(this);
						activeObjects.put(objectKey,obj);
					}
				} else {
					deletedObjects.remove(objectKey);
					activeObjects.put(objectKey,obj);
					if (record) {
						sessionAddObject(obj);
					}
				}
			}

			if (obj == null) {
				synchronized (counterObject) {
					counterObject.createObjectCount++;
				}
				// create a new DependObject and then mark it dirty
				obj = new DependObject(objectName, this);
			    
				activeObjects.put(obj.getTrueKey(),obj);
				// A new object is marked dirty so that commit() writes it. Without the mark it
				// would stay only in activeObjects and be lost.
				obj.markDirty();
				if (record) {
					// addEdge() passes record as false for its implicit creates. The edge record's
					// -force flag makes replay recreate those objects, so separate add-object
					// lines are not needed.
					sessionAddObject(obj);
				}
			} else {
				synchronized (counterObject) {
					counterObject.fetchObjectCount++;
				}
			}
			return (obj);
		} catch(ClassNotFoundException e) {
			printException(e);
			throw new ODGFatalException("ClassNotFoundException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(EOFException ee) {
			printException(ee);
			throw new ODGFatalException("EOFException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(IOException eee) {
			printException(eee);
			throw new ODGFatalException("IOException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(FileManagerException eeee) {
			printException(eeee);
			throw new ODGFatalException("FileManagerException(find), Cannot read object from disk.  File may be corrupted.");
		} catch(HashtableOnDiskException eeeee) {
			printException(eeeee);
			throw new ODGFatalException("HashtableOnDiskException(find), Cannot read object from disk.  File may be corrupted.");
		}

	}

	/**
	 * Places object in hashtable on disk.  Simply calls HastableOnDisk put.
	 * @param key The key to be placed in the hashtable.
	 * @param obj The object for the key.
	 * @exception ODGFatalException There was a problem with
	 * accessing the underlying HashtableOnDisk.
	 */
	void put(Object key, Object obj) throws ODGFatalException  {
		try {
			graph.put(key, obj);
		} catch(ClassNotFoundException e) {
			printException(e);
			throw new ODGFatalException("ClassNotFoundException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(EOFException ee) {
			printException(ee);
			throw new ODGFatalException("EOFException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(IOException eee) {
			printException(eee);
			throw new ODGFatalException("IOException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(FileManagerException eeee) {
			printException(eeee);
			throw new ODGFatalException("FileManagerException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(HashtableOnDiskException eeeee) {
			printException(eeeee);
			throw new ODGFatalException("HashtableOnDiskException(get), Cannot write object to disk.  File may be corrupted.");
		}
	}

	/**
	 * Removes object from hashtable on disk.  Simply calls HastableOnDisk remove.
	 * @param key The hashtable key to be removed.
	 * @exception ODGFatalException There was a problem with
	 * accessing the underlying HashtableOnDisk.
	 */
	void remove(Object key) throws ODGFatalException  {
		try {
			graph.remove(key);
		} catch(ClassNotFoundException e) {
			printException(e);
			throw new ODGFatalException("ClassNotFoundException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(EOFException ee) {
			printException(ee);
			throw new ODGFatalException("EOFException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(IOException eee) {
			printException(eee);
			throw new ODGFatalException("IOException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(FileManagerException eeee) {
			printException(eeee);
			throw new ODGFatalException("FileManagerException(get), Cannot write object to disk.  File may be corrupted.");
		} catch(HashtableOnDiskException eeeee) {
			printException(eeeee);
			throw new ODGFatalException("HashtableOnDiskException(get), Cannot write object to disk.  File may be corrupted.");
		}
	}

	//**************************************************************************************
	// This section of functions is used to update the tree

	/**
	 * Deletes the indicated DependObject from the ODG
	 * @param objectname The name/key of the object to be deleted.
	 * @param force Set if the object is to be deleted even if it still has edges.
	 * @param deleteOrphans Passed on when the edges of a forced delete are removed;
	 * indicates if objects left without any edges are to be deleted as well.
	 * @return true if the object was deleted, false if the object could not be deleted
	 * (the object has edges and force is not set).
	 * @throws ODGFatalException There was a problem with handling the ODG Object.
	 * @throws NoSuchObjectException The object to be deleted does not exist.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 */
	public boolean deleteObject(String objectname, boolean force, boolean deleteOrphans) 
					throws NoSuchObjectException, ODGFatalException, IllegalStateException {
		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		DependObject obj = find(objectname);
		if (obj == null) {
			throw new NoSuchObjectException("Cannot find key.", objectname);
		}
		return doDeleteObject(obj, force, deleteOrphans);
	}

	/**
	 * Deletes an object from the dependency graph.
	 * @param obj The dependency object to be deleted.
	 * @param force Indicates if the object is to be deleted even if edges on this object remain.
	 * If force is set, all edges of this object are deleted.
	 * @param deleteOrphans Indicates if objects with no edges left after an edge is deleted are to be deleted.
	 * @return true if the object was deleted, false if the object could not
	 * be deleted.
	 * @exception ODGFatalException There was a problem with
	 * deleting the object.
	 * @throws NoSuchObjectException attempt was made to remove a nonexistent object.
	 */
	boolean doDeleteObject(DependObject obj, boolean force, boolean deleteOrphans) throws ODGFatalException, NoSuchObjectException {
		synchronized (counterObject) {
			counterObject.deleteObjectCount++;
		}
		// Without force, an object that still has edges is left in place and false is returned.
		// With force, its edges are deleted first, and deleteOrphans is passed on to that step.
		if (obj.numEdges() > 0) {
			if (! force) {
				return (false);
			} else {
				obj.deleteAllEdges(deleteOrphans);
			}
		}
		StringHashKey searchKey = obj.getTrueKey();
		activeObjects.remove(searchKey);

		// remove from activeObjects so a find will fail	
		// insert into the deletedObjects collection so that if
		//  a rollback is done a restore of this object can be done

		deletedObjects.put(searchKey,obj);

		// The force and orphan flags are logged so that replay repeats exactly the same delete.
		sessionDeleteObject(obj, force, deleteOrphans);

		return true;
	}

	/**
	 * Creates an edge from one object to another.
	 * @param from The name of the "from" dependency object.
	 * @param to The name of the "to" dependency object.
	 * @param edgeType The type of edge between the two objects.
	 * @param createObjects Indicates if the two objects in the edge are to be created.
	 * @return true if the edge was successfully created.
	 * @exception InvalidEdgeException The edge type is invalid.
	 * @throws ODGFatalException There was a problem with creating the edge.
	 * @throws NoSuchObjectException One of the objects does not exist.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 * @see #deleteEdge
	 */
	public boolean addEdge(String from, String to, String edgeType, boolean createObjects) 
			throws NoSuchObjectException, InvalidEdgeException, ODGFatalException, IllegalStateException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		// Self-edges are refused with false before the edge name is checked. An invalid edge type
		// on a self-edge therefore raises no InvalidEdgeException.
		if (from.equals(to)) {
			return (false);
		}
		int edgeNum = getEdgeNum(edgeType);
		DependObject origin;
		DependObject dest;

		if (createObjects) {
			// With createObjects set, get() makes any missing end object in memory without an add
			// record of its own.
			origin = get(from, false);
			dest = get(to, false);
		} else {
			// Without createObjects, both ends must already exist and must not have been deleted
			// in this session.
			origin = find(from);
			dest = find(to);
			if (origin == null) {
				throw new NoSuchObjectException("Source object("+from+") not found", from);
			}
			if (dest == null) {
				throw new NoSuchObjectException("Target object("+to+") not found", to);
			}
		}
		return doAddEdge(origin, dest , edgeNum, createObjects);
	}

	/**
	 * Creates an edge between two objects.
	 * @param from The "from" dependency object.
	 * @param to The "to" dependency object.
	 * @param edgeType The edge number of the edge between the two objects.
	 * @param createObjects Indicates if the objects in the edge were created if they did not already exist
	 * in the ODG.
	 * @return true if the edge was added.
	 * @throws ODGFatalException There was a problem with creating the edge.
	 * @see #deleteEdge
	 */
	boolean doAddEdge(DependObject from, DependObject to, int edgeType, boolean createObjects) throws ODGFatalException {
		synchronized (counterObject) {
			counterObject.addEdgeCount++;
		}
		// Only an edge that DependObject actually added is logged. A duplicate add returns false
		// and leaves the session file unchanged.
		if (from.addEdge(to, edgeType)) {
			try {
				sessionAddEdge(from, to, edgeType, createObjects);
			} catch (InvalidEdgeException e) {
				throw new ODGFatalException("Internal error: invalid edge number("+edgeType+" in doAddEdge");
			}
			return(true);
		} else {
			return(false);
		}
	}

	/**
	 * Deletes the edge from one object to another.  
	 * @param from The name of the "from" dependency object.
	 * @param to The name of the "to" dependency object.
	 * @param edgeType The type of edge between the two objects.
	 * @param deleteOrphans Indicates if DependObjects are to be deleted if they have no
	 * predecessor and/or successor edges after the edge deletion.
	 * @return true if the edge did exist and was successfully deleted.
	 * @throws InvalidEdgeException The edge type is invalid.
	 * @throws ODGFatalException There was a problem with
	 * deleting the edge.
	 * @throws NoSuchObjectException One of the objects does not exist.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 * @see #addEdge
	 */

	public boolean deleteEdge(String from, String to, String edgeType, boolean deleteOrphans) 
		throws NoSuchObjectException, InvalidEdgeException, ODGFatalException, IllegalStateException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		if (from.equals(to)) {
			return (false);
		}
		int edgeNum = getEdgeNum(edgeType);

		DependObject origin = find(from);
		if (origin == null) {
			throw new NoSuchObjectException("Source object("+from+") not found", from);
		}
		DependObject dest = find(to);
		if (dest == null) {
			throw new NoSuchObjectException("Target object("+to+") not found", to);
		}

		return doDeleteEdge(origin, dest , edgeNum ,deleteOrphans);
	}

	/**
	 * Deletes an edge between two objects in the ODG.
	 * <p>This method invokes the DependObject deleteEdge
	 * method and records the deletion in the session file.
	 * @param from The "from" dependency object.
	 * @param to The "to" dependency object.
	 * @param edgetype The edge number of the edge to be deleted from the ODG.
	 * @param deleteOrphans Indicates if the objects at the ends of the edge are to be
	 * deleted if they have no incoming or outgoing edges (after 
	 * this edge deletion is processed).
	 * @see DependObject#deleteEdge
	 * 
	 */
	boolean doDeleteEdge(DependObject from, DependObject to, int edgetype, boolean deleteOrphans) 
							throws ODGFatalException, NoSuchObjectException {
		synchronized (counterObject) {
			counterObject.deleteEdgeCount++;
		}
		// As with adds, a delete is logged only when the edge existed and was removed.
		if (from.deleteEdge(to, edgetype, deleteOrphans)) {
			try {
				sessionDeleteEdge(from, to, edgetype, deleteOrphans);
			} catch (InvalidEdgeException e) {
				throw new ODGFatalException("Internal error: invalid edge number("+edgetype+" in doDeleteEdge");
			}
			return(true);
		} else {
			return(false);
		}
	}
	
	/**
	 * Looks up the given edge and returns true if it exists.
	 * @param from The name of the "from" object of the edge.
	 * @param to The name of the "to" object of the edge.
	 * @param edgetype The edge number of the edge being looked for.
	 * @return True if the edge was found.
	 * @throws ODGFatalException Problems with finding the edge.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 */
	public boolean lookupEdge(String from, String to, int edgetype) 
			throws ODGFatalException, IllegalStateException {
		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		synchronized (counterObject) {
			counterObject.lookupEdgeCount++;
		}
		DependObject origin = find(from);
		if (origin == null) {
			return (false);
		}
		DependObject dest = find(to);
		if (dest == null) {
			return (false);
		}
		// Unlike the other queries, a missing object makes this return false rather than throw.
		// The edge type is given as a number, not a name.
		return lookupEdge(origin, dest , edgetype);
	}

	/**
	 * Looks up the given edge and returns true if it exists.
	 * @param from The "from" object of the edge.
	 * @param to The "to" object of the edge.
	 * @param edgetype The edge number of the edge being looked for.
	 * @return True if the edge was found.
 	 * @throws ODGFatalException Problem with finding the edge.
	 */
	boolean lookupEdge(DependObject from, DependObject to, int edgetype) throws ODGFatalException {
		return from.lookupEdge(to, edgetype);
	}

//**********************************************************************************************
// Query routines
	


	/**
	 * Finds all objects which are "changed", given
	 * a list of objects that have changed.
	 * Used in finding all objects that are impacted by the results of specified change.
	 * This method produces a sorted array of BuildObjects.
	 * @param changed An array of changed objects to find.  All affected objects are found from this starting point.
	 * @param edge the edge type to use as the pointer to the objects to be found.
	 * @return Array of BuildObjects, sorted.
	 * @throws ODGCycleException A cycle was detected.
	 * @throws NoSuchObjectException One of the objects to be found does not exist.
	 * @throws InvalidEdgeException An invalid edge type was given.
	 * @throws ODGFatalException There was a problem finding the objects.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 */
	public BuildObject[] findChangedObjectsSorted(String[] changed, String edge) 
		throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		synchronized (counterObject) {
			counterObject.findChangedObjectsCount++;
		}
		int fr = getEdgeNum(edge);

		// Find all objects which are successors of changed, i.e. objects which
		// are "changed" by changed.  At end of traverseGraph, buildlist is set.

		TraversalList traversalList = new TraversalList (this) {
			public void saveSuccessor(BuildObject obj, BuildObject nsuc) {
				obj.saveSuccessor(nsuc);
			}

			public Object[] makeObjectArray(int size) {
				return(new BuildObject[size]);
			}

			public Object objectForObjectArray(Object buildObjExpected) {
				return(buildObjExpected);
			}

		};
		traversalList.init();

		traverseGraph(changed, fr, traversalList);

		// count the predecessors of each object that are on the build list

		prepareBuildList(fr, traversalList);

		// Sorting uses BuildObject's natural order. The array type comes from makeObjectArray
		// above, so the cast to BuildObject[] holds.
		BuildObject[] objects = (BuildObject[]) traversalList.getNoncycleObjects();
		Arrays.sort(objects);

		return objects;

	}


	/**
	 * Finds all objects which are "changed", given
	 * a list of objects that have changed.
	 * Used in finding all objects that are impacted by the results of specified change.
	 * This method produces an array of maps of keys and BuildObjects,
	 * one map per traversal depth; each BuildObject is placed in the map
	 * for its depth.
	 * @param changed An array of changed objects to find.  All affected objects are found from this starting point.
	 * @param edge the edge type to use as the pointer to the objects to be found.
	 * @return The maps of BuildObjects, indexed by depth.
	 * @throws ODGCycleException A cycle was detected.
	 * @throws NoSuchObjectException One of the objects to search on does not exist.
	 * @throws InvalidEdgeException An invalid edge type was given.
	 * @throws ODGFatalException There was a problem traversing the graph.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 */
	public HTODMap [] findChangedObjects2(String[] changed, String edge) 
		throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		synchronized (counterObject) {
			counterObject.findChangedObjectsCount++;
		}

		int edgenum = getEdgeNum(edge);

		// Find all objects which are successors of changed, i.e. objects which
		// are "changed" by changed.  At end of traverseGraph, buildlist is set.

		HTODTraversalList traversalList = new HTODTraversalList (this);
		traversalList.init();

		boolean traversed = false;
		try {
			traverseGraph(changed, edgenum, traversalList);
			traversed = true;
		} finally {
			if (!traversed) traversalList.clear();
		}

		int max = traversalList.getMaxDepth();

		// One map per depth, from 0 to max inclusive. For example, with a maximum depth of 2 this
		// makes three maps backed by traverse_d0.odg, traverse_d1.odg and traverse_d2.odg next to
		// the ODG file.
		HTODMap mapper[] = new HTODMap[max+1];

		try {
			// now making a map for each level up to the max
	
			for (int i = 0; i < max+1; i++) {
				mapper[i] = new HTODMap(makeRelativeToODG("traverse_d"+i+".odg"), 100, (float) 0.75, null);
			}

			// traverse the unsorted map, bucket sort
	
			HTODMap targethash = (HTODMap) traversalList.getNoncycleMap();
			BuildObject tmp;

			Collection internalNCL = targethash.values();
			Iterator hit = internalNCL.iterator();

			while (hit.hasNext()) {
				tmp = (BuildObject) hit.next();
				// Each object goes into the map for its recorded depth. The depth must lie between
				// 0 and max for the index to be valid.
				mapper[tmp.getDepth()].put(tmp.getKey(), tmp);
			}
		} catch (IOException eek) {
			printException(eek);
			throw new ODGFatalException("Problem with HashtableOnDisk in findChangeObjects 2.");
		} catch (ClassNotFoundException eeee) {
			printException(eeee);
			throw new ODGFatalException("Problem with HashtableOnDisk in findChangeObjects 2.");
		}

		// now cleanup the temp odg

		traversalList.clear();
		return mapper;
	}

	/**
	 * Finds all objects which are "changed", given
	 * a list of objects that have changed.
	 * Used in finding all objects that are impacted by the results of specified change.
	 * This method produces a Map of keys and BuildObjects, with the
	 * predecessor count of each BuildObject computed.
	 *
	 * @param changed An array of changed objects to find.  All affected objects are found from this starting point.
	 * @param edge the edge type to use as the pointer to the objects to be found.
	 * The edge type must be recognized in the edge map associated with this ODG.
	 * @return The map of BuildObjects not involved in a cycle.
	 * @throws ODGCycleException A cycle was detected.
	 * @throws NoSuchObjectException One of the objects to search on does not exist.
	 * @throws InvalidEdgeException An invalid edge type was given.
	 * @throws ODGFatalException There was a problem finding the objects.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 */
	public Map findChangedObjects(String[] changed, String edge) 
		throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		synchronized (counterObject) {
			counterObject.findChangedObjectsCount++;
		}
		int fr = getEdgeNum(edge);

		// Find all objects which are successors of changed, i.e. objects which
		// are "changed" by changed.  At end of traverseGraph, buildlist is set.

		TraversalList traversalList = new TraversalList (this) {
			public void saveSuccessor(BuildObject obj, BuildObject nsuc) {
				obj.saveSuccessor(nsuc);
			}

		};
		traversalList.init();

		traverseGraph(changed, fr, traversalList);

		// count the predecessors of each object that are on the build list

		prepareBuildList(fr, traversalList);

		// Unlike findChangedObjectsSorted, the map is returned unsorted, but each BuildObject
		// carries its predecessor count.
		Map bl = traversalList.getNoncycleMap();
		return(bl);

	}

	/**
	 * Names the file in the same directory as the ODG file. For example, "data/graph.odg" with
	 * "x.odg" gives "data" + separator + "x.odg".
	 */
	String makeRelativeToODG(String s) {
		String s1 = diskname.replace('/', File.separatorChar);
		String parent = new File(s1).getParent();
		if (parent == null) return s;
		return parent + File.separatorChar + s;
	}

	class HTODTraversalList extends TraversalList {

		String 		traversal_odg_name;
		File		traversal_odg;
		int 		max_depth;

		public HTODTraversalList (ODG graph) {
			super(graph);
			traversal_odg_name = ODG.this.makeRelativeToODG("traversal.odg");
			traversal_odg = new File(traversal_odg_name);
			max_depth = 0;
		}

		public Object[] makeObjectArray(int size) {
			return(new BuildObject[size]);
		}

		public Object objectForObjectArray(Object buildObjExpected) {
			return(buildObjExpected);
		}

		public int getMaxDepth() {
			return max_depth;
		}

		public void update(BuildObject buildObj) {
			if (buildObj.getDepth() > max_depth) {
				max_depth = buildObj.getDepth();
			}
			// An object is added to the disk-backed list only if it is neither in cl nor in
			// unassigned.
			if (cl.get(buildObj.getKey()) == null) {
				if (unassigned.get(buildObj.getKey()) == null)
					ncl.put(buildObj.getKey(), buildObj);
			}
		}

		void increaseDepth() {
			depth++;
			if (depth > max_depth) {
				max_depth = depth;
			}
		}

		public void init() throws ODGFatalException {
			String filename = ODG.this.diskname.replace('/', File.separatorChar);                       
			File odgFile = new File(filename);
			String prefix = odgFile.getParent();

			try {
				ncl = new HTODMap(traversal_odg_name, 30, (float) 0.75, null);
				cl = new HashMap(30);
				unassigned = new HashMap(10);

			} catch(Exception e) {
				ODG.this.printException(e);
				throw new ODGFatalException("Cannot instantiate HashtableOnDisk for FindChangedObjects2");
			}
		}

		/**
		 * Closes the disk-backed list and deletes its file. A later traversal therefore starts
		 * from an empty traversal.odg.
		 */
		public void clear() {
			((HTODMap) ncl).close();
			traversal_odg.delete();
		}

	}

	/**
	 * Finds all objects which are "dependent", given
	 * a list of objects that have changed.
	 * <p>
	 * Used in finding all objects that are directly or indirectly affected by the results of a specified change.
	 * <p>
	 * This method produces an array of Strings identifying the
	 * depend objects.
	 *
	 * @throws ODGCycleException This exception contains very useful information about
	 * a cycle.  If a cycle is detected and is to be ignored (i.e. not 
	 * considered an error), this exception must be handled and the results
	 * ignored.
	 * @throws InvalidEdgeException An invalid edge type was given.
	 * @throws ODGFatalException An I/O problem along with possible data
	 * file corruption may have occurred.
	 * @exception IllegalStateException the ODG session isn't in progress.
	 * @return The list of dependent objects.
	 * @throws NoSuchObjectException The object used as the seed argument does not exist.
	 * @param changed An array of changed objects to find.  All affected objects are found from this starting point.
	 * @param edge the edge type to use as the pointer to the objects to be found.
	 * @see #findChangedObjects findChangedObjects.
	 */

	public String[] queryDependentObjects(String[] changed, String edge) 
			throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException {
		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		synchronized (counterObject) {
			counterObject.queryDependentObjectsCount++;
		}
		int fr = getEdgeNum(edge);

		TraversalList traversalList = new TraversalList (this) {
			public Object[] makeObjectArray(int size) {
				return(new String[size]);
			}

			public Object objectForObjectArray(Object buildObjExpected) {
				// Objects are reported by toString(), so the result is an array of names, not
				// BuildObjects.
				return(buildObjExpected.toString());
			}
		};
		traversalList.init();

		traverseGraph(changed, fr, traversalList);

		String[] objects = (String[]) traversalList.getNoncycleObjects();

		return objects;

	}

   /**
	 * Returns an array describing all objects in the object graph,
	 * for debugging purposes.
	 *
	 * @throws ODGFatalException File corruption may have occurred.
	 */
	public String[] queryAll() throws ODGFatalException, IOException {

		// The walk runs in a session that is rolled back afterwards. Objects loaded by the walk
		// are dropped from the cache, and the caller must not already have a session open.
		boolean commit = false;
		if (session_active) {
			throw new IllegalStateException("queryAll not allowed if there are uncommitted sessions.");
		} else {
			commit = true;
			beginSession();
		}

		synchronized (counterObject) {
			counterObject.queryAllCount++;
		}

		String[] noncycle_objects = null;

		// the ODG info entry is not an object
		int actualSize = graph.size() - 1;

		// With only the info entry in the table the result is null, not an empty array.
		if (actualSize > 0) {
			noncycle_objects = new String[actualSize];
			QueryAction printer = new QueryAction(noncycle_objects);
			walkGraph(printer);
		}
		if (commit) {
			rollback();
		}

		return noncycle_objects;
	}

	/**
	 * Returns an array of all predecessors of the given node using the
	 * given edge type.
	 * @param name The name of the dependency object whose predecessors will be returned.
	 * @param edge The type of edges between the predecessors and this object.
	 * @return an array of predecessor names.
	 * @exception IllegalStateException No ODG session is in progress.
	 * @throws InvalidEdgeException The edge name (type string) was invalid.
	 * @throws ODGFatalException The underlying ODG structure could not be read.
	 * this may be caused by I/O problems with the disk.
	 * @throws NoSuchObjectException Can't find the object specified.
	 */
	public String[] getPredecessors(String name, String edge) 
		throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		synchronized (counterObject) {
			counterObject.getPredecessorCount++;
		}
		int fr = getEdgeNum(edge);
		DependObject obj = find(name);
		if (obj == null) {
			throw new NoSuchObjectException("Cannot find key.", name);
		}

		return obj.getPredecessors(fr);
	}

	/**
	 * Returns the number of predecessor edges connected to the given node using the
	 * given edge.
	 * @param name The name of the dependobject whose predecessor edge count will be returned.
	 * @param edge The type of edges between the predecessors and this object.
	 * @return the count of predecessor edges.
	 * @exception IllegalStateException No ODG session is in progress.
	 * @throws InvalidEdgeException The edge name (type string) was invalid.
	 * @throws ODGFatalException The underlying ODG structure could not be read.
	 * this may be caused by I/O problems with the disk.
	 * @throws NoSuchObjectException Can't find the object specified. 
	 */
	public int getPredecessorEdgeCount(String name, String edge) 
			throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		int fr = getEdgeNum(edge);
		DependObject obj = find(name);
		if (obj == null) {
			throw new NoSuchObjectException("Cannot find key.", name);
		}
		return (obj.getPredecessorEdgeCount(fr));
	}

	/**
	 * Returns an array of strings naming all successors of the given node starting with the
	 * given edge.
	 * @param name The name of the dependobject whose successors will be returned.
	 * @param edge The type of edges between the successors and this object.
	 * @return an array of successor names.
	 * @exception IllegalStateException No ODG session is in progress.
	 * @throws InvalidEdgeException The edge name (type string) was invalid.
	 * @throws ODGFatalException The underlying ODG structure could not be read.
	 * this may be caused by I/O problems with the disk.
	 * @throws NoSuchObjectException Can't find the object specified. 
	 */
	public String[] getSuccessors(String name, String edge) 
		throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException {
		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		synchronized (counterObject) {
			counterObject.getSuccessorCount++;
		}
		int fr = getEdgeNum(edge);
		DependObject obj = find(name);
		if (obj == null) {
			throw new NoSuchObjectException("Cannot find key.", name);
		}
		return obj.getSuccessors(fr);
	}

	/**
	 * Returns the number of successor edges connected to the given object on the outgoing
	 * edge given.
	 * @param name The name of the dependobject whose successor edge count will be returned.
	 * @param edge The type of edges between the successors and this object.
	 * @return the count of successor edges.
	 * @exception IllegalStateException No ODG session is in progress.
	 * @throws InvalidEdgeException The edge name (type string) was invalid.
	 * @throws ODGFatalException There was a problem accessing the underlying ODG graph.
	 * @throws NoSuchObjectException Can't find the object specified.
	 */
	public int getSuccessorEdgeCount(String name, String edge) 
		throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException {

		if (!session_active) {
			throw new IllegalStateException("No ODG session active.");
		}
		int fr = getEdgeNum(edge);
		DependObject obj = find(name);
		if (obj == null) {
			throw new NoSuchObjectException("Cannot find key.", name);
		}
		return (obj.getSuccessorEdgeCount(fr));
	}

	/**
	 * Prints the selected dependency object.
	 * Does NOT check if the object has been modified.
	 */
	public void printDependObject(String objectName) {
		try {
			DependObject obj = find(objectName);
			if (obj == null) {
				System.out.println(objectName + ": null");
			} else {
				obj.print(new PrintWriter(System.out, true));
			}
		} catch (ODGFatalException e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * traverseGraph
	 * Does a topological sort on the graph starting from the given objects.
	 * If a cycle is detected, an exception is thrown. 
	 * <p>The "changed" list provided in the ODGCycleException object
	 * is valid, as is the cycle detected.
	 */
	void traverseGraph(String[] changed, int fr, TraversalList traversalList) 
				throws ODGCycleException, NoSuchObjectException, ODGFatalException {

		if (changed == null) return;
		int count = 0;

		// Every name is resolved before any traversal starts. An unknown name therefore throws
		// NoSuchObjectException without leaving a partly filled traversal list.
		DependObject[] depend_objects = new DependObject[changed.length];
		for (int i = 0; i < changed.length; i++) {
			depend_objects[i] = find(changed[i]);
			if (depend_objects[i] == null)
				throw new NoSuchObjectException("traverseGraph: object not found\n", changed[i]);
		}

		for (int i = 0; i < depend_objects.length; i++) {
			BuildObject obj = traversalList.get(depend_objects[i]);
			//  visit each block as need be
			if (obj.visited() == false) {
				// Each unvisited starting object begins a new tree at depth 0. Starting objects
				// already reached from an earlier one are skipped, and they keep the depth they
				// were given then.
				traversalList.initDepth();
				obj.setDepth(0);
				numberVertex(obj, count, fr, traversalList);
			}
		}

		// at the end...this should only be done when all nodes have been found.

		if (traversalList.objectsFound() && traversalList.cycleFound()) {
			Object[] count_alive = 	traversalList.getNoncycleObjects();
			Object[] cycle_objects = traversalList.getCycleObjects();
			throw new ODGCycleException(count_alive, cycle_objects);
		}
	}
	
	/**
	 * Depth-first walk along edges of type fr. markUnassigned() flags an object as being on the
	 * current path. A successor still flagged that way is reached by a back link, which closes a
	 * cycle.
	 */
	private int numberVertex(BuildObject obj, int count, int fr, TraversalList traversalList) 
																throws ODGFatalException {
		//	build set of successors
		Iterator q = obj.outgoingEdgeIterator(fr);

		// mark as visited
	
		obj.markUnassigned();
		obj.setDepth(traversalList.getDepth());

		if (q != null) {
			while (q.hasNext()) {
				DependObject ob = find( (StringHashKey) q.next());
				BuildObject nsuc = traversalList.get(ob);

				traversalList.saveSuccessor(obj, nsuc);
				if (nsuc.unassigned() == true) {
					// back link, note cycle completion
					nsuc.markCycle();
				} else {  //	forward link
					if (nsuc.visited() == false) {
						traversalList.increaseDepth();
						count = numberVertex(nsuc, count, fr, traversalList);
						traversalList.decreaseDepth();
					} else {
					// cross link or forward link: the successor lies below this object
						
						deepen(nsuc, obj.getDepth() + 1, fr, traversalList);
					}
				}
			}
		}
		// An object that is still unassigned once all its successors are done goes to the
		// non-cycle list with the current count. Any other state sends it to the cycle list. The
		// return value is one below the count used here, and a caller that recurses continues from
		// that value.
		if (obj.unassigned() == true) { // complete tree here
			obj.markAssigned();
			traversalList.addNonCycle(obj,count);
		} else {
			traversalList.addCycle(obj);
		}
		int newcount = --count;
		return(newcount);
	}

	/**
	 * Moves an object reached again on another path down to depth, and the finished objects below
	 * it further down, so each object stays below all of its predecessors.
	 */
	private void deepen(BuildObject obj, int depth, int fr, TraversalList traversalList)
																throws ODGFatalException {
		if (obj.getDepth() >= depth) {
			return;
		}
		obj.setDepth(depth);
		traversalList.update(obj);
		// an object read back from the traversal file has lost its link to the graph
		obj.setODG(this);
		Iterator q = obj.assigned() ? obj.outgoingEdgeIterator(fr) : null;
		while (q != null && q.hasNext()) {
			deepen(traversalList.get(find((StringHashKey) q.next())), depth + 1, fr, traversalList);
		}
	}

// routine prepareBuildList
// 	Call multiple times for multiple edge types
// 	(note that prev calcs are not reset!!!!)
// 	otherwise reset by new traversalList
	
	private Map prepareBuildList(int fr, TraversalList traversalList) throws ODGFatalException {
	// prepare the bl
		Map bl = traversalList.getNoncycleMap();

		// Only predecessors that are themselves on the list are counted. For example, if C has
		// predecessors A, B and D and only A and B were reached, C's count goes up by 2.
		if (bl == null) return null;
		Iterator it  = ((Collection) bl.values()).iterator();

		while (it.hasNext() == true) {

			BuildObject nsuc = (BuildObject) it.next();

			DependObject dopred[] = nsuc.getDependObject().getPredecessorObjects(fr);

			if (dopred != null) {
				for (int z = 0; z < dopred.length; z++ ) {
					// make sure the predecessor is on the buildList
					if (traversalList.find(dopred[z]) != null) {
						nsuc.incrementPredecessorCount();
					}
				}
			}
		}

		return(bl);
	}

	//**********************************************************************************************
	// Reporting methods

	/**
	 * printGraph
	 * Prints the graph to the file.  Note: prints for all objects in the graph, not each object
	 * connected to a given object (i.e. like a finddependencies call...prints the entire graph...)
	 */
	public void printGraph (PrintWriter pw) throws IOException, ODGFatalException {

		// Let's put out a header first

		PrintAction printer = new PrintAction(pw);

		// The header lines between the two markers come before the objects. Edge names are printed
		// by number from 0 to size minus one.
		printer.print("__!BeginHeader");
		printer.print("!SessionName " + session_file_name);
		printer.print("!TableSize " + graph.tableSize());
		printer.print("!LoadFactor " + loadFactor);
		printer.print("!Threshold " + depend_object_threshold);
		printer.print("!GraphSize " + graph.size());
		printer.print("!CurrentDependObject " + get_current_dependobject_id());
		printer.print("!NumEdgeTypes " + edge_types.size());
		String edgeName;
		// Edge numbers are assumed to run from 0 to size minus one. A gap raises
		// ODGFatalException.
		for (int i = 0; i < edge_types.size(); i++) {
			try {
				edgeName =  edge_types.getEdgeName(i);
				printer.print("!Edge[" + i + "] "+edgeName);
			} catch (InvalidEdgeException e) {
				throw new ODGFatalException("Internal error: invalid edge number("+i+" in printGraph");
			}
		}
		printer.print("__!EndHeader");

		walkGraph(printer);
		printer.close();
	}

	/**
	 * Finds all objects in the hash table that have no predecessors or successors.
	 * @return An array of String objects naming objects that do not have
	 * predecessors or successors.
	 * @exception IllegalStateException an ODG session is already in progress.
	 */
	public String[] findIsolatedObjects() throws ODGFatalException, IOException {
	
		boolean rollback;
	
		if (!session_active) {
			rollback = true;
			beginSession();
		} else {
			throw new IllegalStateException("findIsolatedObjects not allowed if there are uncommitted sessions.");
		}
	
		synchronized (counterObject) {
			counterObject.findIsolatedObjectCount++;
		}
	
		String[] values = null;
		ArrayList list = new ArrayList(10);
	
	    walkGraph(new IsolatedAction(list));
	
		// The result is null when no isolated object is found.
		if (list.size() != 0) {
			values = new String[list.size()];
			list.toArray(values);
		}
		if (rollback) rollback();
		return values;
	}
	
	void walkGraph(ODGAction action) throws ODGFatalException {
		HashtableAction myaction = new WalkHashtableAction(action, this);
		try {
			graph.iterateObjects(myaction);
		} catch (ClassNotFoundException e) {
			printException(e);
			throw new ODGFatalException("ClassNotFoundException(walkGraph), Cannot read object from disk.  File may be corrupted.");
		} catch(EOFException ee) {
			printException(ee);
			throw new ODGFatalException("EOFException(walkGraph), Cannot read object from disk.  File may be corrupted.");
		} catch(IOException eee) {
			printException(eee);
			throw new ODGFatalException("IOException(walkGraph), Cannot read object from disk.  File may be corrupted.");
		} catch(FileManagerException eeee) {
			printException(eeee);
			throw new ODGFatalException("FileManagerException(walkGraph), Cannot read object from disk.  File may be corrupted.");
		} catch(HashtableOnDiskException eeeee) {
			printException(eeeee);
			throw new ODGFatalException("HashtableOnDiskException(walkGraph), Cannot read object from disk.  File may be corrupted.");
		}

	}

	class WalkHashtableAction implements HashtableAction {
		ODGAction odgact;
		ODG graph;

		WalkHashtableAction(ODGAction act, ODG g) {
			odgact = act;
			graph = g;
		}
		public boolean execute(Object key, Object value) throws Exception {
			// skip the ODG info entry
			if ( ! key.equals(ODGInfoKey)) {
				// An object already in activeObjects is passed in its in-memory state, so a walk
				// sees uncommitted changes. Disk copies are restored before use but are not
				// cached.
				DependObject tmpo = (DependObject) activeObjects.get(key);
				if (tmpo == null) {
					tmpo = (DependObject) value;
					tmpo.restoreVolatile(graph);
				}
				odgact.execute(tmpo);
			}
			return true;
		}

	}
	/**
	 * Analyze the distribution of keys inside the internal hash table.
	 * @param quiet Passed on to HashtableOnDisk.analyzeHash.
	 * @exception IOException Problems writing data.
	 * @exception EOFException End of data file reached when not expected.
	 * @exception FileManagerException Some problem with the file used for reading data.
	 * @exception ClassNotFoundException A class was not found.
	 * @exception HashtableOnDiskException A hashtable magic number (marker)
	 * is missing or the file has been corrupted/damaged.
	 * @see HashtableOnDisk#analyzeHash
	 */
	public void analyzeHash(boolean quiet) throws IOException, EOFException, FileManagerException, ClassNotFoundException, HashtableOnDiskException  {

		graph.analyzeHash(quiet);
	}

	/**
	 * Prints a message to standard out.
	 */
	protected void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * Prints an error message to standard out.
	 */
	protected void error(String msg) {
		System.out.println(msg);
	}

	/**
	 * Prints a stack trace for the given exception t to standard error.
	 */
	protected void printException(Throwable t) {
		t.printStackTrace(System.err);
	}

	/**
	 * Writes a snapshot of the graph header and objects to the given file.
	 */
	public void takeSnapshot (String filename) throws IOException, IllegalStateException, ODGFatalException {

		boolean rollback;

		if (session_active) {
			throw new IllegalStateException("Snapshot not allowed if there are uncommitted sessions.");
		} else {
			rollback = true;
			beginSession();
		}

		// The snapshot file stands in as session_stream during the walk. The previous stream is
		// put back afterwards, so an open session log is not lost.
		PrintWriter old_session_stream;

		old_session_stream = session_stream;

		session_stream = new PrintWriter(new FileOutputStream(filename), true);
		try {

		// Snapshot the header info.

		String edgeName;

		// Header order: disk name, session name, table size, load factor, threshold and edge
		// count. After these comes one "name number" line per edge type. A reader of the snapshot
		// depends on this order.
		session_stream.println(diskname);
		session_stream.println(session_file_name);
		session_stream.println(""+graph.tableSize());
		session_stream.println(""+loadFactor);
		session_stream.println(""+depend_object_threshold);
		session_stream.println(""+edge_types.size());

		for (int i = 0; i < edge_types.size(); i++) {
			try {
				edgeName =  edge_types.getEdgeName(i);
				session_stream.println(edgeName+" "+i);
			} catch (InvalidEdgeException e) {
				throw new ODGFatalException("Internal error: invalid edge number("+i+" in takeSnapshot");
			}
		}

		SnapshotAction temp = new SnapshotAction();

		walkGraph(temp);

		} finally {
		// Close this stream

		session_stream.close();

		session_stream = old_session_stream;

		// The session opened above is always rolled back, so the snapshot leaves no change and no
		// session file.
		if (rollback) rollback();
		}
	}

	/**
	 * Writes session information to session file.
	 */
	final void sessionPrint(String recmsg) {
		// Replay calls the same public methods that log changes. Records are suppressed here so
		// that recovery does not write a new session file while it consumes the commit file.
		if (recovery_in_progress == true)
			return;

		// The session file is created on the first record of a session, not in beginSession(). A
		// session that changes nothing leaves no file, and commit() has nothing to rename. With
		// autoflush on, each println reaches the file as soon as it is written.
		if (session_active && session_stream == null) {
			try {
				session_stream = new PrintWriter(new FileOutputStream(session_file_name), true);
				session_stream.println("# Warning! do not modify this file.  ODG corruption may");
				session_stream.println("# occur if this file is modified.");

			} catch(IOException e) {
				printException(e);
			}
		}
		// Each record is one line that doRecover() parses back, for example "-id session -aedge
		// -from a -to b -edge_type uses -force ". The token set here and the table in doRecover()
		// must stay in step.
		session_stream.println(recmsg);
	}

	final void sessionAddObject(DependObject dobj) {
		sessionPrint("-id session -aobject "+dobj.getKey());
	}

	/**
	 * Blank flags are written as single spaces, so the record is always a space-separated token
	 * list that doRecover() can split.
	 */
	final void sessionDeleteObject(DependObject dobj, boolean force, boolean deleteOrphans) {
		String force_flag = " ";
		String dorphans_flag = " ";
		if (force)
			force_flag = " -force ";
		if (deleteOrphans)
			dorphans_flag = " -delete_orphans ";
		sessionPrint("-id session -dobject "+dobj.getKey()+force_flag+dorphans_flag);
	}

	/**
	 * sessionDeleteEdge
	 * @param from The "from" dependency object (origin)
	 * @param to The "to" dependency object (destination)
	 * @param retype The edge number
	 * @param del_orphans Delete orphaned objects flag
	 * @exception InvalidEdgeException The edge number is illegal.
	 */
	final void sessionDeleteEdge(DependObject from, DependObject to, int retype, boolean del_orphans) throws InvalidEdgeException {
		String orphans = " ";
		if (del_orphans)
			orphans = " -delete_orphans ";
		sessionPrint("-id session -dedge -from "+from.getKey() + " -to "+to.getKey()+" -edge_type "
				+ edge_types.getEdgeName(retype) +orphans);
	}

	final void sessionAddEdge(DependObject from, DependObject to, int retype, boolean create) throws InvalidEdgeException {
		String createobj = " ";
		// In an add-edge record, -force stands for createObjects. On replay it is passed back as
		// createObjects, so missing end objects are recreated.
		if (create)
			createobj = " -force ";
		sessionPrint("-id session -aedge -from "+from.getKey() + " -to "+to.getKey()+" -edge_type "
				+ edge_types.getEdgeName(retype) + createobj);
	}

	final void sessionAddEdge(String from, String to, int retype, boolean create) throws InvalidEdgeException {
		String createobj = " ";
		if (create)
			createobj = " -force ";
		sessionPrint("-id session -aedge -from "+from + " -to "+to+" -edge_type "
				+ edge_types.getEdgeName(retype) + createobj);
	}

	/**
	 * Performs recovery of the graph (ODG) based on the transaction file as given.
	 *
	 * @param f The session file to be read and used for recovery purposes.
	 *
	 * @throws IOException The graph file could not be read or written.
	 * @throws ODGFatalException An internal error has occurred, e.g. an invalid line in the file.
	 */

	public final void recover(File f) throws IOException, ODGFatalException {
		BufferedReader reader;

		reader = new BufferedReader(new FileReader(f));

		try {
			doRecover(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Performs recovery of the graph (ODG) based on the transaction file as given.
	 */
	void doRecover (BufferedReader rec) throws IOException, ODGFatalException {
		String line;
		String objectname = null;
		String target  = null;
		String edge = null;
		int command = -1;
		boolean force = false;
		boolean del_orphans = false;
		int lineno = 0;

		StringTokenizer st;

		final int comment = 10;
		final int edge_delete = 2;
		final int edge_add = 1;
		final int object_add = 3;
		final int delete_orphans = 8;
		final int force_flag = 9;
		final int object_delete = 4;
		final int id = 0;
		final int edge_type = 5;
		final int from = 6;
		final int to = 7;

		// A mapping of session file tokens to internal ids
		HashMap tokens;
		Integer tmp;
		tokens = new HashMap(15);

		tokens.put("#", new Integer(comment));
		tokens.put("-id", new Integer(id));
		tokens.put("-aedge", new Integer(edge_add));
		tokens.put("-dedge", new Integer(edge_delete));
		tokens.put("-aobject", new Integer(object_add));
		tokens.put("-dobject", new Integer(object_delete));
		tokens.put("-edge_type", new Integer(edge_type));
		tokens.put("-from", new Integer(from));
		tokens.put("-to", new Integer(to));
		tokens.put("-delete_orphans", new Integer(delete_orphans));
		tokens.put("-force", new Integer(force_flag));

		// Replay each line of the file within one session, then commit.

		recovery_in_progress = true;

		log("Recovering ODG");

		beginSession();

		line = rec.readLine();

		while (line != null) {
			lineno++;
			command = -1;
			objectname = null;
			target  = null;
			edge = null;

			// step 1
			// read target
			// read edge type
			// read operation

			st = new StringTokenizer(line);

			force = false;
			del_orphans = false;
			// a comment token ends the parsing of the line
			while (command != comment && st.hasMoreElements()) {
				String w = st.nextToken();
				tmp = (Integer) tokens.get(w);
				// Unknown tokens are reported and skipped, so the rest of the line is still
				// parsed.
				if (tmp == null) {
					System.out.println("Unknown token ("+w+")");
					continue;
				}
				switch (tmp.intValue()) {
					case comment:
						command = comment;
						break;

					case edge_delete:
					case edge_add:
						command= tmp.intValue();
						break;

					case object_add:
						command = tmp.intValue();
						if (st.hasMoreElements() == true) {
							objectname = st.nextToken();
						} else
							throw new ODGFatalException("ODG Recovery error line "+lineno+": missing object name.");
						break;
					case object_delete:
						command = tmp.intValue();
						if (st.hasMoreElements() == true) {
							objectname = st.nextToken();
						} else
							throw new ODGFatalException("ODG Recovery error line "+lineno+": missing object name.");
						break;
					case edge_type:
						if (st.hasMoreElements() == true) {
							edge = st.nextToken();
						} else
							throw new ODGFatalException("ODG Recovery error line "+lineno+": missing edge name.");
						break;
					case from:
						if (st.hasMoreElements() == true) {
							objectname = st.nextToken();
						} else
							throw new ODGFatalException("ODG Recovery error line "+lineno+": missing -from name.");
						break;
					case to:
						if (st.hasMoreElements() == true) {
							target = st.nextToken();
						} else
							throw new ODGFatalException("ODG Recovery error line "+lineno+": missing -to name.");
						break;
					case delete_orphans:
						del_orphans = true;
						break;
					case force_flag:
						force = true;
						break;
					case id:
						// The value after -id is consumed and ignored. It is required only so that
						// the line parses.
						if (st.hasMoreElements() == true) {
							st.nextToken();
						} else
							throw new ODGFatalException("ODG Recovery error line "+lineno+": no triggerid.");
						break;
					default:
						System.out.println("Unknown token ("+w+")");
						break;
				}
			}

			String force_token = "";
			String orphan_token = "";

			if (force)
				force_token = "force";

			if (del_orphans)
				orphan_token = "dorphans";

			try {
			// A line with no command token, including an empty line, falls through to the default
			// case and stops recovery with ODGFatalException.
			switch (command) {
				case comment:
					break;
				case object_add:
					create(objectname);
					log("Recovery: Add object "+objectname);
					break;
				case object_delete:
					deleteObject(objectname, force, del_orphans);
					log("Recovery: Delete object "+objectname);
					break;
				case edge_add:
					addEdge(objectname,target,edge,force);
					log("Recovery: Add edge from "+objectname+" to "+target+" edgetype "+
								edge+ " "+ force + " " + del_orphans);
					break;
				case edge_delete:
					deleteEdge(objectname,target,edge,del_orphans);
					log("Recovery: Delete edge from "+objectname+" to "+target+" edgetype "+
								edge+ " "+ force + " " + del_orphans);
					break;
				default:
					throw new ODGFatalException("ODG Recovery error line "+lineno+": line is not valid.");
			}
			} catch(NoSuchObjectException e) {
				printException(e);
			} catch(InvalidEdgeException ee) {
				printException(ee);
			}
			line = rec.readLine();
		}

		// Make sure and force changes out.

		commit();

		recovery_in_progress = false;

		log("ODG Recovery complete");
	}

	/* Provides a hook to allow creation of a subclass of BuildObject. 
	 * Uses the default BuildObject constructor to instantiate.
	 * @param key The name of the objects being instantiated.
	 * @param max_size The maximum number of items in the associated vector.
	 */
	protected BuildObject newBuildObject(String key, int max_size) {
		// Subclasses override this to return their own BuildObject type. The DependObject variant
		// below always creates through it.
		return new BuildObject(key, max_size);
	}

	/**
	 * Creates a BuildObject using the overloadable newBuildObject
	 * to create the object and attaches the given DependObject to it.
	 */
        BuildObject newBuildObject(DependObject obj, int max_size) {
		// The BuildObject is keyed by the object's toString() and linked back to the DependObject,
		// which prepareBuildList uses to read predecessors.
		BuildObject tmp = newBuildObject(obj.toString(), max_size);
		tmp.setDependObject(obj);
		return tmp;
	}

	/**
	 * main executes a graph dump, so that the full tree is
	 * displayed for diagnostic purposes.
	 */
	public static void main (String[] args) {

		String odgname = null;
		String dumpname = null;
		if (args.length == 1) {
			odgname = args[0];
			// With one argument the dump goes next to the graph: "graph.odg" is dumped to
			// "graph.odg.dump".
			dumpname = odgname + ".dump";
		} else if (args.length == 2) {
			odgname = args[0];
			dumpname = args[1];
		} else {
			// Without one or two arguments, the usage line is printed and the program exits with
			// status 0.
			System.out.println("odg <odgname> [<dumpname>]");
			System.exit(0);
		}
	
		try {
		// The dump opens the graph read-only, so printing it never commits, replays or deletes
		// session files.
		ODG odg = new ODG(odgname);
	
		odg.init(); 
	
		odg.printGraph(new PrintWriter(new FileOutputStream(dumpname), true)); 
	
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace(System.err);
		}
	}
}
