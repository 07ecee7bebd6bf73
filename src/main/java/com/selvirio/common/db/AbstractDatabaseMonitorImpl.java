package com.selvirio.common.db;

import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base class to monitor database changes, periodically
 * querying the database for column change metrics and
 * then firing events if changes are detected
 *
 */
public abstract class AbstractDatabaseMonitorImpl extends AbstractEventBusUser {

    /**
     * Cached state per table, keyed by the lower-cased name; always locked on itself because the
     * polling thread and the subclasses' setters or clearTableStates may touch it at the same
     * time.
     */
    private final Map<String, DatabaseTableState> tableState = new HashMap<>();
    private long monitorIntervalMs;
    private ScheduledExecutorServiceFactory scheduledExecutorServiceFactory;
    private ScheduledFuture monitorJob;

    /**
     * Lower-cases names so "Orders" and "ORDERS" share one cache entry and one event name; a null
     * name throws here.
     */
    private String formatTableName(final String tableName) {
        return tableName.toLowerCase();
    }

    /**
     * The event is always built and logged, but posted only when an event bus is set; changes may
     * be empty.
     */
    protected void fireDatabaseTableChangeEvent(final String tableName, final DatabaseTableChange... changes) {
        final String fTableName = this.formatTableName(tableName);
        final DatabaseTableChangeEvent evt = new DatabaseTableChangeEvent(this, fTableName, changes);
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Firing database table change event: " + evt);
        }
        if (this.getEventBus() != null) {
            this.getEventBus().post(evt);
        }
    }

    /**
     * The interval (in milliseconds) at which to monitor the
     * database for table state changes
     *
     * @return the interval
     */
    public long getMonitorIntervalMs() {
        return this.monitorIntervalMs;
    }

    /**
     * The interval (in milliseconds) at which to monitor the
     * database for table state changes
     *
     * @param monitorIntervalMs the interval
     */
    public void setMonitorIntervalMs(final long monitorIntervalMs) {
        this.monitorIntervalMs = monitorIntervalMs;
    }

    /**
     * The executor service factory used to get a scheduled executor and monitor
     * for database state changes
     *
     * @return the factory
     */
    public ScheduledExecutorServiceFactory getScheduledExecutorServiceFactory() {
        return this.scheduledExecutorServiceFactory;
    }

    /**
     * The executor service factory used to get a scheduled executor and monitor
     * for database state changes
     *
     * @param scheduledExecutorServiceFactory the factory
     */
    public void setScheduledExecutorServiceFactory(final ScheduledExecutorServiceFactory scheduledExecutorServiceFactory) {
        this.scheduledExecutorServiceFactory = scheduledExecutorServiceFactory;
    }

    /**
     * Method used to query the database for the the current state
     * of the underlying database tables for each column in the table
     *
     * @return the current database table state
     */
    protected abstract Collection<DatabaseTableState> getCurrentTableState();

    /**
     * Initializes the monitoring at the interval defined by monitorIntervalMs
     */
    public void init() {
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Beginning monitoring");
        }
        // An initial delay of 0 runs the first poll at once. The interval must be above zero or
        // scheduleAtFixedRate throws, and the factory must be set before init.
        this.monitorJob = this.getScheduledExecutorServiceFactory().getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Every exception is caught because a run that throws stops all later runs of a
                // fixed-rate task; a failed poll is only logged, and the next one still runs.
                try {
                    final Collection<DatabaseTableState> tableStates = AbstractDatabaseMonitorImpl.this.getCurrentTableState();
                    // A null result counts as no tables, so nothing is compared or fired.
                    if (tableStates != null) {
                        for (final DatabaseTableState tableState : tableStates) {
                            AbstractDatabaseMonitorImpl.this.fireDatabaseTableChangeEventIfNeeded(tableState);
                        }
                    }
                } catch (final Exception e) {
                    AbstractDatabaseMonitorImpl.this.getLog().error("Erroring monitoring database state", e);
                }

            }
        }, 0, this.getMonitorIntervalMs(), TimeUnit.MILLISECONDS);
    }

    /**
     * Stop monitoring when destroyed
     */
    @Override
    public void destroy() {
        if (this.monitorJob != null) {
            if (this.getLog().isTraceEnabled()) {
                this.getLog().trace("Cancelling monitoring on destroy");
            }
            // false lets a poll already running finish rather than interrupting it mid-query.
            this.monitorJob.cancel(false);
        }
        super.destroy();
    }

    /**
     * Retrieves the cached table state of a table in the
     * database
     *
     * @param tableName The name of the table (without schema information)
     * @return the cached state of the table
     */
    protected DatabaseTableState getTableState(final String tableName) {
        DatabaseTableState state;
        synchronized (this.tableState) {
            state = this.tableState.get(this.formatTableName(tableName));
        }
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Read state " + state + " for table " + tableName);
        }
        return state;
    }

    /**
     * Sets the cached table state of a table in the
     * database
     *
     * @param tableName The name of the table (without schema information)
     * @param state the cached state of the table
     */
    protected void setTableState(final String tableName, final DatabaseTableState state) {
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Setting state " + state + " for table " + tableName);
        }
        synchronized (this.tableState) {
            this.tableState.put(this.formatTableName(tableName), state);
        }
    }

    protected void clearTableStates(){
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("Clearing all table states");
        }
        synchronized (this.tableState) {
            this.tableState.clear();
        }
    }

    /**
     * Fires a database change event if the new state is different
     * than what is currently cached for the table
     *
     * @param newState the new state to be compared
     */
    protected void fireDatabaseTableChangeEventIfNeeded(final DatabaseTableState newState) {
        // On the first sighting of a table, oldState becomes newState, so no count differs, yet
        // oldState == newState still fires one event with no changes and caches the state.
        // Example: first poll insert=5 fires an empty event; next poll insert=7 fires INSERT;
        // insert=7 again fires nothing.
        final String tableName = newState.getName();
        final Set<DatabaseTableChange> changes = new HashSet<>();
        DatabaseTableState oldState = this.getTableState(tableName);
        if (oldState == null) {
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("No previous state.  Initializing to curren state.");
            }
            oldState = newState;
        }
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Firing changes to table " + tableName + " if needed.  Old state = " + oldState + ", new state = " + newState);
        }

        if (oldState.getDeleteCount() != newState.getDeleteCount()) {
            changes.add(DatabaseTableChange.DELETE);
        }
        if (oldState.getInsertCount() != newState.getInsertCount()) {
            changes.add(DatabaseTableChange.INSERT);
        }
        if (oldState.getUpdateCount() != newState.getUpdateCount()) {
            changes.add(DatabaseTableChange.UPDATE);
        }
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("Discovered changes are: " + changes);
        }
        // The new state is cached only when an event fires, so a poll with equal counts leaves the
        // cached object untouched.
        if (oldState == newState || changes.size() > 0) {
            this.fireDatabaseTableChangeEvent(tableName, changes.toArray(new DatabaseTableChange[]{}));
            this.setTableState(tableName, newState);
        }
    }
}
