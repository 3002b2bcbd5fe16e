/*
 * Wraps another executor so that, once shutdown is called, new work is refused at submission and
 * work already queued on the wrapped executor skips its body when it finally starts. The flag is
 * an AtomicBoolean, so any thread may shut down.
 */
package com.melvadex.libsmileid.core;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs work on the given executor until shut down; work that comes after, or that was waiting
 * when it was shut down, is dropped.
 */
public class ScopedExecutor implements Executor {
    private final Executor executor;
    private final AtomicBoolean shutdown = new AtomicBoolean();

    public ScopedExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        if (shutdown.get()) {
            return;
        }
        executor.execute(() -> {
            // Checked again when the task starts, because shutdown may have come after the task
            // was queued; a task already running is not interrupted.
            if (!shutdown.get()) {
                command.run();
            }
        });
    }

    public void shutdown() {
        shutdown.set(true);
    }

    public boolean isShutdown() {
        return shutdown.get();
    }
}
