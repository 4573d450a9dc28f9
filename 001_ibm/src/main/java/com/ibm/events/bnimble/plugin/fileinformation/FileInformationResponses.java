package com.ibm.events.bnimble.plugin.fileinformation;

/**
 * FileInformation specific Responses.
 */
public interface FileInformationResponses
{
	/**  FileInformation file OK response. */
	String FILE_OK = "OK";
	
	/** FileInformation file error response. */
	String FILE_ERROR = "ERROR";
	
	/* FileInformation file excluded response. */
	String FILE_EXCLUDED = "EXCLUDED";
}
