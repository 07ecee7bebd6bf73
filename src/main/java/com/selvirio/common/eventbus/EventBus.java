package com.selvirio.common.eventbus;

/**
 * Simple wrapper interface around event bus implementations
 *
 */
public interface EventBus {
	/**
	 * How posted events reach registered objects is left to each implementation.
	 */
	void post(Object event);
	void register(Object object);
	void unregister(Object object);
}
