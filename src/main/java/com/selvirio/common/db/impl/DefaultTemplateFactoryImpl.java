/*
 * Hands out JdbcTemplates by ConnectionType, building each one once from the configured
 * DataSourceProvider and caching it under its type. Replacing the provider empties the cache, so
 * later requests build templates from the new provider. A READONLY request is served as STANDARD
 * while a writable Spring transaction synchronization is active on the current thread. With no
 * provider set, the factory returns null instead of a template.
 */
package com.selvirio.common.db.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.datasource.DataSourceProvider;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.concurrent.ExecutionException;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * JdbcTemplate Factory that connects to the database with the available credentials.
 * The default factory uses a cache to allow for reuse, but ensure that the correct
 * templates is used when the JdbcTransaction is active.
 */
public class DefaultTemplateFactoryImpl extends AbstractLoggingObject implements TemplateFactory {
	/**
	 * The cache has no size bound and is keyed by type. The loader reads the provider at load
	 * time, so a template built before a provider change stays in use only until invalidateAll in
	 * the setter.
	 */
	private final LoadingCache<ConnectionType, JdbcTemplate> typeTemplateCache = CacheBuilder.newBuilder().build(
			new CacheLoader<ConnectionType, JdbcTemplate>() {
				@Override
				public JdbcTemplate load(ConnectionType connectionType) throws Exception {
					if (getLog().isTraceEnabled()) {
						getLog().trace("No cached template found for type {}, creating", connectionType);
					}
					return new JdbcTemplate(getDataSourceProvider().getDataSource(connectionType));
				}
			});

	private DataSourceProvider dataSourceProvider;
	
	/*
	 * Spring accessors
	 */
	public DataSourceProvider getDataSourceProvider() {
		return dataSourceProvider;
	}

	public void setDataSourceProvider(DataSourceProvider dataSourceProvider) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Setting DataSourceProvider: " + dataSourceProvider);
		}
		this.dataSourceProvider = dataSourceProvider;
		if (getLog().isTraceEnabled()) {
			getLog().trace("Invalidating cache on provider change");
		}
		// Invalidation runs after the field assignment, so any reload that follows already sees
		// the new provider.
		typeTemplateCache.invalidateAll();
	}
	
	/*
	 * TemplateFactory implementation
	 */
	@Override
	public JdbcTemplate createJdbcTemplate(ConnectionType type) {
		JdbcTemplate jdbcTemplate = null;
		DataSourceProvider provider = getDataSourceProvider();
		// Without a provider this logs a warning and returns null instead of throwing.
		if (provider != null) {
			// we can't retrieve a read-only connection when we're technically in a read-write transaction
			if (type == ConnectionType.READONLY &&
				TransactionSynchronizationManager.isSynchronizationActive() &&
				!TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Requested read-only connection but there is a writable transaction active, keeping on same transaction");
				}
				// For example, a READONLY request inside an active transaction that is not
				// read-only becomes STANDARD here, so the cached STANDARD template is returned
				// instead of a separate READONLY one.
				type = ConnectionType.STANDARD;
			}
			if (getLog().isTraceEnabled()) {
				getLog().trace("Getting JDBC template for connection type: " + type);
			}
			try {
				// Each type is loaded only once, and every later call for that type gets the same
				// template. Checked loader exceptions arrive as ExecutionException and are
				// rethrown unchecked below. Runtime exceptions reach the caller as Guava's
				// UncheckedExecutionException, which is not caught here.
				jdbcTemplate = typeTemplateCache.get(type);
				if (getLog().isTraceEnabled()) {
					getLog().trace("Cached template is: " + jdbcTemplate);
				}
			} catch (ExecutionException e) {
				throw new RuntimeException("Failed to get template", e);
			}
		} else {
			if (getLog().isWarnEnabled()) {
				getLog().warn("Cannot create JdbcTemplate, provider is null");
			}
		}
		return jdbcTemplate;
	}
}
