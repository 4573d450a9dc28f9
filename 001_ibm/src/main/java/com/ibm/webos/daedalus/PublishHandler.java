/*
 * Handles publish requests. Each request reads and parses its listed objects from the source.
 * Then, under the exclusive ODG lock, it records objects and edges, finds the changed objects
 * along the configured edge type, assembles them in dependency order and stores source and
 * assembled content. Last, it writes results to the sinks and sends an acknowledgement. Work fans
 * out as tasks to the source queue and to the parser and assembler task handlers, and each phase
 * blocks on a WaitObject until its tasks finish. The request object carries state between phases:
 * its page and build maps, its error flag and the waitWrite counter made in the locked phase and
 * used by the sink phase.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.ProcessProperties;
import com.ibm.webos.api.RenameInterface;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.odg.InvalidEdgeException;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGCycleException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StringTokenData;
import com.ibm.webos.util.StringUtil;
import com.ibm.webos.util.TimeDiff;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class PublishHandler extends ODGAsyncHandler implements LogMsgType {
	/**
	 * Set by default-included-object; doinit adds a leading slash when it is missing.
	 */
	private String defaultObjectName = null;
	/**
	 * Set by ack-dependency-info and exposed through getDependencyIndicator.
	 */
	private boolean dependencyMsg = false;
	/** if true, send the list of objects sent to sinks with the reply */
	protected boolean sinkListMsg = false;
	/** if true, send the list of objects seen as sources with the reply */
	private boolean sourceListMsg = false;
	
	/** the name of the edgetype to be used; defaults to "composition" */
	protected String edgetype = null;
	
	/**
	 * Resolved against the home directory in doinit and opened for appending.
	 */
	private String timingFilename = null;
	/**
	 * Non-null only when the timing file opened; isTiming tests it and writeTiming locks on it.
	 */
	PrintWriter timinglog = null;
	
	/**
	 * Created in doinit with the handler name followed by ":parser" or ":assembler".
	 */
	protected GlobalTaskHandler parser;
	protected GlobalTaskHandler assembler;

	public PublishHandler() {
		this.externalName = "publish";
	}
	
	/**
	 * Each setter stores its value and accepts it unconditionally, so all checking happens later
	 * in doinit.
	 */
	protected void setConfigTokens(Map tokens) {
		super.setConfigTokens(tokens);
		tokens.put("default-included-object", new StringTokenData() {
			protected boolean setValue(String s) {
				defaultObjectName = s;
				return true;
			}
		});
		tokens.put("ack-dependency-info", new BooleanTokenData() {
			protected boolean setValue(boolean v) {
				dependencyMsg = v;
				return true;
			}
		});
		tokens.put("ack-sink-info", new BooleanTokenData() {
			protected boolean setValue(boolean v) {
				sinkListMsg = v;
				return true;
			}
		});
		tokens.put("ack-triggered-objects-info", new BooleanTokenData() {
			protected boolean setValue(boolean v) {
				sourceListMsg = v;
				return true;
			}
		});
		tokens.put("edgetype", new StringTokenData() {
			protected boolean setValue(String s) {
				edgetype = s;
				return true;
			}
		});
		tokens.put("log-timing-filename", new StringTokenData() {
			protected boolean setValue(String s) {
				timingFilename = s;
				return true;
			}
		});
	}
	protected boolean doinit() {
		if (!super.doinit())
			return false;
		else {
			// getProcessProperties casts every mapped object to ProcessProperties, so the map's
			// class is checked once here rather than on each request.
			Class objclass = extmap.getObjectClass();
			
			// A wrong object class is logged and initialisation fails.
			if (!ProcessProperties.class.isAssignableFrom(objclass)) {
				Daedalus.text(4L,getClass().getName(), 
			              "ErrorConfig", 
			              "The object(extension) map specified does not " +
			              "provide objects of an acceptable type", 
			              null);
				return false;
			}
		}
		// A zero or negative global-threads setting is reported with its value and fails
		// initialisation.
		if (getDaedalus().globalThreads<=0)	{
			Daedalus.logConfigError("PublishHand02",
				new Object[] { IniFile.getIniFileInfo(this), 
				Integer.toString(getDaedalus().globalThreads), 
				"global-threads" });
			return false;
		}
		parser = new GlobalTaskHandler(getName() + ":" + "parser");
		assembler = new GlobalTaskHandler(getName() + ":" + "assembler");
		
		
		// For example "index.html" becomes "/index.html", while "/index.html" is kept as is.
		if (defaultObjectName!=null && 
			defaultObjectName.charAt(0)!='/') {
			defaultObjectName = "/" + defaultObjectName;
		}
		// The name is validated here, which is why getBuildList treats InvalidEdgeException as
		// impossible.
		if (edgetype==null) 
			edgetype = "composition";
		if (!odg.validateEdgeName(edgetype)) {
			Daedalus.logConfigError("PublishHand03",
				IniFile.getIniFileInfo(this),
				edgetype);
			return false;
		}

		// A file that cannot be opened only logs a warning; timinglog stays null and timing stays
		// off.
		if (timingFilename != null) {
			String fname = FileUtil.makeRelativeToHome(Daedalus.daedalus.home, timingFilename);
			try {
				timinglog = new PrintWriter(new FileOutputStream(fname, true));
			}
			catch (IOException ex) {
				Daedalus.message(2L,getClass().getName(),
					"Warning",
					"PublishHand04",
					IniFile.getIniFileInfo(this),
					ex.toString());
			}
		}

		return true;
	}
	
	public boolean isTiming() {
		if (timinglog != null)
			return true;
		return false;
	}
	
	public void writeTiming(String base, String id, TimeDiff t) {
		if (timinglog == null) 
			return;
		
		// Locked because concurrent requests share one writer; PrintWriter.checkError also
		// flushes, so each block is written out before the lock is released.
		synchronized(timinglog) {
			timinglog.println(base + "Timing data");
			// The bound is inclusive: t.cur is the last used entry, not a count.
			for (int i=0; i<=t.cur; i++) {
				int x = t.getX(i);
				int y = t.getY(i);
				timinglog.println("(" + id + ") (" +
					t.diff[x][y] + ") " + t.desc[x][y]);
			}
			if (timinglog.checkError()) {
				Daedalus.message(2L, getClass().getName(), id,
					"PublishHand01",
					null);
			}
		}
	}
	
	protected DaedalusRequest createDaedalusRequest(String id, DaedalusResponse res) {
		return new PublishRequest(this, id, res);
	}
	/**
	 * Both factories build a PublishRequest, which lets main cast its argument.
	 */
	protected AsyncRequest createAsyncRequest(String id, int i) {
		return new PublishRequest(this, id, i);
	}

	public String getDefaultObject() {
		return defaultObjectName;
	}
	protected boolean getDependencyIndicator() {
		return dependencyMsg;
	}
	public ProcessProperties getProcessProperties(String name) {
		ProcessProperties props;
		try {
			props = (ProcessProperties)extmap.mapToObject(name);
			// A null mapping is turned into an exception so that it and lookup failures share one
			// path: the handler is told and null is returned.
			if (props==null) throw new NullPointerException("Unexpected null received");
		}
		catch (Throwable ex) {
			handleHandlerException(ex);
			props = null;
		}
		
		return props;
	}

	public String getAssembledName(String name) {
		Object oname;
		
		try {
			ProcessProperties props = getProcessProperties(name);
			if (props==null)
				return name;
			// The name is unchanged when there are no properties or the assembler-renamer property
			// is not a RenameInterface; null is returned only if an exception occurs.
			oname = props.getProcessProperty("assembler-renamer");
			if (oname instanceof RenameInterface) {
				return ((RenameInterface)oname).getNewName(name);
			}
			return name;
		}
		catch(Throwable t) {
			handleHandlerException(t);
			return null;
		}
	}
	protected boolean readAndParse(PublishRequest tr) {
		boolean rc = false;
		int rindex = tr.startTime("Retrieve from source and parse");
		// The states trace the phases: 2 reading, 3 waiting for the lock, 4 locked work, 5 writing
		// to sinks.
		tr.setState(2);
		
		String[] slist = tr.getItems();
		// With no items rc stays false, so main skips the locked work and the sinks but still
		// sends the acknowledgement.
		if (slist==null || slist.length==0) {
			Daedalus.message(1L,getClass().getName(),tr.getID(),"PublishHand05",null);
		}
		else {
			WaitObject waitRead = new WaitObject();
			for (int i=0; i<slist.length; i++) {
				try {
					PageBlock pb = new PageBlock(slist[i],tr);
					// Pages not read from the source are still built but queue no read task.
					if (pb.ext.isReadFromSource())
						enqueue(source, new PublishReadTask(waitRead,pb));
				}
				catch(InstantiationException ex) {
					// An item whose PageBlock cannot be built is skipped with a warning; the other
					// items proceed.
					tr.setWarning("M2108",new Object[] {slist[i]});
				}
			}
			rc = waitForCompletion(tr,waitRead);
		}
		tr.endTime(rindex);
		Daedalus.text(4294967296L,getClass().getName(),tr.getID(),"Finished reading and parsing data",null);
		// When reading fails, getBuildList is never reached, so the source list is reported here
		// instead.
		if (!rc)
			writeSourceListMsg(tr,slist);

		return rc;
	}
	/**
	 * Processes one publish request from reading the sources
	 * through to sending the acknowledgement.
	 */
	protected void main(AsyncRequest a) {
		PublishRequest tr = (PublishRequest)a;
		Daedalus.text(4294967296L,getClass().getName(),tr.getID(),"Starting processing of request",null);
		tr.startTiming();
		int gindex = tr.startTime("publish");
		
		if (readAndParse(tr)) {
			lockwork(tr);
			// Sinks are written only when the locked phase left no error.
			if (!tr.isError()) {
				writeToSinks(tr);
			}
		}
		
		// The acknowledgement is always sent so that the request completes even after a failure.
		sendPublishAck(tr);
		tr.endTime(gindex);
		tr.endTiming();
	}
	
	protected void sendPublishAck(PublishRequest tr)
 {
		Daedalus.text(4294967296L,getClass().getName(),tr.getID(),"Sending ack",null);
		int rindex = tr.startTime("post processing");
		
		if (!tr.isError()) {
			PageBlock[] bldlist = tr.getBuildArray();
			StringBuffer sb;
			if (bldlist!=null)
				sb = StringUtil.concat(bldlist,0,bldlist.length,
					" ");
			else
				sb = new StringBuffer("");
			// On success the reply lists the build objects separated by spaces, or is empty when
			// there is no build list.
			tr.setWarning("M1101",
				new Object[] { sb.toString() } );
		}
		
		complete(tr);
		
		tr.endTime(rindex);
	}
	
	/**
	 * We have the only lock and it is time to do whatever work
	 * we need to do.  This is usually repository activity and
	 * build list computations.
	 */
	protected boolean doLockWork(PublishRequest tr) 
	 throws ODGFatalException, NoSuchObjectException,
		InvalidEdgeException
	{
		// rindex is reassigned as each phase starts, so the final endTime closes whichever timer
		// was opened last, including after an early exit.
		int rindex = tr.startTime("odg update");
		tr.setState(4);

		String[] namelist = updateODG(tr);
		if (!tr.isError()) {
			getBuildList(tr,namelist);
			if (!tr.isError()) {
				tr.endTime(rindex);		
				rindex = tr.startTime("assembly of all objects");
				
				if (assemble(tr)) {
					tr.endTime(rindex);
					rindex = tr.startTime("odg repository update");
					// waitWrite exists only after assembly succeeds; writeToSinks later waits on
					// it and clears it.
					tr.waitWrite = new WaitObject();
					updateODGRepository(tr);
				}
			}
		}
		
		tr.endTime(rindex);
		// Always true; the outcome travels in the request's error state.
		return true;
	}
	
	/**
	 * Acquires the ODG lock, does the locked work within an ODG
	 * session and commits or rolls back depending on the outcome.
	 */
	protected boolean lockwork(PublishRequest tr) {
		int rindex = tr.startTime("waiting for odg lock");
		tr.setState(3);

		// Blocks until this request holds the only ODG lock.
		odg.getLock(tr);
		
		tr.endTime(rindex);
		rindex = tr.startTime("holding odg lock");
		PageBlock[] plist = null;
		boolean commit = false;
		
		try {
			odg.beginSession();
			try {
				doLockWork(tr);
				if (!tr.isError())
					commit = true;
			}
			catch (ODGFatalException t) {
				// Rethrown so that the outer handler reports the fatal error after the finally
				// block has rolled back.
				throw t;
			}
			catch (Throwable t) {
				// Any other failure becomes request error M9151, which also prevents the commit.
				tr.setError("M9151", new Object[] { t.toString() });
				Daedalus.exception(tr.getID(), t);
			}
			finally {
				// Commits only when the locked work finished with no request error; otherwise the
				// whole session is rolled back.
				if (commit)
					odg.commit();
				else
					odg.rollback();
			}
		}
		catch (ODGFatalException t) {
			Daedalus.handleODGFatal(tr.getID(), "PublishHandler", t);
			tr.setError("M9150", null);
		}
		catch (IOException t) {
			// Covers IOException from the session calls themselves.
			Daedalus.exception(tr.getID(), t);
			tr.setError("M9150", null);
		}
		finally {
			// The lock is released on every path, fatal errors included.
			odg.relLock();
		}

		tr.endTime(rindex);
		return true;
	}

	protected boolean assemble(PublishRequest tr) {
		Daedalus.text(4294967296L,getClass().getName(),tr.getID(),"Starting assembly",null);
		
		PageBlock[] list = tr.getPageArray();
		WaitObject waitAssemble = new WaitObject();
		
		try {
			enqueueAssemble(list, waitAssemble);
		}
		catch (Throwable t) {
			tr.setError("M9151", new Object[] { t.toString() });
			Daedalus.exception(tr.getID(), t);
		}
		
		// If queuing throws, the error is already set before the wait.
		return waitForCompletion(tr, waitAssemble);
	}
	protected void enqueueAssemble(PageBlock[] list, WaitObject wcnt) {
		for (int i=0;i<list.length;i++) {
			// Only pages with no outstanding predecessors start; the others are reached later
			// through releaseSuccessors as their predecessor counts fall.
			if (list[i].getPredecessor()==0)
				enqueueAssemble(list[i],wcnt);
		}
		return;
	}
	protected void enqueueAssemble(PageBlock pb, WaitObject wcnt) {
		// A page that is not both read from the source and assembled gets no task and releases its
		// successors at once. For example, with A→B and A not assembled, B's count drops from 1 to
		// 0 and B is considered immediately.
		if (pb.ext.isReadFromSource() &&
			pb.ext.isAssembled())
			queueAssembleTask(pb,wcnt);
		else
			releaseSuccessors(pb,wcnt);
	}
	protected void queueAssembleTask(PageBlock pb, WaitObject wcnt) {
		assembler.enqueue(new AssembleTask(wcnt,pb));
	}
	public void releaseSuccessors(PageBlock pb, WaitObject wcnt) {
		Collection col = pb.getSuccessors();
		if (col==null || col.size()==0)
			return;
		Iterator it = col.iterator();
		while (it.hasNext()) {
			PageBlock pb2 = (PageBlock)it.next();
			// Only the decrement that reaches zero enqueues the successor, so a page with several
			// predecessors waits for the last one.
			if (pb2.decrementPredecessor() == 0)
				enqueueAssemble(pb2,wcnt);
		}
		return;
	}
	protected void enqueueParse(PageBlock pb, WaitObject wcnt) {
		// A parse task is queued only for pre-parsed pages.
		if (pb.ext.isPreParsed()) {
			parser.enqueue(new ParseTask(wcnt,pb));
		}
	}

	
	/**
	 * Add objects to the ODG.
	 */
	protected String[] updateODG(PublishRequest tr) 
	 throws ODGFatalException, NoSuchObjectException,
		InvalidEdgeException
	{
		PageBlock[] plist = tr.getPageArray();
		String[] namelist = new String[plist.length];
		
		//
		// create all objects
		//
		for (int i=0; i<plist.length; i++) {
			namelist[i] = plist[i].toString();
			odg.create(namelist[i]);		
		}
		
		//
		// add all the edges
		//
		for (int i=0; i<plist.length; i++) {
			// The first page whose edges fail to update stops the loop, and null is returned.
			if (!plist[i].updateODG(odg))
				return null;
		}
		
		return namelist;
	}
	
	/**
	 * Get the build list.
	 */
	protected boolean getBuildList(PublishRequest tr, String[] namelist) 
	 throws ODGFatalException, NoSuchObjectException
	{
		Map bldlist;
		int cnt;
		
		// The page map is handed to the ODG for the search; afterwards no pages may remain
		// pending.
		odg.setPagelist(tr.getPageMap());

		try {
			bldlist = odg.findChangedObjects(
				namelist, edgetype);
		}
		catch (ODGCycleException t) {
			StringBuffer sb = new StringBuffer();
			// The reply lists the objects forming the cycle, separated by spaces.
			if (t.cycle_objects!=null) {
				for (int i=0;i<t.cycle_objects.length;i++)
					sb.append(t.cycle_objects[i].toString() + " " );
			}
			tr.setError("M9131",new Object[] { sb.toString() } );
			return false;
		}
		catch(InvalidEdgeException ex) {
			// can't happen because we already validated the name
			throw new IllegalStateException("Unexpected exception: " + ex.toString());
		}
		finally {
			// pages still pending after a findChangedObjects call
			cnt = odg.getPagesLeft();
		}
		// Leftover pages raise IllegalStateException, which lockwork catches and records as M9151,
		// rolling back.
		if (cnt!=0)
			throw new IllegalStateException("Unexpectedly have " +
				cnt + " pages left after findChangedObjects");
		
		writeSourceListMsg(tr, namelist);
		
		// The build map becomes the source of getBuildArray for assembly, repository writes, sinks
		// and the reply.
		tr.setBuildMap(bldlist);
		
		return true;
	}
	
	private void writeSourceListMsg(PublishRequest tr, String[] namelist) {
		if (sourceListMsg && namelist != null) {
			StringBuffer sb;
			sb = new StringBuffer();
			for (int i=0;i<namelist.length;i++)
				sb.append(namelist[i] + " ");
			tr.setWarning("M1161",
				new Object[] { sb.toString() });
		}		
	}
	
	/**
	 * Add content to the ODG.
	 */
	protected void updateODGRepository(PublishRequest tr) {
		PageBlock[] bldlist = tr.getBuildArray();

		Daedalus.text(4294967296L,getClass().getName(),tr.getID(),"Queueing ODG repository update requests",null);
		for (int i=0; i<bldlist.length;i++) {
			PageBlock pb = bldlist[i];
			Content src = (Content)pb.getContent();	
			Content asm = pb.getAssembledContent();
			// Top-level pages keep source only when assembled; other pages always keep their
			// source, plus assembled content when present.
			if (pb.isToplevel()) {
				// top level source is only stored when it is assembled
				if (pb.ext.isAssembled() && src!=null) {
					odg.writeSource(pb.getPageName(), src);
				}
			}
			else {
				// non-toplevel always have source at a minimum
				if (src!=null)
					odg.writeSource(pb.getPageName(), src);
				if (asm!=null) {
					odg.writeAssembled(pb.getPageName(),asm);
				}
			}
		}
	}
	
	protected boolean writeToSinks(PublishRequest tr) {
		tr.setState(5);

		StringBuffer sb;
		
		Daedalus.text(4294967296L,getClass().getName(),tr.getID(),"Writing to sinks",null);
		int rindex = tr.startTime("Write to sinks");

		// With no sinks the list is empty, but the wait on waitWrite still runs.
		if (sinks!=null)
			sb = queueWriteToSinks(tr.waitWrite,tr);
		else
			sb = new StringBuffer();

		if (sinkListMsg) {
			tr.setWarning("M1162",new Object[] { sb });
		}
		boolean rc = waitForCompletion(tr,tr.waitWrite);
		tr.endTime(rindex);
		// Cleared so a later phase cannot reuse this request's write counter.
		tr.waitWrite = null;
		return rc;
	}
	
	/**
	 * Write all the results that need to be written to the sink.
	 */
	protected StringBuffer queueWriteToSinks(WaitObject wcnt, PublishRequest tr) {
		PageBlock[] bldlist = tr.getBuildArray();
		StringBuffer sb = new StringBuffer();
		// Each build page contributes the names it wrote, space-separated, when sinkListMsg is
		// set.
		for (int i=0; i<bldlist.length; i++) {
			String objectsWritten = writeToSinks(tr.waitWrite, bldlist[i]);
			sb.append(objectsWritten);
		}
		
		return sb;
	}
	protected String writeToSinks(WaitObject wcnt, PageBlock pb) {
		String objectsWritten = "";
    	// note, a level above took care of making sure 
    	// they had  local sinks
    	if (pb.ext.isSourceToSink()) {
			if (pb.getContent()!=null) {	
    			writeSourceToSinks(wcnt,pb);
    			if (sinkListMsg)
    				objectsWritten += pb.toString() + " ";
 			}
		}
    	// Assembled output uses the renamed name, so one page may be written twice under two
    	// names.
    	if (pb.ext.isAssembledToSink()) {
			if (pb.getAssembledContent()!=null) {
    			writeAssembledToSinks(wcnt,pb);
    			if (sinkListMsg)
    				objectsWritten += getAssembledName(pb.getPageName()) + " ";
			}
		}
    	return objectsWritten;
	}
	
	private void writeSourceToSinks(WaitObject wcnt, PageBlock pb) {
		handlePreSink(wcnt, pb.getPageName(),
			pb.getContent(),
			pb);
	}
	private void writeAssembledToSinks(WaitObject wcnt, PageBlock pb) {
		handlePreSink(wcnt, getAssembledName(pb.getPageName()),
			pb.getAssembledContent(),
			pb);
	}
	/**
	 * Adds the page's headers and daedr and hands off to the inherited overload.
	 */
	private void handlePreSink(WaitObject wcnt, 
			String name, DataInterface content, PageBlock pb)
	{
		handlePreSink(wcnt, name, content, pb.getHeaders(),
			pb.daedr);
	}
	
}
