/*
 * Runs dispatcher work on a thread that counts itself as active in its AsyncHandler while the base
 * run loop lasts. Each thread also owns one on-disk hashtable, stored in the given directory and
 * named after the thread. getHashFile hands out that table again only while it is empty; otherwise
 * it closes it, and createHashFile deletes any file with the thread's name and builds a new one.
 * Hashtable failures go to Daedalus.handleHashtableFatal, after which getHashFile may return null.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.dispatcher.DispatcherQueue;
import com.ibm.webos.dispatcher.DispatcherThread;
import com.ibm.webos.filemgr.FileManagerException;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.HashtableOnDiskException;

import java.io.File;
import java.io.IOException;

/**
 * The asynchronous thread to run tasks.
 */

class AsyncThread extends DispatcherThread
{

    /**
     * Null until the first getHashFile call, and reused across later calls while it holds no
     * entries.
     */
    HashtableOnDisk hashFile;
    String direct;
    AsyncHandler handler;

    /**
     * Track the handler's activeCnt while this thread runs
     */
    public void run()
    {
        // The count is raised before the dispatcher loop starts and lowered only after that loop
        // returns.
        handler.incrementActiveCnt();
        super.run();
        handler.decrementActiveCnt();
    }

    /**
     * Simple constructor - called per thread
     */
    AsyncThread(AsyncHandler h, String dir, String name, DispatcherQueue queue)
    {
        super(name, queue);
        handler = h;
        direct = dir;
    }

    /**
     * Create hash file for this thread
     */
    HashtableOnDisk createHashFile()
    {
        int initial_hashtable_size = 100;
        float hash_loadfactor = 1.0F;

        HashtableOnDisk hash = null;

        // create the hashtable/hashfile named after this thread, replacing any old file
        try {
            File f = new File(direct+"/"+getName());
            if(f.exists()) f.delete();
            hash = new HashtableOnDisk(direct+"/"+this.getName(), 
                initial_hashtable_size, hash_loadfactor); 
        } catch (IOException x) {
            Daedalus.handleHashtableFatal("Hash", "AsyncThread.createHashFile", x);
        } catch (FileManagerException x) {
            Daedalus.handleHashtableFatal("Hash", "AsyncThread.createHashFile", x);
        } catch (ClassNotFoundException x) {
            Daedalus.handleHashtableFatal("Hash", "AsyncThread.createHashFile", x);
        } catch (HashtableOnDiskException x) {
            Daedalus.handleHashtableFatal("Hash", "AsyncThread.createHashFile", x);
        }
        
        return hash;
    }

    /**
     * Get hash file
     */
    HashtableOnDisk getHashFile()
    {

        try {
            if (hashFile!=null) {
                // An empty table is reused as is; a table with, say, 3 entries left is closed and
                // replaced by a freshly created one.
                if (hashFile.size()==0) return hashFile;

                // reset the hashfile
                hashFile.close();
            }

            // create a new hashfile
            hashFile = createHashFile();

        } catch (IOException x) {
            Daedalus.handleHashtableFatal("Hash", "AsyncThread.getHashFile", x);
        } catch (HashtableOnDiskException x) {
            Daedalus.handleHashtableFatal("Hash", "AsyncThread.createHashFile", x);
        }
        return hashFile;
    }

    void debugHash(HashtableOnDisk hash)
    {
        // Traces only when entries remain, e.g. "Clearing hashtable with 2 entries left".
        if (hash.size()>0) Daedalus.text(256L,
                getClass().getName(), "Debug", "Clearing hashtable with "+hash.size()+" entries left", null);
    }
    
}
