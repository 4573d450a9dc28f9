/*
 * Receives pushed objects by HTTP POST, stores each one under a per-request directory, and sends
 * an update command for it to the configured update-sink handler. Completion acks are then matched
 * back to the stored objects. Each client request is tracked by a CollectorStatus, which is
 * registered under two keys: by the client's id while it is still receiving data, and by a
 * generated internal id until it finishes. Its pending-object count and posted ack bytes are
 * written to files beside its directory, so restore can rebuild the state after a restart. When
 * the count reaches zero after the ack has arrived, the stored ack is decoded and passed to each
 * configured ack plugin, and only then are the request's files erased.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.DirectHandler;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.util.ByteDataInterface;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.Serializer;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.ObjectInputFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The Collector plugin handles pushed files.
 */

public class Collector extends FilePluggable implements AckPluggable,HttpHandler
{
   /**
    * A request's count and ack files are named by appending these suffixes to its directory path,
    * so they sit next to the directory, not inside it. restore looks for the .count suffix to find
    * requests.
    */
   static String countFile = ".count";
   static String ackFile = ".ack";
   /** A post holds an Ack[] or a SerializeSinkData; the acks' arguments are java.lang values. */
   static final ObjectInputFilter postedClasses = ObjectInputFilter.Config.createFilter(
      "com.ibm.webos.api.Ack;com.ibm.webos.plugin.SerializeSinkData;java.lang.*;!*");

   /**
    * Set by the update-sink token. init resolves it into handler and fails if it is absent.
    */
   protected String handlerName = null;
   protected DirectHandler handler = null;
   /**
    * Set by the optional ack token. init resolves each name into the matching slot of ackplugs. A
    * null ackplugs means acks are stored but forwarded nowhere.
    */
   protected String[] ackName = null;
   protected AckPluggable[] ackplugs = null;

   /**
    * Statuses still receiving data, keyed by the client's original id. An entry is dropped once
    * that client posts its ack.
    */
   protected HashMap active = new HashMap();
   /**
    * Every unfinished status, keyed by its internal id. This is the id embedded in update commands
    * and returned in external ack ids.
    */
   protected HashMap status = new HashMap();
   /**
    * Maps an object name to the number of its updates not yet completed. handleSink uses this
    * count to choose P or S as the -qp option.
    */
   protected HashMap activeFiles = new HashMap();

   /**
    * The pattern is applied only at the end of init, so generateID must not run before init
    * completes. restore does not call it.
    */
   SimpleDateFormat dateFormatter = new SimpleDateFormat();

   public void init(PluggableConfig config) throws PluggableException
   {
      // super.init fills handlerName and ackName through the tokens registered in setConfigTokens.
      super.init(config);

      boolean ok = true;

      if (handlerName == null)
      {
         logConfigError("Missing required keyword update-sink");
         ok = false;
      }
      else
      {
         handler = (DirectHandler) getCompletePluggable(handlerName,
            DirectHandler.class);
      }

      // Ack plugins are looked up even when update-sink is missing. The failure is only thrown
      // after this loop.
      if (ackName != null)
      {
         ackplugs = new AckPluggable[ackName.length];

         for (int i = 0; i < ackName.length; i++)
         {
            ackplugs[i] = (AckPluggable) getCompletePluggable(ackName[i], AckPluggable.class);
         }
      }

      if (!ok)
      {
         throw new PluggableException(config, "failed initialization");
      }

      restore();

      dateFormatter.applyPattern("MMddHHmmss");
   }

   protected void restore()
   {
      // Each root-level entry ending in .count marks one request. File.list returns null when root
      // is not a readable directory, which leaves nothing to recover.
      String[] ids = new File(root).list();

      if (ids == null)
      {
         return;
      }

      for (int i = 0; i < ids.length; i++)
      {
         if (ids[i].endsWith(countFile))
         {
            // this is one of ours
            int index = ids[i].indexOf(countFile);
            int dot = ids[i].indexOf('.');

            // Example: abc.0102030405.count gives dot 3 and index 14, so the original id is abc
            // and the internal id is abc.0102030405. Names with no dot, or nothing before the
            // suffix, are skipped.
            if ( (index > 0) && (dot > 0))
            {
               // The constructor registers the status itself, so the new object is not kept here.
               new CollectorStatus(ids[i].substring(0, dot), ids[i].substring(0, index));
            }
         }
      }
   }

   protected void retrieveActiveFiles(String subdir)
   {
      // Each file left in a request's directory is marked active again. A later update for the
      // same name then gets the S option.
      String[] files = new File(root + subdir).list();

      if (files == null)
      {
         return;
      }

      for (int i = 0; i < files.length; i++)
      {
         // Keys are built as a slash plus the file name, the same form as sink names that are
         // appended directly to the directory path.
         addActiveFile("/" + files[i]);
      }
   }

   protected void setConfigTokens(Map tokens)
   {
      super.setConfigTokens(tokens);

      tokens.put("update-sink", new StringTokenData()
      {
         protected boolean setValue(String value)
         {
            handlerName = value;
            return true;
         }
      }
      );

      tokens.put("ack", new StringArrayTokenData()
      {
         protected boolean setValue(String[] value)
         {
            ackName = value;
            return true;
         }
      }
      );
   }

   /**
    * These map accessors synchronize on the Collector, so statuses handled on different request
    * threads see consistent maps.
    */
   synchronized void addStatus(CollectorStatus s)
   {
      status.put(s.getID(), s);
   }

   synchronized CollectorStatus getStatus(String id)
   {
      return (CollectorStatus) status.get(id);
   }

   synchronized void removeStatus(String id)
   {
      status.remove(id);
   }

   synchronized void addActive(CollectorStatus s)
   {
      active.put(s.getActiveID(), s);
   }

   /**
    * Returns the status already collecting for this client id, or creates one. A new status
    * registers itself in active, so later posts with the same id reuse it.
    */
   synchronized CollectorStatus getActive(String id)
   {
      CollectorStatus cs = (CollectorStatus) active.get(id);
      if (cs == null)
      {
         cs = new CollectorStatus(id);
      }
      return cs;
   }

   synchronized void removeActive(String id)
   {
      active.remove(id);
   }

   /**
    * Returns false for the first outstanding update of a name, which starts its count at 1, and
    * true for each further one, which increments it.
    */
   synchronized boolean addActiveFile(String name)
   {
      CollectorCount cc = (CollectorCount) activeFiles.get(name);

      if (cc == null)
      {
         activeFiles.put(name, new CollectorCount());
         return false;
      }

      cc.increment();
      return true;
   }

   synchronized void removeActiveFile(String name)
   {
      CollectorCount cc = (CollectorCount) activeFiles.get(name);

      if (cc == null)
      {
         log("Error decrementing count of " + name);
      }
      else
      {
         // The entry is removed when the count reaches zero, so the next update for that name is
         // treated as a first one again.
         if (cc.decrement())
         {
            // delete the entry
            activeFiles.remove(name);
         }
      }
   }

   private String lastGeneratedID = null;
   private int generatedSeq = 0;

   /**
    * Produces a timestamp with one-second resolution. Further calls within the same second get a
    * sequence suffix, e.g. 0102030405, then 0102030405-1, then 0102030405-2. A new second resets
    * the sequence.
    */
   synchronized String generateID()
   {
      String id = dateFormatter.format(new Date());
      if (id.equals(lastGeneratedID))
      {
         generatedSeq++;
         return (id + "-" + generatedSeq);
      }
      lastGeneratedID = id;
      generatedSeq = 0;
      return (id);
   }

   private static boolean hasWhitespace(String s)
   {
      if (s == null)
      {
         return false;
      }
      for (int i = 0; i < s.length(); i++)
      {
         if (Character.isWhitespace(s.charAt(i)))
         {
            return true;
         }
      }
      return false;
   }

   public void doPost(HttpDaemonRequest req, HttpDaemonResponse resp)
   {
      text(2199023255552L,getClass().getName(),"Collector","Received post data",null,null);
      byte[] data = req.getContent();

      if ( (data == null) || (data.length == 0))
      {
         // no data??
         log("Client sent no data");
         resp.setStatus(400, "Missing data");
      }
      else
      {
         Object o = null;

         try
         {
            // Any class outside the filter's list makes the read throw, which is answered with
            // 400.
            o = Serializer.readObject(data, postedClasses);
         }
         catch (Exception e)
         {
            log("Failed to read object");
            exception(e);
            resp.setStatus(400, e.toString());
            return;
         }

         if (o instanceof Ack[])
         {
            // this is an ack
            handleAck( (Ack[]) o, data, resp);
            text(2199023255552L,getClass().getName(),"Collector","Finished processing data for ack",null,null);
         }
         else if (o instanceof SerializeSinkData)
         {
            handleSink( (SerializeSinkData) o, resp);
            text(2199023255552L,getClass().getName(),"Collector","Finished processing data for sink",null,null);
         }
         else
         {
            // unknown class
            log("Unexpected class " + o.getClass().getName());
            resp.setStatus(400, "Unexpected serialized class");
         }
      }
   }

   protected void handleSink(SerializeSinkData obj, HttpDaemonResponse resp)
   {
      // The id and name are embedded in a space-separated command string, so whitespace would
      // split them into extra arguments. Null values pass this check.
      if (hasWhitespace(obj.id) || hasWhitespace(obj.name))
      {
         log("Client sent invalid name or id");
         resp.setStatus(400, "Invalid name or id");
         return;
      }

      // Creating or reusing the status here groups all objects posted with the same client id
      // until that id's ack arrives.
      CollectorStatus status = getActive(obj.id);
      status.writeSink(obj.name, obj.data);

      // P is sent for the first outstanding update of this name, and S when an earlier update for
      // it has not completed yet.
      String options = " -qp P";

      if (addActiveFile(obj.name))
      {
         options = " -qp S";
      }

      CharArray tempData = new CharArray();
      // The -id joins the internal id and the object name with '#', the form processAck later
      // splits. Example: internal id abc.0102030405 and name /x give -id abc.0102030405#/x -qp P
      // -update -from /abc.0102030405/x -to /x.
      resp.setStatus(handler.doCommand(
         "-id " + status.getID() + '#' + obj.name +
         options + " -update -from /" +
         status.getID() + obj.name + " -to " + obj.name, tempData));
      // The handler's return value becomes the HTTP status, and whatever it wrote into tempData
      // becomes the reply body.
      resp.setContent(tempData.getBytes());
   }

   protected void handleAck(Ack[] acks, byte[] data, HttpDaemonResponse resp)
   {
      if (acks.length == 0)
      {
         // we received an invalid object
         log("Client sent invalid data");
         resp.setStatus(400, "Invalid data - zero length array");
         return;
      }

      // write out the [entire] datastream - this will allow for proper recovery
      // whenever we recreate the Ack from its components

      // the ids should all be equal - no need for a test
      String uid = acks[0].getInternalID();
      // The ack's internal id is looked up among the client ids in active, so it must equal the id
      // used in the sink posts. If none is active, a new status is created.
      CollectorStatus status = getActive(uid);

      status.writeAck(data);

      // After the ack, a later post with this client id starts a new status instead of adding to
      // this one.
      removeActive(uid);
   }

   /**
    * Handle an ack that is passed into the plugin by an upstream plugin. The
    * acks are handled by appropriately updating the internal status of the
    * requests that were active.
    *
    * @param acks The [possibly null] array of acks
    * @param api The casted API to pass around the ack
    */
   public boolean processAck(Ack[] acks,APIInterface api)
   {
      if ( (acks == null) || (acks.length == 0))
      {
         // we received an invalid object
         log("Invalid ack array");
         return(false);
      }

      // The external id carries the internalID#objectName value sent in the update command. Only
      // the first ack in the array is examined.
      String eid = acks[0].getExternalID();
      int dot = eid.indexOf('#');
      // Rejects ids with no '#' or with nothing before it.
      if (dot <= 0)
      {
         log("Unexpected external id " + eid);
         return(false);
      }

      // Example: abc.0102030405#/x completes object /x of status abc.0102030405.
      complete(eid.substring(dot + 1), eid.substring(0, dot));
      return(true);
   }

   public void complete(String objectname, String statusid)
   {
      // An unknown status id is only logged, and the active-file count is left untouched.
      CollectorStatus status = getStatus(statusid);

      if (status == null)
      {
         log("Cannot find object for acked request " + statusid);
         return;
         // this is a bug, an illegal condition or a duplicate
      }

      // the status object will remove itself upon cleanup
      status.completeObject(objectname);
      // The name's outstanding count drops even when completeObject's erase did not succeed.
      removeActiveFile(objectname);
   }

   /**
    * Passes the recovered acks to each configured ack plugin in order, with the status as the API.
    * A null plugin stops the loop and returns false, which keeps the request's files in place. The
    * plugins' own results do not affect the return value.
    */
   boolean sendAcks(Ack[] acks, CollectorStatus source)
   {
      if (acks == null)
      {
         log("Found null ack");
         return(false);
      }

      if (ackplugs == null)
      {
         // not an error
         return(true);
      }

      for (int i = 0; i < ackplugs.length; i++)
      {
         if (ackplugs[i] == null)
         {
            log("Found null ack at index " + i);
            return(false);
         }

         ackplugs[i].processAck(acks,source);
      }

      return(true);
   }

   /**
    * Per-request state: its ids, its directory and the count of stored objects not yet completed.
    * The count and the ack flag are mirrored in the .count and .ack files, so the second
    * constructor can rebuild them.
    */
   class CollectorStatus implements WriteAPIInterface
   {
      String originalID;
      String internalID;
      String subdir;
      private boolean isAcked = false;
      private int count = 0;

      /**
       * Creates a fresh request whose internal id adds a generated timestamp to the client id. The
       * zero count is written at once, so restore can find the request before any object is
       * stored.
       */
      CollectorStatus(String origID)
      {
         originalID = origID;
         internalID = origID + "." + generateID();

         init();
         writeCount();
         addStatus(this);
         addActive(this);
      }

      /**
       * Rebuilds a request found by restore from its persisted count and from whether its ack file
       * exists.
       */
      CollectorStatus(String origID, String internID)
      {
         originalID = origID;
         internalID = internID;

         init();

         readCount();
         isAcked = checkAck();

         log("Recovered " + internalID + " count=" + count +
             " isAcked=" + isAcked);

         addStatus(this);

         if (! isAcked)
         {
            // was killed while gathering files but before ack
            addActive(this);
         }

         // put any files that were active into a list so that
         // the data is updated if a restart occured during an
         // iteration

         retrieveActiveFiles(subdir);
      }

      private void init()
      {
         subdir = File.separatorChar + internalID;
      }

      public String getActiveID()
      {
         return(originalID);
      }

      public String getID()
      {
         return(internalID);
      }

      public void setError(String err)
      {
         log(err);
         // the error is already written to the task, we just add it to
         // the plugin log
      }

      public DataInterface getHeaders()
      {
         // no headers - we won't listen to anyone but HTTP
         return(null);
      }

      /**
       * Stores the object under the request directory, then persists the incremented count. The
       * object name is appended directly to the directory path.
       */
      synchronized void writeSink(String name, byte[] data)
      {
         String os = subdir + name;
         ByteDataInterface di = new ByteDataInterface(data);
         write(os, di, this);
         count++;
         writeCount();
      }

      private void writeCount()
      {
         byte[] data = String.valueOf(count).getBytes();

         ByteDataInterface di = new ByteDataInterface(data);
         write(subdir + countFile, di, this);
      }

      private void readCount()
      {
         DataRead dr = new DataRead(internalID);
         read(subdir + countFile, dr);
         // The count file holds the decimal string written by writeCount.
         count = Integer.parseInt(new String(dr.data));
      }

      /**
       * Marking the request acked may finish it at once, if every stored object was already
       * completed.
       */
      synchronized void writeAck(byte[] data)
      {
         ByteDataInterface di = new ByteDataInterface(data);
         write(subdir + ackFile, di, this);
         isAcked = true;
         check();
      }

      synchronized boolean checkAck()
      {
         return(FileUtil.check(makeRelativeToRoot(subdir + ackFile)));
      }

      public boolean sendAck()
      {
         // The stored bytes are the whole original post, so they decode back into the Ack array.
         // Any read or decode failure is logged and reported as false.
         DataRead dr = new DataRead(internalID);
         if (read(subdir + ackFile, dr))
         {
            try
            {
               Ack[] a = (Ack[]) Serializer.readObject(dr.data);
               return(sendAcks(a, this));
            }
            catch (Throwable t)
            {
               log("Failed to read object");
               exception(t);
            }
         }

         return (false);
      }

      synchronized void completeObject(String name)
      {
         // The count drops only when erase reports success, so a completion whose erase fails
         // leaves the count unchanged.
         if (erase(subdir + name, this))
         {
            // the data was erased
            count--;
            writeCount();
            check();
         }
      }

      private synchronized void check()
      {
         // Both conditions are needed because objects may complete before the ack arrives, and the
         // ack may arrive before the last object completes.
         if (count == 0 && isAcked)
         {
            // we are done
            cleanup();
         }
      }

      void cleanup()
      {
         log("Completing " + getID());

         if (sendAck())
         {
            // only erase if the ack succeeded
            erase(subdir + countFile, this);
            erase(subdir + ackFile, this);
            // The directory is erased after its two sibling files. The status is removed last, so
            // after a failed sendAck it stays in status and later completions or acks can run
            // check again.
            erase(subdir, this);
            removeStatus(internalID);
         }
      }
   } // CollectorStatus
}
