/*
 * Runs Daemon and Daedalus configs from conf in child JVMs, each in a fresh folder under target
 * made by workDir, and checks them over HTTP on fixed loopback ports. The tests cover page
 * assembly with fragment fallbacks, Savefile receipt, the delete tool with backup and a releaser
 * socket, basic auth, logging with wrap, stats distribution and failed-task recording. A test that
 * needs a peer opens a ServerSocket on the port the config sends to and accepts one connection
 * from the child. Each test kills its child in finally, so the port is free for later runs.
 */
package com.ibm.webos.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.daedalus.Daedalus;
import com.ibm.webos.testutil.Await;
import com.ibm.webos.testutil.ChildJvm;
import com.ibm.webos.testutil.Http;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class DaemonTest {

    /** conf/daemon.ini: the daemon assembles a page from conf/docs and stops on -terminate. */
    @Test
    public void servesAssembledFileAndTerminates() throws Exception {
        // conf/docs with pages whose first fragment is missing or breaks off, the second there or not
        File dir = workDir("daemon", "target");
        // workDir links conf to the shared folder, so the link is replaced by a real conf and
        // files written into conf/docs stay out of the project.
        Files.delete(new File(dir, "conf").toPath());
        Files.createDirectories(new File(dir, "conf/docs").toPath());
        Files.copy(new File("conf/daemon.ini").toPath(), new File(dir, "conf/daemon.ini").toPath());
        for (String f : new String[] { "index.html", "header.inc" }) {
            Files.copy(new File("conf/docs", f).toPath(), new File(dir, "conf/docs/" + f).toPath());
        }
        // In fb.html the first choice is missing and header.inc is used; in none.html no choice
        // exists; in pf.html the first choice part.inc exists but breaks off at its own missing
        // fragment.
        Files.write(new File(dir, "conf/docs/fb.html").toPath(), "<!--%fragment(missing.inc,header.inc)-->".getBytes());
        Files.write(new File(dir, "conf/docs/none.html").toPath(), "<!--%fragment(missing.inc,gone.inc)-->".getBytes());
        Files.write(new File(dir, "conf/docs/part.inc").toPath(), "start<!--%fragment(gone.inc)-->end".getBytes());
        Files.write(new File(dir, "conf/docs/pf.html").toPath(), "<!--%fragment(part.inc,header.inc)-->".getBytes());
        ChildJvm daemon = ChildJvm.start(dir, Daemon.class.getName(), "conf/daemon.ini");
        try {
            daemon.waitForPort(17049);
            Http page = Http.send(17049, "GET", "/pages/index.html", (String) null);
            assertEquals(200, page.status);
            assertTrue(page.text(), page.text().contains("<h1>Welcome</h1>"));
            assertTrue(page.text(), !page.text().contains("fragment("));
            page = Http.send(17049, "GET", "/pages/fb.html", (String) null);
            assertEquals(page.reason, 200, page.status);
            // Only the text of header.inc is served, so the directive is replaced completely.
            assertEquals("<h1>Welcome</h1>\n", page.text());
            // nothing of a first choice that breaks off is kept before the second
            assertEquals("<h1>Welcome</h1>\n", Http.send(17049, "GET", "/pages/pf.html", (String) null).text());
            // a header with no space after its colon
            assertEquals(200, Http.send(17049, "GET", "/pages/index.html", (String) null, "Accept:*/*").status);

            assertEquals(404, Http.send(17049, "GET", "/pages/missing.html", (String) null).status);
            // A page whose fragment choices all fail gives 404, as a missing page does.
            assertEquals(404, Http.send(17049, "GET", "/pages/none.html", (String) null).status);

            // An unknown admin option gives 400, and -terminate gives 200 and ends the process.
            assertEquals(400, Http.send(17049, "POST", "/admin", "-bogus").status);
            assertEquals(200, Http.send(17049, "POST", "/admin", "-terminate").status);
            assertTrue(daemon.output(), daemon.waitForExit(30));
        } finally {
            daemon.kill();
        }
    }

    /** conf/receive.ini: Savefile stores bodies, counts them, and HEAD fails while the last save failed. */
    @Test
    public void receivesFiles() throws Exception {
        File dir = workDir("receive", "received");
        ChildJvm daemon = ChildJvm.start(dir, Daemon.class.getName(), "conf/receive.ini");
        try {
            daemon.waitForPort(17210);
            // The path after /save becomes the path under received, with the folder a created by
            // the daemon.
            assertEquals(200, Http.send(17210, "POST", "/save/a/b.txt", "hello").status);
            assertEquals("hello", Await.read(new File(dir, "received/a/b.txt")));
            Http status = Http.send(17210, "GET", "/save", (String) null);
            assertTrue(status.text(), status.text().contains("filesReceived=1"));
            assertEquals(200, Http.send(17210, "HEAD", "/save", (String) null).status);

            // A path with .. is refused with 400; /a/b.txt/c fails with 500 because b.txt is a
            // file, and after that failed save HEAD gives 500 too.
            assertEquals(400, Http.send(17210, "POST", "/save/../out.txt", "x").status);
            assertEquals(500, Http.send(17210, "POST", "/save/a/b.txt/c", "x").status);
            assertEquals(500, Http.send(17210, "HEAD", "/save", (String) null).status);

            // /notify stores its body under the same received folder.
            assertEquals(200, Http.send(17210, "POST", "/notify/c.txt", "note").status);
            assertEquals("note", Await.read(new File(dir, "received/c.txt")));
        } finally {
            daemon.kill();
        }
    }

    /** conf/deletetool.ini: files not kept are backed up, deleted and sent to the releaser. */
    @Test
    public void deletesAllButKeptFiles() throws Exception {
        // site/sub and backup exist up front; site holds one kept file and two others at two
        // depths.
        File dir = workDir("delete", "site/sub", "backup");
        Files.write(new File(dir, "site/keep.html").toPath(), "keep".getBytes());
        File old = new File(dir, "site/sub/old.html");
        Files.write(old.toPath(), "old".getBytes());
        File old2 = new File(dir, "site/old2.html");
        Files.write(old2.toPath(), "old2".getBytes());
        ChildJvm daemon = ChildJvm.start(dir, Daemon.class.getName(), "conf/deletetool.ini");
        // The releaser socket is bound before the delete, so the daemon's connection to 17221
        // finds a listener and waits in the backlog until accept.
        try (ServerSocket releaser = new ServerSocket(17221, 5, InetAddress.getByName("127.0.0.1"))) {
            daemon.waitForPort(17220);
            // A path that climbs out of the site with .. is refused with 400.
            assertEquals(400, Http.send(17220, "POST", "/delete/test/../..", "/keep.html\n").status);
            // The body lists the files to keep, one per line, as paths under the site.
            Http r = Http.send(17220, "POST", "/delete/test/", "/keep.html\n");
            assertEquals(200, r.status);
            // The reason phrase carries no newline; the deleted names come one per line in the
            // body.
            assertTrue(r.reason, !r.reason.contains("\n"));
            assertTrue(r.text(), r.text().contains("Deleted " + old.getAbsolutePath() + "\n")
                    && r.text().contains("Deleted " + old2.getAbsolutePath() + "\n"));

            // accept gives up after 10 seconds if the daemon never connects, and readAllBytes
            // reads until the daemon closes its side.
            releaser.setSoTimeout(10000);
            try (Socket told = releaser.accept()) {
                String lines = new String(told.getInputStream().readAllBytes());
                assertTrue(lines, lines.contains(old.getAbsolutePath() + "\n") && lines.contains(old2.getAbsolutePath() + "\n"));
            }
            assertTrue(!old.exists() && !old2.exists() && new File(dir, "site/keep.html").exists());
            // Backups keep the site's folder layout under backup, gzipped with a .gz suffix.
            File backup = new File(dir, "backup/site/sub/old.html.gz");
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(backup))) {
                assertEquals("old", new String(in.readAllBytes()));
            }

            // a file that cannot be backed up is not deleted
            File held = new File(dir, "site/held/old3.html");
            held.getParentFile().mkdirs();
            Files.write(held.toPath(), "old3".getBytes());
            // A plain file where the folder backup/site/held must be makes the backup fail, so the
            // delete answers 403 and leaves the file.
            Files.write(new File(dir, "backup/site/held").toPath(), "not a folder".getBytes());
            r = Http.send(17220, "POST", "/delete/test/held", "/keep.html\n");
            assertEquals(r.text(), 403, r.status);
            assertTrue(held.exists());
        } finally {
            daemon.kill();
        }
    }

    /** conf/basicauth.ini: the pages answer 401 unless the request carries a known user. */
    @Test
    public void basicAuthGuardsPages() throws Exception {
        ChildJvm daemon = ChildJvm.start(workDir("auth"), Daemon.class.getName(), "conf/basicauth.ini");
        try {
            daemon.waitForPort(17230);
            // Missing, mismatched and empty credentials each give 401; only the pair marked secret
            // gets the page.
            assertEquals(401, Http.send(17230, "GET", "/pages/index.html", (String) null).status);
            assertEquals(401, Http.send(17230, "GET", "/pages/index.html", (String) null,
                    "Authorization: Basic d2Vib3M6d3Jvbmc=").status);  // webos:wrong
            assertEquals(401, Http.send(17230, "GET", "/pages/index.html", (String) null,
                    "Authorization: Basic").status);
            Http page = Http.send(17230, "GET", "/pages/index.html", (String) null,
                    "Authorization: Basic d2Vib3M6c2VjcmV0");  // webos:secret
            assertEquals(200, page.status);
            assertTrue(page.text(), page.text().contains("<h1>Welcome</h1>"));
        } finally {
            daemon.kill();
        }
    }

    /** conf/logging.ini: the Logger writes info, error and access lines and wraps at log-size. */
    @Test
    public void logsAndWraps() throws Exception {
        File dir = workDir("logging");
        ChildJvm daemon = ChildJvm.start(dir, Daemon.class.getName(), "conf/logging.ini");
        try {
            daemon.waitForPort(17240);
            // Sixty page requests write enough access lines to pass the log-size of
            // conf/logging.ini and wrap the log into daemon.log.old.
            for (int i = 0; i < 60; i++) {
                assertEquals(200, Http.send(17240, "GET", "/pages/index.html", (String) null).status);
            }
            assertEquals(404, Http.send(17240, "GET", "/nothing", (String) null).status);
            assertEquals(200, Http.send(17240, "POST", "/admin", "-terminate").status);
            assertTrue(daemon.output(), daemon.waitForExit(30));
        } finally {
            daemon.kill();
        }
        File old = new File(dir, "daemon.log.old");
        assertTrue(old.exists());
        // Both files are read, since the wrap can leave a sought line in either.
        String log = Await.read(old) + Await.read(new File(dir, "daemon.log"));
        assertTrue(log, log.contains("\"GET /nothing HTTP/1.0\" 404 0"));
        assertTrue(log, log.contains("Error)"));
        assertTrue(log, log.contains("Exit)"));
    }

    /** conf/daemon-stats.ini: the stats go to stats.log and, serialized, to a socket named by POST. */
    @Test
    public void distributesStats() throws Exception {
        File dir = workDir("stats");
        ChildJvm daemon = ChildJvm.start(dir, Daemon.class.getName(), "conf/daemon-stats.ini");
        try (ServerSocket viewer = new ServerSocket(17251, 5, InetAddress.getByName("127.0.0.1"))) {
            daemon.waitForPort(17250);
            // A body with a host but no port is refused with 400; host and port make the daemon
            // connect to the viewer.
            assertEquals(400, Http.send(17250, "POST", "/stats", "127.0.0.1").status);
            assertEquals(200, Http.send(17250, "POST", "/stats", "127.0.0.1 17251").status);
            viewer.setSoTimeout(10000);
            try (Socket s = viewer.accept()) {
                // Reads wait up to 20 seconds for the daemon to send its first stats.
                s.setSoTimeout(20000);
                ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                // The stream opens with a Long, then a Stats object named files.
                assertTrue(in.readObject() instanceof Long);
                assertEquals("files", ((Stats) in.readObject()).getName());
            }
            // The same stats reach stats.log as a line with files after a tab.
            Await.text(new File(dir, "stats.log"), "\tfiles ");
        } finally {
            daemon.kill();
        }
    }

    /** conf/failedtask.ini: an ack that cannot be delivered is recorded by the failed-task handler. */
    @Test
    public void recordsFailedTask() throws Exception {
        File dir = workDir("failed");
        ChildJvm daedalus = ChildJvm.start(dir, Daedalus.class.getName(), "conf/failedtask.ini");
        try {
            daedalus.waitForPort(17260);
            // The publish is taken with 202; its ack then cannot be delivered, and that failure is
            // written to failed-tasks.log.
            assertEquals(202, Http.send(17260, "POST", "/publish", "-objects index.html").status);
            Await.text(new File(dir, "failed-tasks.log"),
                    "Task Failed: pluggable=releaser, task=com.ibm.webos.daedalus.AckTask");
        } finally {
            daedalus.kill();
        }
    }

    /** A fresh folder under target holding the given folders and a link to conf, to run a config in. */
    private static File workDir(String name, String... dirs) throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), name).toFile();
        // The symbolic link lets configs with relative conf paths run from the temp folder without
        // copying; it needs a file system that supports symlinks.
        Files.createSymbolicLink(new File(dir, "conf").toPath(), new File("conf").getAbsoluteFile().toPath());
        for (String d : dirs) {
            // mkdirs creates nested folders such as site/sub in one call.
            new File(dir, d).mkdirs();
        }
        return dir;
    }
}
