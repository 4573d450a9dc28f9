package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.ByteDataInterface;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * This pluggable provides an HTTP interface for saving files below a
 * common root directory.
 * <p>
 * This pluggable can be configured with the following tokens
 * <ul>
 * <li><b>root</b> - the absolute or relative directory where saved files
 * will dwell.  The directory must exist and be writable.
 *   
 * <li><b>force-delete</b> - if true, the original file is removed before
 * putting the new one in its place (default false).
 * 
 * <li><b>decompress</b> (default true) - if true, requests with a
 * CONTENT-ENCODING header are uncompressed.
 * 
 * <li><b>keep-compressed</b> (default false) - save the compressed file to disk
 * 
 * <li><b>keep-uncompressed</b> (default true) - save the uncompressed file to disk
 * <p>
 * <code>false/false</code> for the two keep tokens is illegal.
 * 
 * <li><b>block-size</b> - buffer size for writing uncompressed data
 * (default 4096).
 * 
 * <li><b>mkdirs</b> - if true (default), missing directories below the root
 * are created.
 *  
 * <li><b>save-zero-length</b> - if true (default), zero length files
 * are saved, otherwise they are ignored.
 *   
 * <li><b>compressed-suffix</b> - is set by default to ".gz", this is what is
 * added to the filename for compressed saves.
 * 
 * <li><b>tmp-suffix</b> - data is first written under a temporary name and then
 * renamed to the proper name.  If set, this string is appended to the
 * temporary filename.
 *   
 * <li><b>history</b> - number of events to store and show on GET.
 * </ul>
 * 
 * <h2>Savefile HTTP Interface</h2>
 * <ul>
 * <li><i>POST relativePath</i> - saves the data in the payload below the root.
 * <li><i>POST relativePath?command=erase</i> - erases the saved file (and its compressed copy).
 * <li><i>GET</i> - prints some basic statistics as well as the last
 * <i>history</i> saved files and errors
 * <li><i>HEAD</i> - returns only the basic statistics in the status line
 * </ul><p>
 * 
 * The following HTTP header variables are understood by Savefile
 * <ul>
 * <li><b>CONTENT-LENGTH</b> - if set to 0, the file is only saved if
 * <i>save-zero-length</i> is true.
 *
 * <li><b>CONTENT-ENCODING</b> - if present, <i>and decompress is true</i>, 
 * the file will be uncompressed using Java's <code>GZIPInputStream</code>.  
 *
 * <li><b>X-Daedalus-External-Id</b> - the id that is associated 
 * with the file in log messages
 *
 * <li><b>X-Daedalus-Id</b> - appended to the id after a '-'
 * </ul>
 **/
public class Savefile extends AbstractHandler implements StatsProducer {
    
    private String rootPath;

    protected File root;
    
    private boolean forceDelete = false;
    
    protected boolean decompress = true;
    
    protected boolean keepCompressed = false;
    
    protected boolean keepUncompressed = true;
    
    private int blockSize = 4096;
    
    private boolean mkdirs = true;
    
    private boolean savezero = true;
    
    protected String gzipSuffix = ".gz";
    
    /** string appended to end of temp file before renaming, default is none */
    private String tmpSuffix = null;
    
    private static transient long lastUnique = 0;
    
    private long startTime = System.currentTimeMillis();
    
    private int currentErrors = 0;
    
    private String history[];
    
    private int historyIndex = 0;
    
    private SimpleDateFormat sdf = new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss]");
    
    protected IOStats stats;

    public String getPluggableInfo() {
        return getLogId() + " build daedalus";
    }
    
    /**
     * Runs after the tokens have been applied. It rejects both keep flags being false, a missing
     * root, and a root that is not an existing writable directory. The root is resolved against
     * the server home, so a relative 'root' token is taken below it.
     */
    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        stats = new IOStats(getName());
        stats.type = "savefile";
        // If neither keep flag were set, every POST would write nothing, so this combination stops
        // startup.
        if (!keepCompressed && !keepUncompressed)
            throw new PluggableException(config,
                    "Must either save the compressed or the uncompressed data");
        if (rootPath == null)
            throw new PluggableException(config, "'root' cannot be null");
        root = new File(FileUtil.makeRelativeToHome(config.getPluggableContext().getServerHome(), rootPath));
        if (!root.isDirectory())
            throw new PluggableException(config, rootPath + " must be an existing directory");
        if (!root.canWrite())
            throw new PluggableException(config, "Cannot write to " + rootPath);
        logMsg("Root is {0}", root.getAbsolutePath(), null);
    }
    
    /**
     * Maps each configuration token to a setter on this instance. The extra 11 slots cover the
     * eleven tokens added here.
     */
    public HashMap getTokens(int initialSize) {
        HashMap tokens = new HashMap(initialSize + 11);
        tokens.put("root", new StringTokenData() {
            protected boolean setValue(String aValue) {
                rootPath = aValue;
                return true;
            }
        });
        tokens.put("force-delete", new BooleanTokenData() {
            protected boolean setValue(boolean aValue) {
                forceDelete = aValue;
                return true;
            }
        });
        tokens.put("decompress", new BooleanTokenData() {
            protected boolean setValue(boolean aValue) {
                decompress = aValue;
                return true;
            }            
        });
        tokens.put("keep-compressed", new BooleanTokenData() {
            protected boolean setValue(boolean aValue) {
                keepCompressed = aValue;
                return true;
            }            
        });
        tokens.put("keep-uncompressed", new BooleanTokenData() {
            protected boolean setValue(boolean aValue) {
                keepUncompressed = aValue;
                return true;
            }            
        });
        tokens.put("block-size", new IntTokenData() {
            protected boolean setValue(int aValue) {
                blockSize = aValue;
                return true;
            }            
        });
        tokens.put("mkdirs", new BooleanTokenData() {
            protected boolean setValue(boolean aValue) {
                mkdirs = aValue;
                return true;
            }            
        });
        tokens.put("compressed-suffix", new StringTokenData() {
            protected boolean setValue(String aValue) {
                gzipSuffix = aValue;
                return true;
            }            
        });
        tokens.put("tmp-suffix", new StringTokenData() {
            protected boolean setValue(String aValue) {
                tmpSuffix = aValue;
                return true;
            }            
        });
        tokens.put("history", new IntTokenData() {
            protected boolean setValue(int aValue) {
                // The array length is the token value. Without this token, history stays null and
                // no events are recorded or shown on GET.
                history = new String[aValue];
                return true;
            }
        });
        tokens.put("save-zero-length", new BooleanTokenData() {
            protected boolean setValue(boolean aValue) {
                savezero = aValue;
                return true;
            }            
        });
        setConfigTokens(tokens);
        return tokens;
    }

    
    protected String getLogId() {
        return "Savefile";
    }

    protected long getDefaultMsgType() {
        return 2251799813685248L;
    }
    
    public synchronized Stats getStats() {
        return stats.getClone();
    }
    
    /**
     * Makes sure there are no path parsing meta-characters in the name.
     * Returns true if the filename is kosher, false otherwise
     * 
     * @param name  the relative path passed in to the PathInfo of the HTTP 
     *              POST request
     * @return      false if there are any {'*', '?', '&', ' ', '#'} in
     *              the requested file name.
     **/
    protected boolean checkName(String name) {
        // Only these five characters are refused. Path separators and ".." segments are checked
        // separately in doPost.
        if (name.indexOf('*') != -1 
                || name.indexOf('?') != -1 
                || name.indexOf('&') != -1 
                || name.indexOf(' ') != -1 
                || name.indexOf('#') != -1) {
            logErr("Cannot save file with meta-characters in it''s name: {0}", name, null);
            return false;
        }
        return true;
    }

    /**
     * Creates the directory (if needed and allowed) and handles zero
     * length files.
     * 
     * @return      false if we really need to save this file away,
     *              true if the file had zero length and was saved or ignored
     **/
    protected boolean checkFile(String id, File saveTo, int origLen) throws IOException {
        // saveTo always comes from getAbsolutePath, so it always has a parent below the root.
        File dir = new File(saveTo.getParent());
        if (!dir.exists())
            mkdir(dir, saveTo);
        if (!dir.canWrite())
            throw new IOException("Cannot write to " + dir.getAbsolutePath());
        // A Content-Length of 0 ends the request here, whether the empty file is written or not.
        // An unknown length (-1) is not zero and goes on to a normal save.
        if (origLen == 0) {
            if (savezero) {
                logWarn("{0}: WARNING! Saved 0 bytes in {1}", id, saveTo.getAbsolutePath());
                FileOutputStream os = new FileOutputStream(saveTo);
                os.write(new byte[0]);
                os.close();
            }
            else {
                logErr("{0}: ERROR! Ignored 0 byte file {1}", id, saveTo.getAbsolutePath());
            }
            return true;
        }
        return false;
    }

    /** True for HttpPluggable.erase's POST of <name>?command=erase. */
    protected static boolean isErase(HttpDaemonRequest req) {
        return "command=erase".equals(req.getQueryString());
    }
        
    public void doPost(HttpDaemonRequest req, HttpDaemonResponse resp) {
        String pathInfo = req.getPathInfo();
        // This must come before getAbsolutePath, which reads the first character of the path.
        if (pathInfo == null || pathInfo.equals("")) {
            resp.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "PATH_INFO is null - nothing saved");
            return;
        }
        if (!checkName(pathInfo)) {
            resp.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Cannot save file with meta-characters in it's name");
            return;
        }
        // Any ".." segment is refused, split on either slash or backslash, so the target stays
        // under the root.
        if (hasParentSegment(pathInfo)) {
            logErr("Cannot save file outside of the root directory: {0}", pathInfo, null);
            resp.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Cannot save file outside of the root directory");
            return;
        }
        String id = "";
        String tmp;
        // External id "A" plus id "7" gives "A-7". If only the second header is present, the
        // result is "-7".
        if ((tmp = req.getHeader("X-Daedalus-External-Id")) != null) {
            id = tmp;
        }
        if ((tmp = req.getHeader("X-Daedalus-Id")) != null) {
            id += '-' + tmp;
        }
        File saveTo = new File(getAbsolutePath(pathInfo));
        // HttpPluggable.erase posts <name>?command=erase: the saved file and its compressed copy go
        if (isErase(req)) {
            if (saveTo.delete() | new File(getAbsolutePath(pathInfo + gzipSuffix)).delete()) {
                logMsg("{0}: Erased {1}", id, saveTo.getAbsolutePath());
                resp.setStatus(HttpURLConnection.HTTP_OK, "Erased " + saveTo.getAbsolutePath());
            }
            else
                resp.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Cannot erase " + saveTo.getAbsolutePath());
            return;
        }
        GZIPInputStream gzis = null;
        try {
            // This is the length of the body as sent, which is the compressed size when an
            // encoding header is present.
            int origLen = req.getContentLength();
            if (!checkFile(id, saveTo, origLen)) {
                int compressedSaved;
                
                byte[] body = req.getContent();
                if (body == null)
                    throw new IOException("content is null! This should NEVER happen");
    
                DataInterface di = new ByteDataInterface(body);
                // True only when decompress is enabled and a CONTENT-ENCODING header is present.
                // The value of the header is not checked.
                boolean decompressed = isCompressed(req);
                
                // Save compressed file if it is to be kept
                compressedSaved = 0;
                if (decompressed) {
                    if (keepCompressed) {
                        // This uses the raw body bytes, before di is replaced by the decompressing
                        // stream below.
                        compressedSaved = saveCompressed(pathInfo, di, origLen, id);
                    }
                    InputStream is = req.getInputStream();
                    gzis = new GZIPInputStream(is);
                    di = new StreamData(gzis);
                    // The decompressed size is unknown, so -1 turns off the length check in
                    // saveStream.
                    origLen = -1;
                }
         
                // Save uncompressed file if it is to be kept, or if the data
                // was not compressed and only the compressed file is kept
                int bytesSaved = 0;
                // When only the compressed copy is kept and the request was not compressed, the
                // raw body is still saved under the plain name, without the compressed suffix.
                if (keepUncompressed || (keepCompressed && !decompressed)) {
                    bytesSaved = saveStream(di, origLen, saveTo);
                    if (decompressed) {
                        logMsg("{0}: Uncompressed {1} bytes into {2} bytes and saved in {3}", 
                                new Object[] {
                                id, new Integer(req.getContentLength()),
                                new Integer(bytesSaved), 
                                saveTo.getAbsolutePath()
                            }
                        );
                    }
                    else {
                        logSavedMsg(id, bytesSaved, saveTo);
                    }
                }
                if (decompressed && !keepUncompressed)
                    saveTo = new File(getAbsolutePath(pathInfo + gzipSuffix));
                // Counts the bytes written to both files. For example, 1000 compressed plus 5000
                // uncompressed gives 6000.
                addStored(saveTo, compressedSaved + bytesSaved);
                resp.setStatus(HttpURLConnection.HTTP_OK, "Saved " + saveTo.getAbsolutePath());
            }
        }
        catch (IOException ioe) {
            // Any I/O failure after the path checks, including a bad gzip stream, returns 500 and
            // counts toward currentErrors.
            logErr("An error occured: {0}", ioe.getMessage(), null);
            exception(ioe);
            addFailed(saveTo, ioe);
            resp.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, ioe.getMessage());
        }
        finally {
            if (gzis != null) {
                try { gzis.close(); } catch (IOException e) { }
            }
        }
    }
    
    private static boolean hasParentSegment(String path) {
        String[] segments = path.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals(".."))
                return true;
        }
        return false;
    }

    protected int saveCompressed(String pathInfo, DataInterface di, int origLen, String id) throws IOException {
            // For example, "a/b.txt" is saved as root/a/b.txt.gz with the default suffix.
            File myDest = new File(getAbsolutePath(pathInfo + gzipSuffix));
            int bytesSaved = saveStream(di, origLen, myDest);
            logMsg("{0}: Saved {1} bytes in {2} (compressed)", new Object[] { id, new Integer(bytesSaved), myDest.getAbsolutePath() });
            return bytesSaved;
    }

    protected void logSavedMsg(String id, int saved, File f) {
        logMsg("{0}: Saved {1} bytes in {2}", new Object[] { id, new Integer(saved), f.getAbsolutePath() });
    }
    
    protected boolean isCompressed(HttpDaemonRequest req) {
        return decompress && req.getHeader("CONTENT-ENCODING") != null;
    }
    
    /**
     * Creates the parent directories of the target, or fails when the 'mkdirs' token is false.
     */
    private void mkdir(File dir, File originalFile) throws IOException {
        if (!mkdirs)
            throw new IOException("WARNING: directory does not exist: " + dir.getAbsolutePath());
        // mkdirs returns false if another request created the directory in the meantime. The
        // existence check accepts that case, and only a directory that is still missing gets one
        // more attempt.
        if (!dir.mkdirs()) {
            File d = new File(originalFile.getParent());
            if (!d.exists()) {
                if (!d.mkdirs())
                    throw new IOException("Cannot create directory " + dir.getAbsolutePath());
            }
        }
        logMsg("Created directory {0}", dir.getAbsolutePath(), null);
    }
    
    /**
     * saves the DataInterface to the specified file name
     * 
     * @param src       source data to save to specified file
     * @param origLen   used to catch erroneous writes if not -1
     * @param saveTo    file to save data to 
     * @return          the number of bytes saved
     * @throws IOException
     */
    protected int saveStream(DataInterface src, int origLen, File saveTo) throws IOException {
        // The temporary file sits in the same directory as the target, so the final step is a
        // rename within one directory. The name is a unique number plus the optional suffix.
        String tmpName = saveTo.getParent() + File.separatorChar + getUniqueNumber();
        if (tmpSuffix != null)
            tmpName += tmpSuffix;
        File tmpFile = new File(tmpName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            src.toOutputStream(fos);
            fos.close();
            
            // The length check runs after the data is written. origLen -1 skips it.
            if (origLen != -1 && src.size() != origLen) {
                throw new IOException("Data is wrong length: saved " + src.size() 
                    + ", expected " + origLen + " bytes");
            }
            
            // File.renameTo can fail on some platforms when the target exists. Deleting the target
            // first avoids that, but leaves a moment with no file at that path.
            if (forceDelete) {
                if (saveTo.exists()) {
                    if (!saveTo.delete()) {
                        throw new IOException("Deleting original file " + 
                            saveTo.getAbsolutePath() + " failed");
                    }
                }
            }
            if (!tmpFile.renameTo(saveTo)) {
                throw new IOException("Rename " + tmpFile.getAbsolutePath()
                    + " to " + saveTo.getAbsolutePath() + " failed");
            }
        }
        catch (IOException ioe) {
            // On any failure the partial temporary file is removed, and the original exception is
            // passed on.
            if (fos != null) {
                try { fos.close(); } catch (IOException e) { }
            }
            if (tmpFile.exists() && !tmpFile.delete()) {
                logErr("Failed to remove temporary file {0} after an error", tmpFile.getAbsolutePath(), null);
            }
            throw ioe;
        }
        return src.size();
    }
    
    /**
     * Returns the current milliseconds, or the last value plus 1 when the clock has not moved past
     * it. For example, two calls at 1000 give 1000 and then 1001, and a following call at 1001
     * gives 1002.
     */
    protected synchronized long getUniqueNumber() {
        long now = System.currentTimeMillis();
        synchronized (Savefile.class) {
            if (lastUnique >= now) {
                return ++lastUnique;
            }
            else {
                lastUnique = now;
            }
        }
        return now;
    }
    
    protected synchronized void addStored(File saveTo, int len) {
        stats.objects++;
        stats.bytes += len;
        // A success resets currentErrors, so HEAD returns 200 again.
        currentErrors = 0;
        if (history != null) {
            // This reports the size of the file under the plain name on disk, not len.
            addHistory(saveTo.getAbsolutePath() + ' ' + saveTo.length() + " bytes"); 
        }
    }
    
    protected synchronized void addFailed(File saveTo, IOException ioe) {
        stats.failed++;
        currentErrors++;
        if (history != null) {
            addHistory(saveTo.getAbsolutePath() + ' ' + ioe);
        }
    }
    
    private synchronized void addHistory(String value) {
        // Ring buffer: historyIndex always points at the oldest slot, which is overwritten next.
        history[historyIndex] = sdf.format(new Date()) + ' ' + value;
        historyIndex++;
        if (historyIndex >= history.length)
            historyIndex = 0;
    }
    
    /**
     * Returns and logs the current status of what Savefile has done
     **/
    public void doGet(HttpDaemonRequest req, HttpDaemonResponse resp) {
        String msg = getCounts('\n') + '\n';
        msg += "Since=" + new Date(startTime) + '\n';
        if (history != null) {
            for (int i = 0; i < history.length; i++) {
                // Starting at historyIndex lists entries from oldest to newest. Slots not yet
                // filled print as "null".
                msg += history[(historyIndex + i) % history.length] + '\n';
            }
        }
        resp.setStatus(HttpURLConnection.HTTP_OK, "Status follows");
        resp.setHeader("Content-Type", "text/plain");
        resp.setContent(msg.getBytes());
        logMsg("Savefile status: {0}", msg, null);
    }
    public void doHead(HttpDaemonRequest req, HttpDaemonResponse resp) {
        // HEAD answers 500 while there have been failures since the last successful save.
        resp.setStatus(currentErrors == 0 ? 
                HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR, 
                getCounts(' '));
    }
    
    /**
     * Converts relative path into the full file path, forcing the 
     * initial character to be a '/' if necessary
     * @param relative Everything after the FileRoot.
     */
    protected String getAbsolutePath(String relative) {
        // For example, "a/b" becomes the root path + "/a/b", with '/' turned into the platform
        // separator.
        if (relative.charAt(0) != '/')
            relative = '/' + relative;
        relative = relative.replace('/', File.separatorChar);
        return root.getAbsolutePath() + relative;
    }
    
    
    protected String getCounts(char separator) {
        return "filesReceived=" + stats.objects + separator
               + "bytesSaved=" + stats.bytes + separator
               + "currentErrors=" + currentErrors + separator
               + "lifetimeErrors=" + stats.failed;
    }
    
    
    public String toString() {
        return new StringBuffer("Savefile[").append(getCounts(',')).append(']').toString();
    } 

    /**
     * DataInterface over an InputStream; the size is only known after
     * the stream has been written out.
     */
    class StreamData implements DataInterface {
        
        InputStream is;
        int length = -1;
        
        public StreamData(InputStream is) {
            this.is = is;
        }
        
        /**
         * Returns -1 until toOutputStream has run, then the number of bytes copied.
         */
        public int size() {
            return length;
        }
        
        public void toOutputStream(OutputStream os) throws IOException {
            length = 0;
            // The buffer size comes from the 'block-size' token, with a default of 4096.
            byte[] bytes = new byte[blockSize];
            int curLen;
            while ((curLen = is.read(bytes)) != -1) {
                os.write(bytes, 0, curLen);
                length += curLen;
            }
        }

        public Reader getReader() {
            return new InputStreamReader(is);
        }

        public byte[] getBytesCopy() {
            throw new IllegalStateException("Choose not to bother implementing this function, not used");
        }

        public String getContentType() {
            return "application/x-content";
        }
    }

}
