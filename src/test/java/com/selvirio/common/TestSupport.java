/*
 * Shared helpers for the database tests. Settings come from a system property, else an environment
 * variable, else a default, and feed the PGTEST_* connection information. Database wires one
 * PostgreSQL data source provider into the template and transaction factories. The class also
 * offers a started single-thread bus, a Recorder that subscribes to every event, and an executor
 * factory over a small scheduled pool. Database's constructor runs its steps in a fixed order:
 * each provider gets its information before its init.
 */
package com.selvirio.common;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.datasource.impl.postgresql.PostgresqlSingleDataSourceProviderImpl;
import com.selvirio.common.db.impl.DataSourceProviderImpl;
import com.selvirio.common.db.impl.DefaultTemplateFactoryImpl;
import com.selvirio.common.db.impl.DefaultTransactionFactoryImpl;
import com.selvirio.common.db.infoprovider.simple.SimpleDatabaseInformationProviderImpl;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Shared test helpers: the database settings, a started bus and an event recorder.
 */
public final class TestSupport {
    /**
     * Only static methods and nested classes are meant for use, so nothing constructs this class.
     */
    private TestSupport() {
    }

    /** A setting from a system property, else an environment variable, else the default. */
    public static String setting(String name, String defaultValue) {
        // Passing the environment value as the default makes a system property win over the
        // environment; when neither is set, value is null.
        String value = System.getProperty(name, System.getenv(name));
        // An empty setting counts as unset, so PGTEST_PORT set to "" still gives "5432".
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Database information for the test server, from PGTEST_* settings. */
    public static SimpleDatabaseInformationProviderImpl databaseInformation() {
        SimpleDatabaseInformationProviderImpl info = new SimpleDatabaseInformationProviderImpl();
        info.setHostname(setting("PGTEST_HOST", "127.0.0.1"));
        // A port setting that is not a number throws NumberFormatException here, before any
        // connection is tried.
        info.setPort(Integer.parseInt(setting("PGTEST_PORT", "5432")));
        info.setName(setting("PGTEST_DB", "backend"));
        info.setUsername(setting("PGTEST_USER", "backend"));
        info.setPassword(setting("PGTEST_PASSWORD", "backend"));
        return info;
    }

    /** A started bus delivering in posting order on one thread. */
    public static GuavaAsyncEventBus startedBus() {
        // One worker thread delivers events one at a time in posting order. Tests that wait for a
        // sequence of events rely on this order.
        GuavaAsyncEventBus bus = new GuavaAsyncEventBus(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "test-bus");
            // Daemon threads keep an unclosed test bus from holding the JVM open after the tests
            // finish.
            t.setDaemon(true);
            return t;
        }));
        bus.init();
        return bus;
    }

    /** Records every event of the bus it is given. */
    public static class Recorder extends AbstractEventBusUser {
        /**
         * Filled on the bus thread and drained by the test thread, so a blocking queue hands
         * events across; it is unbounded, so record never blocks the bus.
         */
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        /**
         * Guava hands a subscriber every event that is an instance of its parameter type, so an
         * Object parameter receives every posted event.
         */
        @Subscribe
        public void record(Object event) {
            events.add(event);
        }

        /** The next recorded event of the type that matches, or null after the wait. */
        public <T> T next(Class<T> type, long waitMs) throws InterruptedException {
            // The deadline is fixed once, so skipped events do not stretch the wait. With waitMs
            // 300, an unmatched event at 100 ms leaves about 200 ms for the next poll. Unmatched
            // events are dropped, not put back.
            long end = System.currentTimeMillis() + waitMs;
            for (long left = waitMs; left > 0; left = end - System.currentTimeMillis()) {
                // poll returns null on timeout; isInstance(null) is false, and the recomputed time
                // left is then at most zero, so the loop ends and null is returned.
                Object event = events.poll(left, TimeUnit.MILLISECONDS);
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            return null;
        }

        /**
         * Drops events that were not read, so a later next() only sees events posted after this
         * call.
         */
        public void clear() {
            events.clear();
        }
    }

    /** The data source, template and transaction factories wired on the test database as an application would. */
    public static class Database {
        /**
         * Field initializers run before the constructor body, so information already holds the
         * PGTEST_* settings when the provider is wired.
         */
        public final SimpleDatabaseInformationProviderImpl information = databaseInformation();
        public final PostgresqlSingleDataSourceProviderImpl dataSource = new PostgresqlSingleDataSourceProviderImpl();
        public final DataSourceProviderImpl dataSources = new DataSourceProviderImpl();
        public final DefaultTemplateFactoryImpl templates = new DefaultTemplateFactoryImpl();
        public final DefaultTransactionFactoryImpl transactions = new DefaultTransactionFactoryImpl();

        public Database() {
            // The provider needs its information before init, which builds the data source from
            // it.
            dataSource.setDatabaseInformationProvider(information);
            dataSource.init();
            // The same provider fills all three slots, so every connection type reaches the one
            // test database; dataSources.init runs only after all three are set.
            dataSources.setStandardDataSourceProvider(dataSource);
            dataSources.setReadOnlyDataSourceProvider(dataSource);
            dataSources.setSuperUserDataSourceProvider(dataSource);
            dataSources.init();
            templates.setDataSourceProvider(dataSources);
            // The transaction manager wraps the same DataSource the templates use. Spring binds
            // the transaction's connection per DataSource, so jdbc() calls inside a transaction
            // join it and roll back with it.
            transactions.setTransactionManager(new DataSourceTransactionManager(dataSource.getDataSource()));
        }

        public JdbcTemplate jdbc() {
            return templates.createJdbcTemplate(ConnectionType.STANDARD);
        }
    }

    /** The executor factory that the library's callers hand in, over a scheduled pool. */
    public static class ExecutorFactory implements ListeningScheduledExecutorServiceFactory {
        /**
         * Two core threads.
         */
        public final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(2);
        private final ListeningScheduledExecutorService listening = MoreExecutors.listeningDecorator(pool);

        public ExecutorFactory() {
            // Cancelled tasks leave the queue at once; DatabaseMonitorTest checks that the queue
            // is empty right after the monitor is destroyed.
            pool.setRemoveOnCancelPolicy(true);
        }

        /**
         * All three getters return the one decorator, so whichever one the library calls, its
         * tasks run on pool.
         */
        @Override
        public ListeningScheduledExecutorService getListeningScheduledExecutorService() {
            return listening;
        }

        @Override
        public ListeningScheduledExecutorService getScheduledExecutorService() {
            return listening;
        }

        @Override
        public ListeningScheduledExecutorService getExecutorService() {
            return listening;
        }
    }
}
