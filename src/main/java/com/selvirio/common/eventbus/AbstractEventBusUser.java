package com.selvirio.common.eventbus;

import com.selvirio.objectbase.AbstractLoggingObject;

/**
 * Base class of objects that post to an event bus and receive its events
 * through their subscriber methods.  Setting the bus registers the object
 * on it, destroy() unregisters it.
 */
public abstract class AbstractEventBusUser extends AbstractLoggingObject {
	private EventBus eventBus;

	/**
	 * The event bus this object posts to and is registered on
	 *
	 * @return the event bus
	 */
	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Sets the event bus and registers this object on it
	 *
	 * @param eventBus the event bus
	 */
	public void setEventBus(EventBus eventBus) {
		// Replacing the bus or setting null does not unregister from the previous one; destroy()
		// only acts on the current bus.
		this.eventBus = eventBus;
		if (eventBus != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Registering on event bus {}", eventBus);
			}
			eventBus.register(this);
		}
	}

	/**
	 * Unregisters this object from its event bus
	 */
	public void destroy() {
		if (eventBus != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Unregistering from event bus {}", eventBus);
			}
			eventBus.unregister(this);
		}
	}
}
