/*
 * Declares lookups of single values, with caller-supplied defaults, from global or named
 * properties files, and listing of keys matching a regex.
 */
package com.selvirio.common.properties;

import java.util.Collection;

/**
 * Simple utility for accessing property values.
 *
 */
public interface PropertiesUtil {

    public String getGlobalPropertyValue(String key, String defaultValue);
    
    public String getPropertiesValue(String propertiesFile, String key, String defaultValue);
    
    public Collection<String> getPropertyKeys(String propertiesFile, String pattern);
}
