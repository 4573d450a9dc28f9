/*
 * Command-line tool that copies each HashtableOnDisk file in a source directory into a same-named
 * file in a target directory, bucket by bucket. It then checks that every key in the source can be
 * fetched from the copy. Entries that fail to open as tables are skipped.
 */
package com.ibm.webos.filemgr;

import java.io.File;
import java.util.Iterator;

public class CvtFm {

  String fromdir;
  String todir;

  CvtFm(String from, String to) {
    fromdir = from;
    todir = to;  
  } 

  /**
   * Prints the message and exits the JVM with status 0, so run never continues past a failed
   * directory check.
   */
  void error(String msg) {
      System.out.println(msg);
      System.exit(0);
  }

  void run() {
    try {
      File fromdirf = new File(fromdir);
      File todirf = new File(todir);    

      if (!fromdirf.isDirectory()) {        
        error(fromdir + " is not a directory.");  
      }

      if (!todirf.isDirectory()) {        
        error(todir + " is not a directory.");  
      }

    // Any entry, including a subdirectory, is tried as a table and skipped below if opening it
    // throws.
    String[] from_list = fromdirf.list();

      for (int i=0; i<from_list.length; i++) {
        System.out.print("Converting " + from_list[i]);        

        HashtableOnDisk old_hod=null, new_hod=null;
        try {
          old_hod = HashtableOnDisk.getConversionHtod(fromdir + "/" + from_list[i]);  
        } catch (Exception e) {
          System.out.println("Source file " + fromdir + "/" + from_list[i] + " is not a valid HashtableOnDisk.  Skipping ...");
          continue;
        }

        // The copy takes the old table size, so the loop below reads and writes bucket j at the
        // same index in both tables.
        new_hod = new HashtableOnDisk(todir + "/" + from_list[i], old_hod.tableSize(), old_hod.load(), null);

        int tblsize = new_hod.tableSize();
        int objs_copied = 0;
        for (int j=0; j<tblsize; j++) {
          Object[] objs = old_hod.getBucket(j);
          if(objs!=null) {
            objs_copied += objs.length;
          }  
          new_hod.putBucket(j,objs);
          if (j % 1000 == 0) {
            System.out.print(".");
          }
        } 
        System.out.println(objs_copied + " copied.");
        // putBucket links the records without counting them; the count is kept in the header.
        new_hod.header.num_objects = objs_copied;

        int verified = 0;
        System.out.print("Validating: ");
        // Iterating the source gives a verified count that can be compared with the copied total
        // printed above.
        for (Iterator it = old_hod.entryIterator(); it.hasNext();) {
          HashtableEntry ent = (HashtableEntry) it.next();
          verified++;

          Object key = ent.getKey();
          
          if (new_hod.get(key) == null) {
            System.out.println("Error: cannot fetch " + key + " from new htod");
          }
          if (verified % 1000 == 0) {
            System.out.print(".");
          }
        }
        System.out.println(verified + " verified.");

        new_hod.close();
        old_hod.close();
      } 
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }  

  public static void main(String[] args) {
    if (args.length != 2) {
      System.out.println("CvtFm from-dir to-dir");
      System.exit(0);
    }
    String fromdir = args[0];
    String todir   = args[1];    
    CvtFm cvt = new CvtFm(fromdir, todir);
    cvt.run();  
  }

}
