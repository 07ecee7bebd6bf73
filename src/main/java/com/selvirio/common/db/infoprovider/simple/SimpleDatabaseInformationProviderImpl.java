package com.selvirio.common.db.infoprovider.simple;

import com.selvirio.common.db.infoprovider.AbstractDatabaseInformationProviderImpl;
import com.selvirio.common.db.infoprovider.DatabaseInformationProvider;

import net.sf.oval.constraint.NotEmpty;
import net.sf.oval.constraint.NotNegative;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This is a simple implementation of the {@link DatabaseInformationProvider}
 * interface.
 */
public class SimpleDatabaseInformationProviderImpl
            extends AbstractDatabaseInformationProviderImpl {

    /**
     * The OVal constraints are only declared here; a new instance holds null in every String field
     * until it is set.
     */
    @NotNull()
    @NotEmpty()
    private String name;

    @NotNull()
    @NotEmpty()
    private String username;

    @NotNull()
    @NotEmpty()
    private String password;

    @NotNull()
    @NotEmpty()
    private String hostname;

    /**
     * Zero meets this constraint; only a negative port breaks it.
     */
    @NotNegative()
    private int port;

    private boolean ssl;

    /**
     * Initializes a new instance of this class.
     */
    public SimpleDatabaseInformationProviderImpl() {
        // Fields start as null, 0 and false.
        super();
    }

    /**
     * Initializes a new instance of this class.
     * @param provider A provider with values to use to initially initialize
     *      this instance.
     */
    public SimpleDatabaseInformationProviderImpl(
                DatabaseInformationProvider provider) {
        super();
        try {
            // ignoreChanges stays raised for the whole copy and is lowered in finally, so it is
            // cleared even if a getter of the source throws. A null provider throws
            // NullPointerException on its first getter call.
            ignoreChanges.set(true);

            setHostname(provider.getHostname());
            setName(provider.getName());
            setPassword(provider.getPassword());
            setPort(provider.getPort());
            setSsl(provider.isSsl());
            setUsername(provider.getUsername());
        } finally {
            ignoreChanges.set(false);
        }
    }

    @Override
    public String getName() {
        // Every enter is paired with a leave in finally, so the monitor is left even when the body
        // throws.
        getInformationMonitor().enter();
        try {
            return name;
        } finally {
            getInformationMonitor().leave();
        }
    }

    @Override
    public String getUsername() {
        getInformationMonitor().enter();
        try {
            return username;
        } finally {
            getInformationMonitor().leave();
        }
    }

    @Override
    public String getPassword() {
        getInformationMonitor().enter();
        try {
            return password;
        } finally {
            getInformationMonitor().leave();
        }
    }

    @Override
    public String getHostname() {
        getInformationMonitor().enter();
        try {
            return hostname;
        } finally {
            getInformationMonitor().leave();
        }
    }

    @Override
    public int getPort() {
        getInformationMonitor().enter();
        try {
            return port;
        } finally {
            getInformationMonitor().leave();
        }
    }

    @Override
    public boolean isSsl() {
        getInformationMonitor().enter();
        try {
            return ssl;
        } finally {
            getInformationMonitor().leave();
        }
    }

    /**
     * Sets the value for the {@link #name} field.
     * @param name The new value for the field.
     */
    public void setName(String name) {
        getInformationMonitor().enter();
        try {
            // The old value is compared before it is overwritten. StringUtils.equals treats two
            // nulls as equal, so setting null over null fires no event.
            boolean doFireChangeEvent = !StringUtils.equals(this.name, name);

            this.name = name;

            if (doFireChangeEvent) {
                // The event fires while the monitor is still held, so listeners run before leave.
                fireDatabaseInformationChanged();
            }
        } finally {
            getInformationMonitor().leave();
        }
    }

    /**
     * Sets the value for the {@link #username} field.
     * @param username The new value for the field.
     */
    public void setUsername(String username) {
        getInformationMonitor().enter();
        try {
            boolean doFireChangeEvent = !StringUtils.equals(this.username,
                                                            username);

            this.username = username;

            if (doFireChangeEvent) {
                fireDatabaseInformationChanged();
            }
        } finally {
            getInformationMonitor().leave();
        }
    }

    /**
     * Sets the value for the {@link #password} field.
     * @param password The new value for the field.
     */
    public void setPassword(String password) {
        getInformationMonitor().enter();
        try {
            boolean doFireChangeEvent = !StringUtils.equals(this.password,
                                                            password);

            this.password = password;

            if (doFireChangeEvent) {
                fireDatabaseInformationChanged();
            }
        } finally {
            getInformationMonitor().leave();
        }
    }

    /**
     * Sets the value for the {@link #hostname} field.
     * @param hostname The new value for the field.
     */
    public void setHostname(String hostname) {
        getInformationMonitor().enter();
        try {
            boolean doFireChangeEvent = !StringUtils.equals(this.hostname,
                                                            hostname);

            this.hostname = hostname;

            if (doFireChangeEvent) {
                fireDatabaseInformationChanged();
            }
        } finally {
            getInformationMonitor().leave();
        }
    }

    /**
     * Sets the value for the {@link #port} field.
     * @param port The new value for the field.
     */
    public void setPort(int port) {
        getInformationMonitor().enter();
        try {
            // The event fires only on a real change; setting 5432 over 5432 fires nothing.
            boolean doFireChangeEvent = (this.port != port);

            this.port = port;

            if (doFireChangeEvent) {
                fireDatabaseInformationChanged();
            }
        } finally {
            getInformationMonitor().leave();
        }
    }

    /**
     * Sets the value for the {@link #ssl} field.
     * @param ssl The new value for the field.
     */
    public void setSsl(boolean ssl) {
        getInformationMonitor().enter();
        try {
            boolean doFireChangeEvent = (this.ssl != ssl);

            this.ssl = ssl;

            if (doFireChangeEvent) {
                fireDatabaseInformationChanged();
            }
        } finally {
            getInformationMonitor().leave();
        }
    }

    @Override
    protected ToStringBuilder getToStringBuilder() {
        // The password is deliberately not appended, so it never appears in the string output.
        return super.getToStringBuilder().append(
                                                "name", getName()).append(
                                                "username", getUsername()).
                    append("hostname", getHostname()).append(
                                                "port", getPort()).append(
                                                "ssl", isSsl());
    }

    protected DatabaseInformationProvider cloneImpl() {
        // The copy constructor reads the six values through this object's getters, so the clone
        // starts with the same values.
        return new SimpleDatabaseInformationProviderImpl(this);
    }
}
