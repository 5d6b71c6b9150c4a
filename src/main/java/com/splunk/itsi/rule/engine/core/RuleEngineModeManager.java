/*
 * Runs a check that keeps the real-time grouping search and the NATS modular input from both being
 * active. run asks splunkd whether the NATS modular input is disabled and, when it is enabled and
 * this engine is not in queue mode, either disables the itsi_event_grouping saved search or, if
 * that search is already disabled, tears down the task manager and exits the JVM.
 * isNatsModInputDisabled reads the input's REST entry and answers true on any failure.
 * disablerealTimeSearch and teardown each wrap one call and log errors instead of throwing.
 */
package com.splunk.itsi.rule.engine.core;

import com.google.common.base.Throwables;
import com.splunk.Args;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.SavedSearch;
import com.splunk.Service;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.HttpResponseReader;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class RuleEngineModeManager implements Runnable {

  private static final Logger LOGGER = LogManager.getLogger(RuleEngineModeManager.class.getName());
  /**
   * task manager used to tear down the rules engine
   */
  private TaskManager taskManager;
  /**
   * service
   */
  private Service service;

  /**
   * constructor
   *
   * @param taskManager
   * @param service
   * @throws MalformedURLException
   */
  RuleEngineModeManager(final TaskManager taskManager, final Service service) throws MalformedURLException {
    this.taskManager = taskManager;
    this.service = service;
    LOGGER.info(LogHelper.GenerateLogMessage("Status", "Initialized"));
  }

  /*
   * check the NATS modular input status and, when it is enabled outside queue mode, disable the real time
   * grouping search or stop the real time rules engine process
   */
  @Override
  public void run() {
    ThreadContext.put("component", LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId,RulesEngineSearch.isPreview,RulesEngineSearch.isModInput,RulesEngineSearch.isQueueMode));
    LOGGER.info(LogHelper.GenerateLogMessage("Status", "Rule Engine mode check process Initialized"));
    try {
      // Because lookup failures return true, an unreachable or malformed response is treated the
      // same as a disabled input and leads to no action.
      Boolean isNatsModInputDisabled = isNatsModInputDisabled(service);
      LOGGER.info(LogHelper.GenerateLogMessage("Status", "Rules Engine Mode Details", "Is NATS modinput Disabled? ::::",isNatsModInputDisabled,"Is Rules Engine Running in Queue mode :::",RulesEngineSearch.isQueueMode));
      // No action when the input is disabled or this engine already runs in queue mode; only an
      // enabled input outside queue mode reaches the branch.
      if (!(isNatsModInputDisabled || RulesEngineSearch.isQueueMode)) {
        // Any exception while fetching or reading the saved search falls to the catch below and is
        // only logged.
        SavedSearch itsi_event_grouping = ((SavedSearch) service.getSavedSearches().get("itsi_event_grouping"));
        LOGGER.info(LogHelper.GenerateLogMessage("Status", "Fetching itsi_event_grouping scheduled search details ", "Is itsi_event_grouping disabled? :::", itsi_event_grouping.isDisabled()));
        if(!itsi_event_grouping.isDisabled()) {
          LOGGER.info(LogHelper.GenerateLogMessage("Status", "itsi_event_grouping saved search should be disabled when nats modinput is enabled.Hence disabling itsi_event_grouping saved search"));
          disablerealTimeSearch(itsi_event_grouping);
        } else {
            LOGGER.info(LogHelper.GenerateLogMessage("Status", "Rule Engine is running in real time mode, while the saved search is disabled and NATS is enabled.Hence stopping Real time rule engine process"));
            // The task manager is torn down before System.exit(0) ends the whole JVM, and teardown
            // errors are logged without stopping the exit.
            teardown();
            System.exit(0);
        }
      }
    } catch (Exception e) {
      LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isNatsModInputEnabled", "Status", "Failed", "ErrorMessage", "Inside do run method!!! Unable to nats modinput status from Splunkd", "StackTrace",  Throwables.getStackTraceAsString(e)));

    }
  }

  public void disablerealTimeSearch(SavedSearch itsi_event_grouping) {
    try {
        // Failures are logged and swallowed, so run completes normally even if the search stays
        // enabled.
        itsi_event_grouping.disable();
    } catch (Exception e) {
      LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "disablerealTimeSearch", "Status", "Failed", "ErrorMessage", "Exception while disabling saved search itsi_event_grouping", "StackTrace", Throwables.getStackTraceAsString(e)));
    }
  }

  public void teardown() {
    try {
      // Exceptions are logged here rather than thrown so that run still reaches System.exit
      // afterwards.
      taskManager.tearDown();
    } catch (Exception e) {
      LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "teardown", "Status", "Failed", "ErrorMessage", "Exception while teardown", "StackTrace", Throwables.getStackTraceAsString(e)));
    }
  }

  /**
   * Check whether NATS modular input is enabled or disabled.
   *
   * @return true if the NATS modular input is disabled or its status cannot be read, false otherwise.
   */
  public boolean isNatsModInputDisabled(Service service) {

    RequestMessage request = new RequestMessage("GET");

    request.getHeader().put("Content-Type", "application/json");

    Map<String, Object> query = new HashMap<String, Object>(1);
    // output_mode=json makes splunkd answer in JSON, which HttpResponseReader parses into a map.
    query.put("output_mode", "json");

    // The input is looked up in the SA-ITOA app namespace under the nobody user.
    String path = "/servicesNS/nobody/SA-ITOA/data/inputs/itsi_nats_mod_input/nats_mod_input?" + Args.encode(query);

    try {
      ResponseMessage resp = service.send(path, request);

      // Any status other than 200 counts as disabled, so no action is taken.
      if (resp.getStatus() != 200) {
        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isNatsModInputEnabled", "Status", "Failed", "ErrorMessage", "Unexpected response while trying to fetch modinput status from Splunkd. Expected=200. Received= " + resp.getStatus()));
        return true;
      }

      Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

      // Without an entry list the schema is rejected and the input is treated as disabled.
      if (!(respMap.get("entry") instanceof List)) {
        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isNatsModInputEnabled", "Status", "Failed", "ErrorMessage", "Invalid schema received from Splunkd. " + respMap.toString()));
        return true;
      }

      List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");

      // Only the first entry is read; an empty list skips the loop and falls through to return
      // true.
      for (Map<String, Object> entry : entryList) {
        Map<String, Object> content = (HashMap<String, Object>) entry.get("content");

        // If disabled is missing, unboxing the null Boolean on return throws NullPointerException,
        // which the catch turns into true.
        Boolean isModInputDisabled = (Boolean) content.get("disabled");
        LOGGER.info(LogHelper.GenerateLogMessage("Status", " Checking NATS modinput Status", "Is NATS modinput Disabled ? ::", isModInputDisabled));
        return isModInputDisabled;
      }
    } catch (Exception e) {
      LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isNatsModInputEnabled", "Status", "Failed", "ErrorMessage", "Unable to nats modinput status from Splunkd", "StackTrace", Throwables.getStackTraceAsString(e)));
      return true;
    }
    return true;
  }
}
