/*
 * Combines priority submission and delayed or periodic scheduling in one executor type.
 */
package com.selvirio.common.executorservice;

import java.util.concurrent.ScheduledExecutorService;

public interface PriorityScheduledExecutorService 
	extends PriorityExecutorService, ScheduledExecutorService {

}
