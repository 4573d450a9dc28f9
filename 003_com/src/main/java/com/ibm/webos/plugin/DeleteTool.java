/*
 * HTTP handler that prunes a directory under a configured document root: a POST names the
 * directory and lists the files to keep, and every other regular file below it is deleted,
 * optionally after a gzip copy is written to a backup directory. init checks the values that the
 * getTokens handlers store and the directories they name. doPost validates the request, builds the
 * keep-set and opens a socket to the releaser, then hands both to the recursive deleteFiles, which
 * writes a per-file report into the response body and sends each deleted path to the releaser.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

public final class DeleteTool extends DaemonPluggable implements HttpHandler
{

    private File documentRootPath;
    private File root;
    private String releaserHost = null;
    private int releaserPort = 0;
    /**
     * Set to true by the backup-directory token; deleteFiles writes a gzip copy before each
     * deletion only while this is true.
     */
    private boolean backup = false;
    private File backupDirectory = null;

    public String getPluggableInfo()
    {
	return getLogId() + " bNimble";
    }
    public String getLogId() { return("DeleteTool");}

    public void init(PluggableConfig config)
        throws PluggableException
    {
        boolean success;
        super.init(config);
        // The token handlers fill documentRootPath, releaserHost, releaserPort and
        // backupDirectory, and the checks below read those fields after verification.
        HashMap map = getTokens(1);
        success = verifyCompleteStanza(map);
        if(!success)
            {
                throw new PluggableException(config,"Failed Initializing!");
            }

	// The root must be an existing readable, writable directory, because both the keep-list paths
	// and the directory to prune are built by appending to its path.
	if(!documentRootPath.exists())
	    {
		throw new PluggableException(config,"Document Root must exist");
	    }
	if(!documentRootPath.canRead())
	    {
		throw new PluggableException(config,"Document Root must be a Readable");
	    }
	if(!documentRootPath.canWrite())
	    {
		throw new PluggableException(config,"Document Root must be a Writeable");
	    }
	if(!documentRootPath.isDirectory())
	    {
		throw new PluggableException(config,"Document Root must be a Directory");
	    }
	// Check releaser and backup settings
	if(releaserHost == null)
	    {
		throw new PluggableException(config,"You must set a releaser-host");
	    }
	// Zero is the unset value, so a configured port of 0 is rejected as well.
	if(releaserPort == 0)
	    {
		throw new PluggableException(config,"You must set a releaser-port");
	    }
	if(backupDirectory == null)
	    backup = false;
	else
	    {
		if(!backupDirectory.exists())
		    {
			throw new PluggableException(config,"Backup Directory must exist");
		    }
		if(!backupDirectory.canRead())
		    {
			throw new PluggableException(config,"Backup Directory must be a Readable");
		    }
		if(!backupDirectory.canWrite())
		    {
			throw new PluggableException(config,"Backup Directory must be a Writeable");
		    }
		if(!backupDirectory.isDirectory())
		    {
			throw new PluggableException(config,"Backup Directory must be a Directory");
		    }
	    }

    }

    public HashMap getTokens(int size)
    {
        HashMap map = new HashMap(size);
	map.put("root",new StringTokenData()
		{
		    protected boolean setValue(String v)
		    {documentRootPath = new File(v); return(true);}
		});
	map.put("releaser-host",new StringTokenData()
		{
		    protected boolean setValue(String v)
		    {releaserHost = v; return(true);}
		});
	map.put("releaser-port",new IntTokenData()
		{
		    protected boolean setValue(int v)
		    {releaserPort = v; return(true);}
		});
	map.put("backup-directory",new StringTokenData()
		{
		    protected boolean setValue(String v)
		    {backupDirectory = new File(v);backup = true;return(true);}
		});
	// must be last...
	setConfigTokens(map);
	return(map);
    }
    
    
  /**
   * doPost deletes every file under the document root directory given in
   * the PATH_INFO that is not listed in the content of the post request.
   * The PATH_INFO has the form:
   * <pre>
   *    /< Log-Id >/< Path-To-Directory >
   * </pre>
   * The content is a newline separated list of paths, relative to the
   * document root, of files to keep. Each deleted file is reported to
   * the releaser.
   */

  public void doPost(HttpDaemonRequest request,HttpDaemonResponse response)
  {
      String contentLen;
      int contentLength;
      int limit = -2000;
      String pathInfo = request.getPathInfo();
      if(pathInfo == null)
	  {
	      response.setStatus(400,"PATH_INFO is null - nothing saved");
	      return;
	  }
      // Searching from index 1 skips the leading slash: "/site/docs/a" gives slash 5, logId "site"
      // and dir "/docs/a". A single segment such as "/site" has no second slash and is rejected.
      int slash = pathInfo.indexOf('/',1);
      if(slash < 0)
	  {
	      response.setStatus(400,"PATH_INFO must name a directory");
	      return;
	  }
      String logId = pathInfo.substring(1,slash);	// chop off leading slash
      String dir = pathInfo.substring(slash);
      // Keys are absolute paths of the files to keep; the values are unused.
      HashMap files = new HashMap(200,300);
      if(dir == null)
	  {
	      response.setStatus(400,"PATH_INFO is null - nothing saved");
	      return;
	  }

      contentLen = request.getHeader("Content-Length");
      if(contentLen == null)
	  {
	      response.setStatus(400,"Content Length MUST be sent in the Header");
	      return;
	  }
      try {
          contentLength = Integer.parseInt(contentLen);
      } catch(NumberFormatException e) {
	  response.setStatus(400,"Content Length must be an integer");
	  return;
      }
      
      byte[] data = request.getContent();
      if(data == null)
	  {
	      response.setStatus(400,"Content MUST not be null");
	      return;
	  }
      if(data.length != contentLength)
	  {
	      response.setStatus(400,"Content Length MUST match whats is sent in the header");
	      return;
	  }

      String fileNameList = new String(data);
      StringTokenizer st = new StringTokenizer(fileNameList,"\n");
      while(st.hasMoreTokens())
	  {
	      String fullName = st.nextToken("\n");
	      // Each line is trimmed and appended to the root path, so lines must begin with a
	      // separator: with root /www, the line "/a/b.html" keeps /www/a/b.html. Storing absolute
	      // paths lets them match the absolute paths that deleteFiles checks.
	      File ff = new File(documentRootPath.getPath()+fullName.trim());
	      files.put(ff.getAbsolutePath(),null);
	  }

      // isUnderRoot resolves this path canonically, so a dir such as "/../x" that leaves the root
      // is rejected before anything is listed.
      File start = new File(documentRootPath.getPath()+dir);

      try {
          if(!isUnderRoot(start))
	      {
		  response.setStatus(400,"Directory must be under the document root");
		  return;
	      }
      } catch(IOException e) {
	  response.setStatus(400,"Directory could not be resolved");
	  return;
      }

      if(!start.exists())
	  {
	      response.setStatus(400,"Directory does not exist");
	      return;
	  }
      if(!start.isDirectory())
	  {
	      response.setStatus(400,"Path is not a directory");
	      return;
	  }
      StringBuffer out = new StringBuffer();



      // ==== Establish Connection to releaser ===

      
      Socket sock = null;
      PrintWriter releaser = null;
      // A failed connection is only logged: releaser stays null, deletion still runs, and deleted
      // paths are not reported.
      try {
          sock = new Socket(releaserHost,releaserPort);
          releaser = new PrintWriter(sock.getOutputStream());
      }
      catch(UnknownHostException e)
	  {
              log("Unknown Host: " + releaserHost + e.getMessage());
	  }
      catch(IOException e)
	  {
              log("IO Error: " + e.getMessage());
	  }

      // Delete stuff

      boolean success;
      try {
          // The finally block flushes the queued path lines and closes the writer and socket even
          // if deleteFiles throws.
          success = deleteFiles(files,start,out,logId,releaser);
      } finally {

      try {
          if(releaser != null) {
              releaser.flush();
              releaser.close();
          }
	  if(sock != null)
	      sock.close();
      } catch(NullPointerException e) {
           log("Unable to flush and close to releaser");
      } catch(IOException e) {
            log("Unable to flush and close releaser");
      }
      }
        

      // The list of deleted files is the reply's body; the status line holds no line breaks.
      response.setStatus(success ? 200 : 403);
      response.setContent(out.toString().getBytes());
  }

  /**
   * Compares canonical paths, in which ".." is resolved; a path passes if it equals the root or
   * starts with the root plus a separator, so root /www accepts /www/a but not /wwwx.
   */
  private boolean isUnderRoot(File f)
      throws IOException
  {
      String base = documentRootPath.getCanonicalPath();
      String path = f.getCanonicalPath();
      if(path.equals(base))
	  return(true);
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return(path.startsWith(prefix));
  }

  /**
   * Walks dir depth-first, deleting each regular file whose absolute path is not a key in files,
   * appending one report line per attempted deletion to out, and returning false if a backup or
   * delete failed. Subdirectories are descended into but never removed.
   */
  private final boolean deleteFiles(HashMap files,
				    File dir,
				    StringBuffer out,
				    String logId,
				    PrintWriter releaser)
  {
      File list[] = dir.listFiles();
      boolean success = true;
      for(int i=0;i<list.length;i++)
	  {
	      if(list[i].isDirectory())
		  {
		      // once a deletion failed, further directories are skipped
		      success = success && deleteFiles(files,list[i],out,logId,releaser);
		  }
	      else
		  {
		      if(!files.containsKey(list[i].getAbsolutePath()))
			  {
			      log(logId + " is Deleting " + list[i].getAbsolutePath());
			      boolean backedUp = true;
			      if(backup)
				  {
				      // The backup name is the file's path plus ".gz", resolved against
				      // backupDirectory; mkdirs creates the missing parent directories first.
				      File bf = 
					  new File(backupDirectory,
						   list[i].getPath()
						   + ".gz");
				      bf.getParentFile().mkdirs();
				      FileInputStream fis = null;
				      FileOutputStream fos = null;
				      GZIPOutputStream gz = null;
				      try {
					  fis = 
					      new FileInputStream(list[i]);
					  fos = new FileOutputStream(bf);
					  gz = 
					      new GZIPOutputStream(fos);
					  // The whole file goes into one buffer sized from its length and is
					  // compressed in one write; closing gz finishes the gzip stream.
					  byte[] bb = new byte[(int)list[i].length()];
					  fis.read(bb,0,bb.length);
					  gz.write(bb,0,bb.length);
					  gz.close();
				      } catch(FileNotFoundException e) {
					  backedUp = false;
					  log("Backup File not found:" + e.getMessage());
				      } catch(IOException e) {
					  backedUp = false;
					  log("Error Making backup:" + e.getMessage());
				      } catch(NullPointerException e) {
                                            backedUp = false;
                                            e.printStackTrace(System.err);
                                            System.out.println(e.getMessage());
                                      } finally {
					  // Each stream is closed in its own try, so a failing close does not prevent
					  // the others from closing.
					  try { if(fis != null) fis.close(); } catch(IOException e) {}
					  try { if(gz != null) gz.close(); } catch(IOException e) {}
					  try { if(fos != null) fos.close(); } catch(IOException e) {}
				      }
                                }
			      // A file whose backup failed is left in place and reported, so while backups are
			      // on, no file is deleted without its copy.
			      if(!backedUp)
				  {
				      success = false;
				      out.append("ERROR Unable to Back Up " 
						 + list[i].getAbsolutePath() 
						 + "\n");
				  }
			      else if(!list[i].delete())
				  {
				      success = false;
				      out.append("ERROR Unable to Delete " 
						 + list[i].getAbsolutePath() 
						 + "\n");
				      log("ERROR " 
					  + logId
					  + " Unable to Delete "
					  + list[i].getAbsolutePath());
				  }
			      else {
				  // Only files that were actually deleted go to the releaser, one absolute path
				  // per line.
				  out.append("Deleted " 
					     + list[i].getAbsolutePath() 
					     + "\n");
				  log(logId + " Deleted " 
				      + list[i].getAbsolutePath());
				  // notify releaser
				  if(releaser != null)
				      releaser.println(list[i].getAbsolutePath());
			      }
			  }
		  }
	  }
      return(success);
  }

}
