package com.selvirio.common.db.infoprovider;

/**
 * DatabaseInformationProvider interface. Implementors should provide the database information.
 */
public interface DatabaseInformationProvider extends Cloneable {
    /**
     * @return name
     */
    String getName();
    /**
     * @return username
     */
    String getUsername();
    /**
     * @return password
     */
    String getPassword();
    /**
     * @return hostname
     */
    String getHostname();
    /**
     * @return port
     */
    int getPort();
    /**
     * @return ssl
     */
    boolean isSsl();

    /**
     * @return clone
     */
    DatabaseInformationProvider clone();
}
