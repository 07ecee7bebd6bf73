/*
 * Loads properties files from disk into a soft-valued Guava cache keyed by absolute path, and
 * keeps them current by reacting to file-monitor events from the event bus. A first lookup of a
 * file posts a MonitorFileEvent so the monitor starts watching it. Later FileEvents aimed at this
 * holder drop the cached entry, reload it, and fire a PropertiesChangeEvent to the bus and to
 * registered listeners. The global properties file is named by a system property whose key should
 * be set before init, and init must run before any lookup because the cache is only built there.
 */
package com.selvirio.common.properties.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.FileMonitoringRestartedEvent;
import com.selvirio.common.fam.MonitorFileEvent;
import com.selvirio.common.properties.AbstractPropertiesHolderImpl;
import com.selvirio.common.properties.PropertiesChangeEvent;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * {@link PropertiesHolder} implementation that uses Guava 
 * Cache to manage file contents (and thereby garbage
 * collection).
 * 
 * This implementation uses the Fam utility class 
 * to monitor for file changes.
 *
 */
public class FamPropertiesHolder extends AbstractPropertiesHolderImpl {

    
    /**
     * Created in init; lookups need init to have run first.
     */
    private LoadingCache<String, Properties> propertiesCache;
    private String globalPropertiesPropertyKey;
    private String globalPropertiesFilename;

    
    public FamPropertiesHolder() {
    }
    
    /**
     * The system property is read once, here, so a later change to it has no effect until this
     * setter runs again; a null or empty key leaves no global file. Call it before init so init
     * can preload the global file.
     */
    public void setGlobalPropertiesPropertyKey(String globalPropertiesPropertyKey) {
        globalPropertiesFilename = null;
        this.globalPropertiesPropertyKey = globalPropertiesPropertyKey;
        if (StringUtils.isNotEmpty(this.globalPropertiesPropertyKey)) {
            globalPropertiesFilename = System.getProperty(this.globalPropertiesPropertyKey);
            if (getLog().isTraceEnabled()) {
                getLog().trace("Global properties defined in: {}", globalPropertiesFilename);
            }
        }
        
    }

    /**
     * @return the globalPropertiesPropertyKey
     */
    public String getGlobalPropertiesPropertyKey() {
        return globalPropertiesPropertyKey;
    }

    public void init() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing properties cache");
        }
        // Soft values so that properties files can be garbage collected
        propertiesCache = CacheBuilder
                .newBuilder()
                    .softValues()
                    .build(new CacheLoader<String,Properties>(){
                        // Runs on a cache miss: a missing or unreadable file makes openInputStream
                        // or load throw, which the cache reports as ExecutionException to the
                        // caller of get.
                        @Override
                        public Properties load(String fileName) throws Exception {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Loading properties: {}", fileName);
                            }
                            Properties props = new Properties();
                            try (InputStream in = FileUtils.openInputStream(new File(fileName))) {
                                props.load(IOUtils.toBufferedInputStream(in));
                            }
                            return props;
                        }});
        // Cache global properties at startup
        getGlobalProperties();

    }
    
    
    
    @Override
    public Properties getProperties(String fileName) {
        // Delegates so that string and File lookups share one cache key, the absolute path.
        return getProperties(new File(fileName));
    }
    
    
    
    /**
     * After a monitor restart every previously cached file is re-registered and reloaded as if
     * modified, so listeners receive a CHANGED event for each.
     */
    @Subscribe
    public void onFamReloadEvent(FileMonitoringRestartedEvent evt) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Invaliding properties cache on FAM reload");
        }
        // the cached files are noted before the cache is emptied, so that each is reloaded
        Set<String> cachedFiles = new HashSet<String>(propertiesCache.asMap().keySet());
        invalidateCache();
        for (String prop:cachedFiles) {
            if (getEventBus() != null) {
                // the restarted monitor is asked again to watch the file
                getEventBus().post(new MonitorFileEvent(this, new File(prop).getParent(), new File(prop).getName()));
            }
            // Called directly, so each reload and its change event happen on this thread before
            // the next file.
            onFileEvent(new FileEvent(this, new File(prop), FileEvent.Change.MODIFIED, this));
        }
    }
    
    
    @Subscribe @AllowConcurrentEvents
    public void onFileEvent(FileEvent fileEvent) {
        // Only events whose target is this holder are handled; others on the bus are ignored.
        if (fileEvent.getTarget() == this) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Change {} on file {}", fileEvent.getChange(), fileEvent.getFile());
            }
            String fileName = fileEvent.getFile().getAbsolutePath();
            
            // Compares absolute paths, so a relative global name such as conf/global.properties
            // still matches the absolute path from the event when both resolve against the same
            // working directory.
            boolean isGlobal  = globalPropertiesFilename != null && fileName.equals(new File(globalPropertiesFilename).getAbsolutePath());
            
            // Dropping the entry first forces the get below to read the file from disk instead of
            // returning the stale copy; for a deletion it also stops the old contents from being
            // served.
            propertiesCache.invalidate(fileName);
            Properties newProps = null;
            PropertiesChangeEvent.PropertiesChange propChange = null;
            switch (fileEvent.getChange()) {
            case CREATED:
            case MODIFIED:
                propChange = PropertiesChangeEvent.PropertiesChange.CHANGED;
                try {
                    // Goes straight to the cache, not through getPropertiesImpl, so no
                    // MonitorFileEvent is posted here.
                    newProps = propertiesCache.get(fileName);
                } catch (ExecutionException e) {
                    // A failed reload is only logged; the CHANGED event still fires, carrying null
                    // properties.
                    getLog().error("Failed to re-load properties file: " + fileName, e);
                }
                break;
                
            case DELETED:
                propChange = PropertiesChangeEvent.PropertiesChange.DELETED;
                break;
            // Any other change kind leaves both the change and the properties null in the fired
            // event.
            default:
                break;
            }
            
            // Listeners and subscribers receive the File from the event, not the absolute path
            // used as cache key.
            firePropertiesChangeEvent(fileEvent.getFile(),  newProps, propChange, isGlobal);
        }
    }
    

    /**
     * Posts a MonitorFileEvent when the path is not in the cache, which covers the first lookup
     * and entries whose soft values were collected; it is posted before loading, so it goes out
     * even when the load then throws.
     */
    private Properties getPropertiesImpl(File file) throws ExecutionException {
        if (!propertiesCache.asMap().containsKey(file.getAbsolutePath())) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("File is not currently being monitored.  Starting");
            }
            if (getEventBus() != null) {
                getEventBus().post(new MonitorFileEvent(this, file.getParent(), file.getName()));
            }
        }
        return propertiesCache.get(file.getAbsolutePath());
    }
    
    @Override
    public Properties getProperties(File file) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Getting properties for file: " + file);
        }
        try {
            return getPropertiesImpl(file);
            
        } catch (ExecutionException e) {
            // Load failures surface as an unchecked RuntimeException wrapping the
            // ExecutionException; DefaultPropertiesUtilImpl.getPropertiesValue catches this and
            // returns its default.
            throw new RuntimeException("Failed to load properties file: " + file, e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.selvirio.common.properties.PropertiesHolder#getGlobalProperties()
     */
    @Override
    public Properties getGlobalProperties() {
        Properties props = null;
        // Without a configured global file this returns null and touches no cache.
        if (StringUtils.isNotEmpty(globalPropertiesFilename)) {
            props = getProperties(new File(globalPropertiesFilename));
            
        }
        return props;
    }

    
    /**
     * Does nothing if init never ran, since the cache is still null.
     */
    private void invalidateCache() {
        if (propertiesCache != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Destroying");
            }
            propertiesCache.invalidateAll();
        }
    }
    
    /**
     * Empties the cache before handing over to the parent's teardown.
     */
    @Override
    public void destroy() {
        invalidateCache();
        super.destroy();
    }
}
