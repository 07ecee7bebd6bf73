/*
 * Extends ExecutorServiceFactory with a getter for an executor that can also run delayed and
 * periodic tasks.
 */
package com.selvirio.common.executorservice;

import java.util.concurrent.ScheduledExecutorService;

public interface ScheduledExecutorServiceFactory 
	extends ExecutorServiceFactory {

	public ScheduledExecutorService getScheduledExecutorService();
	
}
