/*
 * Puts an upper bound on PriorityBlockingQueue, which is otherwise unbounded. A Guava Monitor
 * serialises the size-changing operations, and its guard is satisfied only while size() <
 * maxCapacity, so a capacity check and the insert that follows it happen together. put and the
 * timed offer wait on that guard for room. The untimed offer returns false when the queue is full,
 * and add and addAll throw. take and the timed poll wait outside the monitor, then enter and leave
 * it so that the Monitor re-evaluates its guard and wakes a waiting put. Elements still come out
 * in the underlying priority order, either natural order or the supplied comparator.
 */
package com.selvirio.common.executorservice;

import com.google.common.util.concurrent.Monitor;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoundedPriorityBlockingQueue<E> extends PriorityBlockingQueue<E> {

	/**
	 * Not validated. With zero or less the guard is never satisfied, so the untimed offer always
	 * returns false and put blocks until it is interrupted.
	 */
	private final int maxCapacity;
	private final Monitor monitor = new Monitor();
	/**
	 * The Monitor evaluates this guard only when a thread enters or leaves it. A size change made
	 * outside the monitor, such as the super.take() in take(), goes unseen until some thread
	 * enters and leaves.
	 */
	private final Monitor.Guard atCapacityGuard = new Monitor.Guard(monitor) {
		@Override
		public boolean isSatisfied() {
			return size() < maxCapacity;
		}
	};
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * initialCapacity in the other constructors only sizes the heap's starting array and has no
	 * relation to maxCapacity.
	 */
	public BoundedPriorityBlockingQueue(int maxCapacity) {
		super();
		this.maxCapacity = maxCapacity;
		
		if (log.isTraceEnabled()) {
			log.trace("Max capacity: " + maxCapacity);
		}
	}

	public BoundedPriorityBlockingQueue(int maxCapacity, int initialCapacity) {
		super(initialCapacity);
		this.maxCapacity = maxCapacity;
		
		if (log.isTraceEnabled()) {
			log.trace("Max capacity: " + maxCapacity);
		}
	}

	public BoundedPriorityBlockingQueue(int maxCapacity, int initialCapacity,
			Comparator<? super E> comparator) {
		super(initialCapacity, comparator);
		this.maxCapacity = maxCapacity;
		
		if (log.isTraceEnabled()) {
			log.trace("Max capacity: " + maxCapacity);
		}
	}

	/**
	 * No check against maxCapacity is made for the elements of c. A larger collection leaves the
	 * queue above its bound, so offers fail until enough elements are removed.
	 */
	public BoundedPriorityBlockingQueue(int maxCapacity, Collection<? extends E> c) {
		super(c);
		this.maxCapacity = maxCapacity;
		
		if (log.isTraceEnabled()) {
			log.trace("Max capacity: " + maxCapacity);
		}
	}
	
	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) {
		// only leave the monitor if it was actually entered before the timeout
		boolean entered = false;
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, offer({}, {}, {})", size(), e, timeout, unit);
			}
			
			// Returns false on timeout without occupying the monitor, which is why the finally
			// block checks entered before leaving.
			entered = monitor.enterWhen(atCapacityGuard, timeout, unit);
			
			// This calls this class's untimed offer, which re-enters the reentrant Monitor and
			// checks capacity again. For example, with maxCapacity 2 and size 1 the guard passes
			// and the element is added, bringing size to 2.
			return entered && offer(e);
		} catch (InterruptedException interrupted) {
			// Interruption is reported as an unchecked IllegalStateException, so callers of this
			// offer never see InterruptedException.
			throw new IllegalStateException("Interrupted on offer()", interrupted);
		} finally {
			if (entered) {
				monitor.leave();
			}
		}
	}

	@Override
	public void clear() {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, clear()", size());
			}
			monitor.enter();
			
			super.clear();
		} finally {
			monitor.leave();
		}
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, drainTo({}, {})", size(), c, maxElements);
			}
			monitor.enter();
			
			return super.drainTo(c, maxElements);
		} finally {
			monitor.leave();
		}
	}

	@Override
	public int drainTo(Collection<? super E> c) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, drainTo({}, {})", size(), c);
			}
			monitor.enter();
			
			return super.drainTo(c);
		} finally {
			monitor.leave();
		}
	}

	@Override
	public boolean remove(Object object) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, remove({})", size(), object);
			}
			monitor.enter();
			
			return super.remove(object);
		} finally {
			monitor.leave();
		}
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns null on timeout. The finally block runs on timeout and on interruption alike.
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, poll({}, {})", size(), timeout, unit );
			}
			// wait outside the monitor, so that offers are not blocked behind an idle consumer
			return super.poll(timeout, unit);
		} finally {
			// entering and leaving the monitor wakes a put() waiting for the capacity freed
			monitor.enter();
			monitor.leave();
		}
	}

	@Override
	public E take() throws InterruptedException {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, take()", size());
			}
			// wait outside the monitor, so that offers are not blocked behind an idle consumer
			return super.take();
		} finally {
			// entering and leaving the monitor wakes a put() waiting for the capacity freed
			monitor.enter();
			monitor.leave();
		}
	}

	@Override
	public E poll() {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, poll()", size());
			}
			// Here the removal happens inside the monitor, so the leave() in the finally block
			// signals any put waiting for room directly.
			monitor.enter();
			
			return super.poll();
		} finally {
			monitor.leave();
		}
	}

	@Override
	public void put(E e) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, put({})", size(), e);
			}
			// Blocks with no time limit until size() < maxCapacity.
			monitor.enterWhen(atCapacityGuard);
			
			super.put(e);
		} catch (InterruptedException interrupted) {
			throw new IllegalStateException("Interrupted on put()", interrupted);
		} finally {
			// an interrupted wait never entered the monitor
			if (monitor.isOccupiedByCurrentThread()) {
				monitor.leave();
			}
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, addAll({})", size(), c);
			}
			monitor.enter();
			
			// The whole batch is checked up front, so nothing is added when it would overflow. For
			// example, with size 3, c.size() 4 and maxCapacity 6, the total of 7 exceeds 6 and the
			// method throws before any element is inserted.
			if (size() + c.size() > maxCapacity) {
				throw new IllegalStateException("Capacity would be exceeded");
			}
			
			return super.addAll(c);
		} finally {
			monitor.leave();
		}
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, retainAll({})", size(), collection);
			}
			monitor.enter();
			
			return super.retainAll(collection);
		} finally {
			monitor.leave();
		}
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, removeAll({})", size(), collection);
			}
			monitor.enter();
			
			return super.removeAll(collection);
		} finally {
			monitor.leave();
		}
	}

	@Override
	public boolean offer(E e) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, offer({})", size(), e);
			}
			monitor.enter();
			
			// A full queue makes this return false at once instead of waiting. The timed offer and
			// put are the variants that wait.
			if (size() < maxCapacity) {
				return super.offer(e);
			} else {
				return false;
			}
		} finally {
			monitor.leave();
		}
	}

	@Override
	public boolean add(E element) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, add({})", size(), element);
			}
			monitor.enter();
			
			// Follows the BlockingQueue rule that add on a full bounded queue throws
			// IllegalStateException rather than returning false.
			if (size() >= maxCapacity) {
				throw new IllegalStateException("Queue is full");
			}
						
			return super.add(element);
		} finally {
			monitor.leave();
		}
	}



	@Override
	public int remainingCapacity() {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, remainingCapcity()}", size());
			}
			monitor.enter();
			
			// For example, maxCapacity 10 with 4 queued gives 6. The result goes negative if the
			// queue was seeded above its bound through the collection constructor.
			return maxCapacity - size();
		} finally {
			monitor.leave();
		}
	}

	@Override
	public E element() {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, element()", size());
			}
			monitor.enter();
			
			return super.element();
		} finally {
			monitor.leave();
		}
	}

	@Override
	public E remove() {
		try {
			if (log.isTraceEnabled()) {
				log.trace("size {}, remove()", size());
			}
			monitor.enter();
			
			// Removing inside the monitor means leaving it can wake a put waiting for room. On an
			// empty queue this throws NoSuchElementException.
			return super.remove();
		} finally {
			monitor.leave();
		}
	}
	
}
