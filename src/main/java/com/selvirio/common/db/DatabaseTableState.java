package com.selvirio.common.db;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The insert, update and delete counts of a database table at one time
 */
public class DatabaseTableState {
    /**
     * Counts are stored exactly as given. Nothing here checks that they are non-negative or that
     * they only grow from one state to the next.
     */
    private String name;
    private long insertCount;
    private long updateCount;
    private long deleteCount;

    /**
     * @return the table name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name the table name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the number of rows inserted
     */
    public long getInsertCount() {
        return this.insertCount;
    }

    /**
     * @param insertCount the number of rows inserted
     */
    public void setInsertCount(final long insertCount) {
        this.insertCount = insertCount;
    }

    /**
     * @return the number of rows updated
     */
    public long getUpdateCount() {
        return this.updateCount;
    }

    /**
     * @param updateCount the number of rows updated
     */
    public void setUpdateCount(final long updateCount) {
        this.updateCount = updateCount;
    }

    /**
     * @return the number of rows deleted
     */
    public long getDeleteCount() {
        return this.deleteCount;
    }

    /**
     * @param deleteCount the number of rows deleted
     */
    public void setDeleteCount(final long deleteCount) {
        this.deleteCount = deleteCount;
    }

    @Override
    public String toString() {
        // Built by reflection, so any field added to this class shows up in the output without
        // changing this method.
        return ToStringBuilder.reflectionToString(this);
    }
}
