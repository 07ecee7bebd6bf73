package com.selvirio.common.db;

import java.util.EventObject;
import java.util.Set;

/**
 * Event fired when a DAO changes state
 *
 */
public class DatabaseDaoChangeEvent extends EventObject {

    /**
     * Keeps the caller's set itself, so later changes to that set show through getChanges.
     */
    private final Set<DatabaseTableChange> changes;

    /**
     * Constructor for DB DAO Change Event
     *
     * @param daoObject The DAO that changed
     * @param changes The changes that took place
     */
    public DatabaseDaoChangeEvent(final Object daoObject, final Set<DatabaseTableChange> changes) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(daoObject);
        this.changes = changes;
    }

    /**
     * The changes that took place
     *
     * @return the changes
     */
    public Set<DatabaseTableChange> getChanges() {
        return this.changes;
    }
}
