package com.ibm.events.bnimble.plugin.distributor;

/**
 * Commands used to denote addition or removal of entries.
 */
public interface Commands {
	/**
	 * Constant holding the string used to add an entry.
	 */
	public static final String ADD_COMMAND = "ADD";

	/**
	 * Constant holding the string used to indicate that an entry needs to be
	 * removed.
	 */
	public static final String REMOVE_COMMAND="REMOVE";	
}
