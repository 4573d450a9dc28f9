/*
 * A dispatcher worker thread that keeps its handler's active count raised while its loop runs, and
 * owns a disk-backed hashtable stored in a file named after the thread inside the directory
 * direct. getHashFile reuses the current table while it is empty; otherwise it closes that table
 * and calls createHashFile, which deletes any file at that path and builds a new one. A failure in
 * either step goes to Daedalus.handleHashtableFatal, and createHashFile then returns null.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.dispatcher.DispatcherQueue;
import com.ibm.webos.dispatcher.DispatcherThread;
import com.ibm.webos.filemgr.FileManagerException;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.HashtableOnDiskException;

import java.io.File;
import java.io.IOException;

class AsyncThread
    extends DispatcherThread
{
    HashtableOnDisk hashFile;
    String direct;
    AsyncHandler handler;

    public void run()
    {
	// The count goes up before the dispatcher loop starts and comes back down after super.run
	// returns.
	handler.incrementActiveCnt();
	super.run();
	handler.decrementActiveCnt();
    }

    AsyncThread(AsyncHandler handler, 
		String direct, 
		String name, 
		DispatcherQueue dispQueue)
    {
	super(name, dispQueue);
	this.handler = handler;
	this.direct = direct;
    }

    HashtableOnDisk createHashFile()
    {
	int defaultSize = 100;
	float defaultFactor = 1.0f;
	HashtableOnDisk hashFile = null;
	

	try {
	    // Any existing file at direct/name is deleted first, so the new table is built on a fresh
	    // file.
	    File oldFile = new File((new StringBuffer(direct)).append("/").append(getName()).toString());
	    if(oldFile.exists())
		oldFile.delete();
	    // The table is created with an initial size of 100 and a load factor of 1.0.
	    hashFile = new HashtableOnDisk((new StringBuffer(direct)).append("/").append(getName()).toString(), defaultSize, defaultFactor);
	} catch (IOException e) {
	    Daedalus.handleHashtableFatal("Hash", 
					  "AsyncThread.createHashFile",
					  e);
	} catch(FileManagerException e) {
	    Daedalus.handleHashtableFatal("Hash", 
					  "AsyncThread.createHashFile",
					  e);
	} catch(ClassNotFoundException e) {
	    Daedalus.handleHashtableFatal("Hash",
					  "AsyncThread.createHashFile",
					  e);
	} catch (HashtableOnDiskException e) {
	    Daedalus.handleHashtableFatal("Hash",
					  "AsyncThread.createHashFile",
					  e);
	}
	return hashFile;
    }

    HashtableOnDisk getHashFile()
    {
	try {
	    if(hashFile != null) {
		// A table with no entries is handed out again as is; a table that still holds entries is
		// closed, and createHashFile deletes and replaces its file.
		if(hashFile.size() == 0)
		    return hashFile;
		else
		    hashFile.close();
	    }

	    hashFile = createHashFile();
	} catch (IOException e) {
	    Daedalus.handleHashtableFatal("Hash",
					  "AsyncThread.getHashFile",
					  e);
	} catch (HashtableOnDiskException e) {
	    Daedalus.handleHashtableFatal("Hash",
					  "AsyncThread.createHashFile",
					  e);
	}
	return hashFile;
    }

    void debugHash(HashtableOnDisk h)
    {
	// Logs only when entries remain, using trace mask 256L, so clearing an empty table is silent.
	if(h.size() > 0)
	    Daedalus.text(256L,
			  getClass().getName(),
			  "Debug",
			  (new StringBuffer("Clearing hashtable with ").append(h.size()).append(" entries left")).toString(),
			  null);

    }
}
