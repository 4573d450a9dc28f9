/*
 * Expands a named file by running FragmentParser over it, looking the file up in an ordered list
 * of search directories. Plain text goes straight to the shared writer, and each complete fragment
 * directive triggers a nested assemble of the named file, so its expanded text appears where the
 * directive stood. main either expands one file to standard output or, when the name resolves to a
 * directory, rewrites each .html and .khtml file there in place. Directories must be added before
 * getFile or doParse is called.
 */
package com.ibm.webos.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

public class TestFragmentParser
    implements FragmentParserInterface
{
    /**
     * The directory listing skips this name so the scratch output file is never expanded itself.
     */
    public static String tmpname = "parsetmpxx0.html";

    public static boolean debug = false;

    File[] directory;
    PrintWriter writer = new PrintWriter(System.out);

    /**
     * Set by the first tag chunk of a directive and cleared in writeFragment; it only controls the
     * debug marker lines.
     */
    boolean parsingtag = false;

    public static void main(String[] args)
        throws IOException, ParserException
    {
        if (args.length < 2) {
            System.err.println("TestFragmentParser <object-name> <directory-list>");
            System.err.println(" where object-name is the name of the object to assemble");
            System.err.println(" and directory is the name of the directorys from which");
            System.err.println(" to retrieve the object, and any objects it includes");
            return;
        }
        TestFragmentParser t = new TestFragmentParser();
        for (int i=1; i<args.length; i++) {
            if (! t.addDirectory(args[i])) {
                System.err.println("Parameter must be a directory, and '"+args[i]+"' specified");
                return;
            }
        }
        String filename = args[0];
        // getFile checks directories in the order given and returns the first existing match, else
        // throws FileNotFoundException.
        File ff = t.getFile(filename);
        if (ff.isDirectory()) {
            System.err.println("Fragment Parsing directory "+filename);
            FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".html")) return true;
                        if (name.endsWith(".khtml")) return true;
                        return false;
                    }
                };
            String[] filenames = ff.list(filter);
            if (filenames == null) return;
            for (int j=0; j<filenames.length; j++) {
                if (! filenames[j].equals(tmpname)) {
                    String afile = filename+File.separator+filenames[j];
                    File tmpfile = new File(ff, tmpname);
                    File nfile = new File(ff, filenames[j]);
                    // Each file is expanded into the temporary file, then the original is deleted
                    // and the temporary renamed over it; if either step fails, the output stays in
                    // the temporary file.
                    PrintWriter writer = new PrintWriter(new FileWriter(tmpfile));
                    t.setWriter(writer);
                    t.doParse(afile);
                    writer.close();
                    if (! nfile.delete() || ! tmpfile.renameTo(nfile))
                        throw new IOException("Could not replace "+nfile+"; output is in "+tmpfile);
                }
            }
        } else {
            t.doParse(args[0]);
        }
    }

    public void doParse(String name)
        throws IOException, ParserException
    {
        if (directory == null)
            throw new IOException("Directory has not been set");
        assemble(name);
        // Closing here means each writer serves a single doParse call, so directory mode installs
        // a fresh writer per file.
        writer.flush();
        writer.close();
    }

    public File getFile(String name)
        throws FileNotFoundException
    {
        for (int i=0; i<directory.length; i++) {
            File t = new File(directory[i], name);
            if (t.exists()) return t;
        }
        throw new FileNotFoundException(name);
    }

    public boolean setDirectory(String name)
    {
        return setDirectory(new File(name));
    }

    public boolean setDirectory(File d)
    {
        if (d.isDirectory()) {
            // Replaces the whole search list, unlike addDirectory, which appends.
            directory = new File[1];
            directory[0] = d;
            return true;
        }
        return false;
    }

    public boolean addDirectory(String name)
    {
        return addDirectory(new File(name));
    }

    public boolean addDirectory(File d)
    {
        if (d.isDirectory()) {
            // Appending copies into an array one longer; with two directories set, the new array
            // has length 3 and d goes to index 2.
            int index = 0;
            if (directory == null) {
                directory = new File[1];
            } else {
                File[] newd = new File[directory.length+1];
                System.arraycopy(directory, 0,newd,0,directory.length);
                index = directory.length;
                directory = newd;
            }
            directory[index] = d;
            return true;
        }
        return false;
    }

    public void setWriter(PrintWriter wtr)
    {
        writer = wtr;
    }

    /**
     *  Parse object named 'name'
     */
    void assemble(String name)
        throws IOException, ParserException
    {
	System.err.println("Starting parsing "+name);
	File file = getFile(name);
	Reader rdr = new FileReader(file);
	try {
	    // A new parser is needed per file because parse throws IllegalStateException on a second
	    // call.
	    FragmentParser parser = new FragmentParser();
	    // The parser calls back into write, writeFragmentTag and writeFragment on this object, so
	    // nested files are expanded during this call.
	    parser.parse(rdr, this);
	    System.err.println("Finished parsing "+name);
	} finally {
	    rdr.close();
	}
    }

    public void write(char[] data,int start,int len)
	throws IOException
    {
	writer.write(data,start,len);
    }

    public void writeFragmentTag(char[] data, int start, int len)
	throws IOException
    {
	if (!parsingtag) {
	    if (debug) writer.println("\n<!-- start of fragment tag found -->");
	    parsingtag = true;
	}
	// Directive text reaches the output only in debug mode; otherwise it is dropped.
	if (debug) writer.write(data,start,len);
	
    }

    public void writeFragment(String name1, String name2)
	throws IOException
    {
	parsingtag = false;
	if (debug) writer.println("\n<!-- end of fragment tag found -->");
	String name = name1;
	try {
	    try {
		assemble(name1);
	    } catch (IOException e) {
		// Only an IOException, including FileNotFoundException from getFile, triggers the
		// fallback, and only when a second name was given.
		if (name2 == null) throw e;
		System.err.println("Error assembling "+name1+
				   "("+e.toString()+") trying default named "+name2);
		name = name2;
		assemble(name2);
	    }
	} catch (ParserException e) {
	    // Parser errors are rethrown as IOException, naming whichever fragment was being
	    // assembled.
	    throw new IOException("Error parsing fragment "+name+": "+e.toString());
	}
    }

}
