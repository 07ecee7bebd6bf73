package com.selvirio.common.db.datasource;

import com.selvirio.common.db.infoprovider.AbstractDatabaseInformationProviderConsumerImpl;

/**
 * Abstract dataSource provider that uses a single DatabaseInformationProvider.
 * The derived class is expected to keep the promise on implementing the
 * <pre>getDataSource</pre> method from the <pre>SingleDataSourceProvider</pre>
 */
public abstract class AbstractSingleDataSourceProviderImpl extends AbstractDatabaseInformationProviderConsumerImpl implements SingleDataSourceProvider {}
