/*
 * Starts the rules engine process and handles its shutdown. It creates a 4-character instance id
 * and tags the logging thread context with it. It records the arguments and Java version, reads
 * the "modinput" and "queueMode" flags into static fields, and sets the configuration system
 * properties. It then builds a TaskManager over stdin/stdout and starts streaming. An Exception
 * triggers teardown and an error message to the client through ChunkIO, while an Error is logged
 * and rethrown. Either way, the finally block closes the pipes and exits the JVM with status 1.
 */
package com.splunk.itsi.search.chunk;

import com.google.common.base.Throwables;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.rule.engine.core.TaskManager;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * <p>
 * {@link RulesEngineSearch} is the main driver for the ITSI Rules Engine Java binary.
 * 
 * A unique rulesEngineInstance id of length 4 is generated on start and put into the logging
 * thread context for traceability.
 * 
 * This start class also uses the command line args to determine if rules engine is running in modinput mode
 * or in queue mode.
 */
public class RulesEngineSearch
{
  /**
   * Assigned once at the start of main and embedded in the thread context "component" name.
   */
  public static String rulesEngineInstanceId;
    
  public static boolean isPreview = false;
  /**
   * Becomes true when any argument equals "modinput", ignoring case, and stays false otherwise.
   */
  public static boolean isModInput = false;
  public static boolean isQueueMode = false;

  /**
   * Label used as the event name in later log messages, replaced by "QueueProcessing" when the
   * queueMode flag is present.
   */
  public static String rulesEngineModeMessage = "RealTimeSearch";

  final static Logger LOGGER = LogManager.getLogger(RulesEngineSearch.class.getName());

  public static void main( String[] args )
  {
    // Declared outside the try so the catch and finally blocks can reach it; it stays null if the
    // failure happened before or during construction.
    TaskManager taskManager = null;

    try
    {
      rulesEngineInstanceId = LogHelper.generateRandomId(4);

      // Set before the first log call so that every following log line carries the instance id.
      ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(rulesEngineInstanceId));

      LOGGER.info(LogHelper.GenerateLogMessage("RulesEngineTask", "RulesEngineJob", new Object[]{
              "Status", "Started",
              "ArgsText", String.join(",",args),
              "JavaSpecificationVersion", CommonUtils.encode(System.getProperty("java.specification.version")),
              "JavaVersion", CommonUtils.encode(System.getProperty("java.version"))}));

      // Every argument is checked against both flags, so order and duplicates do not matter and
      // both modes can be on at once.
      for (String arg : args)
      {
        if (arg.equalsIgnoreCase("modinput"))
          isModInput = true;

        if (arg.equalsIgnoreCase("queueMode"))
        {
          isQueueMode = true;
          rulesEngineModeMessage = "QueueProcessing";
        }
      }

      String relativePath = System.getProperty("itsiRulesEngine.natsCertDir");

      // When the property is absent, propertyNatsCertDir is never set.
      if ( relativePath != null ){
        //Convert the relative path to an absolute path.
        String natsCertDirPath = String.valueOf(Paths.get(relativePath).normalize().toAbsolutePath());
        // For example, "certs/../nats" is resolved against the working directory and becomes
        // "<cwd>/nats".
        System.setProperty("propertyNatsCertDir", natsCertDirPath);
      }

      //Pointing the system properties to the configuration files that the 
      //task manager will be looking for.
      System.setProperty("propertyFileName", "itsi_rules_engine.properties");
      System.setProperty("propertyEnvName", "itsiRulesEngine.configurationFile");
      System.setProperty("localPropertyEnvName", "itsiRulesEngine.localConfigurationFile");

      LOGGER.info(LogHelper.GenerateLogMessage("RulesEngineTask",rulesEngineModeMessage, new Object[]{
              "Status", "Initializing"}));

      //IO of the program is being consumed from std.in and std.out.
      taskManager = new TaskManager(System.in, System.out);

      LOGGER.info(LogHelper.GenerateLogMessage("RulesEngineTask", rulesEngineModeMessage, new Object[]{"Status", "Started"}));
      
      // If this returns without throwing, control goes straight to finally, which still exits with
      // status 1.
      taskManager.startStreaming();
    }
    catch (Exception e)
    {
      //Normal exceptions if thrown are caught, logged and an error message returned to client.

      LOGGER.error(LogHelper.GenerateLogMessage("RulesEngineTask",rulesEngineModeMessage, new Object[]{"Status", "Stopped",
              "FunctionMessage", Throwables.getStackTraceAsString(e)}));


      //Run the cleanup for graceful shutdown.
      LOGGER.error(LogHelper.GenerateLogMessage("RulesEngineTask", "GracefulShutdown", new Object[]{"Status", "Started"}));
      try
      {
        // Teardown is skipped when the failure came before the TaskManager existed.
        if (taskManager != null)
        {
          //Performs additional cleanup for task manager by tearing down the async system as well.
          taskManager.teardownAsyncSystem();
        }
        ChunkIO chunkIO = ChunkIO.getInstance(System.in, System.out);
        StringWriter writer = new StringWriter();
        PrintWriter    printWriter  = new PrintWriter(writer);
        LOGGER.debug("Initialized printWriter for stack trace output.");
        e.printStackTrace(printWriter);
        printWriter.flush();
        // Only e.getMessage() reaches the client, so an exception with no message produces
        // "error=null".
        chunkIO.sendErrorMessage("itsirulesengine search failed, error=" + e.getMessage());
      }
      catch (Exception ex)
      {
        LOGGER.error(LogHelper.GenerateLogMessage("RulesEngineTask", "GracefulShutdown", new Object[]{"Status", "Failed","ErrorMessage", ex.getMessage()}));
        // Rethrowing still runs finally, and its System.exit ends the JVM before the exception can
        // leave main.
        throw ex;
      }
      LOGGER.info(LogHelper.GenerateLogMessage("RulesEngineTask", "GracefulShutdown", new Object[]{"Status", "Completed"}));
    }
    catch ( Error ex )
    {
      //Captures, logs and rethrows java errors.

      LOGGER.error(LogHelper.GenerateLogMessage("RulesEngineTask", "RulesEngineJob", new Object[]{
              "Status", "Stopped"}));

      // The Error object itself is passed here, not a stack-trace string as in the Exception path.
      LOGGER.error(LogHelper.GenerateLogMessage("RulesEngineTask", rulesEngineModeMessage, new Object[]{
              "Status", "Stopped",
              "FunctionMessage", ex}));
      throw ex;
    }
    finally
    {
      // Pipes are closed on every exit path once construction has succeeded.
      if (taskManager != null)
      {
        taskManager.closePipes();
      }

      LOGGER.info(LogHelper.GenerateLogMessage("RulesEngineTask",rulesEngineModeMessage, new Object[]{"Status", "Stopped"}));

      //Shuts down the JVM, terminating any remaining background threads.
      System.exit(1);
    }
  }
}
