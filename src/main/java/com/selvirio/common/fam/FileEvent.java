package com.selvirio.common.fam;

import java.io.File;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class FileEvent extends AbstractFileEvent {

	/**
	 * What happened to the file in this event?
	 */
	private final Change change;
	
	/**
	 * The target of the message--this is set by the initial MonitorFileEvent so it can be paralleled back to the requester 
	 */
	private final Object target;
	
	/**
	 * Possible changes to the file
	 * 
	 *
	 */
	public enum Change {
		CREATED,
		MODIFIED,
		DELETED
	}
	
	/**
	 * The target may be null. It is passed through unchanged so listeners can route the event back
	 * to whoever asked for the file.
	 */
	public FileEvent(Object src, File file, Change change, Object target) {
		super(src, file);
		this.change = change;
		this.target = target;
	}

	/**
	 * @return the change
	 */
	public Change getChange() {
		return change;
	}
	
	/**
	 * @return the target
	 */
	public Object getTarget() {
		return target;
	}

	@Override
	protected ToStringBuilder getToStringBuilder() {
		// Logs only the target's class, and null when there is no target.
		return super.getToStringBuilder().append("change", getChange()).append("target", getTarget() != null ? getTarget().getClass() : null);
	}
}
