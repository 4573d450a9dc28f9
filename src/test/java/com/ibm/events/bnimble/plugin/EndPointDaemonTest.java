/*
 * Runs one endpoint daemon, from conf/bnimble-endpoint.ini, for the whole class: start launches it
 * before the first test and stop terminates it after the last. All tests therefore share one
 * document root and one set of handler counters. Each test works in its own subdirectory of DOCS
 * and uses handlers that no other test in this class calls, so exact counts still hold. The static
 * helpers for starting, terminating, deleting, reading and waiting are also used by
 * DistributorTest.
 */
package com.ibm.events.bnimble.plugin;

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
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** conf/bnimble-endpoint.ini: the EndPoint and the tools on its document root, in one daemon. */
public class EndPointDaemonTest {

    /**
     * This port is also the target that DistributorTest reaches through its distributor.
     */
    static final int PORT = 17611;
    /**
     * A Basic authorization header. The tests expect it to be accepted where the same request
     * without it, or with a wrong password, gets 401.
     */
    static final String AUTH = "Authorization: Basic "
            + Base64.getEncoder().encodeToString("publisher:secret".getBytes());
    static final Path DOCS = Paths.get("target/bnimble/docs");
    static ChildJvm daemon;

    @BeforeClass
    public static void start() throws Exception {
        daemon = startEndPoint(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        terminate(daemon, PORT);
    }

    /** Starts the endpoint daemon, with fresh document and backup roots if clean. */
    static ChildJvm startEndPoint(boolean clean) throws Exception {
        if (clean) {
            delete(DOCS);
            delete(Paths.get("target/bnimble/backup"));
            Files.deleteIfExists(Paths.get("target/bnimble/endpoint.log")); // a fresh log, not one wrapped by earlier runs
        }
        Files.createDirectories(DOCS);
        Files.createDirectories(Paths.get("target/bnimble/backup"));
        ChildJvm jvm = ChildJvm.start(new File("."), Daemon.class.getName(), "conf/bnimble-endpoint.ini");
        jvm.waitForPort(PORT);
        return jvm;
    }

    /**
     * The daemon is asked to end itself through /admin, with its output as the failure message.
     * The kill in the finally block makes sure the process is gone even when the POST or the wait
     * fails.
     */
    static void terminate(ChildJvm jvm, int port) throws Exception {
        try {
            assertEquals(200, Http.send(port, "POST", "/admin", "-terminate").status);
            assertTrue(jvm.output(), jvm.waitForExit(60));
        } finally {
            jvm.kill();
        }
    }

    static void delete(Path dir) throws Exception {
        // Reverse order puts a path after everything below it, so each directory's contents are
        // deleted before the directory itself.
        if (Files.exists(dir)) {
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static String read(Path file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the file compares directly with the ASCII text
        // the tests wrote.
        return new String(Files.readAllBytes(file), "ISO-8859-1");
    }

    /** Waits up to 30 s for the file to hold the text. */
    static void waitForContent(Path file, String text) throws Exception {
        for (int i = 0; i < 300 && !(Files.exists(file) && read(file).equals(text)); i++) {
            Thread.sleep(100);
        }
        // A missing file is reported as null, so a failure shows whether the file never appeared
        // or holds other text.
        assertEquals(text, Files.exists(file) ? read(file) : null);
    }

    @Test
    public void endPointNeedsCredentialsAndRenamesInSequenceOrder() throws Exception {
        // A request with no header and a request with a wrong password both get 401.
        assertEquals(401, Http.send(PORT, "PUT", "/endpoint/seq.html", "x").status);
        assertEquals(401, Http.send(PORT, "PUT", "/endpoint/seq.html", "x",
                "Authorization: Basic " + Base64.getEncoder().encodeToString("publisher:wrong".getBytes())).status);

        // sequence 3 arrives before 2: 2 is renamed into place first, so 3 stays
        assertEquals(202, Http.send(PORT, "PUT", "/endpoint/seq.html", "third", AUTH,
                "Originator-ID: t1", "Sequence-Number: 3").status);
        assertEquals(202, Http.send(PORT, "PUT", "/endpoint/seq.html", "second", AUTH,
                "Originator-ID: t1", "Sequence-Number: 2").status);

        // With staging turned off the reply is 200 and the file is already in place, so it is read
        // without waiting.
        assertEquals(200, Http.send(PORT, "PUT", "/endpoint/now/now.html", "at once", AUTH,
                "Stage-Content: False").status);
        assertEquals("at once", read(DOCS.resolve("now/now.html")));

        // The staged sequence files are renamed in the background. This waits up to 30 s for none
        // to be left before checking which content won.
        for (int i = 0; i < 300 && staged() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, staged());
        assertEquals("third", read(DOCS.resolve("seq.html")));
    }

    private static long staged() throws Exception {
        // Files.list sees only the top level of DOCS, where the staged file for seq.html lies.
        try (Stream<Path> files = Files.list(DOCS)) {
            return files.filter(p -> p.toString().endsWith(".stg")).count();
        }
    }

    @Test
    public void fileInformationAnswersCheckAndExcludeLines() throws Exception {
        // The test builds a.txt (3 bytes), skip.txt, sub/c.txt and a relative link named linked
        // that points to sub inside info.
        Path info = DOCS.resolve("info");
        Files.createDirectories(info.resolve("sub"));
        Files.write(info.resolve("a.txt"), "abc".getBytes());
        Files.write(info.resolve("skip.txt"), "s".getBytes());
        Files.write(info.resolve("sub/c.txt"), "c".getBytes());
        Files.createSymbolicLink(info.resolve("linked"), Paths.get("sub"));

        // Replies name paths URL-encoded with a leading slash, followed by the size. For example,
        // a.txt holding "abc" gives "OK %2Finfo%2Fa.txt 3".
        String lines = "CHECK info\nEXCLUDE info/skip.txt\nCHECK missing.txt\n";
        Http r = Http.send(PORT, "POST", "/fileinfo", lines, "Date-Info: False");
        assertEquals(200, r.status);
        String text = r.text();
        assertTrue(text, text.contains("OK %2Finfo%2Fa.txt 3\n"));
        assertTrue(text, text.contains("OK %2Finfo%2Fsub%2Fc.txt 1\n"));
        assertTrue(text, text.contains("EXCLUDED %2Finfo%2Fskip.txt File excluded from check\n"));
        assertTrue(text, text.contains("ERROR %2Fmissing.txt File Does Not Exist\n"));
        // By default the link is not followed. With Follow-Symlinks set, c.txt is reached through
        // it, and Size-Info False drops the trailing size.
        assertFalse(text, text.contains("linked"));

        text = Http.send(PORT, "POST", "/fileinfo", "CHECK info\n", "Follow-Symlinks: True",
                "Date-Info: False", "Size-Info: False").text();
        assertTrue(text, text.contains("OK %2Finfo%2Flinked%2Fc.txt\n"));

        // A path that climbs out of the root, and a verb other than CHECK or EXCLUDE, both get
        // 400.
        assertEquals(400, Http.send(PORT, "POST", "/fileinfo", "CHECK ../etc\n").status);
        assertEquals(400, Http.send(PORT, "POST", "/fileinfo", "LIST info\n").status);
    }

    @Test
    public void deleteFilesBacksUpAndDeletesAndListFilesLists() throws Exception {
        Files.createDirectories(DOCS.resolve("del"));
        Files.write(DOCS.resolve("del/x.html"), "x".getBytes());
        Files.write(DOCS.resolve("del/y.html"), "y".getBytes());

        // A recursive directory entry lists the files inside it, each as a file-type="file" entry
        // with its encoded path.
        String list = Http.send(PORT, "POST", "/list",
                "<list><file file-type=\"directory\" recurse=\"true\">del</file></list>").text();
        assertTrue(list, list.contains("file-type=\"file\""));
        assertTrue(list, list.contains(">%2Fdel%2Fx.html</file>"));
        // every entry asked for is answered
        list = Http.send(PORT, "POST", "/list", "<list><file file-type=\"file\">del/x.html</file>"
                + "<file file-type=\"file\">del/y.html</file><file file-type=\"directory\">del</file></list>").text();
        assertTrue(list, list.contains("reference-file=\"del/x.html\"") && list.contains("reference-file=\"del/y.html\"")
                && list.contains("reference-file=\"del\""));
        // markup in a name is escaped, and a name that does not decode still gets a whole reply
        Files.createDirectories(DOCS.resolve("R&D"));
        // R%26D decodes to R&D, and the reply escapes the ampersand in the reference-file
        // attribute. In 100%.html the % is not followed by two hex digits, so the name cannot be
        // decoded, yet the reply is still 200 and ends with </FileList>.
        list = Http.send(PORT, "POST", "/list", "<list><file file-type=\"directory\">R%26D</file></list>").text();
        assertTrue(list, list.contains("reference-file=\"R&amp;D\""));
        Http r = Http.send(PORT, "POST", "/list", "<list><file file-type=\"file\">100%.html</file></list>");
        assertEquals(200, r.status);
        assertTrue(r.text(), r.text().contains("</FileList>"));

        // Deleting needs AUTH, while listing above did not.
        assertEquals(401, Http.send(PORT, "POST", "/delete", "<d><file>del/x.html</file></d>").status);
        // The %2F in the first name decodes to a slash. The second name leaves the root and is
        // refused as a server-side exclusion. The deleted file is backed up under the backup root
        // as x.html followed by a suffix.
        r = Http.send(PORT, "POST", "/delete",
                "<d><file>del%2Fx.html</file><file>../outside.html</file></d>", AUTH);
        assertEquals(200, r.status);
        assertTrue(r.text(), r.text().contains("delete-success=\"True\""));
        assertTrue(r.text(), r.text().contains("delete-failure-reason=\"Server Side Exclusion\""));
        assertFalse(Files.exists(DOCS.resolve("del/x.html")));
        try (Stream<Path> backups = Files.list(Paths.get("target/bnimble/backup/del"))) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().startsWith("x.html.")));
        }
        String stats = Http.send(PORT, "GET", "/delete/info?stats", (String) null, AUTH).text();
        // An exact match works only because no other test in this class calls /delete: one file
        // deleted and one refused.
        assertEquals("Files Deleted: 1\nErrors: 1\n", stats);
    }

    @Test
    public void throwAwayCountsAndHandlersAnswerInfo() throws Exception {
        // Both methods are answered with 200, and each counts once in the stats. This relies on
        // /throwaway being untouched by the other tests here.
        assertEquals(200, Http.send(PORT, "PUT", "/throwaway/a", "a").status);
        assertEquals(200, Http.send(PORT, "POST", "/throwaway/b", "b").status);
        String stats = Http.send(PORT, "GET", "/throwaway/info?stats", (String) null).text();
        assertTrue(stats, stats.contains("Received 1 requests using the PUT method."));
        assertTrue(stats, stats.contains("Received 1 requests using the POST method."));

        // The info queries answered here are version, config, queue (which needs AUTH) and
        // machine; an unknown query gets 404.
        assertTrue(Http.send(PORT, "GET", "/list/info?version", (String) null).text()
                .contains("bNimble Version 2.0.0.7\nbNimble List Files version 1.0.3.2"));
        assertTrue(Http.send(PORT, "GET", "/fileinfo/info?config", (String) null).text()
                .contains("Document-Root = target/bnimble/docs"));
        assertTrue(Http.send(PORT, "GET", "/endpoint/info?queue", (String) null, AUTH).text()
                .startsWith("Queue Sizes"));
        assertTrue(Http.send(PORT, "GET", "/throwaway/info?machine", (String) null).text()
                .contains("Java Virtual Machine"));
        assertEquals(404, Http.send(PORT, "GET", "/fileinfo/info?nothing", (String) null).status);

        // java.util.logging records of the plugins reach the daemon's log
        String log = read(Paths.get("target/bnimble/endpoint.log"));
        // This check relies on startEndPoint having removed the previous endpoint.log.
        assertTrue(log, log.contains("bNimble List Files version 1.0.3.2 Initialization completed."));
    }
}
