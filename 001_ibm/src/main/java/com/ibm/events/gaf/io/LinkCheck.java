package com.ibm.events.gaf.io;

import java.io.File;
import java.io.IOException;

/**
 * Provides ability to see if a File is a symbolic link or not.
 */
public class LinkCheck {

	/**
	 * Property that is expected to be set to the path of the native symbolic link library.
	 */
	public static final String EXPECTED_LIBRARY_PROPERY = "gaf.symlink.lib";
	
	/**
	 * Creates a new link check instance.
	 * 
	 * @throws LibPathNotSetException
	 */
	public LinkCheck() throws LibPathNotSetException {
		// The property must hold the library path. Without it the constructor throws before
		// anything is loaded.
		String path = System.getProperty( EXPECTED_LIBRARY_PROPERY );
		if (path == null) {
			throw new LibPathNotSetException( EXPECTED_LIBRARY_PROPERY + " property must be set." );
		}
	
		// System.load needs an absolute path. Later instances load the same path again, and the
		// JVM ignores repeat loads of an equivalent library.
		System.load( path );
	}	
	
	private native boolean nativeIsLink( String filepath ) throws IOException;	
	
	/**
	 * Determines if the File is a symbolic link or not.
	 * 
	 * @param file	File in which to check if is symbolic link.
	 * @return true if the File is a symbolic link, false otherwise.
	 */
	public boolean isLink( File file ) throws IOException {
		// The native call receives the absolute path, so relative Files resolve against the
		// working directory.
		boolean isLink = nativeIsLink( file.getAbsolutePath() );
		return isLink;
	}
}
