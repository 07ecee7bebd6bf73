package com.selvirio.common.db.datasource;

import javax.sql.XADataSource;

/**
 * Allows for multiple datasource providers, but just one type of connection.
 */
public interface SingleXADataSourceProvider {
	/**
	 * XA counterpart of SingleDataSourceProvider, serving one connection type only.
	 */
	XADataSource getXADataSource();
}
