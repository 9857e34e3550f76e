package braravik.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the worker pools the HTTP clients run their requests on. Workers are daemon threads, so
 * a pending request never keeps the process alive.
 */
public class ExecutorFactory {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private int corePoolSize = 1;
    private int maxPoolSize = 1;

    /**
     * An unbounded pool: a worker may sleep between retries, so requests must not wait for one.
     */
    public static ExecutorService createExecutor() {
        return Executors.newCachedThreadPool(THREADS);
    }

    public void setCorePoolSize(int size) {
        corePoolSize = size;
    }

    public void setMaxPoolSize(int size) {
        maxPoolSize = size;
    }

    public ThreadPoolExecutor createExecutor(BlockingQueue<Runnable> queue, RejectedExecutionHandler rejected) {
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS, queue, THREADS, rejected);
    }

    private static final ThreadFactory THREADS = runnable -> {
        Thread thread = new Thread(runnable, "braravik-http-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    };
}
