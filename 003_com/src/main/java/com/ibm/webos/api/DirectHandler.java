package com.ibm.webos.api;

import com.ibm.webos.util.CharArray;

/**
 * Specifies a handler for direct commands.
 */
public interface DirectHandler {

  /**
   * Execute the supplied command. 
   *
   * @param command String command to execute.
   * @param data CharArray containing data for command.
   *
   * @return integer identifying the command response
   */
  int doCommand(String command, CharArray data);

}
