package com.ibm.webos.odg;

import java.io.Serializable;

/*
	This class stores information relevant to an edge's type.

	<p>
	The edge name is specified via a string (a word actually),
	and the edge information is maintained as an integer.
	The ODG uses this mapping internally to view all edges as
	integers, and programmers using the ODG can reference edges
	via edge name strings.	 
*/
class EdgeType implements java.io.Serializable { 

	// map indices to edge names --so mapping is from 
	// edge number (int) to edge name (string)
	String[] edges; 

	/**
	 * The array index is the edge number.
	 */
	EdgeType(String[] edges) {
		this.edges= edges;
	}

	int size() {
		return edges.length;
	}

	boolean containsKey(String key) {
		for (int i=0; i<edges.length; i++)
			if (edges[i].equals(key))
				return true;
		return false;
	}

	boolean containsValue(int i) {
		return (i>=0)&&(i<edges.length);
	}

	/**
	 * Returns the first index whose name matches.
	 */
	int getEdgeNum(String key) throws InvalidEdgeException {
		for (int i=0; i<edges.length; i++)
			if (edges[i].equals(key))
				return i;
		throw new InvalidEdgeException("Invalid edge name",key);
	}

	String getEdgeName(int key) throws InvalidEdgeException {
		if ((key<0) || (key>=edges.length))
                        throw new InvalidEdgeException("Invalid edge number "+key);
		return edges[key];
	}

	/**
	 * Example: {"a","b"} gives " a[0] b[1]".
	 */
	public String toString() {
		String result="";
		for (int i=0;i<edges.length;i++) {
			result+=" "+edges[i]+"["+i+"]";
		}
		return result;
	}
}
