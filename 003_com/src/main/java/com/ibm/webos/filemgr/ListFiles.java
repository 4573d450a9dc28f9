package com.ibm.webos.filemgr;

import java.io.PrintWriter;

/** Lists the files held in a HashtableOnDisk.
 *  Takes the hashtable file name as its only argument.
 */
public class ListFiles {
    public static void main(String[] args)  {
        if (args.length != 1) {
            System.out.println("ListFiles <fn>");
            return;
        }
        try {
            HashtableOnDisk hashTable = new HashtableOnDisk(args[0],"r");  
            hashTable.listfiles(new PrintWriter(System.out,true));
            // Not reached if listfiles throws; the exception is printed and the table stays open.
            hashTable.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
