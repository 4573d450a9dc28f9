package com.ibm.webos.odg;

import com.ibm.webos.filemgr.HashtableAction;
import com.ibm.webos.filemgr.StringHashKey;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Computes and prints the depth of each object passed in by the graph
 * iteration.
 */

class DepthAction implements HashtableAction {
    
    HashMap objects; // used to contain the DepthCounter objects
    ODG odg;
    int edge_type;
    PrintWriter out;
    HashMap visited;
   
    DepthAction (HashMap map, ODG g, int edge_type, PrintWriter out) {
	objects = map;
	odg = g;
	this.edge_type = edge_type;
	this.out = out;
	visited = new HashMap();
    }
    
    void markVisited(DepthCounter dc) {
	visited.put(dc.key, dc);
    }
    
    public boolean execute(Object key, Object o) {
	try {
	    DepthCounter dc;
	    Iterator it;
	    DependObject dob = null;
	    
	    // Counters persist across calls, so an object already reached from an earlier root is
	    // printed with its stored depth rather than recomputed.
	    if ((dc = (DepthCounter)objects.get(key))==null) {
	        // Entries under this key are skipped and not printed.
	        if (key.toString().equals("@#$odginfo$#@")) {
	            return true;
	        }
		dob = (DependObject)o;
		// The stored object comes without its transient graph, which must be restored before its
		// edges are resolved.
		dob.restoreVolatile(odg);		
		dc = new DepthCounter((StringHashKey)key, objects, this);
		dc.getDepth(odg, dob, edge_type);
	    }
	    out.println(dc.toPrint());
	    // need to reset the nodes that were visited above
	    for (it=visited.values().iterator() ; it.hasNext() ; 
	    ((DepthCounter)it.next()).clearMark(), it.remove());
        } catch (Exception e) {
            // Any failure ends the process with a nonzero exit status.
            e.printStackTrace();
            System.exit(1);
        }
	return true;
    }
}
