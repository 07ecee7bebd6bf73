package com.selvirio.common.db.datasource;

import com.selvirio.common.db.ConnectionType;

import javax.sql.DataSource;

/**
 * DataSourceProvider interface. This interface in conjunction with the ConnectionType parameter
 * allows multiple data sources to be made available. For example the superuser type may have more
 * permissions than the standard one.
 */
public interface DataSourceProvider {
	/**
	 * Each ConnectionType may map to a data source with its own credentials.
	 */
	DataSource getDataSource(ConnectionType type);
}
