/*
 * Base class that holds one injected DatabaseInformationProvider for subclasses, alongside the
 * event-bus support inherited from AbstractEventBusUser. The field is assigned only through the
 * setter and stays null until then.
 */
package com.selvirio.common.db.infoprovider;

import com.selvirio.common.eventbus.AbstractEventBusUser;

/**
 * Abstract DatabaseInformationProviderConsumer class. Holds the DatabaseInformationProvider
 * used by derived classes.
 */
public abstract class AbstractDatabaseInformationProviderConsumerImpl extends AbstractEventBusUser {
	private DatabaseInformationProvider databaseInformationProvider;

	public DatabaseInformationProvider getDatabaseInformationProvider() {
		return databaseInformationProvider;
	}

	public void setDatabaseInformationProvider(DatabaseInformationProvider databaseInformationProvider) {
		this.databaseInformationProvider = databaseInformationProvider;
		
	}	
}
