package com.ibm.webos.api;

/**
 * Implemented by a plugin to handle WebOS log output. These methods take parameters,
 * as well as strings, and allow plugins to use the message IDs to determine 
 * the type of message. Additional methods for text-only messages are included for 
 * developers who have no special handling for message IDs.
 */
public interface LogPluggable extends Pluggable {

  /**
   * @return true if this plugin wants to wrap the log.
   */
  boolean wrapLog();

  /**
   * Process a single message given by its message ID, level, and argument objects.
   *
   * @param timestamp Long representing time of message.
   * @param source Object representing the source of the message.
   * @param level String representing the type of message (severe, warning, debug, etc.).
   * @param category String representing the category of the message.
   * @param args Object array for replacement parameters.
   * @param msgkey String unique key for message.
   */
  void processMessage(long timestamp, 
                      Object source, 
                      String level, 
                      String category, 
                      Object[] args,
                      String msgkey);
                      
  /**
   * Process a single message given by its message ID, level, and argument objects.
   *
   * @param timestamp Long representing time of message.
   * @param source Object representing the source of the message.
   * @param level String representing the type of message (severe, warning, debug, etc.).
   * @param category String representing the category of the message.
   * @param arg Object first replacement parameter.
   * @param oarg Object second replacement parameter.
   * @param msgkey String unique key for message.
   */
  void processMessage(long timestamp, 
                      Object source, 
                      String level, 
                      String category, 
                      Object arg,
                      Object oarg,
                      String msgkey); 

  /**
   * Process a single text message.
   *
   * @param timestamp Long representing time of message.
   * @param source Object representing the source of the message.
   * @param level String representing the type of message (severe, warning, debug, etc.).
   * @param category String representing the category of the message.
   * @param args Object array for replacement parameters.
   */
  void processText(long timestamp, 
                      Object source, 
                      String level, 
                      String category, 
                      Object[] args);
                      
  /**
   * Process a single text message.
   *
   * @param timestamp Long representing time of message.
   * @param source Object representing the source of the message.
   * @param level String representing the type of message (severe, warning, debug, etc.).
   * @param category String representing the category of the message.
   * @param arg Object first replacement parameter.
   * @param oarg Object second replacement parameter.
   */
  void processText(long timestamp, 
                      Object source, 
                      String level, 
                      String category, 
                      Object arg,
                      Object oarg);  

  /**
   * Process an exception.
   *
   * @param timestamp Long representing time of exception.
   * @param source Object representing the source of the exception.
   * @param level String representing the type of message (severe, warning, debug, etc.).
   * @param thrown Throwable representing the exception thrown.
   */
  void processException(long timestamp, 
                        Object source, 
                        String level, 
                        Throwable thrown);
}
