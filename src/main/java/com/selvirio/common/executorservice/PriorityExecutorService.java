/*
 * Adds priority-taking overloads of execute and submit to ExecutorService. How priority values are
 * ordered is left to each implementation.
 */
package com.selvirio.common.executorservice;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public interface PriorityExecutorService 
	extends ExecutorService {
	
	void execute(Runnable command, int priority);
	
    <T> Future<T> submit(Callable<T> task, int priority);

    <T> Future<T> submit(Runnable task, T result, int priority);
    Future<?> submit(Runnable task, int priority);
    
}
