package com.ibm.webos.plugin;

import com.ibm.webos.api.LogPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.LineTokenData;
import com.ibm.webos.util.LogFormatter;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.MsgUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Handles logging spooling, format, and output.<p>
 *
 * Configurable Settings:<ul>
 * <li>log-name</li>
 * <li>log-size</li>
 * <li>wrap-log</li>
 * <li>suffix</li>
 * <li>log-flags</li>
 * <li>log-include-millisecs</li>
 * <li>log-include-threadID</li>
 * <li>log-triggerID-len</li>
 * <li>log-threadID-len</li>
 * <li>log-raw-time</li>
 * </ul>
 */
public class Logger extends GenericPluggable implements LogPluggable, LogMsgType {
    /**
     * Name the writer starts with; a log-name entry in the stanza replaces it.
     */
    public static String defaultLogname = "logger.log";
    /**
     * Optional flags from the configuration file stanza to turn tracing on/off by it's name.
     */
    protected String traceflags = null;

    /**
     * Optional Mask values for above tracing flags <traceflags>.
     */
    private long maskValue = -1;

    LogWriter writer;
    LogFormatter formatter;
    FIFODispatcherQueue queue;


    /**
     * Initializes Logger Pluggable Server.
     *
     * @param config PluggableConfig
     * @throws PluggableException to indicate failure to initialize.
     */
    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        // The writer and formatter must exist before the tokens are built, because every token
        // callback below writes straight into one of them.
        writer = new LogWriter(defaultLogname, config.getPluggableContext());
        formatter = new LogFormatter();

        HashMap tokens = new HashMap(10);
        setConfigTokens(tokens);
        boolean rc = verifyCompleteStanza(tokens);

        if (rc == false) {
            throw new PluggableException(config, "failed initialization");
        }
        // Runs after the stanza so the log-flags value is seen; with no log-flags the mask stays
        // -1 and every nonzero type passes isLoggable.
        if (traceflags != null) {
            maskValue = MsgUtil.maskLongValue(traceflags, this);
        }

        try {
            writer.init();
        } catch (IOException e) {
            text(4L, null, "IOEXCEPTION", e.toString(), null);
            throw new PluggableException(config, "failed initialization");
        }
        // The queue is created last; while it is null destroy() sends no close request.
        this.queue = new FIFODispatcherQueue("Logger", 1, config);
    }


    // adds the tokens
    protected void setConfigTokens(Map tokens) {
        tokens.put("log-name",
                new StringTokenData() {
                    protected boolean setValue(String value) {
                        writer.setLogname(value);
                        return true;
                    }
                });
        tokens.put("log-size",
                new IntTokenData() {
                    protected boolean setValue(int value) {
                        writer.setLogsize(value);
                        return true;
                    }
                });
        tokens.put("wrap-log",
                new BooleanTokenData() {
                    protected boolean setValue(boolean value) {
                        writer.setLogwrap(value);
                        return true;
                    }
                });
        tokens.put("log-flags",
                new LineTokenData() {
                    protected boolean setValue(String value) {
                        traceflags = value;
                        return true;
                    }
                });
        tokens.put("log-threadID-len",
                new IntTokenData() {
                    protected boolean setValue(int value) {
                        formatter.setThreadLen(value);
                        return true;
                    }
                });
        tokens.put("log-triggerID-len",
                new IntTokenData() {
                    protected boolean setValue(int value) {
                        formatter.setIDLen(value);
                        return true;
                    }
                });
        tokens.put("log-include-threadID",
                new BooleanTokenData() {
                    protected boolean setValue(boolean value) {
                        formatter.setThreadids(value);
                        return true;
                    }
                });
        tokens.put("log-include-millisecs",
                new BooleanTokenData() {
                    protected boolean setValue(boolean value) {
                        formatter.setMillisecs(value);
                        return true;
                    }
                });
        tokens.put("log-raw-time",
                new BooleanTokenData() {
                    protected boolean setValue(boolean value) {
                        formatter.setLogRawTime(value);
                        return true;
                    }
                });
        tokens.put("suffix",
                new StringTokenData() {
                    protected boolean setValue(String value) {
                        writer.setSuffixFormat(value);
                        return true;
                    }
                });
    }

    /**
     * Explicitly wrap the current log file.
     *
     * @return true if the file was wrapped, false if an error occurred.
     * @see LogPluggable
     */
    public boolean wrapLog() {
        WrapMsg msg = new WrapMsg();
        queue.enqueue(msg);
        // Blocks the caller until the dispatcher has run the wrap, so result is read only after it
        // has been set.
        msg.waitForCompletion();
        return msg.result;
    }

    /**
     * This is called by the server initialization mechanism before the server is shut down.
     */
    public void destroy() {
        // Null when init failed before the queue was made; then there is nothing to close.
        if (queue != null) {
            CloseMsg msg = new CloseMsg();
            queue.enqueue(msg);
            // Waits so the writer is closed before shutdown carries on.
            msg.waitForCompletion();
        }
    }


    public void processMessage(long type, Object loggingClass, String id, String key, Object[] args, String msgFile) {
        // Filtering happens here, on the caller's thread, so masked-out messages cost no
        // allocation and never reach the queue.
        if (isLoggable(type)) {
            queue.enqueue(new LogMsg(type, getClassName(loggingClass), id, key, args, msgFile));
        }
    }

    public void processMessage(long type, Object loggingClass, String id, String key,
                               Object arg1, Object arg2, String msgFile) {
        if (isLoggable(type)) {
            queue.enqueue(new LogMsg(type, getClassName(loggingClass), id, key, new Object[]{arg1, arg2}, msgFile));
        }
    }

    public void processText(long type, Object loggingClass, String id, String text, Object[] args) {
        if (isLoggable(type)) {
            queue.enqueue(new LogMsg(type, getClassName(loggingClass), id, text, args));
        }
    }

    public void processText(long type, Object loggingClass, String id, String text, Object arg1, Object arg2) {
        if (isLoggable(type)) {
            queue.enqueue(new LogMsg(type, getClassName(loggingClass), id, text, new Object[]{arg1, arg2}));
        }
    }

    public void processException(long type, Object loggingClass, String id, Throwable throwable) {
        if (isLoggable(type)) {
            queue.enqueue(new ExceptionMsg(type, getClassName(loggingClass), id, throwable));
        }
    }

    /**
     * Returns null for null, a String unchanged, and otherwise the runtime class name; for example
     * an ArrayList gives "java.util.ArrayList".
     */
    public static String getClassName(Object loggingClass) {
        String name;
        if (loggingClass == null) {
            return null;
        }
        if (loggingClass instanceof String) {
            name = (String) loggingClass;
        } else {
            Class cls = loggingClass.getClass();
            name = cls.getName();
        }
        return name;
    }


    /**
     * @param type      the trace flag
     */
    public boolean isLoggable(long type) {
        boolean isLoggable = false;

            /*
             * Need to invert the masking value maskValue and then XOR the mask against the event type
             * So we get the passed type masked AND with the inverted maskValue
             * so when we get the passed mask value AND inverted maskValue we have a non-zero event type
             * then we return that we can logg that object.
             */

        long maskValueInverted = ~getMaskValue();

        // (type | ~mask) ^ ~mask equals type & mask. Example: mask 0x6 with type 0x4 gives 0x4 and
        // is logged; type 0x1 gives 0 and is dropped. Type 0 is never logged.
        long newType = type | maskValueInverted;
        newType ^= maskValueInverted;

        if (newType != 0) {
            isLoggable = true;
        }

        return isLoggable;
    }

    /**
     * Retrieves the maskValue value.
     *
     * @return long containing the mask value.
     */
    public long getMaskValue() {
        return maskValue;
    }

    /**
     * Sets the masek value that we use to verify if the Logger can handle this entry.
     *
     * @param passedMaskValue contains the long maskvalue that we should use.
     */
    public void setMaskValue(long passedMaskValue) {
        // Only affects later isLoggable calls; messages already queued are still written.
        maskValue = passedMaskValue;
    }

    /*
     * Base class for Logger message processed by dispatcher queue: LogMsg, ExceptionMsg.
     */
    class BaseMsg {
        public long type;
        public long timeStamp;
        public String className;
        public String taskID;
        public String threadID;

        BaseMsg(long type, String clsName, String id) {
            this.type = type;
            // Time and thread name are taken here, when the caller logs, not when the dispatcher
            // later writes the entry.
            this.timeStamp = System.currentTimeMillis();
            this.className = clsName;
            // A null class name or id becomes an empty string, so the formatter and the bracket
            // suffix never see null.
            if (this.className == null) {
                this.className = "";
            }
            this.taskID = id;
            if (this.taskID == null) {
                this.taskID = "";
            }
            this.threadID = Thread.currentThread().getName();
        }

        String formatBase() {
            String base = formatter.formatBase(threadID, timeStamp, taskID, className);
            // Bit 0x1000000 in the type appends the class name in brackets after the formatted
            // base.
            if ((type & 0x1000000L) > 0) {
                base += ("[" + className + "]");
            }

            return base;
        }

    }

    /*
     * Base class for Message requests to the ras logging spooler.
     */
    class SyncMsg implements Runnable {
        private WaitObject waiter = new WaitObject();

        SyncMsg() {
            // Raised at construction, before the message is queued, so waitForCompletion cannot
            // return before run() has been called.
            waiter.increment();
        }

        void waitForCompletion() {
            waiter.waitForCompletion();
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // Releases the waiting caller; subclasses call this last, after their work, so
            // anything they set is visible when the wait returns.
            waiter.decrement();
        }
    }

    /*
     * Message request to wrap the log file.
     * returns result of true if log was wrapped, false if there was an error processing the request.
     */
    class WrapMsg extends SyncMsg {
        boolean result;

        WrapMsg() {
        }

        /* (non-Javadoc)
         * @see com.ibm.webos.plugin.Logger.SyncMsg#run()
         */
        public void run() {
            // The result is stored before super.run() releases the caller.
            result = writer.wrapLog();
            super.run();
        }
    }

    /*
     * Message request to close/flush the ras log.
     */
    class CloseMsg extends SyncMsg {
        CloseMsg() {
        }

        /* (non-Javadoc)
         * @see com.ibm.webos.plugin.Logger.SyncMsg#run()
         */
        public void run() {
            // Closed on the dispatcher thread; the waiting destroy() returns only after this.
            writer.close();
            super.run();
        }
    }


    /*
     * Message request to log message text to the ras log.
     */
    class LogMsg extends BaseMsg implements Runnable {
        public String msgFile = null;
        public String msgText = null;
        public Object[] msgArgs = null;

        LogMsg(long type, String className, String id, String text, Object[] args) {
            super(type, className, id);
            this.msgText = text;
            // The array is kept by reference and only formatted when the dispatcher runs this
            // message, so later changes to its elements show in the log.
            this.msgArgs = args;
        }

        LogMsg(long type, String className, String id, String text, Object[] args, String msgFile) {
            super(type, className, id);
            this.msgText = text;
            this.msgArgs = args;
            this.msgFile = msgFile;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
            String base = formatBase();
            String msg = getText();
            writer.write(base, msg);
        }

        String getText() {
            String msg;
            String args;

            try {
                // A message file means msgText is a key resolved through MsgUtil; a missing key
                // logs the key itself plus the exception text.
                if (msgFile != null) {
                    try {
                        msg = MsgUtil.formatMsg(msgText, msgArgs, msgFile);
                    } catch (MissingResourceException e) {
                        msg = msgText + " " + e.toString();
                    }
                } else if (msgArgs == null) {
                    // Without arguments the text is written as is, so braces and quotes are not
                    // treated as MessageFormat syntax.
                    msg = msgText;
                } else {
                    // Example: "Retrieved object {0} from source {1}" with {"a", "b"} gives
                    // "Retrieved object a from source b".
                    msg = MessageFormat.format(msgText, msgArgs);
                }
            } catch (Throwable e) {
                args = "";
                // Arguments {"x", null} are listed as "x,null,"; no arguments are listed as ",".
                if (msgArgs != null && msgArgs.length > 0) {
                    for (int i = 0; i < msgArgs.length; i++) {
                        args += (msgArgs[i] + ",");
                    }
                } else {
                    args = ",";
                }
                msg = "msg=" + msgText + ", args=" + args + " msgFile=" + msgFile;
                msg = "Error trying to format message: " + msg + ", exception=" + e.toString();
            }
            return msg;
        }
    }

    /*
     * Message request to log exception stack to the ras log.
     */
    class ExceptionMsg extends BaseMsg implements Runnable {
        public Throwable throwable = null;

        ExceptionMsg(long type, String className, String id, Throwable throwable) {
            super(type, className, id);
            this.throwable = throwable;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
            String base = formatBase();
            writer.write(base, throwable);
        }
    }
}
