/*
 * Checks the data source providers against the test database. The plain and XA PostgreSQL
 * providers keep their data source when a change event names another database, and rebuild it from
 * the shared information when the event names theirs. An Atomikos-backed provider closes its pool
 * on a change event and reopens it on the next use. The wired Database hands out one cached
 * template per connection type, chooses the template inside a transaction by the transaction's
 * read-only flag, and rolls back on an exception.
 */
package com.selvirio.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atomikos.icatch.config.Configuration;
import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.selvirio.common.TestSupport;
import com.selvirio.common.db.datasource.impl.atomikos.AtomikosSingleDataSourceProviderImpl;
import com.selvirio.common.db.datasource.impl.postgresql.PostgresqlSingleDataSourceProviderImpl;
import com.selvirio.common.db.datasource.impl.postgresql.PostgresqlSingleXADataSourceProviderImpl;
import com.selvirio.common.db.infoprovider.simple.SimpleDatabaseInformationProviderImpl;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import java.sql.Connection;
import java.util.function.Supplier;
import javax.sql.DataSource;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.postgresql.xa.PGXADataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionDefinition;

class DataSourcesTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own started bus.
     */
    private final GuavaAsyncEventBus bus = TestSupport.startedBus();

    private static String currentDatabase(DataSource dataSource) {
        // Asks the server which database the connection reached; this is compared with the
        // configured name.
        return new JdbcTemplate(dataSource).queryForObject("select current_database()", String.class);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, comparing references because a rebuild
     * yields a new object. On timeout it returns the unchanged value, so the assertion that
     * follows reports the failure.
     */
    private static <T> T awaitChange(Supplier<T> current, T old) throws InterruptedException {
        for (int i = 0; i < 100 && current.get() == old; i++) {
            Thread.sleep(50);
        }
        return current.get();
    }

    @Test
    void postgresqlProvidersConnectAndRebuildOnChangeEvent() throws Exception {
        SimpleDatabaseInformationProviderImpl info = TestSupport.databaseInformation();
        PostgresqlSingleDataSourceProviderImpl single = new PostgresqlSingleDataSourceProviderImpl();
        PostgresqlSingleXADataSourceProviderImpl xa = new PostgresqlSingleXADataSourceProviderImpl();
        single.setDatabaseInformationProvider(info);
        xa.setDatabaseInformationProvider(info);
        // Both providers are registered on the bus before init, so they receive the change events
        // posted below.
        single.setEventBus(bus);
        xa.setEventBus(bus);
        single.init();
        xa.init();
        DataSource dataSource = single.getDataSource();
        // The cast holds only because this provider hands out the PostgreSQL driver's XA data
        // source.
        PGXADataSource xaDataSource = (PGXADataSource) xa.getXADataSource();
        assertEquals(info.getName(), currentDatabase(dataSource));
        try (Connection connection = xaDataSource.getXAConnection().getConnection()) {
            assertEquals(info.getName(), connection.getCatalog());
        }

        // Nothing signals that a change was ignored, so the test waits a fixed 300 ms and then
        // checks that the same object is still returned.
        bus.post(new DatabaseInformationChangeEvent(this, "another_database"));
        Thread.sleep(300);
        assertSame(dataSource, single.getDataSource(), "another database's change keeps the data source");

        // info has no event bus of its own here, so the test posts the change event itself; the
        // rebuilt sources read the new hostname from the shared info.
        info.setHostname("localhost");
        bus.post(new DatabaseInformationChangeEvent(this, info.getName()));
        PGSimpleDataSource rebuilt = (PGSimpleDataSource) awaitChange(single::getDataSource, dataSource);
        assertNotSame(dataSource, rebuilt);
        assertEquals("localhost", rebuilt.getServerNames()[0]);
        // The XA provider rebuilds on the same event, on its own timing, so it is awaited
        // separately.
        PGXADataSource rebuiltXa = (PGXADataSource) awaitChange(xa::getXADataSource, xaDataSource);
        assertEquals("localhost", rebuiltXa.getServerNames()[0]);
        // destroy unregisters both providers from the bus, which the next test does not share
        // anyway.
        single.destroy();
        xa.destroy();
    }

    @Test
    void atomikosPoolQueriesAndClosesOnChangeEvent() throws Exception {
        PostgresqlSingleXADataSourceProviderImpl xa = new PostgresqlSingleXADataSourceProviderImpl();
        xa.setDatabaseInformationProvider(TestSupport.databaseInformation());
        AtomikosDataSourceBean bean = new AtomikosDataSourceBean();
        // Atomikos registers the pool under this unique name, which Configuration.getResource
        // looks up below. Local transaction mode lets the pool be used without a JTA transaction.
        bean.setUniqueResourceName("atomikos_test");
        bean.setLocalTransactionMode(true);
        AtomikosSingleDataSourceProviderImpl atomikos = new AtomikosSingleDataSourceProviderImpl();
        atomikos.setAtomikosDataSourceBean(bean);
        atomikos.setSingleXADataSourceProvider(xa);
        atomikos.setEventBus(bus);
        atomikos.init();
        assertEquals(xa.getDatabaseInformationProvider().getName(), currentDatabase(atomikos.getDataSource()));
        assertNotNull(Configuration.getResource("atomikos_test"));

        bus.post(new DatabaseInformationChangeEvent(this, "atomikos_test"));
        // The pool closes on the bus thread, so the test polls up to about five seconds for the
        // resource to disappear.
        for (int i = 0; i < 100 && Configuration.getResource("atomikos_test") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(Configuration.getResource("atomikos_test"), "the change event closes the pool");
        assertEquals(xa.getDatabaseInformationProvider().getName(), currentDatabase(atomikos.getDataSource()), "and the next use opens it again");
        assertNotNull(Configuration.getResource("atomikos_test"));
        // close followed by a bean with another name ensures the check after destroy cannot be met
        // by the first pool.
        atomikos.close();

        AtomikosDataSourceBean second = new AtomikosDataSourceBean();
        second.setUniqueResourceName("atomikos_test_2");
        second.setLocalTransactionMode(true);
        atomikos.setAtomikosDataSourceBean(second);
        // The query result is ignored; it only forces the second pool to open, so destroy has
        // something to close.
        currentDatabase(atomikos.getDataSource());
        atomikos.destroy();
        assertNull(Configuration.getResource("atomikos_test_2"), "destroy closes the pool");
    }

    @Test
    void templatesPerConnectionTypeAndTransactions() {
        TestSupport.Database db = new TestSupport.Database();
        PostgresqlSingleDataSourceProviderImpl readOnly = new PostgresqlSingleDataSourceProviderImpl();
        readOnly.setDatabaseInformationProvider(db.information);
        // Replacing the read-only slot after init lets the test tell the read-only and standard
        // templates apart by their data sources.
        db.dataSources.setReadOnlyDataSourceProvider(readOnly);
        JdbcTemplate standard = db.templates.createJdbcTemplate(ConnectionType.STANDARD);
        JdbcTemplate read = db.templates.createJdbcTemplate(ConnectionType.READONLY);
        assertSame(db.dataSource.getDataSource(), standard.getDataSource());
        assertSame(readOnly.getDataSource(), read.getDataSource());
        // A second request for the same type returns the cached template, not a new one.
        assertSame(standard, db.templates.createJdbcTemplate(ConnectionType.STANDARD));

        // Inside a read-write transaction a READONLY request yields the standard template, so
        // reads share the transaction's connection; inside a read-only transaction it yields the
        // read-only one.
        assertSame(standard, db.transactions.getTransaction(false).execute(s -> db.templates.createJdbcTemplate(ConnectionType.READONLY)));
        assertSame(read, db.transactions.getTransaction(true).execute(s -> db.templates.createJdbcTemplate(ConnectionType.READONLY)));

        // The PostgreSQL driver runs both semicolon-separated statements in one call because there
        // are no parameters.
        standard.execute("drop table if exists ds_test; create table ds_test (id int)");
        db.transactions.getTransaction(TransactionDefinition.PROPAGATION_REQUIRED, TransactionDefinition.ISOLATION_DEFAULT, false)
                .executeWithoutResult(s -> db.jdbc().update("insert into ds_test values (1)"));
        // Spring rolls the transaction back and rethrows the runtime exception unchanged, so row 2
        // is discarded and the count below stays 1.
        assertThrows(IllegalStateException.class, () -> db.transactions.getTransaction(TransactionDefinition.PROPAGATION_REQUIRED,
                TransactionDefinition.ISOLATION_DEFAULT, false).executeWithoutResult(s -> {
                    db.jdbc().update("insert into ds_test values (2)");
                    throw new IllegalStateException("roll back");
                }));
        assertEquals(1, standard.queryForObject("select count(*) from ds_test", Integer.class));
    }
}
