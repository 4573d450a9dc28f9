/*
 * Handles publish requests in two forms, always on one thread. An original request (command 0)
 * updates the graph under the lock and finds the changed objects. It then issues them through
 * doCommand as "-id <trigID> -assemble obj..." commands of at most objectsPerTrigger names each.
 * An "-assemble" sub-request builds a PageBlock per listed object, assembles them, updates the
 * repository and writes to the sinks. main picks the path with isMega.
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
  /**
   * Maximum number of objects sent in one trigger command
   */
  protected int objectsPerTrigger = 10;

  /**
   * Map config tokens
   *
   * @param map tokens map
   */
  protected void setConfigTokens(Map map) {
    // Set before super so a configured value can override it; doinit then forces any other value
    // back to 1.
    numthreads = 1; // DEFAULT the number of threads in megapublish is 1
    super.setConfigTokens(map);
    map.put("objects-per-trigger", new IntTokenData() {
      protected boolean setValue(int v) {
        objectsPerTrigger = v;
        return true;
      }
    });
  }

  /**
   * Initialize everything
   *
   * @return true if the thread is initialized ok. Any errors should be generated
   */
  protected boolean doinit() {
    // For example, a configured value of 4 logs the Mega01 warning with that count and is replaced
    // by 1.
    if (numthreads != 1) {
      Daedalus.message(2L, this.getClass().getName(),"Warning", "Mega01", IniFile.getIniFileInfo(this),Integer.toString(numthreads));
      numthreads = 1;
    }
    if (!super.doinit()) return false;
    // With 0 or a negative value the count in triggerBuildList would never equal the limit, so
    // every object would go into one command; such values are rejected instead.
    if (objectsPerTrigger < 1) {
      Daedalus.logConfigError("DD01",new Object[] {IniFile.getIniFileInfo(this), Integer.toString(objectsPerTrigger), "objects-per-trigger"});
      return false;
    }
    return true;
  }

  protected DaedalusRequest createDaedalusRequest(String cmd, DaedalusResponse res) {
    return new MegaPublishRequest(this,cmd,res);
  }

  protected AsyncRequest createAsyncRequest(String cmd, int cmdid) {
    return new MegaPublishRequest(this,cmd,cmdid);
  }

  /**
   * Process a publish request
   *
   * @param a current generic request
   */
  protected void main(AsyncRequest a) {
    MegaPublishRequest tr = (MegaPublishRequest)a;
    Daedalus.text(4294967296L,this.getClass().getName(), tr.getID(), "Starting processing of request", null);
    tr.startTiming();
    int gindex = tr.startTime("mpublish");
    if (tr.isMega()) megaMain(tr);
    else subMain(tr);
    tr.endTime(gindex);
    tr.endTiming();
  }

  protected void megaMain(MegaPublishRequest tr) {
    // readAndParse returns true when no error was recorded. Sinks are written only if the locked
    // work also left no error.
    if (readAndParse(tr)) { // true if not an error
      lockwork(tr); // do all the work while holding the lock
      if (!tr.isError()) writeToSinks(tr);
    }
    Daedalus.text(4294967296L,this.getClass().getName(), tr.getID(), "Sending ack", null);
    int rindex = tr.startTime("post processing");
    // M1130 is added to successful requests before complete sends the ack.
    if (!tr.isError()) tr.setWarning("M1130", null);
    complete(tr);
    tr.endTime(rindex);
  }

  protected boolean doLockWork(PublishRequest r) throws ODGFatalException, NoSuchObjectException, InvalidEdgeException {
    // If updateODG or triggerBuildList records an error, the "odg update" interval is closed at
    // the end of the method; otherwise it is closed before the repository interval starts. Errors
    // travel in the request, so the method returns true in every case.
    int rindex = r.startTime("odg update");
    r.setState(4);
    String[] namelist = updateODG(r);
    if (!r.isError()) {
      triggerBuildList(r,namelist);
      if (!r.isError()) {
        r.endTime(rindex);
        rindex = r.startTime("odg repository update");
        // A fresh WaitObject is attached before the repository update.
        r.waitWrite = new WaitObject();
        updateODGRepository(r);
      }
    }
    r.endTime(rindex);
    return true;
  }

  protected void triggerBuildList(PublishRequest tr, String[] namelist) throws ODGFatalException, NoSuchObjectException {
      HTODMap[] maplist = null;
    try {
      // A cycle is reported as M9131 listing its objects separated by spaces, and no triggers are
      // sent.
      maplist = odg.findChangedObjects2(namelist, edgetype);
    } catch (ODGCycleException e) {
      StringBuffer sb = new StringBuffer();
      if (e.cycle_objects != null) {
        for (int i = 0; i < e.cycle_objects.length; i++) {
          sb.append(e.cycle_objects[i].toString() + ' ');
        }
      }
      tr.setError("M9131", new Object[] {sb.toString()});
      return;
    } catch (InvalidEdgeException e) {
      // An invalid edge is turned into an unchecked IllegalStateException rather than returned as
      // a request error.
      throw new IllegalStateException("Unexpected exception: " + e.toString());
    }
    // Command buffer for the trigger requests
    SString sb = new SString(objectsPerTrigger*30);
    // The buffer always starts with the trigger header, because sendTrigger resets it and rewrites
    // the header after each send.
    startTrigger(tr,sb);
    // Chunk the list into groups of strings that will post a trigger request.
    for (int i = 0;  i < maplist.length; i++) {
      Iterator it = maplist[i].iterator();
      int count = 0;
      while(it.hasNext()) {
        String name = (String)it.next().toString();
        sb.append(' ');
        sb.append(name);
        count++;
        // For example, 25 names with a limit of 10 send batches of 10 and 10 here, and the
        // remaining 5 at the flush below. The count restarts for each map, so partial batches from
        // different maps are never merged.
        if (count == objectsPerTrigger) {
          sendTrigger(tr, sb);
          count = 0;
        }
      }
      if (count > 0) sendTrigger(tr,sb);
      // Each map is closed and its backing file erased; a failed erase is only logged as text.
      maplist[i].close();
      try {
        FileUtil.erase(maplist[i].getFilename());
      } catch (IOException e) {
        Daedalus.text(4294967296L, this.getClass().getName(), tr.getID(), e.getMessage(), null);
      }
    }
  }

  private void sendTrigger(DaedalusRequest tr,SString command) {
    // The command output is collected and discarded.
    CharArray info = new CharArray(); // We don't care what the returns are
    doCommand(command.toString(),info);
    command.reset();
    startTrigger(tr, command);
  }

  private void startTrigger(DaedalusRequest tr, SString command) {
    command.append(" -id ");
    command.append(tr.getTrigID());
    command.append(" -assemble");
  }

  protected void subMain(MegaPublishRequest tr) {
    tr.setState(4);
    // The lock covers block building, assembly and the repository update. It is released before
    // the sink write and the ack.
    odg.getLock(tr);
    boolean assembled = false;
    try {
      String[] slist = tr.getItems();    // The object names
        for (int i = 0; i < slist.length; i++) {
          try {
            // A block that cannot be built draws an M2108 warning for that object, and the loop
            // moves on to the next one.
            new PageBlock(slist[i],tr);
          } catch (InstantiationException e) {
            tr.setWarning("M2108",new Object[] {slist[i]});
          }
        }
        assembled = assemble(tr);
        if (assembled) {
          tr.waitWrite = new WaitObject();
          updateODGRepository(tr);
        }
    } finally {
      odg.relLock();
    }
    // The ack is sent whether or not assembly and the sink write happened.
    if (assembled && !tr.isError()) writeToSinks(tr);
    sendPublishAck(tr);
  }
}
