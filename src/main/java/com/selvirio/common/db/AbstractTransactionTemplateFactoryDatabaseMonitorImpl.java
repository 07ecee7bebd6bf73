package com.selvirio.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class AbstractTransactionTemplateFactoryDatabaseMonitorImpl extends AbstractDatabaseMonitorImpl {
    private TemplateFactory templateFactory;
    private TransactionFactory transactionFactory;

    /**
     * The template factory used to query the database on table changes
     *
     * @return The JDBC Template Factory
     */
    public TemplateFactory getTemplateFactory() {
        return this.templateFactory;
    }

    /**
     * The template factory used to query the database on table changes
     *
     * @param templateFactory The JDBC Template Factory
     */
    public void setTemplateFactory(final TemplateFactory templateFactory) {
        // Replacing an existing factory drops cached counts, so the new source's counts are not
        // compared with the old one's and reported as changes; the first assignment keeps them.
        if (this.templateFactory != null) {
            this.clearTableStates();
        }
        this.templateFactory = templateFactory;
    }

    /**
     * The transaction factory used to query the database on table changes
     *
     * @return The transaction Factory
     */
    public TransactionFactory getTransactionFactory() {
        return this.transactionFactory;
    }

    /**
     * The transaction factory used to query the database on table changes
     *
     * @param transactionFactory The transaction Factory
     */
    public void setTransactionFactory(final TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    /**
     * Must return {String sql, Object[] args, int[] sqlTypes}; getCurrentTableState casts each
     * element by position.
     */
    protected abstract Object[] getInsertUpdateDeleteCountQuery();

    /**
     * Method used to query the database for the the current state
     * of the underlying database tables for each column in the table
     *
     * @return the current database table state
     */
    @Override
    protected Collection<DatabaseTableState> getCurrentTableState() {
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Getting current table state for tables");
        }
        // Missing factories throw here, before any transaction opens; the polling task catches and
        // logs it.
        if (this.getTransactionFactory() == null) {
            throw new IllegalStateException("No TransactionFactory currently defined");
        }
        if (this.getTemplateFactory() == null) {
            throw new IllegalStateException("No TemplateFactory currently defined");
        }
        // true requests a read-only transaction, matching the READONLY connection below.
        final TransactionTemplate tt = this.getTransactionFactory().getTransaction(true);
        return tt.execute(new TransactionCallback<Collection<DatabaseTableState>>() {
            @Override
            public Collection<DatabaseTableState> doInTransaction(final TransactionStatus status) {
                final JdbcTemplate jdbcTemplate = AbstractTransactionTemplateFactoryDatabaseMonitorImpl.this.getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY);
                final Object[] queryValues = AbstractTransactionTemplateFactoryDatabaseMonitorImpl.this.getInsertUpdateDeleteCountQuery();

                // Result columns are read by position: 1 table name, 2 inserts, 3 updates, 4
                // deletes. A SQL NULL count reads as 0.
                return jdbcTemplate.query((String) queryValues[0], (Object[]) queryValues[1], (int[]) queryValues[2], new RowMapper<DatabaseTableState>() {
                    @Override
                    public DatabaseTableState mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                        final DatabaseTableState state = new DatabaseTableState();
                        state.setName(rs.getString(1));
                        state.setInsertCount(rs.getLong(2));
                        state.setUpdateCount(rs.getLong(3));
                        state.setDeleteCount(rs.getLong(4));
                        if (AbstractTransactionTemplateFactoryDatabaseMonitorImpl.this.getLog().isTraceEnabled()) {
                            AbstractTransactionTemplateFactoryDatabaseMonitorImpl.this.getLog().trace("Read current table state: " + state);
                        }
                        return state;
                    }
                });
            }
        });

    }
}
