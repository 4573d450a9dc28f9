package com.ibm.webos.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;
import com.ibm.webos.testutil.Http;

import java.io.File;

import org.junit.Test;

public class DaemonTest {

    /** conf/daemon.ini: the daemon assembles a page from conf/docs and stops on -terminate. */
    @Test
    public void servesAssembledFileAndTerminates() throws Exception {
        ChildJvm daemon = ChildJvm.start(new File("."), Daemon.class.getName(), "conf/daemon.ini");
        try {
            daemon.waitForPort(17049);
            Http page = Http.send(17049, "GET", "/pages/index.html", (String) null);
            assertEquals(200, page.status);
            assertTrue(page.text(), page.text().contains("<h1>Welcome</h1>"));
            assertTrue(page.text(), !page.text().contains("fragment("));

            assertEquals(404, Http.send(17049, "GET", "/pages/missing.html", (String) null).status);

            assertEquals(200, Http.send(17049, "POST", "/admin", "-terminate").status);
            assertTrue(daemon.output(), daemon.waitForExit(30));
        } finally {
            daemon.kill();
        }
    }
}
