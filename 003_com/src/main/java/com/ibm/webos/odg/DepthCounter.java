/*
 * Computes the length of the longest path from a graph object along outgoing edges of one edge
 * type, by a recursive depth-first walk over DependObject successors. Each counter puts itself in
 * the shared objects map under its key. Later visits reuse its stored depth instead of walking
 * again. Each mark change is reported to the DepthAction, which clears the marks after printing.
 */
package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.util.HashMap;

class DepthCounter {
	String key;
	int depth;
	int state;
	HashMap objects;
	DepthAction action;
	
	// mark values for state
    static final int NOMARK = 0;
    static final int UNASSIGNED =1 ; // visited, but being worked on
    static final int ASSIGNED = 2; // graph completed
    static final int CYCLE = 3; 

	DepthCounter(StringHashKey key, HashMap objects, DepthAction action) {
		this.key = key.toString();
		this.objects=objects;
	    this.action=action;
		depth = 0;
		state = NOMARK;
		objects.put(key, this);
	}
	
	boolean visited() {
	return state!=NOMARK;
    }
    
    boolean unassigned() {
	return state==UNASSIGNED;
    }
    
    boolean assigned() {
	return state==ASSIGNED;
    }
    
    boolean cycle() {
	return state==CYCLE;
    }

    int getMark() {
	return state;
    }

    void clearMark() {
	state = NOMARK;
    }

    void markCycle() {
	state = CYCLE;
	action.markVisited(this);
    }

    void markAssigned() {
	state = ASSIGNED;
	action.markVisited(this);
    }

    void markUnassigned() {
	state = UNASSIGNED;
	action.markVisited(this);
    }
    
    String toPrint() {
    	return key + " " + depth;
    }
    
    /**
     * An object with no successors gets depth 0; otherwise depth is 1 plus the largest successor
     * depth, so for A to B to C, C is 0, B is 1 and A is 2.
     */
    void getDepth(ODG odg, DependObject dob, int edge_type) {
		try {			
		    DependObject[] successors = dob.getSuccessorObjects(edge_type);
		    DependObject successor;
		    DepthCounter dc;
		    int i, max=0, size;
		    
		    if (successors==null) {
		    	depth=0;
		    	size = 0;
		    } else {
				depth++; // add me to existing path
				size = successors.length;
		    }
		    // Marking before the loop lets a path that leads back here be recognised as a cycle.
		    markUnassigned();
		    for (i=0; i<size; i++) {
			successor = successors[i];
			StringHashKey sk = successor.getTrueKey();
			// A successor already in the map is not walked again; if it is still UNASSIGNED it
			// lies on the current path, so the edge closes a cycle and its partly computed depth
			// is used.
			if ((dc=(DepthCounter)objects.get(sk))==null) {
			    dc = new DepthCounter(sk, objects, action);
			    dc.getDepth(odg, successor, edge_type);
			} else if (dc.unassigned()) {
			    dc.markCycle();
			    System.out.println("Cycle detected: object " + key + 
					"embedding object " + sk.toString());
			}
			if (dc.depth>max) {
			    max = dc.depth;
			}
		    }
		    // Left marked as a cycle when a successor path led back here.
		    if (unassigned()) {
			markAssigned();
		    }
		    depth += max;
		} catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
}
