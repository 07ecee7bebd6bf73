package com.selvirio.common.fam;

import com.selvirio.common.eventbus.AbstractPrioritizedEvent;

import java.io.File;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General abstract implementation of file monitoring events.  Presence of this event on the EventBus should trigger
 * action by the monitors
 * 
 *
 */
abstract class AbstractFileEvent extends AbstractPrioritizedEvent {

	/**
	 * The file of interest
	 */
	private final File file;
	
	/**
	 * Thread-safe logger
	 */
	private final transient Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Constructor
	 * 
	 * @param src event source
	 * @param file file
	 */
	public AbstractFileEvent(Object src, File file) {
		// Uses priority 9, the same value MonitorFileEvent uses, so requests and the file events
		// they cause carry equal priority.
		super(src, 9);
		this.file = file;
	}

	/**
	 * @return the log
	 */
	protected Logger getLog() {
		return log;
	}
	
	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * Provides base {@link ToStringBuilder} implementation for subclasses
	 * 
	 * @return the {@link ToStringBuilder} populated with any useful attributes
	 */
	protected ToStringBuilder getToStringBuilder() {
		// Records only the source's class, not the source object itself, so the source's own
		// toString is never invoked.
		return new ToStringBuilder(this).append("source", getSource().getClass()).append("file", getFile());
	}
	
	@Override
	public String toString() {
		return getToStringBuilder().toString();
	}
}
