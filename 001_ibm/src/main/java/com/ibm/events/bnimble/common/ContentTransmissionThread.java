package com.ibm.events.bnimble.common;

import com.ibm.events.bnimble.common.event.TransmissionThreadErrorEvent;
import com.ibm.events.bnimble.common.event.TransmissionThreadErrorListener;
import com.ibm.events.bnimble.common.event.TransmissionThreadStatusChangeEvent;
import com.ibm.events.bnimble.common.event.TransmissionThreadStatusChangeListener;
import com.ibm.events.bnimble.plugin.distributor.DistributorLogMessages;
import com.ibm.events.gaf.net.HttpClient;
import com.ibm.events.gaf.net.HttpClientException;
import com.ibm.events.gaf.util.QueuePoison;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to manage a thread dedicated to sending content from a specific queue to a specific endpoint.
 * This class also serves as a base class for any class that needs to send items from a queue through
 * and http connection.
 *
 */
public class ContentTransmissionThread implements Headers, DistributorLogMessages {

   private static final String THIS_CLASS_NAME = "ContentTransmissionThread";
   private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.common.ContentTransmissionThread");

   private final BlockingQueue queue;
   protected CountDownLatch shutdownLatch;
   protected boolean threadAlive, shutdownRequested;
   protected final HttpClient client;
   private static final long QUEUE_TIMEOUT = 15000;
   private static final int DEFAULT_RETRY_TIME = 3000;
   private static final int NO_RESPONSE_RETRY_TIME = 10000;
   protected final URL target;
   private final Thread transmissionThread;
   /**
    * Starts true, so the first successful send raises no event and the first failure raises
    * hostUnresponsive.
    */
   private boolean lastHostResponseStatus = true;
   private boolean clientHasConnected = false;
   private final CopyOnWriteArrayList transmissionThreadStatusChangeListeners;
   private final CopyOnWriteArrayList transmissionErrorListeners;
   private int threadNumber;
   private boolean shutdownNow;
   private Object errorInducedSleepLock = new Object();

   /**
    * Keyed by target URL. The first thread for a URL gets number 0, the next gets 1, and so on.
    */
   private static final Map threadCountMap = new HashMap(); // used to assign a number
   // to each endpoint thread so they can be distinguished when debugging.

   /**
    * Create a new <code>ContentTransmissionThread</code> from the specified URL to get the target
    * HTTP for the message, and from the specified <code>BlockingQueue</code> used to provide
    * objects to send to the target.
    * @param target
    * @param queue
    * @throws UnknownHostException
    */
   public ContentTransmissionThread(URL target, BlockingQueue queue)
      throws UnknownHostException {

      if (logger.isLoggable(Level.FINER)) {
         logger.entering(THIS_CLASS_NAME, "DistributionThread");
      }

      // The number becomes part of the thread name, for example target "[0]" then "[1]" for a
      // second thread to the same URL.
      synchronized (threadCountMap) {
         // here we increment the endpoint count for this thread, used in the thread name and
         // logging output.
         AtomicInteger threadCount = (AtomicInteger) threadCountMap.get(target);
         if (threadCount == null) {
            threadCount = new AtomicInteger();
            threadCountMap.put(target, threadCount);
         }
         threadNumber = threadCount.getAndIncrement();
      }

      this.target = target;
      this.queue = queue;
      transmissionThreadStatusChangeListeners = new CopyOnWriteArrayList();
      transmissionErrorListeners = new CopyOnWriteArrayList();
      // The worker started below reads client, target and queue, so these must be assigned before
      // start().
      client = new HttpClient(target, true, true);
      transmissionThread = new Thread(new RunMethod(), target.toString() + "[" + threadNumber + "]");
      threadAlive = true;
      transmissionThread.start();
      logger.log(Level.FINE, "Transmission thread [{1,number,integer}] {0} created.", new Object[]{target, new Integer(threadNumber)});
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(THIS_CLASS_NAME, "DistributionThread");
      }
   }

   /**
    * Method used to loop though and send content objects to the endpoint.  Takes content objects
    * from a queue, and sends them over the specified address via a call to
    * <code>sendContent(TransmittableContentObject)</code>.
    */
   protected void sendContentLoop() {
      // just loops taking stuff off the queue and makes calls to the specified or default
      // method to send objects.
      if (logger.isLoggable(Level.FINE)) {
         logger.entering(THIS_CLASS_NAME, "sendContentLoop");
      }

      // Starting at true makes the first read a blocking take(). After an object arrives, reads
      // poll for up to 15 s. A timeout closes the socket and returns to take(), so queueTimeout
      // runs once per idle period rather than every 15 s.
      boolean lastQueueOperationTimedout = true;

      Object queueObject = null;
      try {
         // A null (timeout) always continues. The loop ends on a QueuePoison, or on any object
         // received once shutdownNow is set.
         while (queueObject == null || (queueObject != null && !(queueObject instanceof QueuePoison)
                && !shutdownNow)) { // shutdownNow here is an edge case

            if (!lastQueueOperationTimedout) { // after a timeout, block until the next object
               // arrives instead of polling with a timeout again.
               queueObject = queue.poll(QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            else {
               queueObject = queue.take();
            }

            if (queueObject != null) {
               // this is the expected case... we have an object without a timeout occuring
               lastQueueOperationTimedout = false;
               // A QueuePoison also goes through deriveUnknownQueueObject. An override must return
               // null for it, or the poison is replaced and the loop does not end.
               if (!(queueObject instanceof TransmittableContentObject)) {
                  // we are trying to send unknown object type!
                  Object derivedObject = deriveUnknownQueueObject(queueObject);
                  if (derivedObject != null) {
                     queueObject = derivedObject;
                  }
                  // by design, ignore if cannot derive
               }

               if (queueObject instanceof TransmittableContentObject) {
                  // in the case of not being able to handle the object type we won't send it
                  // could have come from above code
                  TransmittableContentObject contentObject = (TransmittableContentObject) queueObject;
                  boolean sent = sendContent(contentObject);
                  if (sent) {
                     logger.log(Level.INFO, "\"{0}\" sent to \"{1}\".", new Object[]{contentObject.getFilename(),
                                                                                    target});
                  }
               }
            } // no need to check for poison, the loop condition checks it.
            else { // timeout occured
               queueTimeout();
               lastQueueOperationTimedout = true;
            }
         }

      } catch (InterruptedException exception) {
         // this shouldn't happen, if it does it's bad we don't care what has occured we need to
         // shut down
         logger.log(Level.FINEST, "Thead unexpectantly interrupted.", exception);
      } finally {         
         // cleanup
         client.closeSocketAndStreams();
      }
      if (logger.isLoggable(Level.FINE)) {
         logger.exiting(THIS_CLASS_NAME, "sendContentLoop");
      }
   }

   /**
    * Method that should derive the underlying ContentObject, if possible.  This method should
    * not simply just cast the object to a particular type.
    * @param queueObject
    * @return Return <code>null</code> if unable to derive supplied object.
    */
   protected TransmittableContentObject deriveUnknownQueueObject(Object queueObject) {
      // Returning null means unknown queue objects are dropped without being sent or logged.
      return null;
   }

   /**
    * Closes this <code>ContentTransmissionThread</code>'s socket, if one is created and about to be
    * left idle receiving content on the queue.
    */
   protected void queueTimeout() {
      // close here avoids ties up the endpoint resources
      logger.log(Level.FINE,
                 "Timeout occurred waiting for next Content Object for transmission.  Closing socket for [{1,number,integer}] {0}.",
                 new Object[]{target, new Integer(threadNumber)});
      client.closeSocketAndStreams();
   }

   /**
    * Method to be called when the endpoint indicates that no resources are currently available to
    * handle the transmitted request.  The default parses returned headers for the
    * <code>Retry-After</code> header in the response.  If the header is not found then the default
    * time out is used.
    * @throws InterruptedException
    */
   protected void serverBusy() throws InterruptedException {
      String retryHeader = client.getHeader(RETRY_AFTER_HEADER);
      // A missing or non-numeric Retry-After falls back to 3000.
      long retryTime = DEFAULT_RETRY_TIME;
      if (retryHeader != null){
         try {
            long retrySeconds = Integer.parseInt(retryHeader);
            if (retrySeconds >= 0) {
               retryTime = retrySeconds * 1000;
            }
         }
         catch (NumberFormatException exception){
            logger.log(Level.WARNING, "Header {0} contained malformed header value {1}.", new Object[]{RETRY_AFTER_HEADER, retryHeader});
            logger.log(Level.FINE, "Error parsing response header.", exception);
         }
      }
      // The header value is in seconds and is converted to milliseconds for Thread.sleep. This sleep is not
      // woken by shutdown; only an interrupt ends it early.
      Thread.sleep(retryTime);
   }

   /**
    * Initiates a shutdown of this thread, but allows for all objects already queued to be sent
    * first.  When the thread exits the supplied <code>CountDownLatch</code> is decremented.
    * @param shutdownLatch
    * @param poison
    */
   public synchronized void shutdown(CountDownLatch shutdownLatch, QueuePoison poison) {
      // If the worker has already exited, the latch is counted here. Otherwise it is stored and
      // counted by RunMethod's finally. Both paths hold this object's lock, so only one of them
      // counts it.
      if (!threadAlive) {
         shutdownLatch.countDown();
      }
      else {
         // this prevents false positive latch timeouts
         synchronized (errorInducedSleepLock) {
               this.shutdownLatch = shutdownLatch;
               shutdownRequested = true;
               errorInducedSleepLock.notify(); // never notified-all, there can only be one actual thread waiting at most
         }
      }
      // add() throws if a bounded queue is full. The poison still lands after everything already
      // queued, so queued content is sent first.
      queue.add(poison);
   }

   public void shutdown(CountDownLatch shutdownLatch) {
      shutdown(shutdownLatch, new QueuePoison());
   }


   public void shutdownNow() {
      shutdownNow(new QueuePoison());
   }
   /**
    * Initiates a shutdown of this thread and does not allow for any objects already queued to be
    * sent first.
    */
   public synchronized void shutdownNow(QueuePoison poison) {
      // This does not notify errorInducedSleepLock, so a sender already in the error back-off
      // waits out its 10 s. A failed offer() is ignored; shutdownNow still ends the loop after the
      // next object arrives.
      shutdownRequested = true;
      shutdownNow = true;
      queue.offer(poison);
   }

   /**
    * Default method called when the send of a specific content throws an exception while being
    * transmitted to this endpoint.  By default logs the exception at WARNING and notifies error
    * listeners.
    * @param contentObject
    * @param exception
    */
   protected void errorTransmittingContent(ContentObject contentObject,
                                           HttpClientException exception) {
      // The warning shows the cause's message when there is one, since the wrapper's message is
      // usually less specific.
      Throwable cause = exception.getCause();
      Throwable rootException;
      if (cause == null) {
         rootException = exception;
      } else {
         rootException = cause;
      }
      logger.log(Level.WARNING, "Error \"{3}\" occurred during transmition of \"{0}\"({1}) to \"{2}\".",
                 new Object[]{contentObject.getFilename(), contentObject.getContentID(),
                              target, rootException.getMessage()});
      Iterator errorTransmittingIterator = transmissionErrorListeners.iterator();
      TransmissionThreadErrorEvent errorEvent = new TransmissionThreadErrorEvent(this);
      while (errorTransmittingIterator.hasNext()) {
         TransmissionThreadErrorListener listener =
            (TransmissionThreadErrorListener) errorTransmittingIterator.next();
         listener.errorOccurred(errorEvent);
      }
   }

   /**
    * Logs the scenario where a shutdown request is received and there is a content object left in the
    * queue.  In this case, this client is going to fall back and discard content because it is
    * shutting down and it's not supposed to receive any more content.
    * @param contentObject
    */
   protected void contentObjectNotSentBeforeShutdown(TransmittableContentObject contentObject) {
      logger.log(Level.SEVERE,
                 "Content accepted for delivery {0}({1}) was not delivered to {2} due to application shutdown.",
                 new Object[]{contentObject.getFilename(), contentObject.getContentID(), target});
   }
   
   
   /**
    * Sends this <code>ContentObject</code>'s content to the supplied <code>URL</code> via
    * HTTP Put.  Will wait for an indefinite ammount of time for clean up of this objects content
    * transmission to a shutdown request is received.  If there is an object in the queue, it is
    * dropped causing potential content loss.
    * @param contentObject
    * @return true if the content was successfully sent meaning a <code>HttpClient</code> response
    * of less
    * than 400, otherwise this method returns <code>false</code>
    */
   protected boolean sendContent(TransmittableContentObject contentObject) {

      // The retry rules are as follows. Below 400, the content is sent. From 400 to 502 it is a
      // permanent failure and is not retried. A 503 sleeps per Retry-After, then retries. 504 and
      // above wait up to 3 s, then retry. A client exception waits up to 10 s, then retries.
      boolean sent = false;
      boolean improperRequest = false;
      String uri = contentObject.getEncodedFilename();
      try {
         do {
            try {

               int responseCode = client.doPut(uri, contentObject.getHeaderString(),
                                               contentObject.getContent());
               // Any HTTP response, including 4xx and 5xx, counts as the host responding.
               hostResponding(true);

               // if we get here then we have an HTTP response from the server
               clientHasConnected = true;
               if (responseCode < 400) {
                  sent = true;
               }
               else if (responseCode >= 400 && responseCode < 503) { // not a simple retry
                  sent = false;
                  improperRequest = true;
                  String reasonPhrase = client.getReasonPhrase();
                  if (reasonPhrase == null) {
                     reasonPhrase = "Unknown:  Server did not provide an HTTP Reason Phrase.";
                  }
                  logger.log(
                     Level.SEVERE,
                     "Unable to transmit {0} to {1}.  Server perminatly unable to fullfill request due to: {2}.",
                     new Object[]{contentObject.getFilename(), target,
                                  reasonPhrase});
               }
               else if (responseCode >= 503) { // can just wait and retry possible send
                  sent = false;
                  if (responseCode == 503) {
                     serverBusy();
                  }
                  else {
                     synchronized (errorInducedSleepLock) {
                        if (!shutdownRequested && !shutdownNow) {
                           errorInducedSleepLock.wait(DEFAULT_RETRY_TIME);
                        }
                     }
                  }
               }
            } catch (HttpClientException exception) {
               // an exception here might not the mean there was a total failure in sending, an issue
               // may exist in in returning a response/reading the stream
               if (logger.isLoggable(Level.FINE)) {
                  logger.log(Level.FINE, "HttpClient reported an exception: {0}.",
                             exception.getMessage());
                  logger.log(Level.FINE, "HttpClient reported an exception.", exception);
                  Throwable cause = exception.getCause();
                  if (cause != null) {
                     logger.log(Level.FINE, "HttpClientException caused by: {0}.", cause.getMessage());
                     logger.log(Level.FINE, "HttpClientException cause:", cause);
                  }
               }
               errorTransmittingContent(contentObject, exception);
               hostResponding(false);
               // The flags are checked under the same lock shutdown() uses to set them and notify,
               // so a notify cannot slip in between the check and the wait.
               synchronized (errorInducedSleepLock) {
                  if (!shutdownRequested && !shutdownNow) { // edge cases
                     errorInducedSleepLock.wait(NO_RESPONSE_RETRY_TIME);
                  }
               }
            }
         }
         while (!sent && !shutdownRequested && !improperRequest);
         // retry logic for various failure conditions
      } catch (UnknownHostException exception) {
         // the host cannot be resolved, so is a permanent error
         improperRequest = true;
         sent = false;
         logger.log(Level.SEVERE,
                    "Unable to transmit {0} to {1}.  Server perminatly unable to fullfill request due to: {2}.",
                    new Object[]{contentObject.getFilename(), target, exception.getMessage()});
         logger.log(Level.FINE, "Unable to resolve host.", exception);
      } catch (InterruptedException exception) {
         // this shouldn't happen, if it does it's bad we don't care what has occured we need to
         // shut down
         logger.log(Level.FINEST, "Thead unexpectantly interrupted.", exception);
         sent = false;
      }
      // Permanent failures were already logged as SEVERE above. Only content abandoned because of
      // shutdown is reported here.
      if (shutdownRequested && !sent && !improperRequest) {
         contentObjectNotSentBeforeShutdown(contentObject);
      }
      return sent;
   }

   /**
    * Sets the responsive status for the host represented by this class, given
    * <code>responding</code> is not equal to the last responsive status set and will notify all
    * HostResponse listeners.
    * @param responding
    */
   private final void hostResponding(boolean responding) {
      // NOTE: poor and unexpected behavior would occur if this were called by more than one
      // thread... would result in out of order state change events.
      if (responding != lastHostResponseStatus) {
         if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Host responding status change for [{2}] {0}.  New value is: {1}.",
                       new Object[]{target, Boolean.valueOf(responding), new Integer(threadNumber)});
         }
         Iterator threadStatusListenerIterator =
            transmissionThreadStatusChangeListeners.iterator();
         TransmissionThreadStatusChangeEvent event =
            new TransmissionThreadStatusChangeEvent(this);
         // responding always differs from the old status here, so an old value of true means the
         // host just became unresponsive. The status is updated before listeners run, so
         // isResponding() inside a listener sees the new value.
         if (lastHostResponseStatus) {
            lastHostResponseStatus = responding;
            while (threadStatusListenerIterator.hasNext()) {
               TransmissionThreadStatusChangeListener listener =
                  (TransmissionThreadStatusChangeListener) threadStatusListenerIterator.next();
               listener.hostUnresponsive(event);
            }
         } else {
            lastHostResponseStatus = responding;
            while (threadStatusListenerIterator.hasNext()) {
               TransmissionThreadStatusChangeListener listener =
                  (TransmissionThreadStatusChangeListener) threadStatusListenerIterator.next();
               listener.hostResponding(event);
            }
         }
      }
   }

   /**
    * Returns the last known responsive state of the host represented by this class.
    * @return true if the client has connected and the last delivery attempt to the host
    * represented by this <code>ContentTransmissionThread</code> got a response.
    */
   public boolean isResponding() {
      // expects that this method is called by the same thread that sets the responding state.
      if (clientHasConnected && lastHostResponseStatus) {
         return true;
      }
      else {
         return false;
      }
   }

   public void registerErrorListener(TransmissionThreadErrorListener listener) {
      // Locking makes the contains/add pair atomic, so concurrent registration cannot add
      // duplicates. Dispatch iterates a snapshot, so listeners may register or remove themselves
      // during an event.
      synchronized (transmissionErrorListeners) {
         if (!transmissionErrorListeners.contains(listener)) {
            transmissionErrorListeners.add(listener);
         }
      }
   }

   public void removeErrorListener(TransmissionThreadErrorListener listener) {
      synchronized (transmissionErrorListeners) {
         transmissionErrorListeners.remove(listener);
      }
   }

   /**
    * Adds the supplied status change listener if it is not already a registered listener.
    * @param listener
    */
   public void registerStatusChangeListener(TransmissionThreadStatusChangeListener listener) {
      synchronized (transmissionThreadStatusChangeListeners) {
         if (!transmissionThreadStatusChangeListeners.contains(listener)) {
            transmissionThreadStatusChangeListeners.add(listener);
         }
      }
   }

   /**
    * Removes the supplied listener.
    * @param listener
    */
   public void removeStatusChangeListener(TransmissionThreadStatusChangeListener listener) {
      synchronized (transmissionThreadStatusChangeListeners) {
         transmissionThreadStatusChangeListeners.remove(listener);
      }
   }

   class RunMethod implements Runnable {
      public void run() {
         try {
         sendContentLoop();
         } finally {
            // This locks the outer object to pair with shutdown()'s threadAlive check. Any latch
            // stored before this point is counted here whether the loop ended normally or by
            // exception.
            synchronized (ContentTransmissionThread.this) {
               threadAlive = false;
               if (shutdownLatch != null) {
                  shutdownLatch.countDown();
               }
            }
         }
         if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Transmission thread {0,number,integer} for endpoint {1} has exited.", new Object[]{new Integer(threadNumber), target});
         }
      }
   }
}
