package com.ibm.events.gaf.util;

import java.io.Serializable;

/**
 * Object that "Kills" a queue.  This is a special object intended to be placed
 * into the queue and terminates receiving code when detected.
 */
public class QueuePoison implements Serializable
{
	/**
	 * An explicit id keeps serialized instances compatible when the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
