package com.ibm.webos.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Class to allow consistent testing of the parser. The user names the
 * top level file, or a directory whose files are expanded in place, and
 * a list of directories that are searched for it and for the fragments
 * it includes.
 */

public class TestFragmentParser
        implements FragmentParserInterface {

    /**
     * The name used to store the temporary file used for out. When updating  a
     * directory the file is written, the old file deleted, and the temp file
     * renamed to be the name of the original file.
     */

    public static String tmpname = "parsetmpxx0.html";
    
    /**
     * Set to true to cause fragment boundaries to be marked with
     * comments in the output.
     */
    
    public static boolean debug = false;
    
    // directories searched for files

    File[] directory;
    
    // local print stream to write in

    PrintWriter writer = new PrintWriter(System.out);
    
    // keeps track if we are parsing a fragment tag
    
    boolean parsingtag = false;
    
    /**
     * Main program for tester. It accepts an object name and a list of
     * directories to search, and assembles the object. If the object is
     * a directory, its html files are assembled in place.
     */

    public static void main(String[] argv)
            throws IOException, ParserException {
        // At least an object name and one directory are required.
        if (argv.length < 2) {
            System.err.println("TestFragmentParser <object-name> <directory-list>");
            System.err.println(" where object-name is the name of the object to assemble");
            System.err.println(" and directory is the name of the directorys from which");
            System.err.println(" to retrieve the object, and any objects it includes");
            return;
        }
        final TestFragmentParser parser = new TestFragmentParser();
        // Directories are added in argument order, which is also the search order; the first
        // non-directory ends the run before anything is parsed.
        for (int index = 1; index < argv.length; index++) {
            if (!parser.addDirectory(argv[index])) {
                System.err.println("Parameter must be a directory, and '"
                        + argv[index]
                        + "' specified");
                return;
            }
        }
        String pathname = argv[0];
        File file = parser.getFile(pathname);
        if (file.isDirectory()) {
            System.err.println("Fragment Parsing directory " + pathname);
            String[] names = file.list(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    if (name.endsWith(".html")) return true;
                    if (name.endsWith(".khtml")) return true;
                    return false;
                }
            });
            
            // if there is nothing to do then have nothing to do

            if (names == null) return;
            
            /**
             * For each file in the directory, parse it to a temp,
             * delete the original, and rename temp to original.
             */
            
            for (int index = 0; index < names.length; index++) {
                // Skips the temp file so one left in the directory is never parsed into itself.
                if (names[index].equals(tmpname)) continue;
                // doParse resolves this path through the search list again, so the first directory
                // holding it is the one read.
                String name = pathname + File.separator + names[index];
                File tmp = new File(file, tmpname);
                File trg = new File(file, names[index]);
                // The same temp file is reused for every file in the directory.
                PrintWriter w = new PrintWriter(new FileWriter(tmp));
                parser.setWriter(w);
                
                // doParse closes the writer, so a new one is made for
                // each file

                parser.doParse(name);
                w.close();
                trg.delete();  // target does not have to exist
                // Deleting first matters because File.renameTo can fail when the target already
                // exists on some platforms.
                if (!tmp.renameTo(trg))
                    throw new IOException("Could not replace " + trg + "; output is in " + tmp);
            }
            return;
        } else {

            // just a single file

            parser.doParse(argv[0]);
        }
    }
    
    /**
     * General parsing interface for the tester used by the command
     * line and by directory mode. The name will be used for the
     * parsing so it might be relative to the directory.
     */

    public void doParse(String name)
            throws IOException, ParserException {
        // setDirectory or addDirectory must be called first.
        if (directory == null)
            throw new IOException("Directory has not been set");
        assemble(name);
        // The writer is closed after each top-level parse, and the default writer wraps
        // System.out, so that stream is closed too; parse again only after setWriter gives a fresh
        // writer.
        writer.flush();
        writer.close();
    }
    
    /**
     * Find the file, that is part of the path, in one of the
     * directories searching in the order they were added. If it
     * is not found a FileNotFoundException is thrown.
     */

    public File getFile(String name)
            throws FileNotFoundException {
        for (int index = 0; index < directory.length; index++) {
            File result = new File(directory[index], name);
            if (result.exists()) return result;
        }
        throw new FileNotFoundException(name);
    }
    
    /**
     * Set the top level directory where all path names are found,
     * replacing any directories already set.
     */

    public boolean setDirectory(String name) {
        return setDirectory(new File(name));
    }

    public boolean setDirectory(File path) {
        if (path.isDirectory()) {
            // Replaces the whole search list rather than adding to it.
            directory = new File[1];
            directory[0] = path;
            return true;
        }
        return false;
    }
    
    /**
     * Add an additional directory to the list. Directories are searched
     * for files in the order they were added.
     */

    public boolean addDirectory(String name) {
        return addDirectory(new File(name));
    }

    public boolean addDirectory(File path) {
        if (path.isDirectory()) {
            int index = 0;
            if (directory == null)
                directory = new File[1];
            else {
                // The list grows by one slot per call, keeping the earlier order.
                File[] tmp = new File[directory.length + 1];
                System.arraycopy(directory, 0, tmp, 0, directory.length);
                index = directory.length;
                directory = tmp;
            }
            directory[index] = path;
            return true;
        }
        return false;
    }
    
    /**
     * Set the output location for the parser. Defaults to System.out
     * if not set.
     */

    public void setWriter(PrintWriter w) {
        writer = w;
    }

    void assemble(String name)
            throws IOException, ParserException {
        System.err.println("Starting parsing " + name);
        File path = getFile(name);
        Reader reader = new FileReader(path);
        try {
            // A new parser per file is needed because a FragmentParser refuses a second parse with
            // IllegalStateException. Included fragments re-enter here while the outer parse is
            // running, so they share this writer.
            FragmentParser parser = new FragmentParser();
            parser.parse(reader, this);
            System.err.println("Finished parsing " + name);
        } finally {
            reader.close();
        }
    }

    // API for fragment parser interface
    
    public void write(char[] buffer, int start, int len)
            throws IOException {
        writer.write(buffer, start, len);
    }
    
    public void writeFragmentTag(char[] buffer, int start, int len)
            throws IOException {
        // The start marker is written once per tag; writeFragment resets the flag when the tag
        // ends.
        if (!parsingtag) {
            if (debug) writer.println("\n<!-- start of fragment tag found -->");
            parsingtag = true;
        }
        // Outside debug mode the tag text itself is dropped from the output.
        if (debug) writer.write(buffer, start, len);
    }
    
    public void writeFragment(String name1, String name2)
            throws IOException {
        parsingtag = false;
        if (debug) writer.println("\n<!-- end of fragment tag found -->");
        String name = name1;
        PrintWriter saved = writer;
        try {
            try {
                // Only an IOException, such as a missing file, falls back to name2; a
                // ParserException from name1 is not retried. Output of name1 is held until it
                // completes, so a failure leaves nothing behind.
                StringWriter buf = new StringWriter();
                writer = new PrintWriter(buf);
                try {
                    assemble(name1);
                } finally {
                    writer = saved;
                }
                writer.write(buf.toString());
            } catch (IOException ex) {
                if (name2 == null) throw ex;
                System.err.println("Error assembling "
                        + name1
                        + "("
                        + ex.toString()
                        + ") trying default named "
                        + name2);
                name = name2;
                assemble(name2);
            }
        } catch (ParserException pe) {
            // Wrapped because the interface methods may only throw IOException; name says which
            // fragment failed.
            throw new IOException("Error parsing fragment "
                    + name
                    + ": "
                    + pe.toString());
        }
    }
}
