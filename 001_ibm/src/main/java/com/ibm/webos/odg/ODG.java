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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An on-disk dependency graph.
 * This class emulates the interface of a normal ODG.  However, it also
 * supports the sessions as described in the ODG documentation
 *
 */

public class ODG
{
    // This generally follows the notations from the ODG document
    static final String ODGInfoKey = "@#$odginfo$#@";
    /**
     * Stored in the graph under ODGInfoKey beside the depend objects. For that reason graph.size()
     * counts one extra entry and graph walks skip that key.
     */
    ODGInfo odg_info;
    
    HashtableOnDisk graph = null;
    String diskname = null;
    int initialDiskSize = 0;
    float loadFactor = (float) 0.0;

    EdgeType edge_types;
    String[] edge_list;
    int num_edge_types;

    /**
     * Stays 50 unless the six-argument constructor or init sets it.
     */
    private int depend_object_threshold = 50;  // The threshold for dep obj

    // Control information information for odg sessions
    File session_file;
    File commit_file;   // the name of the newly committed file
    String session_file_name;
    PrintWriter session_stream = null;
    boolean session_active = false;
    boolean rollback_in_progress = false;
    boolean recovery_in_progress = false;
    boolean restart = false;  // for continuing a session
    boolean readonly = false;   // for opening an already created ODG file in query mode only.

    HashMap deletedObjects = null;
    HashMap activeObjects = null;
    ODGCounter counterObject = null;

    // These are for debugging purposes
    int debug = 0;

    static public final int DEBUG_COMMIT = 0x00000001;     // dump commit logs
    static public final int DEBUG_HTOD = 0x00000002;       // debug HashtableOnDisk
    static public final int DEBUG_INIT = 0x00000003;
    static public final int DEBUG_GENERAL = 0x00000004;    // debug this class

    /**
     * DEBUG_INIT is 3, so debugInit() is true whenever DEBUG_COMMIT or DEBUG_HTOD is set. It has
     * no bit of its own.
     */
    boolean debugHTOD() { if ((debug &  DEBUG_HTOD) != 0) return true; return false; }
    boolean debugCommit() { if ((debug &  DEBUG_COMMIT) != 0) return true; return false; }
    boolean debugInit() { if ((debug &  DEBUG_INIT) != 0) return true; return false; }
    boolean debugGeneral() { if ((debug &  DEBUG_GENERAL) != 0) return true; return false; }

    /**
     * For general debugging
     */
    public void setDebug(int d)
    {
	debug = d;
	// This only ever turns hashtable debugging on, and never back off.
	if (graph != null && debugHTOD())
	    graph.setDebug(true);
    }

    /**
     * Create a new ODG object.  User must later call init.
     */
    public ODG() { }

    /**
     * This constructor opens an existing file for queries only. restart makes init demand that the
     * file exist, and readonly opens it with "r", skips recovery and makes close() write nothing.
     */
    public ODG(String disk_name)
    {
	diskname = disk_name;
	session_file_name = "session";
	edge_list = null;
	initialDiskSize = 4999;
	loadFactor = (float) 0.75;
	restart = true;
	readonly = true;
    }

    /**
     * Create a new DependencyGraph object.
     * @param disk_name The name of file storing the ODG.
     * @param session_name The name of the session file.
     */
    public ODG(String disk_name, String session_name)
    {
	this(disk_name, session_name, (String[]) null);
	// With restart set, the edge types come from the file, and validateEdgeTypes is not run
	// against the null list.
	restart = true;
    }

    /**
     * Create a new DependencyGraph object.
     * @param disk_name The name of file storing the ODG.
     * @param session_name The name of the session file.
     * @param edges The edges to use in the ODG
     */
    public ODG(String disk_name, String session_name, String[] edges)
    {
	this(disk_name, session_name, edges, 4999, (float) 0.75);
    }

    /**
     * Create a new DependencyGraph object.
     * @param disk_name The name of file storing the ODG.
     * @param session_name The name of the session file.
     * @param edges The edges to use in the ODG
     * @param size The initial disk size.
     */
    public ODG(String disk_name, String session_name, String[] edges, int size)
    {
	this(disk_name, session_name, edges, size, (float) 0.75);
    }

    /**
     * Create a new DependencyGraph object.
     * @param disk_name The name of file storing the ODG. 
     * @param session_name The name of the session file.
     * @param edges The edges to use in the ODG
     * @param size The initial disk size.
     * @param hash_load_factor The load factor.
     */
    public ODG(String disk_name,
	       String session_name,
	       String[] edges, 
	       int size, 
	       float hash_load_factor)
    {
	this.diskname = disk_name;
	this.session_file_name = session_name;
	this.edge_list = edges;
	this.initialDiskSize = size;
	this.loadFactor = hash_load_factor;
    }

    /**
     * Create a new DependencyGraph object.
     * @param disk_name The name of file storing the ODG.
     * @param session_name The name of the session file.
     * @param edges The edges to use in the ODG
     * @param size The initial disk size.
     * @param hash_load_factor The load factor.
     * @param depend_object_threshold The size of the depend objects on disk.
     */
    public ODG(String disk_name,
		String session_name, 
		String[] edges,
		int size,
		float hash_load_factor,
		int depend_object_threshold) 
    {
	this.diskname = disk_name;
	this.session_file_name = session_name;
	this.edge_list = edges;
	this.initialDiskSize = size;
	this.loadFactor = hash_load_factor;
        this.depend_object_threshold = depend_object_threshold;
    }

    /**
     *  Initialize this ODG object with the specified parameters.
     * @param disk_name The name of file storing the ODG.
     * @param session_name The name of the session file.
     * @param edges The edges to use in the ODG
     * @exception ODGFatalException If a problem is encountered with 
     * or during instantiation.
     */
    public void init(String disk_name, String session_name, String[] edges) 
	throws ODGFatalException
    {
	this.diskname = disk_name;
	this.session_file_name = session_name;
	this.initialDiskSize = 4999;
	this.loadFactor = (float) 0.75;
	this.edge_list = edges;
	init();
    }

    /**
     *  Initialize this ODG object with the specified parameters.
     * @param disk_name The name of file storing the ODG.
     * @param session_name The name of the session file.
     * @param edges The edges to use in the ODG
     * @param size The initial disk size.
     * @param hash_load_factor The load factor.
     * @exception ODGFatalException If a problem is encountered with 
     * or during instantiation.
     */
    public void init(String disk_name,
		     String session_name,
		     String[] edges,
		     int size,
		     float hash_load_factor)
	throws ODGFatalException
    {
 	this.diskname = disk_name;
	this.session_file_name = session_name;
	this.initialDiskSize = size;
	this.loadFactor = hash_load_factor;
	this.edge_list = edges;
	init();
    }

    /**
     * Initialize this ODG object with the specified parameters.
     * @param disk_name The name of File storing the ODG.
     * @param session_name The name of the session file.
     * @param edges The edges to use in the ODG
     * @param size The initial disk size.
     * @param hash_load_factor The load factor.
     * @param depend_object_threshold The size of the depend objects on disk.
     * @exception ODGFatalException If a problem is encountered with 
     * or during instantiation.
     */
    public void init(String disk_name,
	       String session_name, 
	       String[] edges,
	       int size,
	       float hash_load_factor,
	       int depend_object_threshold) 
	throws ODGFatalException
    {
 	this.diskname = disk_name;
	this.session_file_name = session_name;
	this.initialDiskSize = size;
	this.loadFactor = hash_load_factor;
	this.edge_list = edges;
	this.depend_object_threshold = depend_object_threshold;
	init();
    }

    /**
     * Initialize this ODG object.
     * This instantiates the hashtable and stores ODG-wide information.
     * @exception ODGFatalException If a problem is encountered with 
     * or during instantiation.
     */
    public void init()
    throws ODGFatalException
    {
	if (diskname == null) 
	    throw new ODGFatalException("Cannot instantiate ODG, no disk name specified.");
	// A restarted ODG must already exist on disk. A new one is created by HashtableOnDisk.
	if (restart) {
	    File odgfile = new File (diskname);
	    if (!odgfile.exists())
	     {
		throw new ODGFatalException("ODG " + odgfile + " does not exist.");
	    }
	}

	ODGInfo initial_info;

	counterObject = new ODGCounter();
	try {
	    // initial_info is a temporary odg_info structure that is used
	    // to instantiate the hashtable.  We know that the hashtable
	    // uses this object.  Once the hashtable is constructed, we
	    // look for the magic object that contains the static state
	    // of the odg.  If we find the object, we restore it (and copy
	    // the dynamic state to the new object).  In doing so we try to
	    // keep the time in which an error can occur short.

	    initial_info = new ODGInfo(this);
	    if (readonly)
		graph = new HashtableOnDisk(diskname, "r");
	    else
		graph = new HashtableOnDisk(diskname, initialDiskSize,
				    loadFactor, initial_info);
	    if (debugHTOD()) graph.setDebug(true);
	    session_file = new File(session_file_name);
	    commit_file = new File(session_file_name + ".commit");

	    // The load factor of 20 keeps these maps from resizing early: capacity 20 rounds up to 32,
	    // so the first resize comes at 640 entries.
	    activeObjects = new HashMap(20, 20);
	    deletedObjects = new HashMap(20, 20);
	    odg_info = (ODGInfo) graph.get(ODGInfoKey);
	    if (odg_info == null) {
		// If odg info is null then we don't find the magic key
		initializeEdgeTypes();
		// First open of a new file: the edge types come from the constructor and are stored under
		// the magic key.
		odg_info = new ODGInfo(this, edge_types);
		put(ODGInfoKey, odg_info);
	    } else {
		odg_info.restore(this, initial_info);
		// Validation runs only when edges were supplied, which is the non-restart path.
		if (!restart)
		    validateEdgeTypes();
		initial_info = null;
	    }
	    // Set on both branches, from whichever edge map is now in force.
	    num_edge_types = edge_types.size();
	    // OK, the hashtable is constructed, now see if we need to
	    // recover.

	    if (!readonly) {
		// A session file without a commit file belongs to a session that never committed. Its
		// changes never reached the hashtable, so deleting the log is enough.
		if (session_file.exists()) {
			if (commit_file.exists()) {
				// Both files at once fit neither case above, so init gives up rather than guess
				// which one wins.
				throw new ODGFatalException("A session file \"" + session_file.toString() +
                            "\" and commit file \"" + commit_file.toString() +
                            "\" both exist.  Cannot recover ODG.");
			} else {
				session_file.delete();
			}
		} else if (commit_file.exists()) {
			// Only a commit file means a commit was cut short after its rename. It is replayed,
			// and then both files are deleted so the same log is not applied twice.
			recover(commit_file);
			session_file.delete();
			commit_file.delete();
		}
	    }
	} catch (ODGFatalException e) {
	    if (graph != null) {
		try {
		    graph.close();
		} catch (Exception ce) {
		    printException(ce);
		}
		graph = null;
	    }
	    throw e;
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("Cannot instantiate HastableOnDisk.  File may be corrupted.");
	} catch (HashtableOnDiskException e) {
	    printException(e);
	    throw new ODGFatalException("Cannot instantiate HastableOnDisk.  Magic string missing from file.");
	}
	catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("I/O Error, cannot instantiate HashtableOnDisk\n" + e.toString()); 
	}
	catch (FileManagerException e) {
	    printException(e);
	    throw new ODGFatalException("FileManagerException, cannot instantiate HashtableOnDisk:\n" + e.toString()); 
	}
    }

    /**
     * Initialize the edge type structures.  The names of the edges
     * are passed as a parameter to the constructor.
     */
    void initializeEdgeTypes()
    {
	edge_types = new EdgeType(edge_list);
    }

    /**
     * Checks that the count and the names match, but not the order. A stored {a, b} passes against
     * a given {b, a}.
     */
    void validateEdgeTypes() throws ODGFatalException
    {
	if (edge_types == null)
		throw new ODGFatalException("Internal error: no edge map found in ODG file");
	if (edge_list.length != edge_types.size())
		throw new ODGFatalException("Edge map in constructor does not match existing map (size mismatch)");

	for (int x = 0; x < edge_list.length; x++) {
		if (!edge_types.containsKey(edge_list[x]))
			throw new ODGFatalException("Edge map in constructor does not match existing map (value mismatch)");
	}

    }

    public boolean validateEdgeName(String edgename)
    {
	return edge_types.containsKey(edgename);
    }

    int getEdgeNum(String edgename) 
    throws InvalidEdgeException
    {
	return edge_types.getEdgeNum(edgename);
    }
    String getEdgeName(int edgenum) 
    throws InvalidEdgeException
    {
	return edge_types.getEdgeName(edgenum);
    }

    public ODGCounter getCounterObject() { return counterObject; }

    void closeEdges()
    throws IOException 
    {
	if (activeObjects.size() > 0) {
	    Iterator iter = activeObjects.values().iterator();
	    while (iter.hasNext()) {
		DependObject obj = (DependObject) iter.next();
		StringHashKey key = obj.getTrueKey();
		obj.closeEdges();
	    }
	}
    }

    /**
     * Close this ODG object.
     */
    public void close()
    throws ODGFatalException
    {
	// XXX should end odg session
	if (readonly) return;
	// Committing first puts dirty objects on disk before the edges are closed. ODGInfo is written
	// last so the current depend object id is saved.
	if (graph != null) {
	    try {
		if (session_active)
		    commit();
		closeEdges();
		put(ODGInfoKey, odg_info);
		graph.close();
	    }
	    catch (HashtableOnDiskException e) {
		printException(e);
		throw new ODGFatalException(e.toString());
	    }
	    catch (IOException e) {
		printException(e);
		throw new ODGFatalException("IOException(close), File may be corrupted.");
	    }
	}
    }

    // Many of the following objects define the static structure
    // of the ODG

    long get_next_dependobject_id() { return ++odg_info.current_depend_object; }

    /**
     * get_next_dependobject_id pre-increments, so it returns the value after the increment.
     * close() saves that counter under ODGInfoKey.
     */
    long get_current_dependobject_id() { return odg_info.current_depend_object; }

    int get_dependobject_threshold() { return depend_object_threshold; }

    public int getInitialDiskSize() { return initialDiskSize; }

    public float getLoadFactor() { return loadFactor; }

    /////////////////////////////////////////////////
    //  ODG Session methods & Methods for ODGSessionListener
    /////////////////////////////////////////////////

    /**
     * Start a new ODG session.
     */
    public void beginSession() throws IllegalStateException, IOException
    {
	// The checks run in this order, so a missing init is reported before any session state.
	if (graph == null)
	    throw new IllegalStateException("ODG: Attempt to start new session without calling init.\n");
	if (rollback_in_progress)
	    throw new IllegalStateException("ODG: Attempt to start new session while rollback is in progress.\n");
	if (session_active)
	    throw new IllegalStateException("ODG: Attempt to start new session while old session in progress.\n");
	session_active = true;
    }

    /**
     * Commit the current session, if any.
     * @exception IllegalStateException If a rollback is in progress or no session is active.
     */
    public void commit()
    throws IllegalStateException, ODGFatalException
    {
	if (rollback_in_progress) 
	    throw new IllegalStateException("ODG: Attempt to commit while rollback is in progress.\n");
	if (!session_active) 
	    throw new IllegalStateException("ODG: attempt to commit nonexistent session.\n");
	synchronized (counterObject) {
	    counterObject.commitCount++;
	}
	if (session_stream != null) {
	    session_stream.close();
	    // The log is renamed to the commit file before any object is written below. If the process
	    // dies during those writes, init finds only the commit file and replays it. If it dies
	    // before this rename, only the session file exists and init throws it away, so no
	    // half-written session survives.
	    session_file.renameTo(commit_file);
	    session_stream = null;
	}
	// XXX do the commit now
	if (activeObjects.size() > 0) {
	    // Dirty objects are written to disk. Objects that use a map stay cached but are marked
	    // clean. All other objects leave the cache, so the next find reads them back from disk.
	    Iterator iter = activeObjects.values().iterator();
	    while (iter.hasNext()) {
		DependObject obj = (DependObject) iter.next();
		StringHashKey key = obj.getTrueKey();
		if (obj.isDirty())
		    put(key, obj);  // Do the actual disk writes
		if (obj.usesMap())
		    obj.markClean();  // this looks like a race condition
		else 
		    iter.remove();
	    }
	}
	// Deleted objects leave the disk only now. Until commit they just hide the stored copy from
	// find, exists and get.
	if (deletedObjects.size() > 0) {
	    Iterator iter = deletedObjects.values().iterator();
	    while (iter.hasNext()) {
		DependObject obj = (DependObject) iter.next();
		StringHashKey key = obj.getTrueKey();
		remove(key);  // Actual removal
		iter.remove();
	    }
	}

	// XXX end ODG session
	// At this point, make sure that the commit file does not exist.
	if (!debugCommit())
	    commit_file.delete();
	// The commit file is deleted just above unless DEBUG_COMMIT is set. A kept commit file has no
	// session file beside it, so the next init replays it.
	session_active = false;
     }

    /**
    * Rollback the current session, if any.
    * @exception IllegalStateException If no session is active.
    */
    public void rollback()
    throws ODGFatalException, IllegalStateException
    {
	if (!session_active) 
	    throw new IllegalStateException("Attempt to rollback nonexistent session.\n");
	synchronized (counterObject) {
	    counterObject.rollbackCount++;
	}
	// While this is set, beginSession and commit both throw.
	rollback_in_progress = true;
	// With DEBUG_COMMIT set, the discarded log stays on disk.
	if (session_stream != null) {
	    session_stream.close();
	    if (!debugCommit())
		session_file.delete();
	    session_stream = null;
	}
	if (activeObjects.size() > 0) {
	    Iterator iter = activeObjects.values().iterator();
	    while (iter.hasNext()) {
		DependObject obj = (DependObject) iter.next();
		obj.rollback();
		// Objects that use a map close their edges after rolling back.
		if (obj.usesMap()) {
		    try {
			obj.closeEdges();
		    } catch (IOException e) {
			throw new ODGFatalException("IOError during rollback: " + e.toString());
		    }
		}
	    }
	}

	if (deletedObjects.size() > 0) {
	    Iterator iter = deletedObjects.values().iterator();
	    while (iter.hasNext()) {
		DependObject obj = (DependObject) iter.next();
		obj.rollback();
		if (obj.usesMap()) {
		    try {
			obj.closeEdges();
		    } catch (IOException e) {
			throw new ODGFatalException("IOError during rollback: " + e.toString());
		    }
		}
	    }
	}
	// Both caches are emptied, so the next find reads from disk again.
	activeObjects.clear();
	deletedObjects.clear();
	rollback_in_progress = false;
	session_active = false;
    }

    /////////////////////////////////////////////////
    // Methods for ODG API
    /////////////////////////////////////////////////

    DependObject find(StringHashKey key)
    throws ODGFatalException, IllegalStateException
    {
	try {
	    DependObject answer = null;
	    // The deleted set is checked first, so an object deleted in this session stays invisible
	    // even though its stored copy is still on disk.
	    if (deletedObjects.get(key) == null) {
		answer = (DependObject) activeObjects.get(key);
		if (answer == null) {
		    answer = (DependObject) graph.get(key);
		    if (answer != null) {
			answer.restoreVolatile(this);  // XXX check error
			// The object is cached, so later lookups get this same instance and its edits survive
			// until commit or rollback.
			activeObjects.put(key, answer);
		    }
		}
	    }
	    return answer;
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("ClassNotFoundException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (EOFException e) {
	    printException(e);
	    throw new ODGFatalException("EOFException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("IOException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (FileManagerException e) {
	    printException(e);
	    throw new ODGFatalException("FileManagerException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (HashtableOnDiskException e) {
	    printException(e);
	    throw new ODGFatalException("HashtableOnDiskException(find), Cannot read object from disk.  File may be corrupted.");
	}
    }

    /**
    * Check to see if an object exists in the data store.
    * @param key The key of the DependObject to check for existence.
    * @return a boolean flag specifying whether the object was found
    */
    boolean exists(StringHashKey key)
    throws ODGFatalException, IllegalStateException
    {
	try {

	    boolean answer = false;
	    // A deleted object reports false even while it is still on disk. A cached object reports
	    // true without reading the disk.
	    if (deletedObjects.get(key) == null) {
		if (activeObjects.get(key) == null) {
		    answer = graph.containsKey(key);
		} else {
		    answer = true;
		}
	    }
	    return answer;
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("ClassNotFoundException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (EOFException e) {
	    printException(e);
	    throw new ODGFatalException("EOFException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("IOException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (FileManagerException e) {
	    printException(e);
	    throw new ODGFatalException("FileManagerException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (HashtableOnDiskException e) {
	    printException(e);
	    throw new ODGFatalException("HashtableOnDiskException(find), Cannot read object from disk.  File may be corrupted.");
	}
    }

    /**
     * Find an object.
     */
     DependObject find(String name) throws ODGFatalException, IllegalStateException
     {
	StringHashKey key = new StringHashKey(name);
	return find(key);
     }

    /**
    * Check to see if an object exists in the data store.
    * @param name The key of the DependObject to check for existence.
    * @return a boolean flag specifying whether the object was found
    */
     public boolean exists(String name)
     throws ODGFatalException, IllegalStateException
     {
 	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.existsCount++;
	}
     	StringHashKey key = new StringHashKey(name);
     	return exists(key);
     }

    /**
     * Create an object with no dependencies.
     * @param name The name of the new object.
     * @exception IllegalStateException If there is no session active.
     */
    public void create(String name)
    throws ODGFatalException, IllegalStateException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
 	get(name, true);
    }

    /**
     * Get an object, potentially creating it.
     * @param name The name of the object.
     */
    DependObject get(String name, boolean audit_create) 
    throws ODGFatalException, IllegalStateException
    {
	try {
	    StringHashKey key = new StringHashKey(name);
	    DependObject answer = (DependObject) activeObjects.get(key);
	    if (answer == null)  {
		// not in active map, see if it was deleted
		answer = (DependObject) deletedObjects.get(key);
		if (answer == null) {
		    // not in delet map, see if in hashtable
		    answer = (DependObject) graph.get(key);
		    if (answer != null) {
			answer.restoreVolatile(this);  // XXX check error
			activeObjects.put(key, answer);
		    }
		} else {
		    // Getting a deleted object brings it back: it moves from the deleted set to the active
		    // set, and its disk removal is no longer pending.
		    deletedObjects.remove(key);
		    activeObjects.put(key, answer);
		    if (audit_create) this.sessionAddObject(answer);
		}
		
	    }
	    if (answer == null) {
		// not found in active or by that name
		synchronized (counterObject) {
		    counterObject.createObjectCount++;
		}
		answer = new DependObject(name, this);
		activeObjects.put(answer.getTrueKey(), answer);
		answer.markDirty();  // force first write (even if object is empty)
		// Only create logs an -aobject line. addEdge with force passes false here because its own
		// -aedge -force line recreates both ends on replay.
		if (audit_create) this.sessionAddObject(answer);
	    } else {
		synchronized (counterObject) {
		    counterObject.fetchObjectCount++;
		}
	    }
	    return answer;
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("ClassNotFoundException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (EOFException e) {
	    printException(e);
	    throw new ODGFatalException("EOFException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("IOException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (FileManagerException e) {
	    printException(e);
	    throw new ODGFatalException("FileManagerException(find), Cannot read object from disk.  File may be corrupted.");
	} catch (HashtableOnDiskException e) {
	    printException(e);
	    throw new ODGFatalException("HashtableOnDiskException(find), Cannot read object from disk.  File may be corrupted.");
	}
    }

   /**
     * Put an object into ODG, overwriting existing object
     * @param key The key of the new object.
     * @param obj The thing to write to disk
     * @exception ODGFatalException If we cant write to disk
     */
    void put(Object key, Object obj)
    throws ODGFatalException 
    {
	try {
	    graph.put(key, obj);
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("ClassNotFoundException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (EOFException e) {
	    printException(e);
	    throw new ODGFatalException("EOFException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("IOException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (FileManagerException e) {
	    printException(e);
	    throw new ODGFatalException("FileManagerException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (HashtableOnDiskException e) {
	    printException(e);
	    throw new ODGFatalException("HashtableOnDiskException(get), Cannot write object to disk.  File may be corrupted.");
	}
    }

    /**
     * Remove an object from the ODG
     * @param key The key of the object to remove
     *
     */
    void remove(Object key)
    throws ODGFatalException 
    {
	try {
	    graph.remove(key);
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("ClassNotFoundException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (EOFException e) {
	    printException(e);
	    throw new ODGFatalException("EOFException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("IOException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (FileManagerException e) {
	    printException(e);
	    throw new ODGFatalException("FileManagerException(get), Cannot write object to disk.  File may be corrupted.");
	} catch (HashtableOnDiskException e) {
	    printException(e);
	    throw new ODGFatalException("HashtableOnDiskException(get), Cannot write object to disk.  File may be corrupted.");
	}
    }

    /**
     * Delete an object from odg.
     * @param name The name of the object to delete
     * @param force If true, will delete all outgoing edges
     * @param delete_orphans If true, will recursively delete outgoing edges
     * @exception IllegalStateException If there is no session active.
     */
    public boolean deleteObject(String name, boolean force, 
				boolean delete_orphans)
    throws NoSuchObjectException, ODGFatalException, IllegalStateException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	DependObject obj = find(name);
	if (obj == null) {
	    throw new NoSuchObjectException("Cannot find key.", name);
	} 
	return doDeleteObject(obj, force, delete_orphans);
    }

    boolean doDeleteObject(DependObject obj, boolean force,
			   boolean delete_orphans)
    throws ODGFatalException, NoSuchObjectException
    {
	synchronized (counterObject) {
	    // This is counted even when the delete is refused below.
	    counterObject.deleteObjectCount++;
	}
	if (obj.numEdges() > 0) {
	    // A refused delete changes neither the caches nor the log.
	    if (!force)
		return false;   // Can't delete w/o force
	    obj.deleteAllEdges(delete_orphans);
	}
	StringHashKey key = obj.getTrueKey();
	// The object moves from the active set to the deleted set, and its disk removal waits for
	// commit.
	activeObjects.remove(key);
	deletedObjects.put(key, obj);
	sessionDeleteObject(obj, force, delete_orphans);
	return true;
    }

    /**
     * Add an edge in the ODG.
     * @param src The source of the edge.
     * @param targ The target of the edge.
     * @param edge_name The type of the edge.
     * @param force creates the source and target objects if they do not exist
     * @exception IllegalStateException If there is no session active.
     */
    public boolean addEdge(String src, String targ, String edge_name, boolean force)
    throws NoSuchObjectException, InvalidEdgeException, ODGFatalException, IllegalStateException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	// The self-reference test comes before the edge name lookup, so addEdge("a", "a", "bogus",
	// ...) returns false instead of throwing InvalidEdgeException.
	if (src.equals(targ)) return false;  // no self references
	int edge_type = getEdgeNum(edge_name);
	DependObject source;
	DependObject target;
	if (force) {
	    // Auto create the source and dest objects
	    source = get(src, false);
	    target = get(targ, false);
	} else {
	    // properly get the source and targets
	    source = find(src);
	    target = find(targ);
	    if (source == null) throw new NoSuchObjectException("Source object(" + src + ") not found", src);
	    if (target == null) throw new NoSuchObjectException("Target object(" + targ + ") not found", targ);
	}
	return doAddEdge(source, target, edge_type, force);
    } 

    boolean doAddEdge(DependObject source, DependObject target,
		    int edge_type, boolean force)
    throws ODGFatalException
    {
	    synchronized (counterObject) {
	        counterObject.addEdgeCount++;
	    }
	    // The edge is logged only when source.addEdge returns true, so a false result leaves no
	    // replay line.
	    if (source.addEdge(target, edge_type)) {
		try {
	            sessionAddEdge(source, target, edge_type, force);
		} catch (InvalidEdgeException e) {
		    // do not expect to ever see this exception
		    throw new ODGFatalException("Internal error: invalid edge number(" + edge_type + " in doAddEdge");
		}
	        return true;
	    }
	    return false;
    }

    /**
     * Delete an edge in the ODG.
     * @param src The source of the edge.
     * @param targ The target of the edge.
     * @param edge_name The type of the edge.
     * @param delete_orphans If true, recursively delete objects that are no longer needed a result of 
     * this delete.
     * @exception IllegalStateException If there is no session active.
     */
    public boolean deleteEdge(String src, String targ, String edge_name, boolean delete_orphans)
    throws NoSuchObjectException, InvalidEdgeException, ODGFatalException, IllegalStateException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	// As in addEdge, this returns before the edge name is checked.
	if (src.equals(targ)) return false;  // no self references
	int edge_type = getEdgeNum(edge_name);
	DependObject source = find(src);
	if (source == null) throw new NoSuchObjectException("Source object(" + src + ") not found", src);
	DependObject target = find(targ);
	if (target == null)  throw new NoSuchObjectException("Target object(" + targ + ") not found", targ);
	return doDeleteEdge(source, target, edge_type, delete_orphans);
    } 

    boolean doDeleteEdge(DependObject source, DependObject target, int edge_type,
		       boolean delete_orphans)
    throws ODGFatalException, NoSuchObjectException
    {
	    synchronized (counterObject) {
	        counterObject.deleteEdgeCount++;
	    }
	    // The edge is logged only when source.deleteEdge returns true.
	    if (source.deleteEdge(target, edge_type, delete_orphans)) {
		try {
	            sessionDeleteEdge(source, target, edge_type, delete_orphans);
		} catch (InvalidEdgeException e) {
		    // do not expect to ever see this exception
		    throw new ODGFatalException("Internal error: invalid edge number(" + edge_type + " in doDeleteEdge");
		}
	        return true;
	    }
	    return false;
    }

    public boolean lookupEdge(String src, String targ, int edge_type)
    throws ODGFatalException, IllegalStateException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.lookupEdgeCount++;
	}
	DependObject source = find(src);
	// Unlike the other queries, a missing object gives false rather than NoSuchObjectException.
	if (source == null) return false;
	DependObject target = find(targ);
	if (target == null) return false;
	return lookupEdge(source, target, edge_type);
    }

    boolean lookupEdge(DependObject source, DependObject target, int edge_type)
    throws ODGFatalException
    {
	return source.lookupEdge(target, edge_type);
    }

    /**
     * Find the changed objects in a dependency graph, given a starting
     * set of changed objects.  The changed_objects parameter cannot be 
     * null.
     * @param in_objects The starting set of changed objects.
     * @param edge_name The type of the edge to traverse.
     * @return A sorted array of objects to be built.
     * @exception ODGCycleException If we detect a cycle in the graph.
     * @exception NoSuchObjectException If we cant find an object in the graph.
     */
    public BuildObject[] findChangedObjectsSorted(String[] in_objects, String edge_name)
    throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.findChangedObjectsCount++;
	}
	int edge_type = getEdgeNum(edge_name);
	// XXX this is ugly
	TraversalList traverse = 
		new TraversalList(this) {
		    // Supplying BuildObject arrays makes the cast on getNoncycleObjects below valid.
		    // saveSuccessor records successors on each object.
		    public Object[] makeObjectArray(int size) { return new BuildObject[size]; }
		    public Object objectForObjectArray(Object obj) { return obj; }
		    public void saveSuccessor(BuildObject obj,BuildObject successor) { obj.saveSuccessor(successor);} };
	traverse.init();

	// Now, recurse from each of the starting objects
	traverseGraph(in_objects, edge_type, traverse);
	prepareBuildList(edge_type, traverse);
	BuildObject[] answer = (BuildObject[]) traverse.getNoncycleObjects();
	// Arrays.sort uses BuildObject's own natural ordering.
	Arrays.sort(answer);
	return answer;
    }

    /*
     * Find the changed objects using an on-disk traversal; returns one
     * on-disk map per traversal depth.
     */
    public HTODMap[] findChangedObjects2(String[] in_objects, String edge_name)
    throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.findChangedObjectsCount++;
	}
	int edge_type = getEdgeNum(edge_name);
	HTODTraversalList traverse = new HTODTraversalList(this);
	traverse.init();
	// Now, recurse from each of the starting objects
	boolean traversed = false;
	try {
	    traverseGraph(in_objects, edge_type, traverse);
	    traversed = true;
	} finally {
	    if (!traversed)
		traverse.clear();
	}
	// Depths run from 0 to max_depth, so there is one map per level. With a max depth of 2, count
	// is 2 and the maps are traverse_d0, traverse_d1 and traverse_d2.
	int count = traverse.getMaxDepth();  // note deepest level+1
	HTODMap[] answer = new HTODMap[count+1];
	
	try {
	    // First construct answer array
	    for (int i = 0; i<count+1; i++)
		answer[i] = new HTODMap(makeRelativeToODG("traverse_d" + i + ".odg"), 100, (float) 0.75, null);
	    // Then copy objects from on disk into different hashtables
	    HTODMap objects = (HTODMap) (traverse.getNoncycleMap());
	    Iterator iter = objects.values().iterator();
	    while (iter.hasNext()) {
		BuildObject bobj = (BuildObject) iter.next();
		int index = bobj.getDepth();
		answer[index].put(bobj.getKey(), bobj);
	    }
	} catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("Problem with HashtableOnDisk in findChangeObjects 2.");
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("Problem with HashtableOnDisk in findChangeObjects 2.");
	}
	// The temporary traversal map is closed and its file deleted only after every object is
	// copied. The per-depth maps stay open for the caller.
	traverse.clear();
	return answer;
    }

    /**
     * Find the changed objects in a dependency graph, given a starting
     * set of changed objects.  The changed_objects parameter cannot be 
     * null.
     * @param in_objects The starting set of changed objects.
     * @param edge_name The type of the edge to traverse.
     * @return A map of objects to be built.
     * @exception ODGCycleException If we detect a cycle in the graph.
     * @exception NoSuchObjectException If we cant find an object in the graph.
     */
    public Map findChangedObjects(String[] in_objects, String edge_name)
    throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.findChangedObjectsCount++;
	}
	int edge_type = getEdgeNum(edge_name);
	TraversalList traverse = new TraversalList(this) {
		public void saveSuccessor(BuildObject obj,BuildObject successor) { obj.saveSuccessor(successor);} };
	traverse.init();

	// Now, recurse from each of the starting objects
	traverseGraph(in_objects, edge_type, traverse);
	prepareBuildList(edge_type, traverse);
	return traverse.getNoncycleMap();
    }

    /**
     * '/' is first turned into the platform separator so File can find the parent. For
     * "graphs/main.odg" and "x.odg" the result is "graphs" + separator + "x.odg".
     */
    String makeRelativeToODG(String name)
    {
	// Make a relative name
	String filename = diskname.replace('/', File.separatorChar);
	File odgname = new File(filename);
	String dir = odgname.getParent();
	if (dir == null) return name;
	return dir + File.separatorChar + name;
    }

    class HTODTraversalList extends TraversalList 
    {
	String traversal_odg_name;
	File traversal_odg;
	int max_depth;

	public HTODTraversalList(ODG odg)
	{
		super(odg);
		traversal_odg_name = makeRelativeToODG("traversal.odg");
		traversal_odg = new File(traversal_odg_name);
		max_depth = 0;
	}

	public Object[] makeObjectArray(int size) { return new BuildObject[size]; }
        public Object objectForObjectArray(Object obj) { return obj; }

	public int getMaxDepth() { return max_depth; }

	// Replaces update's implementation for use by objects on a HashtableOnDisk disk.
	// Handles DFS step 6
	// The inherited update implementation doesn't work for HashMap cl and unassigned
	// HashtableOnDisk.containsKey throws a EOFException when given non-existing key.
	public void update(BuildObject obj)
	{
            if ((cl.get(obj.getKey())==null) && (unassigned.get(obj.getKey())==null))
            {
            	ncl.put(obj.getKey(), obj);
            }

	}
	/**
	 * max_depth keeps the deepest level ever reached, even after decreaseDepth.
	 */
	void increaseDepth() { 
		depth++;
		if (depth > max_depth)
		    max_depth = depth;
	}

	public void init()
	throws ODGFatalException
	{
		String filename = diskname.replace('/', File.separatorChar);
		File odgname = new File(filename);
		String dir = odgname.getParent();
		try {
			// ncl lives on disk, while cl and unassigned are ordinary in-memory maps.
			ncl = new HTODMap(traversal_odg_name, 30, (float) 0.75, null);
			cl = new HashMap(30);
			unassigned = new HashMap(10);
		} catch (Exception e) {
			ODG.this.printException(e);
			throw new ODGFatalException("Cannot instantiate HashtableOnDisk for FindChangedObjects2");
		}
	}

	public void clear()
	{
		HTODMap hm = (HTODMap) ncl;
		hm.close();
		traversal_odg.delete();  
		
	}
    }
   
	
    /**
     *  Query the dependent objects.
     */
    public String[] queryDependentObjects(String[] in_objects, String edge_name)
    throws ODGCycleException, NoSuchObjectException, InvalidEdgeException, ODGFatalException
    {
	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.queryDependentObjectsCount++;
	}
	int edge_type = getEdgeNum(edge_name);
	TraversalList traverse = 
		new TraversalList(this) {
		    // The names come from each object's toString.
		    public Object[] makeObjectArray(int size) { return new String[size]; }
		    public Object objectForObjectArray(Object obj) { return obj.toString(); } };
	traverse.init();
	// Do the traversal
	traverseGraph(in_objects, edge_type, traverse);
	return (String[]) traverse.getNoncycleObjects();
    }

    public String[] queryAll()
    throws ODGFatalException, IOException
    {
	boolean fake_session = false;
	if (session_active)
	    throw new IllegalStateException("queryAll not allowed if there are uncommitted sessions.");
	// This session exists only for the walk, and the rollback below drops whatever the walk
	// cached.
	beginSession();
	fake_session = true;
	synchronized (counterObject) {
	    counterObject.queryAllCount++;
	}
	int numobjs = graph.size();
	// ODGInfo is stored in the same table. With 5 objects stored, size() is 6 and the array holds
	// 5.
	numobjs--;  // for the magic object
	String[] answer = (String[]) null;
	// An ODG with no objects returns null, not an empty array.
	if (numobjs > 0) {
	    answer = new String[numobjs];
	    QueryAction action = new QueryAction(answer);
	    walkGraph(action);
	}
	if (fake_session)
	    rollback();
	return answer;
    }

    public String[] getPredecessors(String name, String edge_name)
    throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException
    {
 	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.getPredecessorCount++;
	}
	int edge_type = getEdgeNum(edge_name);
	DependObject obj = find(name);
	if (obj == null) {
	    throw new NoSuchObjectException("Cannot find key.", name);
	} 
	return obj.getPredecessors(edge_type);
    }
    /**
     * Get predecessor edges and count.
     * @param name The name of the object.
     * @return the count.
     * @exception NoSuchObjectException If we can't find the object.
     */
    public int getPredecessorEdgeCount(String name, String edge_name)
    throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException
    {
 	if (!session_active) throw new IllegalStateException("No ODG session active.");
	int edge_type = getEdgeNum(edge_name);
	DependObject obj = find(name);
	if (obj == null) {
	    throw new NoSuchObjectException("Cannot find key.", name);
	} 
	return obj.getPredecessorEdgeCount(edge_type);
    }
    public String[] getSuccessors(String name, String edge_name)
    throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException
    {
 	if (!session_active) throw new IllegalStateException("No ODG session active.");
	synchronized (counterObject) {
	    counterObject.getSuccessorCount++;
	}
	int edge_type = getEdgeNum(edge_name);
	DependObject obj = find(name);
	if (obj == null) {
	    throw new NoSuchObjectException("Cannot find key.", name);
	} 
	return obj.getSuccessors(edge_type);
    }
    /**
     * Get successor edges and count.
     * @param name The name of the object.
     * @return the count.
     * @exception NoSuchObjectException If we can't find the object.
     */
    public int getSuccessorEdgeCount(String name, String edge_name)
    throws ODGFatalException, NoSuchObjectException, IllegalStateException, InvalidEdgeException
    {
 	if (!session_active) throw new IllegalStateException("No ODG session active.");
	int edge_type = getEdgeNum(edge_name);
	DependObject obj = find(name);
	if (obj == null) {
	    throw new NoSuchObjectException("Cannot find key.", name);
	} 
	return obj.getSuccessorEdgeCount(edge_type);
    }

    public void printDependObject(String dep)
    {
	try {
		DependObject obj = find(dep);
		if (obj == null)
			System.out.println(dep + ": null");
		else
			obj.print(new PrintWriter(System.out, true));
	} catch (ODGFatalException e) {
		System.out.println(e.toString());
	}
    }
    /////////////////////////////////////////////////
    // Methods Related to finding "start" of graph 
    /////////////////////////////////////////////////


    void traverseGraph(String[] object_names, int edge_type, TraversalList traverse)
    throws ODGCycleException, NoSuchObjectException, ODGFatalException
    {
	// A null list traverses nothing, and so does an empty one.
	if (object_names == null) return;
	DependObject[] in_objects = new DependObject[object_names.length];
	// Iterate thru and get the depend object for each name

	for (int i = 0; i < object_names.length; i++) {
	    // Every name is resolved before any traversal starts, so a missing name throws before any
	    // numbering is done.
	    in_objects[i] = find(object_names[i]);
	    if (in_objects[i] == null)
		throw new NoSuchObjectException("traverseGraph: object not found\n", 
								object_names[i]);
	}
	//  Now we have done some rudimentary error checking.
	//  XXX maybe we should audit this...
	//  Get the BuildObject for each in object and start the traversal
	for (int i = 0; i < in_objects.length; i++) {
	    BuildObject obj = traverse.get(in_objects[i]);
	    // Roots already reached from an earlier root are skipped. Each new root starts again at
	    // depth 0 and topological number 0.
	    if (!obj.visited()) {
		traverse.initDepth();
		obj.setDepth(0);
		numberVertex(obj, 0, edge_type, traverse);
	    }
	}
	// Did the traversal detect a cycle?
	if (traverse.objectsFound() && traverse.cycleFound()) {
	    // The exception carries both the buildable objects and the cyclic ones.
	    Object[] build_objects = traverse.getNoncycleObjects();
	    Object[] cycle_objects = traverse.getCycleObjects();
	    throw new ODGCycleException(build_objects, cycle_objects);
	}
    }

    // DFS numbering stuff
    // topo : topological number
    private int numberVertex(BuildObject obj, int topo_num, int edge_type, 
			     TraversalList traverse)
    throws ODGFatalException
    {
	// This is a depth-first walk along outgoing edges of edge_type. Objects with no cycle get a
	// topological number as they finish, and objects caught in a cycle go to the cycle list
	// instead.
	Iterator iter = obj.outgoingEdgeIterator(edge_type);
	// An object stays unassigned while it is on the current DFS path.
	obj.markUnassigned();
	// now keep track of the depth
	obj.setDepth(traverse.getDepth());
	// We can have no successors.
	if (iter != null) {
	    while (iter.hasNext()) {
		DependObject dep_obj = find((StringHashKey) iter.next());
		BuildObject new_obj = traverse.get(dep_obj);
		traverse.saveSuccessor(obj, new_obj);
		// A successor that is still unassigned is an ancestor on the current path, so this edge
		// closes a cycle.
		if (new_obj.unassigned()) {
		    new_obj.markCycle();
		} else {
		    if (!new_obj.visited()) {
			traverse.increaseDepth();
			topo_num = numberVertex(new_obj, topo_num, edge_type, traverse);
			traverse.decreaseDepth();
		    } else { 
			// Already visited: recompute its depth relative to this
			// object and update the traversal lists.
	    		traverse.increaseDepth();
	    		new_obj.setDepth(traverse.getDepth());
	    		traverse.update(new_obj);
	    		traverse.decreaseDepth();
		    }
		}
	    }
	}		
	// An object still unassigned when it finishes was never marked as part of a cycle, so it gets
	// the current number.
	if (obj.unassigned()) {
	    obj.markAssigned();
	    traverse.addNonCycle(obj, topo_num);
	} else {
	    traverse.addCycle(obj);
	}
	// Numbers fall as objects finish. For a chain A->B->C started at 0, C gets 0, B gets -1 and A
	// gets -2, so ancestors end up with the lower numbers.
	topo_num--;
	return topo_num;
    }

    //
    // This has to be an int edge, right now we are forcing the
    // caller to lookup the int
    //
    private Map prepareBuildList(int edge_type, TraversalList traverse)
    throws ODGFatalException
    {
	// Each object's predecessor count covers only predecessors that are also in the changed set.
	// Predecessors outside the traversal are not counted.
	Map changed_objects = traverse.getNoncycleMap();
	// When the traversal produced no map, null is returned.
	if (changed_objects == null) return null;
	Iterator iter = changed_objects.values().iterator();
	while (iter.hasNext()) {
	    BuildObject bobj = (BuildObject) iter.next();
	    DependObject obj = bobj.getDependObject();
	    DependObject[] pred = obj.getPredecessorObjects(edge_type);
	    // check to see if there are incoming arcs
	    if (pred != null) {
		// Iterate thru each predecessor of this object
		int pred_size = pred.length;
		for (int j = 0; j < pred_size; j++) {
		    DependObject incoming = pred[j];
		    if (traverse.find(incoming) != null)
			bobj.incrementPredecessorCount();
		}
	    }
	}
	return changed_objects;
    }

    /////////////////////////////////////////////////
    // Misc methods
    /////////////////////////////////////////////////

    public void printGraph(PrintWriter out)
    throws IOException, ODGFatalException
    {
	PrintAction action = new PrintAction(out);
	action.print("__!BeginHeader");
	action.print("!SessionName " + session_file_name);
	action.print("!TableSize " + graph.tableSize());
	action.print("!LoadFactor " + loadFactor);
	action.print("!Threshold " + depend_object_threshold);
	action.print("!GraphSize " + graph.size());
	// It will be interesting to see when this matters, 
	//  it would suck to have duplicate keys (old bits might not be removed)
	action.print("!CurrentDependObject " + get_current_dependobject_id());
	action.print("!NumEdgeTypes " + edge_types.size());
	// Each edge type is written with its index, in index order.
	for (int i = 0; i < edge_types.size(); i++) {
	    try {
		action.print("!Edge[" + i + "] " + edge_types.getEdgeName(i));
	    } catch (InvalidEdgeException e) {
		// do not expect to ever see this exception
		throw new ODGFatalException("Internal error: invalid edge number(" + i + " in printGraph");
	    }
	}
	action.print("__!EndHeader");
	walkGraph(action);
	action.close();
    }

    public String[] findIsolatedObjects()
    throws ODGFatalException, IOException
    {
	boolean fake_session = false;
	// Allowed only with no session active. The session it starts is always rolled back, so nothing
	// the walk loads is committed.
	if (!session_active) {
	    fake_session = true;
	    beginSession();
	    synchronized (counterObject) {
		counterObject.findIsolatedObjectCount++;
	    }
	    String[] answer = (String[]) null;
	    ArrayList tmp = new ArrayList(10);
	    IsolatedAction action = new IsolatedAction(tmp);
	    walkGraph(action);
	    if (tmp.size() != 0) {
		answer = new String[tmp.size()];
		tmp.toArray(answer);
	    }
	    if (fake_session)
		rollback();
	    return answer;
	} else {
	    throw new IllegalStateException("findIsolatedObjects not allowed if there are uncommitted sessions.");
	}
    }

    /*
     * Funnel routine to walk entire graph whether it's from disk or not.
     * calls an action routine ODGAction for each object walked.
     */
    void walkGraph(ODGAction action)
    throws ODGFatalException
    {
	WalkHashtableAction hashaction = new WalkHashtableAction(action, this);
	try {
	    graph.iterateObjects(hashaction);
	} catch (ClassNotFoundException e) {
	    printException(e);
	    throw new ODGFatalException("ClassNotFoundException(walkGraph), Cannot read object from disk.  File may be corrupted.");
	} catch (EOFException e) {
	    printException(e);
	    throw new ODGFatalException("EOFException(walkGraph), Cannot read object from disk.  File may be corrupted.");
	} catch (IOException e) {
	    printException(e);
	    throw new ODGFatalException("IOException(walkGraph), Cannot read object from disk.  File may be corrupted.");
	} catch (FileManagerException e) {
	    printException(e);
	    throw new ODGFatalException("FileManagerException(walkGraph), Cannot read object from disk.  File may be corrupted.");
	} catch (HashtableOnDiskException e) {
	    printException(e);
	    throw new ODGFatalException("HashtableOnDiskException(walkGraph), Cannot read object from disk.  File may be corrupted.");
	}
    }

    // One of these per action per thread for now
    class WalkHashtableAction implements HashtableAction
    {
	ODGAction odgact;
	ODG graph;

	WalkHashtableAction(ODGAction act, ODG g)
	{ odgact = act; graph = g; }

	public boolean execute(Object key, Object obj)
        throws Exception 
	{
	    // we dont care about the magic key
	    if (!key.equals(ODGInfoKey)) {
	        // The cached copy is preferred, so the action sees uncommitted changes. Objects
	        // deleted in this session are still read from disk and passed on.
	        DependObject dobj = (DependObject) activeObjects.get(key);
		if (dobj == null) {
		    dobj = (DependObject) obj;
		    dobj.restoreVolatile(graph);  // XXX check error
		}
	        odgact.execute(dobj);
	    }
	    return true;
	}
    }

    public void analyzeHash(boolean details_flag)
    throws IOException, EOFException, FileManagerException, ClassNotFoundException, HashtableOnDiskException
    {
	graph.analyzeHash(details_flag);
    }

    /////////////////////////////////////////////////
    // Methods Related to session recovery and taking snapshots
    /////////////////////////////////////////////////

    protected void log(String logMesg) 
    { 
	System.out.println(logMesg); 
    }

    protected void error(String logMesg) 
    { 
	System.out.println(logMesg); 
    }

    protected void printException(Throwable t)
    {
	t.printStackTrace(System.err);
    }

    public void takeSnapshot(String snap_name)
    throws IOException,  IllegalStateException, ODGFatalException
    {
	boolean fake_session = false;
	if (session_active)
	    throw new IllegalStateException("Snapshot not allowed if there are uncommitted sessions.");
	beginSession();
	fake_session = true;
	PrintWriter tmp = session_stream;
	// The header goes to the snapshot file in a fixed order: disk name, session name, table size,
	// load factor, threshold, edge count, then one "name index" line per edge. The earlier stream
	// is restored afterwards.
	session_stream = new PrintWriter(new FileOutputStream(snap_name), true);
	try {
	session_stream.println(diskname);
	session_stream.println(session_file_name);
	session_stream.println("" + graph.tableSize());
	session_stream.println("" + loadFactor);
	session_stream.println("" + depend_object_threshold);
	session_stream.println("" + edge_types.size());
	for (int i = 0; i < edge_types.size(); i++) {
	    try {
		session_stream.println("" + edge_types.getEdgeName(i) + " " + i);
	    } catch (InvalidEdgeException e) {
		// do not expect to ever see this exception
		throw new ODGFatalException("Internal error: invalid edge number(" + i + " in takeSnapshot");
	    }
	}
	SnapshotAction action = new SnapshotAction();
	walkGraph(action);
	} finally {
	    session_stream.close();
	    session_stream = tmp;
	    if (fake_session)
		rollback();
	}
    }


    // Methods for helping out with Session Recovery

    final void sessionPrint(String prt)
    {
	// Replay runs through create, deleteObject, addEdge and deleteEdge, which all log what they
	// do. Returning here keeps recovery from writing a fresh session log of the very lines it is
	// replaying.
	if (recovery_in_progress) return;
	// The session file is opened lazily on the first logged change, so a session that changes
	// nothing leaves no file for commit to rename. The true flag flushes after every println, so
	// each record is handed to the OS as soon as it is written.
	if (session_active && session_stream == null) {
	    try {
		session_stream = 
			new PrintWriter(new FileOutputStream(session_file_name), true);
		session_stream.println("# Warning! do not modify this file.  ODG corruption may");
		session_stream.println("# occur if this file is modified.");
	    } catch (IOException e) {
		printException(e);
	    }
	}
	session_stream.println(prt);
    }

    final void sessionAddObject(DependObject obj)
    {
	sessionPrint("-id session -aobject " + obj.getKey());
    }
	    
    final void sessionDeleteObject(DependObject obj, boolean force,
					   boolean delete_orphans)
    {
	String do_force = " ";
	String do_gc = " ";
	// The option words match the keywords that doRecover parses.
	if (force) do_force = " -force ";
	if (delete_orphans) do_gc = " -delete_orphans ";
	sessionPrint("-id session -dobject " + obj.getKey()
		+ do_force + do_gc);
    }

    final void sessionDeleteEdge(DependObject source, DependObject target,
				     int edge_type, boolean delete_orphans)
	throws InvalidEdgeException
    {
	    String do_gc = " ";
	    if (delete_orphans) do_gc = " -delete_orphans ";
	    sessionPrint("-id session -dedge -from " + source.getKey() 
			+ " -to " + target.getKey() + " -edge_type " 
			+ edge_types.getEdgeName(edge_type) + do_gc);
    }


    final void sessionAddEdge(DependObject source, DependObject target, 
			int edge_type, boolean force)
    	throws InvalidEdgeException
    {
	    String do_force = " ";
	    if (force) do_force = " -force ";
	    sessionPrint("-id session -aedge -from " + source.getKey() 
			+ " -to " + target.getKey() + " -edge_type " 
			+ edge_types.getEdgeName(edge_type) + do_force);
    }

    final void sessionAddEdge(String source, String target, 
			int edge_type, boolean force)
    	throws InvalidEdgeException
    {
	    String do_force = " ";
	    if (force) do_force = " -force ";
	    sessionPrint("-id session -aedge -from " + source + 
			" -to " + target + " -edge_type " 
			+ edge_types.getEdgeName(edge_type) + do_force);
	}

    public final void recover(File recoveryfile)
    throws IOException, ODGFatalException
    {
	BufferedReader in = new BufferedReader(new FileReader(recoveryfile)); 
	try {
	    doRecover(in);
	} finally {
	    in.close();
	}
    }

    void doRecover(BufferedReader in)
    throws IOException, ODGFatalException
    {
	String line = null;
	// constants
	final int ID = 0, AEDGE = 1, DEDGE = 2, 
		    AOBJECT = 3, DOBJECT = 4, EDGETYPE = 5,
		    FROM = 6, TO = 7, DORPHANS = 8, FORCE = 9, COMMENT = 10;

	HashMap keywordToToken = new HashMap(15);
	keywordToToken.put("#", new Integer(COMMENT));
	keywordToToken.put("-id", new Integer(ID));
	keywordToToken.put("-aedge", new Integer(AEDGE));
	keywordToToken.put("-dedge", new Integer(DEDGE));
	keywordToToken.put("-aobject", new Integer(AOBJECT));
	keywordToToken.put("-dobject", new Integer(DOBJECT));
	keywordToToken.put("-edge_type", new Integer(EDGETYPE));
	keywordToToken.put("-from", new Integer(FROM));
	keywordToToken.put("-to", new Integer(TO));
	keywordToToken.put("-delete_orphans", new Integer(DORPHANS));
	keywordToToken.put("-force", new Integer(FORCE));
	// This flag is set before beginSession and the replayed calls, so none of them write to a
	// session log.
	recovery_in_progress = true;
	log("Recovering ODG");
	this.beginSession();

	int lineno = 0;
	// Each line is split on whitespace. An object or edge name that contains whitespace would come
	// back as several tokens, so logged names must not contain any.
	while ( (line = in.readLine()) != null) {
	    lineno++;
	    int operation = -1;
	    String triggerid = null;
	    String obj1 = null;
	    String obj2 = null;
	    String edge_type = null;
	    boolean dorphans = false;
	    boolean force = false;
		
	    StringTokenizer tokenizer = new StringTokenizer(line);
	    while (tokenizer.hasMoreElements()) {
	        String next = tokenizer.nextToken();
	        Integer token = (Integer) keywordToToken.get(next);
		// An unknown word is reported and skipped, and the rest of the line is still parsed.
		if (token == null) {
		    System.out.println("Unknown token (" + next + ")");
		    continue;
	        }
		switch (token.intValue()) {
		    // Possible formats 
		    // __id trigger -aobject <name>
		    // __id trigger -dobject <name> [-force] [-delete_orphans]
		    // __id trigger -aedge -from name -to name -edge_type type
		    // __id trigger -dedge -from name -to name -edge_type type [-delete_orphans]


		    case ID:
			if (tokenizer.hasMoreElements())
			    triggerid = tokenizer.nextToken();
			else
			    throw new ODGFatalException("ODG Recovery error line " + lineno + ": no triggerid.");
			break;
		    case AEDGE:
			operation = token.intValue();
			break;
		    case DEDGE:
			operation = token.intValue();
			break;
		    case AOBJECT:
			operation = token.intValue();
			if (tokenizer.hasMoreElements())
			    obj1 = tokenizer.nextToken();
			else
			    throw new ODGFatalException("ODG Recovery error line " + lineno + ": missing object name.");
			break;
		    case DOBJECT:
			operation = token.intValue();
			if (tokenizer.hasMoreElements())
			    obj1 = tokenizer.nextToken();
			else
			    throw new ODGFatalException("ODG Recovery error line " + lineno + ": missing object name.");
			break;
		    case EDGETYPE:
			if (tokenizer.hasMoreElements())
			    edge_type = tokenizer.nextToken();
			else
			    throw new ODGFatalException("ODG Recovery error line " + lineno + ": missing edge name.");
			break;
		    case FROM:
			if (tokenizer.hasMoreElements())
			    obj1 = tokenizer.nextToken();
			else
			    throw new ODGFatalException("ODG Recovery error line " + lineno + ": missing -from name.");
			break;
		    case TO:
			if (tokenizer.hasMoreElements())
			    obj2 = tokenizer.nextToken();
			else
			    throw new ODGFatalException("ODG Recovery error line " + lineno + ": missing -to name.");
			break;
		    case DORPHANS:
			dorphans = true;
			break;
		    case FORCE:
			force = true;
			break;
		    case COMMENT:
			operation = token.intValue();
			break;
		    default:
			System.out.println("Unknown token (" + next + ")");
			break;
		}
		// Once '#' is seen, the rest of the line is ignored. The warning header written by
		// sessionPrint starts with '#'.
		if (operation == COMMENT) break;
	    }
	    String f = "";
	    String d = "";
	    if (force)
		f = "force";
	    if (dorphans)
		d = "dorphans";

	    try { 
		switch (operation) {
		    case AOBJECT:
			this.create(obj1);
			this.log("Recovery: Add object " + obj1);
			break;
		    case DOBJECT:
			this.deleteObject(obj1, force, dorphans);
			this.log("Recovery: Delete object " + obj1);
			break;
		    case AEDGE:
			this.addEdge(obj1, obj2, edge_type, force );
			this.log("Recovery: Add edge from " + obj1 + " to " + obj2 +
					" edgetype " + edge_type + " " + force + " " + dorphans );
			break;
		    case DEDGE:
			this.deleteEdge(obj1, obj2, edge_type, dorphans );
			this.log("Recovery: Delete edge from " + obj1 + " to " + obj2 +
					" edgetype " + edge_type + " " + force + " " + dorphans );
			break;
		    case COMMENT:
			break;
		    // A line with no operation keyword, an empty line included, leaves operation at -1 and
		    // stops recovery here.
		    default:
			throw new ODGFatalException("ODG Recovery error line " + lineno + ": line is not valid.");
		}
	    } catch (NoSuchObjectException e) {
		// A missing object or an unknown edge name skips only this line, and replay continues with
		// the next one.
		printException(e);
		// Fall thru
	    } catch (InvalidEdgeException e) {
		printException(e);
		// Fall thru
	    } 
	    // Junk this line, should be safe.
	}
	// All replayed lines form one session and are committed together. recovery_in_progress is
	// still set here, so this commit writes no new log.
	this.commit();
	recovery_in_progress = false;
	log("ODG Recovery complete");
    }
 
    /////////////////////////////////////////////////////
    // Methods for Creating BuildObject or derived class instances
    ////////////////////////////////////////////////////

    protected BuildObject newBuildObject(String key, int depth) {
	return new BuildObject(key, depth);
    }

    /**
     * The key is dobj.toString(). Going through the protected overload lets a subclass supply its
     * own BuildObject type.
     */
    BuildObject newBuildObject(DependObject dobj, int depth) {
	BuildObject answer;

	answer = newBuildObject(dobj.toString(), depth);
	answer.setDependObject(dobj);
	return answer;
    }


    public static void main(String[] args)
    {
	String odgfile = null;
	String odgdump = null;

	// With one argument, the dump goes to <odgname>.dump. The file is opened read-only through the
	// single-argument constructor.
	if (args.length == 1) {
		odgfile = args[0];
		odgdump = odgfile + ".dump";
	} else if (args.length == 2) {
		odgfile = args[0];
		odgdump = args[1];
	} else {
		System.out.println("odg <odgname> [<dumpname>]");
		System.exit(0);
	}
	try {
		ODG odg = new ODG(odgfile);
		odg.init();
		PrintWriter out = new PrintWriter(new FileOutputStream(odgdump), true);
		odg.printGraph(out);
	} catch (Exception e) {
		System.out.println(e.toString());
		e.printStackTrace(System.err);
	}
    }

} // End ODG
