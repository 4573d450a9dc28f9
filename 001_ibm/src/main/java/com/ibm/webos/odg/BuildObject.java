/*
 * Represents one vertex of a build graph that is linked to a DependObject from the dependency
 * graph. The vertex keeps its successors in a map keyed by StringHashKey, along with edge
 * counters, a depth, a topological number and a traversal mark. compareTo orders vertices by
 * topological number. The graph and DependObject links are transient, so after deserialization
 * they are looked up again on demand through graph.find(key); that lookup needs a graph set by
 * setODG or setDependObject first.
 */
package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public
class BuildObject      
implements Serializable,
	Comparable
{
	// The graph that owns me.
	private transient ODG graph;

	// The object I represent.
	private transient DependObject depend_object;

	// Objects I point to.
	private HashMap successors;

	// --- A private key to lookup in a hashtable. ---
	private StringHashKey key;

	// --- How many edges I have. ---
	private int predecessor_count;

	/**
	 * Raised by each saveSuccessor call, even one whose key is already in the map.
	 */
	private int successor_count;

	/**
	 * Starts at zero, so setDepth with zero or a negative value leaves it unchanged.
	 */
	private int depth;

	// --- A number suggesting a good processing order. ---
	private int topological_number;

	// --- A mark stored on a vertex during traversal. ---
	private int state;
	/**
	 * Only one mark is held at a time; any value other than NOMARK makes visited() true.
	 */
	static final int NOMARK = 0;
	static final int UNASSIGNED = 1;
	static final int ASSIGNED = 2;
	static final int CYCLE = 3;

	boolean visited()
	{
		if (state != NOMARK) {
			// --- 1 or above implies marked. ---
			return true;
		}
		return false;
	}

	boolean unassigned()
	{
		if (state == UNASSIGNED) {
			return true;
		}
		return false;
	}

	boolean assigned()
	{
		if (state == ASSIGNED) {
			return true;
		}
		return false;
	}

	boolean cycle()
	{
		if (state == CYCLE) {
			return true;
		}
		return false;
	}

	int getMark()
	{
		return state;
	}

	void clearMark()
	{
		state = NOMARK;
	}

	void markCycle()
	{
		state = CYCLE;
	}

	void markAssigned()
	{
		state = ASSIGNED;
	}

	void markUnassigned()
	{
		state = UNASSIGNED;
	}

	void incrementPredecessorCount()
	{
		predecessor_count++;
	}

	void incrementSuccessorCount()
	{
		successor_count++;
	}

	// Only ever increases the depth.
	void setDepth(int d)
	{
		if (d > depth) {
			depth = d;
		}
	}

	int getDepth()
	{
		return depth;
	}

	// Convert this to a string.
	public
	String toString()
	{
		// Key is null until init or setDependObject runs.
		if (key == null) {
			return null;
		}
		return key.toString();
	}

	// Return the key to lookup in a hashtable.
	public
	StringHashKey getKey()
	{
		return key;
	}

	public
	int getTopologicalNumber()
	{
		return topological_number;
	}

	public
	int getPredecessorCount()
	{
		return predecessor_count;
	}

	public
	void setPredecessorCount(int count)
	{
		predecessor_count = count;
	}

	public
	int getSuccessorCount()
	{
		return successor_count;
	}

	public
	Collection getSuccessors()
	{
		// Returns null, not an empty collection, until a successor has been saved.
		if (successors == null) {
			return null;
		}
		return successors.values();
	}

	void saveSuccessor(BuildObject successor)
	{
		if (successors == null) {
			successors = new HashMap(30);
		}
		// Keyed by the successor's key, so saving the same key again replaces the entry.
		successors.put(successor.getKey(), successor);
		incrementSuccessorCount();
	}

	public
	void print()
	{
		System.out.println("CO: Object = " + key.toString());
		System.out.println("CO: topnum = " + topological_number);
		System.out.println("CO: predecessor_count = " + predecessor_count);
		System.out.println("CO: successor_count = " + successor_count);
		System.out.println("CO: depth = " + depth);
		System.out.print("CO: successors: ");
		if (successors != null) {
			Iterator iter = successors.values().iterator();
			while (iter.hasNext()) {
				BuildObject bobj = (BuildObject) iter.next();
				System.out.print(" " + bobj.getKey().toString());
			}
		}
		System.out.print("\n");
	}

	// For sorting by topological number.
	public
	final int compareTo(Object o)
	{
		// Ascending by topological number, so 2 against 5 gives -1; a non-BuildObject argument
		// throws ClassCastException.
		BuildObject bo = (BuildObject) o;
		if (topological_number < bo.topological_number) {
			return -1;
		}
		else if (topological_number > bo.topological_number) {
			return 1;
		}
		return 0;
	}

	// --- constructor without initialization. ---
	protected
	BuildObject()
	{
	}

	// --- constructor for normal creation. ---
	protected
	BuildObject(String obj, int topnum)
	{
		init(obj, topnum);
	}

	protected
	void init(String obj, int topnum)
	{
		key = new StringHashKey(obj);
		topological_number = topnum;
	}

	void setTopoNum(int topnum)
	{
		topological_number = topnum;
	}

	void setDependObject(DependObject obj)
	{
		depend_object = obj;
		// Links both sides to each other and takes the key from the DependObject, replacing any
		// key set by init.
		graph = obj.graph;
		depend_object.build_object = this;
		key = obj.getTrueKey();	
	}

	void setODG(ODG odg)
	{
		graph = odg;
	}

	void restoreDependObject()
	throws ODGFatalException
	{
		// Looks up again only when the transient link is missing and a graph is known.
		if (graph != null && depend_object == null) {
			depend_object = graph.find(key);
		}
	}

	DependObject getDependObject()
	throws ODGFatalException
	{
		restoreDependObject();
		return depend_object;
	}

	Iterator outgoingEdgeIterator(int edge_type)
	throws ODGFatalException
	{
		restoreDependObject();
		// Null when no DependObject could be found for this key.
		if (depend_object == null) {
			return null;
		}
		return depend_object.outgoingEdgeIterator(edge_type);
	}
}
