/*
 * Tests the sender and receiver pair. Before each test the two config files and
 * conf/cddo/page.html are copied into a fresh temporary folder, and the sender, a Daedalus JVM on
 * 17501, is started there, so relative target/cddo paths resolve inside that folder. The receiver,
 * a Daemon on 17502, is started only by the tests that want it, which lets one test keep it down
 * at first. GET /dist on the sender lists the names still waiting to be sent, and it is empty once
 * delivery has been acknowledged.
 */
package com.ibm.webos.cddo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.daedalus.Daedalus;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.testutil.ChildJvm;
import com.ibm.webos.testutil.Http;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** conf/cddo-sender.ini pushing to conf/cddo-receiver.ini, both run from a copy in a temp folder. */
public class CDDODistributionTest {

    /**
     * TemporaryFolder gives each test its own root, so files and pending names from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ChildJvm sender;
    private ChildJvm receiver;

    @Before
    public void startSender() throws Exception {
        for (String name : new String[] { "cddo-sender.ini", "cddo-receiver.ini" }) {
            Files.copy(new File("conf", name).toPath(), new File(tmp.getRoot(), name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        new File(tmp.getRoot(), "conf/cddo").mkdirs();
        Files.copy(new File("conf/cddo/page.html").toPath(), new File(tmp.getRoot(), "conf/cddo/page.html").toPath());
        // The sender's and receiver's file roots are created before either JVM starts.
        new File(tmp.getRoot(), "target/cddo/sender/files").mkdirs();
        new File(tmp.getRoot(), "target/cddo/receiver/files").mkdirs();
        sender = ChildJvm.start(tmp.getRoot(), Daedalus.class.getName(), "cddo-sender.ini");
        sender.waitForPort(17501);
    }

    @After
    public void stop() throws Exception {
        // The receiver is null in tests that never start it.
        if (receiver != null) {
            receiver.kill();
        }
        sender.kill();
    }

    private void startReceiver() throws Exception {
        receiver = ChildJvm.start(tmp.getRoot(), Daemon.class.getName(), "cddo-receiver.ini");
        receiver.waitForPort(17502);
    }

    private Http post(String path, String body) throws Exception {
        return Http.send(17501, "POST", path, body);
    }

    /**
     * Every check of the pending list also asserts that /dist answered with 200.
     */
    private String pending() throws Exception {
        Http list = Http.send(17501, "GET", "/dist", (String) null);
        assertEquals(200, list.status);
        return list.text();
    }

    private File received(String path) {
        return new File(tmp.getRoot(), "target/cddo/receiver/files" + path);
    }

    private void waitForDelivery(String path) throws Exception {
        // This waits up to 200 × 100 ms, so 20 s. Delivery counts only when the file exists and
        // the pending list is empty, so the name must also have been cleared from the list.
        for (int i = 0; i < 200 && !(received(path).exists() && pending().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertTrue(sender.output(), received(path).exists());
        assertEquals("", pending());
    }

    /** A POST on the sender is saved there, reaches the receiver's files and is acked. */
    @Test
    public void postReachesReceiver() throws Exception {
        startReceiver();
        assertEquals(200, post("/save/a/one.txt", "hello cddo").status);
        waitForDelivery("/a/one.txt");
        assertEquals("hello cddo", new String(Files.readAllBytes(received("/a/one.txt").toPath())));
        assertTrue(new File(tmp.getRoot(), "target/cddo/sender/files/a/one.txt").exists());
        String acks = new String(Files.readAllBytes(new File(tmp.getRoot(), "target/cddo/sender/acks.log").toPath()));
        assertTrue(acks, acks.contains("Sink objects: /a/one.txt"));

        // an erase removes the sender's copy and sends nothing
        assertEquals(200, post("/save/a/one.txt?command=erase", "x").status);
        assertTrue(!new File(tmp.getRoot(), "target/cddo/sender/files/a/one.txt").exists());
        Thread.sleep(1000);
        assertEquals("", pending());

        assertEquals(200, post("/admin", "-terminate").status);
        // waitForExit returns false if the sender has not ended within 30, and its output then
        // becomes the failure message.
        assertTrue(sender.output(), sender.waitForExit(30));
    }

    /** A publish of conf/cddo/page.html goes through the CDDOSinkSavefile sink to the receiver. */
    @Test
    public void publishReachesReceiver() throws Exception {
        startReceiver();
        // A publish is accepted with 202 and delivered later, like the saves.
        assertEquals(202, post("/publish", "-objects /page.html").status);
        waitForDelivery("/page.html");
        String page = new String(Files.readAllBytes(received("/page.html").toPath()));
        assertTrue(page, page.contains("<h1>Published through CDDO</h1>"));
    }

    /** With the receiver down the name stays pending and listed; it is sent once the receiver is up. */
    @Test
    public void pendingUntilReceiverIsUp() throws Exception {
        assertEquals(200, post("/save/a/two.txt", "second").status);
        // No receiver is running, so after the pause the name must still be the only pending entry
        // and nothing may have arrived.
        Thread.sleep(1000);
        assertEquals("/a/two.txt", pending().trim());
        assertTrue(!received("/a/two.txt").exists());

        startReceiver();
        waitForDelivery("/a/two.txt");
        assertEquals("second", new String(Files.readAllBytes(received("/a/two.txt").toPath())));
    }

    /** -purge removes one pending name; an unknown name or command is refused. */
    @Test
    public void purgeRemovesPendingName() throws Exception {
        assertEquals(200, post("/save/b/three.txt", "third").status);
        assertEquals(200, post("/save/b/four.txt", "fourth").status);
        assertTrue(pending(), pending().contains("/b/three.txt") && pending().contains("/b/four.txt"));

        // The second purge of the same name gets 400 because it is no longer pending, and -list is
        // not a command /dist accepts.
        assertEquals(200, post("/dist", "-purge /b/three.txt").status);
        assertEquals("/b/four.txt", pending().trim());
        assertEquals(400, post("/dist", "-purge /b/three.txt").status);
        assertEquals(400, post("/dist", "-list").status);
    }
}
