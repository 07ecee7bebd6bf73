package com.selvirio.common.fam;

import java.util.EventObject;

/**
 * An event that indicates the file monitoring service has been restarted.  
 * 
 * This may be used, for example, to notify other listeners that they should resend
 * their {@link MonitorFileEvent}
 * events as necessary.
 *  
 * 
 *
 */
public class FileMonitoringRestartedEvent extends EventObject {
	
	/**
	 * Extends EventObject directly rather than the prioritized base, so it has no priority. A null
	 * source throws IllegalArgumentException.
	 */
	public FileMonitoringRestartedEvent(Object src) {
		super(src);		
	}
}
