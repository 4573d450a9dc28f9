package com.ibm.webos.odg;

import java.io.File;

/*
	This class takes a snapshot of an ODG in a format
	that can be recovered from if the current state of the ODG
	file is lost.
*/
class TakeSnapshot {
	public static void main(String argv[]) {
		// Exactly two arguments are needed, and only the first is checked for help flags.
		if (argv.length != 2)
			usage();
		if (argv[0].equals("?")) 
			usage();
		if (argv[0].equals("-?")) 
			usage();
		if (argv[0].equals("-help")) 
			usage();

		String odgfile = argv[0];	
		String snapshotfile = argv[1];
		
		try {
			// An absolute path gives the ODG name a parent directory, where edge tables are looked
			// up.
			String absolute= new File(odgfile).getAbsolutePath();
			ODG odg= new ODG(absolute);
			odg.init();
			odg.takeSnapshot(snapshotfile);
			odg.close();
		} catch(Exception e) {
			System.out.println(e.toString());
			e.printStackTrace(System.err);
		}
	}

        static void usage() {
                System.out.println("odg.TakeSnapshot <odgname> <snapshotfile>");
                System.exit(0);
        }

}
