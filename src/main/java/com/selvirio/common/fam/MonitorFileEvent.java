package com.selvirio.common.fam;

import com.selvirio.common.eventbus.AbstractPrioritizedEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A file we would like monitored
 * 
 *
 */
public class MonitorFileEvent extends AbstractPrioritizedEvent {

	/**
	 * Directory name
	 */
	private final String directory;
	
	/**
	 * Filename pattern
	 *
	 */
	private final String filenamePattern;
	
	/**
	 * Creates a new event
	 * 
	 * @param src
	 * @param directory
	 * @param filenamePattern
	 */
	public MonitorFileEvent(Object src, String directory, String filenamePattern) {
		// Priority 9 matches the FileEvent instances this request later produces.
		super(src, 9);
		this.directory = directory;
		this.filenamePattern = filenamePattern;
	}

	/**
	 * @return the directory to monitor
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * @return the filenamePattern
	 */
	public String getFilenamePattern() {
		return filenamePattern;
	}
	
	@Override
	public String toString() {
		// Like AbstractFileEvent, this logs only the source's class, so it needs a non-null
		// source.
		return new ToStringBuilder(this).append("source", getSource().getClass()).append("directory", getDirectory()).append("filenamePattern", getFilenamePattern()).toString();
	}	
}
