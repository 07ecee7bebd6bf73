package com.selvirio.common.executorservice;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Combines the scheduling decorator with priority submission. The constructor accepts only a
 * PriorityExecutorService and the superclass field is final, so the cast in
 * getPriorityExecutorServiceDelegate cannot fail. Each priority overload forwards straight to the
 * delegate with no delay. Scheduled tasks still reach the delegate through the superclass's plain
 * submit, without a priority.
 */
public class PriorityExecutorServiceScheduledExecutorServiceDecorator 
	extends ExecutorServiceScheduledExecutorServiceDecorator 
	implements PriorityScheduledExecutorService {

	
	public PriorityExecutorServiceScheduledExecutorServiceDecorator(
			PriorityExecutorService es) {
		super(es);
	}


	protected PriorityExecutorService getPriorityExecutorServiceDelegate() {
		return (PriorityExecutorService)getExecutorServiceDelegate();
	}

	@Override
	public void execute(Runnable command, int priority) {
		getPriorityExecutorServiceDelegate().execute(command, priority);
	}

	@Override
	public <T> Future<T> submit(Callable<T> task, int priority) {
		return getPriorityExecutorServiceDelegate().submit(task, priority);
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result, int priority) {
		return getPriorityExecutorServiceDelegate().submit(task, result, priority);
	}

	@Override
	public Future<?> submit(Runnable task, int priority) {
		return getPriorityExecutorServiceDelegate().submit(task, priority);
	}



	
}
