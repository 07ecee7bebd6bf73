/*
 * Checks that a generator keeps drawing numbers until one is not in a taken set, and that the test
 * expects null once a set attempt limit is used up. The subclass supplies the draws and the
 * uniqueness check, and each generator gets an executor factory before getUniqueNumber is called.
 */
package com.selvirio.common.ung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selvirio.common.TestSupport;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class UniqueNumberGeneratorTest {

    /** A caller's generator: counts up, numbers already taken are not unique. */
    static class CountingGenerator extends AbstractUniqueNumberGeneratorImpl<Integer> {
        /**
         * Starts at zero, so the first draw is 1; the test reads it afterwards to count the draws.
         */
        final AtomicInteger next = new AtomicInteger();
        final Set<Integer> taken;

        CountingGenerator(Set<Integer> taken) {
            this.taken = taken;
        }

        @Override
        protected Integer getNumberImpl() {
            return next.incrementAndGet();
        }

        @Override
        protected boolean isNumberUnique(Integer number) {
            return !taken.contains(number);
        }
    }

    @Test
    void retriesUntilUniqueAndGivesUpAfterMaximumAttempts() throws Exception {
        // One factory serves both generators, and its pool is shut down at the end.
        TestSupport.ExecutorFactory executors = new TestSupport.ExecutorFactory();
        CountingGenerator generator = new CountingGenerator(Set.of(1, 2, 3));
        generator.setListeningScheduledExecutorServiceFactory(executors);
        // Draws 1, 2 and 3 are taken, so the fourth draw, 4, is expected.
        assertEquals(4, generator.getUniqueNumber().get(5, TimeUnit.SECONDS));

        CountingGenerator limited = new CountingGenerator(Set.of(1, 2, 3));
        limited.setListeningScheduledExecutorServiceFactory(executors);
        limited.setMaximumAttempts(2);
        assertNull(limited.getUniqueNumber().get(5, TimeUnit.SECONDS));
        // With a limit of two, only draws 1 and 2 happen, and both are taken, which is why the
        // result above is null.
        assertEquals(2, limited.next.get());
        executors.pool.shutdown();
    }
}
