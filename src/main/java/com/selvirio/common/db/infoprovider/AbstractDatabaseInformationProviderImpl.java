/*
 * Base for connection-detail providers. When fireDatabaseInformationChanged is called and
 * validate() passes, it posts a DatabaseInformationChangeEvent carrying a clone of the provider
 * and its name. Subclasses supply cloneImpl. They can also guard their own field updates with the
 * shared Monitor, so that validation and cloning see a consistent state.
 */
package com.selvirio.common.db.infoprovider;

import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.db.DatabaseInformationChangeEvent;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.oval.ObjectValidationException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract DatabaseInformationProvider class that simplifies its implementation for derived classes.
 */
public abstract class AbstractDatabaseInformationProviderImpl extends AbstractEventBusUser implements DatabaseInformationProvider {
	private final Monitor informationMonitor;
	/**
	 * While this flag is set, fireDatabaseInformationChanged posts nothing. The flag is read
	 * before the monitor is entered.
	 */
	protected AtomicBoolean ignoreChanges = new AtomicBoolean();

	protected AbstractDatabaseInformationProviderImpl() {
		this.informationMonitor = new Monitor();
	}

	protected Monitor getInformationMonitor() {
		return informationMonitor;
	}

	public void fireDatabaseInformationChanged() {
		// if we should ignore the changes, we should just get out of
		// here without firing anything
		if (ignoreChanges.get()) {
			return;
		}
		// The monitor is held across validation and cloning, so the event carries the same state
		// that was validated, as long as writers also take this monitor.
		getInformationMonitor().enter();
    	try {
            if (isInfoComplete()) {
            	DatabaseInformationChangeEvent evt = new DatabaseInformationChangeEvent(clone(), getName());
            	if (getLog().isTraceEnabled()) getLog().trace("Firing database information changed event: " + evt);
            	// With no event bus, the event is built and then dropped.
            	if (getEventBus() != null) getEventBus().post(evt);
            }
    	} finally {
    		getInformationMonitor().leave();
    	}
	}
	
    private boolean isInfoComplete() {
    	boolean complete = false;
    	// Guava's Monitor is reentrant, so entering it again while fireDatabaseInformationChanged
    	// already holds it does not block.
    	getInformationMonitor().enter();
    	try {
    		validate();
    		complete = true;
    	} catch (ObjectValidationException e) {
    		// Incomplete information is not treated as an error. A validation failure only logs
    		// its violations at trace level and makes this method return false.
    		if(getLog().isTraceEnabled()){
				getLog().trace("Validation failed for DB provider: " + StringUtils.join(e.getViolations(),","));
			}
    	} finally {
    		getInformationMonitor().leave();
    	}
    	return complete;
    }

    /**
     * Clones the provider
     * @return clone
     */
    abstract protected DatabaseInformationProvider cloneImpl();

    @Override
    public final DatabaseInformationProvider clone() {
        return cloneImpl();
    }
}
