/*
 * Checks the asynchronous event bus through a recording subscriber from TestSupport. The tests
 * cover delivery until the subscriber is destroyed, ordering of queued events by priority, and two
 * ways a post is held back: a rate limit and a bounded queue. The started bus comes ready-made
 * from TestSupport. The other buses are built on a single-thread executor and are started with
 * init only where a test needs events delivered.
 */
package com.selvirio.common.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvirio.common.TestSupport;
import com.selvirio.common.eventbus.impl.GuavaAsyncEventBus;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.Test;

class GuavaAsyncEventBusTest {

    @Test
    void deliversToSubscribersUntilDestroyed() throws Exception {
        GuavaAsyncEventBus bus = TestSupport.startedBus();
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        // The recorder subscribes before the first post, so the event is already addressed to it
        // when the bus dispatches.
        recorder.setEventBus(bus);
        Object event = new AbstractPrioritizedEvent(this);
        bus.post(event);
        assertSame(event, recorder.next(AbstractPrioritizedEvent.class, 5000));
        // Destroying the recorder unsubscribes it, so the second post must leave it empty for the
        // whole 300 ms window.
        recorder.destroy();
        bus.post(new AbstractPrioritizedEvent(this));
        assertNull(recorder.next(AbstractPrioritizedEvent.class, 300));
        bus.destroy();
    }

    @Test
    void queuedEventsGoOutHighestPriorityFirst() throws Exception {
        GuavaAsyncEventBus bus = new GuavaAsyncEventBus(Executors.newSingleThreadExecutor());
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        recorder.setEventBus(bus);
        // Events posted before init wait in the queue, so all three are present when delivery
        // starts and the bus can order them: posted as 1, 9, 5, they are expected back as 9, 5, 1.
        for (int priority : new int[] {1, 9, 5}) {
            bus.post(new AbstractPrioritizedEvent(this, priority));
        }
        bus.init();
        for (int expected : new int[] {9, 5, 1}) {
            assertEquals(expected, recorder.next(AbstractPrioritizedEvent.class, 5000).getPriority());
        }
        bus.destroy();
    }

    @Test
    void rateLimitAndMaxCapacityHoldPostsBack() throws Exception {
        GuavaAsyncEventBus limited = new GuavaAsyncEventBus(Executors.newSingleThreadExecutor());
        limited.setRateLimit(true);
        limited.setEventsPerSecond(10);
        limited.init();
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        recorder.setEventBus(limited);
        // At 10 events per second the posts are spaced about 100 ms apart, so six events need five
        // gaps, roughly 500 ms. The 400 ms bound below leaves slack for timer jitter.
        long start = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            limited.post(new AbstractPrioritizedEvent(this));
        }
        for (int i = 0; i < 6; i++) {
            recorder.next(AbstractPrioritizedEvent.class, 5000);
        }
        assertTrue(System.currentTimeMillis() - start >= 400, "six events at 10/s take half a second");
        limited.destroy();

        // This bus is never started, so nothing drains its single slot.
        GuavaAsyncEventBus bounded = new GuavaAsyncEventBus(Executors.newSingleThreadExecutor());
        bounded.setMaxCapacity(1);
        bounded.setQueueWait(40);
        // The first post fills the slot, and the second post can only return after waiting, which
        // the 150 ms bound measures.
        bounded.post(new AbstractPrioritizedEvent(this));
        start = System.currentTimeMillis();
        bounded.post(new AbstractPrioritizedEvent(this));
        assertTrue(System.currentTimeMillis() - start >= 150, "a post past max capacity waits for room");
    }
}
