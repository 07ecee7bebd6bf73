/*
 * Tests the FAM-backed properties holder and the components built on it, all sharing one started
 * bus. A FAM file monitor runs for each test and is stopped afterwards together with the holder
 * and the bus. The holder loads and caches files, learns of changes through the monitor, and posts
 * PropertiesChangeEvents that the recorder collects. The util reads values and keys with defaults.
 * The database information provider follows a properties file and makes a PostgreSQL data source
 * rebuild when the file changes.
 */
package com.selvirio.common.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvirio.common.TestSupport;
import com.selvirio.common.db.DatabaseInformationChangeEvent;
import com.selvirio.common.db.datasource.impl.postgresql.PostgresqlSingleDataSourceProviderImpl;
import com.selvirio.common.db.infoprovider.DatabaseInformationProvider;
import com.selvirio.common.db.infoprovider.properties.PropertiesDatabaseInformationProviderImpl;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import com.selvirio.common.fam.FileMonitoringRestartedEvent;
import com.selvirio.common.fam.impl.FamFileMonitorImpl;
import com.selvirio.common.properties.impl.DefaultPropertiesUtilImpl;
import com.selvirio.common.properties.impl.FamPropertiesHolder;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.jdbc.core.JdbcTemplate;

class PropertiesTest {
    @TempDir
    Path dir;

    private final GuavaAsyncEventBus bus = TestSupport.startedBus();
    private final TestSupport.Recorder recorder = new TestSupport.Recorder();
    private final FamFileMonitorImpl monitor = new FamFileMonitorImpl();
    private final FamPropertiesHolder holder = new FamPropertiesHolder();

    @BeforeEach
    void start() throws Exception {
        recorder.setEventBus(bus);
        monitor.setEventBus(bus);
        monitor.setPollTimeMs(100);
        monitor.init();
        // Waiting for the restart event means the monitor is running before any test asks the
        // holder to watch a file.
        recorder.next(FileMonitoringRestartedEvent.class, 5000);
        holder.setEventBus(bus);
    }

    @AfterEach
    void stop() {
        // Torn down in reverse order of dependency: the holder first, then the monitor it relies
        // on, then the bus.
        holder.destroy();
        monitor.destroy();
        bus.destroy();
    }

    /** Waits for the next properties change event of this file. */
    private PropertiesChangeEvent awaitChange(Path file) throws InterruptedException {
        PropertiesChangeEvent event;
        do {
            // Events for other files, such as the global properties file, are skipped until one
            // for this file arrives.
            event = recorder.next(PropertiesChangeEvent.class, 10000);
        } while (!event.getPropertiesFile().getAbsoluteFile().equals(file.toFile().getAbsoluteFile()));
        return event;
    }

    @Test
    void holderLoadsCachesAndReloadsWatchedFiles() throws Exception {
        Path global = Files.writeString(dir.resolve("global.properties"), "site=north");
        // The holder finds its global file through the system property named by this key.
        System.setProperty("properties.test.global", global.toString());
        holder.setGlobalPropertiesPropertyKey("properties.test.global");
        holder.init();
        assertEquals("north", holder.getGlobalProperties().getProperty("site"));

        Path file = Files.writeString(dir.resolve("app.properties"), "color=red");
        LinkedBlockingQueue<PropertiesChangeEvent> heard = new LinkedBlockingQueue<>();
        holder.addPropertiesChangeListener(heard::add);
        assertEquals("red", holder.getProperties(file.toString()).getProperty("color"));
        // The File and the String overload must return the same object, which proves the first
        // load is cached.
        assertSame(holder.getProperties(file.toFile()), holder.getProperties(file.toString()), "cached");
        // Loading the file also yields a change event. Consuming it here lets the next await see
        // only the rewrite.
        awaitChange(file);
        // Keeps the rewrite more than a second after the first write, so its modification time
        // differs.
        Thread.sleep(1100);
        Files.writeString(file, "color=green");
        PropertiesChangeEvent changed = awaitChange(file);
        assertEquals(PropertiesChangeEvent.PropertiesChange.CHANGED, changed.getChange());
        assertEquals("green", changed.getProperties().getProperty("color"));
        assertEquals("green", holder.getProperties(file.toString()).getProperty("color"));
        PropertiesChangeEvent told;
        // The listener may hear earlier events, including ones without properties, so it is
        // drained until the green version arrives.
        do {
            told = heard.poll(5, TimeUnit.SECONDS);
        } while (told.getProperties() == null || !"green".equals(told.getProperties().getProperty("color")));
        // Linux only. No open descriptor of this process may resolve to the properties file once
        // it has been read.
        for (String fd : new File("/proc/self/fd").list()) {
            assertNotEquals(file.toRealPath().toString(), new File("/proc/self/fd", fd).getCanonicalPath(), "loading closes the file");
        }

        monitor.destroy();
        monitor.setEventBus(bus);
        // Restarting the monitor makes it post a restart event again. The holder answers by
        // reloading its files, which the green event below shows.
        monitor.init();
        assertEquals("green", awaitChange(file).getProperties().getProperty("color"), "a restarted monitor: the holder reloads its files");
        Thread.sleep(1100);
        Files.writeString(file, "color=blue");
        // Loops until the blue version is reported, which shows the file is watched again after
        // the restart.
        while (!"blue".equals(awaitChange(file).getProperties().getProperty("color"))) {
            // and keeps them watched
        }
        Files.delete(file);
        assertEquals(PropertiesChangeEvent.PropertiesChange.DELETED, awaitChange(file).getChange());

        // Unlike the util below, the holder throws for a file that does not exist.
        assertThrows(RuntimeException.class, () -> holder.getProperties(dir.resolve("missing.properties").toString()));
    }

    @Test
    void propertiesUtilReadsValuesKeysAndDefaults() throws Exception {
        Path global = Files.writeString(dir.resolve("util-global.properties"), "mode=fast");
        Path file = Files.writeString(dir.resolve("util.properties"), "db.url=x\ndb.user=y\nother=z");
        System.setProperty("properties.test.util", global.toString());
        holder.setGlobalPropertiesPropertyKey("properties.test.util");
        holder.init();
        DefaultPropertiesUtilImpl util = new DefaultPropertiesUtilImpl();
        util.setPropertiesHolder(holder);
        // The second argument is the default, returned only when the key is absent.
        assertEquals("fast", util.getGlobalPropertyValue("mode", "slow"));
        assertEquals("slow", util.getGlobalPropertyValue("absent", "slow"));
        assertEquals("y", util.getPropertiesValue(file.toString(), "db.user", "none"));
        assertEquals("none", util.getPropertiesValue(file.toString(), "absent", "none"));
        // A missing file yields the default instead of an exception.
        assertEquals("none", util.getPropertiesValue(dir.resolve("missing").toString(), "db.user", "none"));
        // The pattern is a regular expression: db\..* keeps db.url and db.user and drops other.
        // The set comparison ignores order.
        assertEquals(Set.of("db.url", "db.user"), Set.copyOf(util.getPropertyKeys(file.toString(), "db\\..*")));
    }

    @Test
    void databaseInformationFollowsThePropertiesFile() throws Exception {
        // The connection settings of a reachable test database come from TestSupport and are
        // written into the file below.
        DatabaseInformationProvider settings = TestSupport.databaseInformation();
        // The password is written in double quotes. The provider must strip them, as asserted
        // after init.
        String template = "db.name=%s\ndb.user=%s\ndb.password=\"%s\"\ndb.host=%s\ndb.port=%d\ndb.ssl=false\n";
        Path file = Files.writeString(dir.resolve("db.properties"), String.format(template,
                settings.getName(), settings.getUsername(), settings.getPassword(), settings.getHostname(), settings.getPort()));
        holder.init();
        PropertiesDatabaseInformationProviderImpl info = new PropertiesDatabaseInformationProviderImpl();
        info.setPropertiesHolder(holder);
        info.setPropertiesFilename(file.toString());
        info.setNamePropertiesKey("db.name");
        info.setUsernamePropertiesKey("db.user");
        info.setPasswordPropertiesKey("db.password");
        info.setHostnamePropertiesKey("db.host");
        info.setPortPropertiesKey("db.port");
        info.setSslPropertiesKey("db.ssl");
        info.setEventBus(bus);
        info.init();
        assertEquals(settings.getPassword(), info.getPassword(), "quotes are taken off");
        PostgresqlSingleDataSourceProviderImpl dataSource = new PostgresqlSingleDataSourceProviderImpl();
        dataSource.setDatabaseInformationProvider(info);
        dataSource.setEventBus(bus);
        dataSource.init();
        PGSimpleDataSource first = (PGSimpleDataSource) dataSource.getDataSource();
        // A real query proves the data source connects to the named database.
        assertEquals(settings.getName(), new JdbcTemplate(first).queryForObject("select current_database()", String.class));
        awaitChange(file);
        // Drops the events of the initial load, so the next DatabaseInformationChangeEvent comes
        // from the rewrite.
        recorder.clear();

        Thread.sleep(1100);
        Files.writeString(file, String.format(template,
                settings.getName(), settings.getUsername(), settings.getPassword(), "localhost", 6543));
        DatabaseInformationChangeEvent event = recorder.next(DatabaseInformationChangeEvent.class, 10000);
        assertEquals(settings.getName(), event.getDatabaseName());
        DatabaseInformationProvider posted = (DatabaseInformationProvider) event.getSource();
        // Events for intermediate states may come first. The loop allows up to 100 further events,
        // each awaited for 100 ms, until the source reports the new host and port.
        for (int i = 0; i < 100 && (posted.getPort() != 6543 || !"localhost".equals(posted.getHostname())); i++) {
            posted = (DatabaseInformationProvider) recorder.next(DatabaseInformationChangeEvent.class, 100).getSource();
        }
        // Gives the data source time to rebuild after the event before it is read.
        Thread.sleep(200);
        PGSimpleDataSource rebuilt = (PGSimpleDataSource) dataSource.getDataSource();
        assertEquals(List.of("localhost", 6543), List.of(rebuilt.getServerNames()[0], rebuilt.getPortNumbers()[0]));
        // Pointing the port at a key the file lacks must leave the last loaded port in place.
        info.setPortPropertiesKey("db.absent");
        assertEquals(6543, info.getPort(), "a key the file lacks keeps the value");
        dataSource.destroy();
        info.destroy();
    }
}
