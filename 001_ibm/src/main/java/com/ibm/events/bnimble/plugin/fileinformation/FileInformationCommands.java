package com.ibm.events.bnimble.plugin.fileinformation;

/** FileInformation specific Commands/ */
public interface FileInformationCommands
{
	/** Command used  to exclude a file or directory, and all of its contents.*/
	String EXCLUDE_COMMAND  = "EXCLUDE";

	/** Command used to check a given file, along with all of its contents assuming its a directory. */
	String CHECK_COMMAND = "CHECK";
}
