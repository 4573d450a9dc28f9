package com.ibm.webos.odg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OdgToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File writeOdg(File root) throws Exception {
        return writeOdg(root, "index.html header.inc composition", "index.html footer.inc composition",
                "header.inc logo.inc composition", "index.html about.html link", "orphan.html");
    }

    /**
     * Writes an ODG the way Daedalus's ODGPluggable and ODGAdminRequest do: init, session, commit.
     * Each item is an edge "from to edgetype", or an object with no edges.
     */
    static File writeOdg(File root, String... items) throws Exception {
        ODG odg = openOdg(root, 0);
        odg.beginSession();
        for (String item : items) {
            String[] e = item.split(" ");
            if (e.length == 1) {
                odg.create(e[0]);
            } else {
                odg.addEdge(e[0], e[1], e[2], true);
            }
        }
        odg.commit();
        odg.close();
        return new File(root, "odgfile.odg");
    }

    /** Opens the ODG under root as writeOdg does, with the debug flags set before init. */
    static ODG openOdg(File root, int debug) throws Exception {
        ODG odg = new ODG();
        odg.setDebug(debug);
        odg.init(root + File.separator + "odgfile.odg", root + File.separator + "odgfile.audit",
                new String[] { "composition", "link" }, 4999, 0.75f, 50);
        return odg;
    }

    /** odg.ODG FILE DUMP writes the header and each object with its edges. */
    @Test
    public void dump() throws Exception {
        File odg = writeOdg(tmp.getRoot());
        ChildJvm.run(tmp.getRoot(), ODG.class.getName(), odg.getPath(), "graph.dump");
        String dump = new String(Files.readAllBytes(new File(tmp.getRoot(), "graph.dump").toPath()));
        assertTrue(dump, dump.contains("!GraphSize 7"));
        assertTrue(dump, dump.contains("!Edge[1] link"));
        assertTrue(dump, dump.contains("!Outgoing 0 1 logo.inc"));
        assertTrue(dump, dump.contains("!Incoming 1 1 index.html"));
    }

    /** TakeSnapshot writes the graph out; LoadSnapshot refuses while it exists, then rebuilds it. */
    @Test
    public void snapshotAndLoad() throws Exception {
        File odg = writeOdg(tmp.getRoot());
        ChildJvm.run(tmp.getRoot(), "com.ibm.webos.odg.TakeSnapshot", odg.getPath(), "snap.log");
        String snap = new String(Files.readAllBytes(new File(tmp.getRoot(), "snap.log").toPath()));
        assertTrue(snap, snap.startsWith(odg.getAbsolutePath() + "\n"));
        assertTrue(snap, snap.contains("-aedge -from index.html -to about.html -edge_type link"));
        assertTrue(snap, snap.contains("-aobject orphan.html"));

        long before = odg.lastModified();
        String out = ChildJvm.run(tmp.getRoot(), "com.ibm.webos.odg.LoadSnapshot", "snap.log");
        assertTrue(out, out.contains("already exists.  Cannot continue."));
        assertEquals(before, odg.lastModified());

        assertTrue(odg.delete());
        out = ChildJvm.run(tmp.getRoot(), "com.ibm.webos.odg.LoadSnapshot", "snap.log");
        assertTrue(out, out.contains("ODG Recovery complete"));
        ODG back = new ODG(odg.getPath());
        back.init();
        back.beginSession();
        String[] parts = back.getSuccessors("index.html", "composition");
        Arrays.sort(parts);
        assertArrayEquals(new String[] { "footer.inc", "header.inc" }, parts);
        assertArrayEquals(new String[] { "about.html" }, back.getSuccessors("index.html", "link"));
        assertTrue(back.exists("orphan.html"));
        back.rollback();
        back.close();
    }

    /**
     * A commit file left behind (DEBUG_COMMIT keeps it) is replayed at the next open: an object
     * deleted and created again in one session is still there, and a name that was only printed
     * was not created.
     */
    @Test
    public void commitReplay() throws Exception {
        writeOdg(tmp.getRoot(), "x.html");
        ODG odg = openOdg(tmp.getRoot(), ODG.DEBUG_COMMIT);
        odg.beginSession();
        odg.deleteObject("x.html", true, true);
        odg.create("x.html");
        odg.printDependObject("ghost.html");
        odg.commit();
        odg.close();

        ODG back = openOdg(tmp.getRoot(), 0);
        back.beginSession();
        assertTrue(back.exists("x.html"));
        assertFalse(back.exists("ghost.html"));
        back.rollback();
        back.close();
    }

    /**
     * DepthReport prints each object's depth along the named edge type, composition by default:
     * the length of its longest chain, whichever successor that goes through.
     */
    @Test
    public void depthReport() throws Exception {
        String odgfile = writeOdg(tmp.getRoot(), "top.html c.inc composition", "top.html a.inc composition",
                "a.inc b.inc composition", "b.inc c.inc composition", "a.inc b.inc link", "b.inc a.inc link").getPath();
        String out = ChildJvm.run(tmp.getRoot(), DepthReport.class.getName(), odgfile);
        for (String depth : new String[] { "top.html 3\n", "a.inc 2\n", "b.inc 1\n", "c.inc 0\n" }) {
            assertTrue(out, out.contains(depth));
        }
        assertTrue(out, !out.contains("Cycle"));
        out = ChildJvm.run(tmp.getRoot(), DepthReport.class.getName(), odgfile, "link");
        assertTrue(out, out.contains("Cycle detected"));
    }
}
