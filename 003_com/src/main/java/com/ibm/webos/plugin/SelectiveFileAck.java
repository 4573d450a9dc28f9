/*
 * Records selected acknowledgement messages to a disk log. init builds a LogWriter under the
 * default name, registers tokens whose setters adjust that writer or this object's fields, and
 * requires a message-id list. It then opens the writer. processAck matches each ack's message ID
 * against the list and hands every match to logit, which writes it with a raw or formatted
 * timestamp; destroy closes the writer.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This ACK pluggable allows selective logging of messages.<p>
 *
 * This pluggable can be configured with the tokens:
 * <ul>
 * <li>select-msgids - a list of message id's of messages you 
 *              want to record (required).
 *
 * <li>log-raw-time - when set to false, the time is written formatted
 *                    instead of as raw milliseconds
 *
 * <li>log-name - name of the disk log (default is sfileack.log)
 *
 * <li>log-size
 *
 * <li>wrap-log
 *
 * </ul>
 *
 * Example configuration:
 *
 * <pre><code>
 * 
 * &lt;instance class="com.ibm.webos.plugin.SelectiveFileAck"  
 *              name="SelAck"
 *              select-msgids="2005,2008"
 *              log-raw-time="false"
 *              log-name="slog.log"
 *              log-size="2000000"
 *              wrap-log="true"/>
 * </code></pre>
 */

public class SelectiveFileAck
    extends DaemonPluggable
    implements AckPluggable, SystemDispatching, StatsProducer {

    /**
     * Passed to the LogWriter constructor as the starting name; the log-name token can replace it
     * through setLogname.
     */
    static public String defaultLogname = "sfileack.log";

    protected String [] msgids = null;
    private SimpleDateFormat dateFormatter;
    /**
     * Built before the token map because the log-name, log-size and wrap-log setters call straight
     * into this writer.
     */
    LogWriter writer;
    /** if false, formatted time is used */
    protected boolean logRawTime = true;
    

    /* require the message ids to be supplied, or fail initialization */
    public void init (PluggableConfig config) throws PluggableException {
        super.init (config);
        /* setup a LogWriter */

        writer = new LogWriter(defaultLogname,
                               config.getPluggableContext());

        HashMap tokens = new HashMap (1);
        setConfigTokens(tokens);
        tokens.put("log-name", new StringTokenData () {
                protected boolean setValue (String aValue) {
                    writer.setLogname (aValue);
                    return true;
                }
            });
        tokens.put("log-size", new IntTokenData () {
                protected boolean setValue (int anInt) {
                    writer.setLogsize(anInt);
                    return true;
                }
            });
        tokens.put("wrap-log", new BooleanTokenData () {
                protected boolean setValue (boolean aValue) {
                    writer.setLogwrap(aValue);
                    return true;
                }
            });

        tokens.put("select-msgids", new StringArrayTokenData() {
                protected boolean setValue (String []aValue) {
                    msgids = aValue;
                    return true;
                }
            });
        tokens.put("log-raw-time", new BooleanTokenData () {
                protected boolean setValue (boolean aValue) {
                    logRawTime = aValue;
                    return true;
                }
            });

        verifyCompleteStanza(tokens);
        // Still null only when select-msgids was never supplied; processAck walks this array
        // without a null check, so initialization stops here.
        if (msgids == null) {
            text(4L, null, "Error",
                 "Required keyword msgids not specified", null);
            throw new PluggableException (config, "failed initialization");
        }

        try {
            // Opened only after verifyCompleteStanza and the msgids check; an IOException is
            // logged as text and rethrown as a PluggableException, so the pluggable never runs
            // with an unopened log.
            writer.init();
        } catch (IOException e) {
            text(4L, null, "IOEXCEPTION",
                 e.toString(), null);
            throw new PluggableException (config, "failed initialization");
        }
        // In this pattern kk is the 1–24 hour, so a record written just after midnight shows hour
        // 24 rather than 00.
        dateFormatter = new SimpleDateFormat();
        dateFormatter.applyPattern("MM/dd kk:mm:ss");
    }

    public Stats getStats() {
        Stats s = super.getStats ();
        s.type = "ack";
        return s;
    }
    
    public void destroy () {
        writer.close ();
    }

    
    /**
     * Returns false only for an empty array, otherwise true whether or not anything matched. The
     * inner loop does not stop at the first hit, so with select-msgids "2005,2005" an ack with ID
     * 2005 is written twice.
     */
    public boolean processAck (Ack []acks, APIInterface api) {
        if (acks.length == 0) {
            log (api.getID(), "Invalid ack array, length zero");
            return false;
        }
        for (int x = 0; x < acks.length; x++) {
            String this_msgid = acks[x].getMessageID ();
            for (int i = 0; i < msgids.length; i++) {
                if (this_msgid.equals(msgids[i])) {
                    logit (acks[x]);
                }
            }
        }
        return true;
    }

    /**
     * Synchronized because concurrent processAck calls share one SimpleDateFormat, which is not
     * thread-safe, and one writer whose lines must not interleave.
     */
    private synchronized void logit (Ack ack) {
        String aTime;
        if (logRawTime) {
            aTime = Long.toString(System.currentTimeMillis ());
        } else {
            aTime = dateFormatter.format(new Date());
        }

        // The record is the time, a single space, then the ack's formatted message, e.g.
        // "1700000000000 " followed by the text when raw time is on.
        writer.write (aTime + ' ',
                      ack.getFormatedMessage());
    }
}
