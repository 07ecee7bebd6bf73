/*
 * Creates and checks PostgreSQL time-range partitions for the partition machinery of the abstract
 * base class. Whether a parent table is declaratively partitioned is read from
 * pg_partitioned_table, cached per table name, and returned by isUseParentTable. Partition
 * creation builds one SQL string when the statement is created. It first queries the catalog on
 * the same connection, then emits either a "partition of ... for values from ... to ..." clause or
 * an inheritance child with a CHECK constraint, both bounded by values from
 * getPartitionConstraints. Optional extra SQL is appended with name tokens substituted.
 */
package com.selvirio.common.db.partition.impl.postgresql;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.partition.AbstractJdbcPartitionUtilImpl;
import com.selvirio.common.db.partition.PartitionUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * PostgreSQL partition-utility, uses native PostgreSQL "declarative partitioning" feature.
 *
 */
public class PostgresqlJdbcPartitionUtilImpl extends AbstractJdbcPartitionUtilImpl {
    private static final String DATE_CONSTRAINT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Maps a table name, as given, to whether PostgreSQL lists it as partitioned. The builder sets
     * no expiry or size bound, so each answer is kept for the life of this instance and later
     * catalog changes are not seen.
     */
    private final LoadingCache<String, Boolean> tablePartitionCheckCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, Boolean>() {
                @Override
                public Boolean load(final String key) throws Exception {
                    // The lookup runs in a transaction from the factory against a read-only
                    // template. The ?::regclass cast resolves the name through the search path,
                    // and it raises an error for an unknown table rather than returning zero.
                    final int partitioned = getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Integer>() {
                        @Override
                        public Integer doInTransaction(final TransactionStatus status) {
                            return getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY).query("select count(*) from pg_partitioned_table where partrelid = (select ?::regclass::oid)", new Object[] {key}, new ResultSetExtractor<Integer>() {
                                @Override
                                public Integer extractData(final ResultSet rs) throws SQLException, DataAccessException {
                                    // count(*) returns exactly one row, so the result of next() is
                                    // not checked.
                                    rs.next();
                                    return rs.getInt(1);
                                }
                            });
                        }
                    }).intValue();
                    // One row means the table is declaratively partitioned; zero means it is a
                    // plain table.
                    return partitioned == 1;
                }
            });

    private String[] splitSchemaTable(final String tableName) {
        // Splits on every dot, so "sales.orders" gives two parts and a bare "orders" gives one.
        return tableName.split("\\.");
    }

    private String getTableName(final String schemaTableName) {
        final String[] schemaTable = splitSchemaTable(schemaTableName);
        // Takes the last segment, e.g. "sales.orders_p1" gives "orders_p1"; a name without a dot
        // comes back unchanged.
        return schemaTable[schemaTable.length - 1];
    }

    @Override
    protected boolean isUseParentTable(final String parentTable) {
        try {
            // The cache is keyed by the exact string, so "orders" and "public.orders" are loaded
            // and cached separately.
            return tablePartitionCheckCache.get(parentTable);
        } catch (final ExecutionException e) {
            // Checked loader failures are rethrown as Spring's unchecked data-access exception.
            throw new DataAccessResourceFailureException("Failed to determine table partition state for table " + parentTable, e);
        }
    }

    protected PreparedStatementCreator getPartitionExistsPreparedStatementCreator(final String partitionName) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Generating PSC for partition name: " + partitionName);
        }
        final String[] schemaTable = splitSchemaTable(partitionName);
        // Only a two-part name counts as schema plus table, so the query filters on both;
        // otherwise it filters on the table name alone, in any schema.
        final boolean hasSchema = (schemaTable.length == 2);
        return new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(final java.sql.Connection connection) throws SQLException {
                final PreparedStatement ps = connection.prepareStatement("select count(*) = 1 from pg_tables where " + ((hasSchema) ? "schemaname = ? and tablename = ?" : "tablename = ?"));
                // Parameter 1 is the schema when the name is qualified, otherwise the table name
                // itself.
                ps.setString(1, schemaTable[0]);
                if (hasSchema) {
                    ps.setString(2, schemaTable[1]);
                }
                return ps;
            }
        };
    }

    /**
     * Renders a partition bound as a SQL literal. Only time-based types are handled: the Date is
     * formatted with DATE_CONSTRAINT_FORMAT in the given zone and wrapped in single quotes. Any
     * other type throws IllegalArgumentException.
     */
    private String formatConstraint(final Object obj, final PartitionUtil.PartitionType type, final TimeZone inTimeZone) {
        String value = null;
        boolean doQuote = false;

        switch (type) {
            case HOURLY:
            case DAILY:
            case WEEKLY:
            case MONTHLY:
            case YEARLY:
                value = format(DATE_CONSTRAINT_FORMAT, (Date) obj, inTimeZone);
                doQuote = true;
                break;

            default:
                throw new IllegalArgumentException("Unhandled type: " + type);
        }

        return (doQuote ? "'" : "") + value + (doQuote ? "'" : "");
    }

    protected PreparedStatementCreator getCreatePartitionPreparedStatementCreator(final String parentTable, final String partitionName, final PartitionUtil.PartitionType type, final Object typeObject, final String typeColumn, final String addlSql, final TimeZone inTimeZone) {

        // A null zone means the JVM default. When the zone is null or equals the default, bounds
        // are plain literals. Otherwise each bound gets "::timestamp at time zone 'ID'" appended,
        // so PostgreSQL reads the wall-clock text in that zone.
        final TimeZone partTimeZone = inTimeZone != null ? inTimeZone : TimeZone.getDefault();
        final boolean isDefaultTimeZone = inTimeZone == null || partTimeZone.equals(TimeZone.getDefault());

        return new PreparedStatementCreator() {
            // Runs each time a statement is created, so this catalog check is not cached the way
            // isUseParentTable is.
            public PreparedStatement createPreparedStatement(final java.sql.Connection connection) throws SQLException {
                PreparedStatement ps = null;
                ResultSet rs = null;
                boolean parentUsesInheritance = false;
                try {
                    final String[] schemaTable = parentTable.split("\\.");
                    // Matches the parent by exact relname and namespace; an unqualified name is
                    // looked up in schema public, not the search path.
                    ps = connection.prepareStatement("select count(*) from pg_class c jOIN pg_namespace pn ON pn.oid = c.relnamespace join pg_partitioned_table ppt on (c.oid = ppt.partrelid) where c.relname  = ? and pn.nspname = ?");

                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Checking if parent table is declaratively inherited, schema/table: {}", new Object[] {schemaTable});
                    }

                    ps.setString(1, (schemaTable.length == 2) ? schemaTable[1] : schemaTable[0]);
                    ps.setString(2, (schemaTable.length == 2) ? schemaTable[0] : "public");
                    rs = ps.executeQuery();

                    if (rs.next()) {
                        // A count of zero means the parent is not declaratively partitioned, so
                        // the child is built with table inheritance instead.
                        parentUsesInheritance = (rs.getInt(1) == 0);
                    }
                } finally {
                    // Both resources are closed before the create statement is prepared on the
                    // same connection.
                    if (rs != null) {
                        JdbcUtils.closeResultSet(rs);
                    }
                    if (ps != null) {
                        JdbcUtils.closeStatement(ps);
                    }
                }

                if (getLog().isTraceEnabled()) {
                    getLog().trace("Creating SQL for partition-creation, parent " + parentTable + ", partition " + partitionName + ", type = " + type + ", type object: " + typeObject + ", type column: " + typeColumn + ", additional sql: " + addlSql + ", parent is declaratively inherited: " + parentUsesInheritance);
                }
                // The first entry is used as the lower bound and the second as the upper bound.
                final Object[] partitionConstraints = getPartitionConstraints(typeObject, type, inTimeZone);
                final StringBuilder sql = new StringBuilder();

                if (parentUsesInheritance) {
                    // LIKE ... INCLUDING ALL copies the parent's columns, defaults, constraints
                    // and indexes. The CHECK keeps the lower bound inclusive and the upper bound
                    // exclusive.
                    sql.append("create table if not exists ").append(partitionName).append(" ( like ").append(parentTable).append(" including all, check (").append(typeColumn).append(" >= ").append(formatConstraint(partitionConstraints[0], type, inTimeZone));
                    if (!isDefaultTimeZone) {
                        sql.append("::timestamp at time zone '").append(partTimeZone.getID()).append("'");
                    }
                    sql.append(" and ").append(typeColumn).append(" < ").append(formatConstraint(partitionConstraints[1], type, inTimeZone));
                    if (!isDefaultTimeZone) {
                        sql.append("::timestamp at time zone '").append(partTimeZone.getID()).append("'");
                    }
                    sql.append(")) inherits (").append(parentTable).append(")");
                } else {
                    // PostgreSQL treats FROM as inclusive and TO as exclusive, giving the same
                    // range as the CHECK form. "if not exists" makes repeated creation of one
                    // partition a no-op.
                    sql.append("create table if not exists ").append(partitionName).append(" partition of ");
                    sql.append(parentTable).append(" for values from (");
                    sql.append(formatConstraint(partitionConstraints[0], type, inTimeZone));
                    if (!isDefaultTimeZone) {
                        sql.append("::timestamp at time zone '").append(partTimeZone.getID()).append("'");
                    }
                    sql.append(") to (");
                    sql.append(formatConstraint(partitionConstraints[1], type, inTimeZone));
                    if (!isDefaultTimeZone) {
                        sql.append("::timestamp at time zone '").append(partTimeZone.getID()).append("'");
                    }
                    sql.append(")");
                }

                if (StringUtils.isNotEmpty(addlSql)) {
                    // Extra SQL follows a semicolon in the same statement. replaceAll treats the
                    // tokens as regular expressions and replaces them with the full partition name
                    // and its bare table name. The whole text, inserted names included, is then
                    // lowercased, and each "create index" becomes "create index if not exists" so
                    // reruns skip existing indexes.
                    sql.append(";").append(addlSql.replaceAll(PARTIION_NAME_TOKEN, partitionName).replaceAll(TABLE_NAME_TOKEN, getTableName(partitionName)).toLowerCase().replaceAll("create index", "create index if not exists"));
                }

                if (getLog().isTraceEnabled()) {
                    getLog().trace("SQL is: " + sql);
                }

                // The statement is only prepared here; the caller executes it.
                return connection.prepareStatement(sql.toString());
            }
        };
    }
}
