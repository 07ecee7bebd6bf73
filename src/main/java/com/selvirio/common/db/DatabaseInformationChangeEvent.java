package com.selvirio.common.db;

import java.util.EventObject;

/**
 * Event fired when a database changes
 *
 */
public class DatabaseInformationChangeEvent extends EventObject {

    private final String databaseName;

    /**
     * Constructor for DB Change Event
     *
     * @param source The source
     * @param databaseName The name of the database
     */
    public DatabaseInformationChangeEvent(final Object source, final String databaseName) {
        // A null source is rejected by EventObject; databaseName may be null.
        super(source);
        this.databaseName = databaseName;
    }

    /**
     * The name of the database that changed
     *
     * @return the database name
     */
    public String getDatabaseName() {
        return this.databaseName;
    }
}
