/*
 * Checked exception for plug-in failures. Constructors that take a config prefix the message with
 * the text IniFile.getIniFileInfo returns for that config. The four-argument form builds its text
 * through MsgUtil.formatMsgDefault from a message ID, arguments and message file.
 */
package com.ibm.webos.api;

import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.MsgUtil;

/**
 * Exception thrown by plug-ins. Messages built from a PluggableConfig are
 * prefixed with the configuration file information.
 */
public class PluggableException extends Exception
{
  protected Object[] args = null;
  protected String msgfile = null;

  public PluggableException(String msg) {
    super(msg);
  }

  public PluggableException(PluggableConfig config, String msg) {
    super(IniFile.getIniFileInfo(config) + msg);
  }

  public PluggableException(PluggableConfig config, String msgID, Object[] args, String msgFile) {
    super(formatMsg(config, msgID, args, msgFile));
  }

  /**
   * Static because it runs inside the super(...) call, before the instance exists.
   */
  private static String formatMsg(PluggableConfig config, String msgid, Object[] args, String msgfile) {
    String info = IniFile.getIniFileInfo(config);
    String msg = MsgUtil.formatMsgDefault(msgid, args, msgfile);
    return info + msg;
  }
}
