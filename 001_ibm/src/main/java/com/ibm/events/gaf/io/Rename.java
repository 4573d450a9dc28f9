/*
 * Renames files, on Windows through a native library loaded from the gaf.rename.lib property and
 * elsewhere through File.renameTo. getRename creates the single instance on first call; its
 * constructor picks the mode from os.name and sets the static isNative that rename reads.
 */
package com.ibm.events.gaf.io;

import java.io.File;
import java.io.IOException;

public class Rename {
	public static final String RENAME_NATIVE_LIBRARY_EXPECTED_PROPERTY_KEY = "gaf.rename.lib"; //$NON-NLS-1$
	private static final String OS_NAME_PROPERTY = "os.name"; //$NON-NLS-1$
	private static final String WINDOWS_OS = "windows"; //$NON-NLS-1$
	
	private static Rename me = null;
	private static boolean isNative = false;
	
	private Rename() throws LibPathNotSetException, UnsatisfiedLinkError {
				
		String osName = System.getProperty( OS_NAME_PROPERTY );
		// Lowercasing lets the "windows" check match os.name values such as "Windows Server".
		osName = osName.toLowerCase();
		// On Windows the rename is done through a native library.
		if ( osName.indexOf( WINDOWS_OS ) > -1 ) {
			isNative = true;
			String path = System.getProperty( RENAME_NATIVE_LIBRARY_EXPECTED_PROPERTY_KEY );
			if (path == null) {
				throw new LibPathNotSetException( RENAME_NATIVE_LIBRARY_EXPECTED_PROPERTY_KEY + " must be set" );
			}
			
			System.load( path );
		} else {
			isNative = false;
		}
	}
	
	public static Rename getRename() throws LibPathNotSetException, UnsatisfiedLinkError {
		if (me == null) 
			me = new Rename();
		
		return me;
	}
	
	private native boolean nativeRename( String from, String to ) throws IOException;
	
	public boolean rename( File from, File to ) throws IOException {
		boolean success;
		// Both paths report the outcome as a boolean; only the native call is declared to throw
		// IOException.
		if (isNative)
			success = nativeRename( from.getAbsolutePath(), to.getAbsolutePath() );
		else
			success = from.renameTo( to );		
		return success;
	}
	
	
}
