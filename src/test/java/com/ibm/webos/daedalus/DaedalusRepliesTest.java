/*
 * Starts Daedalus in a child JVM from a generated config that listens on loopback port 17111. It
 * then runs DaedalusCtl in further child JVMs to send qu, qa and te, and checks the text of each
 * reply with regular expressions and substrings. te has to come last because it makes the server
 * exit, after which the test reads the server's whole output. The finally block kills the child so
 * that a failed assertion does not leave it holding the port.
 */
package com.ibm.webos.daedalus;

import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DaedalusRepliesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** DaedalusCtl qu, qa and te: the replies carry their text, qu makes its table, te stops Daedalus. */
    @Test
    public void queuesQueryAllAndTerminate() throws Exception {
        // The config has two sections: daedalus, whose port names the loopback machine section
        // with port 17111, and loopback, which binds that machine to 127.0.0.1.
        Files.write(new File(tmp.getRoot(), "daedalus.ini").toPath(),
                ("{\nname = daedalus\nport = loopback:17111\nroot = root\n}\n"
                + "{\nname = loopback\nclass = com.ibm.webos.plugin.Machine\naddress = 127.0.0.1\n}\n").getBytes());
        ChildJvm daedalus = ChildJvm.start(tmp.getRoot(), Daedalus.class.getName(), "daedalus.ini");
        try {
            daedalus.waitForPort(17111);
            String qu = ctl("qu"); // the test's wait for the port may count as a request too
            assertTrue(qu, Pattern.compile("(?m)^admin +0 +0 +0 +[12] +0 +0 +enabled$").matcher(qu).find());
            assertTrue(qu, Pattern.compile(" admin ! Total requests: [12]$", Pattern.MULTILINE).matcher(qu).find());
            String qa = ctl("qa");
            assertTrue(qa, qa.contains("Status=200") && qa.contains(" admin ! No active requests."));
            String te = ctl("te");
            assertTrue(te, te.contains(" admin ! Daedalus terminating when the active requests are done."));
            assertTrue(daedalus.output(), daedalus.waitForExit(30));
            String out = daedalus.output();
            assertTrue(out, out.contains("Initialized com.ibm.webos.daedalus.AdminHandler admin"));
            assertTrue(out, !out.contains("MissingResourceException"));
        } finally {
            daedalus.kill();
        }
    }

    private String ctl(String command) throws Exception {
        return ChildJvm.run(tmp.getRoot(), DaedalusCtl.class.getName(),
                "-h", "127.0.0.1", "-p", "17111", command);
    }
}
