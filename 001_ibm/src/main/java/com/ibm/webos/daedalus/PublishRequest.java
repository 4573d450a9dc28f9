package com.ibm.webos.daedalus;

import com.ibm.webos.api.ProcessProperties;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.filemgr.StringHashKey;
import com.ibm.webos.util.IndexArray;
import com.ibm.webos.util.LogFormatter;
import com.ibm.webos.util.TimeDiff;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A request that publishes a list of objects.
 **/
public class PublishRequest extends AsyncRequest
{
// command strings and constants

   protected final static int CmdPublish  = 0;

   private static IndexArray publishList  = new IndexArray(1);


   
    /**
     * Registers -objects as the only command, accepting up to 3 arguments.
     */
    static
    {   setCommandInfo(CmdPublish, "-objects", 3,   // 3 = max args
                   publishList);
    }
    protected IndexArray getCommandList() { return publishList; }
// 
//  request resources
//
  public WaitObject waitWrite;

  /* Pages to publish, keyed by page name */
  private HashMap pages = null; //initialized in first add
// cache various forms of pages
  private Map buildpages = null;
  private PageBlock [] pagearray = null;
  private PageBlock [] buildarray = null;

  private ContentHashtable includedData = new ContentHashtable();

  private int dependencyNum = -1;

  private TimeDiff timediffs = null;

//
// Constructors
//
   public PublishRequest(PublishHandler th, String command,
                                DaedalusResponse r)
   {
    super(th, command, r);
   }
   public PublishRequest(PublishHandler th, String command, int ID)
   {
    super(th, command, ID);
   }

/**
* Clear anything that can use up a lot of memory when the request finishes
**/
  public void clearRefs()
  {
    // Once a build map exists, its PageBlocks are the ones cleared, and pages is only emptied and
    // dropped. includedData becomes null, so getIncludedData must not run after this.
    Map clearList = pages;
    if(buildpages != null)
    {
      if(pages != null)
      { pages.clear();
      }
      pages=null;
      clearList = buildpages;
    }
    if(clearList != null)
    {
      Iterator it = clearList.values().iterator();
      while(it.hasNext())
      {
        PageBlock p = (PageBlock)it.next();
        p.clearRefs();
      }
      clearList.clear();
      clearList = null;
    }
    pagearray = null;
    buildarray = null;
    if(includedData != null)
    { includedData.clear();
    }
    includedData = null;
    super.clearRefs();
  }


// -----------------------------------------------------------------
// INTERFACE METHODS:  parse and verify
// These handle the scanning of a string against the list of choices
// -----------------------------------------------------------------

  public boolean parse(String cmd)
  {
    if (checkCommand(cmd, CmdPublish))
    {
      // Integer.MIN_VALUE means no command has been set yet, so an earlier command is kept.
      if (getCommand()==Integer.MIN_VALUE)
      {
        setCommand(CmdPublish);
      }
      setArgList();
      return true;
    }
    return super.parse(cmd);
  }

  public void verify()
  {
    super.verify();
    switch (getCommand())
    {
      case CmdPublish:
         break;
      default:
         setMissingCommandMsg();
         break;
    }
  }
//
// REQUEST DATA METHODS
//

/**
* Add a pageblock to the list of blocks directly
**/
   public synchronized boolean addPageBlock(PageBlock pb)
   {
      // The map is created on the first add. A duplicate page name returns false and leaves the
      // existing block in place. Both cached arrays are reset on every add.
      if(pages==null)
      { pages= new HashMap(10);
      }
      else if(pages.containsKey(pb.getPageName()))
      { return false;
      }
      pages.put(pb.getPageName(), pb);
      pagearray = null;
      buildarray = null;
      return true;
    }

  public HashMap getPageMap()
  { return pages;
  }

  public PageBlock [] getPageArray()
  {
    // The array is cached until the next addPageBlock and is null when there are no pages.
    if(pagearray == null)
    { pagearray = convertToArray(pages);
    }
    return pagearray;
  }

  public void setBuildMap(Map bldlist)
  {
    buildpages = bldlist;
    buildarray = null;
  }

  public PageBlock [] getBuildArray()
  {
    if(buildarray==null)
    {
      // Without a build map, the build array is the page array.
      if(buildpages!= null)
      { buildarray = convertToArray(buildpages);
      }
      else
      { buildarray = getPageArray();
      }
    }
    return buildarray;
  }

  private static PageBlock [] convertToArray(Map p)
  {
    // An empty map yields null rather than an empty array, so callers must check for null.
    if(p==null || p.size()==0)
    { return null;
    }
    Collection c = p.values();
    PageBlock [] list = new PageBlock[c.size()];
    c.toArray(list);
    return list;
  }

/**
* All of the name changes necessary to take account for the rename:
* Page collection is filled.
**/
  public synchronized void updatePageBlockName(String oldname,
        String newname,
        PageBlock pb)
        throws InstantiationException
  {
    // The old name is removed before the check, so renaming a page to its own name succeeds. On a
    // duplicate, the old entry stays removed and the exception is thrown.
    pages.remove(oldname);
    if(pages.containsKey(newname))
    { throw new InstantiationException('\''+newname+"' is a duplicate name");
    }
    pages.put(newname, pb);
  }

/**
* Used during the build step to determine what is included.
* The data object is returned and cached until the request is cleared.
**/
  protected Content getIncludedData(String name)
  {
    Content c;
    // Locking on the cache makes concurrent lookups of the same name load it only once. Only
    // non-null content is cached, so a missing name is looked up again on each call.
    synchronized(includedData)
    {
      c = (Content) includedData.get(name);
      if(c == null)
      {
        ProcessProperties ext = getPublishHandler().getProcessProperties(name);

        // The name's process properties decide whether the repository's assembled or source form
        // is included.
        if(ext.isAssembled())
        { c = getPublishHandler().odg.getAssembledContent(name);
        }
        else
        { c = getPublishHandler().odg.getSourceContent(name);
        }
        if(c!=null)
        { includedData.put(name, c);
        }
      }
    }
    return c;
  }


/**
* Returns the assembled content of a page of this request if available,
* otherwise its data, otherwise the content from the repository.
**/
  public Content getIncludedContent(String name)
  {
    Content c=null;
    PageBlock pb;
    // buildpages is keyed by StringHashKey, while pages is keyed by the plain String.
    if(buildpages != null)
    { pb = (PageBlock)buildpages.get(new StringHashKey(name));
    }
    else
    { pb = (PageBlock)pages.get(name);
    }
    if(pb!=null)
    {
      c = pb.getAssembledContent();
      if(c==null)
      { c = pb.data;
      }
      // Only content taken from a page block gets getRef here.
      if(c!=null)
      { c.getRef();
      }
    }
    if(c==null)
    { c = getIncludedData(name);
    }
    return c;
  }

  public void setResponseStatus(int status)
  { resp.setStatus(status);
  }

  public void setDependencyMsg(String iname, String oname)
  {
    PublishHandler hdlr = getPublishHandler();
    // The warning is issued only when the handler's dependency indicator is on. Numbering starts
    // at 0 because dependencyNum starts at -1.
    if(hdlr.getDependencyIndicator())
    {
      setWarning("M1160",new Object[]{
        new Integer(nextDependencyNum()), iname, oname});
    }
  }

  private synchronized int nextDependencyNum()
  { dependencyNum++;
    return dependencyNum;
  }

//
//  GENERAL REQUEST SUPPORT
//

   public PublishHandler getPublishHandler()
   { return (PublishHandler)requestHandler; }

  /**
  * Start the tick timing for quantitative tasks
  **/
  public final void startTiming()
  {
    // When timing is off, timediffs stays null, so startTime returns -1 and endTime does nothing.
    if(getPublishHandler().isTiming())
    {  timediffs = new TimeDiff();
    }
  }

  public final void endTiming()
  {
    String base = LogFormatter.defaultFormatter.formatBase(getID());
    // timediffs is passed even when null, which happens when timing is off.
    getPublishHandler().writeTiming(base, getID(), timediffs);
    timediffs = null;
  }


  public final int startTime(String desc)
  {
    if(timediffs==null)
    { return -1;
    }
    return timediffs.startTime(desc);
  }

  public final void endTime(int index)
  {
    if(timediffs==null)
    { return;
    }
    timediffs.endTime(index);
  }
}
