/*
 * Stores published pages in two hash-backed repositories, one for source and one for assembled
 * output, on top of the base object store it extends. Configuration tokens set the directories and
 * which repositories read() may serve; initialize() then resolves the directories and opens both
 * handlers. During a publish, setPagelist() installs prepared PageBlocks so newBuildObject() hands
 * them out instead of plain build objects, and getPagesLeft() ends that mode. copy() backs up the
 * store files while both repositories queue their own copies on a shared WaitObject.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.daemon.Content;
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

public class PublishODG extends DaedalusODG implements SourcePluggable
{
	public final static String sourceSubdir = File.separatorChar + "source";
	public final static String assembledSubdir = File.separatorChar + "assembled";
	public final static String errorextension = ".error";


	// configuration tokens
	private String repositorySubdir = "";
	/**
	 * Starts as a path relative to odgroot; initialize() replaces it with the resolved path that
	 * doCopy() writes into.
	 */
	String backupSubdir = "backup";
	public boolean returnsSource = true;

	public boolean returnsAssembled = false;
	private ODGHashHandler asmhandler;
	private ODGHashHandler srchandler;

	/**
	 * Non-null only between setPagelist() and getPagesLeft(); while set, newBuildObject() looks
	 * keys up here.
	 */
	HashMap pagelist = null;
	/**
	 * Starts at the page list size and drops by one each time newBuildObject() takes a prepared
	 * page.
	 */
	int pagecount = 0;

	protected void setConfigTokens(Map tokens)
	{
		super.setConfigTokens(tokens);

		tokens.put("repository-directory", new StringTokenData() {
			protected boolean setValue(String path)
			{
				repositorySubdir = path;
				return true;
			}
		});

		tokens.put("backup-directory", new StringTokenData() {
			protected boolean setValue(String path)
			{
				backupSubdir = path;
				return true;
			}
		});

		tokens.put("returns-assembled", new BooleanTokenData() {
			protected boolean setValue(boolean val)
			{
				returnsAssembled = val;
				return true;
			}
		});

		tokens.put("returns-source", new BooleanTokenData() {
			protected boolean setValue(boolean val)
			{
				returnsSource = val;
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
		if (super.initialize() == false)
			return false;

		// Source and assembled handlers share this directory and are told apart by their
		// subdirectory names.
		String repository_dir = FileUtil.makeRelativeToHome(odgroot, repositorySubdir);
		File path = new File(repository_dir);
		if (!path.isDirectory())
			path.mkdirs();

		// Overwrites the configured value, so a second initialize() would resolve an already
		// resolved path.
		backupSubdir = FileUtil.makeRelativeToHome(odgroot, backupSubdir);
		File bkpath = new File(backupSubdir);
		if (!bkpath.isDirectory())
			bkpath.mkdirs();
		srchandler = new ODGHashHandler(this, repository_dir, sourceSubdir);
		srchandler.init();

		asmhandler = new ODGHashHandler(this, repository_dir, assembledSubdir);
		asmhandler.init();

		return true;
	}

	public Stats getStats()
	{
		PublishODGStats stats = new PublishODGStats(getName());
		stats.srcstats = srchandler.getStats();
		stats.asmstats = asmhandler.getStats();
		stats.getStatsFromOdg(getCounterObject());
		TaskStats admstats = new TaskStats(getName());
		httphandler.getTaskStats(admstats);
		stats.adminTotalAdded = admstats.totalAdded;
		return stats;
	}

	public void close() throws ODGFatalException
	{
		super.close();
		// Null checks let close() run even if initialize() never created the handlers.
		if (asmhandler != null)
			asmhandler.close();
		if (srchandler != null)
			srchandler.close();
	}

	public void setPagelist(HashMap p)
	{
		// A page list must be released through getPagesLeft() before another can be installed.
		if (pagelist != null)
			throw new IllegalStateException("Creating new pagelist when already existed");
		pagelist = p;
		pagecount = pagelist.size();
	}

	public int getPagesLeft()
	{
		// Leaves page-list mode and returns how many listed pages were never requested; for
		// example, 5 pages with 3 built returns 2.
		pagelist = null;
		return pagecount;
	}

	/**
	 * This implements the interface for a
	 * plugin to return archived data
	 */

	public boolean read(String name, ReadAPIInterface out)
	{
		// Assembled output wins over source when both are enabled and present; false means neither
		// enabled repository had data.
		if (returnsAssembled)
		{
			byte[] data;
			data = getAssembledByte(name);
			if (data != null)
			{
				out.setContent(data);
				return true;
			}
		}

		if (returnsSource)
		{
			byte[] data;
			data = getSourceByte(name);
			if (data != null)
			{
				out.setContent(data);
				return true;
			}
		}
		return false;
	}

	public byte[] getSourceByte(String filename)
	{ return srchandler.getByte(filename); }

	public byte[] getAssembledByte(String filename)
	{ return asmhandler.getByte(filename); }

	public Content getSourceContent(String filename)
	{ return srchandler.getContent(filename); }

	public Content getAssembledContent(String filename)
	{ return asmhandler.getContent(filename); }

	public void writeSource(String filename, Content data)
	{
		srchandler.putContent(filename, data);
	}

	public void writeAssembled(String filename, Content data)
	{
		asmhandler.putContent(filename, data);
	}

	public boolean deleteObject(String key, boolean processErrors, boolean forceDelete)
		throws NoSuchObjectException, ODGFatalException, IllegalStateException
	{
		boolean result;
		result = super.deleteObject(key, processErrors, forceDelete);
		if (result)
		{
			// Non-short-circuit & makes both repositories drop the key even when the first removal
			// fails; the result is true only if all three deletions succeeded.
			result = result & asmhandler.removeContent(key);
			result = result & srchandler.removeContent(key);
		}
		return result;
	}

	protected BuildObject newBuildObject(String key, int timeout)
	{
		if (pagelist == null)
			return super.newBuildObject(key, timeout);

		// A prepared block is reused and counted; any other key gets a fresh PageBlock tied to the
		// owning request, and a duplicate name surfaces as IllegalStateException.
		PageBlock pb = (PageBlock)pagelist.get(key);
		if (pb != null)
		{
			pagecount--;
			pb.setBuildObject(key,timeout);
			return pb;
		}
		try {
			return new PageBlock(key, timeout, (PublishRequest)owningReq);
		}
		catch(InstantiationException e)
		{
			throw new IllegalStateException("Duplicate of '"+key+"' found during odg buildobject creation");
		}
	}

	public void copy(DaedalusRequest dreq)
		throws ODGFatalException
	{
		// One WaitObject covers both repository copies, so waitForCompletion() below returns only
		// after both finish.
		WaitObject wo = new WaitObject();
		asmhandler.queueCopy(dreq, wo);
		srchandler.queueCopy(dreq, wo);
		// The store is closed while its files are copied and reopened in finally even if copying
		// throws.
		super.close();
		try {
			doCopy(dreq);
		}
		finally {
			super.init();
		}
		wo.waitForCompletion();
		// The completion message is only a warning and is skipped if any step recorded an error.
		if (!dreq.isError())
			dreq.setWarning("M1121", null);
	}

	private void doCopy(DaedalusRequest dreq)
	{
		String data[] = new File(odgroot).list();
		// list() returns null when odgroot is not a readable directory.
		if (data == null)
		{
			dreq.setError("M9121", new Object[] { odgroot });
			return;
		}
		// Matches files named after odgfile minus its first character; for odgfile "/pages",
		// "pages.db" is copied and "pages.error" is skipped.
		String shortname = odgfile.substring(1);
		for(int i=0; i<data.length; i++)
		{
			if (!data[i].startsWith(shortname) ||
			    data[i].endsWith(errorextension))
				continue;
			try {
				int numbytes = FileUtil.copy(odgroot+File.separatorChar+data[i], 
							     backupSubdir+File.separatorChar+data[i],
							     4096);
				Daedalus.text(1, this.getClass().getName(), dreq.getID(), "Copied {0} bytes into odg file {1}",
					      new Integer(numbytes), backupSubdir+File.separatorChar+data[i]);
			}
			catch(IOException e)
			{
				Daedalus.exception(e);
				dreq.setError("M9124", new Object[] {
					getName(), e.toString() });
				// Stops at the first failed file, leaving earlier copies in place.
				return;
			}
		}
	}
}
