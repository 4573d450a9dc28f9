/*
 * Checks that the message keys used by daemon start-up, the dispatcher and Ack resolve to text in
 * their bundles. A child JVM started with a broken config must print each expected message and no
 * MissingResourceException. The dispatcher's report is captured by swapping System.out, and an Ack
 * with an unknown key must still format a line.
 */
package com.ibm.webos.daemon;

import static org.junit.Assert.assertTrue;

import com.ibm.webos.api.Ack;
import com.ibm.webos.dispatcher.DispatcherQueue;
import com.ibm.webos.dispatcher.FIFOQueue;
import com.ibm.webos.testutil.ChildJvm;
import com.ibm.webos.util.StdoutLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageBundlesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A failed start prints the text of the daemon, util, plugin and cddo messages. */
    @Test
    public void failedStartSaysWhatFailed() throws Exception {
        File saved = tmp.newFolder("saved");
        File ini = tmp.newFile("bad.ini");
        // The config fails in three places: a pluggable class that does not exist, a Savefile with
        // no distributor, and a sink section without the machine keyword.
        Files.write(ini.toPath(), ("{\nname = daemon\nport = loopback:17110\n}\n"
                + "{\nname = loopback\nclass = com.ibm.webos.plugin.Machine\naddress = 127.0.0.1\n}\n"
                + "{\nname = files\nclass = com.ibm.webos.plugin.NoSuchPluggable\n"
                + "interface = com.ibm.webos.api.SourcePluggable\n}\n"
                + "{\nname = saved\nclass = com.ibm.webos.cddo.CDDOSavefile\n"
                + "interface = com.ibm.webos.api.HttpHandler\nroot = " + saved + "\n}\n"
                + "{\nname = remote\nclass = com.ibm.webos.plugin.HttpPluggable\n"
                + "interface = com.ibm.webos.api.SinkPluggable\n}\n").getBytes());
        ChildJvm daemon = ChildJvm.start(tmp.getRoot(), Daemon.class.getName(), "bad.ini");
        try {
            // The daemon exits by itself after the failed start, so the whole output can be read.
            assertTrue(daemon.output(), daemon.waitForExit(30));
            String out = daemon.output();
            assertTrue(out, out.contains("Reading config file bad.ini"));
            assertTrue(out, out.contains("Creator class 'com.ibm.webos.plugin.NoSuchPluggable' not found"));
            assertTrue(out, out.contains("No distributor given; saved files are not distributed."));
            assertTrue(out, out.contains("SinkPluggable(21) Missing keyword machine."));
            assertTrue(out, out.contains("Daemon can't be started."));
            assertTrue(out, !out.contains("MissingResourceException"));
        } finally {
            daemon.kill();
        }
    }

    /** A task that throws is reported with the dispatcher's text before its stack trace. */
    @Test
    public void dispatcherReportsAFailedTask() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush puts each line in the buffer at once, and the finally puts the real System.out
        // back even if handleThrowable throws.
        System.setOut(new PrintStream(out, true));
        try {
            new DispatcherQueue(new FIFOQueue(), StdoutLog.stdoutLog).handleThrowable(new Error("boom"));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("(Exceptio)Exception while running a task:"));
    }

    /** A key that no bundle holds still gives an ack, also without arguments. */
    @Test
    public void missingMessageFallsBack() {
        Ack ack = new Ack("M0001", null, "ext", "int", "admin", "com_ibm_webos_daedalus_DaedalusMsg");
        // With null arguments the line still starts with 0000, the ids and the handler as given,
        // then the key in parentheses.
        assertTrue(ack.getFormatedMessage(), ack.getFormatedMessage().startsWith("0000 ext int admin ! (M0001) "));
    }
}
