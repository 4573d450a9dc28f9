package com.ibm.webos.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.api.Ack;
import com.ibm.webos.daedalus.Daedalus;
import com.ibm.webos.daedalus.DaedalusCtl;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.testutil.Await;
import com.ibm.webos.testutil.ChildJvm;
import com.ibm.webos.testutil.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data-path pluggables of Daedalus, each through its shipped conf/daedalus-*.ini copied (with
 * the conf folders it reads) into a folder under target and run there in child JVMs on 127.0.0.1.
 */
public class DaedalusPluginsTest {

    static final String PAGE = "<html><body>\nHello from the fragment\n\n</body></html>\n";

    File dir;
    List<ChildJvm> started = new ArrayList<>();

    @Before
    public void copyConf() throws Exception {
        dir = Files.createTempDirectory(new File("target").toPath(), "plugins").toFile();
        Path conf = new File("conf").toPath();
        try (Stream<Path> all = Files.walk(conf)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                String rel = conf.relativize(p).toString();
                if (rel.startsWith("daedalus") && !rel.startsWith("daedalus/") && Files.isRegularFile(p)
                        || rel.startsWith("daedalus/src/")) {
                    File to = new File(dir, "conf/" + rel);
                    to.getParentFile().mkdirs();
                    Files.copy(p, to.toPath());
                }
            }
        }
    }

    @After
    public void stopAll() throws Exception {
        for (ChildJvm c : started) {
            c.kill();
        }
    }

    ChildJvm start(int port, String main, String... args) throws Exception {
        ChildJvm c = ChildJvm.start(dir, main, args);
        started.add(c);
        c.waitForPort(port);
        return c;
    }

    /** Starts Daedalus from conf/NAME.ini, its home target/NAME made first. */
    void daedalus(String name, int port) throws Exception {
        new File(dir, "target/" + name).mkdirs();
        start(port, Daedalus.class.getName(), "conf/" + name + ".ini");
    }

    String ctl(int port, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-p", "" + port));
        all.addAll(Arrays.asList(args));
        ChildJvm c = ChildJvm.start(dir, DaedalusCtl.class.getName(), all.toArray(new String[0]));
        assertTrue(c.output(), c.waitForExit(60));
        assertTrue(c.output(), c.output().contains("Status=202"));
        return c.output();
    }

    File file(String name) {
        return new File(dir, name);
    }

    String read(String name) throws Exception {
        return Await.read(file(name));
    }

    /** Waits until the file exists and holds text; answers its content. */
    String await(String name, String text) throws Exception {
        return Await.text(file(name), text);
    }

    void awaitGone(String name) throws Exception {
        Await.until(name + " to go", () -> !file(name).exists());
    }

    @Test
    public void ftpSinkStoresAndErasesOnTheServer() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(17401);
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(file("ftp").getPath());
        anonymous.setAuthorities(Arrays.asList(new Authority[] {new WritePermission()}));
        file("ftp/pub").mkdirs();
        factory.getUserManager().save(anonymous);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            daedalus("daedalus-ftp", 17400);
            ctl(17400, "se", "publish", "-objects", "/frag.inc", "/page.html");
            assertEquals(PAGE, await("ftp/pub/page.html", "Hello"));
            ctl(17400, "se", "delete", "-delete", "/page.html");
            awaitGone("ftp/pub/page.html");
            assertTrue(file("ftp/pub/frag.inc").exists());
        } finally {
            ftp.stop();
        }
    }

    /** The compressor gzips .html only; Savefile keeps the gzip beside the unpacked page. */
    @Test
    public void httpSinkPostsWithCredentialsAndGzipAndErases() throws Exception {
        file("target/daedalus-http/received").mkdirs();
        start(17411, Daemon.class.getName(), "conf/daedalus-savefile.ini");
        daedalus("daedalus-http", 17410);
        ctl(17410, "se", "publish", "-objects", "/frag.inc", "/page.html");
        await("target/daedalus-http/received/page.html.gz", "");
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file("target/daedalus-http/received/page.html.gz")))) {
            assertEquals(PAGE, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        assertEquals(PAGE, read("target/daedalus-http/received/page.html"));
        assertTrue(file("target/daedalus-http/received/frag.inc").exists());
        assertFalse(file("target/daedalus-http/received/frag.inc.gz").exists());

        ctl(17410, "se", "delete", "-delete", "/page.html");
        awaitGone("target/daedalus-http/received/page.html");
        assertFalse(file("target/daedalus-http/received/page.html.gz").exists());
        assertEquals(404, Http.send(17411, "POST", "/save/page.html?command=erase", (String) null,
                "Authorization: Basic cHVibGlzaGVyOnNlY3JldA==").status);
    }

    @Test
    public void r2216SinkAddsToAndDeletesFromTheCache() throws Exception {
        ChildJvm cache = start(17421, "webcache.Cache2216", "17421", "target/daedalus-r2216/cache");
        daedalus("daedalus-r2216", 17420);
        ctl(17420, "se", "publish", "-objects", "/frag.inc", "/page.html");
        assertEquals(PAGE, await("target/daedalus-r2216/cache/page.html", "Hello"));
        ctl(17420, "se", "delete", "-delete", "/page.html");
        awaitGone("target/daedalus-r2216/cache/page.html");
        assertTrue(cache.output().contains("ADD /page.html 53 bytes\n") && cache.output().contains("DELETE /page.html\n"));
    }

    /** Names below /news/ come from their own source, others from the first of override, shipped. */
    @Test
    public void selectiveAndMultipleSources() throws Exception {
        daedalus("daedalus-sources", 17430);
        ctl(17430, "se", "publish", "-objects", "/frag.inc", "/page.html", "/news/story.html");
        await("target/daedalus-sources/sink/news/story.html", "News</h1>\nHello from the fragment");
        assertEquals(PAGE, read("target/daedalus-sources/sink/page.html"));

        file("target/daedalus-sources/override").mkdir();
        Files.write(file("target/daedalus-sources/override/frag.inc").toPath(), "Override\n".getBytes());
        ctl(17430, "se", "publish", "-objects", "/frag.inc");
        await("target/daedalus-sources/sink/page.html", "Override");
        await("target/daedalus-sources/sink/news/story.html", "Override");

        assertTrue(Http.send(17430, "GET", "/select/news/story.html", (String) null).text().contains("News"));
        assertEquals("Override\n", Http.send(17430, "GET", "/multi/frag.inc", (String) null).text());
        assertEquals(404, Http.send(17430, "GET", "/multi/news/story.html", (String) null).status);
    }

    /** Objects go through the Collector to the other Daedalus's sink; the ack follows once all are written. */
    @Test
    public void serializeSinkAndAckThroughTheCollector() throws Exception {
        daedalus("daedalus-collector", 17450);
        daedalus("daedalus-serialize", 17440);
        ctl(17440, "se", "publish", "-objects", "/frag.inc", "/page.html");
        assertEquals(PAGE, await("target/daedalus-collector/sink/page.html", "Hello"));
        await("target/daedalus-collector/forwarded.log", " 1101 0 0 publish ! Objects: /frag.inc /page.html");
        await("target/daedalus-serialize/ack.log", "1101");
        Await.until("the spool to empty", () -> file("target/daedalus-collector/collect").list().length == 0);

        // a posted ack holding a class that no sender puts in one is refused before it is read
        ByteArrayOutputStream posted = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(posted)) {
            out.writeObject(new Ack[] {new Ack("M1101", new Object[] {new File("x")}, "e", "9", "h",
                    "com_ibm_webos_daedalus_DaedalusMsg")});
        }
        assertEquals(400, Http.send(17450, "POST", "/collect", posted.toByteArray()).status);
        assertEquals(0, file("target/daedalus-collector/collect").list().length);
    }

    @Test
    public void preprocessorPresinkLinksAndExtensions() throws Exception {
        daedalus("daedalus-parse", 17460);
        ctl(17460, "se", "publish", "-objects", "/news.wrap", "/counter.html", "/links.shtml");
        String sink = "target/daedalus-parse/sink/";
        await(sink + "links.html", "counter");
        // the wrapper's two objects, one assembled from the other
        assertEquals("Top story", read(sink + "head.inc"));
        assertEquals("<html><body>Top story <a href=\"/more.html\">more</a></body></html>", read(sink + "story.html"));
        assertFalse(file(sink + "news.wrap").exists());
        assertTrue(read(sink + "counter.html").contains("uc.GIF?pag=/counter.html&num="));
        assertEquals(read(sink + "links.shtml"), read(sink + "links.html"));

        String linked = Http.send(17460, "POST", "/odg", "-qdependents /page.html -edgetype href").text();
        assertTrue(linked, linked.contains("/counter.html") && linked.contains("/links.html"));
    }
}
