/*
 * Exercises calls on m, n and p that take java.time.Duration arguments. They run against a real
 * scheduled executor, an AbstractIdleService and SimpleTimeLimiter instances, and the test asserts
 * results, elapsed time, service states and timeouts.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class DurationHelpersTest {

    @Test
    public void schedulesWaitsAndLimitsWithDurations() throws Exception {
        // A real executor makes the 200 ms check measure actual waiting, and shutdownNow in
        // finally stops its thread even when an assertion fails.
        ListeningScheduledExecutorService service =
                MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
        try {
            long start = System.nanoTime();
            ListenableScheduledFuture<?> future = m.b(service, () -> "done", Duration.ofMillis(200));
            assertEquals("done", future.get(5, TimeUnit.SECONDS));
            // The elapsed time must be at least 200 ms worth of nanoseconds, read from the same
            // System.nanoTime clock as start.
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
            // a delay past Long.MAX_VALUE nanoseconds saturates instead of throwing
            assertTrue(m.a(service, () -> { }, Duration.ofDays(365L * 1000)).cancel(false));

            // startUp sleeps 200 ms, so the RUNNING assertion right after the n.a call fails
            // unless start-up finished within that call.
            Service idle = new AbstractIdleService() {
                @Override protected void startUp() throws InterruptedException { Thread.sleep(200); }
                @Override protected void shutDown() { }
            };
            idle.startAsync();
            n.a(idle, Duration.ofSeconds(5));
            assertEquals(Service.State.RUNNING, idle.state());
            idle.stopAsync();
            // TERMINATED is asserted straight after this call, so stopping must have completed
            // within it.
            n.b(idle, Duration.ofSeconds(5));
            assertEquals(Service.State.TERMINATED, idle.state());

            TimeLimiter limiter = SimpleTimeLimiter.create(Executors.newCachedThreadPool());
            assertEquals(42, p.a(limiter, () -> 42, Duration.ofSeconds(5)));
        } finally {
            service.shutdownNow();
        }
    }

    @Test
    public void timeLimitThatRunsOut() {
        // The callable sleeps 5 s against a 100 ms limit, so both p.a and p.b must end in
        // TimeoutException.
        TimeLimiter limiter = SimpleTimeLimiter.create(Executors.newCachedThreadPool());
        Callable<Object> slow = () -> { Thread.sleep(5000); return null; };
        assertThrows(TimeoutException.class, () -> p.a(limiter, slow, Duration.ofMillis(100)));
        assertThrows(TimeoutException.class, () -> p.b(limiter, slow, Duration.ofMillis(100)));
    }
}
