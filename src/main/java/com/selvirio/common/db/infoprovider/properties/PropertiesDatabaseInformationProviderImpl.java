/*
 * Supplies database connection settings (name, username, password, hostname, port and SSL flag)
 * from a named properties file held by a PropertiesHolder, layered over the values kept by
 * SimpleDatabaseInformationProviderImpl. Each overridden getter looks up its configured key, falls
 * back to the currently stored value, stores the result through the superclass setter and returns
 * it, so every read refreshes the cached value. init primes all six values once while the
 * superclass ignoreChanges flag is raised. propertiesChanged is an event-bus handler that, inside
 * the information monitor, rereads the settings and calls fireDatabaseInformationChanged when its
 * comparison finds a difference.
 */
package com.selvirio.common.db.infoprovider.properties;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.infoprovider.simple.SimpleDatabaseInformationProviderImpl;
import com.selvirio.common.properties.PropertiesChangeEvent;
import com.selvirio.common.properties.PropertiesHolder;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class PropertiesDatabaseInformationProviderImpl extends SimpleDatabaseInformationProviderImpl {

    /**
     * Source of the Properties objects: each lookup asks it for the file named by
     * propertiesFilename, and propertiesChanged reacts only to events whose source is this same
     * instance.
     */
    private PropertiesHolder propertiesHolder;

    private String propertiesFilename;

    /**
     * Key for each setting. A null or empty key makes the matching getter skip the file and keep
     * the stored value.
     */
    private String namePropertiesKey;

    private String usernamePropertiesKey;

    private String passwordPropertiesKey;

    private String hostnamePropertiesKey;

    private String portPropertiesKey;

    private String sslPropertiesKey;

    public PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }

    /**
     * Must run after the holder, filename and keys are set, since each getter reads through them.
     * The flag is lowered in finally, so a failing read such as a non-numeric port does not leave
     * it raised.
     */
    public void init() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing");
        }

        // Initialize cached values
        try {
            super.ignoreChanges.set(true);

            getName();
            getUsername();
            getPassword();
            getHostname();
            getPort();
            isSsl();
        }
        finally {
            super.ignoreChanges.set(false);
        }
    }

    public void setPropertiesHolder(PropertiesHolder propertiesHolder) {
        this.propertiesHolder = propertiesHolder;
    }

    public String getPropertiesFilename() {
        return propertiesFilename;
    }

    public void setPropertiesFilename(String propertiesFilename) {
        this.propertiesFilename = propertiesFilename;
    }

    public String getNamePropertiesKey() {
        return namePropertiesKey;
    }

    public void setNamePropertiesKey(String namePropertiesKey) {
        this.namePropertiesKey = namePropertiesKey;
    }

    public String getUsernamePropertiesKey() {
        return usernamePropertiesKey;
    }

    public void setUsernamePropertiesKey(String usernamePropertiesKey) {
        this.usernamePropertiesKey = usernamePropertiesKey;
    }

    public String getPasswordPropertiesKey() {
        return passwordPropertiesKey;
    }

    public void setPasswordPropertiesKey(String passwordPropertiesKey) {
        this.passwordPropertiesKey = passwordPropertiesKey;
    }

    public String getHostnamePropertiesKey() {
        return hostnamePropertiesKey;
    }

    public void setHostnamePropertiesKey(String hostnamePropertiesKey) {
        this.hostnamePropertiesKey = hostnamePropertiesKey;
    }

    public String getPortPropertiesKey() {
        return portPropertiesKey;
    }

    public void setPortPropertiesKey(String portPropertiesKey) {
        this.portPropertiesKey = portPropertiesKey;
    }

    public String getSslPropertiesKey() {
        return sslPropertiesKey;
    }

    public void setSslPropertiesKey(String sslPropertiesKey) {
        this.sslPropertiesKey = sslPropertiesKey;
    }

    /**
     * Raw lookup in the configured file, returning null when the file lacks the key.
     */
    private String getProperty(String key) {
        return getPropertiesHolder().getProperties(getPropertiesFilename()).getProperty(key);
    }

    /**
     * With a null or empty key the default comes back untouched. Otherwise the file value is used,
     * or the default if the key is absent, and one leading and one trailing double quote are
     * removed: a stored "db1" in quotes yields db1, and ""x yields "x. The default is also
     * stripped whenever the key is set.
     */
    private String getProperty(String key, String defaultValue) {
        // Password values are not written to the log
        boolean isPassword = StringUtils.isNotEmpty(key) && key.equals(getPasswordPropertiesKey());

        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting property " + key + ", default value " + (isPassword ? "****" : defaultValue));
        }

        String value = defaultValue;

        if (StringUtils.isNotEmpty(key)) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting property " + key + " from file " + propertiesFilename);
            }

            // a key the file lacks keeps the default value
            value = Objects.toString(getProperty(key), defaultValue);

            if (value != null) {
                value = value.replaceAll("^\"", "").replaceAll("\"$", "");
            }
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Returning value: " + (isPassword ? "****" : value));
        }

        return value;
    }

    @Override
    public String getName() {
        // The stored name serves as the fallback, so a key missing from the file leaves the
        // current value in place.
        setName(getProperty(getNamePropertiesKey(), super.getName()));
        return super.getName();
    }

    @Override
    public String getUsername() {
        setUsername(getProperty(getUsernamePropertiesKey(), super.getUsername()));
        return super.getUsername();
    }

    @Override
    public String getPassword() {
        setPassword(getProperty(getPasswordPropertiesKey(), super.getPassword()));
        return super.getPassword();
    }

    @Override
    public String getHostname() {
        setHostname(getProperty(getHostnamePropertiesKey(), super.getHostname()));
        return super.getHostname();
    }

    @Override
    public int getPort() {
        // The current port goes in as text, for example 5432 becomes "5432" and is parsed back. A
        // file value that is not a decimal integer makes parseInt throw NumberFormatException.
        super.setPort(Integer.parseInt(getProperty(getPortPropertiesKey(), Integer.toString(super.getPort()))));
        return super.getPort();
    }

    @Override
    public boolean isSsl() {
        // parseBoolean yields true only for "true" in any letter case, so a value such as "yes" or
        // "1" turns SSL off.
        super.setSsl(Boolean.parseBoolean(getProperty(getSslPropertiesKey(), Boolean.toString(super.isSsl()))));
        return super.isSsl();
    }

    @Override
    protected ToStringBuilder getToStringBuilder() {
        // Adds the file name and key names, not the resolved values, so the password itself never
        // appears in the output.
        return super.getToStringBuilder()
        .append("propertiesFilename", getPropertiesFilename())
        .append("namePropertiesKey", getNamePropertiesKey())
        .append("usernamePropertiesKey", getUsernamePropertiesKey())
        .append("passwordPropertiesKey", getPasswordPropertiesKey())
        .append("hostnamePropertiesKey", getHostnamePropertiesKey())
        .append("portPropertiesKey", getPortPropertiesKey())
        .append("sslPropertiesKey", getSslPropertiesKey());
    }

    @Subscribe
    public void propertiesChanged(PropertiesChangeEvent event) {

        if (getLog().isTraceEnabled()) {
            getLog().trace("propertiesChanged = " + event);
        }

        // Reference comparison, so events from any other holder are ignored.
        if (event.getSource() == getPropertiesHolder()) {
            getInformationMonitor().enter();
            try {
                // Each operand pairs a getter result with a fresh lookup that uses the stored
                // value as its default. The || chain stops at the first difference, so later
                // fields are not read for that event.
                boolean dbInfoChanged = !StringUtils.equals(getName(), getProperty(getNamePropertiesKey(), super.getName()))
                                     || !StringUtils.equals(getUsername(), getProperty(getUsernamePropertiesKey(), super.getUsername()))
                                     || !StringUtils.equals(getPassword(), getProperty(getPasswordPropertiesKey(), super.getPassword()))
                                     || !StringUtils.equals(getHostname(), getProperty(getHostnamePropertiesKey(), super.getHostname()))
                                     || super.getPort() != Integer.parseInt(getProperty(getPortPropertiesKey(), Integer.toString(super.getPort())))
                                     || super.isSsl() != Boolean.parseBoolean(getProperty(getSslPropertiesKey(), Boolean.toString(super.isSsl())));

                if (dbInfoChanged) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("DB info has changed");
                    }
                    fireDatabaseInformationChanged();
                }
                else if (getLog().isTraceEnabled()) {
                    getLog().trace("DB info unchanged");
                }
            }
            finally {
                // Runs even when a port parse throws, so the monitor is always left before the
                // exception propagates.
                getInformationMonitor().leave();
            }
        }
    }
}
