package com.ibm.webos.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides simple mechanism to format log entries.
 *
 * This is used to create a string for most messages including messages.
 * The string includes a time-of-day timestamp, a thread-identifier and
 * Message Catalog Entry identifier.  An example is:
<PRE>9/4 16:58:40 [Indexer Filewatch] (SRCH6663)</PRE>
 * <P>
 * By default, time of day is rounded to seconds.
 */
public class LogFormatter {
    /** Default format type.  Uses time-of-day.
     */    
    public static LogFormatter defaultFormatter = new LogFormatter();

    /** Flag to control output of thread-ids */
    protected boolean includeThreadids = true;
    /** Length for thread name. Thread id is left justified and padded to 
        this length */
    protected int threadLen = 10;
    /** Length for message IDs. Message ID is left justified and 
        padded to this length */
    protected int idLen = 8;    
    /** Flag to control inclusion of milliseconds with time of day */
    protected boolean includeMilli = false;
    
	  /** Formatter to create tod string.
	   * Null if using raw time (millisecs)
	   */
	SimpleDateFormat dateFormatter = new SimpleDateFormat();

    /** 
     * Sole constructor
     */
    public LogFormatter() {
        // This matches the pattern setMillisecs(false) applies, so the default is time of day
        // without milliseconds.
        dateFormatter.applyPattern("MM/dd HH:mm:ss");
    }

    /**
     * time formatting type, true for raw millisecond time
     * @param raw true for raw time format, false for tod (default)
     */
    public synchronized void setLogRawTime(boolean raw) {
        // With no formatter, formatBase prints the raw millisecond count.
        if (raw) dateFormatter = null;
        else {
            if (dateFormatter == null) {
                dateFormatter = new SimpleDateFormat();
                // A new SimpleDateFormat starts with the locale's default pattern, so the stored
                // millisecond choice is applied again.
                setMillisecs(includeMilli);
            }
        }
    }

    /**
     * Include millisecond value in time-of-day format.
     */
    public synchronized void setMillisecs(boolean mill) {
		String pattern;
        includeMilli = mill;
        // includeMilli is kept even in raw mode, so switching back to time of day restores it.
        if (dateFormatter == null) return;
        if (mill) pattern = "MM/dd HH:mm:ss.SSS";
        else pattern = "MM/dd HH:mm:ss";
		dateFormatter.applyPattern(pattern);       
    }
    
    /** Flag to adjust output of thread-ids */
    public void setThreadids(boolean flag) {
        includeThreadids = flag;
    }

	/** Adjust thread name length
		Thread id is left justified and padded to 
		this length */
	public void setThreadLen(int len) {
		threadLen = len;
	}
    
    /** Adjust MessageID length
        MessageID is left justified and padded to 
        this length */
	public void setIDLen(int len) {
		idLen = len;
	}
    
    /**
     * Format input parameters to make it look like a message entry
     * A typical entry looks like:
     *
<pre>9/4 16:58:40 [Indexer Filewatch] (SRCH6663)</pre>
     *
     * @param threadName name of thread to display
     * @param time in millisecs since January 1, 1970
     * @param msgID text of message-id for this message, e.g. CPFA0321
     * @param summary message summary text
     * @returns string formatted for fileformat
     */
    public String formatBase(String threadName,
                             long time,
                             String msgID,
                             Object summary) {
        if (threadName == null) threadName = "";
        if (msgID == null) msgID = "";
        if (summary == null) summary = "";
        
		SString threadPart;
        // Line 1, all these parts are optional
        if (includeThreadids)  {
			// The capacity covers the two brackets plus the padded name, 12 characters with the
			// default threadLen of 10.
			threadPart = new SString(1+threadLen+1);
            threadPart.append('[');
            threadPart.append(StringUtil.pad(threadName, threadLen, ' ', false));
            threadPart.append(']');
		} else 
			threadPart = new SString("");
        
        String timestamp;
        synchronized (this) {
            if (dateFormatter != null) timestamp = dateFormatter.format(new Date(time));
            else timestamp = Long.toString(time);
        }
        
        // No separator is added between the parts. With a 14-character timestamp such as "09/04
        // 16:58:40" and the defaults, the size estimate is 14 + 12 + 1 + 8 + 1 = 36.
        SString line = new SString(
			timestamp.length()+threadPart.length()+1+idLen+1);
        line.append(timestamp);
		line.append(threadPart);
		line.append('(');
		line.append(StringUtil.pad(msgID, idLen, ' ', false));
		line.append(')');

        return line.toString();
    }


    /**
     * Format input parameters using current thread and time to make it
     * look like a message entry
     *
<pre>9/4 16:58:40 [Indexer Filewatch] (SRCH6663)</pre>
     *
     * @param msgID text of message-id for this message, e.g. CPFA0321
     * @returns string formatted for fileformat
     */
    public String formatBase(String msgID) {
        // The current thread's name and the current time are used, with no summary.
        return formatBase(Thread.currentThread().getName(),
                          System.currentTimeMillis(),
                          msgID,
                          null);
    }
}
