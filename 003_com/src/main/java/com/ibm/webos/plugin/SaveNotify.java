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
import java.io.RandomAccessFile;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * Saves any data received as a HttpDaemonRequest and records each saved file
 * in the releaser update log.
 * It is configured with the directory 'root'. Files are created
 * underneath that directory with their names based on the PATH_INFO in the
 * request. For example, if 'root' is '/scratch' and PATH_INFO is
 * '/pages/tags.txt', then '/scratch/pages/tags.txt' will be created.
 * <p>
 * Missing parent directories of the file are created unless 'mkdirs' is false.
 * 
 * If the request has a Content-Encoding header and 'decompress' is set, the content is uncompressed
 * and saved under the filename indicated by PATH_INFO; if 'keep-compressed' is set, the compressed
 * data is also saved with the suffix '.gz'.
 */
public class SaveNotify extends AbstractHandler implements StatsProducer {

  /**
   * The full path to the root directory.
   */
  protected File root;

  /**
   * The configured path to the root directory.
   */
  private String rootPath;
  
  private boolean forceDelete = false;
  
  /**
   * Determines if GZIP-encoded data is decompressed.
   */
  protected boolean decompress = true;
  
  /**
   * Determines if GZIP-encoded data is saved compressed.
   */
  protected boolean keepCompressed = false;

  /**
   * Determines if uncompressed data is saved.
   * Defaults to true. If false and 'keep-compressed' is true,
   * then only the compressed data is kept.
   */
  protected boolean keepUncompressed = true;
  
  /**
   * The buffer size used when copying IO streams.
   */
  private int blockSize = 4096;
  
  /**
   * Determines whether or not directory paths are created.
   */
  private boolean mkdirs = true;
  
  /**
   * Saves zero length files if this is set to true. Defaults to true.
   */
  private boolean savezero = true; 
  
  /**
   * The suffix to append to the PATH_INFO for compressed data.
   * Defaults to ".gz".
   */
  protected String gzipSuffix = ".gz";
  
  /**
   * If non-null, a temporary file is saved with this suffix is saved as the file is
   * writing before renamed to the correct name. 
   */
  private String tmpSuffix = null;
  
  private static transient long lastUnique = 0;
   
  /**
   * The time SaveNotify was started.
   */
  private long startTime = System.currentTimeMillis();
  
  /**
   * The number of errors since the last success.
   */
  private int currentErrors = 0;
  
  /**
   * Saves when the last n saved or failed calls are.
   */
  private String [] history;
  
  private int historyIndex = 0;

  /**
   * SimpleDateFormat is not thread-safe; it is used only inside synchronized addHistory.
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss]");
  
  /**
  * Statistical data collected.
  */ 
  protected IOStats stats;
  
  public String getPluggableInfo() {
    return getLogId()+" build daedalus";
  }
  
  public void init(PluggableConfig config) throws PluggableException {
    super.init(config);
    
    stats = new IOStats(getName());    
    stats.type = "savefile";
    
    // At least one of the compressed and uncompressed copies must be kept, or nothing would be
    // written.
    if (!keepCompressed && !keepUncompressed) {
      throw new PluggableException(config, "Must either save the compressed or the uncompressed data");
    }
    
    if (rootPath == null) {
      throw new PluggableException(config, "'root' cannot be null");
    }
    // A relative 'root' is resolved against the server home directory.
    root = new File(FileUtil.makeRelativeToHome(config.getPluggableContext().getServerHome(), rootPath));
    if (!root.isDirectory()) {
      throw new PluggableException(config, rootPath + " must be an existing directory");
    }
    if (!root.canWrite()) {
      throw new PluggableException(config, "Cannot write to " + rootPath);
    }
    logMsg("Root is {0}", root.getAbsolutePath(), null);
  }
  
  @SuppressWarnings("unchecked")
  public HashMap getTokens(int numberOfTokens) {
    // Eleven tokens are added below, so the map is sized for them on top of the inherited ones.
    HashMap tokenMap = new HashMap(numberOfTokens + 11);
    tokenMap.put("root", new StringTokenData() {
      protected boolean setValue(String v)  {
        SaveNotify.this.rootPath = v;
        return true;
      }
    });
    tokenMap.put("force-delete", new BooleanTokenData() {
      protected boolean setValue(boolean b) {
        SaveNotify.this.forceDelete = b;
        return true;
      }
    });
    tokenMap.put("decompress", new BooleanTokenData() {
      protected boolean setValue(boolean b) {
        SaveNotify.this.decompress = b;
        return true;
      }
    });

    tokenMap.put("keep-compressed", new BooleanTokenData() {
      protected boolean setValue(boolean b) {
        SaveNotify.this.keepCompressed = b;
        return true;
      }
    });
    tokenMap.put("keep-uncompressed", new BooleanTokenData() {
      protected boolean setValue(boolean b) {
        SaveNotify.this.keepUncompressed = b;
        return true;
      }
    });
    
    tokenMap.put("block-size", new IntTokenData() {
      protected boolean setValue(int i) {
        SaveNotify.this.blockSize = i;
        return true;
      }
    });
    
    tokenMap.put("mkdirs", new BooleanTokenData() {
      protected boolean setValue(boolean b) {
        SaveNotify.this.mkdirs = b;
        return true;
      }
    });

    tokenMap.put("compressed-suffix", new StringTokenData() {
      protected boolean setValue(String s)  {
        SaveNotify.this.gzipSuffix = s;
        return true;
      }
    });
    
    tokenMap.put("tmp-suffix", new StringTokenData() {
      protected boolean setValue(String s)  {
        SaveNotify.this.tmpSuffix = s;
        return true;
      }
    });
    
    tokenMap.put("history", new IntTokenData() {
      protected boolean setValue(int i) {
        // The array size sets how many recent saves and failures are kept. Setting it also
        // discards earlier history.
        SaveNotify.this.history = new String[i];
        return true;
      }
    });
    
    tokenMap.put("save-zero-length", new BooleanTokenData() {
      protected boolean setValue(boolean b) {
        SaveNotify.this.savezero = b;
        return true;
      }
    });
    
    setConfigTokens(tokenMap);

    return tokenMap;
  }
  
  protected String getLogId() {
    return "SaveNotify";
  }
  
  protected long getDefaultMsgType() {
    return 2251799813685248L;
  }
  
  public synchronized Stats getStats() {
    return stats.getClone();
  }
  
  protected boolean checkName(String pathInfo) {
    // Rejects '*', '?', '&', space and '#' anywhere in the path.
    if (pathInfo.indexOf('*') == -1 && pathInfo.indexOf('?') == -1 &&
      pathInfo.indexOf('&') == -1 && pathInfo.indexOf(' ') == -1 &&
      pathInfo.indexOf('#') == -1) {
        return true;
    }      
    logErr("Cannot save file with meta-characters in it''s name: {0}", pathInfo, null);
    return false;
  }

  private boolean hasParentSegment(String pathInfo) {
    // Splits on both '/' and '\' so ".." is caught in either form. Only whole segments match:
    // "a/..b" passes, "a/../b" does not.
    String[] parts = pathInfo.split("[/\\\\]");
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].equals("..")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the file and containing directory are all correct.
   * @param id
   *            the request id used in log messages
   * @param file
   *            the real file
   * @param length
   *            the content length; 0 means the file has no bytes
   * @return true if the save should be shortcut (usually because of 0 length files).
   * @throws IOException if anything is wrong
   */
  protected boolean checkFile(String id, File file, int length) throws IOException {
    File dir = new File(file.getParent());
    if (!dir.exists()) {
      mkdir(dir, file); 
    }
    
    if (!dir.canWrite()) {
      throw new IOException("Cannot write to " + dir.getAbsolutePath());
    }
    // Zero-length bodies are written as empty files when save-zero-length is on, otherwise only
    // logged. In both cases the caller stops there.
    if (length == 0) {
      if (savezero) {
        logWarn("{0}: WARNING! Saved 0 bytes in {1}", id, file.getAbsolutePath());
        OutputStream out = new FileOutputStream(file);
        byte [] buff = new byte[0];
        out.write(buff);
        out.close();
      } else {
        logErr("{0}: ERROR! Ignored 0 byte file {1}", id, file.getAbsolutePath());
      }
      return true;
    }    
    return false;
  }
  
  public void doPost(HttpDaemonRequest request, HttpDaemonResponse response) {
    String pathInfo = request.getPathInfo();
    // An empty path must be stopped here because getAbsolutePath reads charAt(0).
    if (pathInfo == null || pathInfo.equals("")) {
      response.setStatus(500, "PATH_INFO is null - nothing saved");
      return;
    }
    if (!checkName(pathInfo)) {
      response.setStatus(400, "Cannot save file with meta-characters in it's name");
      return;
    }    
    if (hasParentSegment(pathInfo)) {
      logErr("Cannot save file outside the root directory: {0}", pathInfo, null);
      response.setStatus(400, "Cannot save file outside the root directory");
      return;
    }
    
    String id = "";
    // check for DAEDALUS EXTERNAL id
    String tmpid = request.getHeader("X-Daedalus-External-Id");
    if (tmpid != null) {
      id = tmpid;
    }

    // check for DAEDALUS id
    tmpid = request.getHeader("X-Daedalus-Id");
    if (tmpid != null) {
      // With both headers the id is "ext-int". With only X-Daedalus-Id it becomes "-int", and with
      // neither it stays "".
      id = id+'-'+tmpid;
    }

    File file = new File(getAbsolutePath(pathInfo));
    GZIPInputStream gzip = null;
    try {
      int length = request.getContentLength();
      
      // A true result means a zero-length body was written or ignored. The method returns before
      // stats, history and the releaser log are updated.
      if (checkFile(id, file, length)) {
        return;        
      }
      
      byte [] data = request.getContent();
      if (data == null) {
        throw new IOException("content is null! This should NEVER happen");
      }
      
      DataInterface di =  new ByteDataInterface(data);
      int savedBytes = 0;
      
      boolean compressed = isCompressed(request);
      
      if (compressed) {
        // save compressed version
        if (keepCompressed) {
          savedBytes = saveCompressed(pathInfo, di, length, id);
        }
        
        // uncompress and use that stream for what follows
        InputStream in = request.getInputStream();
        // The gzip stream reads the request input stream, not the 'data' array already written out
        // as the compressed copy. From here on the length is unknown until the copy finishes.
        gzip = new GZIPInputStream(in);
        di = new StreamData(gzip);
        // IMPORTANT: the length data here refers to the compressed size - set to -1 to ignore
        length = -1;
      }
      
      // Parsed as keepUncompressed || (keepCompressed && !compressed). Plain, uncompressed
      // requests are therefore saved whenever keep-compressed is on, even if keep-uncompressed is
      // off, because no .gz copy exists for them. Since init rejects both being false, a plain
      // request is always saved.
      if (keepUncompressed || keepCompressed && !compressed) {
        int saveCount = saveStream(di, length, file);
        savedBytes += saveCount;
        if (compressed) {
          // The first count is the request's compressed length; the second is what was written
          // after decompression.
          logMsg("{0}: Uncompressed {1} bytes into {2} bytes and saved in {3}", new Object[] {id, new Integer(request.getContentLength()), new Integer(saveCount), file.getAbsolutePath()});
        } else {
          logSavedMsg(id, savedBytes, file); 
        }
        
      } 
      
      if (compressed && !keepUncompressed) {
        file = new File(getAbsolutePath(pathInfo + gzipSuffix));
      }
      // When both copies are kept, this counts compressed plus uncompressed bytes. For example,
      // 300 compressed and 1200 uncompressed bytes add 1500.
      addStored(file, savedBytes);
      notifyReleaser(file);
      response.setStatus(200, "Saved " + file.getAbsolutePath());
    } catch (IOException e) {
      logErr("An error occured: {0}", e.getMessage(), null);
      exception(e);
      addFailed(file, e);
      response.setStatus(500, e.getMessage());
    }
    finally {
      if (gzip != null) {
        try { gzip.close(); } catch (IOException e) { }
      }
    }

  }

  protected void notifyReleaser(File file) {
      RandomAccessFile writer;
      Date now = new Date();
      String logStamp = "bundle" + now.getTime();
     
      try {
        writer = new RandomAccessFile("/logs/releaser/update_log", "rw");
        // Seeking to the end appends. Each save adds a "file" line and an "end" line sharing one
        // stamp, "bundle" plus the current millisecond time. Failures here are only printed and do
        // not change the 200 response.
        try {
          writer.seek(writer.length());
          writer.write(("file " + logStamp + " " + file.getPath() + "\n").getBytes());
          writer.write(("end " + logStamp + "\n").getBytes());
        } finally {
          writer.close();
        }
      }
      catch (IOException e) {
        System.err.println(e.getMessage());
        e.printStackTrace(System.err);
      }
  }

  /**
   * Saves the compressed content, adding {@link #gzipSuffix} to the end of
   * the PATH_INFO.
   * 
   * @param pathInfo 
   *            the relative path of the file in either a macro-language or URL form.
   *            Path separators are replaced with File-specific separator characters.
   * @param body raw data.  The data might not have been uncompressed yet.
   * @param length expected length of data, or -1 to skip the length check.
   * @param id Daedalus ID.  Maybe null.
   * @throws IOException if an error occurs while saving the data
   * @return number of bytes saved
   */
  protected int saveCompressed(String pathInfo, DataInterface body, int length, String id) throws IOException {
    // With the default suffix, /pages/tags.txt is saved as /pages/tags.txt.gz under root.
    File file = new File(getAbsolutePath(pathInfo + gzipSuffix));
    int savedBytes = saveStream(body, length, file);
    logMsg("{0}: Saved {1} bytes in {2} (compressed)", new Object[] {id, new Integer(savedBytes), file.getAbsolutePath()});
    return savedBytes;
  }

  protected void   logSavedMsg(String id, int savedBytes, File file) {
    logMsg("{0}: Saved {1} bytes in {2}", new Object[] {id, new Integer(savedBytes), file.getAbsolutePath()});
  }
  
  protected boolean isCompressed(HttpDaemonRequest request) {
    // Any Content-Encoding value counts as compressed; the body is then read through
    // GZIPInputStream.
    return decompress && request.getHeader("CONTENT-ENCODING") != null;
  }
  
  private void mkdir(File dir, File file) throws IOException {
    if (!mkdirs) {
      throw new IOException("WARNING: directory does not exist: " +
        dir.getAbsolutePath());
    }
    
    if (!dir.mkdirs()) {
      // dir and parent are the same path, because checkFile builds dir from file.getParent().
      // mkdirs() also returns false when another request created the directory meanwhile, so an
      // existing directory is accepted.
      File parent = new File(file.getParent());
      if (parent.exists() || parent.mkdirs()) {
        // ignore this
      } else {
        throw new IOException("Cannot create directory " + dir.getAbsolutePath());
      }
    }
    logMsg("Created directory {0}", dir.getAbsolutePath(), null);
  }
  
  protected int saveStream(DataInterface body, int expectedLength, File file) throws IOException {
    // IMPORTANT: the length may be -1, meaning that the data is compressed 
    //            or other variable length situations where we cannot compare the data length.
    
    String tmpFile = file.getParent() + File.separatorChar + getUniqueNumber();
    // The temporary file sits in the target's own directory, so the rename stays inside one
    // directory. Its name is the unique number plus tmp-suffix, e.g. 12345.tmp.
    if (tmpSuffix != null) {
      tmpFile += tmpSuffix;      
    }
    File tmpf = new File(tmpFile);
    
    int savedLength = 0;
    try {
      FileOutputStream out = new FileOutputStream(tmpf);     
      try {
        // save all bytes to a file as quickly as possible
        body.toOutputStream(out);        
      } finally {
        out.close();
      }

      // fail if the length was wrong and exact length data is available
      if (expectedLength != -1 && body.size() != expectedLength) {
        throw new IOException("Data is wrong length: saved " + body.size() +
            ", expected " + expectedLength + " bytes");
      }
      
      // Deleting first lets the rename succeed where renameTo refuses an existing destination.
      // Without force-delete, an existing file makes the save fail.
      if (forceDelete && file.exists()) { 
        if (!file.delete()) {
          throw new IOException("Deleting original file "+file.getAbsolutePath()+" failed");
        }
      }
      
      /* the rename function fails if the destination file exists and is not a directory */
      if (!tmpf.renameTo(file)) { 
          throw new IOException("Rename "+tmpf.getAbsolutePath()+" to "+file.getAbsolutePath()+" failed");
      }
      
      // For StreamData, size() is only valid after toOutputStream has run; before that it is -1.
      savedLength = body.size();
    } catch (IOException e) {
      // On any failure the temporary file is removed and the exception rethrown. The target keeps
      // its old contents unless force-delete already removed it.
      if (tmpf.exists() && !tmpf.delete()) {
        logErr("Failed to remove temporary file {0} after an error", tmpf.getAbsolutePath(), null);
      }
      throw e;
    }
    return savedLength;
  } 
 
  protected synchronized long getUniqueNumber() {
    long now = System.currentTimeMillis();
    // Names never repeat, even within one millisecond. If lastUnique is 1000 and the clock reads
    // 1000, this returns 1001 and the next call at 1000 returns 1002. lastUnique is static, so the
    // sequence is shared by all instances.
    synchronized (SaveNotify.class) {
      if (lastUnique >= now) {
        lastUnique++;
        now = lastUnique;
      } else  {
        lastUnique = now;
      } 
    }
    return now;
  }
  
  protected synchronized void addStored(File file, int length) {
    stats.objects ++;
    stats.bytes += length;
    currentErrors = 0;
    if (history != null) {
      addHistory(file.getAbsolutePath() + " " + file.length() + " bytes");
    }
  }
  
  protected synchronized void addFailed(File file, IOException e) {
    stats.failed++;
    currentErrors++;
    if (history != null) {
      addHistory(file.getAbsolutePath() + " " + e);
    }
  }
  
  private synchronized void addHistory(String message) {
    // history is a ring buffer, and historyIndex always points at the oldest slot, the next one to
    // be overwritten.
    history[historyIndex] = sdf.format(new Date()) + " " + message;
    historyIndex++;
    if (historyIndex >= history.length) {
      historyIndex = 0;
    }
  }
  
  public void doGet(HttpDaemonRequest request, HttpDaemonResponse response) {
    String status = getCounts('\n') + '\n' +
      "Since=" + new Date(startTime) + '\n';

    if (history != null) {
      for (int i=0; i < history.length; i++) {
        // Starting at historyIndex prints oldest first. With 3 slots and index 1, the order is 1,
        // 2, 0. Slots never written print "null".
        status += history[(i + historyIndex)%history.length] + '\n';
      }
    }
    response.setStatus(200, "Status follows");
    response.setHeader("Content-Type", "text/plain");
    response.setContent(status.getBytes());
    logMsg("SaveNotify status: {0}", status, null);
  }

  public void doHead(HttpDaemonRequest request, HttpDaemonResponse response) {
    // HEAD returns 500 while any failure has occurred since the last success. addStored resets the
    // count.
    response.setStatus(currentErrors == 0 ? 200 : 
      500, getCounts(' '));
  }
  
  
  protected String getAbsolutePath(String pathInfo) {
    // A leading separator is ensured so the root and path join correctly. With root /scratch,
    // "pages/tags.txt" becomes /scratch/pages/tags.txt.
    if (pathInfo.charAt(0) != '/') {
      pathInfo = '/' + pathInfo;
    }
    pathInfo = pathInfo.replace('/', File.separatorChar);
    
    return root.getAbsolutePath() + pathInfo;
  }
  
  protected String getCounts(char separator) {
    return "filesReceived=" + stats.objects + separator +
      "bytesSaved=" + stats.bytes + separator +
      "currentErrors=" + currentErrors + separator +
      "lifetimeErrors=" + stats.failed;
  }

  
  public String toString() {
    return "SaveNotify[" + getCounts(',') + ']';
  }
  
  class StreamData implements DataInterface {
    InputStream stream;
    
    int length = -1;
    public StreamData(InputStream stream) {
      this.stream = stream;
    }
    public int size() {
      // Stays -1 until toOutputStream has copied the stream, then holds the byte count copied.
      return length;
    }
    
    public void toOutputStream(OutputStream out) throws IOException {
      length = 0;
      // Each read copies up to block-size bytes.
      byte [] block = new byte[blockSize];
      int n = 0;
      while ((n = stream.read(block)) != -1) {
        out.write(block, 0, n);
        length += n;
      }
    }
    
    public Reader getReader() {
      return new InputStreamReader(stream);
    }
    public byte[] getBytesCopy() {
      // Only toOutputStream and size are used by saveStream.
      throw new IllegalStateException("Choose not to bother implementing this function, not used");
    }
    public String getContentType() {
      return "application/x-content";
    }
  }
}
