/*
 * Extends the scheduled-executor factory with a getter for Guava's listening variant, whose
 * futures accept completion callbacks.
 */
package com.selvirio.common.executorservice;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;

public interface ListeningScheduledExecutorServiceFactory 
	extends ScheduledExecutorServiceFactory {

public ListeningScheduledExecutorService getListeningScheduledExecutorService();
	
}
