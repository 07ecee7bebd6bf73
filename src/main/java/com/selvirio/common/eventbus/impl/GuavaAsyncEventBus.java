/*
 * Event bus that routes every post through a priority queue and a single daemon thread, which
 * hands events one at a time to a Guava asynchronous bus that runs subscribers on an executor. A
 * caller posting an event blocks on a monitor guard until the priority queue has room, and also
 * the executor's queue when the executor is a thread pool. It waits at most five rounds of the
 * queue wait, then queues the event anyway. init creates the posting thread, optionally paced by a
 * rate limiter, and destroy stops it; register and unregister go straight to the delegate.
 */
package com.selvirio.common.eventbus.impl;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.google.common.util.concurrent.Monitor;
import com.google.common.util.concurrent.RateLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.selvirio.common.eventbus.AbstractPrioritizedEvent;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.executorservice.PrioritizedCallableRunnable;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuavaAsyncEventBus extends AbstractLoggingObject implements EventBus {

	/**
	 * Number of timed guard waits before a post queues its event without the monitor; with the
	 * default wait this is up to about 10 seconds.
	 */
	private static final int MONITOR_WAIT_COUNT = 5;
	private static final long DEFAULT_QUEUE_WAIT = 2000;

	/**
	 * Only the posting thread takes from this queue, and only prioritizedPost adds to it.
	 */
	private final BlockingQueue<Runnable> prioritizedPostQueue = new PriorityBlockingQueue<Runnable>();

	private final AsyncEventBus delegateEventBus;

	private final Monitor queueMonitor = new Monitor();

	/**
	 * Set only when the executor is a ThreadPoolExecutor; while null, the guard ignores executor
	 * backlog.
	 */
	private BlockingQueue delegateQueue = null;

	private boolean rateLimit = false;

	private float eventsPerSecond;

	private RateLimiter postLimiter;

	private Thread postThread;

	/**
	 * Null means the priority queue has no size limit; otherwise posts wait while it holds this
	 * many events.
	 */
	private Integer maxCapacity;

	/**
	 * The monitor re-checks this guard on each leave. The posting thread always passes, so a post
	 * made on it, such as by a subscriber run there by a caller-runs executor, never waits for
	 * room that only it could free.
	 */
	private final Monitor.Guard queueGuard = new Monitor.Guard(queueMonitor) {
		@Override
		public boolean isSatisfied() {
			return
				Thread.currentThread() == postThread || // allow dispatch thread
				(
					(delegateQueue == null || delegateQueue.remainingCapacity() > 0)
					&& (getMaxCapacity() == null || prioritizedPostQueue.size() < getMaxCapacity()) // allow only up to max capacity events in queue
				);
		}
	};

	private long queueWait = DEFAULT_QUEUE_WAIT;

	public GuavaAsyncEventBus() {
		// When all 10 threads are busy and the 25 queue slots are full, CallerRunsPolicy runs the
		// subscriber on the submitting thread, which is the posting thread.
		this(new ThreadPoolExecutor(
			1,
			10,
			30,
			TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>(25),
			new ThreadFactoryBuilder().setDaemon(true).build(), // like the posting thread, so that an unused bus does not hold the JVM
			new ThreadPoolExecutor.CallerRunsPolicy()
		));
	}

	public GuavaAsyncEventBus(Executor executor) {
		this(GuavaAsyncEventBus.class.getSimpleName(), executor);
	}

	public GuavaAsyncEventBus(ScheduledExecutorServiceFactory executorFactory) {
		this(executorFactory.getScheduledExecutorService());
	}

	public GuavaAsyncEventBus(String name, ScheduledExecutorServiceFactory executorFactory) {
		this(name, executorFactory.getScheduledExecutorService());
	}

	public GuavaAsyncEventBus(String name, Executor executor) {
		delegateEventBus = new AsyncEventBus(executor, new LoggingSubscriberExceptionHandler());

		if (executor instanceof ThreadPoolExecutor) {
			delegateQueue = ((ThreadPoolExecutor)executor).getQueue();
		}

		if (getLog().isTraceEnabled()) {
			getLog().trace("Initialized eventbus, name = " + name + ", executor = " + executor);
		}
	}

	public Integer getMaxCapacity() {
		return maxCapacity;
	}

	public void setMaxCapacity(Integer maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	/**
	 * Call this before posts are delivered, because until then events only pile up in the priority
	 * queue. Set the rate-limit options first, since they are read only here.
	 */
	public void init() {
		if (isRateLimit()) {
			// A rate of zero or less falls back to one permit per processor, so 8 processors give
			// 8 events per second.
			postLimiter = RateLimiter.create(getEventsPerSecond() > 0 ? getEventsPerSecond() : Runtime.getRuntime().availableProcessors());

			if (getLog().isTraceEnabled()) {
				getLog().trace("post limit set to " + (postLimiter != null ? postLimiter.getRate() : "unlimited") + " events/sec");
			}
		}

		postThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						if (postLimiter != null) {
							postLimiter.acquire();
						}

						// Blocks until an event arrives. The runnable posts the event to the
						// delegate bus, which hands its subscribers to the executor.
						prioritizedPostQueue.take().run();

						// the take freed room: entering and leaving the monitor wakes a post waiting for it
						queueMonitor.enter();
						queueMonitor.leave();

					} catch (InterruptedException e) {
						break;
					}
				}

				if (getLog().isTraceEnabled()) {
					getLog().trace("Posting thread interrupted, exiting");
				}
			}
		}, getClass().getSimpleName() + "ProrityPost");

		postThread.setPriority(Thread.MAX_PRIORITY);
		postThread.setDaemon(true);

		if (getLog().isTraceEnabled()) {
			getLog().trace("Starting prioritized posting thread {}", postThread);
		}

		postThread.start();
	}

	public boolean isRateLimit() {
		return rateLimit;
	}

	public void setRateLimit(boolean rateLimit) {
		this.rateLimit = rateLimit;
	}

	public float getEventsPerSecond() {
		return eventsPerSecond;
	}

	public void setEventsPerSecond(float eventsPerSecond) {
		this.eventsPerSecond = eventsPerSecond;
	}

	private void postSuper(Object event) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("post(): " + event);
		}

		delegateEventBus.post(event);
	}

	public long getQueueWait() {
		return queueWait;
	}

	public void setQueueWait(long queueWait) {
		this.queueWait = queueWait;
	}

	private void prioritizedPost(final Object event) {
		// An event that is not an AbstractPrioritizedEvent gets priority 5.
		int priority = event instanceof AbstractPrioritizedEvent ? ((AbstractPrioritizedEvent)event).getPriority() : 5;
		long queueWait = getQueueWait();

		if (getLog().isTraceEnabled()) {
			getLog().trace("Prioritizing event {} posting, priority {}, wait {}", event, priority, queueWait);
		}

		long monitorStartMs = System.currentTimeMillis();

		int waitCount = 0;
		boolean acquiredMonitor = false;
		try {
			do {
				try {
					// Waits up to queueWait ms for the guard. On success the monitor stays held,
					// so the add below happens while the guard's condition still holds; the
					// finally block releases it.
					if (acquiredMonitor = queueMonitor.enterWhen(queueGuard, queueWait, TimeUnit.MILLISECONDS)) {
						break;
					}

					if (getLog().isTraceEnabled()) {
						getLog().trace(
							"Waited {} ms for queue to have free space, post queue size {}, delegate queue size {}, trying again",
							5000, prioritizedPostQueue.size(), delegateQueue != null ? delegateQueue.size() : -1
						);
					}

				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting; the event is still queued,
					// without holding the monitor.
					getLog().warn("Interrupted on monitor wait, continuing");
					Thread.currentThread().interrupt();
					break;
				}
			} while (++waitCount < MONITOR_WAIT_COUNT);

			// Reached only after all five waits timed out, because a successful or interrupted
			// wait breaks before waitCount is incremented.
			if (waitCount >= MONITOR_WAIT_COUNT) {
				getLog().warn("Waited {} attempts, continuing, post queue size {}, delegate queue size {}", MONITOR_WAIT_COUNT, prioritizedPostQueue.size(), delegateQueue != null ? delegateQueue.size() : -1);
			}

			long timeToAcquire = System.currentTimeMillis() - monitorStartMs;
			// Warn level is checked only when the monitor was acquired late. With queueWait 2000,
			// acquiring after 2300 ms logs a warning, but a quick acquire or giving up logs only
			// when trace is enabled.
			if ((acquiredMonitor && timeToAcquire > queueWait) ? getLog().isWarnEnabled() : getLog().isTraceEnabled()) {
				if (timeToAcquire > queueWait) {
					getLog().warn("Took {} ms to acquire queue monitor", System.currentTimeMillis() - monitorStartMs);
				} else {
					getLog().trace("Took {} ms to acquire queue monitor", System.currentTimeMillis() - monitorStartMs);
				}
			}

			// The wrapper pairs the runnable with its priority for the priority queue's ordering.
			prioritizedPostQueue.add(new PrioritizedCallableRunnable(new Runnable() {
				@Override
				public void run() {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Posting event {} to bus", event);
					}
					postSuper(event);
				}
			}, priority));
		} finally {
			// Leaves only if entered; leaving also makes other waiting posts re-check the guard.
			if (acquiredMonitor) {
				queueMonitor.leave();
			}
		}
	}

	@Override
	public void post(Object event) {
		prioritizedPost(event);
	}

	@Override
	public void unregister(Object object) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("unregister(): " + object);
		}

		delegateEventBus.unregister(object);
	}

	@Override
	public void register(Object object) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("register(): " + object);
		}

		delegateEventBus.register(object);
	}

	/**
	 * Interrupting ends the posting loop at its next check or blocking call, and events still
	 * queued are not delivered. Before init this does nothing.
	 */
	public void destroy() {
		if (postThread != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Interrupting post thread");
			}

			postThread.interrupt();
			postThread = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
	}

	/**
	 * Given to the delegate bus; it logs each exception a subscriber throws at error level, with
	 * the subscriber's class and method.
	 */
	private static class LoggingSubscriberExceptionHandler implements SubscriberExceptionHandler {

		private static final Logger log = LoggerFactory.getLogger(LoggingSubscriberExceptionHandler.class);

		@Override
		public void handleException(Throwable exception, SubscriberExceptionContext context) {
			if (log != null && log.isErrorEnabled()) {
				log.error("Exception in event handler " + context.getSubscriber().getClass().getName() + ", method " + context.getSubscriberMethod(), exception);
			}
		}
	}
}
