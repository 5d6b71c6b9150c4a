/*
 * Runs one search invocation: building the manager performs the handshake, then events are
 * collected chunk by chunk and either grouped and written back or answered with an empty finished
 * chunk. Failures are logged rather than rethrown, and the pipes are closed on every exit.
 */
package com.splunk.itsi.correlation.engine.core;

import com.google.common.base.Throwables;
import com.splunk.itsi.kvlogging.LogHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CorrelationEngineSearch {

    private static final Logger LOGGER = LogManager.getLogger(CorrelationEngineSearch.class
            .getName());

    /**
     * Entry point: reads events from Splunk over the chunked protocol, correlates them
     * and writes the resulting seed groups back.
     * 
     * @param args
     */
    public static void main(String[] args) {
        LOGGER.info(LogHelper.GenerateLogMessage("CorrelationEngineTask",
                "CorrelationEngineSearch", "Status", "Starting"));
        // Set before the manager exists, so they are in place for the PropertyLoader lookups made
        // while sending results.
        System.setProperty("propertyFileName", "itsi_correlation_engine.properties");
        System.setProperty("propertyEnvName", "itsiCorrelationEngine.configurationFile");
        CorrelationEngineManager manager = null;
        try {
            manager = new CorrelationEngineManager(System.in, System.out);
            boolean isEventExtracted = manager.startCollectingChunk();
            // True once any chunk body was read, even if policy filtering removed every event;
            // grouping then sends its own finished signal.
            if (isEventExtracted) {
                manager.initiateGrouping();
            } else {
                manager.sendFinishedSignalSplunk(true); // Send empty result with finished signal.
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("CorrelationEngineTask",
                    "CorrelationEngineSearch", "Status", "Stopped", "FunctionMessage",
                    Throwables.getStackTraceAsString(e)));
        } finally {
            // Null when the constructor failed, for example during the handshake.
            if (manager != null) {
                manager.closePipes();
            }
            LOGGER.error(LogHelper.GenerateLogMessage("CorrelationEngineTask",
                    "CorrelationEngineSearch", "Status", "Stopped"));
        }
    }
}
