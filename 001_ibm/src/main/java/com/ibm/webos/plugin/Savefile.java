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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * Save the incoming content in a file.  Can create a directory if need be.
 *
 */
public class Savefile 
    extends AbstractHandler
    implements StatsProducer
{
    /**
     * Set only by the "root" token; init resolves it against the server home and requires an
     * existing writable directory.
     */
    private String rootPath;
    protected File root;
    private boolean forceDelete = false;
    /**
     * Only matters when the request carries a Content-Encoding header; when false, encoded bodies
     * are saved as received.
     */
    protected boolean decompress = true;
    /**
     * init rejects the configuration when this and keepUncompressed are both false.
     */
    protected boolean keepCompressed = false;
    protected boolean keepUncompressed = true;
    /**
     * Buffer size used by StreamData when copying the decompressed stream.
     */
    private int blockSize           = 4096;
    private boolean mkdirs = true;
    
    /** Save file even if it is zero length.  Default behavior is to create file even if no data is written */
    private boolean savezero = true;

    /** String used when saving compressed data */
    protected String gzipSuffix = ".gz";

    /** String used when saving temporary files */
    private String tmpSuffix = null;
    
    /** Used for generating unique file names */
    private static transient long lastUnique = 0;
    
    /** Gather statistics */
    private long startTime = System.currentTimeMillis();
    /**
     * Failures since the last success; addStored resets it, and doHead answers 500 while it is
     * nonzero.
     */
    private int currentErrors = 0;
    
    /** History is off by default */
    private String[] history;
    /**
     * Next slot to overwrite in the circular history; once the buffer has wrapped it is also the
     * oldest entry.
     */
    private int historyIndex = 0;
    
    /** Timestamp format for history entries */
    private SimpleDateFormat sdf = new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss]");
    protected IOStats stats;
    
    public String getPluggableInfo() {
        return getLogId() + " build daedalus";
    }
    
    /**
     * Initialize the plugin and verify the configured root directory.
     *
     * @param conf
     * @throws PluggableException
     */
    public void init(PluggableConfig conf) throws PluggableException {
        super.init(conf);
        stats = new IOStats(getName());
        stats.type = "savefile";
       
        // valid state?
        if (!keepCompressed && !keepUncompressed)
            throw new PluggableException(conf, "Must either save the compressed or the uncompressed data");
        if (rootPath == null)
            throw new PluggableException(conf, "'root' cannot be null");
        
        // A relative root is taken relative to the server home.
        root = new File(FileUtil.makeRelativeToHome(conf.getPluggableContext().getServerHome(), rootPath));        
	if (!root.isDirectory()) {
            String info = rootPath + " must be an existing directory";
            throw new PluggableException(conf, info);
	}
	if (!root.canWrite()) {
            throw new PluggableException(conf, "Cannot write to " + rootPath);
	} 
        logMsg("Root is {0}", root.getAbsolutePath(), null);
    }
   
    public HashMap getTokens(int num) {
        // 11 is the number of tokens added below.
        HashMap tokens = new HashMap(num+11);
        
        tokens.put("root", new StringTokenData() {
            protected boolean setValue(String value) { rootPath = value; return true; }
        });
        
        tokens.put("force-delete", new BooleanTokenData() {
            protected boolean setValue(boolean value) { forceDelete = value; return true; }
        });
        
        tokens.put("decompress", new BooleanTokenData() {
            protected boolean setValue(boolean value) { decompress = value; return true; }
        });
        
        tokens.put("keep-compressed", new BooleanTokenData() {
            protected boolean setValue(boolean value) { keepCompressed = value; return true; }
        });
        
        tokens.put("keep-uncompressed", new BooleanTokenData() {
            protected boolean setValue(boolean value) { keepUncompressed = value; return true; }
        });
        
        tokens.put("block-size", new IntTokenData() {
            protected boolean setValue(int value) { blockSize = value; return true; }
        });
        
        tokens.put("mkdirs", new BooleanTokenData() {
            protected boolean setValue(boolean value) { mkdirs = value; return true; }
        });
        
        tokens.put("compressed-suffix", new StringTokenData() {
            protected boolean setValue(String value) { gzipSuffix = value; return true; }
        });
        
        tokens.put("tmp-suffix", new StringTokenData() {
            protected boolean setValue(String value) {
                tmpSuffix = value;
                return true;
            }
        });
        
        // Allow a history of saved file to be kept
        tokens.put("history", new IntTokenData() {
            protected boolean setValue(int value) {
                // Slots stay null until written, so doGet prints "null" for entries not yet
                // filled.
                history = new String[value];
                return true;
            }
        });
        
        tokens.put("save-zero-length", new BooleanTokenData() {
            protected boolean setValue(boolean value) { savezero = value; return true; }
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
     * Make sure there are no meta-characters in the file name
     *
     * @param pathInfo
     * @return true if pathInfo contains no meta characters, false otherwise
     */
    protected boolean checkName(String pathInfo) {
        // ".." is not caught here; doPost checks it separately with hasParentSegment.
        if (pathInfo.indexOf('*') != -1 ||
            pathInfo.indexOf('?') != -1 ||
            pathInfo.indexOf('&') != -1 ||
            pathInfo.indexOf(' ') != -1 ||
            pathInfo.indexOf('#') != -1
            ) {
            logErr("Cannot save file with meta-characters in it''s name: {0}", pathInfo, null);
            return false;
        }
        return true;
    }
    
    protected boolean checkFile(String trigId, File file, int len) throws IOException {
        // first, check directory
        File dir = new File(file.getParent());
        // mkdir throws when the mkdirs option is off, so a missing directory then fails the
        // request.
        if (!dir.exists())
            mkdir(dir, file);
        if (!dir.canWrite()) {
            throw new IOException("Cannot write to " + dir.getAbsolutePath());
        }
        
        // special case for 0 length files
        if (len == 0) {
            // Written directly rather than through a temp file and rename, so an existing file is
            // truncated in place.
            if (savezero) {
                logWarn("{0}: WARNING! Saved 0 bytes in {1}", trigId, file.getAbsolutePath());
		FileOutputStream fout = new FileOutputStream(file);
		fout.write(new byte[0]); //just in case the JVM is smart enough to avoid the above
		fout.close();
	    } else {
                logErr("{0}: ERROR! Ignored 0 byte file {1}", trigId, file.getAbsolutePath());
            }
            // Returning true tells doPost the request is finished: no content is read and no stats
            // are updated.
            return true;
        }
        return false;
    }
    
    /**
     * Save the incoming content in a file.
     *
     * @param req   Request containing the name of the file as it's PATH_INFO and
     *              content to save.
     * @param res   Response to fill in.
     */
    public void doPost(HttpDaemonRequest req, HttpDaemonResponse res) {
        String pathInfo = req.getPathInfo();
        
        if (pathInfo == null || pathInfo.equals("")) {
            res.setStatus(500, "PATH_INFO is null - nothing saved");
            return;
        }
        
        if (!checkName(pathInfo)) {
            res.setStatus(400, "Cannot save file with meta-characters in it's name");
            return;
        }
        
        // getAbsolutePath only concatenates, so a ".." segment would resolve outside root.
        if (hasParentSegment(pathInfo)) {
            logErr("Cannot save file outside of the root directory: {0}", pathInfo, null);
            res.setStatus(400, "Cannot save file outside of the root directory");
            return;
        }
        
        // build the trigger id
        String s, trigId="";
        // External-Id "A7" with Id "12" gives "A7-12"; Id "12" alone gives "-12"; neither header
        // gives "".
        if ((s=req.getHeader("X-Daedalus-External-Id")) != null)
            trigId = s;
        if ((s=req.getHeader("X-Daedalus-Id")) != null)
            trigId += '-' + s;
        
        // build the full file name
        File file = new File(getAbsolutePath(pathInfo));
        InputStream gzin = null;
        
        try {
            // -1 when unknown; saveStream checks the written size against it unless it is -1.
            int len = req.getContentLength();
            if (checkFile(trigId, file, len))
                return;
            
            byte[] content = req.getContent();
            if (content == null) {
                throw new IOException("content is null! This should NEVER happen");
            }
            DataInterface di = new ByteDataInterface(content);
            boolean isCompressed = isCompressed(req);
            
            /*
             * Save the compressed data if need be
             */
            int gzipBytes = 0;
            
            // If the data is compressed then we need a streaming interface
            if (isCompressed) {
                // Must run before di is replaced below, because it writes the raw bytes still held
                // by di.
                if (keepCompressed)
                    gzipBytes = saveCompressed(pathInfo, di, len, trigId);
                InputStream in = req.getInputStream();
                in = new GZIPInputStream(in);
                gzin = in;
                di = new StreamData(in);
                // The decompressed size is unknown up front, so -1 disables the length check in
                // saveStream.
                len = -1;
            }
            
            // save the uncompressed data 
            int bytes = 0;
            // Uncompressed input is always written under the plain name, even when only
            // keepCompressed is set.
            if (keepUncompressed || (keepCompressed && !isCompressed)) {
                bytes = saveStream(di, len, file);
                if (isCompressed)
                    logMsg("{0}: Uncompressed {1} bytes into {2} bytes and saved in {3}", 
                            new Object[] {trigId, new Integer(req.getContentLength()), new Integer(bytes), file.getAbsolutePath()});
                else
                    logSavedMsg(trigId, bytes, file);
            }
            
            // Counts the bytes of both files when both were written.
            addStored(file, gzipBytes+bytes);
            res.setStatus(200, "Saved " + file.getAbsolutePath());
        } catch (IOException ioe) {
            logErr("An error occured: {0}", ioe.getMessage(), null);
            exception(ioe);
            addFailed(file, ioe);
            res.setStatus(500, ioe.getMessage());
        } finally {
            if (gzin != null) {
                try {
                    gzin.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Save the compressed data
     *
     * @param pathInfo
     * @param di
     * @param len
     * @param trigId
     * @return Number of bytes saved in file
     * @throws IOException
     */
    protected int saveCompressed(String pathInfo, DataInterface di, int len, String trigId) throws IOException {
        // "logs/a.txt" with the default suffix becomes root/logs/a.txt.gz.
        File gzipFile = new File(getAbsolutePath(pathInfo + gzipSuffix));
        int gzipBytes = saveStream(di, len, gzipFile);
        logMsg("{0}: Saved {1} bytes in {2} (compressed)", new Object[] {trigId, new Integer(gzipBytes), gzipFile.getAbsolutePath()});
        return gzipBytes;
    }
    
    /**
     * Log that a file was saved
     *
     * @param trigId
     * @param bytes
     * @param file
     */
    protected void logSavedMsg(String trigId, int bytes, File file) {
        logMsg("{0}: Saved {1} bytes in {2}", new Object[] {trigId, new Integer(bytes), file.getAbsolutePath()});
    }
    
    /**
     * Returns true if the incoming data is compressed
     *
     * @param req
     * @return true if the incoming data is compressed
     */
    protected boolean isCompressed(HttpDaemonRequest req) {
        // Any Content-Encoding value is treated as gzip.
        if (decompress && req.getHeader("CONTENT-ENCODING") != null)
            return true;
        return false;
    }
    
    /**
     * Make the directory structure for the given file.
     *
     * @param dir   Directory to be created
     * @param file  File to be saved in that directory
     * @throws IOException  If there is anything wrong (for example, if there is
     *                      no directory and the mkdirs flag is false)
     */
    private void mkdir(File dir, File file) throws IOException {
        if (!mkdirs) {
            throw new IOException("WARNING: directory does not exist: " + dir.getAbsolutePath());
        }
	
	// mkdirs() also returns false when the directory already exists, so a second existence check
	// is needed before failing.
	if (!dir.mkdirs()) {
            // mkdirs() makes the directory if it does not already exist
            // try again in case another instance just did it
            File dir2 = new File(file.getParent());
	    if (!dir2.exists() && !dir2.mkdirs()) {  
                throw new IOException("Cannot create directory " + dir.getAbsolutePath());
            }
        }
        
        // Logged even when another instance created the directory first.
        logMsg("Created directory {0}", dir.getAbsolutePath(), null);
    }
    
    /**
     * Save the data in the given file
     *
     * @param in
     * @param len
     * @param file
     * @return number of bytes saved
     * @throws IOException
     */
    protected int saveStream(DataInterface in, int len, File file) throws IOException {
        String tmpName;
        // The temp file sits in the target directory so the rename stays within one filesystem.
        // The name is a unique number plus tmpSuffix, so concurrent saves to the same target never
        // share a temp file.
        tmpName = file.getParent() + File.separatorChar + getUniqueNumber();
        if (tmpSuffix != null)
            tmpName += tmpSuffix;
	
        File tmpFile = new File(tmpName);
        int bytesSaved = 0;
	
        try {
            FileOutputStream out = new FileOutputStream(tmpFile);
            try {
                in.toOutputStream(out);
            } finally {
                out.close();
            }
            // Checked only after close, since StreamData knows its size only after the copy.
            if (len != -1 && in.size() != len)
                throw new IOException("Data is wrong length: saved " + in.size() + ", expected " + len + " bytes");
            
            // if forcing a delete get rid of the existing file
            if (forceDelete && file.exists() && !file.delete())
                throw new IOException("Deleting original file " + file.getAbsolutePath() + " failed");
            
            // File.renameTo may fail when the target already exists on some platforms;
            // force-delete removes the target first.
            if (!tmpFile.renameTo(file))
                throw new IOException("Rename " + tmpFile.getAbsolutePath() + " to " + file.getAbsolutePath() + " failed");
            
            return in.size();
        } catch (IOException ioe) {
            // try to get rid of the temporary file
            if (tmpFile.exists() && !tmpFile.delete())
                logErr("Failed to remove temporary file {0} after an error", tmpFile.getAbsolutePath(), null);
            // The temp file is removed before rethrowing, and the target is unchanged unless
            // force-delete already removed it.
            throw ioe;
        }        
    }
    
    /**
     * Get a unique number so we don't try to save two files on the same name at once
     *
     * @return unique time
     */
    protected synchronized long getUniqueNumber() {
        // Strictly increasing across calls: two calls at millisecond 1000 return 1000 and 1001; a
        // call at 1001 then returns 1002.
        synchronized (Savefile.class) {
            long l = System.currentTimeMillis();
            if (lastUnique >= l)
                l = ++lastUnique;
            else
                lastUnique = l;
            return l;
        }
    }
    
    // increment we successfully stored
    protected synchronized void addStored(File file, int bytes) {
        stats.objects++;
        stats.bytes += bytes;
        // One success clears the error streak that doHead reports.
        currentErrors = 0;
        if (history != null)
            addHistory(file.getAbsolutePath() + ' ' + file.length() + " bytes");
    }
    
    // increment we failed
    protected synchronized void addFailed(File file, IOException ioe) {
        stats.failed++;
        currentErrors++;
        if (history != null)
            addHistory(file.getAbsolutePath() + ' ' + ioe);
    }
    
    /**
     * Keep a history of the files saved
     *
     * @param s Message to be logged
     */
    private synchronized void addHistory(String s) {
        // Circular buffer: with length 3, the fourth entry overwrites slot 0.
        history[historyIndex] = sdf.format(new Date()) + ' ' + s;
        if (++historyIndex >= history.length)
            historyIndex = 0;
    }
    
    public void doGet(HttpDaemonRequest req, HttpDaemonResponse res) {
        String s = getCounts('\n')+'\n'+"Since="+new Date(startTime)+'\n';
        if (history != null) {
            // Starts at historyIndex so the oldest entry prints first; with length 3 and index 1
            // the order is slots 1, 2, 0.
            for (int i=0; i<history.length; i++)
                s += history[(i+historyIndex)%history.length] + '\n';
        }
        
        res.setStatus(200,"Status follows");
        res.setHeader("Content-Type", "text/plain");
        res.setContent(s.getBytes());
        logMsg("Savefile status: {0}", s, null);
    }
    
    public void doHead(HttpDaemonRequest req, HttpDaemonResponse res) {
        // Stays 500 until the next successful save.
        int status = (currentErrors == 0) ? 200 : 500;
        res.setStatus(status, getCounts(' '));
    }
    
    /**
     * Returns true if the given path contains a '..' segment
     *
     * @param path
     * @return true if any segment of path is '..'
     */
    private static boolean hasParentSegment(String path) {
        // Both separators count, and only whole segments match: "a/../b" is true, "a..b" is false.
        String[] parts = path.replace(File.separatorChar, '/').split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals(".."))
                return true;
        }
        return false;
    }
    
    protected String getAbsolutePath(String relativePath) {
        // charAt(0) requires a non-empty path; doPost rejects empty PATH_INFO before calling this.
        if (relativePath.charAt(0) != '/') {
            relativePath = '/' + relativePath;
        }
        
        // "x/y" becomes root + separator + "x" + separator + "y".
        relativePath = relativePath.replace('/', File.separatorChar);
        return root.getAbsolutePath() + relativePath;
    }
    
    protected String getCounts(char c) {
        return "filesReceived=" + stats.objects + c +
            "bytesSaved=" + stats.bytes + c +
            "currentErrors=" + currentErrors + c +
            "lifetimeErrors=" + stats.failed;
    }
    
    public String toString() {
        return "Savefile[" + getCounts(',') + ']';
    }
    
    /**
     * Single pass over the stream; size() is -1 until toOutputStream has finished.
     */
    class StreamData implements DataInterface {
        InputStream stream;
        
        // unknown so far
        int length = -1;
        
        public StreamData(InputStream stream) {
            this.stream = stream;
        }
        
        public int size() {
            return length;
        }
        
        public void toOutputStream(OutputStream out) throws IOException {
            // copy the stream
            length = 0;
            byte[] data = new byte[blockSize];
            int n;
            while ((n=stream.read(data)) != -1) {
                out.write(data, 0, n);
                length += n;
            }
        }
        
        public Reader getReader() {
            return new InputStreamReader(stream);
        }
        
        public byte[] getBytesCopy() {
            throw new IllegalStateException("Choose not to bother implementing this function, not used");
        }
        
        public String getContentType() {
            return "application/x-content";
        }
    }
}
