package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.Content;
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
 * Publish command request that tracks its pages, an optional separate build set, and a cache of
 * included content.
 */
public class PublishRequest extends AsyncRequest
{
    protected static final int CmdPublish = 0;

    private static IndexArray publishList = new IndexArray(1);
    static {
	setCommandInfo(CmdPublish, "-objects",
	    3, publishList);
    }

    protected IndexArray getCommandList()
    {
	return publishList;
    }

    // asynchronous waits for writeback
    public WaitObject waitWrite;

    // contains a map of pageblocks
    private HashMap pages = null;

    /*
     * pages to build
     */
    private Map buildpages = null;
    private PageBlock[] pagearray = null;
    private PageBlock[] buildarray = null;

    /**
     * included table of content
     */
    private ContentHashtable includedData = new ContentHashtable();
    /**
     * Starts at -1 so the first dependency warning is numbered 0.
     */
    private int dependencyNum = -1;

    //FIXME!!! turn this into injectable debugging
    private TimeDiff timediffs = null;

    public PublishRequest(PublishHandler ph, String url, DaedalusResponse resp)
    {
	super(ph, url, resp);
    }

    public PublishRequest(PublishHandler ph, String url, int recursive)
    {
	super(ph, url, recursive);
    }

    /**
     * This should be called from handlers when they know that
     * the request is finished
     */

    public void clearRefs()
    {
	// With a build map, the page map is emptied without calling clearRefs on its blocks; only the
	// build map's blocks are cleared. Without a build map, the page map's blocks are cleared. The
	// request is unusable afterwards because includedData becomes null.
	Map remap = pages;
	// side effect of this logic is that pages is always
	// cleared when cleared()
	if (buildpages != null)
	{
	    if (pages != null) pages.clear();
	    pages = null;

	    remap = buildpages;
	}

	if (remap != null)
	{
	    for(Iterator i = remap.values().iterator();
		i.hasNext();
		)
	    {
		PageBlock pb = (PageBlock)i.next();
		pb.clearRefs();
	    }
	    remap.clear();
	    remap = null;
	}

	pagearray = null;
	buildarray = null;

	if (includedData != null)
	    includedData.clear();
	includedData = null;
	super.clearRefs();
    }

    /**
     * Parse runs as follows:
     * 1) Parse the request line w/ the "special" commands
     * 2) If it fails, do super-based parsing
     */

    public boolean parse(String input)
    {
	if (checkCommand(input, CmdPublish))
	{
	    // An already chosen command is kept. Integer.MIN_VALUE means none has been set yet.
	    if (getCommand() == Integer.MIN_VALUE)
		setCommand(CmdPublish);
	    setArgList();
	    return true;
	}
	return super.parse(input);
    }

    public void verify()
    {
	super.verify();
	switch(getCommand())
	{
	case CmdPublish:
	    break;
	default:
	    setMissingCommandMsg();
	}
    }

    public synchronized boolean addPageBlock(PageBlock pb)
    {
	if (pages == null) pages = new HashMap(10);
	else
	{
	    // On a duplicate name the existing block stays and false is returned. On success the
	    // cached arrays are invalidated.
	    if (pages.containsKey(pb.getPageName()))
	    {
		return false;
	    }
	}
	pages.put(pb.getPageName(), pb);
	pagearray = null;
	buildarray = null;
	return true;
    }

    public HashMap getPageMap()
    { return pages; }

    public PageBlock[] getPageArray()
    {
	if (pagearray == null)
	{
	    // This stays null for an empty map, so it is rebuilt on every call until a page exists.
	    pagearray = convertToArray(pages);
	}
	return pagearray;
    }


    public void setBuildMap(Map bm)
    {
	buildpages = bm;
	buildarray = null;
    }

    public PageBlock[] getBuildArray()
    {
	if (buildarray == null)
	{
	    if (buildpages != null)
		buildarray = convertToArray(buildpages);
	    else
	    {
		// pagearray == buildarray
		buildarray = getPageArray();
	    }
	}
	return buildarray;
    }

    /**
     * Returns null, not an empty array, for an empty map.
     */
    private static PageBlock[] convertToArray(Map src)
    {
	if (src.size() == 0)
	    return null;

	Collection c = src.values();
	PageBlock[] result = new PageBlock[c.size()];
	c.toArray(result);

	return result;
    }

    /**
     * If a page changes name, then you need to readd the pageblock
     */

    public synchronized void updatePageBlockName(String origname, String newname, PageBlock newpb)
	throws InstantiationException
    {
	// The check comes before the removal, so on a duplicate name the map is left unchanged.
	if (pages.containsKey(newname))
	{
	    throw new InstantiationException("'"+newname+"' is a duplicate name");
	}
	pages.remove(origname);
	pages.put(newname, newpb);
	// NOTE NOT UPDATING PAGEARRAY or buildarray!
    }


    // INCLUDE STUFF

    /**
     * Looks up included data in the repository and caches it
     */
    private Content getIncludedData(String key)
    {
	Content data;

	// The lock covers lookup and load, so concurrent includes of one key load it once. A null
	// result is not cached, so missing keys are looked up again each time.
	synchronized(includedData) 
	{
	    data = includedData.get(key);
	    if (data == null)
	    {
		if (getPublishHandler().getExtensionPluggable(key).isAssembled())
		{
		    data = getPublishHandler().odg.getAssembledContent(key);
		}
		else 
		{
		    data = getPublishHandler().odg.getSourceContent(key);
		}

		if (data != null)
		{
		    includedData.put(key, data);
		}
	    }
	}

	return data;
    }

    /**
     * By default, the data on the file is assembled
     * if present, so return that. Otherwise search for it
     * in the repository and save it to prevent multiple lookups
     */
    public Content getIncludedContent(String filename)
    {
	PageBlock pb=null;
	Content result = null;

	// The build map is keyed by StringHashKey, while the page map uses the plain name.
	if (buildpages != null)
	    pb = (PageBlock)buildpages.get(new StringHashKey(filename));
	else
	    pb = (PageBlock)pages.get(filename);
	if (pb != null)
	{
	    result = pb.getAssembledContent();
	    if (result == null)
		result = pb.data;
	    // A reference is taken on content from a page block. Repository content is returned
	    // without calling getRef here.
	    if (result != null)
		result.getRef();
	    return result;
	}
	return getIncludedData(filename);
    }

    // RESPONSE/STATUS STUFF

    public void setResponseStatus(int status)
    {
	resp.setStatus(status);
    }

    public void setDependencyMsg(String filename, String dependency)
    {
	if (getPublishHandler().getDependencyIndicator())
	    setWarning("M1160", new Object[] {
		new Integer(nextDependencyNum()),
		filename,
		dependency });
    }

    /**
     * Synchronized so that concurrent warnings get distinct numbers.
     */
    private synchronized int nextDependencyNum()
    {
	dependencyNum++;
	return dependencyNum;
    }

    // TIMING/TIME SUPPORT
    public PublishHandler getPublishHandler()
    {
	return (PublishHandler)requestHandler;
    }

    public final void startTiming()
    {
	//FIXME!!! convert to an inject debug category instead
	if (getPublishHandler().isTiming())
	    timediffs = new TimeDiff();
    }

    public final void endTiming()
    {
	String base = LogFormatter.defaultFormatter.formatBase(getID());
	getPublishHandler().writeTiming(base, getID(), timediffs);
	timediffs = null;
    }

    public final int startTime(String activity)
    {
	// With timing off this returns -1, which endTime ignores.
	if (timediffs == null) return -1;
	return timediffs.startTime(activity);
    }

    public final void endTime(int authtoken)
    {
	if (timediffs == null) return;
	timediffs.endTime(authtoken);
    }
}
