/*
 * Scheduling happens on the single core thread of the ScheduledThreadPoolExecutor superclass.
 * decorateTask wraps every scheduled future, including the periodic purge task, so each run is
 * submitted to the given ExecutorService when it comes due. init() must be called, after any
 * setPurgePeriodSec, to start the periodic purge() that clears cancelled tasks out of the
 * scheduling queue. Shutting this executor down also shuts down the delegate, and shutdownNow
 * returns the unstarted tasks of both.
 */
package com.selvirio.common.executorservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ScheduledExecutorService} that keeps the schedule itself but, when a
 * task is due, submits the run of the task's {@link RunnableScheduledFuture}
 * to the provided {@link ExecutorService}.
 */
public class ExecutorServiceScheduledExecutorServiceDecorator extends ScheduledThreadPoolExecutor implements ScheduledExecutorService {

	//purgePeriodSec is the seconds between explicit purges
	private final ExecutorService esDelegate;
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Read only by init(). A value of zero or less disables the purge, and changing it after
	 * init() has no effect on a purge that is already scheduled.
	 */
	private int purgePeriodSec = 5 * 60; //default of 5 minutes
									
	public ExecutorServiceScheduledExecutorServiceDecorator(
			ExecutorService es) {
		
       super(1); // corePoolSize
        
        esDelegate = es;
    }

	protected ExecutorService getExecutorServiceDelegate() {
		return esDelegate;
	}

	public int getPurgePeriodSec() {
		return purgePeriodSec;
	}

	public void setPurgePeriodSec(int purgePeriodSec) {
		this.purgePeriodSec = purgePeriodSec;
	}
	
	public void init() {
		if (purgePeriodSec > 0) {
			// The initial delay of 0 makes the first purge run immediately, then every
			// purgePeriodSec seconds, which is every 300 seconds by default. Because this task is
			// also decorated, each purge runs on a delegate thread.
			scheduleAtFixedRate(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (getLog().isDebugEnabled()) {
							getLog().debug("Explicit purge()");
						}
						
						purge();
					} catch (Exception e) {
						getLog().warn("Error on purge()", e);	
					}
				}
			}, 0, purgePeriodSec, TimeUnit.SECONDS);			
		}
		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("this = ");
		sb.append(super.toString());
		
		sb.append(", delegate = ");
		sb.append(esDelegate.toString());
		
		return sb.toString();
	}
	
	protected Logger getLog() {
		return log;
	}
	
	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(
			Callable<V> callable, RunnableScheduledFuture<V> task) {
		// The callable or runnable is not kept, since the scheduler's task already wraps it. The
		// delegate is read from the outer field.
		return new DelegatingRunnableScheduledFuture<V>(esDelegate, task);
	}

	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(
			Runnable runnable, RunnableScheduledFuture<V> task) {
		return new DelegatingRunnableScheduledFuture<V>(esDelegate, task);
	}
	
	@Override
	public void shutdown() {
		// the delegate stops taking work, so tasks still delayed are cancelled rather than handed to it later
		setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		esDelegate.shutdown();
		super.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		// The delegate's unstarted work comes first, followed by the scheduler's. The two lists
		// contain different wrapper types: the Runnables created in run() and the scheduled-future
		// wrappers. The null checks tolerate a delegate that returns null.
		List<Runnable> runnables = new ArrayList<Runnable>();
		
		List<Runnable> dRunnables = esDelegate.shutdownNow();
		if (dRunnables != null) {
			runnables.addAll(dRunnables);
		}
		
		dRunnables = super.shutdownNow();
		if (dRunnables != null) {
			runnables.addAll(dRunnables);
		}
		
		return runnables;
	}



	/**
	 * Delegates all work to its delegated task. The run method though
	 * sends the task to the delegated ExecutorService.
	 */
	private class DelegatingRunnableScheduledFuture<V>
		implements RunnableScheduledFuture<V> {

		private final RunnableScheduledFuture<V> delegateTask;
		
		private DelegatingRunnableScheduledFuture(ExecutorService esDelegate, RunnableScheduledFuture<V> delegateTask) {
			this.delegateTask = delegateTask;
		}
		
		@Override
		public boolean isPeriodic() {
			return delegateTask.isPeriodic();
		}

		@Override
		public void run() {
			// Returns immediately, and the real task runs later on a delegate thread. Once the
			// delegate is shut down it can reject this submission, which is why shutdown() first
			// stops delayed tasks from running.
			esDelegate.submit(new Runnable() {

				@Override
				public void run() {
					delegateTask.run();
				}
				
			});
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return delegateTask.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return delegateTask.isCancelled();
		}

		@Override
		public boolean isDone() {
			return delegateTask.isDone();
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			return delegateTask.get();
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException,
				ExecutionException, TimeoutException {
			return delegateTask.get(timeout, unit);
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return delegateTask.getDelay(unit);
		}

		@Override
		public int compareTo(Delayed other) {
			// The scheduler's queue is ordered by the wrapped tasks' delays, because the
			// comparison is delegated to them.
			return delegateTask.compareTo(other);
		}
		
	}
}
