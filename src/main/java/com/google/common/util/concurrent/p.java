/*
 * Adapts TimeLimiter calls to take a java.time.Duration. Each method converts the timeout to
 * nanoseconds with Internal.toNanosSaturated, which clamps to the long range instead of
 * overflowing. It then forwards the call with TimeUnit.NANOSECONDS to the matching TimeLimiter
 * method and returns or throws whatever that call does. The class keeps no state, so the methods
 * can be called in any order.
 */
package com.google.common.util.concurrent;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides overloaded methods for calling {@link TimeLimiter} methods using {@link Duration}.
 */
public final class p {

    /**
     * a and d use the uninterruptible variants and so do not declare InterruptedException; b and e
     * use the interruptible ones and do.
     */
    @CanIgnoreReturnValue
    public static Object a(TimeLimiter timeLimiter, Callable callable, Duration timeout)
            throws ExecutionException, TimeoutException {
        return timeLimiter.callUninterruptiblyWithTimeout(callable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }

    @CanIgnoreReturnValue
    public static Object b(TimeLimiter timeLimiter, Callable callable, Duration timeout) throws InterruptedException, ExecutionException, TimeoutException {
        return timeLimiter.callWithTimeout(callable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }

    /**
     * Returns whatever newProxy builds for target and interfaceType, typed as Object, and declares
     * no checked exceptions.
     */
    public static Object c(TimeLimiter timeLimiter, Object target, Class interfaceType, Duration timeout) {
        return timeLimiter.newProxy(target, interfaceType, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }

    public static void d(TimeLimiter timeLimiter, Runnable runnable, Duration timeout) throws TimeoutException {
        timeLimiter.runUninterruptiblyWithTimeout(runnable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }

    public static void e(TimeLimiter timeLimiter, Runnable runnable, Duration timeout) throws InterruptedException, TimeoutException {
        timeLimiter.runWithTimeout(runnable, Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }
}
