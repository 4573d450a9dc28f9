package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;

/**
 * The DependObject class is the representation of a node in an ODG (object
 * dependency graph). Associated with each object is the dependency information
 * that shows how that object is connected to other objects in the graph.
 * Dependencies are expressed as incoming and outgoing links of various types.
 */
final class DependObject implements Serializable {

    private StringHashKey key; // a string

    long id;
    
    /**
     * Each array is created on the first add, with graph.num_edge_types slots. A slot stays null
     * while its type has no edges, and the whole array goes back to null when every slot is empty.
     */
    private Edge[] incoming_edges; // array of edges, one per edge type

    private Edge[] outgoing_edges; // array of edges, one per edge type

    /**
     * Taken from the graph at construction. A per-type list starts as an EdgeArray and is replaced
     * by an EdgeMap on the add that finds it already holding threshold keys.
     */
    private int threshold; // number of edges before switching to map 

    /**
     * rollback() and closeEdges() do nothing unless this is true.
     */
    boolean usesmap = false; // if any edges have used the map - optimization
    
    /**
     * This is transient, so it reads false after deserialization.
     */
    private transient boolean dirty; // if the edges have changed since last
    // save

    // associate DependObject with Build Object
    transient BuildObject build_object;

    transient ODG graph;
    
    DependObject(String key, ODG odg) {	
	this.key = new StringHashKey(key);
	graph=odg;
	incoming_edges = null;
	outgoing_edges = null;
	build_object = null;
	id = odg.get_next_dependobject_id();
	threshold = odg.get_dependobject_threshold();
    }

    // return the key in string format
    public final String getKey() {
	return key.toString();
    }
    
    StringHashKey getTrueKey() {
	return key;
    }

    void markDirty() {
	dirty = true;
    }

    void markClean() {
	dirty = false;
    }

    boolean isDirty() {
	return dirty;
    }

    /**
     * cast the obect to a String
     */
    public final String toString() {
	return key.toString();
    }

    public final boolean equals(Object o) {
	if (o == null) {
	    return false;
	}
	// Equality compares the key with o.toString(), so any object whose string form matches the key
	// can be equal. hashCode() uses the key's hash to stay consistent with this.
	return key.equals(o.toString());
    }

    // returns TRUE if the object has edges in it
    boolean hasEdges() {
	return numEdges() > 0;
    }
    
    public int hashCode() {
	return key.hashCode();
    }

    int get_threshold() {
	return threshold;
    }
    
    boolean usesMap() {
	return usesmap;
    }
    
    void rollback() {
	if (!usesmap) {
	    return;
	}
	if (incoming_edges != null) {
	    for (int i = 0; i < incoming_edges.length; i++) {
		Edge x = incoming_edges[i];
		if (x != null) {
		    x.rollback();
		}
	    }
	}
	if (outgoing_edges != null) {
	    for (int i = 0; i < outgoing_edges.length; i++) {
		Edge x = outgoing_edges[i];
		if (x != null) {
		    x.rollback();
		}
	    }
	}
    }
    
    void closeEdges() throws IOException {
	if (!usesmap) {
	    return;
	}
	if (incoming_edges != null) {
	    for (int i = 0; i < incoming_edges.length; i++) {
		Edge x = incoming_edges[i];
		if (x != null) {
		    x.close();
		}
	    }
	}
	if (outgoing_edges != null) {
	    for (int i = 0; i < outgoing_edges.length; i++) {
		Edge x = outgoing_edges[i];
		if (x != null) {
		    x.close();
		}
	    }
	}
    }
    
    /**
     * @return number of edges
     */
    int numEdges() {
    	return (numIncoming() + numOutgoing());
    }

    /**
     * Return number of incoming edges, in total
     * 
     * @return total number of incoming edges
     */
    int numIncoming() {
	int num = 0;
	// Needs graph to be set (see restoreVolatile), and the edge arrays must hold
	// graph.num_edge_types slots.
	for (int i=0 ; i< graph.num_edge_types ; i++) {
	    if (incoming_edges == null || incoming_edges[i] == null) {
		continue;
	    }
	    num += incoming_edges[i].size();
	}
	return num;
    }

    /**
     * Return number of outgoing edges, in total
     * 
     * @return total number of outgoing edges
     */
    int numOutgoing() {
	int num = 0;	
	for (int i=0; i< graph.num_edge_types; i++) {
	    if (outgoing_edges == null || outgoing_edges[i] == null) {
		continue;
	    }
	    num += outgoing_edges[i].size();
	}
	return num;
    }

    /**
     * Add an edge to the target, on both ends. Marks both objects dirty.
     * @return false if the edge already existed on both ends
     */
    boolean addEdge(DependObject target, int edge_type)
	    throws ODGFatalException {

	boolean add_outgoing = false;
	boolean add_incoming = false;

	// Each end is checked on its own, so an edge held on only one side gets the missing side
	// added. The method returns false only when both sides already hold the edge.
	if (!outgoingContains(target, edge_type)) {
	    add_outgoing = true;
	}
	if (!target.incomingContains(this, edge_type)) {
	    add_incoming = true;
	}

	if (!(add_outgoing || add_incoming)) {
	    return false;
	}

	if (add_outgoing) {
	    addOutgoing(target, edge_type);
	}
	if (add_incoming) {
	    target.addIncoming(this, edge_type);
	}
	// Both objects are marked dirty whenever either side changed.
	target.markDirty();
	markDirty();
	return true;			
    }

    /**
     * @param target
     * @param edge_type
     * @return true if the outgoing edges of edge_type contain target
     */
    boolean outgoingContains(DependObject target, int edge_type)
	    throws ODGFatalException {
	Edge edges = null;
	if (outgoing_edges != null && (edges = outgoing_edges[edge_type]) != null) {
	    return edges.containsKey(target.key);
	}
	return false;
    }

    /**
     * @param target
     * @param edge_type
     * @return true if the incoming edges of edge_type contain target
     */
    private boolean incomingContains(DependObject target, int edge_type)
	    throws ODGFatalException {
	Edge edges = null;
	if (incoming_edges != null && (edges = incoming_edges[edge_type]) != null) {
	    return edges.containsKey(target.key);
	}
	return false;
    }

    /**
     * @param target
     * @param edge_type
     */
    void addOutgoing(DependObject target, int edge_type)
	    throws ODGFatalException {
	if (outgoing_edges == null) {
	    outgoing_edges = new Edge[graph.num_edge_types];
	}
	Edge edge = outgoing_edges[edge_type];
	if (edge == null) {
	    edge = new EdgeArray(threshold);
	    outgoing_edges[edge_type] = edge;
	}
	// Example with threshold 4: the first four keys go into the array. On the fifth add the size
	// is already 4, so the array is converted to a map before the put.
	if (edge.isArray() && edge.size() >= threshold) {
	    edge = new EdgeMap(this, (EdgeArray) edge, edge_type, "outgoing"); // convert!
	    outgoing_edges[edge_type] = edge;
	}
	edge.put(target.key);
    }

    /**
     * @param target
     * @param edge_type
     */
    void addIncoming(DependObject target, int edge_type)
	    throws ODGFatalException {
	if (incoming_edges == null) {
	    incoming_edges = new Edge[graph.num_edge_types];
	}
	Edge edge = incoming_edges[edge_type];
	if (edge == null) {
	    edge = new EdgeArray(threshold);
	    incoming_edges[edge_type] = edge;
	}
	if (edge.isArray() && edge.size() >= threshold) {
	    edge = new EdgeMap(this, (EdgeArray) edge, edge_type, "incoming"); // convert!
	    incoming_edges[edge_type] = edge;
	}
	edge.put(target.key);
    }

    /**
     * internal delete interface. With cleanup, objects left without edges
     * are deleted from the graph.
     */
    boolean deleteEdge(DependObject target, int edge_type, boolean cleanup)
	    throws ODGFatalException, NoSuchObjectException {

	// With no outgoing edges here and no incoming edges on the target, this returns false at once.
	if (outgoing_edges == null && target.incoming_edges == null) {
	    return false;
	}

	boolean outgoing = outgoingContains(target, edge_type);
	boolean incoming = target.incomingContains(this, edge_type);

	if (!(outgoing || incoming)) {
	    graph.log("**** bypassing deleteEdge " + target.toString()
		    + " ****");
	    return false;
	}

	if (outgoing) {
	    deleteOutgoing(target, edge_type);
	}
	if (incoming) {
	    target.deleteIncoming(this, edge_type);
	}
	target.markDirty();
	markDirty();
	// With cleanup, either endpoint left with no edges of any type or direction is removed from
	// the graph, this object first.
	if (cleanup) {
	    if (numEdges() == 0) { // if no more, then delete the palce holder
		// object
		graph.deleteObject(getKey(), true, true);
	    }
	    if (target.numEdges() == 0) { // if no more, then delete the
		// placeholder object
		graph.deleteObject(target.getKey(), true, true);
	    }
	}
	return true;
    }

    /**
     * internal delete interface, removes all edges of this object
     */
    void deleteAllEdges(boolean cleanup) throws ODGFatalException,
	    NoSuchObjectException {		
	// to avoid a concurrrentmodificationexception, needs to make a copy
	// of the map
	
	int num_edge_types = graph.num_edge_types;
	DependObject[] targets;
	
	// first clean up the outgoing edges 
	if (outgoing_edges!=null) {
	    for (int type=0 ; type<num_edge_types ; type++) {
		if ((targets = edgeToObject(outgoing_edges, type)) != null) {
		    for (int i = 0; i < targets.length; i++) {
			deleteEdge(targets[i], type, cleanup);
		    }
		    targets = null;
		}
	    }
	}
		
	// Incoming edges are removed from the predecessor's side, so each call runs deleteEdge with
	// the predecessor as the source.
	if (incoming_edges!=null) {
	    for (int type=0 ; type<num_edge_types; type++) {
		if ((targets = edgeToObject(incoming_edges, type)) != null) {
		    for (int i = 0; i < targets.length; i++) {
			targets[i].deleteEdge(this, type, cleanup);
		    }
		    targets = null;
		}
	    }
	}
    }

    /*
     * Looks up a target in the outgoing edges
     */
    boolean lookupEdge(DependObject target, int edge_type)
	    throws ODGFatalException {
	return outgoingContains(target, edge_type);
    }

    // converts the list of edges to an object array, resolving them to
    // DependObject instances
    // Throws if an instance cannot be resolved
    final DependObject[] edgeToObject(Edge[] dep, int edge_type)
	    throws ODGFatalException {	
	DependObject[] objects = null;
	Edge targets;
	// Returns null rather than an empty array when there are no edges of this type.
	if (dep == null || (targets = dep[edge_type]) == null) {
	    return objects;
	}
	objects = new DependObject[targets.size()];
	int i = 0;
	StringHashKey key;
	for (Iterator it=targets.iterator(); it.hasNext();) { 
	    key = (StringHashKey) it.next();
	    objects[i] = (DependObject) graph.find(key);
	    // Every key must resolve in the graph. A missing object throws instead of leaving a null
	    // entry.
	    if (objects[i] == null) {
		throw new ODGFatalException("edgeToObject: Cannot find object"
			+ key);
	    }
	    i++;
	}
	return objects;
    }

    /*
     * Return the outgoing edges as an iterator, or null if there are none.
     */
    final Iterator outgoingEdgeIterator(int edge_type) {
	if (outgoing_edges!=null && 
		outgoing_edges[edge_type]!=null) {
	    return outgoing_edges[edge_type].iterator();
	}
	return null;
    }

    // converts the edges to an array of strings
    final String[] edgeToStrings(Edge[] dep, int edge_type) {
	String[] objects = null;
	Edge targets;
	if (dep == null || (targets = dep[edge_type]) == null) {			
	    return objects;
	}
	objects = new String[targets.size()];
	int i = 0;
	for (Iterator it=targets.iterator(); it.hasNext(); ) {
	    objects[i++] = it.next().toString();
	}
	return objects;
    }

    /**
     * Return successor objects
     * 
     * @param edge_type
     * @return array of successor objects
     * @throws ODGFatalException
     */
    final DependObject[] getSuccessorObjects(int edge_type)
	    throws ODGFatalException {
	return edgeToObject(outgoing_edges, edge_type);
    }

    /**
     * Return predecessor objects
     * 
     * @param edge_type
     * @return array of predecessor objects
     * @throws ODGFatalException
     */
    final DependObject[] getPredecessorObjects(int edge_type)
	    throws ODGFatalException {
	return edgeToObject(incoming_edges, edge_type);
    }

    // return the number of predecessor objects for the specified edge type
    final int getPredecessorEdgeCount(int edge_type) {
	if (incoming_edges == null) {
	    return 0;
	}
	Edge list = null;
	if ((list = incoming_edges[edge_type]) == null) {
	    return 0;
	}
	return list.size();
    }

    // return the number of successor objects for the specified edge type
    final int getSuccessorEdgeCount(int edge_type) {
	if (outgoing_edges == null) {
	    return 0;
	}
	Edge list = null;
	if ((list = outgoing_edges[edge_type]) == null) {
	    return 0;
	}
	return list.size();
    }

    /**
     * @param edge_type
     * @return the successor keys as strings
     */
    final String[] getSuccessors(int edge_type) {
	return edgeToStrings(outgoing_edges, edge_type);
    }

    /**
     * @param edge_type
     * @return the predecessor keys as strings
     */
    final String[] getPredecessors(int edge_type) {
	return edgeToStrings(incoming_edges, edge_type);
    }

    /**
     * @param out
     */
    public void print(PrintWriter out) {
	// The output starts with "!Key <key> <id> <in> <out>". Then, for each edge type that has
	// edges, come "!Outgoing" and "!Incoming" lines with the type index, the count and the keys.
	out.println("!Key " + key.toString() + " " + id + " " + numIncoming()
		+ " " + numOutgoing());
	Edge targets;
	for (int i=0; i<graph.num_edge_types; i++) {
	    if (outgoing_edges != null && (targets = outgoing_edges[i]) != null) {
		out.print("!Outgoing " + i + " "
			+ targets.size());
		for (Iterator it=targets.iterator();it.hasNext();) {
		    out.print(" " + it.next().toString());
		}
		out.println("");
	    }
	    if (incoming_edges != null && (targets = incoming_edges[i]) != null) {
		out.print("!Incoming " + i + " "
			+ targets.size());
		for (Iterator it = targets.iterator();it.hasNext();) {
		    out.print(" " + it.next().toString());
		}
		out.println("");
	    }
	}
    }
    
    boolean snapshot() throws ODGFatalException {
	
	// first, if there are no edges, then just copy the dependobject
	// if there are edges, then work them out
	if (numEdges()==0) {
	    graph.sessionAddObject(this);
	    return true;
	} 
	
	for (int i=0; i<graph.num_edge_types; i++) {
	    Edge targets;
	    if (outgoing_edges != null && (targets = outgoing_edges[i]) != null) {
		for (Iterator it = targets.iterator(); it.hasNext(); ) {
		    try {
			graph.sessionAddEdge(key.toString(), it.next().toString(), i, true);
		    } catch (InvalidEdgeException e) {
			// An InvalidEdgeException here is reported as an ODGFatalException.
			throw new ODGFatalException("Internal error: invalid edge(" + 
				i + ") in snapshot()");
		    }
		}
	    }
	}
	return true;
    }

    /**
     * Deletes an outgoing edge at edge_type
     */
    private void deleteOutgoing(DependObject target, int edge_type) {
	// The caller must ensure that the array and the slot exist. deleteEdge calls this only after
	// outgoingContains() returned true.
	Edge targets = outgoing_edges[edge_type];
	targets.remove(target.key);
	// Emptied slots, and a fully empty array, are set back to null. Null then means no edges
	// everywhere else, and the next add reallocates.
	if (targets.size()==0) {
	    outgoing_edges[edge_type] = null;
	}
	// now scan list looking for all nulls
	boolean empty = true;
	for (int i=0; i<graph.num_edge_types; i++) {
	    if (outgoing_edges[i] != null) {
		empty = false;
		break;
	    }
	}
	if (empty) {
	    outgoing_edges = null;
	}
    }

    
    private void deleteIncoming(DependObject target, int edge_type) {
	// Same rules as deleteOutgoing, applied to the incoming side.
	Edge targets = incoming_edges[edge_type];
	targets.remove(target.key);
	if (targets.size()==0) {
	    incoming_edges[edge_type] = null;
	}
	// now scan list looking for all nulls
	boolean empty = true;
	for (int i=0 ; i< graph.num_edge_types; i++) {
	    if (incoming_edges[i] != null) {
		empty = false;
		break;
	    }
	}
	if (empty) {
	    incoming_edges = null;
	}
    }

    /**
     * graph is transient, so this must run after deserialization before anything reads
     * graph.num_edge_types. The graph is also passed on to each edge container.
     */
    void restoreVolatile(ODG g) throws ODGFatalException {
	graph=g;
	if (incoming_edges != null) {
	    for (int i = 0; i < incoming_edges.length; i++) {
		if (incoming_edges[i] != null) {
		    incoming_edges[i].restoreVolatile(g);
		}
	    }
	}
	if (outgoing_edges != null) {
	    for (int i = 0; i < outgoing_edges.length; i++) {
		if (outgoing_edges[i] != null) {
		   outgoing_edges[i].restoreVolatile(g);
		}
	    }
	}
    }
}
