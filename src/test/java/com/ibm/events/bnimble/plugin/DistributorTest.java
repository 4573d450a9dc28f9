/*
 * Checks the distributor daemon against a live endpoint daemon: content PUT to the distributor on
 * PORT must appear under the endpoint's DOCS tree, and the target list can be changed with ADD and
 * REMOVE lines. The test then stops the endpoint, so new content can only wait in QUEUE, and
 * restarts the distributor to check that the waiting content survives and is delivered once the
 * endpoint is back. Both daemons run as child JVMs. The paths, ports and helpers are shared with
 * EndPointDaemonTest, so both config files must agree with them.
 */
package com.ibm.events.bnimble.plugin;

import static com.ibm.events.bnimble.plugin.EndPointDaemonTest.DOCS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.testutil.ChildJvm;
import com.ibm.webos.testutil.Http;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** conf/bnimble-distributor.ini sending to the EndPoint of conf/bnimble-endpoint.ini. */
public class DistributorTest {

    /**
     * The distributor's own port; the endpoint listens on EndPointDaemonTest.PORT, 17611, which is
     * the port in the target URLs the assertions look for.
     */
    static final int PORT = 17610;
    static final Path QUEUE = Paths.get("target/bnimble/queue");

    /**
     * QUEUE is created before the JVM starts, and waitForPort keeps the first request from racing
     * the daemon's startup.
     */
    static ChildJvm startDistributor() throws Exception {
        Files.createDirectories(QUEUE);
        ChildJvm jvm = ChildJvm.start(new File("."), Daemon.class.getName(), "conf/bnimble-distributor.ini");
        jvm.waitForPort(PORT);
        return jvm;
    }

    static String get(String uri) throws Exception {
        return Http.send(PORT, "GET", uri, (String) null).text();
    }

    @Test
    public void distributesToTargetsAndQueuesOnDiskWhileTargetIsDown() throws Exception {
        // Clearing the queue first keeps files from an earlier run out of the exact counts of 1
        // and 0 checked below.
        EndPointDaemonTest.delete(QUEUE);
        ChildJvm endPoint = EndPointDaemonTest.startEndPoint(true);
        ChildJvm distributor = startDistributor();
        try {
            // 202 means the PUT was accepted and delivery happens later, which is why the content
            // is polled for rather than read at once.
            assertEquals(202, Http.send(PORT, "PUT", "/distributor/dist/a.html", "first").status);
            EndPointDaemonTest.waitForContent(DOCS.resolve("dist/a.html"), "first");
            assertTrue(get("/distributor/info?TargetStatus").contains("http://127.0.0.1:17611/endpoint: Up"));

            String throwAway = "http://127.0.0.1:17611/throwaway";
            assertEquals(200, Http.send(PORT, "POST", "/distributor", "ADD " + throwAway).status);
            // Adding the same URL a second time is refused with 400.
            assertEquals(400, Http.send(PORT, "POST", "/distributor", "ADD " + throwAway).status);
            assertEquals(202, Http.send(PORT, "PUT", "/distributor/dist/b.html", "second").status);
            EndPointDaemonTest.waitForContent(DOCS.resolve("dist/b.html"), "second");
            String counted = "Received 1 requests using the PUT method.";
            // This polls up to 100 times at 100 ms, so about 10 s, because the copy to the new
            // target is sent asynchronously. The count is exactly 1 because a.html went out before
            // this target was added.
            for (int i = 0; i < 100 && !Http.send(EndPointDaemonTest.PORT, "GET", "/throwaway/info?stats", (String) null)
                    .text().contains(counted); i++) {
                Thread.sleep(100);
            }
            assertTrue(Http.send(EndPointDaemonTest.PORT, "GET", "/throwaway/info?stats", (String) null).text().contains(counted));
            assertEquals(200, Http.send(PORT, "POST", "/distributor", "REMOVE " + throwAway).status);
            // a target added with a trailing slash is removed by its plain URL
            assertEquals(200, Http.send(PORT, "POST", "/distributor", "ADD " + throwAway + "/").status);
            assertEquals(200, Http.send(PORT, "POST", "/distributor", "REMOVE " + throwAway).status);
            assertFalse(get("/distributor/info?TargetStatus").contains(throwAway));

            // the target goes down: the content waits on disk, through a restart of the distributor
            EndPointDaemonTest.terminate(endPoint, EndPointDaemonTest.PORT);
            // With the endpoint down, the PUT is still accepted with 202.
            assertEquals(202, Http.send(PORT, "PUT", "/distributor/dist/c.html", "third").status);
            EndPointDaemonTest.terminate(distributor, PORT);
            // Exactly one queue entry is expected, holding c.html for the endpoint that is down.
            assertEquals(1, QUEUE.toFile().list().length);

            // Passing false keeps DOCS as it is. The restarted distributor must read the queue
            // back from disk and send c.html, after which the queue is empty again.
            endPoint = EndPointDaemonTest.startEndPoint(false);
            distributor = startDistributor();
            EndPointDaemonTest.waitForContent(DOCS.resolve("dist/c.html"), "third");
            assertEquals(0, QUEUE.toFile().list().length);
        } finally {
            // After the restart these variables hold the new JVMs, so this kill covers whichever
            // processes are running if an assertion fails.
            distributor.kill();
            endPoint.kill();
        }
    }
}
