/*
 * Checks StatsIni on the shipped conf/stats.ini and on two temporary faulty configs, and that
 * running StatsIni as a program on a config without a broker prints the matching error.
 */
package com.ibm.webos.draravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StatsIniTest {

    /** conf/stats.ini reads without error; a config without broker or with an unknown tabtype fails. */
    @Test
    public void checksViewerConfigs() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        StatsIni ini = new StatsIni("conf/stats.ini");
        assertFalse(ini.error);
        assertEquals("127.0.0.1:61700", ini.brokername);
        IniTab io = (IniTab) ini.tabs.get("I/O");
        assertEquals("I/O", io.tabtype);
        assertArrayEquals(new String[] {"alpha:files", "beta:files"}, io.list);
        assertArrayEquals(new int[] {0}, io.sortList);

        // The broker is present here, so error comes only from the unknown tabtype "pie" in the
        // second block.
        assertTrue(new StatsIni(write("{\nname = stats\nbroker = h\n}\n{\nname = t\ntabtype = pie\n}\n")).error);
        String nobroker = write("{\nname = stats\ntitle = x\n}\n");
        assertTrue(new StatsIni(nobroker).error);
        // The child JVM must exit within the limit, and its output, also the failure message, must
        // name the missing broker.
        ChildJvm main = ChildJvm.start(new File("."), StatsIni.class.getName(), nobroker);
        assertTrue(main.waitForExit(30));
        assertTrue(main.output(), main.output().contains("Missing broker keyword"));
    }

    static String write(String text) throws Exception {
        // The folder target must already exist.
        File f = File.createTempFile("stats", ".ini", new File("target"));
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f.getPath();
    }
}
