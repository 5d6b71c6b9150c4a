package com.splunk.itsi.rule.engine.core;

import com.splunk.itsi.utils.PropertyLoader;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scheduler{
	private static final Logger LOGGER = LogManager.getLogger(Scheduler.class.getName());
	private ScheduledExecutorService schedulerService;
	private final int NUM_THREADS = 1;
	
	/**
	 * Constructor which creates scheduler executor service object with number of threads from "scheduler_threads"
	 */
	public Scheduler(){
		// Pool size comes from "scheduler_threads" and falls back to 1 when the property is not
		// set.
		schedulerService = Executors.newScheduledThreadPool(PropertyLoader.getProperty("scheduler_threads", NUM_THREADS));
	}
	
	/**
	 * Start scheduler task to run at a fixed rate
	 * @param runnableCommand
	 * @param initialDelay
	 * @param period
	 * @param unit
	 */
	public ScheduledFuture<?> schedule(Runnable runnableCommand, long initialDelay, long period,
										TimeUnit unit){
		return schedulerService.scheduleAtFixedRate(runnableCommand, initialDelay, period, unit);
	}
	
	/**
	 * Cancel the scheduled task
	 * @param scheduledFuture
	 */
	public void cancelTask(ScheduledFuture scheduledFuture) {
		if(null == scheduledFuture){
			return;
		}
		
		// false lets a run already in progress finish; only future runs are cancelled.
		scheduledFuture.cancel(false);
	}
	
	public void tearDownSchedulerService(){
		if(null != schedulerService){
			shutdownAndAwaitTermination();
		}
		LOGGER.info("Stop scheduled task and scheduler executor service ...");
		return ;
	}

    private void shutdownAndAwaitTermination(){

        // Two stages: first wait for running tasks to end, then interrupt them with shutdownNow
        // and wait once more. Each wait uses "scheduler_termination_wait_time" seconds, 2 by
        // default, so the total is at most about 4 seconds.
        schedulerService.shutdown();
        try{
            // Wait some time and then cancel the current executing tasks
            // Default to 2 seconds of wait time for executor service but you can set
            // using "scheduler_termination_wait_time"
            if (!schedulerService.awaitTermination(PropertyLoader.getProperty(
        			"scheduler_termination_wait_time", 2), TimeUnit.SECONDS)){
                List<Runnable> awaitedTasks = schedulerService.shutdownNow();
                LOGGER.debug("Waiting for task to complete execution, number of tasks=" + awaitedTasks.size());

                if (!schedulerService.awaitTermination(PropertyLoader.getProperty(
                		"scheduler_termination_wait_time", 2), TimeUnit.SECONDS)){
                    LOGGER.error("Executor pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            LOGGER.warn("Retrying to shutdown executor service");
            schedulerService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
        } finally {
            // Logged even when the pool failed to terminate or the wait was interrupted.
            LOGGER.info("Successfully teardown scheduler service..");
        }

    }
}
