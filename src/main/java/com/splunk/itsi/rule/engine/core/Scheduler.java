/*
 * Runs tasks at a fixed rate on a shared scheduled thread pool and stops them on request. The pool
 * size comes from the scheduler_threads property, with a default of 1. Shutdown asks running tasks
 * to finish and, if they do not finish in time, interrupts them.
 */
package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.utils.PropertyLoader;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scheduler {
    private static final Logger LOGGER = LogManager.getLogger(Scheduler.class.getName());
    private ScheduledExecutorService schedulerService;
    private final int NUM_THREADS = 1;

    public Scheduler() {
        schedulerService = Executors.newScheduledThreadPool(PropertyLoader.getProperty("scheduler_threads", NUM_THREADS));
    }

    public ScheduledFuture<?> schedule(Runnable runnableCommand, long initialDelay, long period, TimeUnit unit) {
        // At a fixed rate, a run that takes longer than the period delays the next run. Runs of
        // the same task do not overlap.
        return schedulerService.scheduleAtFixedRate(runnableCommand, initialDelay, period, unit);
    }

    public void cancelTask(ScheduledFuture scheduledFuture) {
        if(null == scheduledFuture){
            return;
        }

        //cancel the running task
        scheduledFuture.cancel(false);
    }

    public void tearDownSchedulerService() {
        if (null != schedulerService) {
            shutdownAndAwaitTermination();
        }
        LOGGER.info("Stopping scheduled task and scheduler executor service...");
    }

    /**
     * Shuts down in two stages: it waits up to the configured seconds (2 by default), then
     * interrupts the tasks with shutdownNow and waits the same time again.
     */
    private void shutdownAndAwaitTermination() {
        schedulerService.shutdown(); // Disable new tasks from being submitted
        try {
            if (!schedulerService.awaitTermination(PropertyLoader.getProperty("scheduler_termination_wait_time", 2), TimeUnit.SECONDS)) {
                List<Runnable> awaitedTasks = schedulerService.shutdownNow();
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Waiting for task to complete execution. Number of remaining tasks=" + awaitedTasks.size());
               if (!schedulerService.awaitTermination(PropertyLoader.getProperty("scheduler_termination_wait_time", 2), TimeUnit.SECONDS)) {
                    LOGGER.error("Executor pool did not terminate.");
                }
            }
        } catch (InterruptedException ie) {
            LOGGER.warn("Trying to shut down executor service again.");
            // When this thread is interrupted while waiting, the tasks are forced to stop, and the
            // interrupt flag is set again for the caller.
            schedulerService.shutdownNow();
            Thread.currentThread().interrupt();
        } finally {
            LOGGER.info("Successfully shut down scheduler service.");
        }

    }
}
