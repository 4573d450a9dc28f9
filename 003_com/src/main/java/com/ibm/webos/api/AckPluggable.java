package com.ibm.webos.api;

/**
 * A plug-in that receives Acks and writes them out or takes other action.
 */
public interface AckPluggable extends Pluggable {

  /**
   * Processes an array of Acks from a single task handler. To get the 
   * message ID, internal and external remote IDs, and handler ID, use 
   * Ack.getFormatedMessage(). To get just the msgkey and args alone, use 
   * Ack.getMessageKey() or Ack.getMessageArgs().
   *
   * @param acks Array of Ack objects representing the issued acknowledgements.
   * @param apiInt APIInterface instance concrete type may be obtained by
   *                            calling APIInterface.getID
   * @return true if successful.
   */
  boolean processAck(Ack[] acks, APIInterface apiInt);

}
