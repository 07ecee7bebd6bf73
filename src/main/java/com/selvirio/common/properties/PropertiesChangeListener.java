/*
 * Declares the callback a properties holder invokes with each change event.
 */
package com.selvirio.common.properties;

/**
 * @deprecated
 */
@Deprecated
public interface PropertiesChangeListener {
 
    public void propertiesChanged(PropertiesChangeEvent evt);
}
