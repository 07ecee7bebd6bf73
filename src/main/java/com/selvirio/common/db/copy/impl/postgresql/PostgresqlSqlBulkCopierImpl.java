package com.selvirio.common.db.copy.impl.postgresql;

import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.copy.AbstractSqlBulkCopierImpl;
import com.selvirio.common.db.datasource.DataSourceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Provides functionality to bulk copy data into databases
 */
public class PostgresqlSqlBulkCopierImpl extends AbstractSqlBulkCopierImpl
{
    private DataSourceProvider dataSourceProvider;

    /**
     * The separator comes from this format, a comma for RFC 4180. That is also the default
     * delimiter of PostgreSQL COPY in CSV mode.
     */
    private static final CSVFormat CSV_FORMAT = CSVFormat.RFC4180;

    private static final String SEPARATOR = Character.toString(CSV_FORMAT.getDelimiter());
    /**
     * Written for null fields and named in the COPY NULL clause, so both uses must stay the same
     * text.
     */
    private static final String NULL_VALUE = "NULL";

    private boolean automaticallyAvoidConflicts = false;

    private int randomTableNameSuffixLength = 5;

    private TransactionFactory transactionFactory;

    public int getRandomTableNameSuffixLength()
    {
        return randomTableNameSuffixLength;
    }

    public void setRandomTableNameSuffixLength(int randomTableNameSuffixLength)
    {
        this.randomTableNameSuffixLength = randomTableNameSuffixLength;
    }

    public TransactionFactory getTransactionFactory()
    {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory)
    {
        this.transactionFactory = transactionFactory;
    }

    public boolean isAutomaticallyAvoidConflicts()
    {
        // Conflict avoidance needs a transaction factory. Without one the flag reads as false and
        // a warning is logged on every call.
        if (automaticallyAvoidConflicts && getTransactionFactory() == null)
        {
            getLog().warn("No transaction factory defined, cannot avoid conflicts");

            return false;
        }

        return automaticallyAvoidConflicts;
    }

    /**
     * If set to <code>true</code>, copy-in operations will use a temporary table and
     * perform an <code>INSERT ... ON CONFLICT</code> operation to allow insert conflicts
     * to be handled according to the constraints on the target table.
     * @param automaticallyAvoidConflicts
     */
    public void setAutomaticallyAvoidConflicts(boolean automaticallyAvoidConflicts)
    {
        this.automaticallyAvoidConflicts = automaticallyAvoidConflicts;
    }

    @Override
    public String getSeparator()
    {
        return SEPARATOR;
    }

    @Override
    public String getNullValue()
    {
        return NULL_VALUE;
    }

    @Override
    public String escapeString(String string)
    {
        // Formats the value as a single RFC 4180 field, adding quotes and doubling inner quotes
        // only when the value needs them.
        return CSV_FORMAT.format(string);
    }

    /**
     * Table and field names go into the SQL as given, so they must already be valid identifiers.
     * For example, "orders" with ["id","name"] gives COPY orders (id,name) FROM STDIN NULL 'NULL'
     * CSV ENCODING 'UTF8'.
     */
    private String generateCopyInString(String tableName, String[] fields)
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Generating copy-in string, table {}, fields {}", tableName, Arrays.toString(fields));
        }

        StringBuilder sb = new StringBuilder("COPY ");

        sb.append(tableName);

        sb.append(" (");

        for (int i = 0; i < fields.length; i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }

            sb.append(fields[i]);
        }

        sb.append(")");

        sb.append(" FROM STDIN ");
        // The stream passed to the copy must therefore be UTF-8 encoded.
        sb.append("NULL '" + NULL_VALUE + "' CSV ENCODING 'UTF8'");

        if (getLog().isTraceEnabled())
        {
            getLog().trace("Copy-in SQL is: " + sb);
        }

        return sb.toString();
    }

    @Override
    public long copyIn(String tableName, String[] fields, final InputStream from) throws SQLException, IOException
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Copying in: {} ({}) from {}", tableName, Arrays.toString(fields), from);
        }

        TransactionCallback<Long> txCallback = new TransactionCallback<Long>()
        {
            @Override
            public Long doInTransaction(TransactionStatus transactionStatus)
            {
                long rowsCopied = 0;

                try
                {
                    // read ahead, since a pipe or socket may report no bytes available before they arrive
                    InputStream buffered = IOUtils.toBufferedInputStream(from);

                    // Empty input returns 0 rows without ever taking a connection.
                    if (buffered.available() > 0)
                    {
                        DataSource dataSource = null;
                        Connection conn = null;

                        try
                        {
                            if (getLog().isDebugEnabled())
                            {
                                getLog().debug("Getting PGConnection");
                            }

                            if (getDataSourceProvider() == null)
                            {
                                throw new IllegalStateException("No DataSourceProvider available");
                            }

                            dataSource = getDataSourceProvider().getDataSource(ConnectionType.STANDARD);

                            if (dataSource == null)
                            {
                                throw new IllegalStateException("No standard DataSource returned");
                            }


                            conn = dataSource.getConnection();

                            // The check is on the connection object itself, so a pool wrapper that
                            // does not implement PGConnection is rejected.
                            if (conn instanceof PGConnection)
                            {
                                if (getLog().isTraceEnabled())
                                {
                                    getLog().trace("Initializing CopyManager with connection {}", conn);
                                }

                                String copyTableName = tableName;
                                String tmpTable = null;

                                if (isAutomaticallyAvoidConflicts())
                                {
                                    if (getLog().isTraceEnabled())
                                    {
                                        getLog().trace("Using temporary tables to avoid conflicts");
                                    }

                                    String[] schemaTable = tableName.split("\\.");

                                    // Only the part after the last dot is used. For example,
                                    // "sales.orders" becomes something like "orders_a1B2c" with
                                    // the default suffix length of 5.
                                    tmpTable = schemaTable[schemaTable.length - 1] + "_" + RandomStringUtils.randomAlphanumeric(getRandomTableNameSuffixLength());

                                    if (getLog().isTraceEnabled())
                                    {
                                        getLog().trace("Creating temporary table {}", tmpTable);
                                    }

                                    try (Statement statement = conn.createStatement())
                                    {
                                        // Opens a transaction on this connection so the temp
                                        // table, which has the target's columns and defaults,
                                        // lasts through the COPY. The COMMIT issued after the
                                        // insert then drops it.
                                        statement.execute("BEGIN; CREATE TEMP TABLE " + tmpTable + " (LIKE " + tableName + " INCLUDING DEFAULTS) ON COMMIT DROP;");
                                    }

                                    copyTableName = tmpTable;
                                }

                                CopyManager cpyManager = ((PGConnection) conn).getCopyAPI();

                                // With conflict avoidance this counts the rows loaded into the
                                // temporary table, including rows that the later insert skips.
                                rowsCopied = cpyManager.copyIn(generateCopyInString(copyTableName, fields), buffered);

                                if (tmpTable != null)
                                {
                                    if (getLog().isTraceEnabled())
                                    {
                                        getLog().trace("Copying data from temporary table {} to primary table {}", tmpTable, tableName);
                                    }

                                    try (Statement statement = conn.createStatement())
                                    {
                                        // SELECT * works because LIKE copies the target's columns
                                        // in the same order. Rows that conflict are dropped
                                        // without error.
                                        statement.execute("INSERT INTO " + tableName + " SELECT * FROM " + tmpTable + " ON CONFLICT DO NOTHING; COMMIT;");
                                    }
                                }
                            }
                            else
                            {
                                throw new IllegalArgumentException("Provided Connection does not implement PGConnection");
                            }
                        }
                        catch (RuntimeException e)
                        {
                            getLog().error("Error copying data", e);
                            // Runtime failures are logged here and rethrown unchanged, and the
                            // connection is still closed.
                            throw e;
                        }
                        finally
                        {
                            if (conn != null)
                            {
                                // Closes the connection directly, whether or not a transaction is
                                // active.
                                DataSourceUtils.doCloseConnection(conn, dataSource);
                            }
                        }
                    }
                    else
                    {
                        if (getLog().isDebugEnabled())
                        {
                            getLog().debug("Stream is empty, nothing to copy in");
                        }
                    }
                }
                catch(IOException | SQLException e)
                {
                    // Checked exceptions cannot leave a TransactionCallback, so they are wrapped
                    // here and unwrapped below.
                    throw new DataAccessResourceFailureException("Failed to copy in data", e);
                }

                return rowsCopied;
            }
        };
        try
        {
            // Without a transaction factory the callback runs directly with a null status.
            return getTransactionFactory() != null ? getTransactionFactory().getTransaction(false).execute(txCallback) : txCallback.doInTransaction(null);
        }
        catch(DataAccessException e)
        {
            // Restores the original SQLException or IOException so callers see the declared
            // exception types. Any other cause stays a DataAccessException.
            Throwable rootCause = ExceptionUtils.getRootCause(e);

            if (rootCause instanceof SQLException)
            {
                throw (SQLException)rootCause;
            }
            else if (rootCause instanceof IOException)
            {
                throw (IOException)rootCause;
            }

            throw e;
        }
    }

    public DataSourceProvider getDataSourceProvider()
    {
        return dataSourceProvider;
    }

    public void setDataSourceProvider(DataSourceProvider dataSourceProvider)
    {
        this.dataSourceProvider = dataSourceProvider;
    }

    public static final void main(String[] args) throws Exception
    {
        System.out.println(new PostgresqlSqlBulkCopierImpl().escapeString("foo\tbar"));
    }
}
