/*
 * Rebuilds a graph from the snapshot file named by the single argument. The header lines are read
 * in a fixed order: ODG name, session file, hashtable size, load factor, edge threshold and edge
 * count. One "name index" line per edge follows. If no file by that ODG name exists, a new ODG is
 * built and initialised, and the rest of the same reader goes to doRecover. Any exception is
 * printed rather than rethrown.
 */
package com.ibm.webos.odg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
   Rebuilds an ODG from a snapshot file: header lines give the ODG name,
   session file, hashtable size and load, edge threshold and edge count,
   followed by one "name index" line per edge and the recovery data.
*/
class LoadSnapshot {
    public static void main(String[] args) {
	// usage calls System.exit, so a wrong argument count ends the program here.
	if (args.length != 1) {
	    usage();
	}
	
	if (args[0].equals("?"))
	    usage();
	if (args[0].equals("-?"))
	    usage();
	if (args[0].equals("-help"))
	    usage();
	String snapshot_file = args[0];
	try { 
	    ODG odg;
	    File recoverFile = new File(snapshot_file);
	    BufferedReader in = 
                new BufferedReader(new FileReader(recoverFile));
	    String odg_name = in.readLine();
	    String session_file = in.readLine();
	    String tmp = in.readLine();
	    int hashtable_size = Integer.parseInt(tmp);
	    tmp = in.readLine();
	    Float loadValue = Float.valueOf(tmp);
	    float hashtable_load = loadValue.floatValue();
	    tmp = in.readLine();
	    int edge_threshold = Integer.parseInt(tmp);
	    tmp = in.readLine();
            int max_edges = Integer.parseInt(tmp);
	    String[] edgenames = new String[max_edges];
	    for (int i=0; i < max_edges; i++) {
		tmp = in.readLine();
		StringTokenizer tokenizer = new StringTokenizer(tmp);
		// Each edge line must hold exactly two whitespace-separated tokens, or the program exits
		// with status 0.
		if (tokenizer.countTokens() != 2) {
		    System.out.println("Invalid restore file: cannot parse edge definition (" + tmp + ")");
		    System.exit(0);
		}
		String name = tokenizer.nextToken();
		String strindex = tokenizer.nextToken();
		int index = Integer.parseInt(strindex);
		if (index < 0 || index >= max_edges) {
		    System.out.println("Invalid restore file: bad index for edge name (" + tmp + ")");
		    System.exit(0);
		}
		// Names are placed by their stated index, not by line order, so lines "b 1" then "a 0"
		// give edgenames {a, b}.
		edgenames[index] = name;
	    }
	    // OK, see if already exists 
	    File odgfile = new File(odg_name);
	    if (odgfile.exists()) {
		System.out.println("ODG file by the name of " + odg_name + " already exists.  Cannot continue.");
		in.close();
		System.exit(0);
	    }
	    System.out.println("Recover ODG:" + odg_name + 
			       ")\n\t session-file(" + session_file + ") \n\t max-edges(" + hashtable_size + ") \n\t hashtable-load (" + hashtable_load + ") \n\t edge-threshold(" + edge_threshold + ")");
	    System.out.println("Edges:\n");
	    for (int i=0; i < edgenames.length; i++) {
		System.out.println("\t" + edgenames[i] + "[" + i + "]");
	    }
	    odg = new ODG(odg_name, session_file, edgenames, hashtable_size, 
			  hashtable_load, edge_threshold);
	    odg.init(); 
	    // doRecover continues from where the header and edge loop stopped reading.
	    odg.doRecover(in);
	    odg.close();
	    in.close();
	}	catch (Exception e) {
	    System.out.println(e.toString());
	    e.printStackTrace(System.err);
	}
    }

    static void usage() {
	System.out.println("odg.LoadSnapshot <snapshotfile>");
	System.exit(0);
    }
}
