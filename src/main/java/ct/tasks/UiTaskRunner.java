/*
 * Runs short UI jobs one at a time, in submission order, on a single daemon thread of a shared
 * scheduled executor, and starts services on daemon threads of their own. Because all these
 * threads are daemons, none of them keeps the JVM alive. run and schedule share the one executor
 * thread, so a slow job delays every later job and every scheduled step.
 */
package ct.tasks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs small jobs of the UI (saving, delayed steps) on one background thread, in order, and
 * starts long-running services on threads of their own.
 */
@Slf4j
public final class UiTaskRunner {

    public static final UiTaskRunner INSTANCE = new UiTaskRunner();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "UiTaskRunner");
        thread.setDaemon(true);
        return thread;
    });

    private UiTaskRunner() {
    }

    public static void run(Runnable job) {
        // The job is wrapped so a runtime failure is logged here; the shared thread then goes on
        // with later jobs.
        INSTANCE.executor.execute(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                log.error("UI job failed", e);
            }
        });
    }

    public ScheduledFuture<?> schedule(Runnable job, long delay, TimeUnit unit) {
        // Not wrapped like run: a failure here is not logged and is held in the returned future.
        return executor.schedule(job, delay, unit);
    }

    /** Starts the service's loop on a daemon thread of the given name. */
    public void register(Runnable service, String name) {
        Thread thread = new Thread(service, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void shutdown() {
        // Interrupts the running job and drops queued ones; later run or schedule calls are
        // rejected by the executor. Threads started by register are not stopped.
        executor.shutdownNow();
    }
}
