/*
 * Keeps the timing of scheduled tasks on a single-thread ScheduledThreadPoolExecutor but runs them
 * on another ExecutorService when they come due. decorateTask wraps each scheduled future in the
 * inner class. The inner class's run() submits the real future's run to the delegate, and its
 * other Future methods read the real future. The scheduler's thread therefore only dispatches
 * work. Shutdown stops the delegate as well as the scheduler.
 */
package com.selvirio.common.executorservice;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	private ExecutorService esDelegate;
	private Logger log;
	
	/**
	 * Rejects null so that run() and the rest of the class can use the delegate without further
	 * checks. super(1) has already run by then, so the scheduler object is constructed even when
	 * the argument is rejected.
	 */
	public DelegatingScheduledThreadPoolExecutor(ExecutorService esDelegate) {
		super(1); //core pool size
		
		if (esDelegate == null) {
			throw new IllegalArgumentException("Delegate cannot be null");
		}
		
		this.log = LoggerFactory.getLogger(getClass());		
		this.esDelegate = esDelegate;
		
		if (log.isTraceEnabled()) {
			log.trace("Initialized with delegate: " + esDelegate);
		}		
	}

	protected Logger getLog() {
		return log;
	}
	
	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(
			Callable<V> callable, RunnableScheduledFuture<V> delegate) {
				
		if (log.isTraceEnabled()) {
			log.trace("Decorating " + callable + ", " + delegate);
		}
				
		// The wrapper replaces the scheduler's future in its queue, so ordering, cancellation and
		// results all pass through it.
		return new DelegatingRunnableScheduleFuture<V>(callable, delegate);
	}

	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(
			Runnable runnable, RunnableScheduledFuture<V> delegate) {
				
		if (log.isTraceEnabled()) {
			log.trace("Decorating " + runnable + ", " + delegate);
		}
				
		return new DelegatingRunnableScheduleFuture<V>(runnable, delegate);
	}
	
	@Override
	public void shutdown() {
		// the delegate stops taking work, so tasks still delayed are cancelled rather than handed to it later
		setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		if (esDelegate != null) {
			esDelegate.shutdown();
		}
		
		super.shutdown();
	}

	private class DelegatingRunnableScheduleFuture<V> 
		implements RunnableScheduledFuture<V> {

		private RunnableScheduledFuture<?> rsfDelegate;
		
		@SuppressWarnings("unused")
		private DelegatingRunnableScheduleFuture(Callable<V> callable, RunnableScheduledFuture<V> delegate) {
			rsfDelegate = delegate;
		}
		
		private DelegatingRunnableScheduleFuture(Runnable runnable, RunnableScheduledFuture<?> delegate) {
			rsfDelegate = delegate; 
		}
		
		@Override
		public boolean isPeriodic() {
			return rsfDelegate.isPeriodic();
		}

		/**
		 * Returns as soon as the work is submitted, freeing the scheduler thread. The real task
		 * then runs on a delegate thread, and for a periodic task the wrapped future's run also
		 * queues its next execution.
		 */
		@Override
		public void run() {
			
			if (log.isTraceEnabled()) {
				log.trace("Running " + rsfDelegate + " on delegate " + esDelegate);
			}
			
			esDelegate.submit(new Runnable() {

				@Override
				public void run() {
					rsfDelegate.run();
				}
				
			});
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return rsfDelegate.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return rsfDelegate.isCancelled();
		}

		@Override
		public boolean isDone() {
			return rsfDelegate.isDone();
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			// Unchecked cast, because the field is declared with a wildcard type and not with V.
			return (V)rsfDelegate.get();
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException,
				ExecutionException, TimeoutException {
			return (V)rsfDelegate.get(timeout, unit);
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return rsfDelegate.getDelay(unit);
		}

		@Override
		public int compareTo(Delayed other) {
			// The scheduler's delay queue orders entries by the wrapped futures' delays, because
			// the comparison is delegated to them.
			return rsfDelegate.compareTo(other);
		}
		
	} 	
	
}
