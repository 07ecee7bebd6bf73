/*
 * Declares one source from which callers obtain an ExecutorService.
 */
package com.selvirio.common.executorservice;

import java.util.concurrent.ExecutorService;

public interface ExecutorServiceFactory {

	public ExecutorService getExecutorService();
	
}
