package com.selvirio.common.scheduler;

import com.selvirio.common.eventbus.AbstractEventBusUser;

import org.quartz.Scheduler;

/**
 * Base class of objects that run jobs on a Quartz scheduler handed in by their caller
 */
public abstract class AbstractSchedulerUser extends AbstractEventBusUser {
	private Scheduler scheduler;

	/**
	 * The scheduler the jobs run on
	 *
	 * @return the scheduler
	 */
	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * The scheduler the jobs run on
	 *
	 * @param scheduler the scheduler
	 */
	public void setScheduler(Scheduler scheduler) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Setting scheduler: {}", scheduler);
		}
		this.scheduler = scheduler;
	}
}
