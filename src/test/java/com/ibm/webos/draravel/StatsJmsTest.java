package com.ibm.webos.draravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import broker.EmbeddedBroker;

import com.ibm.gryphon.Gryphon;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.plugin.IOStats;
import com.ibm.webos.testutil.ChildJvm;

import draravel.GryphonConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped conf/stats-daemon.ini and conf/stats-log.ini against a broker on 127.0.0.1:61700. */
public class StatsJmsTest {

    static BrokerService broker;
    static TopicConnection connection;
    static TopicSession session;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = EmbeddedBroker.start(61700);
        connection = Gryphon.createTopicConnectionFactory("127.0.0.1:61700").createTopicConnection();
        // JMS delivers no messages to subscribers until the connection is started.
        connection.start();
        session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        connection.close();
        broker.stop();
    }

    /** The daemon's StatsPublisher sends each Stats as a BytesMessage with its name and host. */
    @Test
    public void daemonPublishesItsStats() throws Exception {
        // The subscriber is created before the daemon starts, so its first message is not lost,
        // since a plain subscriber receives only what is published after it exists.
        TopicSubscriber sub = session.createSubscriber(session.createTopic("Daedalus.Stats"));
        ChildJvm daemon = ChildJvm.start(new File("."), Daemon.class.getName(), "conf/stats-daemon.ini");
        try {
            // receive returns null after 30 seconds, and the daemon's output then explains the
            // failure.
            Message m = sub.receive(30000);
            assertNotNull(daemon.output(), m);
            assertEquals("alpha", GryphonConnection.getHostname(m));
            assertEquals("files", m.getStringProperty("name"));
            assertTrue(GryphonConnection.getTimestamp(m) > 0);
            Stats stats = GryphonConnection.getStats(m);
            assertEquals("files", stats.getName());
            assertTrue(stats instanceof IOStats);
        } finally {
            sub.close();
            // The child JVM is killed even when an assertion fails, so it cannot outlive the test.
            daemon.kill();
        }
    }

    /** LogStatsPluggable (host alpha) and LogSelectedStats (name files) log only what their selectors pass. */
    @Test
    public void loggersLogWhatTheirSelectorsPass() throws Exception {
        File log = new File("target/stats-log.log");
        // A log from an earlier run could otherwise satisfy the checks before anything is logged.
        log.delete();
        ChildJvm logger = ChildJvm.start(new File("."), Daemon.class.getName(), "conf/stats-log.ini");
        ChildJvm daemon = ChildJvm.start(new File("."), Daemon.class.getName(), "conf/stats-daemon.ini");
        try {
            // Publishing starts only after waitForPort returns for the logger process.
            logger.waitForPort(17701);
            TopicPublisher pub = session.createPublisher(session.createTopic("Daedalus.Stats"));
            String text = "";
            // Up to 60 rounds of 500 ms, ending early once both lines appear; each round publishes
            // one beta message, while the alpha messages come from the daemon.
            for (int i = 0; i < 60 && !(logged(text, "alpha", "LogStatsPluggable")
                    && logged(text, "beta", "LogSelectedStats")); i++) {
                pub.publish(message("beta", new Stats("files")));
                Thread.sleep(500);
                text = log.exists() ? new String(Files.readAllBytes(log.toPath()), "ISO-8859-1") : "";
            }
            assertTrue(text + logger.output(), logged(text, "alpha", "LogStatsPluggable"));
            assertTrue(text, logged(text, "beta", "LogSelectedStats"));
            // LogStatsPluggable's selector passes only host alpha, so the beta messages must not
            // reach it.
            assertFalse(text, logged(text, "beta", "LogStatsPluggable"));
        } finally {
            daemon.kill();
            logger.kill();
        }
    }

    /** True if a line of the log is from pluggable class cls about a message of host. */
    static boolean logged(String text, String host, String cls) {
        // With host alpha and cls LogStatsPluggable this matches "(
        // alpha)[pkg.LogStatsPluggable]"; both arguments go into the regex unescaped.
        return java.util.regex.Pattern.compile("\\(\\s*" + host + "\\)\\[\\S*" + cls + "\\]")
                .matcher(text).find();
    }

    /** A stats message in the form StatsPublisher sends. */
    static BytesMessage message(String host, Stats stats) throws Exception {
        // The body is the serialized object's length as an int followed by its bytes, with
        // hostname, name and timestamp as properties.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(stats);
        out.close();
        BytesMessage m = session.createBytesMessage();
        m.setStringProperty("hostname", host);
        m.setStringProperty("name", stats.getName());
        m.setLongProperty("timestamp", System.currentTimeMillis());
        m.writeInt(bytes.size());
        m.writeBytes(bytes.toByteArray());
        return m;
    }
}
