package com.ibm.webos.filemgr;

import java.io.EOFException;
import java.io.IOException;

/** This class encapsulates the header information for the hash table file.
 *
 *<PRE> 
 * [Field                 Offset  Length ]
 * [--------------------------------------]
 * [Magic                  0       4     ]
 * [Current Table Ptr      4       4     ]  0 for table1, 1 for table2
 * [num_objects            8       4     ]  zeroed while the header is dirty
 * [load_factor            12      4     ]
 * [rehash in progress     16      8     ]
 * [Table 1 size           24      4     ]
 * [Table 1 location       28      8     ]
 * [Table 2 size           36      4     ]
 * [Table 2 location       40      8     ]
 *</PRE>
*/
class HashHeader 
{
    int magic;  // magic | version 4 bytes.
    
    private long currentOffset = 4; // offset of the current table pointer. 4 bytes.
    int currentTablePtr = 0; // 0 for table1, 1 for table2
    
    private long countOffset = 8; // used for object count. 4 bytes.
    int num_objects = 0;

    private long loadfOffset = 12;  // 4 bytes
    float loadFactor = (float).75;

    private long rehashOffset = 16;
    long rehashInProgress = 0;
    
    private long table1Offset = 24;  // 12 bytes.
    private long table2Offset = 36;  // 12 bytes.
    
    /** array holding sizes of 2 tables */
    int tableSize[];
    /** Array holding locations of 2 tables */
    long tableLocation[];

    /**
     * Sum of the layout fields: 4+4+4+4+8+4+8+4+8 = 48 bytes, which is exactly where table 2's
     * 12-byte slot at offset 36 ends.
     */
    private final int headerSize=48; // sizeof header in bytes
    
    private boolean dirty = false;

    
    private AbstractFileManager filemgr = null;
    private long headerLoc = 0;


    /** Constructor with specified parameters */
    HashHeader(AbstractFileManager filemgr, int magic, float load_factor, int dataArrSize) 
            throws IOException, EOFException, FileManagerException
    {
        this.filemgr = filemgr;
        this.magic = magic;
        this.loadFactor = load_factor;
    
        // the header is at an allocated offset 
        long headerLocation = this.filemgr.allocate(headerSize);
        // so need to offset things:
        currentOffset += headerLocation;
        // The field offsets start relative to the header; adding the allocated location turns them
        // into the file positions used by markDirty, setRehashFlag and initNewTable.
        countOffset += headerLocation;
        loadfOffset += headerLocation;
        rehashOffset += headerLocation;
        table1Offset += headerLocation;
        table2Offset += headerLocation;

        currentTablePtr = 0;
        // start the 2 tables:
        tableSize = new int[2];
        tableLocation = new long[2];
        tableSize[0] = dataArrSize;
        tableSize[1] = 0;
        // Each slot takes 8 bytes, so 100 slots take 800. The product is computed in int, so
        // dataArrSize must stay at or below 268435455.
        tableLocation[0] = this.filemgr.allocateAndClear(tableSize[0]*8);
        tableLocation[1] = 0;
    }

    /** Constructor with specified parameters */
    HashHeader(AbstractFileManager filemgr, long headerLocation) {
	    this.filemgr = filemgr;

	    // the header is at an allocated offset, 
	    // so need to offset things:
	    currentOffset += headerLocation;
	    // tableSize and tableLocation stay null here; read() must run before currentTable,
	    // tableSize or the alternate accessors are used.
	    countOffset += headerLocation;
	    loadfOffset += headerLocation;
	    rehashOffset += headerLocation;
	    table1Offset += headerLocation;
	    table2Offset += headerLocation;
    }

    /** Read the hash header */
    void read() throws IOException {
        // read and write seek filemgr.start(), not the offsets above, and their field order must
        // match the layout table exactly.
        filemgr.seek(filemgr.start());
        magic  = filemgr.readInt();
        currentTablePtr   = filemgr.readInt();
        num_objects       = filemgr.readInt();
        loadFactor        = filemgr.readFloat();
        rehashInProgress  = filemgr.readLong();
        tableSize         = new int[2];
        tableLocation     = new long[2];        
        tableSize[0]      = filemgr.readInt();
        tableLocation[0]  = filemgr.readLong();
        tableSize[1]      = filemgr.readInt();
        tableLocation[1]  = filemgr.readLong();
    }


   /** Write out the hash header */
    void write() throws IOException {
        if (!filemgr.isReadOnly())
        {
            filemgr.seek(filemgr.start());
            filemgr.writeInt(magic);
            filemgr.writeInt(currentTablePtr);
            filemgr.writeInt(num_objects );
            filemgr.writeFloat(loadFactor );
            filemgr.writeLong(rehashInProgress );
            filemgr.writeInt(tableSize[0]);
            filemgr.writeLong(tableLocation[0]);
            filemgr.writeInt(tableSize[1]);
            filemgr.writeLong(tableLocation[1]);
            // dirty clears only on a real write; on a read-only file it stays set.
            dirty = false;
        }
        else {
            System.out.println("Hashtable opened RO, skipping header update");
        }
    }    

    /** Return the current table */
    long currentTable() {
        return tableLocation[currentTablePtr];
    }

    /** Return the table size */
    int tableSize() { 
        return tableSize[currentTablePtr];
    }

    /** Return the alternate table */
    long alternateTable() {
        if (currentTablePtr == 0) {
            // Holds 0 when no alternate table has been recorded, as after the first constructor.
            return tableLocation[1];
        } else {
            return tableLocation[0];
        }
    }

    /** Return the alternate size */
    int alternateSize() {
        if (currentTablePtr == 0) {
            return tableSize[1];            
        }
        else {
            return tableSize[0];            
        }        
    }

    /** Mark the header as dirty */
    void markDirty() throws IOException {
        // only the count is what will be dirty
        if (!filemgr.isReadOnly())
        {
            filemgr.seek(countOffset);
            // the on-disk count stays zero until the header is written again
            filemgr.writeInt(0);
        }
        // Set even on a read-only file, so later count changes never reach the disk.
        dirty =  true;
    }

    /** Increment the count.  If the header is not dirty mark it as dirty */
    void incrementObjectCount() throws IOException {
        num_objects++;
        // Only the first change after a write touches the disk; later changes update num_objects
        // in memory alone.
        if (!dirty) {
            markDirty();
        }
    }

    /** Decrement the object count.  Mark as dirty */
    void decrementObjectCount() throws IOException {
        num_objects--;
        if (!dirty) {
            markDirty();
        }
    }    
    
    // ----------------------------------------------------------
    // rehash functions.
    // ----------------------------------------------------------

    /** This sets the rehash flag  */
    void setRehashFlag(long value) 
            throws IOException, EOFException 
    {      
    rehashInProgress = value;
    // Written to disk at once, without waiting for write() and without checking for read-only
    // mode.
    filemgr.seek(rehashOffset);
	filemgr.writeLong(rehashInProgress);
    }
  
    /** Record the size and location of the new alternate table in the
     *  hash header.
     */
    void initNewTable(int size, long ptr) 
            throws IOException 
    {
        // Always fills the slot that is not current, so the current table's entry stays untouched
        // while the new table is built.
        if (currentTablePtr == 0)
        {
            filemgr.seek(table2Offset);
            filemgr.writeInt(size);
            filemgr.writeLong(ptr);
            tableSize[1] = size;
            tableLocation[1] = ptr;
        }
        else
        {
            filemgr.seek(table1Offset);
            filemgr.writeInt(size);
            filemgr.writeLong(ptr);
            tableSize[0] = size;
            tableLocation[0] = ptr;
        }

    }

    /** This swaps the hashtables between the main table and the alternate table */
    void swapTables() 
            throws IOException, ClassNotFoundException, 
            FileManagerException 
    {
        long free_ptr =0;
        this.rehashInProgress = 0;
        if (currentTablePtr == 0) // table 1 is current, switch to table 2.
        {
            // swap the offset
            free_ptr = tableLocation[0];
            currentTablePtr = 1;

            tableLocation[0] = 0;
            tableSize[0] = 0;
            // write() runs before deallocate, so by the time the old space is freed the header on
            // disk no longer names it and shows no rehash in progress.
            write(); // this ensures that there is a full header block on disk - including the location being 0

        }
        else
        {
            free_ptr = tableLocation[1];
            currentTablePtr = 0;
            tableLocation[1] = 0;
            tableSize[1] = 0;
            write(); // this ensures that there is a full header block on disk - including the location being 0
        }
        // now free the old table.
        filemgr.deallocate(free_ptr);
    
    }


}
