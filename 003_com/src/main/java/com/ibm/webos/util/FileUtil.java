package com.ibm.webos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This utility class provides generic methods for performing a variety of simple
 * operations on Java File and Directory entries.
 */
public abstract class FileUtil {
    // is this machine a unix variant?
    public static boolean unixvariant;

    // do we try for permissions?
    public static boolean dopermissions = false;
    static {
        // All three separators must match for a unix variant. Any difference means false.
        if (System.getProperty("path.separator").equals(":")
            && System.getProperty("file.separator").equals("/")
            && System.getProperty("line.separator").equals("\n")) {
            unixvariant = true;
        } else {
            unixvariant = false;
        }
    }

    /**
     * This method makes filename, which should be a relative path, into the appropriate
     * absolute path which should be the result of the relative path being resolved from
     * the directory homedir. An absolute filename is returned as is.
     */
    public static String makeRelativeToHome(String homedir, String filename) {
        // An empty filename returns homedir unchanged, with no trailing-separator trimming.
        String result = homedir;
        if (filename.length() != 0) {
            // We need to prepend directory homedir to file filename
            String tmp;
            // File separator sniffing
            tmp = filename.replace('/', File.separatorChar);
            if ((new File(tmp)).isAbsolute()) {
                result = tmp;
            } else {
                result = homedir + File.separatorChar + tmp;
            }
            // drop a trailing separator
            if (result.charAt(result.length() - 1) == File.separatorChar)
                result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Utility for converting a string into a valid filename.
     */
    public static String makeValidFilename(String filename) {
        // Each listed character becomes '_'. All other characters pass through unchanged.
        char[] invalidchars = new char[]{'/','~','`','!','@','#','$','%','^','&',
                                         '*','(',')','\'','"'};
        String result = filename;
        for (int i = 0; i<invalidchars.length; i++)
            result = result.replace(invalidchars[i], '_');
        return result;
    }

    /** Utility for giving the extension of a filename
     */
    public static String getLastSection(String filename) {
        final int location = filename.lastIndexOf('.');
        // "a.tar.gz" gives ".gz", including the dot. A name with no dot gives null.
        return (location != -1) ? filename.substring(location) : null;
    }

    /** utility to create the filename, or make sure that it exists and is
     * a directory. If it can, the method return true, otherwise it returns
     * false.
     */
    public static boolean createDirectory(String filename) {
        return createDirectory(filename, false);
    }

    /**
     * Returns false only when the path exists and is not a directory. Emptying deletes direct
     * entries only, and a failed delete does not change the result.
     */
    public static boolean createDirectory(String filename, boolean deletecontents) {
        File inputdirfile = new File(filename);
        if (inputdirfile.exists()) {
            if (inputdirfile.isDirectory()) {
                if (deletecontents) {
                    final String[] list = inputdirfile.list();
                    if (list != null) {
                        for (int i = 0 ; i < list.length; i++) {
                            (new File(inputdirfile, list[i])).delete();
                        }
                        return true;
                    }
                } else
                    return true;
            } else {
                return false;
            }
        } else {
            inputdirfile.mkdirs();
        }
        return true;
    }

    /**
     * Returns true if the specified file exists.
     */
    public static boolean check(String filename) {
        return(new File(filename).exists());
    }
    
    /**
     * Reads in the entire file specified by filename and returns it
     * as a byte array. if the file could not be read, a FileNotFoundException
     * is thrown.
     *
     * @param filename name of the file to read
     * @return a byte array containing the data in the file
     * @exception IOException Thrown if the data could not be read
     * @exception FileNotFoundException Thrown if the filename indicated either 
     *            does not exist or cannot be open for reading
     */
    public static byte[] read(String filename) throws FileNotFoundException, IOException {
        return read(new File(filename));
    }

    public static byte[] read(File file) throws FileNotFoundException, IOException {
        String filename = file.getPath();
        if (!file.exists()) {
            throw new FileNotFoundException("Cannot read '" + filename + "': file does not exist");
        }

        if (!file.isFile()) {
            throw new FileNotFoundException("Cannot read '" + filename + "': filename specified does not refer to a file");
        }

        if (!file.canRead()) {
            throw new FileNotFoundException("Cannot read '" + filename + "': not allowed to read specified file");
        }

        long length = file.length();
        // The whole file must fit in a single int-indexed array.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Cannot read all of '" + filename + "': length of file(" + length + ") is greater than the maximum value for an integer");
        }

        int intlength = (int) length;
        byte[] data = new byte[intlength];

        FileInputStream fr = new FileInputStream(file);

        try {
            int counter = 0;
            while (counter < intlength) {
                // At most the remaining count is requested, so counter never passes intlength.
                int read = fr.read(data, counter, intlength-counter);
                if (read <= 0)
                    throw new IOException("Failed reading file " + filename + " after " + counter + " bytes");
                counter += read;
            }
        } finally {
            fr.close();
        }
        return data;
    }
    
    /**
     * Writes the contents of the datainterface to a file indicated by name filename
     */
    public static void write(String filename, DataInterface di) 
        throws FileNotFoundException, IOException {
        // unixvariant is passed as dopermissions, so chmod is attempted only on unix variants
        // where the static flag is also set.
        OutputStream stream = FileUtil.getFileOutputStream(filename, unixvariant);
        try {
            di.toOutputStream(stream);
        } finally {
            stream.close();
        }
    }

    /** Writes a byte array to the indicated file
     */
    public static void write(String filename, byte[] contents) 
    throws FileNotFoundException, IOException {
        OutputStream ostr = FileUtil.getFileOutputStream(filename, unixvariant);
        try {
            ostr.write(contents);
        } finally {
            ostr.close();
        }
    }

    /** Returns an outputstream to which data should be written
     */
    public static OutputStream getFileOutputStream(String filename, boolean dopermissions)
    throws FileNotFoundException, IOException {
        File outputfile = new File(filename);
        String parent = outputfile.getParent();
        // a filename without a directory part has no parent to create
        File outputdir = (parent == null) ? null : new File(parent);

        // Missing parent directories are created only for a file that does not exist yet.
        if (outputfile.exists()) {
            if (!outputfile.isFile()) {
                throw new FileNotFoundException("Cannot write '" + filename + "': filename specified does not refer to a file");
            }

            if (!outputfile.canWrite()) {
                throw new FileNotFoundException("Cannot write '" + filename
                                            + "': not allowed to write specified file");
            }
        } else {
            if (outputdir != null && !outputdir.exists()) {
                // Both the argument and the static flag must be true for directories to get 755
                // permissions.
                if (dopermissions && FileUtil.dopermissions)
                    FileUtil.makeDirs(outputdir);
                else
                    outputdir.mkdirs();
            }
        }
        // Opening without append truncates an existing file.
        return new FileOutputStream(outputfile);
    }

    /**
     * Erases a file. If it does not exist, then nothing happens. If it is not a
     * file or cannot be erased (i.e. is readonly), an IOException is thrown.
     */
    public static void erase(String filename) throws IOException {
        File erasefile = new File(filename);
        // A missing file is not an error.
        if (erasefile.exists()) {
            if (!erasefile.isFile()) {
                throw new IOException("Cannot erase '" + filename + "': filename specified does not refer to a file");
            }

            if (!erasefile.canWrite()) {
                throw new IOException("Cannot erase '" + filename
                                            + "': not allowed to update specified file");
            }

            if (!erasefile.delete()) {
                throw new IOException("Cannot erase '" + filename
                                            + "': delete command was not successful");
            }
        }
    }

    /** copies a file from source location sourcefile to targetfile. If the copy is not
     * performed some IOException is thrown. Number of bytes copied is returned.
     */
    public static int copy(String sourcefile, String targetfile, int buffer) throws IOException {
        // Open the input file
        FileInputStream ffile = new FileInputStream(sourcefile);
        FileOutputStream tfile = null;
        try {

        // Open the output file
        tfile = new FileOutputStream(targetfile);

        // Copy the contents of sourcefile into targetfile

	int bytes = 0;	
	byte [] input = new byte[buffer];
	int readcount;
        while ((readcount = ffile.read(input)) != -1) {
           // Only readcount bytes are written; the rest of the buffer can hold data from an
           // earlier read.
           tfile.write(input, 0, readcount);
	   bytes += readcount;
        }		    
	
	return bytes;
        } finally {
            // Close files
            try {
                ffile.close();
            } finally {
                if (tfile != null)
                    tfile.close();
            }
        }
    }

    /**
     * this method is private, and should only be called when trying to make
     * appropriate directories for a new file. it sets the permissions of
     * each of the new directories to rwxr-xr-x (755).
     */
    private static void makeDirs(File outdir) throws FileNotFoundException, IOException {
        // collect the missing directories, outermost first
        ArrayList createdfiles = new ArrayList(2);
        // Walks up to the first existing ancestor, inserting at index 0 so directories are created
        // outermost first, each after its parent.
        File dir = outdir;
        while (!(dir.exists())) {
            createdfiles.add(0, dir);
            dir = new File(dir.getParent());
        }

        Iterator cachedit = createdfiles.listIterator();
        while (cachedit.hasNext()) {
            dir = (File) cachedit.next();
            dir.mkdir();
            System.err.println("Changing permissions on " + dir.getPath());
            // Runs the external chmod command, so it needs a unix-like system with chmod
            // available.
            Process p = Runtime.getRuntime().exec(new String[] {"chmod", "755", dir.getPath()});
            // Retrying after an interrupt makes each chmod finish before the next directory is
            // created. The interrupt is swallowed.
            for (;;) {
                try {
                    p.waitFor();
                    break;
                } catch (InterruptedException ix) {
                    continue;
                }
            }
        }
    }
}
