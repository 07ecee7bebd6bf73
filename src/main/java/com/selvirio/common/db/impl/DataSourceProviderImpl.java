/*
 * Routes each ConnectionType request to one of three separately injected single-source providers
 * and returns that provider's DataSource. Each provider can carry different credentials. The
 * providers are set only through the setters and getDataSource only reads them, so every type a
 * caller uses must have its provider set before the first request.
 */
package com.selvirio.common.db.impl;

import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.datasource.DataSourceProvider;
import com.selvirio.common.db.datasource.SingleDataSourceProvider;
import com.selvirio.objectbase.AbstractLoggingObject;

import javax.sql.DataSource;

/**
 * DataSourceProvider implementation, which allows for different datasources (with different credentials)
 * to be provided.
 */
public class DataSourceProviderImpl extends AbstractLoggingObject implements DataSourceProvider {
    /**
     * Each field serves one ConnectionType. Any of them may stay null, and a request for that type
     * then yields a null DataSource instead of an error.
     */
    private SingleDataSourceProvider standardDataSourceProvider;
    private SingleDataSourceProvider readOnlyDataSourceProvider;
    private SingleDataSourceProvider superUserDataSourceProvider;

    @Override
	public DataSource getDataSource(ConnectionType type) {
    	SingleDataSourceProvider provider = null;
        // Switching on a null type throws NullPointerException. A ConnectionType constant not
        // listed here reaches the default branch and fails with IllegalArgumentException.
        switch(type) {
        case READONLY:
        	provider = getReadOnlyDataSourceProvider();
        	break;
        case STANDARD:
        	provider = getStandardDataSourceProvider();
        	break;
        case SUPERUSER:
        	provider = getSuperUserDataSourceProvider();
        	break;
        default:
        	throw new IllegalArgumentException("ConnectionType " + type + " not implemented");
        }
        if (getLog().isTraceEnabled()) {
        	getLog().trace("Getting DataSource, type = " + type + ", provider = " + provider);
        }
    	// A provider that was never set gives null here instead of an exception, so callers must
    	// handle a null DataSource.
    	return (provider != null) ? provider.getDataSource() : null;
	}
    
    /**
     * This only logs at trace level and prepares nothing, so the providers may be set before or
     * after it runs.
     */
    public void init() {
    	if (getLog().isTraceEnabled()) {
    		getLog().trace("Initialized");
    	}
    }
	
	public SingleDataSourceProvider getStandardDataSourceProvider() {
		return standardDataSourceProvider;
	}

	public void setStandardDataSourceProvider(
			SingleDataSourceProvider standardDataSourceProvider) {
		this.standardDataSourceProvider = standardDataSourceProvider;
	}

	public SingleDataSourceProvider getReadOnlyDataSourceProvider() {
		return readOnlyDataSourceProvider;
	}

	public void setReadOnlyDataSourceProvider(
			SingleDataSourceProvider readOnlyDataSourceProvider) {
		this.readOnlyDataSourceProvider = readOnlyDataSourceProvider;
	}

	public SingleDataSourceProvider getSuperUserDataSourceProvider() {
		return superUserDataSourceProvider;
	}

	public void setSuperUserDataSourceProvider(
			SingleDataSourceProvider superUserDataSourceProvider) {
		this.superUserDataSourceProvider = superUserDataSourceProvider;
	}

    private DataSource getDataSource(SingleDataSourceProvider provider) {
    	if (provider != null) {
    		return provider.getDataSource();
    	} else {
    		throw new IllegalStateException("Provider for datasource not available");
    	}
    }
}
