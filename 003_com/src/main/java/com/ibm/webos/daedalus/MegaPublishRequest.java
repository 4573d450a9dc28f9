/*
 * Adds "-assemble" to the publish command table beside "-objects". Command 0 marks a mega request
 * and command 1 a sub-publish request, and verify accepts only these two.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.util.IndexArray;

public class MegaPublishRequest extends PublishRequest {
	private static final int CmdSubPublish = 1;
	private static IndexArray publishList = new IndexArray(2);

	static {
		setCommandInfo(0, "-objects", 3, publishList);
		setCommandInfo(CmdSubPublish, "-assemble", 4, publishList);
	}

	protected IndexArray getCommandList() {
		return publishList;
	}

	public MegaPublishRequest(MegaPublishHandler h, String wpath, DaedalusResponse response) {
		super(h, wpath, response);
	}

	public MegaPublishRequest(MegaPublishHandler h, String wpath, int type) {
		super(h, wpath, type);
	}

	public boolean parse(String wpath) {
		if (checkCommand(wpath, CmdSubPublish)) {
			// Integer.MIN_VALUE means no command has been set yet, so a command set earlier is
			// kept.
			if (getCommand() == Integer.MIN_VALUE)
				setCommand(CmdSubPublish);
			setArgList();
			return true;
		} else
			return super.parse(wpath);
	}

	public void verify() {
		switch (getCommand()) {
			case 0:
			case CmdSubPublish:
				return;
			default:
				// Any other command, or none at all, is recorded as a missing command.
				setMissingCommandMsg();
				return;
		}
	}

	public boolean isMega() { return getCommand() == 0; }
}
