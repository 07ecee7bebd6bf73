/*
 * Runs the PostgreSQL table monitor every 200 ms over the public schema, limited to the table
 * monitored, and collects its events with a Recorder. The first poll reports the table with no
 * changes, recording its starting state. Later polls report which kinds of change happened since
 * the previous poll. After destroy the executor's queue must hold no polling task, which relies on
 * the executor factory's remove-on-cancel policy.
 */
package com.selvirio.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvirio.common.TestSupport;
import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;
import com.selvirio.common.db.monitor.impl.postgresql.PostgresqlMultiSchemaTableTransactionTemplateFactoryDatabaseMonitorImpl;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class DatabaseMonitorTest {

    @Test
    void postsTableChangesOfMonitoredTablesOnly() throws Exception {
        TestSupport.Database db = new TestSupport.Database();
        // Both tables are dropped and recreated so each run starts from new tables.
        db.jdbc().execute("drop table if exists monitored, unmonitored; create table monitored (id int); create table unmonitored (id int)");
        GuavaAsyncEventBus bus = TestSupport.startedBus();
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        // The recorder is registered before monitor.init, so the event from the first poll cannot
        // be missed.
        recorder.setEventBus(bus);
        TestSupport.ExecutorFactory executors = new TestSupport.ExecutorFactory();
        PostgresqlMultiSchemaTableTransactionTemplateFactoryDatabaseMonitorImpl monitor = new PostgresqlMultiSchemaTableTransactionTemplateFactoryDatabaseMonitorImpl();
        monitor.setTemplateFactory(db.templates);
        monitor.setTransactionFactory(db.transactions);
        monitor.setEventBus(bus);
        monitor.setScheduledExecutorServiceFactory(executors);
        monitor.setMonitorIntervalMs(200);
        monitor.setSchemasToMonitor(List.of("public"));
        monitor.setTablesToMonitor(List.of("monitored"));
        monitor.init();
        DatabaseTableChangeEvent first = recorder.next(DatabaseTableChangeEvent.class, 5000);
        assertEquals("public.monitored", first.getTableName());
        assertTrue(first.getChanges().isEmpty(), "the first poll records the state");

        // The unmonitored insert comes first. changesOf asserts the table name of every event, so
        // any event for unmonitored would fail the test.
        db.jdbc().update("insert into unmonitored values (1)");
        db.jdbc().update("insert into monitored values (1), (2)");
        assertEquals(Set.of(DatabaseTableChange.INSERT), changesOf(recorder, 1));
        db.jdbc().update("update monitored set id = 3 where id = 1");
        db.jdbc().update("delete from monitored where id = 2");
        // The update and delete may show up in one poll or in two; changesOf merges them. Example:
        // UPDATE in one event and DELETE in the next give a union of size 2.
        assertEquals(EnumSet.of(DatabaseTableChange.UPDATE, DatabaseTableChange.DELETE), changesOf(recorder, 2));

        monitor.destroy();
        assertTrue(executors.pool.getQueue().isEmpty(), "destroy stops the polling");
        executors.pool.shutdown();
    }

    /**
     * Collects events until the union holds the expected number of distinct kinds, waiting up to
     * 20 s for each event. A timeout returns null, and getTableName then throws, failing the test.
     */
    private static Set<DatabaseTableChange> changesOf(TestSupport.Recorder recorder, int expected) throws InterruptedException {
        Set<DatabaseTableChange> changes = EnumSet.noneOf(DatabaseTableChange.class);
        while (changes.size() < expected) {
            DatabaseTableChangeEvent event = recorder.next(DatabaseTableChangeEvent.class, 20000);
            assertEquals("public.monitored", event.getTableName());
            changes.addAll(event.getChanges());
        }
        return changes;
    }
}
