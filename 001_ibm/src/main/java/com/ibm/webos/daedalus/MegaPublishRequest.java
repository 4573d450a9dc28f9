/*
 * Extends the publish command vocabulary with "-assemble" (command 1) beside "-objects" (command
 * 0), both kept in the two-slot publishList. parse collects the names that follow "-assemble" and
 * hands every other token to the parent. verify accepts only these two commands.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.util.IndexArray;

public class MegaPublishRequest extends PublishRequest {
  private static final int CmdSubPublish = 1; // a sub-publish command sent as -assemble <obj1> <obj2>...

  private static IndexArray publishList = new IndexArray(2);
  static {
    setCommandInfo(0, "-objects", 3, publishList);
    setCommandInfo(CmdSubPublish, "-assemble", 4, publishList);
  }

  protected IndexArray getCommandList() {
    return publishList;
  }

  public MegaPublishRequest(MegaPublishHandler th, String cmd, DaedalusResponse r) {
    super(th,cmd,r);
  }

  public MegaPublishRequest(MegaPublishHandler th, String cmd, int id) {
    super(th,cmd,id);
  }

  public boolean parse(String cmd) {
    if (checkCommand(cmd, CmdSubPublish)) {
      // Integer.MIN_VALUE means no command yet, so a command set earlier is kept rather than
      // overwritten.
      if (getCommand() == Integer.MIN_VALUE) setCommand(CmdSubPublish);
      setArgList();
      return true;
    }
    return super.parse(cmd);
  }


  public void verify() {
    switch(getCommand()) {
    case 0:
    case CmdSubPublish:
      return;
    default:
      setMissingCommandMsg();
      return;
    }
  }

  /**
   * @return true if this is a original request from the API
   */
  public boolean isMega() {
    // Only command 0 counts as original; "-assemble" sub-requests return false.
    if (getCommand() == 0) return true;
    return false;
  }
}
