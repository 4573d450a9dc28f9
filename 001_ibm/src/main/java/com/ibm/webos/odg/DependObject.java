package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;

/**
  * An object in the object dependency graph.
  *
  * This class represents the main object of interest -- a vertex in the
  * object dependency graph.
  */
final
class DependObject
implements Serializable
{
	// The key is the name of the object.
	private StringHashKey key;

	// This is an array used to store incoming edges. The index of the array is
	// an edge type. There may be a null at this location if there are no
	// edges of that type coming in. The Edge object is either an array or a
	// map, depending on how many edges were found.
	private Edge[] incoming_edges;

	// Same thing for outgoing edges.
	private Edge[] outgoing_edges;

	// The graph to which I belong.
	transient ODG graph;
	
	// My counterpart in the build graph.
	transient BuildObject build_object;

	// Set when edges to or from this object change.
	private transient boolean dirty;

	// An array of edges won't hold too many elements before it's too slow.
	// The actual value is kept in the ODG that this object belongs to.
	private int threshold;

	// If edges for this node use an array the value here is false, else it
	// is true.
	boolean usesmap = false;

	// An id number obtained from the graph when this object is created.
	long id;

	// Return the key as a string.
	public final
	String getKey()
	{
		return key.toString();
	}

	// Return the key as a StringHashKey.
	StringHashKey getTrueKey()
	{
		return key;
	}

	void markDirty()
	{
		dirty =	true;
	}

	void markClean()
	{
		dirty =	false;
	}

	boolean isDirty()
	{
		return dirty;
	}

	//------------------------------------------------------------

	public final
	String toString()
	{
		return key.toString();
	}

	public final
	boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		return key.equals(obj.toString());
	}

	boolean hasEdges()
	{
		if (numEdges() > 0) return true;
		return false;
	}

	public
	int hashCode()
	{
		return key.hashCode();
	}

	//------------------------------------------------------------

	int get_threshold()
	{
		return threshold;
	}

	boolean usesMap()
	{
		return usesmap;
	}

	/**
	 * Returns at once unless usesmap is set; only map-backed edges are rolled back.
	 */
	void rollback()
	{
		if (!usesmap) {
			return;
		}

		if (incoming_edges != null) {
			for (int i=0; i<incoming_edges.length; i++) {
				Edge edge = incoming_edges[i];
				if (edge != null) {
					edge.rollback();
				}
			}
		}
		
		if (outgoing_edges != null) {
			for (int i=0; i<outgoing_edges.length; i++) {
				Edge edge = outgoing_edges[i];
				if (edge != null) {
					edge.rollback();
				}
			}
		}
	}

	// Close the edges; only needed when maps are in use.
	void closeEdges()
	throws IOException
	{
		if (!usesmap) {
			return;
		}

		if (incoming_edges != null) {
			for (int i=0; i<incoming_edges.length; i++) {
				Edge edge = incoming_edges[i];
				if (edge != null) {
					edge.close();
				}
			}
		}
		
		if (outgoing_edges != null) {
			for (int i=0; i<outgoing_edges.length; i++) {
				Edge edge = outgoing_edges[i];
				if (edge != null) {
					edge.close();
				}
			}
		}
	}

	//------------------------------------------------------------
	// Start of methods that manipulate edges.

	// Return the number of edges of my own.
	int numEdges()
	{
		return numIncoming() + numOutgoing();
	}

	// Return the number of incoming edges.
	int numIncoming()
	{
		int num_edges = 0;
		// graph is transient. After deserialization restoreVolatile() must run before counting, or
		// this dereferences null.
		for (int i=0; i<graph.num_edge_types; i++) {
			if (incoming_edges != null && incoming_edges[i] != null) {
				num_edges += incoming_edges[i].size();
			}
		}
		return num_edges;
	}

	int numOutgoing()
	{
		int num_edges = 0;
		for (int i=0; i<graph.num_edge_types; i++) {
			if (outgoing_edges != null && outgoing_edges[i] != null) {
				num_edges += outgoing_edges[i].size();
			}
		}
		return num_edges;
	}

	/**
	 * Each edge is stored twice: in this object's outgoing slot and in the target's incoming slot.
	 * The two sides are checked separately so that a half-recorded edge gets completed. Returns
	 * false only when both sides already hold it.
	 */
	boolean addEdge(DependObject obj, int edge_type)
	throws ODGFatalException
	{
		// Make sure that it isn't there already.
		boolean addOut = !outgoingContains(obj, edge_type);
		boolean addIn = !obj.incomingContains(this, edge_type);
		if (!addOut && !addIn) {
			return false;
		}

		if (addOut) {
			addOutgoing(obj, edge_type);
		}
		if (addIn) {
			obj.addIncoming(this, edge_type);
		}

		// Mark the 'to' object.
		obj.markDirty();
		
		// Mark myself since I point at it.
		this.markDirty();
		
		return true;
	}

	boolean outgoingContains(DependObject obj, int edge_type)
	throws ODGFatalException
	{
		if (outgoing_edges != null) {
			// edge_type must be below graph.num_edge_types, the length of this array.
			Edge edge = outgoing_edges[edge_type];
			if (edge == null) {
				return false;
			}
			return edge.containsKey(obj.key);
		}
		return false;
	}


	private boolean incomingContains(DependObject obj, int edge_type)
	throws ODGFatalException
	{
		if (incoming_edges != null) {
			Edge edge = incoming_edges[edge_type];
			if (edge == null) {
				return false;
			}
			return edge.containsKey(obj.key);
		}
		return false;
	}

	// Add an outgoing edge.
	void
	addOutgoing(DependObject obj, int edge_type)
	throws ODGFatalException
	{
		// Create array of edge vectors if necessary.
		if (outgoing_edges == null) {
			outgoing_edges = new Edge[graph.num_edge_types];
		}

		// Create the one for this type if necessary.
		Edge vec = outgoing_edges[edge_type];
		if (vec == null) {
			// The array's capacity equals the threshold. The check below turns it into a map
			// before put() would write past the end.
			vec = new EdgeArray(threshold);
			outgoing_edges[edge_type] = vec;
		}

		// Use a map if we've reached the threshold.
		if (vec.isArray() && vec.size() >= threshold) {
			// Conversion happens before adding. With threshold 4 the array holds four keys, and
			// the fifth add moves them into an EdgeMap. With threshold 0 even the first add goes
			// to a map.
			vec = new EdgeMap(this, (EdgeArray) vec, edge_type,
				"outgoing");
			outgoing_edges[edge_type] = vec;
		}

		// Add it.
		vec.put(obj.key);
	}

	void addIncoming(DependObject obj, int edge_type)
	throws ODGFatalException
	{
		// Create array of edge vectors if necessary.
		if (incoming_edges == null) {
			incoming_edges = new Edge[graph.num_edge_types];
		}

		// Create the one for this type if necessary.
		Edge vec = incoming_edges[edge_type];
		if (vec == null) {
			vec = new EdgeArray(threshold);
			incoming_edges[edge_type] = vec;
		}

		// Use a map if we've reached the threshold.
		if (vec.isArray() && vec.size() >= threshold) {
			vec = new EdgeMap(this, (EdgeArray) vec, edge_type,
				"incoming");
			incoming_edges[edge_type] = vec;
		}

		// Add it.
		vec.put(obj.key);
	}

	boolean deleteEdge(DependObject obj, int edge_type, boolean gc)
	throws ODGFatalException, NoSuchObjectException
	{
		// With no outgoing edges here and no incoming edges on obj, this returns false at once.
		if (outgoing_edges == null && obj.incoming_edges == null) {
			return false;
		}

		// Make sure that it is there.
		boolean deleteOut = outgoingContains(obj, edge_type);
		boolean deleteIn = obj.incomingContains(this, edge_type);
		if (!deleteOut && !deleteIn) {
			graph.log("**** bypassing deleteEdge " + obj.toString() + " ****");
			return false;
		}
		
		// Delete it; remove the vector if it has become empty.
		if (deleteOut) {
			deleteOutgoing(obj, edge_type);
		}
		if (deleteIn) {
			obj.deleteIncoming(this, edge_type);
		}

		// Mark the 'to' object.
		obj.markDirty();
		
		// Mark myself since I point at it.
		this.markDirty();

		// With garbage collection on, zap some objects with zero edges.
		if (gc) {
			// Either endpoint left with no edges is deleted from the graph, and that may be this
			// object itself.
			if (this.numEdges() == 0) {
				graph.deleteObject(this.getKey(), true, true);
			}
			if (obj.numEdges() == 0) {
				graph.deleteObject(obj.getKey(), true, true);
			}
		}
		return true;
	}

	// Remove all edges from and to the selected object.
	void deleteAllEdges(boolean gc)
	throws ODGFatalException, NoSuchObjectException
	{
		int num_edge_types = graph.num_edge_types;

		// Outgoing edges.
		if (outgoing_edges != null) {
			// edgeToObject copies the targets into a fresh array first. Each deleteEdge removes
			// entries and may set the Edge, or outgoing_edges itself, to null.
			for (int i=0; i<num_edge_types; i++) {
				DependObject[] edges =
					edgeToObject(outgoing_edges, i);
				if (edges != null) {
					for (int j=0; j<edges.length; j++) {
						this.deleteEdge(edges[j], i, gc);
					}
					edges = null;
				}
			}
		}

		// Incoming edges.
		if (incoming_edges != null) {
			for (int i=0; i<num_edge_types; i++) {
				DependObject[] edges = edgeToObject(
					incoming_edges, i);
				if (edges != null) {
					for (int j=0; j<edges.length; j++) {
						// An incoming edge belongs to the predecessor's outgoing side, so the
						// predecessor deletes it with this object as target.
						edges[j].deleteEdge(this, i, gc);
					}
					edges = null;
				}
			}
		}
	}

	boolean lookupEdge(DependObject obj, int edge_type)
	throws ODGFatalException
	{
		return outgoingContains(obj, edge_type);
	}

	// Convert Edge array to DependObject array.
	final
	DependObject[] edgeToObject(Edge[] vec, int edge_type)
	throws ODGFatalException
	{
		// Returns null, not an empty array, when there are no edges of this type. Throws if a
		// stored key no longer names an object in the graph.
		DependObject[] answer = (DependObject[]) null;
		if (vec != null) {
			Edge edgevec = vec[edge_type];
			if (edgevec != null) {
				answer = new DependObject[edgevec.size()];
				Iterator it = edgevec.iterator();
				int i = 0;
				while (it.hasNext()) {
					StringHashKey k = (StringHashKey)it.next();
					answer[i] = graph.find(k);
					if (answer[i] == null) {
						throw new ODGFatalException("edgeToObject: Cannot find object" + k);
					}
					++i;
				}
			}
		}
		
		return answer;
	}

	// Get iterator over an edge vector.
	final
	Iterator outgoingEdgeIterator(int edge_type)
	{
		// Iterates the stored StringHashKeys, not DependObjects. Returns null when there are no
		// edges of this type.
		Iterator answer = null;
		if (outgoing_edges != null) {
			Edge edgevec = outgoing_edges[edge_type];
			if (edgevec != null) {
				answer = edgevec.iterator();
			}
		}
		
		return answer;
	}

	// Convert Edge array to String array.
	final
	String[] edgeToStrings(Edge[] vec, int edge_type)
	{
		String[] answer = (String[]) null;
		if (vec != null) {
			Edge edgevec = vec[edge_type];
			if (edgevec != null) {
				answer = new String[edgevec.size()];
				Iterator it = edgevec.iterator();
				int i = 0;
				while (it.hasNext()) {
					answer[i++] = it.next().toString();
				}
			}
		}
		
		return answer;
	}

	// ---------------------------------------------------------------
	// Methods to take in an edge type and return info about it.

	final
	DependObject[] getSuccessorObjects(int edge_type)
	throws ODGFatalException
	{
		return edgeToObject(outgoing_edges, edge_type);
	}

	final
	DependObject[] getPredecessorObjects(int edge_type)
	throws ODGFatalException
	{
		return edgeToObject(incoming_edges, edge_type);
	}

	final
	int getPredecessorEdgeCount(int edge_type)
	{
		int answer = 0;
		if (incoming_edges != null) {
			Edge edgevec = incoming_edges[edge_type];
			if (edgevec != null) {
				answer = edgevec.size();
			}
		}
		return answer;
	}

	final
	int getSuccessorEdgeCount(int edge_type)
	{
		int answer = 0;
		if (outgoing_edges != null) {
			Edge edgevec = outgoing_edges[edge_type];
			if (edgevec != null) {
				answer = edgevec.size();
			}
		}
		return answer;
	}

	final
	String[] getSuccessors(int edge_type)
	{
		return edgeToStrings(outgoing_edges, edge_type);
	}

	final
	String[] getPredecessors(int edge_type)
	{
		return edgeToStrings(incoming_edges, edge_type);
	}

	//------------------------------------------------------------

	// Write an instance in a text format.
	// "!Key id numincoming numoutgoing", then the edges of each type.
	public
	void print(PrintWriter out)
	{
		// The counts are totals over all edge types. Each following line gives an edge type, its
		// count, then the keys.
		out.println("!Key " + key.toString() + " " + id + " " + this.numIncoming() + " " + this.numOutgoing());

		for (int i=0; i<graph.num_edge_types; i++) {
			if (outgoing_edges != null) {
				Edge vec = outgoing_edges[i];
				if (vec != null) {
					out.print("!Outgoing " + i + " "
						+ vec.size());
					Iterator it = vec.iterator();
					while (it.hasNext()) {
						out.print(" " + it.next().toString());
					}
					out.println("");
				}
			}
			if (incoming_edges != null) {
				Edge vec = incoming_edges[i];
				if (vec != null) {
					out.print("!Incoming " + i + " "
						+ vec.size());
					Iterator it = vec.iterator();
					while (it.hasNext()) {
						out.print(" " + it.next().toString());
					}
					out.println("");
				}
			}
		}
	}

	//------------------------------------------------------------

	// Put my edges into an ODG session.
	boolean snapshot()
	throws ODGFatalException
	{
		if (this.numEdges() == 0) {
			// No edges? Record this object alone.
			graph.sessionAddObject(this);
			return true;
		}

		// Only outgoing edges are recorded. Since addEdge stores each edge at both ends,
		// snapshotting every object records each edge once, from its source.
		for (int i=0; i<graph.num_edge_types; i++) {
			if (outgoing_edges != null) {
				Edge vec = outgoing_edges[i];
				if (vec != null) {
					Iterator it = vec.iterator();
					while (it.hasNext()) {
						try {
							graph.sessionAddEdge(
								key.toString(),
								it.next().toString(),
								i, true);
						}
						catch (InvalidEdgeException e) {
							// Stored edges are not supposed to be
							// invalid!
							throw new ODGFatalException("Internal error: invalid edge(" + i + ") in snapshot()");
						}
					}
				}
			}
		}
		return true;
	}

	//---------------------------------------------------------------------

	// Assumes the vector exists.
	private
	void deleteOutgoing(DependObject obj, int edge_type)
	{
		Edge vec = outgoing_edges[edge_type];
		vec.remove(obj.key);

		// Take out the Edge if it has become empty.
		if (vec.size() == 0) {
			// Emptied slots, and an array with every slot empty, are reset to null. The
			// containment checks and counts then see "no edges" exactly as for a new object.
			outgoing_edges[edge_type] = null;
		}
	
		// And take out the container if this was the only edge.
		boolean answer = true;
		for (int i=0; i<graph.num_edge_types; i++) {
			if (outgoing_edges[i] != null) {
				answer = false;
				break;
			}
		}

		if (answer) {
			outgoing_edges = null;
		}
	}

	// Assumes the Edge exists.
	private
	void deleteIncoming(DependObject obj, int edge_type)
	{
		Edge vec = incoming_edges[edge_type];
		vec.remove(obj.key);

		// Take out the Edge if it has become empty.
		if (vec.size() == 0) {
			incoming_edges[edge_type] = null;
		}
	
		// And take out the container if this was the only edge.
		boolean answer = true;
		for (int i=0; i<graph.num_edge_types; i++) {
			if (incoming_edges[i] != null) {
				answer = false;
				break;
			}
		}

		if (answer) {
			incoming_edges = null;
		}
	}

	//End of methods that manipulate edges.
	//------------------------------------------------------------

	// constructor
	DependObject(String k, ODG g)
	{
		key = new StringHashKey(k);
		graph = g;
		incoming_edges = null;
		outgoing_edges = null;
		build_object = null;
		// id and threshold are fixed from the graph at creation. A later change to the graph's
		// threshold does not affect existing objects.
		id = g.get_next_dependobject_id();
		threshold = g.get_dependobject_threshold();
	}

	// Restore the volatile graph field here and in all edges.
	void restoreVolatile(ODG g)
	throws ODGFatalException
	{
		// Must run after deserialization and before any method that reads graph, such as
		// numEdges() or addOutgoing().
		graph = g;

		if (incoming_edges != null) {
			for (int i=0; i<incoming_edges.length; i++) {
				if (incoming_edges[i] != null) {
					incoming_edges[i].restoreVolatile(g);
				}
			}
		}

		if (outgoing_edges != null) {
			for (int i=0; i<outgoing_edges.length; i++) {
				if (outgoing_edges[i] != null) {
					outgoing_edges[i].restoreVolatile(g);
				}
			}
		}
	}
}
