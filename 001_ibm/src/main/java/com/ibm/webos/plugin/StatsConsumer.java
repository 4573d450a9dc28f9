/*
 * Appends each batch of statistics to a log file, deferring the writing to a FIFO dispatcher queue
 * so that batches are written in the order they arrive. init reads the file keyword, resolves the
 * name against the server home, opens the file for appending, and sets up the date formatter and
 * the queue. processStats only enqueues a WriteStats task; the task's run writes a timestamped
 * header line, then one tab-indented line for each stat, and then flushes.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsPluggable;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class StatsConsumer extends GenericPluggable implements StatsPluggable {
    /**
     * Used when the file keyword is absent; init resolves any name against the server home.
     */
    protected String file = "stats.log";
    private SimpleDateFormat dateFormatter;
    PrintWriter log;
    FIFODispatcherQueue queue;

    public void init(PluggableConfig config)
            throws PluggableException {
        super.init(config);
        HashMap tokens = new HashMap(1);
        tokens.put("file", new StringTokenData() {
                    protected boolean setValue(String val) {
                        file = val;
                        return true;
                    }
                }
        );
        verifyCompleteStanza(tokens);
        file = FileUtil.makeRelativeToHome(getPluggableContext().getServerHome(), file);
        try {
            // true opens the file in append mode, so stats from earlier runs are kept; an
            // IOException is logged and turned into a PluggableException.
            log = new PrintWriter(new FileOutputStream(file, true)); // append
        } catch (IOException e) {
            log(e, "Cannot open log:" + file);
            throw new PluggableException(config, "failed initialization");
        }
        dateFormatter = new SimpleDateFormat();
        // kk gives the hour of day in the range 1–24, and SSS gives milliseconds.
        String dateFormat = "MM/dd kk:mm:ss.SSS";
        dateFormatter.applyPattern(dateFormat);
        queue = new FIFODispatcherQueue("StatsLogger", 1, config);
    }

    public void processStats(Stats[] s, long timestamp) {
        // An empty array is only logged; it is still enqueued and produces a header line with no
        // stat lines.
        if (s.length == 0) {
            log("STATS", "Invalid stats array, length zero");
        }
        queue.enqueue(new WriteStats(s, timestamp));
    }

    class WriteStats implements Runnable {
        Stats[] stats;
        public long timeStamp;

        WriteStats(Stats[] s, long t) {
            stats = s;
            timeStamp = t;
        }

        public void run() {
            log.println("Begin " + dateFormatter.format(new Date(timeStamp)));
            for (int i = 0; i < stats.length; i++)
                log.println("\t" + stats[i].toString());
            // Flushing after each batch puts the batch in the file as soon as it is written, not
            // when the writer's buffer fills.
            log.flush();
        }
    }

}
