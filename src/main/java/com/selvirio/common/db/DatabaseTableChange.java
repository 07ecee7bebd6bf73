package com.selvirio.common.db;

/**
 * Enum to indicate what type of change occurred to a table
 *
 */
public enum DatabaseTableChange {
    /**
     * Rows were inserted into the table
     */
    INSERT,

    /**
     * Rows were modified in the table
     */
    UPDATE,

    /**
     * Rows were deleted from the table
     */
    DELETE
}
