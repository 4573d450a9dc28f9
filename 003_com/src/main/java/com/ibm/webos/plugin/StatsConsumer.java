/*
 * Appends each batch of Stats it receives to a log file, as a "Begin" line with the batch time
 * followed by one tab-indented line per Stats object. init opens the file in append mode and
 * creates the queue; processStats only enqueues a WriteStats task, and that task's run does the
 * printing and flushing, so init must succeed before stats arrive.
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

/**
Receives Stats objects periodically and writes them to a log file.
<p>
Example configuration stanza:
<pre>
pluggable injector StatsConsumer
injector file stats.log
</pre>
*/
public class StatsConsumer extends GenericPluggable implements StatsPluggable {
    /** Name of log file used to write Stats (relative to server home directory).
        Default is "stats.log". **/
    protected String file = "stats.log";
    private SimpleDateFormat dateFormatter;
    PrintWriter log;
    FIFODispatcherQueue queue;

    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        HashMap map = new HashMap(1);
        map.put("file", new StringTokenData() {
            protected boolean setValue(String name) {
                file = name;
                return true;
            }
        });
        verifyCompleteStanza(map);
        // The configured name, or the default "stats.log", is resolved against the server home
        // directory before opening.
        file = FileUtil.makeRelativeToHome(getPluggableContext().getServerHome(), file);
        try {
            // Append mode keeps entries from earlier runs; a failure to open is logged and turned
            // into a PluggableException.
            log = new PrintWriter(new FileOutputStream(file, true));
        } catch(IOException e) {
            log(e, "Cannot open log:"+file);
            throw new PluggableException(config, "failed initialization");
        }
        dateFormatter = new SimpleDateFormat();
        // kk gives hours 1 to 24, so midnight prints as 24, and the year is left out.
        dateFormatter.applyPattern("MM/dd kk:mm:ss.SSS");
        queue = new FIFODispatcherQueue("StatsLogger", 1, config);
    }
    public void processStats(Stats[] stats, long timeStamp) {
        // An empty array is logged but still enqueued, so its task writes a Begin line with no
        // entries.
        if(stats.length==0) {
            log("STATS", "Invalid stats array, length zero");
        }
        queue.enqueue(new WriteStats(stats, timeStamp));
    }
    class WriteStats implements Runnable {
        Stats[] stats;
        public long timeStamp;
        WriteStats(Stats[] stats, long timeStamp) {
            this.stats = stats;
            this.timeStamp = timeStamp;
        }
        public void run() {
            log.println("Begin "+dateFormatter.format(new Date(timeStamp)));
            for(int i=0; i<stats.length; i++)
                log.println("\t"+stats[i].toString());
            // Flushing after each batch pushes its lines out of the PrintWriter's buffer.
            log.flush();
        }
    }
}
