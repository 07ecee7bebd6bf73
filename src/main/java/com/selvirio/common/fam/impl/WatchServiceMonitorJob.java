/*
 * Runs as a Quartz job that drains pending events from a WatchService held by a
 * WatchServiceFileMonitorImpl and passes each file change to subscribers registered by directory
 * and filename pattern. The monitor and a nested map of directory to pattern to weakly referenced
 * subscribers both come from the job's merged data map. execute reads them and polls every
 * WatchKey that is already ready without blocking. notifyChange then walks the map for the event's
 * directory and leaves the decision to fire to fireEventIfNeeded. Directories whose events
 * overflowed are listed once after polling, and each entry is reported as created.
 */
package com.selvirio.common.fam.impl;

import com.selvirio.common.fam.FileEvent;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class WatchServiceMonitorJob extends AbstractLoggingObject implements Job
{
	/**
	 * Keys under which execute expects its two inputs in the merged job data map; they are
	 * package-visible so code in the same package can store values under the same names.
	 */
	static final String WATCH_SERVICE_IMPL_MAP_KEY = WatchServiceFileMonitorImpl.class.getName();
	static final String PATH_FILENAME_SUBSCRIBER_MAP_KEY = "PatchFilenameSubscriberMap";

	/**
	 * A directory with no entry in the map is ignored. Each pattern and each weak reference under
	 * it is passed to fireEventIfNeeded together with the full file path, so directory /data and
	 * entry a.txt give /data/a.txt.
	 */
	private void notifyChange(WatchServiceFileMonitorImpl watchServiceImpl, Map<Path, Map<String,Collection<WeakReference>>> pathFilenameSubscriberMap, Path parent, Path filePath, FileEvent.Change changeType)
	{
		Map<String,Collection<WeakReference>> filenameSubscriberMap = pathFilenameSubscriberMap.get(parent);
		if ( filenameSubscriberMap != null )
		{
			if ( getLog().isTraceEnabled() )
				getLog().trace("Found {} pattern targets for path {}",filenameSubscriberMap.size(),parent);
			for (String pattern : filenameSubscriberMap.keySet())
			{
				for (WeakReference ref : filenameSubscriberMap.get(pattern))
				{
					watchServiceImpl.fireEventIfNeeded(parent.resolve(filePath).toFile(), changeType, pattern, ref);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException
	{
		// The merged map combines job and trigger data, so either one may carry the inputs.
		JobDataMap dataMap = jec.getMergedJobDataMap();
		WatchServiceFileMonitorImpl watchServiceImpl = (WatchServiceFileMonitorImpl) dataMap.get(WATCH_SERVICE_IMPL_MAP_KEY);
		// Missing inputs fail the run through Quartz instead of only being logged like later
		// errors.
		if ( watchServiceImpl == null )
		{
			throw new JobExecutionException(new IllegalArgumentException("Missing WatchServiceFileMonitorImpl"));
		}
		
		WatchService watchService = watchServiceImpl.getWatchService();
		
		Map<Path, Map<String,Collection<WeakReference>>> pathFilenameSubscriberMap = (Map<Path, Map<String, Collection<WeakReference>>>) dataMap.get(PATH_FILENAME_SUBSCRIBER_MAP_KEY);
		if ( pathFilenameSubscriberMap == null )
		{
			throw new JobExecutionException(new IllegalArgumentException("Missing pathFilenameSubscriberMap"));
		}
		
		try
		{
			// With no watch service the run does nothing.
			if ( watchService != null )
			{
				if ( getLog().isTraceEnabled() )
				{
					getLog().trace("Checking for WatchKey events, interested parties:");
					for (Path key : pathFilenameSubscriberMap.keySet())
					{
						getLog().trace("\tPath: {}",key);
						Map<String,Collection<WeakReference>> filenameSubscriberMap = pathFilenameSubscriberMap.get(key);
						if ( filenameSubscriberMap != null )
						{
							for (String pattern : filenameSubscriberMap.keySet())
							{
								getLog().trace("\t\tFilename pattern: {}",pattern);
								for (WeakReference target : filenameSubscriberMap.get(pattern))
								{
									getLog().trace("\t\t\tTarget: {}",(target.get()));
								}
							}
						}
					}
				}
				
				WatchKey key = null;
				
				Set<Path> rescanPaths = new HashSet<>();
				// poll() returns at once, so each run drains only keys that are already signalled
				// and never blocks the scheduler thread.
				while ( (key = watchService.poll()) != null )
				{
					try
					{
						for (WatchEvent<?> event : key.pollEvents())
				        {
							@SuppressWarnings("rawtypes")
				            WatchEvent.Kind kind = event.kind();
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
				            Path parent = (Path) key.watchable();
				            Path filePath = ev.context();
				            
				            if ( getLog().isTraceEnabled() )
				            	getLog().trace("Event, type {}, file {}",kind,filePath);
				            
				            if ( filePath != null )
				            {
							    // events on a path awaiting a full rescan are skipped
							    if ( !rescanPaths.contains(parent) )
							    {							    
								    // Any other kind leaves changeType null, and it is still
								    // passed on.
								    FileEvent.Change changeType = null;
								    if ( kind == StandardWatchEventKinds.ENTRY_CREATE) 
								        changeType = FileEvent.Change.CREATED;
								    else if ( kind == StandardWatchEventKinds.ENTRY_MODIFY )
								        changeType = FileEvent.Change.MODIFIED;						
								    else if ( kind == StandardWatchEventKinds.ENTRY_DELETE )
								        changeType = FileEvent.Change.DELETED;						
								    
								    notifyChange(watchServiceImpl, pathFilenameSubscriberMap, parent, filePath, changeType);
							    }
							    else
							    {
						            if ( getLog().isTraceEnabled() )
						            	getLog().trace("Rescan pending on path, ignoring further events on this path",parent);
							    	
							    }
				            }
				            else if ( kind == StandardWatchEventKinds.OVERFLOW )
				            {
				            	// An OVERFLOW event has no context and means events were lost. The
				            	// directory is remembered so that its later events in this run are
				            	// dropped and one listing replaces them. Events for it handled
				            	// earlier in the same run were already delivered.
				            	getLog().warn("Overflow on path {}, will rescan entire directory",parent);
				            	rescanPaths.add(parent);
				            }
				            else
				            {
				            	getLog().warn("Event, type {}, parent {}, null context",kind,parent);
				            }
				        }
					}
					finally
					{
						// Resetting in finally re-arms the key even if notifying threw; a key that
						// is not reset is not signalled again. False means the key is no longer
						// valid, so it is cancelled.
						if ( !key.reset() )
						{						
							getLog().warn("WatchKey could not be reset, will remove");
							key.cancel();
						}
					}
				}
				
				for (Path rescanPath : rescanPaths)
				{
					if ( getLog().isTraceEnabled() )
					{
						getLog().trace("Rescanning path {}",rescanPath);
					}
					// listFiles returns null when the path is no longer a readable directory, and
					// that case is skipped.
					File[] rescanFiles = rescanPath.toFile().listFiles();
					if ( rescanFiles != null )
					{
						for (File file : rescanFiles )
						{
							// treat all as create
							notifyChange(watchServiceImpl, pathFilenameSubscriberMap, rescanPath, file.toPath(), FileEvent.Change.CREATED);
						}
					}
				}

			}			
		}
		catch (Throwable e)
		{
			// Catching Throwable keeps any failure in this run, including one from a subscriber,
			// from reaching Quartz. It is only logged, and the next run polls again.
			getLog().error("Unexpected error processing WatchService events",e);
		}
	}

}
