/*
 * Command-line report that opens a graph file and resolves the edge type name to its number. It
 * prints each object's key and longest-path depth along that edge type by passing a DepthAction to
 * the graph's object iteration. The shared objects map keeps depth counters for the whole
 * iteration.
 */
package com.ibm.webos.odg;

import java.io.PrintWriter;
import java.util.HashMap;

public class DepthReport {
    
    PrintWriter out;
    ODG odg;
    int edge_type = 1;
    HashMap objects; // used to contain the DepthCounter objects
    
    public DepthReport (String fn, String edgetype, PrintWriter out) {
        try {
        	this.out = out;
            odg = new ODG(fn);
            odg.init();
            edge_type = odg.getEdgeNum(edgetype);
            objects = new HashMap();
        } catch (Exception e) {
            // Any error while opening or initializing the graph ends the process with a nonzero status.
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public void run() {
    	try {
	    DepthAction da = new DepthAction(objects, odg, edge_type, out);
	    odg.graph.iterateObjects(da);
    	} catch (Exception e) {
    	    e.printStackTrace();
    	    System.exit(1);
    	}
    }
    
    public static void main (String args[]) {
        String edge_type = "composition"; // defaults to composition
        // With no arguments or more than two, it prints usage and exits with status 0; the edge
        // type defaults to composition.
        if (args.length==0 || args.length>2) {
            System.out.println("odg.DepthReport <fn> [<edgetype>]");
            System.exit(0);
        }
        if (args.length==2) {
        	edge_type = args[1];
        }
        
        // Autoflush on println writes each report line as soon as it is produced.
        PrintWriter out = new PrintWriter(System.out, true);
        new DepthReport(args[0], edge_type, out).run();
        out.close();
    }    
}
