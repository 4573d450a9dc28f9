package com.ibm.webos.util;

/**
 * Interface for sending messages and text information to a logging device.
 *
 */
public interface LogInterface {
    
    /**
     * Sends messsage log message.  The first 2 params should be objects that
     * can be converted to String.
     * Format is:
     *      Pre-text,type-msg-id,insertArg1,insertArg2
     * If pre-text is null, then the format becomes:
     *      text,insertArg1,insertArg2
     * @param type message type bit field
     * @param name Title displayed to User.  Only if pre-text null.
     * @param prefix Short name to display in front of messages.
     * @param msgID id of msg in catalog
     * @param insertArg1 first message insert
     * @param insertArg2 second message insert
     * @param msgFile name of catalog containing messages
     */
    public void message(long type, Object name, String prefix, String msgID, Object insertArg1, Object insertArg2, String msgFile);
    
    /**
     * Sends messsage log message.  The first 2 params should be objects that
     * can be converted to String.
     * Format is:
     *      Pre-text,type-msg-id,insertArg1,insertArg2
     * If pre-text is null, then the format becomes:
     *      text,insertArg1,insertArg2
     * @param type message type bit field
     * @param name Title displayed to User.  Only if pre-text null.
     * @param prefix Short name to display in front of messages.
     * @param msgID id of msg in catalog
     * @param args array of insert args
     * @param msgFile name of catalog containing messages
     */
    public void message(long type, Object name, String prefix, String msgID, Object[] args, String msgFile);
    
    /**
     * Sends text massage data intended for display, logging, or a generic trace
     * destination.  Prefix text provides a descriptor (e.g. "Developer Internal Info")
     * to help user see the purpose of the message.
     *
     * May ignore printing of prefix text if msgType is set to developer info but prefix
     * indicates messages desired - e.g. this is setup as a trace.
     *
     * May not remove anything from the messages string, since can't guarantee validity
     * of contents, especially in the case of HTML text.
     *
     * @param msgType is message type bit field
     * @param thisClass class of calling routine
     * @param prefix is message prefix short name
     * @param msg is message text describing the data.
     * @param bytes array of additional args to view as part of the message.
     *      May contain plain text, no formatting should be done, no removal of 
     *      returns, etc.  It is presented as is.
     */
     public void text(long msgType, Object thisClass, String prefix,
        String msg, Object[] bytes);
    
    /**
     * Sends text massage intended for display, logging, or a generic trace
     * destination.  Prefix text provides a descriptor (e.g. "Developer Internal Info")
     * to help user see the purpose of the message.
     *
     * May ignore printing of prefix text if msgType is set to developer info but prefix
     * indicates messages desired - e.g. this is setup as a trace.
     *
     * May not remove anything from the messages string, since can't guarantee validity
     * of contents, especially in the case of HTML text.
     *
     * @param msgType is message type bit field
     * @param thisClass class of calling routine
     * @param prefix is message prefix short name
     * @param msg is message text describing the data.
     * @param insertArg1 first of additional args to view as part of the message
     *      May contain plain text, no formatting should be done,
     *      no removal of returns, etc.  It is presented as is.
     * @param insertArg2 second of additional args to view as part of the message
     *      May contain plain text, no formatting should be done,
     *      no removal of returns, etc.  It is presented as is.
     */
     public void text(long msgType, Object thisClass, String prefix,
        String msg, Object insertArg1, Object insertArg2);
    
    /**
     * Writes an exception to the log device.
     *
     * @param msgType is message type bit field
     * @param thisClass class of calling routine
     * @param prefix is message prefix short name
     * @param excep exception to be logged
     */
     public void exception(long msgType, Object thisClass, String prefix,
        Throwable excep);
    
}
