package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.ContentObject;
import com.ibm.events.bnimble.common.TransmittableContentObject;
import com.ibm.events.gaf.util.StringUtils;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible for managing the distribution of modified content.
 */
public class DistributionHandler
implements DistributorLogMessages {
	//String Constants
	private static final String THIS_CLASS_NAME = "DistributionHandler";

	//Logging
	private static final Logger logger = Logger.getLogger(DistributionHandler.class.getName());

	//Queues
	private final Map/*<String, QueueEntryMapping>*/ targetToQueueMap;
	private final List/*<QueueEntryMapping>*/ distributionQueues;
	private final List/*<URL>*/ targetList;

	//Shutdown support
	private boolean shutdownInProgress;

	//Configuration-derived values
	private final int memoryQueueSize;
	private final int threadsPerTarget;
	private final File diskQueueDirectory;

	//Queue status support
	private final CombinedQueueStatus queueStatus;

	//Queue comparator
	private static final QueueComparator queueComparator = new QueueComparator();

	//Timeout defaults
	private static final long SHUTDOWN_TIMEOUT = 5000L;

	//Lock controlling access to handler update locks
	private final ReentrantReadWriteLock handlerUpdateLock;
	private final Lock updateReadLock;
	private final Lock updateWriteLock;

	/**
	 * Constructor designed to allow unit testing by specifying
	 * all parameters.
	 * 
	 * @param memoryQueueSize maximum allowable content objects in memory.
	 * @param threadsPerTarget number of threads to run for each target.
	 * @param diskQueueDirectory directory to hold content objects that are queued to disk.
	 */
	public DistributionHandler(final int memoryQueueSize, final int threadsPerTarget,
			final File diskQueueDirectory) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME);
		}
		this.shutdownInProgress = false;
		this.threadsPerTarget = threadsPerTarget;
		this.memoryQueueSize = memoryQueueSize;
		this.diskQueueDirectory = diskQueueDirectory;

		queueStatus = new CombinedQueueStatus();
		distributionQueues = new CopyOnWriteArrayList();
		targetList = new CopyOnWriteArrayList();
		// The plain HashMap is only touched under handlerUpdateLock. The two copy-on-write lists
		// are also read without the lock.
		targetToQueueMap = new HashMap();

		//Set up the reentrant locking for target list updates
		handlerUpdateLock = new ReentrantReadWriteLock();
		// Readers are the enqueue paths and the existence check; only addNewTarget and
		// removeTarget take the write lock.
		updateReadLock = handlerUpdateLock.readLock();
		updateWriteLock = handlerUpdateLock.writeLock();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(THIS_CLASS_NAME, THIS_CLASS_NAME);
		}
	}

	/**
	 * Adds a collected entry to all queues being managed in the handler.
	 * 
	 * @param contentObject object to put on the queue.
	 * @return <code>true</code> if all queues accepted new elements.  <code>false</code>
	 * if no queues accepted new elements.
	 */
	protected boolean enqueueForAll(DistributableContentObject contentObject) {
		// A single constrained, responding target blocks the object for every target. Constrained
		// targets that are not responding are excluded, so a dead target cannot stop distribution.
		Map currentList = queueStatus.getActiveConstrained();
		if (currentList == null) {
			// No handler lock is taken here; the copy-on-write list iterates over a snapshot, so a
			// concurrent add or remove cannot break the loop.
			Iterator queueIterator = distributionQueues.iterator();

			while (queueIterator.hasNext()) {
				QueueEntryMapping queueMapping = (QueueEntryMapping) queueIterator.next();
				placeOnQueue(contentObject, queueMapping);
			}

			// true only means no queue was constrained. A disk write failure inside placeOnQueue
			// is logged there and does not change this result.
			return true;
		}
		logConstrained(currentList, contentObject);
		return false;
	}

	/**
	 * Adds a collected entry to all specified queues being managed in the handler.
	 * 
	 * @param limitedDistribution targets to distribute to.
	 * @param contentObject object to put on the queue.
	 * @return <code>true</code> if all queues accepted new elements.  <code>false</code>
	 * if no specified queues accepted new elements.
	 * @throws UnknownTargetException if any of the specified targets is not known.
	 */
	protected boolean enqueueForSome(String[] limitedDistribution,
			DistributableContentObject contentObject)
	throws UnknownTargetException {
		// The caller's array is rewritten in place: each element loses one trailing slash before
		// validation, and Arrays.asList below is a view over that same array, so the list sees the
		// normalized names.
		List targetArrayList;
		//Normalize that target (removing trailing slash, if necessary)

		for (int currentTargetContainer = 0;
		currentTargetContainer < limitedDistribution.length;
		currentTargetContainer++) {
			limitedDistribution[currentTargetContainer] =
				normalizeTarget(limitedDistribution[currentTargetContainer]);
		}

		targetArrayList = Arrays.asList(limitedDistribution);

		// The read lock is held from validation through queueing so removeTarget, which needs the
		// write lock, cannot drop a verified target before its queue is looked up.
		updateReadLock.lock();
		try {
			Set targetSet = targetToQueueMap.keySet();

			// If even one requested name is unknown, nothing is queued for any target; the
			// exception lists every unknown name, not just the first.
			if (targetSet.containsAll(targetArrayList) == false) {
				LinkedList unknownTargets = new LinkedList();
				Iterator targetListIterator = targetArrayList.iterator();

				while (targetListIterator.hasNext()) {
					String currentTarget = (String)targetListIterator.next();

					if (targetToQueueMap.containsKey(currentTarget) == false) {
						unknownTargets.add(currentTarget);
					}
				}

				UnknownTargetException e = new UnknownTargetException(unknownTargets);
				logger.throwing(THIS_CLASS_NAME, "enqueueForSome", e);
				throw e;
			}

			//Now that the list of names has been verified, start queueing, if possible.

			Map currentList = queueStatus.getActiveConstrained();
			if (currentList == null) {
				//There are no constrained.  Queue up data.
				enqueueContentForTargetList(limitedDistribution, contentObject);
				return true;
			} else {
				//There are constrained targets.  See if anything is blocking our queue.
				Set activeConstrainedTargets = currentList.keySet();

				// currentList is a private copy from getActiveConstrained, so retainAll trims only
				// this copy. It keeps just the requested targets that are constrained, which is
				// also what logConstrained reports below.
				activeConstrainedTargets.retainAll(targetArrayList);

				// Constrained targets outside the requested set do not block this object.
				if (activeConstrainedTargets.size() == 0) {
					enqueueContentForTargetList(limitedDistribution, contentObject);
					return true;
				}
			}

			//We didn't queue.  Tell the caller the problem.
			logConstrained(currentList, contentObject);
			// false means nothing was queued for any requested target, not only for the
			// constrained ones.
			return false;
		} finally {
			updateReadLock.unlock();
		}
	}

	/**
	 * Normalizes a target name, removing final slashes if necessary.
	 * 
	 * @param targetName target name to check
	 * @return the normalized target, with no trailing slash.
	 */
	private String normalizeTarget(final String targetName) {
		final String normalizedName;

		if (targetName.endsWith("/")) {
			normalizedName = targetName.substring(0, targetName.length() - 1);
		} else {
			normalizedName = targetName;
		}

		return normalizedName;
	}

	/**
	 * Places a pre-created disk content entry on the target's queue.
	 * If the target queue still exists, the disk entry will be
	 * eligible for vending by the target.
	 * 
	 * @param diskEntry entry to en-queue.
	 */
	protected void enqueueDiskContent(DiskContent diskEntry) {
		String noSlashes = normalizeTarget(diskEntry.getTargetURL().toString());
		updateReadLock.lock();
		try {
			QueueEntryMapping queueMapping =
				(QueueEntryMapping) targetToQueueMap.get(noSlashes);

			// A target removed since the entry was written gets no queue entry here; only a
			// warning is logged.
			if (queueMapping != null) {
				ConstrainedPriorityBlockingQueue queue = queueMapping.getQueue();

				queue.add(diskEntry);
			} else {
				logger.log(Level.WARNING, "Queue no longer exists for file \"{0}\".",
						noSlashes);
			}
		} finally {
			updateReadLock.unlock();
		}
	}

	/**
	 * Writes a list of constrained objects to the log.
	 * 
	 * @param constrainedList a map (keyed by URL String) containing the constrained objects.
	 * @param contentObject the content object generating the message.
	 */
	private void logConstrained(Map constrainedList, ContentObject contentObject) {
		Iterator constrainedObjectIterator = constrainedList.values().iterator();

		while (constrainedObjectIterator.hasNext()) {
			QueueEntryMapping mapping =
				(QueueEntryMapping) constrainedObjectIterator.next();

			logger.log(Level.SEVERE, "Queue for target {0} reached maximum " +
					"allowable elements in memory.  {1} was not placed in queues.",
					new Object[] {
						mapping.getDistributionURL(), contentObject.getFilename()
					});
		}
	}

	/**
	 * Distributes the collected content object to a defined list of targets.
	 * 
	 * @param limitedDistribution targets to distribute to.
	 * @param contentObject object to distribute.
	 */
	private void enqueueContentForTargetList(String[] limitedDistribution,
			DistributableContentObject contentObject) {
		// Only called under the read lock after every name was found in targetToQueueMap. A name
		// listed twice queues the object twice on that target.
		for (int currentTargetIndex = 0;
		currentTargetIndex < limitedDistribution.length;
		currentTargetIndex++) {
			String normalizedLimitedDistroTarget =
				normalizeTarget(limitedDistribution[currentTargetIndex]);
			QueueEntryMapping queueMapping =
				(QueueEntryMapping) targetToQueueMap.get(normalizedLimitedDistroTarget);

			placeOnQueue(contentObject, queueMapping);
		}
	}

	/**
	 * Places the collected object on the specified queue.  If the target isn't responding
	 * or the queue already holds non-constrained items, the object is first written to disk
	 * and the disk entry is queued instead.  If the queue refuses the entry because too many
	 * constrained objects arrived between check and insertion, the insertion is forced.
	 * 
	 * @param contentObject object to test for queuing and queue.
	 * @param queueMapping queue to place the element on, if applicable.
	 */
	private final void placeOnQueue(DistributableContentObject contentObject,
			QueueEntryMapping queueMapping) {
		// Starts as the in-memory object and is replaced by a disk copy when the target is down or
		// the queue already holds non-constrained items.
		SortableDistributableContent objectToQueue = contentObject;
		ConstrainedPriorityBlockingQueue queue = queueMapping.getQueue();

		Target target = queueMapping.getTarget();

		try {
			if ((target.isResponding() == false) ||
					(queue.getNumberOfNonConstrainedItemsInQueue() > 0)) {
				//Can't keep the object in RAM; queue a disk copy instead.
				DiskContent diskContent = DiskContent.writeDiskContent(
						queueMapping.getDistributionURL(),
						false, contentObject, diskQueueDirectory);
				objectToQueue = diskContent;
			}
			boolean result = queue.offer(objectToQueue);

			// offer can still fail because another thread may push the queue to its constrained
			// maximum after enqueueForAll or enqueueForSome checked it. Forcing keeps the object
			// instead of dropping it.
			if (result == false) {
				//Too many constrained objects - force the insertion.
				queue.force(objectToQueue);

				logger.log(Level.FINE, "Queue for target {0} reached maximum count " +
						"for constrained objects between check and insertion.  Insertion forced.",
						queueMapping.getDistributionURL());
			}
		} catch (IOException e) {
			// On a disk write failure the object is dropped for this target only. Callers keep
			// looping over the other targets.
			logger.log(Level.SEVERE, "Error queing to disk.  {0} will not be queued " +
					"for {1} because of: {2}", new Object[] {
						contentObject.getFilename(), queueMapping.getDistributionURL(),
						e.getMessage()
					});
			logger.log(Level.FINE, StringUtils.format("Error queing to disk.  {0} " +
					"will not be queued for {1} because of: {2}",
					contentObject.getFilename(), queueMapping.getDistributionURL(),
					e.getMessage()), e);
		}
	}

	/**
	 * Reports the current list of targets we're distributing to.  The returned list
	 * cannot be modified.
	 * 
	 * @return the list of current targets.
	 */
	protected List currentTargets() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, "currentTargets");
		}
		// This is a read-only view, not a copy. It reflects later adds and removes, and iterating
		// it sees a snapshot of the copy-on-write list.
		List immutableList = Collections.unmodifiableList(targetList);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(THIS_CLASS_NAME, "currentTargets");
		}

		return immutableList;
	}

	/**
	 * Returns a status string detailing the status of all targets.
	 * 
	 * @return a status string detailing the status of all targets.
	 */
	protected String getTargetStatus() {
		final String TARGET_STATUS_HEADER = "Target Status\n";
		final String TARGET_STATUS_LINE = "\t{0}: {1}\n";

		StringBuffer status = new StringBuffer();

		status.append(TARGET_STATUS_HEADER);

		//Output content queue info
		Iterator queueIterator = distributionQueues.iterator();

		while (queueIterator.hasNext()) {
			QueueEntryMapping queue = (QueueEntryMapping) queueIterator.next();
			String statusString;

			Target target = queue.getTarget();
			boolean targetIsUp = target.isResponding();

			if (targetIsUp == true) {
				statusString = "Up";
			} else {
				statusString = "Down";
			}

			status.append(
					StringUtils.format(TARGET_STATUS_LINE, queue.getDistributionURL(), statusString));
		}

		return status.toString();
	}

	/**
	 * Returns a status string detailing the sizes of all queues.
	 * 
	 * @return a status string detailing the memory, disk and total entries of each queue.
	 */
	protected String getQueueStatus() {
		final String QUEUE_INFO_HEADER = "Queue Sizes\n";
		final String QUEUE_INFO_LINE =
			"Queue for {0}\n\tMemory Entries: {1,number,integer}\n" +
			"\tDisk Entries: {2,number,integer}\n\tTotal Entries: {3,number,integer}\n";

		StringBuffer status = new StringBuffer();

		status.append(QUEUE_INFO_HEADER);

		//Output content queue info
		Iterator queueIterator = distributionQueues.iterator();

		while (queueIterator.hasNext()) {
			QueueEntryMapping queue = (QueueEntryMapping) queueIterator.next();
			ConstrainedPriorityBlockingQueue contentQueue = queue.getQueue();

			int totalElementCount = contentQueue.size();

			// Capacity used is reported as memory entries and the rest of size() as disk entries.
			// With memoryQueueSize 100, remainingCapacity 70 and size 45, this reports 30 memory
			// and 15 disk.
			int memoryElementCount = memoryQueueSize - contentQueue.remainingCapacity();
			int diskElementCount = totalElementCount - memoryElementCount;

			status.append(StringUtils.format(
					QUEUE_INFO_LINE, new Object [] {
							queue.getDistributionURL(),
							new Integer(memoryElementCount),
							new Integer(diskElementCount),
							new Integer(totalElementCount)
					}));
		}

		return status.toString();
	}

	/**
	 * Notifies the handler of a new target for distribution.
	 * 
	 * @param newTarget target to add.
	 * @return <code>true</code> if the target is a non-duplicate and could be added.
	 * If the target is a duplicate, <code>false</code> is returned.
	 * @throws UnknownHostException if the host name in the target URL can't be resolved.
	 */
	protected synchronized boolean addNewTarget(URL newTarget)
	throws UnknownHostException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, "addNewTarget");
		}
		boolean targetAdded = false;

		if (shutdownInProgress == true) {
			throw new IllegalStateException();
		}

		// The check and the registration below use separate locks. They cannot interleave with
		// another add or remove because those methods are synchronized on this handler.
		if (doesTargetExist(newTarget) == false) {
			//Create ConstrainedPriorityBlockingQueue and set up the targeting
			//mechanism for receipt of content.

			//Set up queue

			int maxQueueCount = memoryQueueSize;
			Class targetClass = ContentObject.class;
			
			ConstrainedPriorityBlockingQueue queue =
				new ConstrainedPriorityBlockingQueue(maxQueueCount,
						targetClass, queueComparator);

			//Set up the build of threads
			Target distributionThreadGroup =
				new Target(newTarget, threadsPerTarget, queue, diskQueueDirectory);

			// The queue reports constrained state to queueStatus keyed by the unnormalized URL
			// string, while targetToQueueMap below uses the normalized string.
			QueueEntryMapping queueMapping =
				new QueueEntryMapping(queue, distributionThreadGroup, newTarget);

			//Set up callback for queue-full contact
			queue.addConstrainedReceiver(queueStatus, queueMapping);

			//Register the target
			updateWriteLock.lock();
			try {
				targetList.add(newTarget);
				distributionQueues.add(queueMapping);
				targetToQueueMap.put(normalizeTarget(newTarget.toString()), queueMapping);
			} finally {
				updateWriteLock.unlock();
			}

			targetAdded = true;
			logger.log(Level.CONFIG, "Added {0} to distribution list.", newTarget.toString());
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(THIS_CLASS_NAME, "addNewTarget");
		}

		return targetAdded;
	}

	/**
	 * Encapsulates the existence check, using read lock to support efficient multi-threaded
	 * access.
	 * 
	 * @param newTarget target to find.
	 * @return <code>true</code> if the target has been previously added, <code>false</code> if
	 * the target is not in the targetToQueueMap.
	 */
	private final boolean doesTargetExist(URL newTarget) {
		updateReadLock.lock();
		try {
			return targetToQueueMap.containsKey(normalizeTarget(newTarget.toString()));
		} finally {
			updateReadLock.unlock();
		}
	}

	/**
	 * Shuts down the distribution threads of all targets.
	 * 
	 * @return the shutdown latch, to be released when threads have shut down.
	 */
	protected synchronized CountDownLatch shutdown() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, "shutdown");
		}
		shutdownInProgress = true;

		Iterator distributionIterator = distributionQueues.iterator();
		// One count per distribution thread, for example 3 targets with 4 threads each gives 12.
		// The caller awaits the returned latch.
		CountDownLatch killLatch = new CountDownLatch(distributionQueues.size() * threadsPerTarget);

		while (distributionIterator.hasNext()) {
			QueueEntryMapping queueMapping = (QueueEntryMapping) distributionIterator.next();
			Target target = queueMapping.getTarget();

			target.shutdown(killLatch);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(THIS_CLASS_NAME, "shutdown");
		}

		return killLatch;
	}

	/**
	 * Migrates all memory content objects to disk.  Method should be called during shutdown
	 * of the handler to ensure that no objects are maintained in RAM that cannot be persisted
	 * when the system is powered off.
	 */
	public void migrateMemoryToDisk() {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(THIS_CLASS_NAME, "migrateMemoryToDisk");
		}

		Iterator queueMappings = distributionQueues.iterator();

		while (queueMappings.hasNext()) {
			QueueEntryMapping queueMapping = (QueueEntryMapping) queueMappings.next();
			ConstrainedPriorityBlockingQueue queue = queueMapping.getQueue();
			Object migrationCandidate;
			int migratedObjectCount = 0;

			logger.log(Level.FINE,
					"Migrating all content objects stored in memory for {0} to disk.",
					queueMapping.distributionURL);

			// Drains the queue completely. The queue is empty afterwards even for entries that
			// were not written.
			while ((migrationCandidate = queue.poll()) != null) {
				// Entries that are not TransmittableContentObject are taken off the queue and not
				// rewritten. Unlike placeOnQueue, the limited-targets flag of the object is
				// preserved.
				if (migrationCandidate instanceof TransmittableContentObject) {
					DistributableContentObject contentObject =
						(DistributableContentObject) migrationCandidate;
					try {
						DiskContent.writeDiskContent(queueMapping.getDistributionURL(),
								contentObject.hasLimitedTargets(), contentObject,
								diskQueueDirectory);
						migratedObjectCount++;
					} catch (IOException e) {
						// On failure the object has already been polled, so it is lost from the
						// queue and not counted.
						e.printStackTrace();
					}
				}
			}

			logger.log(Level.FINE, "Finished migrating all content objects stored in memory " +
					"on queue for {0} to disk.  {1,number,integer} object(s) migrated.",
					new Object[] {
						queueMapping.getDistributionURL(), new Integer(migratedObjectCount)
					});
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(THIS_CLASS_NAME, "migrateMemoryToDisk");
		}
	}

	/**
	 * Convenience method to allow adding a bulk list.
	 * 
	 * @param targets targets to add.
	 * @throws UnknownHostException if the host name in the target URL can't be resolved.
	 */
	protected synchronized void addTargets(List targets)
	throws UnknownHostException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, "addTargets");
		}
		Iterator iterator = targets.iterator();

		while (iterator.hasNext()) {
			URL currentTarget = (URL)iterator.next();

			// Duplicates are skipped, since addNewTarget returns false for them. An
			// UnknownHostException stops the loop, but targets added before it stay registered.
			addNewTarget(currentTarget);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(THIS_CLASS_NAME, "addTargets");
		}
	}

	/**
	 * Removes the specified host from the list.  This method blocks for a significant
	 * amount of time, awaiting the completion of thread shutdown.
	 * 
	 * @param targetURL host to remove.
	 * @return <code>true</code> if the host was found and removed, <code>false</code> if
	 * the host is not in the list.
	 */
	protected synchronized boolean removeTarget(URL targetURL) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, "removeTarget");
		}

		boolean targetFound = false;
		QueueEntryMapping removedTargetQueue = null;

		//Acquire the writing lock, block until all reader threads finished
		updateWriteLock.lock();
		try {
			// The map lookup uses the normalized string, and the list entry is removed using the
			// URL registered with the mapping that was found.
			removedTargetQueue =
				(QueueEntryMapping) targetToQueueMap.remove(normalizeTarget(targetURL.toString()));
			targetFound = (removedTargetQueue != null)
				&& targetList.remove(removedTargetQueue.getDistributionURL());
			// Reports true only if both the list entry and the queue mapping were removed. A
			// missing mapping passes null here, which removes nothing.
			targetFound &= distributionQueues.remove(removedTargetQueue);
		} finally {
			updateWriteLock.unlock();
		}

		//The lengthy portion of the method: shut down the removed target's
		//threads outside the write lock.
		if (removedTargetQueue != null) {
			// Shutdown waits outside the write lock so enqueue callers are not blocked. Other add,
			// remove and shutdown calls still wait on this synchronized method for up to
			// SHUTDOWN_TIMEOUT (5000 ms).
			CountDownLatch shutdownLatch = new CountDownLatch(threadsPerTarget);
			removedTargetQueue.getTarget().shutdown(shutdownLatch);
			try {
				//Verify that all threads were actually removed.
				boolean allThreadsExited =
					shutdownLatch.await(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);

				if (allThreadsExited == false) {
					logger.log(Level.SEVERE, "Timeout occurred before thread shutdown completed " +
							"for {0}.  Operation will continue, but some threads may not be " +
							"properly disposed.", targetURL);
				}
			} catch (InterruptedException ie) {
				// An interrupt is only logged; the target is still removed and the method returns
				// normally.
				logger.log(Level.SEVERE, "Thead unexpectantly interrupted.", ie);
			}
		}
		logger.log(Level.CONFIG, "Target {0} removed from distribution list.", targetURL);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(THIS_CLASS_NAME, "removeTarget");
		}

		return targetFound;
	}

	//Inner classes to support distribution handling

	/**
	 * Simply acts as a container for one queue and its associated target.
	 */
	class QueueEntryMapping {
		private final ConstrainedPriorityBlockingQueue queue;
		private final Target target;
		private final URL distributionURL;

		/**
		 * Constructor.
		 * 
		 * @param queue underlying queue to monitor.
		 * @param target thread group monitoring the queue.
		 * @param distributionURL distribution destination.
		 */
		public QueueEntryMapping(ConstrainedPriorityBlockingQueue queue,
				Target target, URL distributionURL) {
			this.queue = queue;
			this.target = target;
			this.distributionURL = distributionURL;
		}

		public ConstrainedPriorityBlockingQueue getQueue() {
			return queue;
		}

		public Target getTarget() {
			return target;
		}

		public URL getDistributionURL() {
			return distributionURL;
		}
	}

	/**
	 * Class allowing registration of multiple queues to a central queue status receiver.
	 */
	class CombinedQueueStatus
	implements ConstrainedQueueStatusReceiver {
		private final HashMap/*<String, QueueEntryMapping>*/ constrainedMaxQueues;
		private final ReentrantReadWriteLock queueStatusLock;
		private final Lock queueStatusReadLock;
		private final Lock queueStatusWriteLock;

		/**
		 * Constructor.
		 */
		public CombinedQueueStatus() {
			constrainedMaxQueues = new HashMap();

			queueStatusLock = new ReentrantReadWriteLock();
			queueStatusReadLock = queueStatusLock.readLock();
			queueStatusWriteLock = queueStatusLock.writeLock();
		}

		/**
		 * Retrieves the constrained queues whose targets are responding.
		 * 
		 * @return a copy of the constrained queues keyed by URL string, or <code>null</code>
		 * if there are none.
		 */
		public Map getActiveConstrained() {
			// Returns a copy the caller may modify, or null when nothing is constrained. Callers
			// test for null rather than for an empty map.
			Map rawConstrainedQueueList = getConstrained();

			//Trim dead queues
			if (rawConstrainedQueueList != null) {
				Iterator activeQueueIterator = rawConstrainedQueueList.values().iterator();

				while (activeQueueIterator.hasNext()) {
					QueueEntryMapping queueEntry = (QueueEntryMapping) activeQueueIterator.next();
					Target target = queueEntry.getTarget();

					if (target.isResponding() == false) {
						activeQueueIterator.remove();
					}
				}
				// An empty map is turned into null so callers only ever have one "nothing
				// constrained" case.
				if (rawConstrainedQueueList.size() == 0) {
					rawConstrainedQueueList = null;
				}
			}

			return rawConstrainedQueueList;
		}

		private Map getConstrained() {
			// The shallow clone is made under the read lock so the caller can iterate without
			// holding any lock while notifications update the shared map.
			Map returnedList = null;

			queueStatusReadLock.lock();
			try {
				if (constrainedMaxQueues.size() > 0) {
					returnedList = (Map) constrainedMaxQueues.clone();
				}
			} finally {
				queueStatusReadLock.unlock();
			}

			return returnedList;
		}

		/**
		 * Records that the calling queue reached its maximum of constrained objects.
		 * Doesn't log the notification; logging occurs when content can't be queued.
		 * 
		 * @param queue calling queue.
		 * @param queueMapping object referencing a mapping to a target.
		 * @see ConstrainedQueueStatusReceiver#constrainedMaxReached
		 */
		public void constrainedMaxReached(ConstrainedPriorityBlockingQueue queue,
				Object queueMapping) {
			QueueEntryMapping queueTargetMapping = (QueueEntryMapping) queueMapping;

			queueStatusWriteLock.lock();
			try {
				// Keyed by URL string, so repeated notifications from one queue replace the same
				// entry.
				constrainedMaxQueues.put(
						normalizeTarget(queueTargetMapping.getDistributionURL().toString()), queueMapping);
			} finally {
				queueStatusWriteLock.unlock();
			}
		}

		/**
		 * Method indicating that the calling queue has constrained objects removed from it.  This
		 * queue may now be eligible to receive new content objects.
		 * 
		 * @param queue calling queue.
		 * @param queueMapping object tied to the calling queue.
		 */
		public void constrainedNotAtMax(ConstrainedPriorityBlockingQueue queue,
				Object queueMapping) {
			QueueEntryMapping queueTargetMapping = (QueueEntryMapping) queueMapping;

			queueStatusWriteLock.lock();
			try {
				// Removing a URL that is not present is harmless, so an extra "not at max"
				// notification does nothing.
				constrainedMaxQueues.remove(normalizeTarget(queueTargetMapping.getDistributionURL().toString()));
			} finally {
				queueStatusWriteLock.unlock();
			}
		}
	}

	/**
	 * Queue comparator to compare sortable distributable contents.
	 * Orders by priority value, and objects of equal priority by their
	 * incoming content number (FIFO).
	 */
	static class QueueComparator
	implements Comparator {
		/**
		 * Comparison method indicating the relationship between the objects.
		 * 
		 * @param arg1 first object to compare.
		 * @param arg2 second object to compare.
		 * @return -1 if the first object sorts before the second, +1 if it sorts after,
		 * and 0 if the objects are equal.
		 */
		public int compare(Object arg1, Object arg2) {
			// A lower priority value sorts first. Within equal priority, the lower incoming
			// content number sorts first, so older content goes first. Objects that are not
			// SortableDistributableContent throw ClassCastException.
			int priorityValue = 0;
			SortableDistributableContent content1 = (SortableDistributableContent) arg1;
			SortableDistributableContent content2 = (SortableDistributableContent) arg2;

			int content1Priority = content1.getPriority();
			int content2Priority = content2.getPriority();

			if (content1Priority < content2Priority) {
				priorityValue = -1;
			} else if (content1Priority > content2Priority) {
				priorityValue = 1;
			} else {
				//Same priority level.  Sort using age.

				long content1AgeKey = content1.getIncomingContentNumber();
				long content2AgeKey = content2.getIncomingContentNumber();

				// Comparing with < rather than by subtracting avoids overflow on long keys, for
				// example Long.MIN_VALUE against 1.
				if (content1AgeKey < content2AgeKey) {
					priorityValue = -1;
				} else if (content1AgeKey > content2AgeKey) {
					priorityValue = 1;
				} else {
					//Same priority and age.
					priorityValue = 0;
				}
			}

			return priorityValue;
		}
	}
}
