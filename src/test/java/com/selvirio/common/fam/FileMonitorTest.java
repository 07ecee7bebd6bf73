/*
 * Runs two file monitors through one scenario: a FAM-based monitor and a WatchService monitor
 * driven by a Quartz job. The test asks a monitor to watch a temporary directory by posting a
 * MonitorFileEvent, then creates, rewrites and deletes a matching file next to a non-matching one.
 * It reads the resulting FileEvents from a recorder on the shared started bus. After destroy, the
 * monitor must post no further events.
 */
package com.selvirio.common.fam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selvirio.common.TestSupport;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import com.selvirio.common.fam.impl.FamFileMonitorImpl;
import com.selvirio.common.fam.impl.WatchServiceFileMonitorImpl;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

class FileMonitorTest {
    @TempDir
    Path dir;

    private final GuavaAsyncEventBus bus = TestSupport.startedBus();
    private final TestSupport.Recorder recorder = new TestSupport.Recorder();

    /** Waits for the event of this change to this file, failing on any event for another file. */
    private FileEvent await(FileEvent.Change change, Path file) throws InterruptedException {
        // Events for the same file with another change, such as a modification right after
        // creation, are skipped. A null from the recorder means 10 s passed without the wanted
        // event.
        for (FileEvent event; (event = recorder.next(FileEvent.class, 10000)) != null; ) {
            assertEquals(file.toFile().getAbsoluteFile(), event.getFile().getAbsoluteFile(), "only matching files are reported");
            if (event.getChange() == change) {
                return event;
            }
        }
        throw new AssertionError("no " + change + " event for " + file);
    }

    private void watchCreateModifyDelete(AbstractFileMonitorImpl<?> monitor) throws Exception {
        recorder.setEventBus(bus);
        monitor.setEventBus(bus);
        monitor.setPollTimeMs(100);
        // A 100 ms poll keeps the waits below short.
        monitor.init();
        // The restart event signals that the monitor is running, so the watch request posted next
        // is not lost.
        assertNotNull(recorder.next(FileMonitoringRestartedEvent.class, 5000));
        Object target = new Object();
        // The target object must come back in the CREATED event. The pattern limits events to .txt
        // files in dir.
        bus.post(new MonitorFileEvent(target, dir.toString(), "*.txt"));
        // Gives the monitor time to register the watch before the files change.
        Thread.sleep(300);
        Path watched = dir.resolve("watched.txt");
        // ignored.log does not match the pattern. An event for it would fail the file check in
        // await.
        Files.writeString(dir.resolve("ignored.log"), "x");
        Files.writeString(watched, "a=1");
        assertSame(target, await(FileEvent.Change.CREATED, watched).getTarget());
        // Keeps the rewrite more than a second after the creation, so its modification time
        // differs from the creation's.
        Thread.sleep(1100);
        Files.writeString(watched, "a=22");
        await(FileEvent.Change.MODIFIED, watched);
        Files.delete(watched);
        await(FileEvent.Change.DELETED, watched);

        monitor.destroy();
        Files.writeString(dir.resolve("after.txt"), "x");
        assertNull(recorder.next(FileEvent.class, 500), "destroyed monitor posts nothing");
    }

    @Test
    void famMonitorReportsMatchingFiles() throws Exception {
        watchCreateModifyDelete(new FamFileMonitorImpl());
    }

    @Test
    void watchServiceMonitorReportsMatchingFilesFromQuartzJob() throws Exception {
        Properties quartz = new Properties();
        quartz.setProperty("org.quartz.scheduler.instanceName", "FileMonitorTest");
        quartz.setProperty("org.quartz.threadPool.threadCount", "2");
        Scheduler scheduler = new StdSchedulerFactory(quartz).getScheduler();
        scheduler.start();
        WatchServiceFileMonitorImpl monitor = new WatchServiceFileMonitorImpl();
        // The WatchService monitor is given its file system, watch service and scheduler
        // explicitly before init.
        monitor.setFileSystem(FileSystems.getDefault());
        monitor.setWatchService(FileSystems.getDefault().newWatchService());
        monitor.setScheduler(scheduler);
        // The key init is expected to register the polling job under, with the monitor class's
        // simple name as group.
        JobKey job = new JobKey("WatchServiceMonitor", WatchServiceFileMonitorImpl.class.getSimpleName());
        watchCreateModifyDelete(monitor);
        assertFalse(scheduler.checkExists(job), "destroy deletes the Quartz job");
        scheduler.shutdown();
    }
}
