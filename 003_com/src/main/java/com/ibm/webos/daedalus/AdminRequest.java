/*
 * Parses an admin command line into one of thirteen numbered commands and later runs it against
 * Daedalus. The static block registers each command name and number in adminList, which
 * getCommandList supplies to the base class for checkCommand. parse picks the command and consumes
 * its arguments, verify reports a missing command for any unknown number, and run dispatches the
 * command to the matching Daedalus method. The status-changing commands also read a status word
 * into newStatus, which getStatus returns.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.util.IndexArray;
import com.ibm.webos.util.TokenUtil;

/**
 * The AdminRequest parses commands sent to Daedalus and processes the
 * resulting Admin request.
 */
public class AdminRequest extends DaedalusRequest {
	/**
	 * Set to true only when -terminate is followed by the word now.
	 */
	boolean termNow = false;

	/**
	 * Sized 13 to match the command numbers 0 to 12 declared below.
	 */
	private static IndexArray adminList = new IndexArray(13);
	static {
		// System
		setCommandInfo(AdminRequest.CmdTerminate, "-terminate", 3, adminList);
		setCommandInfo(AdminRequest.CmdQueryQueues, "-queues", 3, adminList);
		setCommandInfo(AdminRequest.CmdQueryAll, "-qall", 3, adminList);
		setCommandInfo(AdminRequest.CmdRollLog, "-rolllog", 3, adminList);
		setCommandInfo(AdminRequest.CmdStartLog, "-startlog", 4, adminList);
		setCommandInfo(AdminRequest.CmdStopLog, "-stoplog", 4, adminList);

		// Information
		setCommandInfo(AdminRequest.CmdPurgeRequest, "-purge", 4, adminList);
		setCommandInfo(AdminRequest.CmdQueryRequest, "-qtrigger", 3, adminList);

		// Configuration
		setCommandInfo(AdminRequest.CmdChangeSink, "-chsink", 5, adminList);
		setCommandInfo(AdminRequest.CmdChangeAck, "-chack", 5, adminList);
		setCommandInfo(AdminRequest.CmdChangeSinkPriority, "-chspriority", 5, adminList);
		setCommandInfo(AdminRequest.CmdVersion, "-version", 2, adminList);
		setCommandInfo(AdminRequest.CmdChangeStatus, "-chstatus", 5, adminList);
	}

	@Override
	protected IndexArray getCommandList() {
		return adminList;
	}

	protected AdminRequest(AdminHandler ah, String posttype,
			DaedalusResponse response) {
		super(ah, posttype, response);
	}

	/**
	 * Each branch tests posttype against one registered command. A command that matches none is
	 * passed to DaedalusRequest.parse, and its result is returned. A matched command returns true
	 * even when an argument error was recorded through setError.
	 */
	public boolean parse(String posttype) {
		if (checkCommand(posttype, CmdTerminate)) {
			setCommand(CmdTerminate);
			// -terminate takes an optional word: a next token that does not start with a dash is
			// consumed, and only "now" is accepted. Any other word, such as "later", records error
			// M9114.
			if (peekNextArg().charAt(0) != '-') {
				String termCmd = getNextArg();
				if (termCmd.equals("now"))
					termNow = true;
				else
					setError("M9114", new Object[] { termCmd });
			}
		}
		else if (checkCommand(posttype, CmdRollLog)) {
			setCommand(CmdRollLog);
		}
		else if (checkCommand(posttype, CmdStartLog)) {
			setCommand(CmdStartLog);
		}
		else if (checkCommand(posttype, CmdStopLog)) {
			setCommand(CmdStopLog);
		}
		else if (checkCommand(posttype, CmdQueryQueues)) {
			setCommand(CmdQueryQueues);
		}
		else if (checkCommand(posttype, CmdPurgeRequest)) {
			setCommand(CmdPurgeRequest);
			setOneArg();
		}
		else if (checkCommand(posttype, CmdQueryAll)) {
			setCommand(CmdQueryAll);
		}
		else if (checkCommand(posttype, CmdQueryRequest)) {
			setCommand(CmdQueryRequest);
			setOneArg();
		}
		else if (checkCommand(posttype, CmdChangeSink)) {
			setCommand(CmdChangeSink);
			setArgStatus();
		}
		else if (checkCommand(posttype, CmdChangeAck)) {
			setCommand(CmdChangeAck);
			setArgStatus();
		}
		else if (checkCommand(posttype, CmdChangeStatus)) {
			setCommand(CmdChangeStatus);
			setArgStatus();
		}
		else if (checkCommand(posttype, CmdChangeSinkPriority)) {
			setCommand(CmdChangeSinkPriority);
			setTwoArgs();
		}
		else if (checkCommand(posttype, CmdVersion)) {
			setCommand(CmdVersion);
		}
		else
			return super.parse(posttype);

		return true;
	}

	// Status for Admin commands
	protected boolean setArgStatus() {
		// Used by -chsink, -chack and -chstatus. One argument is read by setOneArg and then a
		// status word. If the first read fails, the status word is not read and false is returned.
		boolean c = setOneArg();
		if (c)
			return setStatus();
		else
			return c;
	}

	private boolean setStatus() {
		String p;
		boolean ret = false;

		// The token is matched with TokenUtil.abbrev against enabled, disabled and suspended,
		// which map to 0, 1 and 2. A missing token gives M9126 naming the command, and any other
		// word gives M9114.
		p = getNextArg();
		if (p == null)
			setError("M9126", new Object[] { printCommand(getCommand()) });
		else {
			if (TokenUtil.abbrev(p, "enabled", 1)) {
				newStatus = 0;
				ret = true;
			}
			else if (TokenUtil.abbrev(p, "disabled", 1)) {
				newStatus = 1;
				ret = true;
			}
			else if (TokenUtil.abbrev(p, "suspended", 1)) {
				newStatus = 2;
				ret = true;
			}
			else
				setError("M9114", new Object[] { p });
		}
		return ret;
	}

	/**
	 * Holds 0, 1 or 2 after a successful setStatus. Otherwise it keeps the int default 0, the same
	 * value as enabled.
	 */
	private int newStatus;

	public int getStatus() {
		return newStatus;
	}

	private static final int CmdTerminate = 0;

	private static final int CmdQueryQueues = 1;

	private static final int CmdQueryAll = 2;

	private static final int CmdRollLog = 3;

	private static final int CmdStartLog = 4;

	private static final int CmdStopLog = 5;

	private static final int CmdPurgeRequest = 6;

	private static final int CmdQueryRequest = 7;

	private static final int CmdChangeSink = 8;

	private static final int CmdChangeAck = 9;

	private static final int CmdChangeSinkPriority = 10;

	private static final int CmdVersion = 11;

	private static final int CmdChangeStatus = 12;

	/* (non-Javadoc)
	 * @see com.ibm.webos.daedalus.DaedalusRequest#verify()
	 */
	@Override
	public void verify() {
		super.verify();

		// After the base checks run, any command number outside the thirteen listed cases reports
		// a missing command.
		switch (getCommand()) {
		case CmdRollLog:
		case CmdStartLog:
		case CmdStopLog:
		case CmdQueryQueues:
		case CmdTerminate:
		case CmdPurgeRequest:
		case CmdQueryAll:
		case CmdQueryRequest:
		case CmdChangeSink:
		case CmdChangeAck:
		case CmdChangeSinkPriority:
		case CmdVersion:
		case CmdChangeStatus:
			break;
		default:
			setMissingCommandMsg();
		}
	}

	@Override
	public void run() {
		// Each command calls one Daedalus method with this request. -version instead sets warning
		// M1152, carrying a fixed version string and the Daedalus start time.
		switch (getCommand()) {
		case CmdTerminate:
			getDaedalus().doTerminate(this);
			break;
		case CmdRollLog:
			getDaedalus().wrapLog(this);
			break;
		case CmdStartLog:
			getDaedalus().startLog(this);
			break;
		case CmdStopLog:
			getDaedalus().stopLog(this);
			break;
		case CmdQueryQueues:
			getDaedalus().queryQueues(this);
			break;
		case CmdPurgeRequest:
			getDaedalus().purgeRequest(this);
			break;
		case CmdQueryAll:
			getDaedalus().queryAll(this);
			break;
		case CmdQueryRequest:
			getDaedalus().queryRequest(this);
			break;
		case CmdChangeSink:
			getDaedalus().changeSink(this);
			break;
		case CmdChangeAck:
			getDaedalus().changeAck(this);
			break;
		case CmdChangeSinkPriority:
			getDaedalus().changeSinkPriority(this);
			break;
		case CmdVersion:
			setWarning("M1152", new Object[] {
					"Daedalus 02122001A",
					getDaedalus().starttime });
			break;
		case CmdChangeStatus:
			getDaedalus().changeStatus(this);
			break;
		}
	}
}
