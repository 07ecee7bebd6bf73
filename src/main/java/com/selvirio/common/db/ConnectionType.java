package com.selvirio.common.db;

/**
 * This enum is used to indicate what type of connection you want provided.  You can ignore this
 * enumeration if you provide the underlying Connection info differently
 *
 */
public enum ConnectionType {
    /**
     * Standard read/write user
     */
    STANDARD,

    /**
     * Read only user
     */
    READONLY,

    /**
     * Admin user
     */
    SUPERUSER
}
