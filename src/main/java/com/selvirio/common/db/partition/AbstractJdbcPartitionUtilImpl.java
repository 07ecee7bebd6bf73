/*
 * Creates and checks database partitions over JDBC, supplying the storage side left abstract by
 * the partition naming base class. createPartition gets the partition name from the base class,
 * then runs a subclass-supplied statement on a superuser connection inside a new transaction of
 * its own. doesPartitionExistImpl runs a subclass-supplied query on a read-only connection, and
 * the base class's name cache calls it on a miss. Both need the template and transaction factories
 * set through the setters first. createPartition evicts the name from the shared cache whether it
 * succeeds or fails, so the next existence check goes back to the database.
 */
package com.selvirio.common.db.partition;

import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimeZone;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public abstract class AbstractJdbcPartitionUtilImpl extends
		AbstractPartitionUtilImpl {

	/**
	 * Set through setTemplateFactory and supplies JDBC templates for the connection type each
	 * operation needs; while null, create and exist checks throw IllegalStateException.
	 */
	private TemplateFactory templateFactory;
	/**
	 * Set through setTransactionFactory; like the template factory, it must be non-null before any
	 * create or existence check.
	 */
	private TransactionFactory transactionFactory;
	
	public TemplateFactory getTemplateFactory() {
		return templateFactory;
	}

	public void setTemplateFactory(TemplateFactory templateFactory) {
		this.templateFactory = templateFactory;
	}

	public TransactionFactory getTransactionFactory() {
		return transactionFactory;
	}

	public void setTransactionFactory(TransactionFactory transactionFactory) {
		this.transactionFactory = transactionFactory;
	}

	/**
	 * Subclasses build the statement that creates the partition; partitionName arrives already
	 * computed, and inTimeZone may be null, meaning the default zone.
	 */
	protected abstract PreparedStatementCreator getCreatePartitionPreparedStatementCreator(final String parentTable, final String partitionName, final PartitionType type, final Object typeObject, final String typeColumn, final String addlSql, final TimeZone inTimeZone);
	
	@Override	
	public void createPartition(String parentTable, PartitionType type,
			Object typeObject, String typeColumn, String addlSql) {
		
		// A null time zone means the partition bounds use the JVM default zone and the name
		// carries no zone suffix.
		createPartition(parentTable, type, typeObject, typeColumn, addlSql, null);
		
	}

	@Override	
	public void createPartition(final String parentTable, final PartitionType type,
			final Object typeObject, final String typeColumn, final String addlSql, final TimeZone inTimeZone) {
		
		// Computed before the try so the catch block can evict the same name; an empty parent or a
		// type mismatch throws IllegalArgumentException here, before any database work.
		final String partitionName = this.getPartitionName(parentTable, type, typeObject, inTimeZone);
		
		if (getLog().isDebugEnabled()) getLog().debug("Creating partition, parent = " + parentTable + ", type = " + type + ", typeObject = " + typeObject + ", tablename = " + partitionName + ", addlSql = " + addlSql + ", timezone = " + inTimeZone);

		try {
		
			// Checked inside the try so a missing factory is also logged and evicts the cache
			// entry before the exception is rethrown.
			if (getTransactionFactory() == null || getTemplateFactory() == null) {
				
				throw new IllegalStateException("Cannot create partition, transaction factory " + getTransactionFactory() + ", template factory = " + getTemplateFactory());
			}
		
			// PROPAGATION_REQUIRES_NEW gives the create its own transaction, separate from any the
			// caller holds, so it commits or rolls back on its own.
			getTransactionFactory().getTransaction(TransactionDefinition.PROPAGATION_REQUIRES_NEW, TransactionDefinition.ISOLATION_DEFAULT, false).execute(new TransactionCallbackWithoutResult(){

				@Override
				protected void doInTransactionWithoutResult(TransactionStatus ts) {
					
					// Creation uses a SUPERUSER connection, while existence checks use READONLY;
					// the update count from executeUpdate is not used.
					getTemplateFactory().createJdbcTemplate(ConnectionType.SUPERUSER).execute(
							getCreatePartitionPreparedStatementCreator(parentTable, partitionName, type, typeObject, typeColumn, addlSql, inTimeZone),
							new PreparedStatementCallback<Object>(){
								
								@Override
								public Object doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {

									return ps.executeUpdate();
									
								}

						});
					
				}
				
			});
			// the partition now exists: drop a cached "does not exist"
			partitionNameCache.invalidate(partitionName);
		
		}
		catch (Exception e) {
			
			getLog().error("Failed to create partition", e);
			// Evicted on failure too, so the next check queries the database instead of reusing a
			// cached answer; the original exception is then rethrown unchanged.
			partitionNameCache.invalidate(partitionName);
			throw e;
			
		}
		
	}
	
	/**
	 * The query must return a result whose first row holds a boolean in its first column, since
	 * that is all doesPartitionExistImpl reads.
	 */
	protected abstract PreparedStatementCreator getPartitionExistsPreparedStatementCreator(final String partitionName);

	@Override
	protected boolean doesPartitionExistImpl(final String partitionName) {
		
		if (getLog().isDebugEnabled()) getLog().debug("Checking if partition exists, name = " + partitionName);


		// Called by the base class's cache loader on a miss, so its answer is reused for up to 60
		// seconds.
		if (getTransactionFactory() != null && getTemplateFactory() != null) {
			return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Boolean>(){
				@Override
				public Boolean doInTransaction(TransactionStatus ts) {
	
					return getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY).query(getPartitionExistsPreparedStatementCreator(partitionName), 
							new ResultSetExtractor<Boolean>(){
								@Override
								public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
									// Only the first row is read, and its first column decides the
									// answer.
									rs.next();
									return rs.getBoolean(1);
								}
							});
										
					
				}

			});
		
		}
		else {
			
			throw new IllegalStateException("Cannot check partition status, transaction factory " + getTransactionFactory() + ", template factory = " + getTemplateFactory());
		}
		
		
	}

}
