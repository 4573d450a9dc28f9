/*
 * Runs the project's small command-line utilities in child JVMs from the working directory and
 * checks what they print. Each run waits for the child to end and returns its stdout and stderr
 * together. iniFile covers a good, a broken and an unnamed-stanza configuration; checks covers set
 * comparison, string concatenation and the version line.
 */
package com.ibm.webos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** IniFile prints each stanza of conf/daemon.ini, and only the error for a broken file. */
    @Test
    public void iniFile() throws Exception {
        // The path is relative, so the test must run from the project directory where
        // conf/daemon.ini lives.
        String out = ChildJvm.run(new File("."), IniFile.class.getName(), "conf/daemon.ini");
        assertTrue(out, out.contains("class=com.ibm.webos.plugin.FilePluggable"));
        assertTrue(out, out.contains("address=127.0.0.1"));
        // The third line has no equals sign, so loading must fail; the output must show the error
        // and no property listing.
        File bad = tmp.newFile("bad.ini");
        Files.write(bad.toPath(), "[a]\nname=x\nno equals sign here\n".getBytes());
        out = ChildJvm.run(new File("."), IniFile.class.getName(), bad.getPath());
        assertTrue(out, out.contains("Error found processing file"));
        assertTrue(out, !out.contains("listing properties"));
        // stanzas named only by a comment or by nothing load, under generated names
        File unnamed = tmp.newFile("unnamed.ini");
        // Three stanzas whose names are a comment or empty; the run must succeed and the output
        // must show a generated name ending in 2.
        Files.write(unnamed.toPath(), ("{\nname = # none\nclass = a.B\n}\n{\nname = # none\nclass = c.D\n}\n"
                + "{\nname =\nclass = e.F\n}\n").getBytes());
        out = ChildJvm.run(new File("."), IniFile.class.getName(), unnamed.getPath());
        assertTrue(out, out.contains("name=_Generated2") && !out.contains("Error found processing file"));
    }

    /** ArraySet compares two lists as sets; StringUtil concatenates its arrays; Version prints the build. */
    @Test
    public void checks() throws Exception {
        // Same members in another order count as equal, and equality is printed in both
        // directions.
        String out = ChildJvm.run(new File("."), ArraySet.class.getName(), "-a", "x", "y", "z", "-b", "z", "y", "x");
        assertTrue(out, out.contains("Set a is equal to set b\nSet b is equal to set a\n"));
        out = ChildJvm.run(new File("."), ArraySet.class.getName(), "-a", "x", "y", "-b", "x", "q");
        assertEquals("Set a does not equal set b\n", out);
        out = ChildJvm.run(new File("."), StringUtil.class.getName());
        assertEquals("arg0\narg1\narg2\narg2.5\narg3\narg4\narg5\narg6\narg7\narg8\narg9\n", out);
        // Expects exactly the build name and stamp followed by one newline.
        assertEquals("Daedalus 02122001A\n", ChildJvm.run(new File("."), "com.ibm.webos.daedalus.Version"));
    }
}
