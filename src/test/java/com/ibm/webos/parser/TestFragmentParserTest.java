package com.ibm.webos.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.webos.testutil.ChildJvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestFragmentParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String PAGE = "<html><!--%fragment(inc/head.inc)--><p>body</p>"
            + "<!--%fragment(inc/missing.inc,inc/foot.inc)--></html>";
    static final String ASSEMBLED = "<html><h1>Head</h1><p>body</p><hr></html>";

    void write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    /** An object is printed with its fragments, falling back to a default name; a folder's
     *  .html and .khtml files are assembled in place. A first choice that fails part-way leaves
     *  nothing of its output; a missing fragment with no default name is reported. */
    @Test
    public void assemblesObjectAndFolder() throws Exception {
        write("site/index.html", PAGE);
        write("site/other.khtml", PAGE);
        write("site/inc/head.inc", "<h1>Head</h1>");
        write("site/inc/foot.inc", "<hr>");
        String site = new File(tmp.getRoot(), "site").getPath();

        String out = ChildJvm.run(tmp.getRoot(), TestFragmentParser.class.getName(), "index.html", site);
        assertTrue(out, out.contains(ASSEMBLED));
        assertEquals(PAGE, read("site/index.html"));

        out = ChildJvm.run(tmp.getRoot(), TestFragmentParser.class.getName(), ".", site);
        assertEquals(out, ASSEMBLED, read("site/index.html"));
        assertEquals(ASSEMBLED, read("site/other.khtml"));
        assertEquals("<h1>Head</h1>", read("site/inc/head.inc"));

        write("site/index.html", "<html><!--%fragment(inc/part.inc,inc/foot.inc)--></html>");
        write("site/inc/part.inc", "start<!--%fragment(inc/gone.inc,inc/gone2.inc)-->end");
        out = ChildJvm.run(tmp.getRoot(), TestFragmentParser.class.getName(), ".", site);
        assertEquals(out, "<html><hr></html>", read("site/index.html"));

        write("site/index.html", "<html><!--%fragment(inc/missing.inc)--></html>");
        out = ChildJvm.run(tmp.getRoot(), TestFragmentParser.class.getName(), "index.html", site);
        assertTrue(out, out.contains("FileNotFoundException: inc/missing.inc"));
        assertFalse(out, out.contains("NullPointerException"));
    }
}
