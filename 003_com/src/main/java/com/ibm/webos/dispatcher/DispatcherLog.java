/*
 * Names the message file and the key that DispatcherQueue.handleThrowable logs when a work item
 * throws.
 */
package com.ibm.webos.dispatcher;

/**
 * Resource Bundle Keys
 */
interface DispatcherLog
{
  public static final String MsgFile="com_ibm_webos_dispatcher_DispatcherLog";
  public static final String EXCEPT="EXCEPT";
}
