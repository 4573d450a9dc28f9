/*
 * Reads one page for a publish run: plug-in output and errors are routed into the page's
 * PageBlock, and once the read finishes the page is queued for parsing.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.Content;
import com.ibm.webos.dispatcher.WaitObject;

public class PublishReadTask extends ReadTask
{
	protected void clearRefs()
	{
		super.clearRefs();
		// Drops the page so the finished task no longer holds it.
		pageblock = null;
	}

	public PublishReadTask(WaitObject wo, PageBlock pb)
	{
		super(wo);
		pageblock = pb;
	}

	protected PageBlock pageblock;

	public String getKey()
	{ return pageblock.getPageName(); }

	public String getID()
	{ return pageblock.getID(); }

	public void setError(String msgnum, Object[] params)
	{ pageblock.setError(msgnum, params); }

	public void setContent(Content cnt)
	{
		pageblock.setContent(cnt);
	}

	public void setHeaders(Content cnt)
	{
		pageblock.setHeaders(cnt);
	}

	public void setNewName(String newfn)
	{
		try {
			// A rename that clashes with an existing page raises InstantiationException, which is
			// reported as this task's error.
			pageblock.setNewName(newfn);
		}
		catch(InstantiationException e)
		{ setError(e.getMessage()); }
	}

	/**
	 * After the plug-in read() call completes,
	 * the page is sent off to parse
	 */
	protected void postTaskProcessing()
	{
		// Hands the page and wcnt to the publish handler's parse queue.
		pageblock.getPublishHandler().enqueueParse(pageblock, wcnt);
	}
}
