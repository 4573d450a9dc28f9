package com.ibm.webos.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpTest {

    static final int PORT = 17831;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs net.Ftp in dir, as its user would, and returns its output; exit status must be want. */
    static String ftp(File dir, int want, String... args) throws Exception {
        // The child is started in dir, so Ftp reads the Ftp.properties found there.
        ChildJvm c = ChildJvm.start(dir, Ftp.class.getName(), args);
        assertTrue(c.output(), c.waitForExit(60));
        // The output is the assertion message, so a wrong status shows what Ftp printed.
        assertEquals(c.output(), want, c.process.exitValue());
        return c.output();
    }

    /** put, list, get, cmd and erase against an FTP server on 127.0.0.1, with defaults from Ftp.properties. */
    @Test
    public void putListGetCmdErase() throws Exception {
        File home = tmp.newFolder("home");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(home.getPath());
        // Without WritePermission the server would refuse the put and erase commands.
        anonymous.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
        factory.getUserManager().save(anonymous);
        FtpServer server = factory.createServer();
        server.start();
        try {
            File work = tmp.newFolder("work");
            // These defaults give host, port and password; the later calls show that options on
            // the command line can be given instead.
            Files.write(new File(work, "Ftp.properties").toPath(),
                    ("host=127.0.0.1\nport=" + PORT + "\npass=tester@localhost\n").getBytes());
            Files.write(new File(work, "page.html").toPath(), "<p>sent</p>".getBytes());

            ftp(work, 0, "put", "page.html", "remote.html");
            assertEquals("<p>sent</p>", new String(Files.readAllBytes(new File(home, "remote.html").toPath())));
            assertTrue(ftp(work, 0, "list", ".").contains("remote.html"));
            // Before the command, -p gives the port.
            ftp(work, 0, "-h", "127.0.0.1", "-p", "" + PORT, "-u", "anonymous", "get", "remote.html", "back.html");
            assertEquals("<p>sent</p>", new String(Files.readAllBytes(new File(work, "back.html").toPath())));
            // 200 is the FTP reply code for a successful NOOP.
            assertTrue(ftp(work, 0, "cmd", "noop").startsWith("200 "));
            // the second -p is the password
            assertTrue(ftp(work, 0, "-p", "" + PORT, "-u", "anonymous", "-p", "tester@localhost", "cmd", "noop")
                    .startsWith("200 "));
            ftp(work, 0, "erase", "remote.html");
            assertTrue(!new File(home, "remote.html").exists());
            // Erasing a file that no longer exists must exit with status 1 and report the server's
            // reply.
            String missing = ftp(work, 1, "erase", "remote.html");
            assertTrue(missing, missing.contains("Error erasing file remote.html: 4"));
        } finally {
            // Stopping the server in finally releases the port for the next run.
            server.stop();
        }
    }
}
