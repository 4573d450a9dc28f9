/*
 * Rebuilds an ODG from a snapshot text file named by the single argument. Six header lines (ODG
 * file name, session, maximum edges, hash load factor, edge threshold, edge count) come first,
 * then one "name index" line per edge type. The ODG is created with those settings and
 * initialized, then given the same reader so doRecover consumes the rest of the file. The run
 * stops if the target ODG file already exists.
 */
package com.ibm.webos.odg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

/*
	This program will recreate an ODG from a snapshot
	file.  The ODG will be created with the name specified
	in the snapshot file, so this file must not exist.
*/
class LoadSnapshot {

	public static void main(String argv[]) {
                // Any argument count other than one, or a help flag, goes to usage(), which exits.
                if (argv.length != 1)
                        usage();
                if (argv[0].equals("?"))
                        usage();
                if (argv[0].equals("-?"))
                        usage();
                if (argv[0].equals("-help"))
                        usage();

		String snapshotfile = argv[0];
		try {
			File sfile= new File(snapshotfile);
			BufferedReader in= new BufferedReader(new FileReader(sfile));
			// Header lines are read in fixed order; a missing numeric line gives null, which
			// Integer.parseInt rejects with an exception that the outer catch prints.
			String odgfile= in.readLine();
			String session= in.readLine();
			String maxedgestring= in.readLine();
			int maxedges= Integer.parseInt(maxedgestring);
			String hashloadstring= in.readLine();
			float hashload= ((Float)Float.valueOf(hashloadstring)).floatValue();
			String thresholdstring= in.readLine();
			int threshold= Integer.parseInt(thresholdstring);
			String numberofedgestring= in.readLine();
			int numberofedges= Integer.parseInt(numberofedgestring);
			String[] edges= new String[numberofedges];
			String tmp=null;
			// The index, not the line position, picks the slot, so edge lines may come in any
			// order; for example "uses 1" stores "uses" in edges[1].
			for (int i=0;i<numberofedges;i++) {
				tmp= in.readLine();
				StringTokenizer tokens= new StringTokenizer(tmp);
				if (tokens.countTokens() != 2) {
					System.out.println("Invalid restore file: cannot parse edge definition ("+tmp+")");
					System.exit(0);
				}
				String s= tokens.nextToken(); 
        			String stringint= tokens.nextToken();
				int nextedge= Integer.parseInt(stringint);
				// With an edge count of 3, index 3 or higher ends the run.
				if (nextedge>=numberofedges) {
					System.out.println("Invalid restore file: bad index for edge name ("+tmp+")");
					System.exit(0);
				}
			        edges[nextedge]= s;
			}
			// make sure the file doesnt exist
			File ofile= new File(odgfile);
			// This check runs only after the header and edge lines are parsed, and the reader is
			// closed before exiting.
			if (ofile.exists()) {
				System.out.println("ODG file by the name of "+odgfile+" already exists.  Cannot continue.");
				in.close();
				System.exit(0);
			}

			System.out.println("Recover ODG:"+odgfile+")\n"+"\t"+" session-file("+session+") \n"
					+ "\t"+" max-edges("+maxedges+") \n"+"\t"+" hashtable-load ("+hashload+") \n"
					+ "\t"+ " edge-threshold("+threshold+")");
			System.out.println("Edges:\n");
			for (int i=0;i<edges.length;i++) {
				System.out.println("\t"+edges[i]+"["+i+"]");
			}

			// The reader now sits just past the edge lines, so doRecover reads only the records
			// that follow.
			ODG odg= new ODG(odgfile,session,edges,maxedges,hashload,threshold);
			odg.init();
			odg.doRecover(in);
			odg.close();
			in.close();
			
		} catch(Exception e) {
			System.out.println(e.toString());
			e.printStackTrace(System.err);
		}
	}

        /**
         * Exits with status 0, so main never continues after a failed argument check.
         */
        static void usage() {
                System.out.println("odg.LoadSnapshot <snapshotfile>");
                System.exit(0);
        }
}
