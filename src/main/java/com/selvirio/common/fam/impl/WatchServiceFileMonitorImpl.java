package com.selvirio.common.fam.impl;

import com.google.common.collect.Sets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Monitor;
import com.selvirio.common.fam.AbstractFileMonitorImpl;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.MonitorFileEvent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Monitor using a java.nio WatchService; a repeating Quartz job polls for pending keys at the poll
 * interval instead of a thread blocking on it.
 */
public class WatchServiceFileMonitorImpl extends AbstractFileMonitorImpl<Path> {
	
	/**
	 * Matches all globs
	 */
	private static final String GLOB_MATCHALL = "*";
	
	/**
	 * File system we are using
	 */
	private FileSystem fileSystem;
		
	/**
	 * WatchService 
	 */
	private WatchService watchService;
	
	/**
	 * Maintains a mapping of a particular path to its WatchKey for convenience
	 */
	private final Map<Path, WatchKey> pathKeyMap = Collections.synchronizedMap(new HashMap<Path, WatchKey>());
	
	/**
	 * This map maintains, per path, the filename patterns and target objects that are to be notified (fired) when an event associated to
	 * this path occurs 
	 */
	private final Map<Path, Map<String, Collection<WeakReference>>> pathFilenameSubscriberMap = Collections.synchronizedMap(new HashMap<Path, Map<String, Collection<WeakReference>>>());
	
	/**
	 * Keeps track of observer keys that are currently being registered
	 */
	private final Set<Integer> observerRegistrationSet = Sets.newHashSet();
	
	/**
	 * Monitor lock that {@link #observerRegistrationSet} is synchronized on
	 */
	private final Monitor observerMonitor = new Monitor();
	
	/**
	 * The key of the job that will execute periodically and do actual file checking
	 */
	private JobKey watchJobKey;
	
	
	/**
	 * @return the fileSystem
	 */
	public FileSystem getFileSystem() {
		return fileSystem;
	}
	
	@Override
	protected void unregisterObserver(Path observer) {
		WatchKey key = pathKeyMap.get(observer);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Unregistering key {} for path {}", key, observer);
		}
		
		if (key != null) {
			// Cancelling stops events for the directory; removing the subscriber map drops all its
			// patterns and targets at once.
			key.cancel();
			pathKeyMap.remove(observer);
			pathFilenameSubscriberMap.remove(observer);
		}
	}

	@Override
	protected void registerObserver(Path observer) {
		if (watchService != null) {
			// One WatchKey per directory, however many patterns or targets watch it. A failed
			// register stores no key, so a later request tries again.
			if (!pathKeyMap.containsKey(observer)) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Requested monitoring of path: {}", observer);
				}
				try {
					// Only entries directly in this directory are watched, not subdirectories.
					pathKeyMap.put(observer, observer.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY));
				} catch (IOException e) {
					getLog().error("Failed to create WatchKey for path {}, path will not be monitored", observer, e);
				}
			}
			else {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Path {} is already being monitored", observer);
				}
			}
		}
	}
	
	/**
	 * Registers the directory with the watch service if necessary, records the target for the given filename glob
	 * and, if the target is new for this glob, triggers a scan of the directory for any files that already exist
	 * matching it
	 * 
	 * @param path directory (not the full glob since that may break the WatchService)
	 * @param filenamePattern only this filename glob should be used to filter for file inclusion
	 * @param target subscriber object to be notified of applicable events upon receipt 
	 */
	protected void registerObserverImpl(Path path, String filenamePattern, Object target) {
		// A null or empty pattern becomes "*".
		if (StringUtils.isEmpty(filenamePattern)) {
			filenamePattern = GLOB_MATCHALL;
		}

		if (getLog().isTraceEnabled()) {
			getLog().trace("Target {} monitoring directory {}, filename pattern {}", target, path, filenamePattern);
		}
		
		// Now, we need to enter the monitor so only 1 registration of this tuple can run at a time.  If the target is already
		// registered for this tuple we dont care anymore.  Otherwise we register the path with the WatchService, record
		// the target and scan for files that match the glob and fire off events.
		int observerHash = new HashCodeBuilder().append(path).append(filenamePattern).append(target).build();
		// The guard runs with the monitor held, so checking and claiming the hash happen together.
		final Monitor.Guard observerMonGuard = new Monitor.Guard(observerMonitor){
			@Override
			public boolean isSatisfied() {
				boolean satisfied = !observerRegistrationSet.contains(observerHash);
				
				if (satisfied) {
					observerRegistrationSet.add(observerHash);
				}
				
				return satisfied;
			}
			
		};
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Observer monitor hash is {}", observerHash);
		}
		
		// waits for the registration of another tuple to finish; only the same tuple is skipped
		boolean monitorAcquired = observerMonitor.enterIf(observerMonGuard);
		try {
			if (monitorAcquired) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Monitor acquired");					
				}
				
				// Everything below runs inside the monitor, so get-then-put on the maps cannot
				// interleave with another registration.
				registerObserver(path);
				
				Map<String, Collection<WeakReference>> filenameSubscriberMap = pathFilenameSubscriberMap.get(path);
				if (filenameSubscriberMap == null) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("First monitoring of path, creating glob map..");					
					}
					filenameSubscriberMap = new HashMap();
					pathFilenameSubscriberMap.put(path, filenameSubscriberMap);
				}
				
				Collection<WeakReference> targetCollection = filenameSubscriberMap.get(filenamePattern);
				if (targetCollection == null) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("First monitoring of filename pattern, creating target collection..");					
					}
					targetCollection = new ArrayList();
					filenameSubscriberMap.put(filenamePattern, targetCollection);
				}
				
				boolean alreadyMonitoring = false;
				
				for (WeakReference ref : targetCollection) {
					// Identity comparison: equal but distinct targets are recorded separately, and
					// cleared references never match.
					if (ref.get() == target) {
						alreadyMonitoring = true;
						break;
					}
				}
				
				if (!alreadyMonitoring) {
					// Held weakly so registration does not keep the subscriber alive; once
					// collected, its events are skipped.
					WeakReference targetRef = new WeakReference(target);
					targetCollection.add(targetRef);
					
					if (getLog().isTraceEnabled()) {
						getLog().trace("Notifying of existing files in path {}", path);					
					}
					
					File dirFile = path.toFile();
					// listFiles() gives null when the path is not a readable directory; then no
					// initial events are sent.
					File[] children = dirFile.listFiles();
					if (children != null) {
						for (File child : children) {
							if (child.isFile()) {
								// The initial scan reports only regular files, and only to the
								// newly added target.
								fireEventIfNeeded(child, FileEvent.Change.CREATED, filenamePattern, targetRef);
							}
						}
					}
				}
				else {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Already monitoring this tuple");					
					}					
				}				
			}
			else {
				if (getLog().isTraceEnabled()) {
					// The hash is removed before the monitor is left, so this is reached only when
					// the same thread re-enters for the same tuple.
					getLog().trace("Tuple {}/{}/{} already registering", path, filenamePattern, target.getClass());					
				}				
			}
		}		
		finally {
			if (monitorAcquired) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Releasing monitor");					
				}

				// Removed before leave() so the next waiter for the same tuple finds it free.
				observerRegistrationSet.remove(observerHash);
				observerMonitor.leave();
			}
		}		
	}	

	/**
	 * Sends the event only if the filename matches the filename pattern glob
	 * 
	 * @param filename
	 * @param change
	 * @param filenamePattern
	 * @param target
	 */
	void fireEventIfNeeded(File filename, FileEvent.Change change, String filenamePattern, WeakReference target) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Determining whether to notify target {} of change {} to file {} based on pattern {}", target.get(), change, filename, filenamePattern);
		}
		
		// The glob starts with a slash, so only absolute paths can match; e.g. "*.csv" matches
		// /data/in/a.csv.
		PathMatcher matcher = getFileSystem().getPathMatcher("glob:/**/" + filenamePattern);
		
		if (matcher.matches(filename.toPath())) {
			// A collected target is skipped but its reference stays registered.
			if (target.get() != null) {
				fireEvent(filename, change, target.get());
			}
			else {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Target has gone away");					
				}				
			}
		}
		else {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Target not interested in file");					
			}			
		}
	}

	/**
	 * @param fileSystem the fileSystem to set
	 */
	public void setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	/**
	 * @return the watchService
	 */	
	public WatchService getWatchService() {
		return watchService;
	}

	/**
	 * @param watchService the watchService to set
	 */
	public void setWatchService(WatchService watchService) {
		this.watchService = watchService;
	}

	@Override
	protected void initImpl() {		
		// Only schedules the polling job; fileSystem and watchService must be set first, since
		// with no watch service the job and the event handler do nothing.
		rescheduleJobs();
	}

	@Subscribe
	@AllowConcurrentEvents()
	public void onMonitorFileEvent(final MonitorFileEvent evt) {
		if (watchService == null) {
			return;
		}
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Monitor event: {}", evt);
		}
		
		if (StringUtils.isNotEmpty(evt.getDirectory())) {
			// evt.getSource() becomes the target, held weakly.
			registerObserverImpl(getFileSystem().getPath(evt.getDirectory()), evt.getFilenamePattern(), evt.getSource());
		}
		else {
			getLog().error("No directory specified in event, nothing to do");
		}		
	}
	
	@Override
	protected void destroyImpl() {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Destroying");
		}
		
		if (pathKeyMap != null) {
			// Iterating a synchronized map's key set needs the map's own lock. Keys are cancelled
			// but stay in the map.
			synchronized (pathKeyMap) {
				for (Path path : pathKeyMap.keySet()) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Cancelling key for path {}", path);
					}
					pathKeyMap.get(path).cancel();
				}
			}
		}
		
		if (watchJobKey != null && getScheduler() != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Cancelling watch job key");
			}
			try {
				getScheduler().deleteJob(watchJobKey);
			} catch (SchedulerException e) {
				getLog().warn("Failed to delete watch job key", e);
			}
		}
	}

	protected void rescheduleJobs() {
		JobDataMap map = new JobDataMap();
		// The job reads this instance and the subscriber map from its data map; the map put here
		// is the one registrations update.
		map.put(WatchServiceMonitorJob.WATCH_SERVICE_IMPL_MAP_KEY, this);
		map.put(WatchServiceMonitorJob.PATH_FILENAME_SUBSCRIBER_MAP_KEY, pathFilenameSubscriberMap);
		
		// Job that polls the watch service
		JobDetail watchJobDetail = JobBuilder.newJob(WatchServiceMonitorJob.class).
				setJobData(map).
				withIdentity("WatchServiceMonitor", this.getClass().getSimpleName()).
				build();

		// Run the job repeatedly at the poll interval
		Trigger watchTrigger = TriggerBuilder.newTrigger().
				withIdentity("WatchServiceMonitor", this.getClass().getSimpleName()).
				withSchedule(SimpleScheduleBuilder.simpleSchedule().
						withIntervalInMilliseconds(getPollTimeMs()).
						repeatForever()).
				build();							
		
		try {
			// Deleting the previous job first lets this be called again without an identity clash.
			if (watchJobKey != null) {
				getScheduler().deleteJob(watchJobKey);
			}			
			getScheduler().scheduleJob(watchJobDetail, watchTrigger);
			watchJobKey = watchJobDetail.getKey();
		} catch (SchedulerException e) {
			// Rethrown unchecked so a failed schedule fails initialisation.
			throw new IllegalStateException("Failed to initialize filesystem monitoring", e);
		}					
	}

	protected Set<JobKey> getScheduledJobs() {
		// Holds null until the job has been scheduled.
		return Collections.singleton(watchJobKey);
	}
}
