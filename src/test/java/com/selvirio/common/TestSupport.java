package com.selvirio.common;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.infoprovider.simple.SimpleDatabaseInformationProviderImpl;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared test helpers: the database settings, a started bus and an event recorder.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** A setting from a system property, else an environment variable, else the default. */
    public static String setting(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Database information for the test server, from PGTEST_* settings. */
    public static SimpleDatabaseInformationProviderImpl databaseInformation() {
        SimpleDatabaseInformationProviderImpl info = new SimpleDatabaseInformationProviderImpl();
        info.setHostname(setting("PGTEST_HOST", "127.0.0.1"));
        info.setPort(Integer.parseInt(setting("PGTEST_PORT", "5432")));
        info.setName(setting("PGTEST_DB", "backend"));
        info.setUsername(setting("PGTEST_USER", "backend"));
        info.setPassword(setting("PGTEST_PASSWORD", "backend"));
        return info;
    }

    /** A started bus delivering in posting order on one thread. */
    public static GuavaAsyncEventBus startedBus() {
        GuavaAsyncEventBus bus = new GuavaAsyncEventBus(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "test-bus");
            t.setDaemon(true);
            return t;
        }));
        bus.init();
        return bus;
    }

    /** Records every event of the bus it is given. */
    public static class Recorder extends AbstractEventBusUser {
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Subscribe
        public void record(Object event) {
            events.add(event);
        }

        /** The next recorded event of the type that matches, or null after the wait. */
        public <T> T next(Class<T> type, long waitMs) throws InterruptedException {
            long end = System.currentTimeMillis() + waitMs;
            for (long left = waitMs; left > 0; left = end - System.currentTimeMillis()) {
                Object event = events.poll(left, TimeUnit.MILLISECONDS);
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            return null;
        }

        public void clear() {
            events.clear();
        }
    }
}
