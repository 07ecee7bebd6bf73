/*
 * Tests the executor decorators and the bounded priority queue. The scheduling decorators must run
 * their tasks on the wrapped pool, whose threads all carry the name "delegate", and shutting a
 * decorator down must shut that pool down. A small priority executor, PriorityPool, records the
 * priority of every call, so one test can check both the order the tasks ran in and the order they
 * were handed in. A last test drives the bounded queue directly through its offer, add, put and
 * take contract.
 */
package com.selvirio.common.executorservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ExecutorServicesTest {

    private static ExecutorService delegate() {
        // Every worker gets the same thread name, so a task can report by its thread name whether
        // it ran on this pool.
        return Executors.newFixedThreadPool(2, r -> new Thread(r, "delegate"));
    }

    /** A caller's priority executor: an AbstractDelegatingExecutorService whose pool orders work by priority. */
    static class PriorityPool extends AbstractDelegatingExecutorService<ExecutorService> implements PriorityExecutorService {
        /**
         * Priorities are recorded in the order the calls arrive, not the order the tasks run. The
         * list is synchronized because the calls come from the test's timeout thread.
         */
        final List<Integer> priorities = Collections.synchronizedList(new ArrayList<>());

        PriorityPool(ThreadPoolExecutor pool) {
            setDelegate(pool);
        }

        @Override
        public void execute(Runnable command, int priority) {
            priorities.add(priority);
            // Wrapping the command in a PrioritizedCallableRunnable lets a priority-ordered work
            // queue in the underlying ThreadPoolExecutor sort it. The wrapped task goes through
            // the inherited single-argument execute.
            execute(new PrioritizedCallableRunnable<Void>(command, priority));
        }

        @Override
        public <T> Future<T> submit(Callable<T> task, int priority) {
            // The FutureTask is itself the Runnable handed to execute. Every prioritized submit
            // therefore ends in execute(Runnable, int) and is recorded.
            FutureTask<T> future = new FutureTask<>(task);
            execute(future, priority);
            return future;
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result, int priority) {
            // Runnables are adapted to Callables, so both overloads share one path; the overload
            // without a result passes null.
            return submit(Executors.callable(task, result), priority);
        }

        @Override
        public Future<?> submit(Runnable task, int priority) {
            return submit(task, null, priority);
        }
    }

    @Test
    void scheduledDecoratorsRunTasksOnTheirDelegate() throws Exception {
        ExecutorService first = delegate();
        ExecutorService second = delegate();
        for (ScheduledThreadPoolExecutor scheduler : List.of(new ExecutorServiceScheduledExecutorServiceDecorator(first),
                new DelegatingScheduledThreadPoolExecutor(second))) {
            // The scheduled task returns the name of the thread that ran it. "delegate" shows the
            // work ran on the wrapped pool.
            assertEquals("delegate", scheduler.schedule(() -> Thread.currentThread().getName(), 20, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
            CountDownLatch ticks = new CountDownLatch(3);
            // The latch opens after three runs at a 20 ms period, which proves the task repeats.
            ScheduledFuture<?> periodic = scheduler.scheduleAtFixedRate(ticks::countDown, 0, 20, TimeUnit.MILLISECONDS);
            assertTrue(ticks.await(5, TimeUnit.SECONDS));
            periodic.cancel(false);
            // With a 200 ms delay this task is still pending when shutdown is called right after
            // it.
            ScheduledFuture<String> late = scheduler.schedule(() -> "late", 200, TimeUnit.MILLISECONDS);
            scheduler.shutdown();
            assertTrue(scheduler.isShutdown());
            assertThrows(CancellationException.class, () -> late.get(5, TimeUnit.SECONDS), "a task still delayed at shutdown is cancelled");
        }
        // Shutting each decorator down must also have shut down the pool it wraps.
        assertTrue(first.isShutdown() && second.isShutdown());
    }

    @Test
    void priorityDecoratorAndQueueRunHighestPriorityFirst() throws Exception {
        BoundedPriorityBlockingQueue<Runnable> queue = new BoundedPriorityBlockingQueue<>(10);
        // One worker over a priority queue: while that worker is busy, new tasks wait in the queue
        // and come out in priority order.
        PriorityPool pool = new PriorityPool(new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, queue));
        PriorityExecutorServiceScheduledExecutorServiceDecorator scheduler = new PriorityExecutorServiceScheduledExecutorServiceDecorator(pool);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertEquals("first", scheduler.submit(() -> "first", 0).get());
            // Both submits at priority 0 must finish, so handing work to an idle single worker
            // cannot stall the next call.
            assertEquals("second", scheduler.submit(() -> "second", 0).get(), "an idle worker does not block the next execute");
            List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch gate = new CountDownLatch(1);
            // The gate task occupies the only worker, so the next three tasks all queue up behind
            // it.
            scheduler.execute(() -> await(gate), 0);
            for (int priority : new int[] {1, 9, 5}) {
                scheduler.execute(() -> ran.add(priority), priority);
            }
            gate.countDown();
            // Priority -1 sorts after 1, 9 and 5, so once this get returns every queued task has
            // run and ran is complete.
            scheduler.submit(() -> null, -1).get();
            assertEquals(List.of(9, 5, 1), ran);
        });
        // Recorded in call order: two submits and the gate at 0, then 1, 9, 5 as posted, then -1.
        // This shows that decorator calls reach execute(Runnable, int) with their priority.
        assertEquals(List.of(0, 0, 0, 1, 9, 5, -1), pool.priorities);
        scheduler.shutdown();
        assertTrue(pool.isShutdown());
    }

    @Test
    void boundedQueueRefusesPastCapacityAndPutWaitsForRoom() throws Exception {
        BoundedPriorityBlockingQueue<PrioritizedCallableRunnable<Void>> queue = new BoundedPriorityBlockingQueue<>(2);
        assertTrue(queue.offer(new PrioritizedCallableRunnable<Void>(() -> { }, 1)));
        assertTrue(queue.offer(new PrioritizedCallableRunnable<Void>(() -> { }, 3)));
        // At capacity 2, offer refuses a third element and returns false, while add throws
        // instead.
        assertFalse(queue.offer(new PrioritizedCallableRunnable<Void>(() -> { }, 2)));
        assertThrows(IllegalStateException.class, () -> queue.add(new PrioritizedCallableRunnable<Void>(() -> { }, 2)));
        assertEquals(0, queue.remainingCapacity());
        Thread putter = new Thread(() -> queue.put(new PrioritizedCallableRunnable<Void>(() -> { }, 2)));
        putter.start();
        // After 200 ms the putter must still be blocked in put, waiting for room.
        putter.join(200);
        assertTrue(putter.isAlive(), "put waits while the queue is full");
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // Taking one element frees a slot, so the blocked put completes and the size returns
            // to 2.
            queue.take();
            putter.join();
        });
        assertEquals(2, queue.size());
    }

    private static void await(CountDownLatch gate) {
        try {
            gate.await();
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to the worker thread
            // that ran the gate task.
            Thread.currentThread().interrupt();
        }
    }
}
