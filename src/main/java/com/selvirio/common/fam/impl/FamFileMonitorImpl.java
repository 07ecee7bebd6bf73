/*
 * Turns each MonitorFileEvent request into a commons-io FileAlterationObserver on a
 * FileAlterationMonitor that polls every getPollTimeMs milliseconds, and reposts each create,
 * change or delete it sees as a FileEvent. initImpl creates and starts the monitor; requests that
 * arrive before then are dropped because fam is still null. Observers are added through
 * addObserver, so the base class keeps them in its list and removes them from the monitor on
 * destroy, before destroyImpl stops the polling thread.
 */
package com.selvirio.common.fam.impl;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.selvirio.common.fam.AbstractFileMonitorImpl;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.MonitorFileEvent;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobKey;

public class FamFileMonitorImpl extends AbstractFileMonitorImpl<FileAlterationObserver> {

	/**
	 * File listener
	 */
	private FileAlterationMonitor fam;

	
	@Override
	protected void unregisterObserver(FileAlterationObserver observer) {
		if (fam!=null) {
			fam.removeObserver(observer);
		}
	}

	@Override
	protected void registerObserver(FileAlterationObserver observer) {
		// Re-registering goes through the same path as a new add, so it does nothing until
		// initImpl has created fam.
		addObserverImpl(observer);
	}	
	
	@Subscribe
	@AllowConcurrentEvents()
	public void onMonitorFileEvent(final MonitorFileEvent evt) {
		if (fam == null) {
			return;
		}
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Monitor event: {}", evt);
		}
		
		if (StringUtils.isNotEmpty(evt.getDirectory())) {
			FileAlterationObserver fao = null;			
			if (StringUtils.isNotEmpty(evt.getFilenamePattern())) {
				// With a pattern, only regular files whose names match the wildcard pass the
				// filter.
				fao = new FileAlterationObserver(evt.getDirectory(), FileFilterUtils.and(FileFilterUtils.fileFileFilter(), new WildcardFileFilter(evt.getFilenamePattern())));
			}
			else {
				fao = new FileAlterationObserver(evt.getDirectory());
			}			

			fao.addListener(new FileAlterationListenerAdaptor() {
				
				@Override
				public void onFileDelete(File file) {
					// The requester (the MonitorFileEvent's source) becomes the FileEvent target,
					// so subscribers can match the change to their request.
					fireEvent(file, FileEvent.Change.DELETED, evt.getSource());
				}

				@Override
				public void onFileChange(File file) {
					fireEvent(file, FileEvent.Change.MODIFIED, evt.getSource());
				}

				@Override
				public void onFileCreate(File file) {
					fireEvent(file, FileEvent.Change.CREATED, evt.getSource());
				}
	
				
				// Directory events are reported as ordinary file events with the same change
				// kinds, so a subscriber cannot tell a directory from a file by the change alone.
				@Override
				public void onDirectoryDelete(File directory) {
					onFileDelete(directory);
				}
				
				@Override
				public void onDirectoryChange(File directory) {
					onFileChange(directory);
				}
				
				@Override
				public void onDirectoryCreate(File directory) {
					onFileCreate(directory);
				}
			});
		    
			addObserver(fao);
		}
	}

	/**
	 * Adds a {@link FileAlterationObserver} to the running monitor, if it has been started
	 * 
	 * @param observer the {@link FileAlterationObserver} to add to the existing set being monitored
	 */
	@Override
	protected void addObserverImpl(FileAlterationObserver observer) {
		if (fam != null) {
			fam.addObserver(observer);
		}		
	}
	
	@Override
	protected void initImpl() throws Exception {
		// The poll interval is read once here, so changing it later has no effect on the running
		// monitor.
		fam = new FileAlterationMonitor(getPollTimeMs());
		fam.start();
	}

	/**
	 * Stops the monitoring thread that initImpl() started
	 */
	@Override
	protected void destroyImpl() {
		if (fam != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Stopping file alteration monitor");
			}
			try {
				// A failure to stop is only logged, so destroy still completes.
				fam.stop();
			} catch (Exception e) {
				getLog().warn("Failed to stop file alteration monitor", e);
			}
		}
	}

	protected void rescheduleJobs() {		
	}

	/**
	 * Polling runs on the monitor's own thread rather than on scheduler jobs.
	 */
	protected Set<JobKey> getScheduledJobs() {
		return null;
	}}
