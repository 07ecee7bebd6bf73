package com.selvirio.common.db.datasource;

import javax.sql.DataSource;

/**
 * Allows for multiple datasource providers, but just one type of connection.
 */
public interface SingleDataSourceProvider {
	/**
	 * Exposes one data source; the connection type is fixed by the implementor.
	 */
	DataSource getDataSource();
}
