package com.selvirio.common.fam;

import com.selvirio.common.scheduler.AbstractSchedulerUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * General file monitor implementation.  Primarily delegates to the specific implementation for all details
 * 
 *
 * @param <T> implementation details of this particular file monitor (whether it be FAO, KEYS or .... )
 */
public abstract class AbstractFileMonitorImpl<T> extends AbstractSchedulerUser {


	/**
	 * List of registered observers
	 */
	private final Collection<T> registeredObservers = new ArrayList<T>();
	
	/**
	 * Amount of time (ms) to wait between polls for file changes
	 */
	private long pollTimeMs;
	
	/**
	 * @return the pollTimeMs
	 */
	public long getPollTimeMs() {
		return pollTimeMs;
	}

	/**
	 * @param pollTimeMs the pollTimeMs to set
	 */
	public void setPollTimeMs(long pollTimeMs) {
		this.pollTimeMs = pollTimeMs;
	}

	/**
	 * @param unregister true, the observers are going to be unregistered, otherwise they will be
	 * registered
	 */
	private void registerObservers(boolean unregister) {
		// The lock is held for the whole pass, so addObserver cannot change the list mid-iteration
		// and cause a ConcurrentModificationException.
		synchronized (getRegisteredObservers()) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("{} {} observers", unregister ? "Unregistering" : "Registering", registeredObservers.size());
			}
			
			for (Iterator<T> faoIt = getRegisteredObservers().iterator(); faoIt.hasNext();) {
				if (unregister) {
					unregisterObserver(faoIt.next());
				}
				else {
					registerObserver(faoIt.next());
				}
			}
		}		
	}

	/**
	 * Hook for subclasses to start monitoring with the given observer
	 * 
	 * @param observer the observer
	 */
	protected void registerObserver(T observer) {
	}

	/**
	 * Hook for subclasses to stop monitoring with the given observer
	 * 
	 * @param observer the observer
	 */
	protected void unregisterObserver(T observer) {
	}

	/**
	 * Hook for subclasses to add the given observer to their monitoring
	 * 
	 * @param observer the observer
	 */
	protected void addObserverImpl(T observer) {
	}

	/**
	 * Adds an observer to the set monitored in the application.
	 * 
	 * @param observer the observer to add to the existing set being monitored
	 */
	protected final void addObserver(T observer) {
		// The subclass hook runs first and outside the lock, so the observer is not yet visible to
		// registerObservers. Duplicates are not rejected: adding an observer twice stores it
		// twice, and destroy then unregisters it twice.
		addObserverImpl(observer);
		
		synchronized (registeredObservers) {
			registeredObservers.add(observer);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// Unregisters every stored observer after the scheduler side is torn down, but does not
		// clear the list, so the observers stay in the collection.
		registerObservers(true);
		destroyImpl();
	}
	
	/**
	 * Any extra destruction
	 */
	protected void destroyImpl() {		
	}
	
	/**
	 * @return the registeredObservers
	 */
	protected Collection<T> getRegisteredObservers() {
		return registeredObservers;
	}

	protected void onSetScheduledExecutorServiceFactory() {
	}
	
	/**
	 * Fires the event
	 * 
	 * @param file the file that changed
	 * @param change what happened to the file
	 * @param target the object that requested monitoring of the file
	 */
	protected void fireEvent(File file, FileEvent.Change change, Object target) {
		// With no event bus set, the change is dropped without any notice.
		if (getEventBus() != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Firing event for file {}, change {}", file, change);
			}
			getEventBus().post(new FileEvent(this, file, change, target));
		}
	}

	/**
	 * Configure data and objects specific to this implementation
	 * 
	 * @throws Exception anything undesirable whatsoever
	 */
	protected void initImpl() throws Exception {
	}

	public final void init() throws Exception {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Initializing {}, poll time {} ms", getClass().getSimpleName(), getPollTimeMs());
		}

		initImpl();
		
		// Announces the restart only after initImpl succeeds, so requesters can resend their
		// MonitorFileEvent. Unlike fireEvent, this step does not check for a missing bus, so a
		// null bus throws NullPointerException here.
		getEventBus().post(new FileMonitoringRestartedEvent(this));
	}	
}
