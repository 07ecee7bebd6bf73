/*
 * Lazily builds one PostgreSQL PGXADataSource from a DatabaseInformationProvider's connection
 * details and caches it under the instance lock. init triggers the first build. A Guava EventBus
 * subscription clears the cache when an event names the provider's database, so the next
 * getXADataSource call rebuilds from current details. Set keepAlive, trustAllSsl and socketTimeout
 * before the first build, because later changes only reach an instance built after a reset.
 */
package com.selvirio.common.db.datasource.impl.postgresql;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.DatabaseInformationChangeEvent;
import com.selvirio.common.db.datasource.AbstractSingleXADatasourceProviderImpl;
import com.selvirio.common.db.infoprovider.DatabaseInformationProvider;

import javax.sql.XADataSource;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.xa.PGXADataSource;

public class PostgresqlSingleXADataSourceProviderImpl extends
		AbstractSingleXADatasourceProviderImpl {
	/**
	 * Null until first built and again after close; null tells getXADataSource to build a new
	 * instance.
	 */
	private PGXADataSource pgXaDataSource;
	private boolean trustAllSsl;
	private boolean keepAlive;
	private int socketTimeout;
	
	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void init() {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Initializing");
		}
		getXADataSource();
	}

	public XADataSource getXADataSource() {
		synchronized (this) {
			if (pgXaDataSource == null) {
				DatabaseInformationProvider dbInfoProvider = getDatabaseInformationProvider();
				if (dbInfoProvider == null) {
					this.getLog().warn("dbInfoProvider not available");
					// Nothing is cached, so a later call retries once a provider is set.
					return null;
				}
				if (this.getLog().isDebugEnabled()) {
					this.getLog().debug("Instantiating new PGXADataSource");
				}
				pgXaDataSource = new PGXADataSource();
				pgXaDataSource.setDatabaseName(dbInfoProvider.getName());
				pgXaDataSource.setUser(dbInfoProvider.getUsername());
				pgXaDataSource.setPassword(dbInfoProvider.getPassword());
				pgXaDataSource.setServerName(dbInfoProvider.getHostname());
				pgXaDataSource.setPortNumber(dbInfoProvider.getPort());
				pgXaDataSource.setSsl(dbInfoProvider.isSsl());
				// A timeout of 0 or below leaves the driver's own setting untouched; 30 is passed
				// through as 30.
				if (this.getSocketTimeout() > 0 )
					pgXaDataSource.setSocketTimeout(this.getSocketTimeout());
				
				// The ssl mode is set to "require" only when the provider enables SSL and
				// trustAllSsl is true.
				if (dbInfoProvider.isSsl() && this.isTrustAllSsl())
					pgXaDataSource.setSslMode("require");
				pgXaDataSource.setTcpKeepAlive(this.isKeepAlive());
				if (getLog().isTraceEnabled()) {
					getLog().trace("Created: " + pgXaDataSource);
				}
			}

		}
		return pgXaDataSource;
	}

	public boolean isKeepAlive() {
		return this.keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public boolean isTrustAllSsl() {
		return this.trustAllSsl;
	}

	public void setTrustAllSsl(boolean trustAllSsl) {
		this.trustAllSsl = trustAllSsl;
	}

	@Subscribe
	public synchronized void resetOnDatabaseInformationChange(
			DatabaseInformationChangeEvent evt) {
		// StringUtils.equals is null-safe, so a null event name matches only a null provider name.
		if (getDatabaseInformationProvider() != null
				&& StringUtils.equals(getDatabaseInformationProvider().getName(),
						evt.getDatabaseName())) {
			if (getLog().isTraceEnabled()) {
				getLog().trace(
						"Information for database " + evt.getDatabaseName()
								+ " changed, closing connection");
			}
			close();
		}
	}

	public void close() {

		synchronized (this) {
			if (pgXaDataSource != null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Closing datasource.");
				}
				// Only the reference is dropped; the next getXADataSource call rebuilds it.
				pgXaDataSource = null;
			}

		}
	}
	
	@Override
	public void destroy() {
		// The cached instance is cleared before the superclass teardown runs.
		close();
		super.destroy();
	}
}
