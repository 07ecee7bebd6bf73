/*
 * Checks that the simple information provider posts a DatabaseInformationChangeEvent only when its
 * settings are complete and valid. With every other field set, an empty password keeps it silent,
 * and setting the password triggers an event. After that, each further change posts again with the
 * current database name, unless it makes the information invalid, as a negative port does. The
 * event's source is the provider itself.
 */
package com.selvirio.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selvirio.common.TestSupport;
import com.selvirio.common.db.infoprovider.DatabaseInformationProvider;
import com.selvirio.common.db.infoprovider.simple.SimpleDatabaseInformationProviderImpl;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import org.junit.jupiter.api.Test;

class SimpleDatabaseInformationProviderImplTest {

    @Test
    void postsChangeEventOnlyOnceInformationIsComplete() throws Exception {
        GuavaAsyncEventBus bus = TestSupport.startedBus();
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        recorder.setEventBus(bus);
        SimpleDatabaseInformationProviderImpl info = new SimpleDatabaseInformationProviderImpl();
        // The provider posts on the same bus the recorder listens to.
        info.setEventBus(bus);
        info.setName("orders");
        info.setUsername("app");
        info.setPassword("");
        info.setPort(5432);
        info.setHostname("db.local");
        // Absence of an event can only be checked by waiting, here 300 ms; hostname was set last,
        // so only the empty password remains unset.
        assertNull(recorder.next(DatabaseInformationChangeEvent.class, 300), "password is still empty");

        info.setPassword("secret");
        DatabaseInformationChangeEvent complete = recorder.next(DatabaseInformationChangeEvent.class, 5000);
        assertEquals("orders", complete.getDatabaseName());
        // Subscribers read the current settings from the event's source, the provider, not from
        // the event.
        assertEquals("secret", ((DatabaseInformationProvider) complete.getSource()).getPassword());

        info.setName("invoices");
        assertEquals("invoices", recorder.next(DatabaseInformationChangeEvent.class, 5000).getDatabaseName());
        // A negative port makes the information invalid, so no event follows it.
        info.setPort(-1);
        assertNull(recorder.next(DatabaseInformationChangeEvent.class, 300), "a negative port is invalid");
        bus.destroy();
    }
}
