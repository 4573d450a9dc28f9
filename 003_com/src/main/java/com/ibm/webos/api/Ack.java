package com.ibm.webos.api;

import com.ibm.webos.util.MsgUtil;

import java.util.MissingResourceException;

/**
 * A single condition or event from a Pluggable that is destined to
 * be processed and/or displayed by an AckPluggable.
 * Calling Ack.getMessage() will return the properties-based
 * message text directly. To also get the message ID, internal and 
 * external remote IDs, and handler ID, use Ack.getFormatedMessage().
 */
public final class Ack implements java.io.Serializable {

  private String msgkey = null;
  private Object[] msgargs = null;
  private String externalid = null;
  private String internalid = null;
  private String handlerid = null;
  private String propertiesFileName = null;

  private String msgid = null;
  private String msg = null;
  private String formatedMsg = null;

  /**
   * Constructs a newly allocated Ack.
   *
   * @param msgkey String key for properties based message to be displayed;
   *               the message ID is the key without its first character
   * @param msgargs Object array of arguments to be formatted into msg text
   * @param externalid String external remote ID
   * @param internalid String internal remote ID
   * @param handlerid  String name of dispatcher task handler
   * @param propertiesFileName String name of resource bundle containing formatting properties
   *
   */
  public Ack(String   msgkey,
             Object[] msgargs,
             String   externalid,
             String   internalid,
             String   handlerid,
             String   propertiesFileName)
  {

    // The ID drops the key's first character, so key "E1234" gives ID "1234". A null key throws
    // NullPointerException and an empty key throws StringIndexOutOfBoundsException.
    this.msgid = msgkey.substring(1);
    this.msgkey = msgkey;
    this.externalid = externalid;
    this.internalid = internalid;
    this.handlerid = handlerid;
    this.msgargs = msgargs;
    this.propertiesFileName = propertiesFileName;
  }

  /**
   * Gets the complete Ack text including message text with all arguments 
   * interjected, plus the message ID, external, internal, and handler IDs.
   * If the message resource is missing, an error text with ID "0000" is used.
   *
   * @return Ack message text.
   */
  public String getFormatedMessage() {

    // Built once and cached. The fields never change after construction, so later calls return the
    // same string.
    if (null == formatedMsg) {
      try {
        formatedMsg = new StringBuffer().
                          append(msgid).
                          append(" ").append(externalid).
                          append(" ").append(internalid).
                          append(" ").append(handlerid).
                          append(" ! ").
                          append(formatMsg()).
                          toString();
      }
      catch (MissingResourceException mre) {
        // Fallback when the properties message is missing. The ID becomes "0000" and the error
        // text from MsgUtil is used. This result is cached too, so formatting is not retried.
        formatedMsg = new StringBuffer().append("0000 ").
                                         append(externalid).
                                         append(" ").append(internalid).
                                         append(" ").append(handlerid).
                                         append(" ! ").
                                         append(MsgUtil.formatMsgError(msgkey, msgargs, mre)).
                                         toString();
      }
    }
    return formatedMsg;
  }

  /**
   * Gets the Ack message ID.
   *
   * @return Ack message ID.
   */
  public String getMessageID() {

    return msgid; 
  }

  /**
   * Gets the Ack message key. This is the key used to retrieve the message
   * text from the properties file in Ack.getMessage().
   *
   * @return Ack message key.
   */
  public String getMessageKey() {

    return msgkey;
  }

  /**
   * Gets the array of Objects used as formatting arguments for the properties-based
   * message text.
   *
   * @return Object array of message formatting arguments.
   */
  public Object[] getMessageArgs() {

    return msgargs;
  }

  /**
   * Gets the external remote ID assigned to this request.
   *
   * @return String external remote ID.
   */
  public String getExternalID() {

    return externalid;
  }

  /**
   * Gets the internal remote ID assigned to this request.
   *
   * @return String internal remote ID.
   */
  public String getInternalID() {

    return internalid;
  }

  /**
   * Gets the handler ID assigned to the task issuing the ack.
   *
   * @return String handler ID.
   */
  public String getHandlerID() {

    return handlerid;
  }

  /**
   * Returns the prefix of the formatted Ack message: message ID,
   * external, internal and handler IDs.
   *
   * @return the Ack message prefix.
   */
  public String getMessagePrefix() {

    // Rebuilt on every call. Its layout must stay the same as the prefix built in
    // getFormatedMessage. Null IDs are appended as "null".
    return new StringBuffer().
                   append(msgid).
                   append(" ").append(externalid).
                   append(" ").append(internalid).
                   append(" ").append(handlerid).
                   append(" ! ").
                   toString();
  }

  /**
   * Gets the corresponding message text. This is the actual
   * properties-based message, with argument interjection, but without 
   * the message ID, remote IDs, or handler ID. 
   *
   * @return formatted message text.
   */
  public String getMessage() throws MissingResourceException {

    return formatMsg();
  }

  private String formatMsg() throws MissingResourceException {

    // Cached only after formatting succeeds. A MissingResourceException leaves msg null, so the
    // next call tries again.
    if (null == msg) {
      msg = MsgUtil.formatMsg(msgkey, msgargs, propertiesFileName);
    }
    return msg;
  }

  /**
   * Forces the message to be formatted before the Ack is serialized.
   */
  private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {

    // Formatting before defaultWriteObject stores msg in the stream, so the receiver has the text
    // without loading the bundle. A missing resource makes serialization fail with
    // MissingResourceException. Non-serializable msgargs elements fail with
    // NotSerializableException.
    formatMsg();          //format message before serializing
    s.defaultWriteObject();
  }
}
