package com.ibm.webos.draravel;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsPluggable;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.plugin.GenericPluggable;
import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Publish statistics via gryphon.
 * Stats are handed to a dispatcher queue so they can be enqueued to
 * this plugin from multiple threads and published by a worker thread.
 *
 **/
public class StatsPublisher extends GenericPluggable implements StatsPluggable, ExceptionListener {
   final static String version="20000916A";

   String[] broker = null;
   String userid = null;
   String password = null;
   String hostname=null;
   String topicname = "Daedalus.Stats";
   boolean connected = false;

   ByteArrayPlusOutputStream byteout=null;

   TopicConnectionFactory factory;
   TopicConnection connection;
   TopicSession session;
   TopicPublisher publisher;
   Topic topic;
   BytesMessage message;

   FIFODispatcherQueue queue;

 public void init(PluggableConfig config) throws PluggableException {
   super.init(config);


   HashMap tokens = new HashMap(1);
   tokens.put("broker",new StringArrayTokenData() {
      protected boolean setValue(String[] value) {
         broker = value;
         return true;
      }
   });
   tokens.put("userid",new StringTokenData() {
      protected boolean setValue(String value) {
       userid = value;
       return true;
      }
   });
   tokens.put("password",new StringTokenData() {
      protected boolean setValue(String value) {
       password = value;
       return true;
      }
   });
   tokens.put("nickname",new StringTokenData() {
      protected boolean setValue(String value) {
       hostname = value;
       return true;
      }
   });
   tokens.put("topic",new StringTokenData() {
      protected boolean setValue(String value) {
       topicname = value;
       return true;
      }
   });
   verifyCompleteStanza(tokens);
   if (broker == null) {
      logConfigError("No broker configured.");
      throw new PluggableException("No broker configured");
   }

   // The nickname token, when present, replaces the local host name.
   if (hostname == null) {
      // get our hostname
      try {
         InetAddress address = InetAddress.getLocalHost();
         hostname=address.getHostName();
         int ndx;
         // Keep only the first label, so "alpha.beta.gamma" becomes "alpha".
         if ( (ndx=hostname.indexOf("."))>=0 ) {
           hostname = hostname.substring(0,ndx);
         }
      } catch (java.net.UnknownHostException e) {
         logConfigError("Cannot find my hostname.");
         throw new PluggableException("Cannot find my hostname");
      }
   }

   // A failed connect does not fail init. connected=false is logged, and the worker retries on
   // each batch.
   connect();

   // create queue.
   queue = new FIFODispatcherQueue("StatsPublisher", 1, config);

   // log info. message
   text(1L,this.getClass().getName(),"Init","Started gryphon publisher version "+version+" connected="+connected,null);

 }

 boolean connect() {
   // Brokers are tried in configured order, and the first successful one is used.
   for (int i=0;i<broker.length;i++) {
      if (connect(broker[i])) {
         return true;
      }
   }
   return false;
 }

 boolean connect(String theb)  {

   try {

      factory = com.ibm.gryphon.Gryphon.createTopicConnectionFactory(theb);
      if (userid == null) {
         connection = factory.createTopicConnection();
      } else {
         connection = factory.createTopicConnection(userid,password);
      }
      // The listener is registered before start, so asynchronous connection failures also clear
      // the connected state.
      connection.setExceptionListener(this);
      connection.start();
      session = connection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
      // The publisher has no fixed topic, so the topic is passed on each publish call.
      publisher = session.createPublisher(null);
      message = session.createBytesMessage();
      topic = session.createTopic(topicname);

      connected = true;

      text(1L,this.getClass().getName(),"Info","Connected to gryphon broker at {0}",theb,null);
      return true;
   } catch (Throwable e) {
      // Any Throwable just marks this broker as failed, so the next broker in the list is tried.
      text(4L,this.getClass().getName(),"Error","Cannot connect to gryphon broker at {0}: {1}",theb,e.toString());
      return false;
   }
 }


 public void processStats(Stats[] stats,long timestamp) {

   // An empty array is logged but still enqueued. Its worker pass then publishes nothing.
   if (stats.length == 0) {
     text(4L,this.getClass().getName(),"Error","Invalid stats array, length zero",null);
   }

   // publishing is done on the queue's worker thread
   queue.enqueue(new WriteStats(stats,timestamp));

   return;
 }

  class WriteStats implements Runnable {
    Stats[] stats;
    public long timeStamp;

    WriteStats(Stats[] stats, long timeStamp) {
      this.stats = stats;
      this.timeStamp = timeStamp;
    }

    public void run() {
      doProcessStats(stats,timeStamp);
    }
  }

 public synchronized void doProcessStats(Stats[] stats,long timestamp) {

   // Only one pass over the broker list per batch. If every broker fails, the whole batch is
   // skipped.
   if (!connected) {
     // try to reconnect once
     connect();
   }

   // get a byteout stream
   // All Stats will be serialized into the same byteout stream,
   // use reset() after each one.
   if (byteout == null) {
      byteout = new ByteArrayPlusOutputStream(500);
   }

   int count=0;
   byte[] data;
   int retrycnt=0;

   // write a separate message for each stats object so we don't end up
   // with unmanageable message sizes.

   for (int i=0;i<stats.length;i++) {
     // only publish while connected
     if (connected) {
       // A JMSException resets the connection and retries. Any other exception only logs and moves
       // on to the next object.
       try {
          // clear the buffer
          byteout.reset();

          // construct object output stream to "marshall" the Stats object
          ObjectOutputStream out = new ObjectOutputStream(byteout);
          out.writeObject(stats[i]);
          out.close();

          // get the object in a raw data buffer (data) with length (count)
          data = byteout.getTheBuffer();
          count = byteout.size();

          // clear any previous message body from prior Stats object.
          message.clearBody();

          // set three parameters on this mesage
          message.setStringProperty("hostname",hostname);
          message.setStringProperty("name",stats[i].getName());
          message.setLongProperty("timestamp",timestamp);

          // put the data into the bytes
          message.writeInt(count);   // byte array length
          // The message body is a 4-byte length followed by exactly that many serialized bytes.
          // Readers must read the int first. Only the first count bytes of data are sent.
          message.writeBytes(data,0,count);  // now rest of message

          // publish the message.

          publisher.publish(topic,message);

       } catch (JMSException jmse) {

         // gryphon problem, close down to sync up all our stuff and reconnect
         failGryphon(jmse);

         // try to reconnect once
         connect();
         // If the reconnect failed, connected stays false, and the rest of the loop skips every
         // remaining object without publishing.
         if (++retrycnt > 10) {
           break;
         }
         // Retry the same Stats object after reconnecting. retrycnt counts failures for the whole
         // batch, not per object, so the 11th JMS failure ends the batch and the remaining objects
         // are dropped.
         i--;  // try the message again

       } catch (Exception e) {
         // programmatic error, not a Gryphon problem?  Due to a bad Stats?
         text(4L,this.getClass().getName(),"Error","Exception in StatsPublisher: {0}",e.toString(),null);
         // just loop around again.
       }

     }
   }

   // count holds the size of the last object serialized. Over 100000 bytes, the buffer is dropped
   // so the next batch starts again at 500 bytes.
   if (count > 100000) {
      // don't let one big stats object cause our byteout stream to stay big
      // and waste memory if it's never needed again.
      byteout = null;
   }
 }


 /**
  * Clearing these fields and connected makes the next batch reconnect and rebuild the session,
  * publisher, message and topic.
  */
 void failGryphon(JMSException jmse) {
    // connection failure
    // try to clean up everything prior to reconnect.
    text(4L,this.getClass().getName(),"Error","Exception on gryphon connection: {0}",jmse.toString(),null);
    try {
      connection.close();
    } catch (Exception e1) {
      text(4L,this.getClass().getName(),"Error","Exception trying to close gryphon: {0}",e1.toString(),null);
    }
    connection=null;
    session=null;
    publisher=null;
    message=null;
    topic=null;
    connected=false;
 }

 public synchronized void onException(javax.jms.JMSException jmse) {
    failGryphon(jmse);
 }

}
