/*
 * Implements ExecutorService by forwarding each call to one wrapped executor of type E, which is
 * set after construction through setDelegate rather than passed to a constructor. The submission,
 * invocation and lifecycle methods reach it through getDelegateInner, which fails fast while no
 * delegate is set. Subclasses fix E and can add behaviour around the forwarding. The class holds
 * no task state of its own. Queues, worker threads, futures and shutdown status all belong to the
 * delegate, so every result and status returned is the delegate's.
 */
package com.selvirio.common.executorservice;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractDelegatingExecutorService<E extends ExecutorService>
	extends AbstractLoggingObject
	implements ExecutorService {
	
	/**
	 * Null until setDelegate is called. The setter allows it to be replaced later, after which
	 * calls go to the new executor while the old one keeps any work it already accepted.
	 */
	private E delegate;

	public E getDelegate() {
		return delegate;
	}

	public void setDelegate(E delegate) {
		this.delegate = delegate;
	}

	/*
	 * FacadeExecutor
	 */
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
	 */
	@Override
	public void execute(Runnable command) {
		delegate.execute(command);
	}	
	
	/*
	 * FacadeExecutorService 
	 */
	
	protected E getDelegateInner() {
		// Turns a call made before setDelegate into an IllegalStateException that names the
		// configuration problem, rather than a NullPointerException from inside the forwarded
		// call.
		if (delegate == null) {
			throw new IllegalStateException("Delegate has not be defined");
		}
		return delegate;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#awaitTermination(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
			throws InterruptedException {
		return getDelegateInner().awaitTermination(timeout, unit);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAll(java.util.Collection)
	 */
	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
			throws InterruptedException {
		return getDelegateInner().invokeAll(tasks);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAll(java.util.Collection, long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public <T> List<Future<T>> invokeAll(
			Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		return getDelegateInner().invokeAll(tasks, timeout, unit);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAny(java.util.Collection)
	 */
	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
		return getDelegateInner().invokeAny(tasks);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#invokeAny(java.util.Collection, long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
			long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return getDelegateInner().invokeAny(tasks, timeout, unit);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#isShutdown()
	 */
	@Override
	public boolean isShutdown() {
		return getDelegateInner().isShutdown();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#isTerminated()
	 */
	@Override
	public boolean isTerminated() {
		return getDelegateInner().isTerminated();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdown()
	 */
	@Override
	public void shutdown() {
		// Shuts down the delegate itself, so any other code sharing the same delegate instance
		// loses it as well.
		getDelegateInner().shutdown();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdownNow()
	 */
	@Override
	public List<Runnable> shutdownNow() {
		// The returned list is the delegate's list of tasks that never started, passed back
		// unchanged.
		return getDelegateInner().shutdownNow();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#submit(java.util.concurrent.Callable)
	 */
	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return getDelegateInner().submit(task);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#submit(java.lang.Runnable)
	 */
	@Override
	public Future<?> submit(Runnable task) {
		return getDelegateInner().submit(task);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ExecutorService#submit(java.lang.Runnable, java.lang.Object)
	 */
	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		return getDelegateInner().submit(task, result);
	}	
}
