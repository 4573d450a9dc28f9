/*
 * Abstract base for file managers: a RandomAccessFile opened on the named file that subclasses
 * extend with storage operations, such as allocating, clearing, freeing and coalescing regions
 * addressed by long offsets, and dumping memory or free-space statistics.
 */
package com.ibm.webos.filemgr;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
  This class is the Base class for all filemgr'ish classes.
*/
public abstract class AbstractFileManager extends RandomAccessFile
{


	public AbstractFileManager (String filename, boolean readonly, String sharing ) throws IOException
	{
		// The sharing string becomes the RandomAccessFile access mode, so it must be a mode that
		// class accepts, such as "r" or "rw".
		super(filename, sharing);

	}  // end constructor

	public abstract boolean isReadOnly();
	public abstract  void cache_free_storage_info() throws IOException;

	public abstract  void dump_disk_memory( String msg)throws IOException;

	public abstract  void show_stats() throws IOException;

	public abstract  void dump_memory()throws IOException;

	public abstract  long start();

	public abstract  long allocateAndClear(int size) throws FileManagerException, IOException, EOFException;

	public abstract  long allocate(int size) throws IOException;

	public abstract  void deallocate(long offset) throws IOException;

	public abstract  void coalesce() throws IOException;




}
