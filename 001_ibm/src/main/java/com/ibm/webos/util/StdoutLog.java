package com.ibm.webos.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * This class is built around the util LogCallback and LogFormatter 
 * objects to create a simple singleton object that can be used when a 
 * general-purpose log is needed, e.g., a log to initialize and get 
 * messages to write during initialization. Once initialization is complete 
 * the object should no longer be used. This class writes all messages to 
 * stdout. A message facility and id will be used to create a general prefix 
 * for all messages, and a thread name will be added to that prefix.
 */
public class StdoutLog implements LogInterface
{
    /**
     * This is the only log anyone should use.
     */
    public static StdoutLog stdoutLog = new StdoutLog(); 
    
    /* 
     * Private constructor to disallow additional constuction.
     */
    private StdoutLog() {
    }
    
    /**
     * Base method to create first part of all messages.
     */
    private String getBase(Object loggingClass, String id) {
        // Every line starts with the current thread's name and the current time, so output from
        // several threads can be told apart.
        return LogFormatter.defaultFormatter.formatBase(
            Thread.currentThread().getName(), System.currentTimeMillis(), 
            id, loggingClass);
    }
    
    /**
     * This method will be called to pass a identifier for a certain type of 
     * message (e.g. INFO or WARNING), the name of the logging class, 
     * a key to a message in the resource bundle for this component, 
     * and parameter arguments that should be inserted into the message.
     * @param type Value for type of message
     * @param loggingClass A reference to the class logging this message
     * @param id Identifier for this type of message
     * @param key Identifier that can be used to resolve the message
     * @param args Parameter to be used in formatting the message
     * @param resourceBundle Name of resource bundle to use to resolve message
     */
    public void message(long type, Object loggingClass, String id, 
                        String key, Object []args, String resourceBundle) {
        // type is not used: every message is printed, whatever its type.
        String base = getBase(loggingClass, id);
        try {
            String msg = MsgUtil.formatMsg(key, args, resourceBundle);
            System.out.println(base + msg);
        } catch(MissingResourceException e) {
            System.out.println(e.toString());
            System.out.println(base + key);
        }
    }
    
    /**
     * This method will be called to pass a identifier for a certain type of 
     * message (e.g. INFO or WARNING), the name of the logging class, 
     * a key to a message in the resource bundle for this component, 
     * and parameter arguments that should be inserted into the message.
     * @param type Value for type of message
     * @param loggingClass A reference to the class logging this message
     * @param id Identifier for this type of message
     * @param key Identifier that can be used to resolve the message
     * @param arg1 First parameter to be used in formatting the message
     * @param arg2 Second parameter to be used in formatting the message
     * @param resourceBundle Name of resource bundle to use to resolve message
     */
    public void message(long type, Object loggingClass, String id,               
                        String key, Object arg1, Object arg2, 
                        String resourceBundle){
        // A null arg1 or arg2 still fills its slot, and MessageFormat prints it as "null".
        message(type, loggingClass, id, key, new Object[]{arg1, arg2}, 
                resourceBundle);
    }

    /**
     * This method will be called to pass a message that is not needed to 
     * come from a resource bundle. The message should be logged without 
     * any translation. For this type of message we use 
     * java.text.MessageFormat to insert the passed arguments.
     * @param type Value for type of message
     * @param loggingClass A reference to the class logging this message
     * @param id Identifier for this type of message
     * @param text Text to insert arguments into
     * @param args Parameters to insert into message
     */
    public void text(long type, Object loggingClass, String id, 
                                                   String text, Object []args) {
        String base = getBase(loggingClass, id);
        // text is a MessageFormat pattern: a single quote starts a quoted section, and a malformed
        // pattern throws IllegalArgumentException out of this method.
        String msg = MessageFormat.format(text, args);
        System.out.println(base + msg);
    }

    /**
     * This method will be called to pass a message that is not needed to 
     * come from a resource bundle. The message should be logged without 
     * any translation. For this type of message we use 
     * java.text.MessageFormat to insert the passed arguments.
     * @param type Value for type of message
     * @param loggingClass A reference to the class logging this message
     * @param id Identifier for this type of message
     * @param text Text to insert arguments into
     * @param arg1 First parameter to be used in formatting the message
     * @param arg2 Second parameter to be used in formatting the message
     */
    public void text(long type, Object loggingClass, String id, 
                                            String text, Object arg1, Object arg2) {
        text(type, loggingClass, id, text, new Object[] {arg1, arg2});
    }
    
    /**
     * This method will be called to pass an exception that should be logged.
     * @param type Value for type of message
     * @param loggingClass A reference to the class logging this message
     * @param id Identifier for this type of message
     * @param throwable Throwable object that needs to be logged.
     */
    public void exception(long type, Object loggingClass, String id, 
                          Throwable throwable) {
        String base = getBase(loggingClass, id);
        // print, not println, so the first line of the stack trace continues the prefix line.
        System.out.print(base);
        throwable.printStackTrace(System.out);
    }
}
