/*
 * Publishes in two phases. A mega request updates the ODG, finds the objects affected by the
 * changed ones, and sends them back through doCommand in batches of "-assemble" commands. Each
 * resulting sub-request builds page blocks for its items, assembles them, updates the repository
 * and writes to the sinks. main picks the phase from the request's parsed command.
 * objectsPerTrigger limits how many object names go into each sub-command.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.filemgr.HTODMap;
import com.ibm.webos.odg.InvalidEdgeException;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGCycleException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.SString;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class MegaPublishHandler extends PublishHandler {

	protected int objectsPerTrigger = 10;

	/**
	 * numthreads is set to 1 before the parent registers its tokens, so 1 acts as the default that
	 * a configured value can overwrite. doinit then forces it back to 1.
	 */
	protected void setConfigTokens(Map map) {
		// setup numthreads to 1, so that they can still change it.
		numthreads = 1;

		super.setConfigTokens(map);

		map.put("objects-per-trigger", new IntTokenData() {
			protected boolean setValue(int value) {
				objectsPerTrigger = value;
				return true;
			}
		});
	}

	protected boolean doinit() {
		// Any configured thread count other than 1 is replaced here, with a warning, before the
		// parent init runs.
		if (numthreads != 1) {
			Daedalus.message(2L, getClass().getName(), "Warning", "Mega01", IniFile.getIniFileInfo(this), Integer.toString(numthreads));
			numthreads = 1;
		}

		if (!super.doinit())
			return false;

		// Values below 1 are rejected. count is always at least 1 when it is compared, so a limit
		// of 0 would never cut a batch.
		if (objectsPerTrigger < 1) {
			Daedalus.logConfigError("DD01", new Object[] { IniFile.getIniFileInfo(this), Integer.toString(objectsPerTrigger), "objects-per-trigger" });
			return false;
		}

		return true;
	}

	protected DaedalusRequest createDaedalusRequest(String wpath, DaedalusResponse response) {
		return new MegaPublishRequest(this, wpath, response);
	}

	protected AsyncRequest createAsyncRequest(String wpath, int tmode) {
		return new MegaPublishRequest(this, wpath, tmode);
	}

	protected void main(AsyncRequest request) {
		MegaPublishRequest mega = (MegaPublishRequest)request;
		Daedalus.text(4294967296L, getClass().getName(), mega.getID(), "Starting processing of request", null);
		mega.startTiming();

		int token = mega.startTime("mpublish");

		if (mega.isMega())
			megaMain(mega);
		else
			subMain(mega);

		mega.endTime(token);
		mega.endTiming();
	}

	protected void megaMain(MegaPublishRequest megaRequest) {
		int token;

		// Sinks are written only if parsing and the ODG work left no error. Completion below runs
		// in every case.
		if (readAndParse(megaRequest)) { // parse the arguments
			lockwork(megaRequest); // open the odg and update/register objects
			if (!megaRequest.isError()) {
				writeToSinks(megaRequest); // tell sinks to process!
			}
		}

		Daedalus.text(4294967296L, getClass().getName(), megaRequest.getID(), "Sending ack", null);
		token = megaRequest.startTime("post processing");

		// Even a successful mega request completes with warning M1130.
		if (!megaRequest.isError())
			megaRequest.setWarning("M1130", null);

		complete(megaRequest);

		megaRequest.endTime(token);
	}

	/**
	 * Always returns true, because failures are recorded on the request instead. The repository
	 * update and its wait object are set up only if both the ODG update and the trigger pass left
	 * no error. The timer token is switched between the two steps so they are timed separately.
	 */
	protected boolean doLockWork(PublishRequest request) throws ODGFatalException, NoSuchObjectException, InvalidEdgeException {
		int token = request.startTime("odg update");
		String[] triggeredObjects;

		request.setState(4);
		triggeredObjects = updateODG(request);

		if (!request.isError()) {
			triggerBuildList(request, triggeredObjects);

			if (!request.isError()) {
				request.endTime(token);
				token = request.startTime("odg repository update");
				request.waitWrite = new WaitObject();
				updateODGRepository(request);
			}
		}

		request.endTime(token);

		return true;
	}

	protected void triggerBuildList(PublishRequest request, String[] triggeredObjects) throws ODGFatalException, NoSuchObjectException {
		HTODMap[] objectLists = null;

		try {
			// Returns one HTODMap per list. Each list is iterated, then closed, and its backing
			// file is erased.
			objectLists = odg.findChangedObjects2(triggeredObjects, edgetype);
		} catch (ODGCycleException e) {
			StringBuffer cyc = new StringBuffer();
			if (e.cycle_objects != null)
				for (int i = 0; i < e.cycle_objects.length; i++)
					cyc.append(e.cycle_objects[i].toString() + " ");
			// A dependency cycle is reported with its members separated by spaces, and no triggers
			// are sent.
			request.setError("M9131", new Object[] { cyc.toString() });
			return;
		} catch (InvalidEdgeException e) {
			throw new IllegalStateException("Unexpected exception: " + e.toString());
		}

		String obj;
		Iterator iter;
		int count;
		// assumes an average object length
		SString command = new SString((objectsPerTrigger * 30));

		// Each command starts with " -id <trigger id> -assemble", and object names are added with
		// a leading space. With objectsPerTrigger 10, a list of 23 objects sends batches of 10, 10
		// and 3.
		startTrigger(request, command);

		for (int i = 0; i < objectLists.length; i++) {
			count = 0;
			iter = objectLists[i].iterator();
			while (iter.hasNext()) {
				obj = iter.next().toString();
				command.append(' ');
				command.append(obj);
				count++;

				if (count == objectsPerTrigger) {
					sendTrigger(request, command);
					count = 0;
				}
			}

			// Sends the partial batch left at the end of each list. count restarts at 0 for the
			// next list, so a batch never spans two lists.
			if (count > 0)
				sendTrigger(request, command);

			objectLists[i].close();
			try {
				// A failed erase is only logged, so the remaining lists are still processed.
				FileUtil.erase(objectLists[i].getFilename());
			} catch (IOException e2) {
				Daedalus.text(4294967296L, getClass().getName(), request.getID(), e2.getMessage(), null);
			}
		}
	}

	private void sendTrigger(DaedalusRequest request, SString command) {
		CharArray output = new CharArray(); // works as a null output
		// The output is thrown away. The buffer is then cleared and its prefix is rebuilt for the
		// next batch.
		doCommand(command.toString(), output);
		command.reset();
		startTrigger(request, command);
	}

	private void startTrigger(DaedalusRequest request, SString command) {
		command.append(" -id ");
		command.append(request.getTrigID());
		command.append(" -assemble");
	}

	protected void subMain(MegaPublishRequest megaRequest) {
		boolean assembled;
		megaRequest.setState(4);
		// The ODG lock covers page-block creation, assembly and the repository update. Sink
		// writing and the ack happen after the lock is released.
		odg.getLock(megaRequest);
		try {
			String[] items = megaRequest.getItems();
			for (int i = 0; i < items.length; i++) {
				try {
					new PageBlock(items[i], megaRequest);
				} catch (InstantiationException e) {
					// An item whose PageBlock cannot be built becomes a warning, and the remaining
					// items continue.
					megaRequest.setWarning("M2108", new Object[] { items[i] });
				}
			}

			assembled = assemble(megaRequest);
			if (assembled) {
				megaRequest.waitWrite = new WaitObject();
				updateODGRepository(megaRequest);
			}
		} finally {
			odg.relLock();
		}

		if (assembled && !megaRequest.isError()) {
			writeToSinks(megaRequest);
		}

		// The ack is sent whether or not assembly succeeded.
		sendPublishAck(megaRequest);
	}
}
