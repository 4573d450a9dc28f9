package com.ibm.webos.filemgr;

import java.io.File;
import java.util.Iterator;

/* Program to convert each HashtableOnDisk file in one directory
   into a new file of the same name in another directory.
 */
public class CvtFm
{
    String fromdir;
    String todir;

    CvtFm(String fromdir, String todir)
    {
	this.fromdir = fromdir;
	this.todir = todir;
    }

    void error(String msg)
    {
	System.out.println(msg);
	// Exits with status 0 even though this reports an error.
	System.exit(0);
    }

    void run()
    {
	try
	{
	    File fromfile = new File(fromdir);
	    File tofile = new File(todir);

	    if (!fromfile.isDirectory())
		error(fromdir + " is not a directory.");

	    if (!tofile.isDirectory())
		error(todir + " is not a directory.");

	    // Names only, and subdirectories are included; each name is joined to the directory paths
	    // below.
	    String[] fromfiles = fromfile.list();

	    for (int i=0; i<fromfiles.length; i++)
	    {
		System.out.print("Converting " + fromfiles[i]);

		// open up the from file
		// If anything goes wrong, ignore this file

		HashtableOnDisk oldHtod = null;

		try
		{
		    // Any failure opening a source skips it; the message continues the "Converting" line,
		    // which has no newline.
		    oldHtod = 
			HashtableOnDisk.getConversionHtod(fromdir + "/" + 
							  fromfiles[i]);
		}
		catch (Exception e)
		{
		    System.out.println("Source file " + fromdir + "/" +
				       fromfiles[i] + 
				       " is not a valid HashtableOnDisk." +
				       "  Skipping ...");
		    continue;
		}

		// create the target file with the same table size and load

		try
		{
		HashtableOnDisk newHtod = 
		    new HashtableOnDisk(todir + "/" + fromfiles[i], 
					oldHtod.tableSize(),
					oldHtod.load(),
					null);
			
		// now get the table size.  itereate from zero to the table
		// size and copy the bucket over.

		int htlen = newHtod.tableSize();

		// count of copied objects, reported when done
		int total_in_objects = 0;

		// Bucket j is copied to bucket j unchanged, which holds only because the new table was
		// created with the old table's size and load.
		for (int j=0; j<htlen; j++)
		{
		    Object[] objects = oldHtod.getBucket(j);

		    if (objects != null)
			total_in_objects += objects.length;

		    newHtod.putBucket(j, objects);

		    // Prints a progress dot at bucket 0 and every 1000 buckets after.
		    if (j % 1000 == 0)
			System.out.print(".");
		}


		System.out.println(total_in_objects + " copied.");

		int total_out_objects = 0;

		System.out.print("Validating: ");

		// now iterate through the htod and compare
		Iterator iter = oldHtod.entryIterator();

		// Checks only that each old key can be fetched from the new table; values are not
		// compared, and a miss is reported without stopping.
		while (iter.hasNext())
		{
		    total_out_objects++;
		    HashtableEntry hte = (HashtableEntry)iter.next();
		    Object key = hte.getKey();
		    Object obj = newHtod.get(key);
		    if (obj == null)
			System.out.println("Error: cannot fetch " + key +
					   " from new htod");
		    if (total_out_objects % 1000 == 0)
			System.out.print(".");
		}

		System.out.println(total_out_objects + " verified.");

		newHtod.close();
		}
		finally
		{
		    oldHtod.close();
		}
	    }
	}
	catch (Exception e)
	{
	    // Any other failure ends the run, so later files are not converted.
	    e.printStackTrace(System.out);
	}
    }

    public static void main(String[] args)
    {
        // Exactly two arguments, source and target directory; otherwise usage is printed.
        if (args.length != 2)
        {
	    System.out.println("CvtFm from-dir to-dir");
	    System.exit(0);
        }
	
	String fromdir = args[0];
	String todir = args[1];

        CvtFm cvtfm = new CvtFm(fromdir, todir);

	cvtfm.run();
    }
}
