package com.google.common.util.concurrent;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides methods for waiting on a {@link Service} using {@link java.time.Duration}.
 */
public final class n {

    /**
     * Waits until the service is running, but not longer than the given timeout.
     *
     * @param timeout the maximum time to wait
     */
    public static void a(Service service, Duration timeout) throws TimeoutException {
        // The timeout is converted to nanoseconds because Service only takes a long and a
        // TimeUnit. A TimeoutException means the service did not reach the state in time.
        service.awaitRunning(Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }

    /**
     * Waits until the service has terminated, but not longer than the given timeout.
     *
     * @param timeout the maximum time to wait
     */
    public static void b(Service service, Duration timeout) throws TimeoutException {
        service.awaitTerminated(Internal.toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }
}
