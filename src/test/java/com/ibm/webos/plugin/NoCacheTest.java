package com.ibm.webos.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The counter image's num=30 becomes the page name and its count of distinct links, for a
     *  file named on the command line or on standard input after "-", and for a parser made on a Reader. */
    @Test
    public void rewritesCounterImage() throws Exception {
        String page = "<body background=bg.gif><img src=\"logo.gif\"><img src='logo.gif'>"
                + "<img src=\"http://counter.example/rc/common/images/uc.GIF?num=30&x=1\"></body>";
        Files.write(new File(tmp.getRoot(), "p.html").toPath(), page.getBytes());
        String rewritten = page.replace("num=30", "pag=p.html&num=3");
        String want = "p.html" + rewritten + "\n";

        assertEquals(want, ChildJvm.run(tmp.getRoot(), NoCache.class.getName(), "p.html"));

        ChildJvm c = ChildJvm.start(tmp.getRoot(), NoCache.class.getName(), "-");
        OutputStream in = c.process.getOutputStream();
        in.write("p.html\nquit\n".getBytes());
        in.flush();
        assertTrue(c.waitForExit(60));
        assertEquals(want, c.output());

        NoCache nc = new NoCache(new StringReader(page));
        assertEquals(rewritten, nc.parse("p.html", new StringReader(page)).toString());
    }
}
