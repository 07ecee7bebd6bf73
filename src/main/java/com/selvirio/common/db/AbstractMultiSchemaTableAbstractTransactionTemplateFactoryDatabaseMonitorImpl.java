/*
 * Adapts a subclass query builder that takes the configured schema and table lists to the array
 * form the parent's JdbcTemplate query needs. The subclass returns SQL text, a List of parameter
 * values and a List of Integer SQL types, which the override turns into a String, an Object[] and
 * an int[].
 */
package com.selvirio.common.db;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractMultiSchemaTableAbstractTransactionTemplateFactoryDatabaseMonitorImpl extends AbstractTransactionTemplateFactoryDatabaseMonitorImpl {
    private List<String> schemasToMonitor;
    private List<String> tablesToMonitor;

    public List<String> getSchemasToMonitor() {
        return schemasToMonitor;
    }

    public void setSchemasToMonitor(final List<String> schemasToMonitor) {
        this.schemasToMonitor = schemasToMonitor;
    }

    public List<String> getTablesToMonitor() {
        return tablesToMonitor;
    }

    public void setTablesToMonitor(final List<String> tablesToMonitor) {
        this.tablesToMonitor = tablesToMonitor;
    }

    /**
     * Implementations must return at least three elements, with a List at index 1 and a List of
     * Integer at index 2, or the casts below fail.
     */
    protected abstract Object[] getInsertUpdateDeleteCountQuery(List<String> schemasToMonitor, List<String> tablesToMonitor);

    @Override
    protected Object[] getInsertUpdateDeleteCountQuery() {
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("Getting database state query, schemas: " + this.getSchemasToMonitor() + ", tables: " + this.getTablesToMonitor() );
        }
        final Object[] values = this.getInsertUpdateDeleteCountQuery(this.getSchemasToMonitor(), this.getTablesToMonitor());
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("Getting table state, query = " + values[0] + ", parameters = " + values[1] + ", parameter types = " + values[2]);
        }
        // For example, {sql, [public], [12]} becomes {sql, Object[]{public}, int[]{12}}, matching
        // the casts in getCurrentTableState.
        return new Object[]{values[0], ((List)values[1]).toArray(), ArrayUtils.toPrimitive(((List<Integer>)values[2]).toArray(new Integer[]{}))};
    }

}
