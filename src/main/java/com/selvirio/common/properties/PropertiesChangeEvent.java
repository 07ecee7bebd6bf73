package com.selvirio.common.properties;

import com.selvirio.common.eventbus.AbstractPrioritizedEvent;

import java.io.File;
import java.util.Properties;

/**
 * An EventBus event class.  The purpose of this event is to inform
 * subscribers (listeners) that a property file has changed.
 *
 */
public class PropertiesChangeEvent extends AbstractPrioritizedEvent {
    /**
     * An enumeration that defines all of the different types of 
     * operations that could occur on a properties file.
     *
     */
    public enum PropertiesChange {
        DELETED,
        CHANGED
    }
    
    /**
     * The file in which the properties reside.
     */
    private final File propertiesFile;
    /**
     * A Properties instance containing the property change.
     */
    private final Properties properties;
    /**
     * The type of change for the properties.
     */
    private final PropertiesChange change;
    /**
     * Flag indicating whether or not the event refers to a
     * global property change.
     */
    private final boolean global;
    
    /**
     * Arguments are stored as given, without null checks. The Properties reference is kept rather
     * than copied, so later edits by the sender show through to subscribers.
     */
    public PropertiesChangeEvent(Object source, File propertiesFile, Properties properties, PropertiesChangeEvent.PropertiesChange change, boolean global) {
        // Every instance gets the same fixed priority 8. The constructor takes no priority
        // argument, so callers cannot change it.
        super(source, 8);
        
        this.propertiesFile = propertiesFile;
        this.properties = properties;
        this.change = change;
        this.global = global;
    }

    /**
     * Return all properties.
     * 
     * @return all properties residing in a file 
     * @category PropertyAccess
     */
    public Properties getProperties() {
        // Returns the stored instance, so a subscriber that modifies it affects every other
        // subscriber.
        return properties;
    }
    
    /**
     * Return the properties change
     * 
     * @return The substantive change that was made to the properties 
     * @category PropertyAccess
     */
    public PropertiesChange getChange() {
        return change;
    }
    
    /**
     * Return the file object containing the properties
     * 
     * @return The file object containing the properties
     * @category PropertyAccess
     */
    public File getPropertiesFile() {
        return propertiesFile;
    }
    
    /**
     * Whether or not the change(s) pertains to global properties.
     * 
     * @return A boolean flag indicating whether or not this is global properties change
     * @category PropertyAccess
     */
    public boolean isGlobal() {
        return global;
    }
}
