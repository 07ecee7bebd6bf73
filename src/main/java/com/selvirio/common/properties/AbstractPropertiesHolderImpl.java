package com.selvirio.common.properties;

import com.selvirio.common.eventbus.AbstractEventBusUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * An abstract base class for {@link PropertiesHolder} implementations.  Provides
 * the {@link PropertiesChangeListener} functionality as well as affording 
 * subclasses some measure of code re-use.
 *
 */
public abstract class AbstractPropertiesHolderImpl extends AbstractEventBusUser implements PropertiesHolder {
    /**
     * Set of property change listeners that wish to be notified when properties
     * have changed.
     */
    private final Set<PropertiesChangeListener> listeners = new HashSet<PropertiesChangeListener>();
    
    @Override
    public void addPropertiesChangeListener(PropertiesChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void removePropertiesChangeListener(PropertiesChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    
    /**
     * properties may be null, for example on deletion.
     */
    protected void firePropertiesChangeEvent(File propertiesFile, Properties properties, PropertiesChangeEvent.PropertiesChange change, boolean isGlobal) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Firing properties change event.  File = " + propertiesFile + ", properties = " + properties + ", change = " + change);
        }
        PropertiesChangeEvent evt = new PropertiesChangeEvent(this, propertiesFile, properties, change, isGlobal);
        
        // Event bus subscribers are notified before direct listeners. With no bus, only the
        // listeners hear the event.
        if (getEventBus() != null) {
            getEventBus().post(evt);
        }
        
        synchronized (listeners) {
            // A copy is iterated, so a listener can add or remove listeners during notification
            // without a ConcurrentModificationException.
            for (PropertiesChangeListener listener:new ArrayList<PropertiesChangeListener>(listeners)) {
                listener.propertiesChanged(evt);
            }
        }
    }
}
