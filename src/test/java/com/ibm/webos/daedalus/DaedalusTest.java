/*
 * Copies conf/daedalus.ini and two sample sources into a fresh temp folder under target, starts
 * Daedalus there in a child JVM before each test and kills it after each. The tests drive
 * publishing, admin commands, the ODG, recovery, mega-publish, sink updates, deletes and deferred
 * requests through DaedalusCtl and raw HTTP. Results the server writes under conf/daedalus in that
 * folder are read through Await, since they can appear after the reply. ctl, odg and startServer
 * all read the port field, so a test that changes it must do so before restarting the server.
 */
package com.ibm.webos.daedalus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.Await;
import com.ibm.webos.testutil.ChildJvm;
import com.ibm.webos.testutil.Http;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * conf/daedalus.ini, copied with conf/daedalus/src into a folder under target, run in a child
 * JVM on 127.0.0.1:17300 and driven through DaedalusCtl and HTTP as its user would.
 */
public class DaedalusTest {

    /**
     * Matches the loopback port in conf/daedalus.ini, since deferredRequestsEndWhenRetriedOrPurged
     * rewrites "loopback:" + PORT there; calls that use PORT rather than port hold only while the
     * port has not been moved.
     */
    static final int PORT = 17300;
    /** Above the range of a short: the restart with defer-time moves the server there. */
    static final int HIGH_PORT = 47300;

    /** Where the server listens and DaedalusCtl and HTTP requests go. */
    int port = PORT;
    /**
     * Temp folder of one test and working directory of the child JVM, so relative paths in the
     * config such as conf/daedalus resolve inside it.
     */
    File dir;
    /**
     * The server's home, matching the config's home key; file() resolves every name against it.
     */
    File home;
    ChildJvm server;

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory(new File("target").toPath(), "daedalus").toFile();
        home = new File(dir, "conf/daedalus");
        // mkdirs creates conf, conf/daedalus and src in one call, which the copies need because
        // Files.copy does not create parent folders.
        new File(home, "src").mkdirs();
        Files.copy(new File("conf/daedalus.ini").toPath(), new File(dir, "conf/daedalus.ini").toPath());
        for (String f : new String[] {"frag.inc", "page.html"}) {
            Files.copy(new File("conf/daedalus/src", f).toPath(), new File(home, "src/" + f).toPath());
        }
        startServer();
    }

    @After
    public void stop() throws Exception {
        server.kill();
    }

    /**
     * Blocks until the child accepts connections on the current port, so callers can send requests
     * straight after this returns.
     */
    void startServer() throws Exception {
        server = ChildJvm.start(dir, Daedalus.class.getName(), "conf/daedalus.ini");
        server.waitForPort(port);
    }

    /** Runs DaedalusCtl against the server and answers what it printed. */
    String ctl(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-h", "127.0.0.1", "-p", "" + port));
        all.addAll(Arrays.asList(args));
        return ChildJvm.run(dir, DaedalusCtl.class.getName(), all.toArray(new String[0]));
    }

    /** The internal request id of the reply line from handler. */
    static String requestId(String reply, String handler) {
        // A reply line such as "0000 ext int admin ! ..." splits on single spaces into fields, and
        // index 2 is the internal id; the first line naming the handler wins.
        for (String line : reply.split("\n")) {
            if (line.contains(" " + handler + " ! ")) {
                return line.split(" ")[2];
            }
        }
        // Fails with the whole reply as message when no line names the handler, so the test output
        // shows what came back.
        throw new AssertionError(reply);
    }

    File file(String name) {
        return new File(home, name);
    }

    String read(String name) throws Exception {
        return Await.read(file(name));
    }

    void write(String name, String text) throws Exception {
        file(name).getParentFile().mkdirs();
        // ISO-8859-1 maps each char to one byte, so the file holds exactly the text as long as it
        // stays within that set.
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Waits until the file exists and holds text; answers its content. */
    String await(String name, String text) throws Exception {
        return Await.text(file(name), text);
    }

    int count(String name, String text) throws Exception {
        // Limit -1 keeps trailing empty pieces, so "x1x" split on "x" gives 3 pieces, which is 2
        // occurrences; quoting matches characters like ")" literally, and a missing file counts 0.
        return file(name).exists() ? read(name).split(java.util.regex.Pattern.quote(text), -1).length - 1 : 0;
    }

    /** Waits until the file holds text n times. */
    void awaitCount(String name, String text, int n) throws Exception {
        // A read that throws, for instance while the file is still absent, counts as not yet, and
        // the poll goes on.
        Await.until(n + " times " + text + " in " + name, () -> {
            try {
                return count(name, text) == n;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Sends the command as the body of a POST to /odg on the current port.
     */
    Http odg(String command) throws Exception {
        return Http.send(port, "POST", "/odg", command);
    }

    void publishSample() throws Exception {
        // The 202 reply only says the request was taken, so the publish ack line in ack.log is
        // awaited before any sink file is read.
        assertTrue(ctl("se", "publish", "-objects", "/frag.inc", "/page.html").contains("Status=202"));
        await("ack.log", "publish) 1101");
    }

    @Test
    public void publishAssemblesPagesRebuildsThemAndTakesCommandFiles() throws Exception {
        publishSample();
        String page = read("sink/page.html");
        // The fragment directive of page.html is replaced by the text of frag.inc, and none of the
        // directive remains.
        assertTrue(page, page.contains("Hello from the fragment") && !page.contains("fragment("));
        assertEquals(read("src/frag.inc"), read("sink/frag.inc"));

        // Republishing only frag.inc must also rebuild page.html, its dependent, which the await
        // on the sink copy proves.
        write("src/frag.inc", "Changed fragment\n");
        ctl("se", "publish", "-objects", "/frag.inc");
        await("sink/page.html", "Changed fragment");

        // su sends the file as one request, -th n sends each line on its own
        write("src/a.html", "a <!--%fragment(frag.inc)-->");
        write("src/b.html", "b <!--%fragment(frag.inc)-->");
        write("cmds", "-objects /a.html\n# a comment\n-objects /b.html\n");
        assertTrue(ctl("su", "publish", file("cmds").getAbsolutePath()).contains("Status=202"));
        await("sink/b.html", "b Changed fragment");
        // Deleting the first round's output lets the second round's awaits see only files written
        // by the -th run.
        file("sink/a.html").delete();
        file("sink/b.html").delete();
        String out = ctl("-th", "2", "su", "publish", file("cmds").getAbsolutePath());
        // Three lines in cmds give two 202 replies, so the comment line is not sent as a request.
        assertEquals(out, 2, out.split("Status=202", -1).length - 1);
        await("sink/a.html", "a Changed fragment");
        await("sink/b.html", "b Changed fragment");

        // te ends the server once the active requests are done, which waitForExit confirms.
        assertTrue(ctl("te").contains("Status=200"));
        assertTrue(server.waitForExit(30));
    }

    @Test
    public void adminCommandsQueryPurgeAndStop() throws Exception {
        // "-raw qu" is split on its space into two arguments for DaedalusCtl.
        for (String c : new String[] {"sta", "sto", "rollog", "-raw qu"}) {
            assertTrue(c, ctl(c.split(" ")).contains("Status=200"));
        }
        // rollog has rolled the log, so the start-up line is now in daedalus.log.old.
        assertTrue(read("daedalus.log.old").contains("logging started"));
        assertTrue(ctl("qu").contains("publish"));
        assertTrue(ctl("chsi", "sink", "disabled").contains("Status=200"));
        assertTrue(ctl("chsi", "sink", "enabled").contains("Status=200"));
        // An unknown sink name is refused with 400.
        assertTrue(ctl("chsi", "nosuch", "enabled").contains("Status=400"));

        // a sink write that keeps failing holds the request open
        write("src/sub/p.html", "<p>held</p>");
        // A plain file where the folder sub must be makes each write of sub/p.html fail, so the
        // request stays active for qa, the admin page, qt and pu to see.
        write("sink/sub", "not a folder");
        String id = requestId(ctl("se", "publish", "-id", "job1", "-objects", "/sub/p.html"), "publish");
        assertTrue(ctl("qa").contains("job1"));
        // The admin page is fetched on PORT, which is the same as port in this test.
        assertTrue(Http.send(PORT, "GET", "/admin", (String) null).text().contains("<TD>job1</TD>"));
        assertTrue(ctl("qt", id).contains("Status=200"));
        assertTrue(ctl("pu", id).contains("Status=200"));
        // After pu the same id is still known to qt, which reports it purged.
        assertTrue(ctl("qt", id).contains("purged"));
        // No request has id 999 here, so qt gives 400.
        assertTrue(ctl("qt", "999").contains("Status=400"));

        assertTrue(ctl("quitnow").contains("Status=200"));
        assertTrue(server.waitForExit(30));
    }

    @Test
    public void odgQueriesChangesAndServesItsRepository() throws Exception {
        publishSample();
        // -qall lists both published objects in this order.
        assertTrue(odg("-qall").text().contains("/frag.inc /page.html"));
        assertTrue(odg("-qdependents /frag.inc -edgetype composition").text().contains("/page.html"));
        assertTrue(odg("-qdependencies /page.html -edgetype composition").text().contains("/frag.inc"));
        assertTrue(odg("-qchain /frag.inc -edgetype composition").text().contains("/frag.inc /page.html"));
        // Without -edgetype the query is refused with 400.
        assertEquals(400, odg("-qdependents /frag.inc").status);
        Http count = odg("-cdependents /frag.inc -edgetype composition");
        assertEquals(200, count.status);
        // The count reply starts with 1123 and ends with 1, page.html being the one dependent;
        // (?s) lets .* run across lines.
        assertTrue(count.text(), count.text().matches("(?s)1123 .* 1\\s*"));

        // x.inc with an edge to page.html is a dependency and not an orphan; dropping the edge
        // makes it an orphan, and dropping the object removes it from -qall.
        assertEquals(200, odg("-aobject /x.inc").status);
        assertEquals(200, odg("-aedge -from /x.inc -to /page.html -edgetype composition").status);
        assertTrue(odg("-qdependencies /page.html -edgetype composition").text().contains("/x.inc"));
        assertTrue(odg("-qorphans").text(), !odg("-qorphans").text().contains("/x.inc"));
        assertEquals(200, odg("-dedge -from /x.inc -to /page.html -edgetype composition").status);
        assertTrue(odg("-qorphans").text().contains("/x.inc"));
        assertEquals(200, odg("-dobject /x.inc").status);
        assertFalse(odg("-qall").text().contains("/x.inc"));

        // -dosnapshot writes the graph as edge commands to odg/snapshot.log, and -copy leaves
        // odgfile.odg in odg/backup.
        assertEquals(200, odg("-dosnapshot").status);
        assertTrue(read("odg/snapshot.log").contains("-aedge -from /frag.inc -to /page.html"));
        assertEquals(200, odg("-copy").status);
        assertTrue(file("odg/backup/odgfile.odg").exists());

        // source serves the raw file; frag.inc has no directives, so its assembled form equals its
        // source, while an unknown name gives 404.
        assertEquals(read("src/page.html"), Http.send(PORT, "GET", "/odg/source/page.html", (String) null).text());
        assertEquals(read("src/frag.inc"), Http.send(PORT, "GET", "/odg/assembled/frag.inc", (String) null).text());
        assertEquals(404, Http.send(PORT, "GET", "/odg/assembled/none.inc", (String) null).status);
    }

    @Test
    public void requestOpenAtStopIsRunAgainAtNextStart() throws Exception {
        write("src/sub/p.html", "<p>held</p>");
        write("sink/sub", "not a folder");
        // The blocked sink keeps this request open, and a recover file named after its internal id
        // is written under root.
        String id = requestId(ctl("se", "publish", "-objects", "/sub/p.html"), "publish");
        File recover = file("root/recover_" + id);
        assertTrue(recover.exists());
        // quitnow stops the server while the request is still open, so the recover file outlives
        // the process.
        ctl("quitnow");
        assertTrue(server.waitForExit(30));
        assertTrue(recover.exists());

        // With the blocking file gone, the replay at start can write the page, after which the
        // recover file is removed.
        file("sink/sub").delete();
        startServer();
        await("sink/sub/p.html", "<p>held</p>");
        Await.until("the recover file to go", () -> !recover.exists());
    }

    @Test
    public void megaPublishAssemblesInBatchesInDependencyOrder() throws Exception {
        // frag.inc is in m.inc and page.html, m.inc in p.html and q.html; the names are such that
        // the graph is walked from p.html and m.inc before frag.inc
        write("src/m.inc", "m <!--%fragment(frag.inc)-->");
        write("src/p.html", "p <!--%fragment(m.inc)-->");
        write("src/q.html", "q <!--%fragment(m.inc)-->");
        // The first publish records the composition edges that mpublish then orders its batches
        // by.
        ctl("se", "publish", "-objects", "/p.html", "/q.html", "/m.inc", "/frag.inc", "/page.html");
        await("sink/q.html", "q m Hello");
        write("src/frag.inc", "Mega");
        ctl("se", "mpublish", "-objects", "/p.html", "/q.html", "/m.inc", "/frag.inc", "/page.html");
        // a batch for each level: frag.inc; m.inc and page.html; p.html and q.html
        awaitCount("ack.log", "mpublish) 1101", 3);
        // Both pages show Mega through m.inc, so m.inc was rebuilt before p.html and q.html.
        assertEquals("p m Mega", read("sink/p.html"));
        assertEquals("q m Mega", read("sink/q.html"));
        assertTrue(read("sink/page.html").contains("Mega"));
    }

    @Test
    public void updateSinkCopiesRenamesAndDeletes() throws Exception {
        write("src/u.txt", "update me");
        ctl("se", "usink", "-objects", "/u.txt");
        await("sink/u.txt", "update me");
        // -update with -from and -to writes the source under a new sink name; -update alone is
        // refused with 400.
        ctl("se", "usink", "-update", "-from", "/u.txt", "-to", "/v.txt");
        await("sink/v.txt", "update me");
        assertTrue(ctl("se", "usink", "-update").contains("Status=400"));
        // -delete takes several names and removes each sink copy.
        ctl("se", "usink", "-delete", "/u.txt", "/v.txt");
        Await.until("the sink copies to go", () -> !file("sink/u.txt").exists() && !file("sink/v.txt").exists());
    }

    @Test
    public void deleteRemovesObjectsFromTheOdgAndTheSink() throws Exception {
        publishSample();
        // a missing name fails the whole request: nothing is deleted
        ctl("se", "delete", "-delete", "/page.html", "/nope.html");
        // A failed delete is visible only through its ack line, so that line is awaited before
        // checking that nothing changed.
        await("ack.log", "delete) 9151");
        assertTrue(file("sink/page.html").exists());
        assertTrue(odg("-qall").text().contains("/page.html"));

        ctl("se", "delete", "-delete", "/page.html");
        Await.until("sink/page.html to go", () -> !file("sink/page.html").exists());
        assertFalse(odg("-qall").text().contains("/page.html"));
        // frag.inc, which page.html included, stays in the sink.
        assertTrue(file("sink/frag.inc").exists());
    }

    @Test
    public void deferredRequestsEndWhenRetriedOrPurged() throws Exception {
        // The server is stopped so the config can be rewritten; both replacements rely on the
        // exact text "home = conf/daedalus\n" and "loopback:17300" in the copied ini.
        ctl("quitnow");
        assertTrue(server.waitForExit(30));
        File ini = new File(dir, "conf/daedalus.ini");
        String conf = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(ini.toPath(), conf.replace("home = conf/daedalus\n", "home = conf/daedalus\ndefer-time = 1\n")
                .replace("loopback:" + PORT, "loopback:" + HIGH_PORT).getBytes(StandardCharsets.ISO_8859_1));
        // on a port above 32767, which DaedalusCtl -p takes as it is
        port = HIGH_PORT;
        startServer();

        // objects missing from src are deferred: one is retried once it is there, the others purged
        List<String> ids = new ArrayList<>();
        // None of the twelve files exists in src, so each request is deferred; its id is taken
        // from the reply through requestId.
        for (int i = 0; i < 12; i++) {
            ids.add(requestId(Http.send(port, "POST", "/publish", "-objects /d" + i + ".html").text(), "publish"));
        }
        write("src/d0.html", "d0");
        // d0 is written first so its retry can succeed, and the other eleven are purged through
        // POST /admin.
        for (String id : ids.subList(1, 12)) {
            assertEquals(200, Http.send(port, "POST", "/admin", "-purge " + id).status);
        }
        await("sink/d0.html", "d0");
        // Each of the twelve requests ends with a publish ack, whether it was retried or purged.
        awaitCount("ack.log", "publish) ", 12);
        String out = ctl("te");
        assertTrue(out, out.contains("Status=200"));
        assertTrue(server.output(), server.waitForExit(30));
    }
}
