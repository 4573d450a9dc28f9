package com.ibm.webos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * General use file utilities for reading, writing, and validating files/directory
 */
public abstract class FileUtil {
	/**
	 * When false, getFileOutputStream never runs chmod on created directories.
	 */
	public static boolean dopermissions = false;


	public static boolean unixvariant; 
	static
	{
		// True only when all three separators have their Unix values.
		if ( (System.getProperty("path.separator").equals(":")) && 
			 (System.getProperty("file.separator").equals("/")) &&
			 (System.getProperty("line.separator").equals("\n")) ) 
		{
			unixvariant = true;
		}
		else
		{
			unixvariant = false; 
		}
	}

	/**
	 * Generate a file/directory name replacing incorrect characters with '_'
	 *
	 * @param aname the file/directory name to fix
	 */
	public static String makeValidFilename(String aname)
	{
		final char replaceChar = '_';
		// Each listed character becomes '_'; every other character passes through. A null aname
		// throws NullPointerException.
		char replaceChars[] = { '/', '~', '`', '!', '@', '#', '$', '%', '^',
								'&', '*', '(', ')', '\'', '"'};

		String newname = aname;
	 
		for ( int i = 0; i < replaceChars.length; ++i )
		{
			newname = newname.replace( replaceChars[i], replaceChar );
		}

		return newname;
	}

	/**
	 * Generate the last part in the given string using the period as seperator
	 *
	 * @param name the name to get the last part from.
	 */
	public static String getLastSection(String name)
	{
		// find the last token
		int index = name.lastIndexOf('.');
		if (index != -1)
		{
			// The result keeps the leading period, e.g. "a.b.txt" gives ".txt".
			return name.substring(index);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Change to a new relative directory to a given home directory
	 *
	 * @param home home location
	 * @param dir relative directory to add onto home
	 */
	public static String makeRelativeToHome(String home, String dir)
	{
		String rc = home;
		
		// if it's not a string of length zero then add it to the end of the home string
		if (dir.length() != 0)
		{
			// Forward slashes are turned into the platform separator first, so callers may write
			// paths with '/'.
			String tmp = dir.replace('/',File.separatorChar); 
			File f = new File(tmp);
			// if the dir is a full path then use it as is
			if (f.isAbsolute()) 
			{
				rc = tmp;
			} 
			else
			{
				rc = new StringBuffer(home).append(File.separatorChar).append(tmp).toString();
			}

			// if last character in rc is a pathseperator then shorten the string by 1
			if ( rc.charAt(rc.length() - 1) == File.separatorChar )
			{
				rc = rc.substring(0,rc.length() - 1);
			}
		}
		return rc;
	}

	/**
	 * Create the entire path name string
	 *
	 * @param dir the path name to create
	 */
	public static boolean createDirectory(String dir)
	{
		return createDirectory(dir,false);
	}

	/**
	 * Create the entire path name string
	 *
	 * @param dir         the path name to create
	 * @param removefiles if the directory already exists then remove flat files in it
	 */
	public static boolean createDirectory(String dir,boolean removefiles)
	{
		File f = new File(dir); 
		if (!f.exists())
		{
			f.mkdirs();
		}
		else if (!f.isDirectory())
		{
			// false only when the path exists as something other than a directory.
			return false;
		}	
		else if (removefiles)
		{
			// ensure all directories are empty
			String [] curfiles = f.list();  
			if (curfiles != null)
			{
				for (int i = 0; i < curfiles.length; ++i)
				{
					File tmp = new File(f,curfiles[i]);
					tmp.delete(); 
				}
			}
		}
		return true;
	}

	/**
	 * check to see if the given file exists
	 *
	 * @param filename file to check for
	 */
	public static boolean check(String filename)
	{
		File f = new File(filename);
		if ( f.exists() ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Read an entire file into a byte array
	 * 
	 * @param filename name of the file to read
	 * @return complete file contents.
	 * @exception FileNotFoundException the specified file was not found
	 * @exception IOException could not read the complete file content
	 */
	public static byte[] read(String filename)
		throws FileNotFoundException, IOException
	{
		File f = new File(filename);
		return read(f);
	}

	/**
	 * Read an entire file into a byte array
	 * 
	 * @param f file to read.
	 * @return complete file contents.
	 * @exception FileNotFoundException the specified file was not found
	 * @exception IOException could not read the complete file content
	 */
	public static byte[] read(File f)
		throws FileNotFoundException, IOException
	{
		String filename = f.getPath();
		if ( !f.exists() )
		{
			throw new FileNotFoundException("Cannot read '" + filename + "': file does not exist");
		}
		else if ( !f.isFile() )
		{
			throw new FileNotFoundException("Cannot read '" + filename + "': filename specified does not refer to a file");
		}
		else if ( !f.canRead() )
		{
			throw new FileNotFoundException("Cannot read '" + filename + "': not allowed to read specified file");
		}

		long llen = f.length();	 
		// A byte[] is indexed by int, so larger files cannot be held in one array.
		if ( llen > Integer.MAX_VALUE )
		{
			throw new IOException("Cannot read all of '" + filename + "': length of file(" + llen + ") is greater than the maximum value for an integer");
		}
		else
		{
			int len = (int)llen;
			byte[] tmp = new byte[len];

			FileInputStream fin = new FileInputStream(f);
			try {
			int readlen = 0;
			while ( len > readlen)
			{
				// read may return fewer bytes than asked, so the loop repeats until len bytes are
				// in.
				int newlen = fin.read(tmp,readlen,len-readlen);
				if (newlen <= 0) 
				{
					throw new IOException("Failed reading file " + filename + " after " + readlen + " bytes");
				}
				readlen += newlen;
			}
			}
			finally {
				fin.close();
			}

			return tmp;
		}
	}

	/**
	 * Write data to the named file.
	 * @param name name of the file to write data to.
	 * @param data the actual data to be written.
	 * @exception FileNotFoundException the specified file was not found
	 * @exception IOException could not write the file content
	 */
	public static void write(String name, DataInterface data) 
		throws FileNotFoundException, IOException
	{
		// unixvariant is passed as the makedirs flag, so chmod on new directories happens only on
		// Unix-like systems with dopermissions set.
		OutputStream fout = getFileOutputStream(name,unixvariant);
		try {
			data.toOutputStream(fout);
		}
		finally {
			fout.close();
		}
	}

	/**
	 * Write data to the named file.
	 * @param name name of the file to write data to.
	 * @param data the actual data to be written.
	 */
	public static void write(String name, byte[] data) 
		throws FileNotFoundException, IOException
	{
		OutputStream fout = getFileOutputStream(name,unixvariant);
		try {
			fout.write(data);
		}
		finally {
			fout.close();
		}
	}

	/**
	 * Return an output stream given a specific file name
	 * 
	 * @param filename name of the file to get a stream to
	 * @param makedirs true if missing directories are to be created with chmod 755
	 * @exception FileNotFoundException the specified file name could not be found.
	 * @exception IOException The given filename is not accessable
	 */
	public static OutputStream getFileOutputStream(String filename, boolean makedirs)
		throws FileNotFoundException, IOException
	{
		File f = new File(filename);
		File parent = f.getParentFile();
		if (f.exists()) {
			if (!f.isFile()) {
				throw new FileNotFoundException("Cannot write '" + filename + "': filename specified does not refer to a file");
			}
			else if ( !f.canWrite() ) {
				throw new FileNotFoundException("Cannot write '" + filename + "': not allowed to write specified file");
			}
		} 
		else if (parent != null && !parent.exists()) {
			// makeDirs runs chmod, so both flags must be true; otherwise mkdirs uses default
			// permissions.
			if ((makedirs) && (dopermissions)) {
				makeDirs(parent);
			}
			else {
				parent.mkdirs();
			}
		}
		
		// An existing file is truncated by FileOutputStream.
		return new FileOutputStream(f);
	}

	/**
	 * erase a given filename
	 *
	 * @param filename the name of the file
	 */
	public static void erase(String filename)
		throws IOException
	{
		File f = new File (filename);
		if ( f.exists() )
		{
			if ( !f.isFile() )
			{
				throw new IOException("Cannot erase '" + filename + "'" + ": filename specified does not refer to a file");
			}
			else if ( !f.canWrite() )
			{
				throw new IOException("Cannot erase '" + filename + "'" + ": not allowed to update specified file");
			}
			else if ( !f.delete() )
			{
				throw new IOException("Cannot erase '" + filename + "'" + ": delete command was not successful");
			}
		}
	}

	/**
	 * utility method to copy an existing file into a new blank file
	 *
	 * @param fname   name of file to copy
	 * @param tname   name of the new file to copy to
	 * @param blockSize size of the blocks for copying.   
	 * @return the number of bytes copied
	 * @exception FileNotFoundException the specified file could not be found.
	 * @exception IOException An io error occurred during copy 
	 */
	public static int copy (String fname, String tname, int blockSize)
		throws IOException 
	{
		FileInputStream from = new FileInputStream (fname);
		try {
		FileOutputStream to  = new FileOutputStream(tname);
		try {
		int bytesSaved = 0;
		// blockSize must be positive; the returned count is an int.
		byte data[]    = new byte [blockSize];
		int n;
		while ( (n=from.read(data)) != -1 ) {
			to.write(data, 0, n);
			bytesSaved += n;
		}
		return bytesSaved;
		}
		finally {
			to.close();
		}
		}
		finally {
			from.close();
		}
	}

	/**
	 * utility method for creating the missing directories of a path and
	 * setting their permissions to 755 with chmod
	 * 
	 * @param parent Java file representing the directory
	 * @exception FileNotFoundException The directory cannot be created or is improper
	 * @exception IOException An io error occured.
	 */ 
	private static void makeDirs(File parent) 
		throws FileNotFoundException, IOException
	{
		// find out which directories are missing...
		ArrayList createfiles = new ArrayList(2);
		File f = parent;
		while (!f.exists()) {
			// Inserting at the front orders the missing directories top-down, so each parent is
			// made before its child.
			createfiles.add(0,f);
			f = new File(f.getParent());
		}	  
		Iterator it = createfiles.listIterator();
		while (it.hasNext()) {
			f = (File)it.next();
			f.mkdir();
			System.err.println("Changing permissions on " + f.getPath());
			// Needs a chmod command on the search path.
			Process p = Runtime.getRuntime().exec(new String[] {"chmod", "755", f.getPath()});
			// wait until we get the signal from runtime that the runtime is done
			boolean notinterrupted = false;
			// waitFor is retried after an interrupt so chmod finishes before the next directory is
			// made; the interrupt is not passed on.
			while (!notinterrupted) {
				try {
					p.waitFor();
					notinterrupted = true;
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
    
	}

}
