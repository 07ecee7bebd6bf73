package com.selvirio.common.properties;

import java.io.File;
import java.util.Properties;

/**
 * Defines a component that provides access to configuration
 * data within a physical location on disk.
 */
public interface PropertiesHolder {
    
    /**
     * Get a collection of file contents for the specified file.  (Typically convenience method -- could use other form below.)
     * 
     * @param propertiesFile The file containing properties
     * @return An return properties instances contain properties for a name or null
     * @category Access
     */
    public Properties getProperties(String propertiesFile);

    
    /**
     * Get a collection of file contents.
     * 
     * @param propertiesFile The properties file
     * @return Properties instance or one of it's children or null
     * @category Access
     */
    public Properties getProperties(File propertiesFile);
    
    /**
     * Get the properties that apply to the local machine globally.
     * @return A properties instance loaded from a global source or null.
     * @category Access
     */
    public Properties getGlobalProperties();
    
    
    
    /**
     * @category Listeners
     * @see PropertiesChangeListener
     * @deprecated
     */
    @Deprecated
    public void addPropertiesChangeListener(PropertiesChangeListener listener);

    /**
     * @category Listeners
     * @see PropertiesChangeListener
     * @deprecated
     */
    @Deprecated
    public void removePropertiesChangeListener(PropertiesChangeListener listener);
}
