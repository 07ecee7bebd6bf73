/*
 * Answers value and key lookups by delegating to an injected PropertiesHolder. It falls back to
 * the caller's default whenever no holder is set, the holder returns no Properties, or the key is
 * absent. The holder must be set through setPropertiesHolder before lookups give anything but
 * defaults. Key listing filters the file's key set through a regex and returns a Guava view rather
 * than a copy.
 */
package com.selvirio.common.properties.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.selvirio.common.properties.PropertiesHolder;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.Collection;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Default implementation for {@link PropertiesUtil}.
 *
 */
public class DefaultPropertiesUtilImpl extends AbstractLoggingObject implements PropertiesUtil {

    /**
     * Null until set; every lookup checks it and falls back when it is null.
     */
    private PropertiesHolder propertiesHolder;

    /**
     * @return the propertiesHolder
     */
    public PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }

    /**
     * @param propertiesHolder the propertiesHolder to set
     */
    public void setPropertiesHolder(PropertiesHolder propertiesHolder) {
        this.propertiesHolder = propertiesHolder;
    }
    
    
    @Override
    public String getGlobalPropertyValue(String key, String defaultValue) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting global property value,  key {}, default value {}", key, defaultValue);
        }
        String value = defaultValue;
        if (getPropertiesHolder() != null) {
            value =  getPropertyValue(getPropertiesHolder().getGlobalProperties(), key, defaultValue);
        }
        return value;
    }
    
    /**
     * Shared fallback for both value lookups: a null Properties gives the default, otherwise
     * Properties.getProperty returns the default when the key is absent, e.g. key port missing
     * with default 8080 gives 8080.
     */
    private String getPropertyValue(Properties props, String key, String defaultValue) {
        return props != null ? props.getProperty(key, defaultValue) : defaultValue;
    }


    @Override
    public String getPropertiesValue(String propertiesFile, String key, String defaultValue) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting properties value, file " + propertiesFile + ", key " + key + ", default " + defaultValue);
        }
        String value = defaultValue;
        if (getPropertiesHolder() != null) {
            // Any runtime failure from the holder, such as a file that cannot be loaded, is logged
            // and the default is kept.
            try {
                value = getPropertyValue(getPropertiesHolder().getProperties(propertiesFile), key, defaultValue);
            } catch (RuntimeException e) {
                getLog().warn("Failed to get property " + key + " from file " + propertiesFile +", returning default " + defaultValue);
            }
        }
        return value;
    }
    
    
    /* (non-Javadoc)
     * @see com.selvirio.common.properties.PropertiesUtil#getPropertyKeys(java.lang.String, java.lang.String)
     */
    @Override
    public Collection<String> getPropertyKeys(String propertiesFile, String pattern) {
        // Stays null, not empty, when there is no holder or the file yields no Properties.
        Collection<String> propertyKeys = null;
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting  properties keys for file {} that match pattern {}", propertiesFile, pattern);
        }
        if (getPropertiesHolder() != null) {
            // The pattern is compiled before the file is fetched, so an invalid regex throws
            // PatternSyntaxException out of this method.
            final Pattern p = Pattern.compile(pattern);
            Properties props = getPropertiesHolder().getProperties(propertiesFile);
            if (props != null) {
                // Collections2.transform and filter build lazy views over the key set, so later
                // changes to the holder's Properties show through the returned collection and the
                // regex runs again on each iteration.
                propertyKeys = Collections2.filter(Collections2.transform(props.keySet(), new Function<Object, String>(){
                    @Override
                    public String apply(Object f) {
                        return f != null ? f.toString() : null;
                    }}), new Predicate<String>(){
                    @Override
                    public boolean apply(String t) {
                        // matches() needs the whole key to match: pattern db\..* accepts db.url
                        // but not app.db.url.
                        return p.matcher(t).matches();
                    }});
            }
        }
        
        return propertyKeys;
    }
}
