/*
 * Checked exception whose message names an unset library path property.
 */
package com.ibm.events.gaf.io;

public class LibPathNotSetException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public LibPathNotSetException( String msg ) {
		super( msg );
	}
}
