package com.ibm.events.bnimble.plugin.endpoint;

import com.ibm.events.bnimble.common.QueueAccess;

import edu.emory.mathcs.backport.java.util.PriorityQueue;
import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.helpers.Utils;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Condition;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Ordered queue class that provides ordering support
 */
public class OrderedQueue implements BlockingQueue, QueueAccess {
	/**
	 * Queue object to handle ordering of objects before removal.
	 */
	private final Queue queue;
	/**
	 * Next number to be taken (an element is retrieved only if its number is
	 * not above this number).
	 */
	private long nextNumber = 0;
	/**
	 * Lowest number in the queue, regardless of what it is. Used to signal
	 * listening threads if there is change.
	 */
	private long lowestNumber = Long.MAX_VALUE;
	/**
	 * Lock used for all public operations
	 */
	final ReentrantLock lock;

	/**
	 * Condition to signal the waiting thread about new lowest object in the
	 * queue.
	 */
	final Condition newLowest;

	/**
	 * Condition to signal a waiting thread that it is safe to remove it for
	 * consumption.
	 */
	final Condition removeNow;

	/**
	 * Condition that is used to signal any thread waiting for elements to be
	 * inserted into an empty (or zero insertions) queue.
	 */
	final Condition notEmpty;
	
	/**
	 * Boolean that is set when an object is inserted.  Resets on each retrieval
	 * request. This is used to allow insertion to the class to signal any 
	 * monitoring object that a new object is available in the queue. 
	 */
	private boolean inserted = false;
	
	/**
	 * Boolean that is set when an object is removed from the queue.  Resets 
	 * on each retrieval request.  This is used to allow the removal from the 
	 * queue to signal any monitoring object that an object is out of the 
	 * queue. 
	 */
	private boolean removed = false;
	
	/**
	 * Constructor that creates all needed objects for the class to function 
	 * properly.
	 */
	public OrderedQueue() { 
		// 101 is only the initial capacity. The queue grows without bound and orders its head with
		// NumberedElementComparator.
		queue = new PriorityQueue(101, new NumberedElementComparator());
		lock = new ReentrantLock();
		newLowest = lock.newCondition();
		removeNow = lock.newCondition();
		notEmpty = lock.newCondition();
	}

	/**
	 * Inserts the specified element into this priority queue.
	 */
	private final void processAddition(Object queueElement) {
		/*
		 * This method is called from many other methods, even though their
		 * interface calls differ. Therefore, we can have one method that we can
		 * use from every other method, but in the end, it does the same thing.
		 */
		NumberedElement element = (NumberedElement) queueElement;
		// The cast fails with ClassCastException for anything that is not a NumberedElement, and
		// the number is read before the lock is taken.
		long number = element.getNumber();
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			queue.offer(element);
		
			/* Done always */
			notEmpty.signal();

			/*
			 * If the current insertion is at the tail, then signal both the
			 * new lowest and the removal conditions.
			 */
			if(number == Long.MAX_VALUE) {
				newLowest.signal();
				removeNow.signal();
				
			} else {
				if (number <= lowestNumber) {
					lowestNumber = number;
					/*
					 * Someone might be listening for new number. Signal that
					 * there is someone with a lower number
					 */
					newLowest.signal();
				}
				
				// Only an insertion at or below nextNumber can let a removal proceed, so other
				// insertions do not wake removeNow waiters.
				if ((number <= nextNumber)) {
					/*
					 * Another thread cares if the conditions are right.
					 */
					removeNow.signal();
				}
			}
			inserted = true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Inserts the specified element into this priority queue.
	 * 
	 * @return <tt>true</tt>
	 */
	public boolean offer(Object queueElement) {
		processAddition(queueElement);
		return true;
	}

	/**
	 * The queue never fills, so the timeout is ignored and the call never blocks.
	 */
	public boolean offer(Object queueElement, long timeout, TimeUnit unit)
			throws InterruptedException {
		/* Since our queue never gets full, do not wait. */
		processAddition(queueElement);
		return true;
	}

	/**
	 * Retrieves and removes the head of this queue, waiting if necessary until
	 * an element becomes available.
	 * 
	 * @return the head of this queue, or null if the timeout elapses
	 * @throws InterruptedException
	 *             if interrupted while waiting for an element as part of
	 *             {@link Condition#await(long, TimeUnit)} is interrupted.
	 */
	public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		/*
		 * With each successive retry, the remaining wait time becomes shorter.
		 */
		lock.lockInterruptibly();
		try {
			// The deadline is fixed once, so each retry waits only for the time left, not the full
			// timeout again.
			final long deadline = Utils.nanoTime() + nanos;

			while (true) {
				final NumberedElement peekElement = (NumberedElement) queue
						.peek();
				if (peekElement != null) {
					long number = peekElement.getNumber();
					/*
					 * if peekNumber is <= nextNumber, then we are guaranteed
					 * that no one else will be able to take and object with a
					 * lower number.
					 */
					if (number <= nextNumber) {
						queue.remove();
						removedObject(peekElement);
						return peekElement;
					}
				}
				
				/*
				 * At this point, we can assume
				 * (a) an empty queue
				 * or
				 * (b) Someone else holds the lowest value (not peekNumber)
				 * 
				 * For both, we want to wait until a new value is inserted, a
				 * value has been removed or something timeout.
				 */
				if (nanos <= 0)
					return null;

				try {
					removeNow.await(nanos, TimeUnit.NANOSECONDS);
					nanos = deadline - Utils.nanoTime();
				} catch (InterruptedException ie) {
					/*
					 * Pass the signal on to another waiting thread.
					 */
					notEmpty.signal();
					throw ie;
				}

			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Retrieves and removes the head of this queue, waiting for it to become
	 * next in order. If no new lowest element arrives within the timeout, the
	 * head is taken regardless of its number.
	 */
	public Object take(long timeout, TimeUnit timeUnit) throws InterruptedException {
		final ReentrantLock lock = this.lock;
		// Unlike take(), this acquires the lock without responding to interruption. Only the
		// awaits below can throw InterruptedException.
		lock.lock();
		try {

			while (true) {
				/*
				 * If the queue is empty, then we will get null from the queue.
				 * 
				 * Start by waiting for the queue to be not empty. This covers
				 * the empty queue condition. Any insertion
				 * will *expand* the queue and will be readable
				 */
				final NumberedElement thisElement = (NumberedElement) queue
						.peek();
				if (thisElement != null) {
					long number = thisElement.getNumber();
					// Long.MAX_VALUE marks an element with no number. It is handed out as soon as
					// it reaches the head and does not hold up ordered elements.
					if(number <= nextNumber || number == Long.MAX_VALUE) {
						queue.remove();
						removedObject(thisElement);
						return thisElement;
					} 
					/*
					 * Wait until a new element arrives in order to see if the number arriving 
					 * is lower than for the current head of the queue.
					 */
					try { 
						boolean timeoutValue = newLowest.await(timeout, timeUnit);
						// await returned false, so no new lowest arrived within the timeout. Take
						// the head whatever its number; removedObject then moves nextNumber past
						// it. The timeout starts over on each pass through the loop.
						if(!timeoutValue) {
							final NumberedElement result = (NumberedElement) queue.poll();
							if(result != null) {
								removedObject(result);
								return result;
							}
						}
						
					} catch (InterruptedException ie) {
						/*
						 * Pass the signal on to another waiting thread.
						 */
						notEmpty.signal();
						throw ie;
					}
				
					
				} else {
					// An empty queue waits for an insertion with no timeout, even though this
					// method takes one.
					notEmpty.await();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#take()
	 */
	public Object take() throws InterruptedException {
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {

			while (true) {
				/*
				 * If the queue is empty, then we will get null from the queue.
				 * 
				 * Start by waiting for the queue to be not empty. This covers
				 * the empty queue condition. Any insertion
				 * will *expand* the queue and will be readable
				 */
				try {
					final NumberedElement thisElement = (NumberedElement) queue
							.peek();
					// Empty queue: wait for any insertion, then re-check the head from the top of
					// the loop.
					if (thisElement == null) {
						notEmpty.await();
						continue;
					}
					long number = thisElement.getNumber();
					if (number <= nextNumber || number == Long.MAX_VALUE) {
						/*
						 * If the next retrieved object is the "no number available" or "immediately next", then it can be retrieved.
						 */
						queue.remove();
						removedObject(thisElement);
						return thisElement;
					} else {
						/* Calling this will release the lock. */
						removeNow.await();
					}
				} catch (InterruptedException ie) {
					/*
					 * Pass the signal on to another waiting thread.
					 */
					notEmpty.signal();
					throw ie;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#put(java.lang.Object)
	 */
	public void put(Object queueElement) throws InterruptedException {
		processAddition(queueElement);
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#remainingCapacity()
	 */
	public int remainingCapacity() {
		// We can never be full, so return integer max
		return Integer.MAX_VALUE;
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#add(java.lang.Object)
	 */
	public boolean add(Object queueElement) {
		processAddition(queueElement);
		return true;
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#drainTo(java.util.Collection)
	 */
	public int drainTo(Collection collection) {
		if (collection == null)
			throw new NullPointerException();
		if (collection == this)
			throw new IllegalArgumentException();
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int n = 0;
			Object element;
			// Removes every element in head order without checking nextNumber.
			while ((element = queue.poll()) != null) {
				collection.add(element);
				++n;
			}
			return n;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#drainTo(java.util.Collection,
	 *      int)
	 */
	public int drainTo(Collection collection, int maxElements) {
		if (collection == null)
			throw new NullPointerException();
		if (collection == this)
			throw new IllegalArgumentException();
		if (maxElements <= 0)
			return 0;
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int n = 0;
			Object element;
			// Stops at maxElements or when the queue is empty, whichever comes first.
			while (n < maxElements && (element = queue.poll()) != null) {
				collection.add(element);
				++n;
			}
			return n;
		} finally {
			lock.unlock();
		}
	}

	public Object poll() {
		Object result = null;
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			if (!queue.isEmpty()) {
				// Tests the head's number, which stays correct even after the queue is drained
				// or cleared.
				if (((NumberedElement) queue.peek()).getNumber() <= nextNumber) {
					result = queue.remove();
					NumberedElement resultElement = (NumberedElement) result;
					removedObject(resultElement);
				}
			}
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * Must run with the lock held and after the element has left the queue, so that peek sees the
	 * new head. That head becomes lowestNumber, or Long.MAX_VALUE when the queue is empty.
	 */
	private void removedObject(NumberedElement element) {
		removed = true;
		NumberedElement nextElement = (NumberedElement) queue.peek();
		long objectNumber = element.getNumber();
		if(nextElement == null) {
			lowestNumber = Long.MAX_VALUE;
		} else {
			lowestNumber = nextElement.getNumber();
			// The new head is already eligible, so wake one thread blocked in take() or
			// poll(timeout) instead of leaving it waiting.
			if(lowestNumber <= nextNumber) {
				removeNow.signal();
			}
		} 
		// nextNumber only moves forward. Removing element 5 while nextNumber is 3 sets it to 6, so
		// 3 and 4 still qualify later. Removing 1 while it is 3 leaves it at 3. A Long.MAX_VALUE
		// element never moves it.
		if( objectNumber >= nextNumber && objectNumber != Long.MAX_VALUE) {
			/*
			 * Only set next number to the next if we are currently at or above it.
			 */
			nextNumber = objectNumber + 1;
		}
	}

	
	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#remove()
	 */
	public Object remove() {
		Object result = poll();
		if (result == null) {
			throw new NoSuchElementException();
		} else {
			return result;
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#peek()
	 */
	public Object peek() {
		Object result = null;
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			if (!queue.isEmpty()) {
				if (((NumberedElement) queue.peek()).getNumber() <= nextNumber) {
					result = queue.peek();
				}
			}
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#element()
	 */
	public Object element() {
		Object result = peek();
		if (result == null) {
			throw new NoSuchElementException();
		} else {
			return result;
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#size()
	 */
	public int size() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#isEmpty()
	 */
	public boolean isEmpty() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#contains(java.lang.Object)
	 */
	public boolean contains(Object o) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.contains(o);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @see edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue#toArray()
	 */
	public Object[] toArray() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.toArray();
		} finally {
			lock.unlock();
		}
	}

	public Object[] toArray(Object[] a) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.toArray(a);
		} finally {
			lock.unlock();
		}
	}

	public boolean remove(Object o) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.remove(o);
		} finally {
			lock.unlock();
		}
	}

	public boolean containsAll(Collection c) {
		boolean retVal = true;
		Iterator i = c.iterator();
		// Each contains call locks on its own, so the result is not one atomic snapshot. An empty
		// collection gives true, and the loop stops at the first missing element.
		while (i.hasNext() && (retVal == true)) {
			if (contains(i.next()) == false) {
				retVal = false;
			}
		}
		return retVal;
	}

	public boolean addAll(Collection c) {
		Iterator<?> i = c.iterator();
		while(i.hasNext()) {
			// Each element is added under its own lock acquisition. Other threads may interleave
			// between additions.
			this.processAddition(i.next());
		}
		return true;
	}

	public boolean removeAll(Collection c) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.removeAll(c);
		} finally {
			lock.unlock();
		}
	}

	public boolean retainAll(Collection c) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.retainAll(c);
		} finally {
			lock.unlock();
		}
	}

	public void clear() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			queue.clear();
		} finally {
			lock.unlock();
		}
	}

	public Iterator iterator() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// The PriorityQueue iterator does not visit elements in priority order. Only next and
			// remove take the lock.
			return new Itr(queue.iterator());
		} finally {
			lock.unlock();
		}
	}

	private class Itr implements Iterator {
		private final Iterator iter;

		Itr(Iterator i) {
			this.iter = i;
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		public Object next() {
			final ReentrantLock lock = OrderedQueue.this.lock;
			lock.lock();
			try {
				return iter.next();
			} finally {
				lock.unlock();
			}
		}

		public void remove() {
			final ReentrantLock lock = OrderedQueue.this.lock;
			lock.lock();
			try {
				iter.remove();
			} finally {
				lock.unlock();
			}
		}

	}
	public boolean getAndResetInsertion() {
		boolean valueBeforechange = false;
		lock.lock();
		try {
			// Reading and clearing under one lock means an insertion flagged between the two steps
			// cannot be lost.
			valueBeforechange = this.inserted;
			this.inserted = false;
		} finally {
			lock.unlock();
		}
		return valueBeforechange;
	}
	public boolean getAndResetRemoval() {
		boolean valueBeforechange = false;
		lock.lock();
		try {
			// Same read-and-clear pattern as getAndResetInsertion, for removals.
			valueBeforechange = this.removed;
			this.removed = false;
		} finally {
			lock.unlock();
		}
		return valueBeforechange;
	}
}
