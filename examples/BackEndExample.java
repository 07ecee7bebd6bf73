/*
 * Builds the library's objects by hand in dependency order and runs one round trip. A temporary
 * properties file supplies the database settings. The data source, templates and transactions are
 * built from those settings, and a monitor checks example_orders and posts change events to the
 * shared async bus. A listener queues those events so the main thread can block on them with a
 * timeout. Each object is set up through setters before its init call, and shutdown runs roughly
 * in reverse order of creation.
 */
import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.datasource.impl.postgresql.PostgresqlSingleDataSourceProviderImpl;
import com.selvirio.common.db.impl.DataSourceProviderImpl;
import com.selvirio.common.db.impl.DefaultTemplateFactoryImpl;
import com.selvirio.common.db.impl.DefaultTransactionFactoryImpl;
import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;
import com.selvirio.common.db.infoprovider.properties.PropertiesDatabaseInformationProviderImpl;
import com.selvirio.common.db.monitor.impl.postgresql.PostgresqlMultiSchemaTableTransactionTemplateFactoryDatabaseMonitorImpl;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;
import com.selvirio.common.fam.impl.FamFileMonitorImpl;
import com.selvirio.common.properties.impl.FamPropertiesHolder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Wires the library as an application context would: database settings from a watched properties
 * file, a PostgreSQL data source, JDBC templates and transactions, and a table change monitor
 * whose events arrive on the bus. Run it with the README's command after .ci/postgres.sh.
 */
public class BackEndExample {

    /** An application bean that listens for table changes on the bus. */
    public static class TableChangeListener extends AbstractEventBusUser {
        /**
         * This unbounded queue carries events from the bus thread, which calls onTableChange, to
         * the main thread, which polls. poll returns null on timeout instead of throwing.
         */
        final BlockingQueue<DatabaseTableChangeEvent> changes = new LinkedBlockingQueue<>();

        /**
         * Guava calls this method for each DatabaseTableChangeEvent the bus delivers to this
         * listener.
         */
        @Subscribe
        public void onTableChange(DatabaseTableChangeEvent event) {
            changes.add(event);
        }
    }

    public static void main(String[] args) throws Exception {
        // A new temporary directory on each run keeps this file apart from earlier runs.
        Path dbProperties = Files.createTempDirectory("backend-example").resolve("db.properties");
        // These keys must match the property keys set on databaseInformation below: name, user,
        // password, host, port and ssl.
        Files.writeString(dbProperties, "name=backend\nuser=backend\npassword=backend\nhost=127.0.0.1\nport=5432\nssl=false\n");

        // Bus events are delivered on this single thread. It is shut down only after bus.destroy.
        ExecutorService busExecutor = Executors.newSingleThreadExecutor();
        GuavaAsyncEventBus bus = new GuavaAsyncEventBus(busExecutor);
        bus.init();
        FamFileMonitorImpl fileMonitor = new FamFileMonitorImpl();
        fileMonitor.setPollTimeMs(1000);
        fileMonitor.setEventBus(bus);
        fileMonitor.init();
        FamPropertiesHolder propertiesHolder = new FamPropertiesHolder();
        propertiesHolder.setEventBus(bus);
        propertiesHolder.init();

        PropertiesDatabaseInformationProviderImpl databaseInformation = new PropertiesDatabaseInformationProviderImpl();
        databaseInformation.setPropertiesHolder(propertiesHolder);
        databaseInformation.setPropertiesFilename(dbProperties.toString());
        databaseInformation.setNamePropertiesKey("name");
        databaseInformation.setUsernamePropertiesKey("user");
        databaseInformation.setPasswordPropertiesKey("password");
        databaseInformation.setHostnamePropertiesKey("host");
        databaseInformation.setPortPropertiesKey("port");
        databaseInformation.setSslPropertiesKey("ssl");
        databaseInformation.setEventBus(bus);
        databaseInformation.init();
        PostgresqlSingleDataSourceProviderImpl dataSource = new PostgresqlSingleDataSourceProviderImpl();
        dataSource.setDatabaseInformationProvider(databaseInformation);
        dataSource.setEventBus(bus);
        dataSource.init();

        DataSourceProviderImpl dataSources = new DataSourceProviderImpl();
        // The one data source serves the standard, read-only and superuser connection types, so
        // all three reach the same database as the same user.
        dataSources.setStandardDataSourceProvider(dataSource);
        dataSources.setReadOnlyDataSourceProvider(dataSource);
        dataSources.setSuperUserDataSourceProvider(dataSource);
        dataSources.init();
        DefaultTemplateFactoryImpl templates = new DefaultTemplateFactoryImpl();
        templates.setDataSourceProvider(dataSources);
        DefaultTransactionFactoryImpl transactions = new DefaultTransactionFactoryImpl();
        // The transaction manager wraps the same DataSource the templates use, so transactions and
        // template queries go to one database.
        transactions.setTransactionManager(new DataSourceTransactionManager(dataSource.getDataSource()));
        JdbcTemplate jdbc = templates.createJdbcTemplate(ConnectionType.STANDARD);
        // The table is created before the monitor starts, so it exists the first time the monitor
        // looks at it.
        jdbc.execute("create table if not exists example_orders (id serial primary key, item text)");

        TableChangeListener listener = new TableChangeListener();
        listener.setEventBus(bus);
        // One scheduled thread backs both methods of the factory below, so the monitor's scheduled
        // and plain tasks share it.
        ScheduledExecutorService monitorExecutor = Executors.newSingleThreadScheduledExecutor();
        PostgresqlMultiSchemaTableTransactionTemplateFactoryDatabaseMonitorImpl monitor = new PostgresqlMultiSchemaTableTransactionTemplateFactoryDatabaseMonitorImpl();
        monitor.setTemplateFactory(templates);
        monitor.setTransactionFactory(transactions);
        monitor.setEventBus(bus);
        monitor.setScheduledExecutorServiceFactory(new ScheduledExecutorServiceFactory() {
            @Override
            public ScheduledExecutorService getScheduledExecutorService() {
                return monitorExecutor;
            }

            @Override
            public ExecutorService getExecutorService() {
                return monitorExecutor;
            }
        });
        // With a 500 ms interval, the 30-second wait below spans many monitor checks.
        monitor.setMonitorIntervalMs(500);
        monitor.setSchemasToMonitor(List.of("public"));
        monitor.setTablesToMonitor(List.of("example_orders"));
        monitor.init();
        // The returned event, or null after ten seconds, is discarded, so the wait after the
        // insert sees only the insert's change.
        listener.changes.poll(10, TimeUnit.SECONDS); // the first poll records the table's state

        jdbc.update("insert into example_orders (item) values (?)", "book");
        // If no event arrives within 30 seconds, change is null and the next line throws
        // NullPointerException.
        DatabaseTableChangeEvent change = listener.changes.poll(30, TimeUnit.SECONDS);
        System.out.println("Table " + change.getTableName() + " changed: " + change.getChanges());

        // Producers of events stop before the objects they depend on. The bus is destroyed after
        // them, and the executors whose threads it used are shut down last.
        monitor.destroy();
        listener.destroy();
        dataSource.destroy();
        databaseInformation.destroy();
        propertiesHolder.destroy();
        fileMonitor.destroy();
        bus.destroy();
        monitorExecutor.shutdown();
        busExecutor.shutdown();
    }
}
