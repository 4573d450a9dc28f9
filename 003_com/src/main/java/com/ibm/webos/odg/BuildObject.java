package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Build objects hold the per-object data computed while traversing a graph:
 * traversal mark, depth, topological number and edge counts.
 */
public class BuildObject implements Comparable, Serializable {
    // mark values for state
    static final int NOMARK = 0;
    static final int UNASSIGNED =1 ; // visited, but being worked on
    static final int ASSIGNED = 2; // graph completed
    static final int CYCLE = 3; 

    /**
     * Every object starts unvisited. Only the mark methods change the state, and a mark stays set
     * until clearMark() is called.
     */
    private int state = NOMARK;
    
    /**
     * Reports whether the object has been visited. 
     * @return true if the object is in any non-NOMARK state
     */
    boolean visited() {
	return state!=NOMARK;
    }
    
    /**
     * @return true if the object is the current path of traversal
     */
    boolean unassigned() {
	return state==UNASSIGNED;
    }
    
    /**
     * @return true if the object has been assigned a number
     */
    boolean assigned() {
	return state==ASSIGNED;
    }
    
    /**
     * @return true if the the object participates in a cycle
     */
    boolean cycle() {
	return state==CYCLE;
    }

    /**
     * @return the state of the object
     */
    int getMark() {
	return state;
    }

    /**
     * Mark the object NOMARK
     */
    void clearMark() {
	state = NOMARK;
    }

    /**
     * Mark the object CYCLE
     */
    void markCycle() {
	state = CYCLE;
    }

    /**
     * Mark the object ASSIGNED
     */
    void markAssigned() {
	state = ASSIGNED;
    }

    /**
     * Mark the object UNASSIGNED. This state means that the object is being
     * traversed.
     */
    void markUnassigned() {
	state = UNASSIGNED;
    }
    
    /**
     * Increment the scratch space used to count the predecessors during
     * processing.
     */
    void incrementPredecessorCount() {
	predecessor_count++;
    }

    /**
     * Increment the scratch space used to count the successors during
     * processing.
     */
    void incrementSuccessorCount() {
	successor_count++;
    }
    
    /**
     * Set the depth of this build object, if larger than the current one
     * @param x the new depth
     */
    void setDepth(int x) {
	// Depth only grows. setDepth(3) followed by setDepth(1) leaves 3, so the largest value passed
	// in wins whatever the call order.
	if (x > depth) {
	    depth = x;
	}
    }

    /**
     * Get the depth of this build object
     * @return the depth
     */
    int getDepth() {
	return depth;
    }
        
    // Scratch space used for computation
    private int depth = 0;	// Length of the longest path beginning at
				// this object;
    				
    private int topological_number = 0;
    private int predecessor_count = 0;
    private int successor_count = 0;

    private HashMap successors = null;
    private StringHashKey key = null;

    
    /**
     * @return key in string form
     */
    public String toString() {
	// The key is null after the no-argument constructor until init() or setDependObject() sets it.
	if (key==null) {
	    return null;
	}
	return key.toString();
    }

    /**
     * @return return the StringHashKey
     */
    public StringHashKey getKey() {
	return key;
    } 

    /**
     * @return ordering of graph
     */
    public int getTopologicalNumber() {
	return topological_number;
    }
    
    /**
     * @return the number of predecessors
     */
    public int getPredecessorCount() {
	return predecessor_count;
    }    

    /**
     * Method for setting the predecessor count.
     * 
     * @param predecessor_count the predecessor count
     */
    public void setPredecessorCount(int predecessor_count) {
	this.predecessor_count = predecessor_count;
    }

    /**
     * @return number of successors
     */
    public int getSuccessorCount() {
	return successor_count;
    }
    
    /**
     * @return the successors salted away in the map, or null if none
     */
    public Collection getSuccessors() {
	if (successors == null) {
	    return null;
	}
	return successors.values();
    }
    
    /**
     * @param bo the next successor object
     */
    void saveSuccessor(BuildObject bo) {
	if (successors == null) {
	    successors = new HashMap(30);
	}
	// Successors are stored by key, so saving the same key again replaces the entry. The successor
	// count still goes up on every call.
	successors.put(bo.getKey(), bo);
	incrementSuccessorCount();

    }

    public void print() {
	// This needs a key. With the no-argument constructor and no init(), it throws
	// NullPointerException.
	System.out.println("CO: Object = " + key.toString());
	System.out.println("CO: topnum = " + topological_number);
	System.out.println("CO: predecessor_count = " + predecessor_count);
	System.out.println("CO: successor_count = " + successor_count);
	System.out.println("CO: depth = " + depth);
	Iterator i;
	BuildObject tmp;
	System.out.print("CO: successors: ");
	if (successors != null) {
	    i = successors.values().iterator();
	    while (i.hasNext()) {
		tmp = (BuildObject) i.next();
		System.out.print(" " + tmp.getKey().toString());
	    }
	}
	System.out.print("\n");
    }
    
    /**
     * Comparison method for use with the Collections API.
     * @param o build object to compare with
     * @return 1 if this CO > o, 0 if equals, -1 if less than
     */
    public final int compareTo(Object o) {
	// Order depends on the topological number alone, so objects with different keys but equal
	// numbers compare as 0. An argument that is not a BuildObject throws ClassCastException.
	BuildObject bo= (BuildObject) o;
	if (topological_number < bo.topological_number) {
	    return -1;
	} else if (topological_number > bo.topological_number) {
	    return 1;
	}
	return 0;
    }

    protected BuildObject() {
    }

    protected BuildObject(String key, int topological_number) {
	init(key, topological_number);
    }
    
    protected void init(String key, int topological_number) {	
	this.key = new StringHashKey(key);
	this.topological_number = topological_number;
    }
    
    void setTopoNum(int val) {
	topological_number = val;
    }
    
    // Volatile fields associated with the BuildObject
    private transient ODG graph;
    private transient DependObject depend_object;
    
    /**
     * Associates this BuildObject with a DependObject, taking over its graph
     * and key.
     * 
     * @param dob the DependObject associated with this BuildObject
     */
    void setDependObject(DependObject dob) {
	depend_object = dob;
	// Takes over the graph and the same key instance as the DependObject, and links that object
	// back to this one.
	graph = dob.graph;
	depend_object.build_object = this;
	key = dob.getTrueKey();
    }   
    
    /**
     * @param g the graph this object belongs to
     */
    void setODG(ODG g) {
	graph = g;
    }
    
    /**
     * Method for making sure the dob is there if it was not restored already.
     * @throws ODGFatalException
     */
    void restoreDependObject() throws ODGFatalException {
	// Both fields are transient, so depend_object is null after deserialization. It is looked up
	// by key only once a graph is set, and it is kept after that.
	if (graph !=null && depend_object==null) {
	    depend_object = graph.find(key);
	}
    }
    
    DependObject getDependObject() throws ODGFatalException {
        restoreDependObject();
        return depend_object;
    }
    
    Iterator outgoingEdgeIterator(int edge_type) throws ODGFatalException {
	    restoreDependObject();
	    // This is null when there is no graph, when the key is not found, or when the object has
	    // no outgoing edges of this type.
	    if (depend_object == null) {
	        return null;
	    }
	    return depend_object.outgoingEdgeIterator(edge_type);
    }
    

}
