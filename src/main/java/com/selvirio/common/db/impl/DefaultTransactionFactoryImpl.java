/*
 * Builds Spring TransactionTemplates over one injected PlatformTransactionManager. The two shorter
 * getTransaction overloads fill in defaults and pass on to the overload that takes a
 * TransactionDefinition. Every call creates a new template, and nothing is cached.
 */
package com.selvirio.common.db.impl;

import com.selvirio.common.db.TransactionFactory;
import com.selvirio.objectbase.AbstractLoggingObject;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Default Transaction factory.
 */
public class DefaultTransactionFactoryImpl extends AbstractLoggingObject implements TransactionFactory {
	private PlatformTransactionManager transactionManager;
	
	/*
	 * Spring accessors
	 */
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Setting transaction manager: " + transactionManager);
		}
		this.transactionManager = transactionManager;
	}
	
	/*
	 * TransactionFactory implementation
	 */
	@Override
	public TransactionTemplate getTransaction(boolean readOnly) {
		// PROPAGATION_SUPPORTS joins an existing transaction or runs without one. So with no outer
		// transaction, readOnly=true does not start a transaction.
		return getTransaction(TransactionDefinition.PROPAGATION_SUPPORTS, TransactionDefinition.ISOLATION_DEFAULT, readOnly);	
	}
	
	@Override
	public TransactionTemplate getTransaction(
			int propagation, int isolation, boolean readOnly) {
		// The propagation and isolation ints are expected to be TransactionDefinition constants.
		// The default timeout is kept.
		DefaultTransactionDefinition dtd = new DefaultTransactionDefinition(propagation);
		dtd.setIsolationLevel(isolation);
		dtd.setReadOnly(readOnly);
		return getTransaction(dtd);
	}
	
	@Override
	public TransactionTemplate getTransaction(TransactionDefinition definition) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Getting transaction, manager + " + 
					getTransactionManager() + 
					", propagation = " +
					definition.getPropagationBehavior() +
					", isolation = " + definition.getIsolationLevel() +
					", readonly = " + definition.isReadOnly());
		}
		// The manager is read at call time, so it must be set before this is called. If it is
		// still null, null is passed to TransactionTemplate unchanged.
		return new TransactionTemplate(getTransactionManager(), definition);
	}
}
