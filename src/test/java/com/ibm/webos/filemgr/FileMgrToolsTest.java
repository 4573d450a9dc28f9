package com.ibm.webos.filemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMgrToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** HashtableOnDisk -full dumps the entries of a table written as ODGHashHandler does; ListFiles lists its keys. */
    @Test
    public void dumpAndList() throws Exception {
        File f = new File(tmp.getRoot(), "source");
        HashtableOnDisk h = new HashtableOnDisk(f.getPath(), 4999, 0.75f);
        h.put("index.html", "<p>home</p>".getBytes());
        h.put("header.inc", "<h1>head</h1>".getBytes());
        h.close();
        String dump = ChildJvm.run(tmp.getRoot(), HashtableOnDisk.class.getName(), "source", "-full");
        assertTrue(dump, dump.contains("Data = <h1>head</h1>"));
        assertTrue(dump, dump.contains("num_objects = 2"));
        assertTrue(dump, dump.contains("Total objects in the hashtable = 2"));
        String list = ChildJvm.run(tmp.getRoot(), ListFiles.class.getName(), "source");
        assertTrue(list, list.contains("index.html\n") && list.contains("header.inc\n"));
        assertTrue(list, !list.contains("not closed properly"));
    }

    /** OldFileManager's check allocates and frees seven blocks, then reuses the free lists from its cache. */
    @Test
    public void oldFileManagerCheck() throws Exception {
        String out = ChildJvm.run(tmp.getRoot(), OldFileManager.class.getName());
        assertTrue(out, out.contains("Allocations: 7\nDeallocations: 6\n"));
        assertTrue(out, out.contains("Allocated blocks: 1\nAllocated bytes: 1024\nFree blocks: 6\n"));
        out = ChildJvm.run(tmp.getRoot(), OldFileManager.class.getName());
        assertTrue(out, out.contains("Quick list hits: 6\n"));
        assertTrue(out, out.contains("Fast startups: 1\n"));
    }

    /** CvtFm copies each OldFileManager table of a folder into a FileManager table, skipping other files. */
    @Test
    public void convert() throws Exception {
        File from = tmp.newFolder("old");
        File to = tmp.newFolder("new");
        String old = new File(from, "pages").getPath();
        // Only a conversion opens an OldFileManager table, read-only: write one through its manager.
        OldFileManager fm = new OldFileManager(old, false, "rw");
        new HashHeader(fm, HashtableOnDisk.magic, 0.75f, 7).write();
        fm.close();
        HashtableOnDisk h = HashtableOnDisk.getConversionHtod(old);
        h.filemgr.close();
        h.filemgr = new OldFileManager(old, false, "rw");
        h.header = new HashHeader(h.filemgr, h.filemgr.start());
        h.header.read();
        h.readonly = false;
        for (int i = 0; i < 30; i++)
            h.put("page" + i + ".html", "text " + i);
        h.close();
        new java.io.FileWriter(new File(from, "notes.txt")).append("not a table").close();

        String out = ChildJvm.run(tmp.getRoot(), CvtFm.class.getName(), "old", "new");
        assertTrue(out, out.contains("Converting pages.30 copied.\nValidating: 30 verified."));
        assertTrue(out, out.contains("notes.txt is not a valid HashtableOnDisk.  Skipping"));
        assertTrue(out, !out.contains("Error"));
        String list = ChildJvm.run(to, ListFiles.class.getName(), "pages");
        assertTrue(list, list.contains("page29.html\n") && !list.contains("not closed properly"));
        HashtableOnDisk conv = new HashtableOnDisk(new File(to, "pages").getPath(), "r");
        assertEquals("text 17", conv.get("page17.html"));
        conv.close();
    }

    /** FileManager merges a freed block with free neighbours, gives free space at the end back to
     *  the tail, serves best fit, and finds its free blocks again after a reopen, cached or not. */
    @Test
    public void fileManagerReusesAndMerges() throws Exception {
        String name = new File(tmp.getRoot(), "fm").getPath();
        FileManager fm = new FileManager(name, false, "rw");
        long a = fm.allocate(100), b = fm.allocate(100), c = fm.allocate(100), d = fm.allocate(100);
        fm.deallocate(a);
        fm.deallocate(c);
        fm.deallocate(b);           // a, b and c become one free block of 3 * 104
        long e = fm.allocate(300);  // fits only in the merged block
        assertEquals(a, e);
        fm.deallocate(e);
        fm.deallocate(d);           // everything is free again: the tail falls back
        assertEquals(fm.start(), fm.allocate(8));
        long big = fm.allocate(500);
        fm.allocate(8);
        long f = fm.allocate(40), g = fm.allocate(200);
        fm.allocate(8);
        fm.deallocate(big);
        fm.deallocate(g);
        fm.deallocate(f);           // f and g merge; of the two free blocks theirs fits 40 best
        fm.cache_free_storage_info();
        fm.close();
        for (int reopen = 0; reopen < 2; reopen++) {
            fm = new FileManager(name, false, "rw");   // first from the cache, then from the headers
            assertEquals(f, fm.allocate(40));
            fm.deallocate(f);
            fm.close();
        }
    }

    /** Both managers open a new, empty file again, and an allocation after caching the free lists
     *  makes the cache stale: a reopen does not hand out the allocated block once more. */
    @Test
    public void reopenAfterCacheKeepsAllocatedBlocks() throws Exception {
        for (boolean old : new boolean[] {false, true}) {
            String name = new File(tmp.getRoot(), old ? "old" : "fm").getPath();
            open(name, old).close();
            AbstractFileManager fm = open(name, old);
            long a = fm.allocate(100);
            fm.allocate(100);
            fm.deallocate(a);
            fm.cache_free_storage_info();
            long b = fm.allocate(100);
            fm.close();
            fm = open(name, old);
            assertNotEquals(b, fm.allocate(100));
            fm.close();
        }
    }

    private static AbstractFileManager open(String name, boolean old) throws Exception {
        return old ? new OldFileManager(name, false, "rw") : new FileManager(name, false, "rw");
    }
}
