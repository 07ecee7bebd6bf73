/*
 * Event carrying a source and an int priority that the bus reads when queueing it; the
 * one-argument constructor sets -1.
 */
package com.selvirio.common.eventbus;

import java.util.EventObject;

public class AbstractPrioritizedEvent extends EventObject {

	private int priority;

	public AbstractPrioritizedEvent(Object source) {
		this(source, -1);
	}

	public AbstractPrioritizedEvent(Object source, int priority) {
		super(source);

		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
