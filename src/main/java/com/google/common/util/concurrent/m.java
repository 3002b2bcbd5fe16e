package com.google.common.util.concurrent;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Provides overloaded factory methods for scheduling tasks on a {@link ListeningScheduledExecutorService} using {@link
 * java.time.Duration}.
 */
public final class m {

    /**
     * Schedules the runnable on the given service after the given delay.
     */
    public static ListenableScheduledFuture a(ListeningScheduledExecutorService service, Runnable command, Duration delay) {
        // Duration.toNanos throws ArithmeticException when the value passes Long.MAX_VALUE
        // nanoseconds (about 292 years). This goes through Internal.toNanosSaturated and schedules
        // in NANOSECONDS, so the service receives a long.
        return service.schedule(command, Internal.toNanosSaturated(delay), TimeUnit.NANOSECONDS);
    }

    /**
     * Schedules the callable on the given service after the given delay.
     */
    public static ListenableScheduledFuture b(ListeningScheduledExecutorService service, Callable callable, Duration delay) {
        return service.schedule(callable, Internal.toNanosSaturated(delay), TimeUnit.NANOSECONDS);
    }
    
    /**
     * Schedules the runnable on the given service after the given delay.
     */
    public static ScheduledFuture c(ListeningScheduledExecutorService service, Runnable command, long delay, TimeUnit unit) {
        // Plain pass-through. The delay keeps its caller's unit, and the returned future is typed
        // only as ScheduledFuture.
        return service.schedule(command, delay, unit);
    }

    /**
     * Schedules the callable on the given service after the given delay.
     */
    public static ScheduledFuture d(ListeningScheduledExecutorService service, Callable callable, long delay, TimeUnit unit) {
        return service.schedule(callable, delay, unit);
    }

    /**
     * Schedules the runnable on the given service at a fixed rate.
     */
    public static ListenableScheduledFuture e(ListeningScheduledExecutorService service, Runnable command, Duration initialDelay, Duration period) {
        // Both durations are converted separately but share one unit. For example, 1 s and 500 ms
        // become 1000000000 and 500000000 NANOSECONDS.
        return service.scheduleAtFixedRate(command, Internal.toNanosSaturated(initialDelay), Internal.toNanosSaturated(period), TimeUnit.NANOSECONDS);
    }

    /**
     * Schedules the runnable on the given service at a fixed rate.
     */
    public static ScheduledFuture f(ListeningScheduledExecutorService service, Runnable command, long initialDelay, long period, TimeUnit unit) {
        return service.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    /**
     * Schedules the runnable on the given service with a fixed delay between the end of one run and the start of
     * the next.
     */
    public static ListenableScheduledFuture g(ListeningScheduledExecutorService service, Runnable command, Duration initialDelay, Duration delay) {
        // The gap runs from the end of one run to the start of the next, so a slow run pushes
        // later runs back. With fixed rate, runs keep the original schedule instead.
        return service.scheduleWithFixedDelay(command, Internal.toNanosSaturated(initialDelay), Internal.toNanosSaturated(delay), TimeUnit.NANOSECONDS);
    }

    /**
     * Schedules the runnable on the given service with a fixed delay between the end of one run and the start of
     * the next.
     */
    public static ScheduledFuture h(ListeningScheduledExecutorService service, Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return service.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
}
