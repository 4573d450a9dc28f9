package com.ibm.webos.api;

import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.MsgUtil;

/**
 * Issue that occurred while running/looding/initing a PluggableEngine.
 */
public class PluggableException
	extends Exception
{
	protected Object[] args = null;
	protected String msgfile = null;

	/**
	 * Create an Exception with the supplied base message.
	 *
	 * @param msg This is the base message.
	 */
	public PluggableException(String msg)
	{
		super(msg);
	}

	/**
	 * A convinience method that produced a message prefixed with the
	 * ini file information of the config.
	 */
	public PluggableException(PluggableConfig pcfg, String msg)
	{
		// The ini file information comes first, directly followed by msg with no separator between
		// them.
		super(IniFile.getIniFileInfo(pcfg) + msg);
	}


	/**
	 * A Convinience mathod to normalize formating error messages.
	 * Uses the formatMsgDefault form of formatting so it does not error.
	 */
	public PluggableException(PluggableConfig pcfg,
		String msgID, Object[] args, String propertiesFileName)
	{
		super(formatMsg(pcfg, msgID, args, propertiesFileName));
	}

	/**
	 * Static because it runs as the argument to super, before the instance exists. It uses
	 * formatMsgDefault so that building this exception does not itself error.
	 */
	private static String formatMsg(PluggableConfig pcfg,
		String msgID, Object[] args, String propertiesFileName)
	{
		String prefix = IniFile.getIniFileInfo(pcfg);
		prefix += MsgUtil.formatMsgDefault(msgID, args, propertiesFileName);
		return prefix;
	}

}
