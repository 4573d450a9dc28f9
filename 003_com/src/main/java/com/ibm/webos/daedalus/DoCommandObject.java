/*
 * Pairs a handler with a command string so they travel as one value.
 */
package com.ibm.webos.daedalus;

class DoCommandObject {
	DaedalusHandler hand;
	String cmd;

	DoCommandObject(DaedalusHandler hand, String cmd) {
		this.hand = hand;
		this.cmd = cmd;
	}
}
