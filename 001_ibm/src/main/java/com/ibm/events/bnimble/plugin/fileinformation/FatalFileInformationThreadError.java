package com.ibm.events.bnimble.plugin.fileinformation;

/**
 * Exception thrown to indicate that a fatal error has occurred on a
 * FileInformationThread while processing a specific fileInformation request.  Subsequent
 * requests may still be processed properly.
 */
public class FatalFileInformationThreadError extends Exception
{
	/** message that will be set in exception. */
	private static final String MESSAGE = "Fatal error occurred on a FileInformationThread.  Processing cannot continue.";

	/** serial version UID for this class. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public FatalFileInformationThreadError()
	{
		// The message is always the same fixed text, so the specific cause has to be logged before
		// this is thrown.
		super (MESSAGE);
	}
}
