/*
 * Adds two hashed content repositories to the ODG under a configured repository directory: one
 * holds source (unassembled) content and one holds assembled content. Configuration tokens set the
 * directory names and which repositories `read` may serve from. `initialize` resolves and creates
 * the directories and opens one ODGHashHandler for each repository. During a publish,
 * `setPagelist` installs the pages being published so that `newBuildObject` reuses them, and
 * `getPagesLeft` releases the list. `copy` backs up both repositories and the ODG files while the
 * ODG is closed, then reopens it.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.daemon.BaseContent;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.odg.BuildObject;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
*
* The source means the unassembled version of the document.
* The assembled can be either address itself (for gets), or takes on a newName
* (for publish).
*
**/

public class PublishODG extends DaedalusODG implements SourcePluggable
{
  
    /**
     * Both names begin with the platform separator, for example "/source" on Unix, and are passed
     * as the subdirectory to each handler.
     */
    public final static String sourceSubdir = File.separatorChar + "source";
    public final static String assembledSubdir = File.separatorChar + "assembled";
    /**
     * `doCopy` skips ODG files that end in this extension.
     */
    public final static String errorextension = ".error";

  /**
   * Set by the repository-directory token and resolved against odgroot in `initialize`.
   */
  private String repositorySubdir = "";
  /**
   * Holds the relative name until `initialize` replaces it with the resolved path, which `doCopy`
   * then uses as the copy target.
   */
  String backupSubdir = "backup";

// System configuration values
  public boolean returnsSource = true;
  /**
   * When true, `read` tries the assembled repository before the source repository.
   */
  public boolean returnsAssembled = false;

// instance values
  private ODGHashHandler asmhandler;
  /**
   * Both handlers are created only in `initialize`, which is why `close` checks them for null.
   */
  private ODGHashHandler srchandler;

// Pages being published, keyed by name; used when build objects are created
  HashMap pagelist = null;
  /**
   * Set to the pagelist size and decremented each time `newBuildObject` matches a listed page.
   */
  int pagecount = 0;

  protected void setConfigTokens(java.util.Map tokens)
  {
    super.setConfigTokens(tokens);

    // Each anonymous token stores its configured value and returns true, so every value is
    // accepted.
    tokens.put("repository-directory", new StringTokenData()
    {
      protected boolean setValue(String value)
      { repositorySubdir = value;
        return true;
      }
    });
    tokens.put("backup-directory", new StringTokenData()
    {
      protected boolean setValue(String value)
      { backupSubdir = value;
        return true;
      }
    });
    tokens.put("returns-assembled", new BooleanTokenData()
    {
      protected boolean setValue(boolean value)
      { returnsAssembled = value;
        return true;
      }
    });
    tokens.put("returns-source", new BooleanTokenData()
    {
      protected boolean setValue(boolean value)
      { returnsSource = value;
        return true;
      }
    });
  }

  public void destroy()
  {
    super.destroy();
  }

  protected boolean initialize()
  {
    if(super.initialize())
    {
      String subdir = FileUtil.makeRelativeToHome(odgroot, repositorySubdir);
      File tmp = new File(subdir);
      if(!tmp.isDirectory())
      {
        tmp.mkdirs();
      }
      // From here on, backupSubdir holds the resolved path.
      backupSubdir = FileUtil.makeRelativeToHome(odgroot, backupSubdir);
      tmp = new File(backupSubdir);
      if(!tmp.isDirectory())
      {
        tmp.mkdirs();
      }
      // Both handlers share the same base directory and differ only in their subdirectory.
      srchandler = new ODGHashHandler(this, subdir, sourceSubdir);
      srchandler.init();
      asmhandler = new ODGHashHandler(this, subdir, assembledSubdir);
      asmhandler.init();
      return true;
    }
    return false;
  }

  public Stats getStats()
  {
    PublishODGStats stats = new PublishODGStats(getName());
    stats.srcstats = srchandler.getStats();
    stats.asmstats = asmhandler.getStats();
    // Merges both repositories' statistics with the ODG counters and with the request total from
    // httphandler.
    stats.getStatsFromOdg(getCounterObject());

    TaskStats t = new TaskStats(getName());
    httphandler.getTaskStats(t);
    stats.adminTotalAdded = t.totalAdded;

    return stats;
  }

  public void close() throws ODGFatalException
  {
    super.close();
    if(asmhandler!=null)
    {
      asmhandler.close();
    }
    if(srchandler!=null)
    {
      srchandler.close();
    }
  }

  public void setPagelist(HashMap pages)
  {
    // Only one publish may hold a pagelist at a time, so `getPagesLeft` must run before the next
    // `setPagelist`.
    if(pagelist != null)
    { throw new IllegalStateException("Creating new pagelist when already existed");
    }
    pagelist = pages;
    pagecount = pagelist.size();
  }
  public int getPagesLeft()
  {
    // Releases the list and reports the pages never built; for example, 5 listed pages with 3
    // built returns 2.
    pagelist = null;
    return pagecount;
  }

/**
* Implements SourcePluggable to read the source or assembled contents
* @param key object to be looked up
* @param plugee object that will contain the content
* @return true if successful.  Otherwise it returns false
*         but does not do an error.
**/
  public boolean read(String key, ReadAPIInterface plugee)
  {
    // Example: with both flags set and the key present only in source, the assembled lookup gives
    // null and the source bytes are returned.
    if(returnsAssembled)
    {
      byte [] data = getAssembledByte(key);
      if(data != null)
      {
        plugee.setContent(data);
        return true;
      }
    }
    if(returnsSource)
    {
      byte [] data = getSourceByte(key);
      if(data != null)
      {
        plugee.setContent(data);
        return true;
      }
    }
    // Reached when both flags are off or neither repository has the key, and no error is recorded.
    return false;
  }


//
// USER INTERFACE METHODS
//
  public byte [] getSourceByte(String obj)
  { return srchandler.getByte(obj);
  }

  public byte [] getAssembledByte(String obj)
  { return asmhandler.getByte(obj);
  }

  public Content getSourceContent(String obj)
  { return srchandler.getContent(obj);
  }

  public Content getAssembledContent(String obj)
  { return asmhandler.getContent(obj);
  }

  public void writeSource(String obj, BaseContent c)
  { srchandler.putContent(obj, c);
  }

  public void writeAssembled(String obj, BaseContent c)
  { asmhandler.putContent(obj, c);
  }

  public boolean deleteObject(String obj, boolean force, boolean gc)
     throws NoSuchObjectException, ODGFatalException, IllegalStateException
  {
    // Repository removal is attempted only after the ODG delete succeeds; `&=` still runs both
    // removals and returns true only if both succeed.
    boolean rc = super.deleteObject(obj, force, gc);
    if(rc)
    {
      rc &= asmhandler.removeContent(obj);
      rc &= srchandler.removeContent(obj);
    }
    return rc;
  }

  protected BuildObject newBuildObject(String obj, int topnum)
  {
    // Without a pagelist, the default build object is created.
    if(pagelist == null)
    { return super.newBuildObject(obj, topnum);
    }
    // A listed page becomes the build object itself. An unlisted name gets a new PageBlock tied to
    // the owning PublishRequest, and its InstantiationException is reported as a duplicate.
    PageBlock pageblock = (PageBlock)pagelist.get(obj);
    if(pageblock != null)
    { pagecount--;
      pageblock.setBuildObject(obj, topnum);
      return pageblock;
    }
    try
    {
      return new PageBlock(obj, topnum,(PublishRequest)owningReq);
    }
    catch(InstantiationException e)
    { throw new IllegalStateException("Duplicate of '"+obj+"' found during odg buildobject creation");
    }
  }

/**
* Queues the copying of the repositories into the backup location,
* then copies the ODG file while it is closed.
**/
  public void copy(DaedalusRequest tr) throws ODGFatalException
  {
    // A single WaitObject is shared by both queued copies, so `waitForCompletion` covers both
    // repositories.
    WaitObject wo = new WaitObject();
    asmhandler.queueCopy(tr, wo);
    srchandler.queueCopy(tr, wo);
    // The ODG is closed so its files are copied unchanged; the finally block reopens it even if
    // `doCopy` throws.
    super.close();
/* The ODG must be opened again, so the init is placed into a finally block
* to guarantee it is always called
*/
    try { doCopy(tr); }
    finally {  super.init(); }
    // The M1121 warning is set only when neither the ODG copy nor a repository copy recorded an
    // error.
    wo.waitForCompletion();
    if(!tr.isError())
    {  tr.setWarning("M1121", null);
    }
  }

/**
* Real copy of the ODG
**/
  private void doCopy(DaedalusRequest tr)
  {
    File f = new File(odgroot);
    String [] files = f.list();
    // `File.list` returns null when odgroot is not a readable directory, so the request gets M9121
    // and nothing is copied.
    if(files==null)
    {
      tr.setError("M9121", new Object[]{odgroot} );
      return;
    }
    // The prefix that is matched is odgfile without its first character.
    String odgname = odgfile.substring(1);
    for(int i=0; i<files.length; i++)
    {
      if(files[i].startsWith(odgname) && !files[i].endsWith(errorextension))
      {
          try
          {
            // Each file keeps its name under backupSubdir; the first IOException sets M9124 and
            // stops the remaining copies.
            int len = FileUtil.copy(odgroot+File.separatorChar+files[i],
                                    backupSubdir+File.separatorChar+files[i],
                                    4*1024);
            Daedalus.text(1L, getClass().getName(),tr.getID(),"Copied {0} bytes into odg file {1}",
                new Integer(len), backupSubdir+File.separatorChar+files[i]);
          }
          catch (IOException e)
          { Daedalus.exception(e);
        tr.setError("M9124", new Object[]{ getName(), e.toString() });
        return;
          }
      }
    }
  }
}
