package com.ibm.webos.util;

/**
 * Log routing interface.
 * Passes every log call on to the route log interface.
 * Used by Utility and other components to
 * allow reporting of errors and information to a user, log record, etc.
 *
 */
public class LogRouter implements LogInterface {
    /** log interface to route messages to */
    protected LogInterface route = null;
    
    /**
     * Default constructor.  No route is set; it must be set before any
     * message is sent.
     */
    public LogRouter() {
    }
    
    /**
     * Set up routing for messages to a specific log interface.
     *
     * @param routeInterface the interface to route to
     */
    public LogRouter(LogInterface routeInterface) {
         // A null route is accepted here, but then every forwarded call throws
         // NullPointerException.
         route = routeInterface;
    }
   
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
    public void message(long type, Object name, String prefix, String msgID, Object insertArg1, Object insertArg2, String msgFile) {
        // The call is forwarded unchanged with no filtering by type, so any masking is up to the
        // route.
        route.message(type, name, prefix, msgID, insertArg1, insertArg2, msgFile);
    }
    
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
     * @param args array of insert arguments
     * @param msgFile name of catalog containing messages
     */
    public void message(long type, Object name, String prefix, String msgID, Object[] args, String msgFile) {
        // The args array is handed on by reference; this router does not copy it.
        route.message(type, name, prefix, msgID, args, msgFile);
    }    
    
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
    public void text(long msgType, Object thisClass, String prefix, String msg, Object[] bytes) {
         // The type, class, prefix and text go straight to the route, which alone decides whether
         // they are shown.
         route.text(msgType, thisClass, prefix, msg, bytes);
    }
    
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
    public void text(long msgType, Object thisClass, String prefix, String msg, Object insertArg1, Object insertArg2) {
         // Both inserts are passed through as given, including null values.
         route.text(msgType, thisClass, prefix, msg, insertArg1, insertArg2);
    }
    
    /**
     * Writes an exception to the log device.
     *
     * @param msgType is message type bit field
     * @param thisClass class of calling routine
     * @param prefix is message prefix short name
     * @param excep is the exception to be logged.
     */    
     public void exception(long msgType, Object thisClass, String prefix,
        Throwable excep) {
         // The Throwable is forwarded without being logged or wrapped here, so the route must
         // handle it.
         route.exception(msgType, thisClass, prefix, excep);
    }
    
}
