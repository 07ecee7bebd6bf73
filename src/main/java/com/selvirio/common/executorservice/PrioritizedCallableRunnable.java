package com.selvirio.common.executorservice;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps work so it can be identified as prioritized work, by wrapping a {@link Callable} or
 * {@link Runnable} and adding the method {@code compareTo}. Thread pools that use priority queues
 * will then be able to prioritize work.
 */
public class PrioritizedCallableRunnable<V>
	implements Callable<V>, Comparable<PrioritizedCallableRunnable<V>>, Runnable {

	private Callable<V> cDelegate;
	private Integer priority;
	
	private transient Logger log;
	
	public PrioritizedCallableRunnable(Callable<V> delegate, int priority) {
		cDelegate = delegate;
		this.priority = priority;
	}
	
	/**
	 * The Runnable is adapted with Executors.callable, so call() returns null for work built this
	 * way.
	 */
	public PrioritizedCallableRunnable(Runnable rDelegate, int priority) {
		//convert to Callable<V>
		cDelegate = (Callable<V>) Executors.callable(rDelegate);
		
		this.priority = priority;
	}
	
	/**
	 * Logger is created on first use; synchronized so concurrent callers get one instance.
	 */
	protected synchronized Logger getLog() {
		if (log == null) {
			log = LoggerFactory.getLogger(getClass());
		}
		
		return log;
	}
	
	@Override
	public V call() throws Exception {
		return cDelegate.call();
	}

	@Override
	public void run() {
		// Runnable.run cannot throw checked exceptions, so they are wrapped, while unchecked ones
		// pass through unchanged.
		try {
			cDelegate.call();
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}	
	
	@Override
	public int compareTo(PrioritizedCallableRunnable other) {
		// Negated so larger priority values sort first, e.g. priority 5 comes before 1. Equal
		// priorities compare as 0 and keep no submission order.
		return priority.compareTo(other.priority) * -1; //Highest is highest priority
	}
	
}
