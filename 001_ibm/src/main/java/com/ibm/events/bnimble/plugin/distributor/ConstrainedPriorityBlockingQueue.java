package com.ibm.events.bnimble.plugin.distributor;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.PriorityBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.helpers.Utils;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Condition;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A PriorityBlockingQueue that may limit the maximum number of objects added to the queue that are of a certain <code>Class</code>.
 */
public class ConstrainedPriorityBlockingQueue implements BlockingQueue {

    private static final long serialVersionUID = 1L;

    /** Number of constrained items in queue. */
    private int constrainedItemsInQueue = 0;

    /** Maximum number of constrained items allowed in queue. */
    private final int maximumConstrainedItems;

    /** The object providing access to queue methods. */
    private final ReentrantLock accessLock;
    /** The Condition object to signal when items have been removed and the queue is no longer full. */
    private final Condition notFull;

    /** Class of objects considered constrained for the queue. */
    private final Class constrainedType;

    /** The PriorityBlockingQueue object used to store the actual data. */
    private final PriorityBlockingQueue queue;

    /** Flags set to prevent notifying the <code>ConstrainedQueueStatusReceiver</code> every time the maximum level is changed. */
    private boolean maxNotified = false;

    /** The ConstrainedQueueStatusReceiver to be notified when the maximum number of constrained items is reached. */
    private ConstrainedQueueStatusReceiver constrainedReceiver = null;
    /** The mapping Object used when reporting status triggers. */
    private Object constrainedMapping = null;

    /** Flags set to prevent notifying the <code>ConstrainedQueueStatusReceiver</code> every time the maximum level is changed. */
    private boolean underConstrainedNotified = true;

    /**
     * Constructor taking the maximum of the constrained items which may be added to the queue, the <code>Class</code> of objects considered to be
     * constrained and a <code>Comparator</code> implementation used to determine the priority of objects in the queue.
     * 
     * @param maximumConstrainedItems The maximum number of constrained items allowed in the queue.
     * @param constrainedType The <code>Class</code> of objects considered to be constrained for the queue.
     * @param comparator The <code>Comparator</code> used in weighing priority of queue objects.
     */
    public ConstrainedPriorityBlockingQueue(int maximumConstrainedItems, Class constrainedType, Comparator comparator) {
        // The backing PriorityBlockingQueue is unbounded, so this capacity is only an initial
        // sizing hint. The limit on constrained items is enforced by this class alone, and
        // non-constrained items are never limited.
        this.queue = new PriorityBlockingQueue(maximumConstrainedItems, comparator);
        // accessLock guards the constrained count and the two notification flags. notFull is
        // created from this lock, so await() releases it and lets removedObject run while a
        // producer waits.
        this.accessLock = new ReentrantLock();
        this.notFull = this.accessLock.newCondition();
        this.maximumConstrainedItems = maximumConstrainedItems;
        this.constrainedType = constrainedType;
    }

    /**
     * Returns the number of constrained items currently in the queue.
     * 
     * @return The number of queue items that are of a <code>Class</code> according to the <code>constrainedType</code> Class object value
     *         specified using the ConstrainedPriorityBlockingQueue constructor.
     */
    public int getNumberOfConstrainedItemsInQueue() {
        // Read without taking accessLock, so the value can already be out of date when the caller
        // uses it.
        return this.constrainedItemsInQueue;
    }

    /**
     * Returns the number of non constrained items currently in the queue.
     * 
     * @return The number of queue items that are not of a <code>Class</code> according to the <code>constrainedType</code> Class object value
     *         specified using the ConstrainedPriorityBlockingQueue constructor.
     */
    public int getNumberOfNonConstrainedItemsInQueue() {
        return this.queue.size() - this.constrainedItemsInQueue;
    }

    /**
     * Called to identify a <code>ConstrainedQueueStatusReceiver</code> that will be notified when the queue is at the maximum number of
     * constrained items and when it is no longer at the maximum. Only a single receiver my be registered. Calling
     * this method with a null <code>ConstrainedQueueStatusReceiver</code> value will unregister any previous constrainedReceiver value.
     * 
     * @param constrainedReceiver The <code>ConstrainedQueueStatusReceiver</code> to be notified when the number of items in the queue crosses
     *            the configured limit.
     * @param mapping The object used by the <code>ConstrainedQueueStatusReceiver</code> to map the event to a specific source.
     */
    public void addConstrainedReceiver(ConstrainedQueueStatusReceiver constrainedReceiver, Object mapping) {
        // Only one receiver and mapping are kept. A later call replaces both, and a null receiver
        // stops notifications because handleNotification checks for null.
        this.constrainedReceiver = constrainedReceiver;
        this.constrainedMapping = mapping;
    }

    /**
     * Adds the specified element to this queue if it is possible to do so immediately without exceeding the maximum number of constrained
     * items, returns false if this would cause the queue to exceed the configured limit.
     * 
     * @param object The object to be added to the queue.
     * @return true if the element was added to this queue, else false.
     */
    public boolean offer(Object object) {
        // Non-constrained objects skip the lock and the count and go straight to the backing
        // queue, which never refuses them.
        if (this.constrainedType.isInstance(object)) {
            ReentrantLock accessLock = this.accessLock;
            accessLock.lock();
            try {
                // The check and the add happen under one lock, so two threads cannot both take the
                // last slot. With a maximum of 5 and 4 queued, one offer succeeds and the other
                // returns false.
                if (this.constrainedItemsInQueue >= this.maximumConstrainedItems) return false;
                addConstrained(object);
            }
            finally {
                accessLock.unlock();
            }
            return true;
        }
        return this.queue.offer(object);
    }

    /**
     * Adds the specified element to the queue regardless of limits being imposed on the number of constrained items that are allowed. This method
     * will always succeed to add an object.
     * 
     * @param object The object to be added.
     */
    public void force(Object object) {

        // This path can push the count past the maximum. With a maximum of 5 and 5 queued, force
        // makes 6, remainingCapacity returns -1, and offer and put refuse or wait until the count
        // drops below 5.
        if (this.constrainedType.isInstance(object)) {
            ReentrantLock accessLock = this.accessLock;
            accessLock.lock();
            try {
                addConstrained(object);
            }
            finally {
                accessLock.unlock();
            }
        } else {
            this.queue.add(object);
        }
    }

    /**
     * Adds the constrained object to the queue without checking limits to the number of objects of a type.
     */
    private final void addConstrained(Object object) {
        // The caller must hold accessLock. removedObject takes the same lock, so a consumer that
        // takes this item at once cannot decrement the count before the increment below.
        this.queue.add(object);
        this.constrainedItemsInQueue++;
        handleNotification();
    }

    /**
     * Examines the current number of constrained items in the queue vs the maximum allowed number and notifies the event listener (if one is
     * provided if the current state needs to be made known).
     */
    private final void handleNotification() {
        // Called after every change to the count. The flags make the two callbacks alternate: one
        // constrainedMaxReached when the count reaches the maximum, then one constrainedNotAtMax
        // on the first drop below it. underConstrainedNotified starts true, so no "not at max" is
        // sent before a "max reached". With a maximum of 3: a count of 3 notifies max reached, 4
        // (via force) sends nothing, and 2 notifies not at max once.
        if (this.constrainedReceiver != null) { // don't do anything if no receiver is registered
            if (this.constrainedItemsInQueue >= this.maximumConstrainedItems) {
                if (!this.maxNotified) { // notify listener once
                    // The receiver runs on the thread that changed the count. On locked paths it
                    // runs while that thread holds accessLock, so a slow receiver holds up every
                    // constrained offer, put and removal.
                    this.constrainedReceiver.constrainedMaxReached(this, this.constrainedMapping);
                    this.maxNotified = true;
                    this.underConstrainedNotified = false;
                }
            } else if (!this.underConstrainedNotified) { // the amount of constrained items is once again below the maximum allowed
                this.constrainedReceiver.constrainedNotAtMax(this, this.constrainedMapping);
                this.underConstrainedNotified = true;
                this.maxNotified = false;
            }
        }
    }

    /**
     * Inserts the specified element into this queue, waiting up to the specified wait time if necessary for space to become available (not exceed
     * the configured limit on the number of constrained items).
     * 
     * @param object The object to be added to the queue.
     * @param timeout The maximum amount of time to wait before the offer request times out.
     * @param timeUnit Defines the unit of time by which the timeout value is measured.
     * @return true if successful; else false.
     */
    public boolean offer(Object object, long timeout, TimeUnit timeUnit) throws InterruptedException {
        if (this.constrainedType.isInstance(object)) {
            ReentrantLock accessLock = this.accessLock;
            accessLock.lockInterruptibly();
            try {
                // The deadline is fixed once, so each wakeup waits only for the time still left
                // rather than restarting the full timeout.
                long nanos = timeUnit.toNanos(timeout);
                long deadline = Utils.nanoTime() + nanos;
                for (;;) {
                    if (this.constrainedItemsInQueue < this.maximumConstrainedItems) {
                        addConstrained(object);
                        return true;
                    }
                    // With a timeout of 0, nanos starts at 0, so this check passes and the loop
                    // awaits 0 ns. The recomputed nanos is then negative, and the next pass
                    // returns false unless a slot opened meanwhile.
                    if (nanos < 0) {
                        return false;
                    }
                    try {
                        this.notFull.await(nanos, TimeUnit.NANOSECONDS);
                        nanos = deadline - Utils.nanoTime();
                    }
                    catch (InterruptedException ie) {
                        // Passes on a signal this thread may have consumed, so another waiting
                        // producer is not left asleep while a slot is free.
                        this.notFull.signal(); // propagate to non-interrupted thread
                        throw ie;
                    }
                }

            }
            finally {
                accessLock.unlock();
            }
        }
        // Non-constrained objects go to the unbounded backing queue, so the timeout never comes
        // into play for them.
        return this.queue.offer(object, timeout, timeUnit);
    }

    /**
     * Inserts the specified element into this queue, waiting if necessary for space to become available (not exceed the configured limit on the
     * number of constrained items).
     * 
     * @param object The object to be added to the queue.
     */
    public void put(Object object) throws InterruptedException {

        if (this.constrainedType.isInstance(object)) {
            ReentrantLock accessLock = this.accessLock;
            accessLock.lockInterruptibly();
            try {
                try {
                    // The condition is rechecked after every wakeup. A signal only means the count
                    // dropped once, and another producer may already have taken that slot.
                    while (this.constrainedItemsInQueue >= this.maximumConstrainedItems)
                        this.notFull.await();
                }
                catch (InterruptedException ie) {
                    this.notFull.signal(); // propagate to non-interrupted thread
                    throw ie;
                }
                addConstrained(object);
            }
            finally {
                accessLock.unlock();
            }
        } else {
            this.queue.put(object);
        }
    }

    /*
     * Called to reduce the number of constrained items when one has been removed.
     */
    private final void removedObject(Object object) {
        // isInstance(null) is false, so a null from a timed-out poll and any non-constrained
        // object leave the count untouched.
        if (this.constrainedType.isInstance(object)) {
            ReentrantLock accessLock = this.accessLock;
            accessLock.lock();
            try {
                // The object has already left the backing queue before this decrement.
                // removedObject never adds anything back.
                this.constrainedItemsInQueue--;
                handleNotification();
                // One item freed one slot, so one waiting producer is woken.
                this.notFull.signal();
            }
            finally {
                accessLock.unlock();
            }
        }
    }

    /**
     * Retrieves and removes the head of this queue, waiting if necessary up to the specified wait time if necessary for an element to become
     * available.
     * 
     * @param time The maximum amount of time to wait before the poll times out.
     * @param timeUnit Defines the unit of time by which the timeout value is measured.
     * 
     * @return The retrieved queue object, or null if the specified waiting time elapses before an element is retrieved
     */
    public Object poll(long time, TimeUnit timeUnit) throws InterruptedException {
        Object ret = this.queue.poll(time, timeUnit);
        removedObject(ret);
        return ret;
    }

    /**
     * Retrieves and removes the head of this queue, waiting if necessary until an element becomes available.
     * 
     * @return The object at the head of the queue.
     */
    public Object take() throws InterruptedException {
        Object object = this.queue.take();
        removedObject(object);
        return object;
    }

    /**
     * Returns the number of additional constrained items that this queue can ideally accept without imposing a limit (the constructor-supplied
     * maximum number of constrained items that are allowed in the queue minus the current number of constrained items in the queue).
     *
     * @return The number of additional items that this queue can accept.
     */
    public int remainingCapacity() {
        // Counts only constrained items, since non-constrained items have no limit. After force
        // this can be negative.
        return this.maximumConstrainedItems - this.constrainedItemsInQueue;
    }

    /**
     * Adds the specified element to this queue, return <code>true</code> if successful, or <i>throws</i> an <code>IllegalStateException</code>
     * if the limit on the number of constrained items would be exceeded.
     * 
     * @param object The object to be added to the queue.
     * 
     * @return true (as specified by Collection.add(Object)).
     * @throws IllegalStateException if this object adheres to a constrained type and the limit on the number of such objects exist in the queue.
     */
    public boolean add(Object object) throws IllegalStateException {
        // Constrained items go through offer so the limit applies. When the queue is full, the
        // exception thrown is IllegalStateException.
        if (this.constrainedType.isInstance(object)) {
            boolean ret = offer(object);
            if (!ret) {
                throw new IllegalStateException();
            } else {
                return true;
            }
        }

        // not a constrained obect
        return this.queue.add(object);
    }

    /**
     * Adds all of the elements in the specified collection to this queue. Attempts to addAll of a queue to itself result an
     * <code>IllegalArgumentException</code> <i>throw</i>.
     * 
     * @param objects The <code>Collection</code> whose elements are to be added to this queue.
     * @return true if this queue changed as a result of the call.
     * 
     * @throws IllegalArgumentException if attempting to add the queue to itself.
     * @throws IllegalStateException if this collection contains more constrained items than the limit allows for the target queue.
     */
    public boolean addAll(Collection objects) throws IllegalArgumentException, IllegalStateException { // attempt to add contents as individual elements
        // Refused up front, because iterating this queue while adding to it would keep feeding it
        // its own elements.
        if (objects == this) throw new IllegalArgumentException("Cannot add queue to itself.");
        // Elements are added one by one. If add throws partway through, the elements already added
        // stay queued. The result is false for an empty collection.
        boolean changed = false;
        for (Iterator objectIterator = objects.iterator(); objectIterator.hasNext();) {
            changed |= add(objectIterator.next());
        }
        return changed;
    }

    /**
     * Drains the backing queue into the given collection and lowers the count by the constrained items drained. The caller must hold accessLock.
     */
    private final int drainCounted(Collection drained) {
        int ret = this.queue.drainTo(drained);
        for (Iterator objectIterator = drained.iterator(); objectIterator.hasNext();) {
            if (this.constrainedType.isInstance(objectIterator.next())) this.constrainedItemsInQueue--;
        }
        return ret;
    }

    /**
     * Removes all available elements from this queue and adds them to the given collection. This operation may be more efficient than repeatedly
     * polling this queue.
     * 
     * @param destinationCollection The collection to drain objects to from this queue.
     * 
     * @return the number of elements transferred
     */
    public int drainTo(Collection destinationCollection) throws NullPointerException, IllegalArgumentException {
        ReentrantLock accessLock = this.accessLock;
        accessLock.lock();
        try {
            // The queue is drained and the count lowered by the constrained items drained under one lock, so no constrained add can
            // land between the two. If a "max reached" was sent before, the handleNotification
            // call below sends "not at max".
            ArrayList drained = new ArrayList();
            int ret = drainCounted(drained);
            destinationCollection.addAll(drained);
            handleNotification(); // notify in case constrained items have dropped below limit
            this.notFull.signalAll();
            return ret;
        }
        finally {
            accessLock.unlock();
        }
    }

    /**
     * drainTo(Collection destinationCollection, int maxElements) is not supported by this implementation. An
     * <code>UnsupportedOperationException</code> will be thrown.
     * 
     * @throws UnsupportedOperationException
     */
    public int drainTo(Collection destinationCollection, int maxElements) {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves and removes the head of this queue, or <code>null</code> if this queue is empty.
     * 
     * @return The object at the head of the queue, or <code>null</code> if the queue is empty.
     */
    public Object poll() {
        // The backing queue holds no nulls, so null here only means the queue is empty.
        Object ret = this.queue.poll();
        if (ret != null) {
            removedObject(ret);
        }

        return ret;
    }

    /**
     * Retrieves and removes the head of this queue.
     * 
     * @return The object at the head of the queue.
     * @throws NoSuchElementException if this queue is empty.
     */
    public Object remove() throws NoSuchElementException {
        // Uses poll rather than the backing remove, so the empty case becomes
        // NoSuchElementException and the count update stays in one place.
        Object ret = this.queue.poll();
        if (ret == null) {
            throw new NoSuchElementException();
        }
        removedObject(ret);
        return ret;
    }

    /**
     * Retrieves, but does not remove, the head of this queue.
     * 
     * @return The object at the head of the queue.
     */
    public Object element() {
        Object ret = this.queue.peek();
        if (ret == null) {
            throw new NoSuchElementException();
        }
        return ret;
    }

    /**
     * Removes all of this queue's elements that are also contained in the specified collection. After this method returns, this queue will contain
     * no elements in common with the specified collection.
     * 
     * @param collection The collection of objects to be removed from this queue.
     * @return true if this queue was changed.
     */
    public boolean removeAll(Collection collection) {
        Iterator it = collection.iterator();
        boolean firstRemoval = false;
        while (it.hasNext()) {
            // Each element of the argument removes at most one matching entry. A value queued
            // twice but listed once in the collection stays queued once.
            boolean removed = remove(it.next());
            if (!firstRemoval && removed) {
                firstRemoval = true;
            }
        }
        return firstRemoval;
    }

    /**
     * Retains only the <code>Object</code>s contained in the specified collection. In other words, removes from this queue all of its elements that
     * are not contained in the specified collection.
     * 
     * @param collection Specifies the objects to be retained by this queue.
     * @return true if this queue changed as a result of the call.
     */
    public boolean retainAll(Collection collection) {
        Iterator it = iterator();
        boolean firstRemoval = false;
        while (it.hasNext()) {
            Object obj = it.next();
            if (!collection.contains(obj)) {
                it.remove();
                // The backing iterator has already removed the element, so only the count and the
                // notifications are updated here.
                removedObject(obj);
                if (!firstRemoval) {
                    firstRemoval = true;
                }
            }
        }
        return firstRemoval;
    }

    /**
     * Removes a single instance of the specified element from this queue, if it is present.
     * 
     * @param object Specifies the object to be removed.
     * @return true if this queue changed as a result of the call.
     */
    public boolean remove(Object object) {
        boolean hasObject = this.queue.remove(object);
        if (hasObject) {
            removedObject(object);
        }
        return hasObject;
    }

    /**
     * Retrieves, but does not remove, the head of this queue, or returns <code>null</code> if this queue is empty.
     * 
     * @return The object at the head of the queue or <code>null</code> if the queue is empty.
     */
    public Object peek() {
        return this.queue.peek();
    }

    /**
     * Returns the number of items in the queue.
     * 
     * @return The number of items in the queue.
     */
    public int size() {
        return this.queue.size();
    }

    /**
     * Returns <code>true</code> if this queue is empty.
     * 
     * @return <code>true</code> if this queue is empty.
     */
    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    /**
     * Returns <tt>true</tt> if this queue contains the specified element. More formally, returns <tt>true</tt> if and only if this queue contains at
     * least one element <code>o</code> such that <code>object.equals(o)</code>.
     * 
     * @param obj element whose presence in this queue is to be tested.
     * @return <tt>true</tt> if this queue contains the specified element.
     */
    public boolean contains(Object obj) {
        return this.queue.contains(obj);
    }

    /**
     * Returns the <code>Iterator</code> of objects registered with the queue.
     * 
     * @return The <code>Iterator</code> of objects registered with the queue.
     */
    public Iterator iterator() {
        return this.queue.iterator();
    }

    /**
     * Returns an array containing all of the elements in this collection. If the collection makes any guarantees as to what order its elements
     * are returned by its iterator, this method must return the elements in the same order. The returned array will be "safe" in that no
     * references to it are maintained by this collection. (In other words, this method must allocate a new array even if this collection is
     * backed by an array). The caller is thus free to modify the returned array.
     * <p>
     * This method acts as bridge between array-based and collection-based APIs.
     * 
     * @return an array containing all of the elements in this collection.
     */
    public Object[] toArray() {
        return this.queue.toArray();
    }

    /**
     * Returns an array containing all of the elements in this collection; the runtime type of the returned array is that of the specified array. If
     * the collection fits in the specified array, it is returned therein. Otherwise, a new array is allocated with the runtime type of the
     * specified array and the size of this collection.
     * <p>
     * If the collection fits in the specified array with room to spare (i.e., the array has more elements than the collection), the element in
     * the array immediately following the end of the collection is set to <tt>null</tt>. This is useful in determining the length of the collection
     * <i>only</i> if the caller knows that the collection does not contain any <tt>null</tt> elements.)
     * <p>
     * If the collection makes any guarantees as to what order its elements are returned by its iterator, this method must return the elements in the
     * same order.
     * 
     * @param toArray The array into which the elements of the queue are to be stored, if it is big enough.
     * @return an array containing the elements of the queue sent to this method.
     */
    public Object[] toArray(Object[] toArray) {
        return this.queue.toArray(toArray);
    }

    /**
     * Returns true if this collection contains all of the elements in the specified collection.
     * 
     * @param collection collection to be checked for containment in this collection.
     * @return <tt>true</tt> if this collection contains all of the elements in the specified collection.
     */
    public boolean containsAll(Collection collection) {
        return this.queue.containsAll(collection);
    }

    /**
     * Removes all items from the queue, leaving it empty.
     */
    public void clear() {
        // The count is lowered by the constrained items drained from the backing queue. If "max reached" had been sent,
        // handleNotification now sends "not at max".
        ReentrantLock accessLock = this.accessLock;
        accessLock.lock();
        try {
            drainCounted(new ArrayList());
            handleNotification();
            this.notFull.signalAll();
        }
        finally {
            accessLock.unlock();
        }
    }
}
