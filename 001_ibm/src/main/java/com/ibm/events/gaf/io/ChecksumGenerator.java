package com.ibm.events.gaf.io;

import com.ibm.events.gaf.logging.CommonLogMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

/**
 * The ChecksumGenerator class generates a checksum value for a file.
 */
public class ChecksumGenerator implements CommonLogMessages {

	/**
	 * Self reference to this class name.
	 */
	private static final String THIS_CLASS_NAME = "ChecksumGenerator";
	
	/**
	 * Product trace logger. 
	 */
	private final static Logger logger = Logger.getLogger( "com.ibm.events.gaf.io.CRCGenerator" );

	/**
	 * The checksum and buffer are reused across calls. One instance therefore must not compute two
	 * files at the same time.
	 */
	private final Checksum checksum;
	
	private final byte[] byteBuffer;
	
	/**
	 * Constant storing the buffer size that will be used to iterate through files when performing
	 * checksum calculation. 
	 */
	private static final int BUFFER_SIZE = 128 * 1024;

	/**
	 * The 128 KB buffer is allocated once per instance, not once per file.
	 */
	public ChecksumGenerator() {
		if ( logger.isLoggable(Level.FINE) )
			logger.entering( THIS_CLASS_NAME, "CRCGenerator" );
		
		checksum = new Adler32();
		byteBuffer = new byte[BUFFER_SIZE];
		
		if (logger.isLoggable( Level.FINE ))
			logger.exiting( "CRCGenerator", "getCRCFile" );
	}
	
	/**
	 * Generate a checksum value.
	 * 
	 * @param fileToCalculate   File in which to generate a checksum for. 
	 * @return the Adler-32 checksum of the file's contents as a decimal string.
	 */
	public String getFileChecksum( File fileToCalculate ) throws IOException {
		// Reset first so the previous file's value does not carry into this one.
		checksum.reset();

		FileInputStream iStream = null;
		try {
			iStream = new FileInputStream( fileToCalculate );
			int bytesRead;
			// A read may fill less than the buffer, so only bytesRead bytes are fed in. An empty
			// file leaves the Adler-32 start value 1, which is returned as "1".
			while ( (bytesRead = iStream.read( byteBuffer )) != -1 ) {
				checksum.update( byteBuffer, 0, bytesRead );
			}
			
		} finally {
			// A failure to close is logged and swallowed, so the checksum is still returned. An
			// exception from reading still propagates.
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Exception occured while closing stream {0}: {1}", new Object[] {"CRC Read Stream", e.getMessage()});
					logger.log(Level.FINE, "Exception occured while closing stream {0}.",  e);
				}
			}
		}		
		// The Adler-32 value is unsigned 32-bit held in a long, so the string is a decimal from 0
		// to 4294967295.
		return Long.toString(checksum.getValue());
	}	
}
