/*
 * Entry point that runs the rules engine as a streaming search over standard input and output,
 * reporting any failure back over those same streams.
 */
package com.splunk.itsi.search.chunk;

import com.splunk.itsi.rule.engine.core.TaskManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RulesEngineSearch {

    static final Logger LOGGER = LogManager.getLogger(RulesEngineSearch.class.getName());

    public static void main(String[] args) {
        LOGGER.info("Starting rule engine...");

        // Set before TaskManager is constructed, so any reads during its construction or streaming
        // see these values.
        System.setProperty("propertyFileName","itsi_rules_engine.properties");
        System.setProperty("propertyEnvName","itsiRulesEngine.configurationFile");
        TaskManager taskManager = null;

        try {
            taskManager = new TaskManager(System.in, System.out);
            taskManager.startStreaming();
        } catch (Exception e) {
            LOGGER.error("itsirulesengine search failed, error=" + e.getMessage(), e);
            if(taskManager != null) {
                taskManager.teardownAsyncSystem();
            }
            ChunkIO chunkIO = ChunkIO.getInstance(System.in, System.out);
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            printWriter.flush();
            String stackTrace = writer.toString();
            chunkIO.sendErrorMessage("itsirulesengine search failed, error=" + e.getMessage() + ", stacktrace=" + stackTrace);
        } finally {
            // Pipes are closed on success and failure alike, but only when construction got far
            // enough to yield a manager.
            if(taskManager != null) {
                taskManager.closePipes();
            }
            LOGGER.info("Stopping rule engine...");
        }
    }
}
