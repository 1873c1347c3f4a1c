package net.draberia.viabedrock.api.resourcepack;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A small pool of daemon threads for work on resource packs, so a stuck task never keeps the
 * program alive.
 */
public final class ResourcePackExecutor {

    private final ThreadPoolExecutor executor;

    /**
     * Runs at most threads tasks at once; queued tasks beyond queueSize run on the submitting
     * thread instead of waiting.
     */
    public ResourcePackExecutor(final int threads, final int queueSize, final String threadName) {
        final AtomicInteger count = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(threads, threads, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize), runnable -> {
            final Thread thread = new Thread(runnable, threadName + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public <T> CompletableFuture<T> submit(final Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, this.executor);
    }

    /**
     * Lets the queued tasks finish and ends the threads.
     */
    public void stop() {
        this.executor.shutdown();
    }

}
