/*
 * Lazily builds one PostgreSQL PGSimpleDataSource from a DatabaseInformationProvider's connection
 * details and caches it under the instance lock. init triggers the first build. A Guava EventBus
 * subscription clears the cache when an event names the provider's database, so the next
 * getDataSource call rebuilds it from current details. Set keepAlive and trustAllSsl before the
 * first build for them to apply.
 */
package com.selvirio.common.db.datasource.impl.postgresql;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.DatabaseInformationChangeEvent;
import com.selvirio.common.db.datasource.AbstractSingleDataSourceProviderImpl;
import com.selvirio.common.db.infoprovider.DatabaseInformationProvider;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgresqlSingleDataSourceProviderImpl extends
		AbstractSingleDataSourceProviderImpl {
	/**
	 * Null until first built and again after close; null tells getDataSource to build a new
	 * instance.
	 */
	private PGSimpleDataSource pgDataSource;
	private boolean trustAllSsl;
	private boolean keepAlive;

	

	public void init() {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Initializing");
		}
		getDataSource();
	}

	public DataSource getDataSource() {
		synchronized (this) {
			if (pgDataSource == null) {
				DatabaseInformationProvider dbInfoProvider = getDatabaseInformationProvider();
				if (dbInfoProvider == null) {
					this.getLog().warn("dbInfoProvider not available");
					// Nothing is cached, so a later call retries once a provider is set.
					return null;
				}
				if (this.getLog().isDebugEnabled()) {
					this.getLog().debug("Instantiating new PGXADataSource");
				}
				pgDataSource = new PGSimpleDataSource();
				pgDataSource.setDatabaseName(dbInfoProvider.getName());
				pgDataSource.setUser(dbInfoProvider.getUsername());
				pgDataSource.setPassword(dbInfoProvider.getPassword());
				pgDataSource.setServerName(dbInfoProvider.getHostname());
				pgDataSource.setPortNumber(dbInfoProvider.getPort());
				pgDataSource.setSsl(dbInfoProvider.isSsl());
				// The ssl mode is set to "require" only when the provider enables SSL and
				// trustAllSsl is true.
				if (dbInfoProvider.isSsl() && this.isTrustAllSsl())
					pgDataSource.setSslMode("require");
				pgDataSource.setTcpKeepAlive(this.isKeepAlive());
				if (getLog().isTraceEnabled()) {
					getLog().trace("Created: " + pgDataSource);
				}
			}

		}
		return pgDataSource;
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
		// StringUtils.equals is null-safe. With provider name "orders", an event for "orders"
		// clears the cache and one for "billing" does not.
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
			if (pgDataSource != null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Closing datasource.");
				}
				// Only the reference is dropped; the next getDataSource call rebuilds it.
				pgDataSource = null;
			}

		}
	}
	
	@Override
	public void destroy() {
		close();
		super.destroy();
	}
}
