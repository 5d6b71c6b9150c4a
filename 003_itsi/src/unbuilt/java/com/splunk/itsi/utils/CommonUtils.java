/*
 * Static helpers that check whether cluster or Noah peers are restarting or upgrading, run
 * blocking searches and page their XML results into string maps, fill %name% placeholders from
 * event maps, and read or write integer counters in a KV store collection. The cluster check reads
 * the local cluster config, fetches the matching stored credentials, then logs in to each cluster
 * master through ClusterMaster to read its status. The Noah check runs a restart search and then a
 * version-count search through runBlockingSearchJob. A shared flag records a request to stop the
 * rules engine. The REST and status helpers log failures and return false or an empty map instead
 * of throwing.
 */
package com.splunk.itsi.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.splunk.Args;
import com.splunk.Event;
import com.splunk.HttpException;
import com.splunk.HttpService;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.itsi.commons.pagination.Paginator;
import com.splunk.itsi.commons.pagination.PaginatorImplWithOffset;
import com.splunk.itsi.event.management.sdk.SplunkSearchPageFetcher;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.kvstore.KvHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonUtils {

    private static final Logger LOGGER = LogManager.getLogger(CommonUtils.class.getName());

    // Matches field names enclosed in %, e.g. "%host%"
    private static final String fieldReplacementPattern = "%[\\w.]+%";

    /**
     * postMessageToUI sends its form body to this path with this method to create a UI message.
     */
    private static final String HTTP_POST = "POST";
    private static final String REST_SERVICES_MESSAGES = "/services/messages";

    /**
     * The private constructor throws, so even a reflective instantiation fails; every member of
     * the class is static.
     */
    private CommonUtils() { 
        throw new IllegalAccessError("Instance of this class not allowed."); 
    }

    // Set to signal that the rules engine should stop.
    private static final AtomicReference<Boolean> stopRulesEngineFlag = new AtomicReference<>(false);

    /**
     * Sets the shared flag that isStopRulesEngineFlag reads. Nothing in this class clears it, so
     * once set it stays true while the class is loaded. The AtomicReference makes the change
     * visible to other threads.
     */
    public static void stopRulesEngine() {
        stopRulesEngineFlag.set(true);
    }

    public static boolean isStopRulesEngineFlag() {
        return stopRulesEngineFlag.get();
    }

    /**
     * Holds one cluster master's splunkd URI and login credentials.
     * isAnyClusterInRollingRestartOrUpgrade builds it from stored credentials that are keyed by
     * the master's host.
     */
    public static class ClusterMaster {

        private String userName;
        /**
         * The password is kept as a char array and only becomes a String when a service is created
         * for login.
         */
        private char[] clearPwd;
        private String splunkdUri;

        public ClusterMaster(String splunkdUri, String userName, char[] clearPwd) {
            this.splunkdUri = splunkdUri;
            this.userName = userName;
            this.clearPwd = clearPwd;
        }

        /**
         * Reads the master's cluster status as JSON and returns true only when the first entry's
         * content has rolling_restart_or_upgrade with text other than "false". A non-200 reply, a
         * body without an entry list, an empty entry list, a missing key or any exception all give
         * false.
         */
        public boolean isRollingRestartOrUpgrade() {
            String clusterStatusUri = "/services/cluster/master/status";

            try {
                // Log in to the cluster master with its own credentials
                Service service = SplunkServiceUtils.getService(this.splunkdUri, this.userName, new String(this.clearPwd));
                
                // Logs in with this master's own user and password, because the status request
                // goes to that master and not to the local service.
                service.login();

                RequestMessage request = new RequestMessage("GET");
                request.getHeader().put("Content-Type",
                    "application/json");

                Map<String,Object> query=new HashMap<>(1);
                query.put("output_mode", "json");

                // Args.encode turns the one-entry query into output_mode=json, so splunkd answers
                // in JSON that HttpResponseReader can parse into a map.
                String path = clusterStatusUri + "?" + Args.encode(query);

                ResponseMessage resp = service.send(path,
                    request);
                if(resp.getStatus() != 200) {
                    LOGGER.error(LogHelper.GenerateLogMessage(
                        "FunctionName", "isRollingRestartOrUpgrade",
                        "Status", "Failed",
                        "ErrorMessage", "Skipping cluster rolling restart status check. Unable to access cluster due to unexpected response while trying to get cluster master status. Expected=200. Received= " + resp.getStatus()
                    ));
                    return false;
                }

                Map<String,Object> respMap=HttpResponseReader.getObject(resp.getContent());
                // When entry is missing or is not a list, the whole parsed response is logged and
                // the method gives false.
                if(!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage(
                        "FunctionName", "isRollingRestartOrUpgrade",
                        "Status", "Failed",
                        "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. " + respMap.toString()
                    ));
                    return false;
                }

                List<Map<String,Object>> entryList = (List<Map<String,Object>>)respMap.get("entry");
                // Only the first entry is looked at, because every branch inside the loop returns.
                // For example, content with rolling_restart_or_upgrade true gives the text "true"
                // and returns true. The text "false" returns false.
                for (Map<String, Object> entry : entryList) {
                    HashMap<String,Object> content = (HashMap<String,Object>)entry.get("content");
                    if(!content.containsKey("rolling_restart_or_upgrade"))
                        return false;

                    String rollingRestartUpgrade = content.get("rolling_restart_or_upgrade").toString();
                    LOGGER.info(LogHelper.GenerateLogMessage(
                        "FunctionName", "isRollingRestartOrUpgrade",
                        "ClusterMaster", this.splunkdUri,
                        "IsRollingRestartUpgrade", rollingRestartUpgrade
                    ));

                    if(!rollingRestartUpgrade.equals("false"))
                        return true;
                    else
                        return false;
                }
            } catch (Exception e){
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "FunctionName", "isRollingRestartOrUpgrade",
                    "Status", "Failed",
                    "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster master rolling restart/upgrade status",
                    "StackTrace", Throwables.getStackTraceAsString(e)
                ));
            }
            return false;

        }
    }

    /**
     * Reads every stored password and keeps those whose realm is one of masterUris, mapping each
     * realm to a two-item list of username then clear_password. An entry without a realm falls
     * under "missing" and only matches if that string is in masterUris. A later entry with the
     * same realm replaces an earlier one. A non-200 reply or a bad schema returns an empty map; an
     * exception returns whatever was filled in before it.
     */
    public static  Map<String,List<String>> getAllClustersCredentials(ArrayList<String> masterUris, Service service) {
        String passwordsUri = "/services/storage/passwords";

        RequestMessage request = new RequestMessage("GET");
        request.getHeader().put("Content-Type",
            "application/json");

        Map<String,Object> query=new HashMap<>(1);
        query.put("output_mode", "json");

        String path = passwordsUri + "?" + Args.encode(query);

        Map<String,List<String>> allClustersCredentials = new HashMap<>();

        try {

            ResponseMessage resp = service.send(path,
                request);

            if(resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "FunctionName", "getClusterCredentials",
                    "Status", "Failed",
                    "ErrorMessage", "Skipping cluster rolling restart status check. Unexpected response while trying to get cluster credentials from Splunkd. Expected=200. Received= " + resp.getStatus()
                ));
                return allClustersCredentials;
            }

            Map<String,Object> respMap=HttpResponseReader.getObject(resp.getContent());
            if(!(respMap.get("entry") instanceof List)) {
                // The response body is not logged as it may hold stored passwords
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "FunctionName", "getClusterCredentials",
                    "Status", "Failed",
                    "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. "
                ));
                return allClustersCredentials;
            }

            List<Map<String,Object>> entryList = (List<Map<String,Object>>)respMap.get("entry");
            for (Map<String, Object> entry : entryList) {
                HashMap<String,Object> content = (HashMap<String,Object>)entry.get("content");
                String realm = (String) content.getOrDefault("realm", "missing");
                String userName = (String) content.getOrDefault("username", "missing");

                // Matching is exact string equality against the host names the caller passes, so a
                // stored realm must equal the bare host of a master URI. Example: masterUris
                // ["cm1"] keeps an entry with realm "cm1" as cm1 -> [username, password].
                if(masterUris.contains(realm)) {
                    // The double-brace initializer creates an anonymous ArrayList subclass. Index
                    // 0 holds the user name and index 1 the password, and the ClusterMaster
                    // construction reads them in that order.
                    allClustersCredentials.put(realm, new ArrayList<String>(){{
                        add(userName);
                        add((String) content.getOrDefault("clear_password", "missing"));
                    }});
                }
            }
            return allClustersCredentials;

        } catch (Exception e){
            // Only a summary is logged at error level; the stack trace is written only when debug
            // logging is on.
            LOGGER.error(LogHelper.GenerateLogMessage(
                "FunctionName", "getAllClustersCredentials",
                "Status", "Failed",
                "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster credentials from Splunkd"
            ));
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                    "FunctionName", "getAllClustersCredentials",
                    "Status", "Failed",
                    "StackTrace", Throwables.getStackTraceAsString(e)
                ));
            }
        }
        return allClustersCredentials;
    }


    /**
     * Decides whether this instance's cluster, or any of several clusters, is in a rolling restart
     * or upgrade. It reads /services/cluster/config, takes master_uri from the entry named config,
     * and branches on it. An empty value or "?" means standalone and returns false. A
     * comma-separated value means several clusters. Any other value means one master. Exceptions
     * are logged and give false.
     */
    public static boolean isAnyClusterInRollingRestartOrUpgrade(Service service) {
        String clusterConfigUri = "/services/cluster/config";

        RequestMessage request = new RequestMessage("GET");
        request.getHeader().put("Content-Type",
            "application/json");

        Map<String,Object> query=new HashMap<>(1);
        query.put("output_mode", "json");

        String path = clusterConfigUri + "?" + Args.encode(query);

        try {
            ResponseMessage resp = service.send(path,
                request);

            if(resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                    "Status", "Failed",
                    "ErrorMessage", "Skipping cluster rolling restart status check. Unexpected response while trying to get cluster config from Splunkd. Expected=200. Received= " + resp.getStatus()
                ));
                return false;
            }

            Map<String,Object> respMap = HttpResponseReader.getObject(resp.getContent());
            if(!(respMap.get("entry") instanceof List)) {
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                    "Status", "Failed",
                    "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. " + respMap.toString()
                ));
                return false;
            }
            HttpService.addClusterMasterURIsToHosts(service);
            List<Map<String,Object>> entryList = (List<Map<String,Object>>)respMap.get("entry");
            // Starts empty, so if no entry is named config the standalone branch below returns
            // false.
            String masterUri = "";
            for (Map<String, Object> entry : entryList) {
                String entryName = (String)entry.get("name");
                // The first entry named config supplies master_uri; the break stops the loop from
                // reading any later one.
                if(entryName.equals("config")) {
                    HashMap<String,Object> content = (HashMap<String,Object>)entry.get("content");
                    masterUri = (String) content.get("master_uri");
                    LOGGER.info(LogHelper.GenerateLogMessage(
                        "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                        "MasterURIConfig", masterUri
                    ));
                    break;
                }
            }
            /* 
            An empty master_uri or "?" means a single search head, not part of a cluster
            */
            if(masterUri.isEmpty() || masterUri.equals("?")) {
                LOGGER.info(LogHelper.GenerateLogMessage(
                    "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                    "Status", "Completed",
                    "FunctionMessage", "Master Uri is empty. Treating instance as Single Search Head, not part of a Cluster."
                ));
                return false;
            }
            
            // With several masters, master_uri lists the names of other config entries, and each
            // listed entry's own master_uri is parsed for its host. Example: "c1,c2" looks up the
            // entries named c1 and c2, collects their hosts for the credential lookup, and maps
            // each host to its full URI so that ClusterMaster gets the URI to log in to.
            if(masterUri.contains(",")) {
                // split does not trim, so a space after a comma stays in the name and that entry
                // does not match.
                List<String> masterUriList = Arrays.asList(masterUri.split(","));
                ArrayList<String> masterUriHostList = new ArrayList<>();
                Map<String,String> masterUriByHost = new HashMap<>();
                for (Map<String, Object> entry : entryList) {
                    String entryName = (String)entry.get("name");
                    if(masterUriList.contains(entryName)) {
                        HashMap<String,Object> content = (HashMap<String,Object>)entry.get("content");
                        String masterUriLocal = (String) content.get("master_uri");
                        URL masterURL = new URL(masterUriLocal);
                        String host = masterURL.getHost();
                        masterUriHostList.add(host);
                        masterUriByHost.put(host, masterUriLocal);
                    }
                }
                // None of the listed names matched an entry, so there is no cluster to check.
                if(masterUriHostList.isEmpty())
                    return false;
                Map<String,List<String>> clustersCredentials = getAllClustersCredentials(masterUriHostList, service);
                boolean status = false;
                if (!clustersCredentials.isEmpty()) {
                    // Every cluster that has credentials is checked, even after one reports true,
                    // and the results are ORed together. Listed clusters whose host has no stored
                    // credential are skipped without a log line.
                    for (Map.Entry<String,List<String>>e: clustersCredentials.entrySet()) {
                        ClusterMaster cm = new ClusterMaster(masterUriByHost.get(e.getKey()), e.getValue().get(0), e.getValue().get(1).toCharArray());
                        status |= cm.isRollingRestartOrUpgrade();
                    }
                    return status;
                } else {
                    LOGGER.warn(LogHelper.GenerateLogMessage(
                        "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                        "Status", "Failed",
                        "ErrorMessage", "Unable to get cluster config due to missing credentials"
                    ));
                    return status;
                }
            } else {
                // A single master: its host is the credential realm to look up, and the full
                // master_uri is the URI that ClusterMaster logs in to.
                URL masterURL = new URL(masterUri);
                String host = masterURL.getHost();
                Map<String,List<String>> clustersCredentials = getAllClustersCredentials(new ArrayList<String>(){{
                    add(host);
                }}, service);
                if (!clustersCredentials.isEmpty()) {
                    ClusterMaster cm = new ClusterMaster(masterUri, clustersCredentials.get(host).get(0), clustersCredentials.get(host).get(1).toCharArray());
                    return cm.isRollingRestartOrUpgrade();
                } else {
                    LOGGER.error(LogHelper.GenerateLogMessage(
                        "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                        "Status", "Failed",
                        "ErrorMessage", "Unable to get cluster config due to missing credentials"
                    ));
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage(
                "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                "Status", "Failed",
                "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster config due to exception calling REST endpoint",
                "StackTrace", Throwables.getStackTraceAsString(e)
            ));
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                        "FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                        "Status", "Failed",
                        "StackTrace", Throwables.getStackTraceAsString(e)
                ));
            }
        }
        return false;
    }


    /**
     * Checks through Noah searches whether any peer is restarting, and, unless skipped by
     * configuration, whether the running peers report more than one distinct version
     * (which is taken as an upgrade in progress).
     * 
     * @param   service
     * @return  true if a peer is restarting or upgrading
     */
    public static boolean checkIfAnyNoahPeerIsRestartingOrUpgrading( Service service ) {

        // The restart search runs this many times, but only the final run's result is acted on:
        // earlier runs reach the continue below or end in the catch. A count of zero or less skips
        // the loop and returns false.
        int splunkApiRetryCount = PropertyLoader.getProperty("splunk_api_retry_count", 5);

        // This variable is only ever assigned false, so when every attempt ends in the catch block
        // the method returns false.
        boolean isAnyPeerDown = false;

        for (int i = 1; i <= splunkApiRetryCount; i++) {
            try {
            	// The default search lists Noah operations of type restart that have no completed
            	// value. The call below limits it to the window from -15m to now.
            	String noahRestartSearch = PropertyLoader.getProperty("noah_restart_search", "| noah operation=list_operations | where isnull(completed) | search type=restart | spath input=detail | table id type createdAt peerId");
                Map<String,Object> resultArgs = new HashMap<>();
                // These result arguments go with the job to SplunkSearchPageFetcher inside
                // runBlockingSearchJob.
                resultArgs.put("count", 0);
                List<Map<String, String>> peersResult = runBlockingSearchJob("noahRestartSearch",noahRestartSearch, "-15m",
                    "now", null, null, "Noah list_operations search failed. Re-trying the search.", resultArgs, service);

                // A single map with the key jobFailed is the failure marker from
                // runBlockingSearchJob. On the last attempt the failure is logged, but control
                // still goes on to the upgrade check below instead of returning.
                if(peersResult.size() == 1 && peersResult.get(0).containsKey("jobFailed") && i == splunkApiRetryCount){
                    isAnyPeerDown = false;
                    LOGGER.error(LogHelper.GenerateLogMessage(
                        "Status", "Failed", "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading", "FunctionMessage",
                        "Skipping noah cluster restart status check. Search job to find restart status of peers failed."));
                } else {
                    // Only the result of the last attempt is evaluated
                    if(i < splunkApiRetryCount)
                        continue;

                    // With the default search, each row is an unfinished restart operation. So any
                    // row returns true, and the upgrade check does not run.
                    if(peersResult.size() > 0) {
                        LOGGER.error(LogHelper.GenerateLogMessage(
                            "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                            "Status", "Completed",
                            "Retry", i,
                            "NumOfPeersRestarting", peersResult.size(),
                            "ErrorMessage", "One or more peers are restarting."));
                        return true;
                    }
                    LOGGER.info(LogHelper.GenerateLogMessage(
                        "Status", "FoundEmpty", "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading", "FunctionMessage",
                        "There are no noah peers restarting."));
                }

                // The upgrade check is on by default. Setting skip_noah_upgrade_check to true
                // makes the method return false once the restart check finds nothing.
                boolean skipNoahUpgradeCheck = PropertyLoader.getProperty("skip_noah_upgrade_check", false);
                if(!skipNoahUpgradeCheck) {
                    // The default search keeps peers whose status is up and counts their distinct
                    // version values. A configured replacement must still put a dc(version) column
                    // in its first row.
                    String noahUpgradeSearch = PropertyLoader.getProperty("noah_upgrade_search", "| noah operation=list_peers | search status=up | spath input=info | table * | stats dc(version)");
                    resultArgs = new HashMap<>();
                    resultArgs.put("count", 0);
                    peersResult = runBlockingSearchJob("noahUpgradeSearch", noahUpgradeSearch, "-15m",
                        "now", null, null, "Noah list_peers search failed. Re-trying the search.", resultArgs, service);
                    // Unlike the restart search, a failed upgrade search returns false at once and
                    // is not retried.
                    if(peersResult.size() == 1 && peersResult.get(0).containsKey("jobFailed")){
                        LOGGER.error(LogHelper.GenerateLogMessage(
                            "Status", "Failed", "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading", "FunctionMessage",
                            "Skipping noah cluster upgrade check. Search job to find status of peers failed."));
                        return false;
                    }

                    // The first row carries the number of distinct versions. Example: peers on two
                    // versions give "2", which is above 1 and returns true; one version gives "1"
                    // and returns false. An empty result or a missing or non-numeric value raises
                    // an exception. The catch handles it as a failed attempt, and on this final
                    // pass that ends in false.
                    int versions = Integer.parseInt(peersResult.get(0).get("dc(version)"));
                    if(versions > 1 ) {
                        LOGGER.error(LogHelper.GenerateLogMessage(
                            "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                            "Status", "Completed",
                            "Retry", i,
                            "NumOfDifferentVersions", versions,
                            "ErrorMessage", "One or more peers are upgrading."));
                        return true;
                    }
                    LOGGER.info(LogHelper.GenerateLogMessage(
                        "Status", "Completed", "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading", "FunctionMessage",
                        "There are no noah peers upgrading."));
                    return false;
                }
                LOGGER.info(LogHelper.GenerateLogMessage(
                    "Status", "FoundEmpty", "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading", "FunctionMessage", 
                    "Skipping the Noah upgrade status check."));
                return false;
            } catch(Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "Status", "Failed",
                    "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                    "ErrorMessage", e.getMessage(),
                    "Retry", i,
                    "StackTrace", Throwables.getStackTraceAsString(e))
                );
                if(i == splunkApiRetryCount) {
                    isAnyPeerDown = false;
                    LOGGER.error(LogHelper.GenerateLogMessage(
                        "Status", "Failed", "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading", "FunctionMessage",
                        "Skipping noah cluster status check. Encountered error when checking the status."));
                }
            }
        }

        return isAnyPeerDown;
    }



    /**
     * Run a Blocking Search Job. Acts a wrapper around generic Splunk Search Job.
     * It basically converts output of search to a String Map.
     * If the job failed, the result holds a single map with the key "jobFailed".
     *
     * @param searchName
     * @param search
     * @param earliestTime
     * @param latestTime
     * @param indexEarliest
     * @param indexLatest
     * @param loggerErrorMsg
     * @param resultArgs
     * @param service
     * @return
     * @throws Exception
     */
    private static List<Map<String, String>> runBlockingSearchJob(String searchName,
                                                                  String search,
                                                                  String earliestTime,
                                                                  String latestTime,
                                                                  String indexEarliest,
                                                                  String indexLatest,
                                                                  String loggerErrorMsg,
                                                                  Map<String, Object> resultArgs,
                                                                  Service service) throws Exception {

        // Job creation is tuned by properties. search_retry_count and search_retryperiod_ms go to
        // SplunkServiceUtils.createSearchJobWithRetries, internal_search_page_size sets the rows
        // per page, and allow_partial_results is passed as a job argument.
        int numOfAttempts = PropertyLoader.getProperty("search_retry_count", 3);
        String allowPartialResults = PropertyLoader.getProperty("allow_partial_results", "true");
        int searchRetryPeriod = PropertyLoader.getProperty("search_retryperiod_ms", 500);
        int PAGE_SIZE = PropertyLoader.getProperty("internal_search_page_size", 200);
        String jobErrorMsgPattern = PropertyLoader.getProperty("exit_condition_messages_contain");

        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch", "SearchName",
                searchName, "Status", "Started", "SearchQueryText", String.format("earliest=%s latest=%s _index_earliest=%s _index_latest=%s allow_partial_results=%s %s", earliestTime, latestTime, indexEarliest, indexLatest, allowPartialResults, search)));

        // This check runs before the clamp below, so a configured count of 0 or less passes it
        // even with a null pattern, and is then raised to one attempt.
        if(numOfAttempts > 1 && jobErrorMsgPattern == null){
            throw new IllegalArgumentException("if numOfAttempts > 1, jobErrorMsgPattern cannot be null as we need some condition to make retries");
        }

        // number of attempts should be at least 1
        if (numOfAttempts < 1)
            numOfAttempts = 1;

        Map<String, String> args = new HashMap<>();
        List<Map<String, String>> results = new ArrayList<>();
        // The job is run in NORMAL mode. Afterwards only its isFailed and isDone states decide
        // what is returned.
        args.put("exec_mode", JobArgs.ExecutionMode.NORMAL.toString());

        // Set "earliest_time" & "latest_time"
        args.put("earliest_time", earliestTime);
        args.put("latest_time", latestTime);
        args.put("allow_partial_results", allowPartialResults);

        // Index-time bounds are sent only when given and non-empty. The Noah searches pass null
        // for both, so only earliest_time and latest_time limit them.
        if (indexEarliest != null && !indexEarliest.isEmpty())
            args.put("index_earliest", indexEarliest);

        if (indexLatest != null && !indexLatest.isEmpty())
            args.put("index_latest", indexLatest);

        Map.Entry<Job, Boolean> searchJobWithStatus = SplunkServiceUtils.createSearchJobWithRetries(service, searchName, search, args, numOfAttempts,
                jobErrorMsgPattern, searchRetryPeriod);
        Job job = searchJobWithStatus.getKey();

        String sid = job.getSid();

        // A failed job gives the single-map marker {jobFailed=1} that callers test for. A job that
        // is neither failed nor done gives an empty list, which callers cannot tell apart from a
        // search with no results.
        if (job.isFailed()) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch", "SearchName",
                    searchName, "FunctionStep", "RunSplunkSearchJob", "Status",
                    "Failed", "JobSID", sid, "ResultsCount", job.getResultCount(), "EventCount", job.getEventCount(), "TTL", job.getTtl(), "SearchDuration", job.getRunDuration()));
            HashMap<String, String> errorMap = new HashMap<>(); 
            errorMap.put("jobFailed", "1");
            results.add(errorMap);
        } else if (job.isDone()) {
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch", "SearchName",
                        searchName, "FunctionStep", "RunSplunkSearchJob", "Status",
                        "Completed", "JobSID", sid, "ResultsCount", job.getResultCount(),
                        "EventCount", job.getEventCount(), "TTL", job.getTtl(), "SearchDuration", job.getRunDuration(),
                        "PaginationPageSize", PAGE_SIZE));


            // Results are read page by page from the finished job, sized by its result count and
            // the page size. The try-with-resources closes each page stream once its rows are
            // converted.
            Paginator<InputStream> splunkSearchPaginator = new PaginatorImplWithOffset<>(
                    new SplunkSearchPageFetcher(job, resultArgs),
                    new PaginatorImplWithOffset.NumberOfEntries(job.getResultCount()),
                    new PaginatorImplWithOffset.PageSize(PAGE_SIZE));

            while (splunkSearchPaginator.hasNext()) {
                try (InputStream eventsContent = splunkSearchPaginator.next()) {
                    results.addAll(transformToEventObjectsThenProcess(eventsContent));
                }
            }
        }
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch",
                "SearchName", searchName, "Status", "Completed",
                "SearchName", searchName, "result size", results.size()));
        return results;
    }



    /**
     * Process the results of splunk search job and convert the results to Event Objects.
     * @param eventsContent
     * @return Event Objects.
     */
    private static List<Map<String, String>> transformToEventObjectsThenProcess(InputStream eventsContent) {

        // Parses one page of XML results. Each Event is itself a string map, so rows are added
        // unchanged. If parsing fails partway, the error is logged and the rows read so far are
        // returned, so a bad page shortens the result instead of failing the whole search.
        List<Map<String, String>> events = new ArrayList<>();

        try {

            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "ProcessSplunkSearchJobResults",
                    "Status", "Started"));

            // The caller owns the stream and closes it after this method returns.
            ResultsReaderXml resultsReaderNormalSearch = new ResultsReaderXml(eventsContent);
            Event nextEvent;

            while ((nextEvent = resultsReaderNormalSearch.getNextEvent()) != null) {

                // Convert each Splunk result in the job's event stream
                // into an Event Java Object
                events.add(nextEvent);
            }

            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "StreamToEventsConversion",
                "Status", "Completed","EventCount", events.size()));

        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "ProcessSplunkSearchJobResults",
                "Status", "Failed", "ErrorMessage", e.getMessage(), "StackTrace",
                Throwables.getStackTraceAsString(e)));
        }

        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "ProcessSplunkSearchJobResults",
            "Status", "Completed"));

        return events;
    }

    /**
     * @param uri
     * @return host, port and scheme of the given URI
     * @throws MalformedURLException if the URI cannot be parsed as a URL
     */
    public static Map<String, Object> getUriComponents(String uri) throws MalformedURLException {
        Map<String, Object> uriComponents = new HashMap<>();
        URL u = new URL(uri);
        uriComponents.put("host", u.getHost());
        uriComponents.put("port", u.getPort());
        uriComponents.put("scheme", u.getProtocol());

        return uriComponents;
    }

    private static Matcher getMatcher(String field, String fieldReplacementPattern){
        // The pattern is compiled again on every call. Callers pass fieldReplacementPattern: a
        // percent sign, then one or more word characters or dots, then a closing percent sign.
        Pattern pattern = Pattern.compile(fieldReplacementPattern);
        Matcher matcher = pattern.matcher(field);
        return matcher;
    }

    /**
     * Take in field and get Fields enclosed in %% from it
     * @param field : Field that can have some field names to be replaced by given <K, V> pair
     * @return
     */
    public static List<String> getDynamicFieldNames(String field) {
        // Null input gives null, not an empty list.
        if (field == null) {
            return null;
        }
        Matcher matcher = getMatcher(field, fieldReplacementPattern);

        List<String> fields = new ArrayList<>(3);
        while (matcher.find()) {
            String fieldPattern = matcher.group();
            if (fieldPattern != null) {
                // Strips the enclosing percent signs. Example: "%a.b% on %host%" gives [a.b,
                // host]. "%%" and "%a b%" match nothing, because the pattern needs at least one
                // word character or dot and allows no spaces.
                fields.add(fieldPattern.substring(1, fieldPattern.length() - 1));
            }
        }
        return fields;
    }

    /**
     * Replaces every field name enclosed in %% within fieldToReplace
     * with the matching value from event
     *
     * @param fieldToReplace :
     * @param event :
     * @return
     */
    public static String fieldReplacement(String fieldToReplace, Map<String, String> event) {
        if (null == fieldToReplace) {
            LOGGER.error("Event field value is 'None', hence event cannot be matched.");
            return null;
        }

        // With no event map the text comes back unchanged, placeholders included.
        if (null == event) {
            LOGGER.error("Not event to replace with.");
            return fieldToReplace;
        }

        StringBuffer stringBuffer = new StringBuffer(fieldToReplace.length());
        Matcher matcher = getMatcher(fieldToReplace, fieldReplacementPattern);
        // appendReplacement copies the text since the last replacement and then the new value. A
        // placeholder that is skipped therefore stays in the output, carried along in the next
        // copied stretch or in the tail. Example: "%host% is %state%" with {host=web1} gives "web1
        // is %state%".
        while (matcher.find()) {
            String field = matcher.group();
            String actualFieldName = (field == null)? "" : field.substring(1, field.length() - 1);
            if (field != null && event.containsKey(actualFieldName)) {
                // If field is present and, value is not null.Do normal replacement.
                if (event.get(actualFieldName) != null) {
                    matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(event.get(actualFieldName)));
                }

                // If details has this field but value is null and it's description.Replace it with "None".
                if (event.containsKey(actualFieldName) && event.get(actualFieldName) == null) {
                    LOGGER.warn("Event contains field {}, but the value for the field is null.", actualFieldName);
                    if (actualFieldName.matches("description")) {
                        matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement("None"));
                    }
                }
            }
        }
        // appendTail adds the text after the last replacement; with no matches at all it copies
        // the whole input.
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * To remove any date/time pattern from a string.
     *
     * @param field
     * @return
     */
    public static String removeDateTime(String field) {
        // Null and empty input both become the empty string, not null.
        if (field == null || field.isEmpty()) {
            return "";
        }
        // pattern is two digits/two digits/four digits
        field = field.replaceAll("(?>[0-9]{2})/(?>[0-9]{2})/(?>[0-9]{4})", "");
        // pattern is two digits:two digits:two digits.*
        // pattern is two digits.two digits.two digits.*
        field = field.replaceAll("(?>[0-9]{2})[.:](?>[0-9]{2})[.:](?>[0-9]{2}(?>\\.[0-9]+)?)", "");

        // Removing a pattern leaves the spaces around it, so trim only cleans the two ends.
        // Example: "at 10:15:30.5 failed" becomes "at  failed", keeping the inner double space.
        // The time pattern also accepts dots, as in 10.15.30.
        return field.trim();
    }


    /**
     * Return text content of InputStream
     * 
     */
    public static String formatContent(InputStream stream) throws IOException {
        // readLine drops line terminators and nothing adds them back, so lines are joined
        // directly: "a\nb" becomes "ab". The stream is decoded as UTF-8 and closed through the
        // reader after the last line.
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String read = "";
        while ((read = br.readLine()) != null)
            sb.append(read);
        br.close();
        return sb.toString();
    }

    public static Map<String, Object> toMap(String str)
            throws JsonParseException,
                   JsonMappingException,
                   IOException {
        // Null or empty text gives null, not an empty map. Malformed JSON throws the Jackson
        // exceptions declared above.
        if (str == null || str.length() == 0)
            return null;
        ObjectMapper mapper = getObjectMapper();
        // With this TypeReference, Jackson builds a HashMap at the top level, with nested JSON
        // objects and arrays turned into maps and lists.
        TypeReference<HashMap<String, Object>> typeRef= new TypeReference<HashMap<String, Object>>() { };
        Map<String, Object> result = mapper.readValue(str, typeRef);

        return result;
    }

    /**
     * A new mapper is built on every call, so toMap calls share no mapper state.
     */
    private static ObjectMapper getObjectMapper() {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper;
    }

    /**
     * Reads the document whose key is counterName and returns its value field. A missing document
     * (HTTP 404), a null result, or a null or negative value all give 0. Other HTTP errors are
     * logged and rethrown. The value is cast to Integer, so a value stored as another type makes
     * the cast throw, and that exception leaves the method.
     */
    public static int getCounterValue(com.splunk.itsi.kvstore.Service kvStoreService,
                                      String collectionName,
                                      String counterName) throws Exception {
        int countValue = 0;
        try {
            ResponseMessage responseMessage = kvStoreService.getCollectionByKey(collectionName, counterName);
            Map<String, Object> result = KvHelper.getResultMap(responseMessage);
            if (result != null) {
                Integer counter = (Integer)result.get("value");
                if (counter != null && counter >= 0) {
                    countValue = counter;
                } else {
                    LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore",
                    "Status","NotFound", "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage",
                        "Value field was unusually null or negative. Hence we will set Counter Value to 0"));
                    countValue = 0;
                }
            } else {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore",
                "Status", "NotFound", "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage",
                    "Result from kvstore was unusually null. Hence we will keep countValue to 0"));
            }
        } catch(HttpException e) {
            if (e.getStatus() == 404) {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore", "Status", "Failed",
                    "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage",
                    "This usually happens when collection is fresh. Hence handle and set countValue to 0",
                    "ErrorMessage", e.getMessage()));
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore",
                    "Status","Failed", "KVCollectionName", collectionName, "CounterName", counterName,
                    "ErrorMessage", e.getMessage()));
                throw e;
            }
        }
        return countValue;
    }

    /**
     * Writes the value to the document keyed counterName: first as an update by key, then, on HTTP
     * 404, by inserting a new document that carries _key. Example: counter c1 with value 5 first
     * sends {"value":5} to key c1; if that key does not exist it inserts {"_key":"c1", "value":5}.
     * Returns false when a reply has no _key or another error occurs.
     */
    public static boolean setCounterValue(com.splunk.itsi.kvstore.Service kvStoreService,
                                          String collectionName,
                                          String counterName,
                                          int counterValue) throws Exception {

        boolean isSetOperationSuccessfull = true;
        try {
            String jsonString = "{\"value\":%d}";
            ResponseMessage responseMessage = kvStoreService.insertIntoCollectionByKey(collectionName, counterName,
                String.format(jsonString, counterValue));
            if(KvHelper.isNotValidResponse(responseMessage)) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore",
                    "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName,
                    "FunctionMessage","Message response did not have a _key"));
                isSetOperationSuccessfull = false;
            }
        } catch(HttpException e) {
            // An exception from this fallback insert is not caught by the catch (Exception) below,
            // because it is raised inside a catch block; it goes to the caller.
            if (e.getStatus() == 404) {
                String jsonString = "{\"_key\":\"%s\", \"value\":%d}";
                ResponseMessage responseMessage = kvStoreService.insertIntoCollection(collectionName,
                                                                                    String.format(jsonString, counterName, counterValue));
                if (KvHelper.isNotValidResponse(responseMessage)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore",
                        "Status", "Failed","KVCollectionName", collectionName, "CounterName", counterName,
                        "FunctionMessage","Message response did not have a _key", "ErrorMessage", e.getMessage()));
                    isSetOperationSuccessfull = false;
                }
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore",
                    "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName, "ErrorMessage",
                    e.getMessage()));
                isSetOperationSuccessfull = false;
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore",
                    "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName,
                    "ErrorMessage", e.getMessage()));
            isSetOperationSuccessfull = false;
        }
        return isSetOperationSuccessfull;
    }

    public static boolean setCounterValueWithFaultTolerance(com.splunk.itsi.kvstore.Service kvStoreService,
                                              String collectionName,
                                              String counterName,
                                              int counterValue) throws Exception {
        // If the first write fails, it is retried up to two more times.
        boolean isSetOperationSuccessfull = setCounterValue(kvStoreService, collectionName, counterName, counterValue);
        // Tracing the loop: the counter starts at 2 and the loop stops once it reaches 4, so the
        // body runs only for 2 and 3. It stops early at the first success, and an exception from
        // setCounterValue ends it by propagating.
        int kvstoreSetRetryCount = 2;
        while (!isSetOperationSuccessfull && kvstoreSetRetryCount <=3) {
            isSetOperationSuccessfull = setCounterValue(kvStoreService, collectionName, counterName, counterValue);
            kvstoreSetRetryCount += 1;
        }
        return isSetOperationSuccessfull;
    }

    /**
     * Implements Look For Log Message logic Subset searching in a list of data
     * Check if any of provided substrings match any messageItems. If no internal errors, we return bool value
     *
     * @param items to check (list of strings)
     * @param substringsString comma separated substrings to look for
     * @return true if any of substrings was found in items list
     */
    public static boolean isMessagePresentInList(List<String> items, String substringsString) {
        // Null or empty items, and a null or empty substring list, both give false.
        if (items == null || items.size() == 0) {
            return false;
        }
        if (substringsString == null || substringsString.isEmpty()) {
            return false;
        }

        // The comma split does not trim, so "disk, cpu" looks for " cpu" with its leading space.
        // Matching is case-insensitive containment. Every item is checked and logged as Matched or
        // NotMatched, even after a hit.
        String[] substrings = substringsString.split(",");
        boolean isMessagePresent = false;
        for (String item: items){
            String matchedMessage = "NotMatched";
            for (String substring : substrings) {
                if (item.toLowerCase().contains(substring.toLowerCase())) {
                    matchedMessage = "Matched";
                    isMessagePresent = true;
                }
            }
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isMessagePresentInList",
                "Status",matchedMessage, "ErrorLogMessageText", substringsString, "LogMessage", item));
        }
        return isMessagePresent;
    }

    /**
     * postMessageToUI posts a single message to the UI via a Splunk service request,
     * retrying up to splunkApiRetryCount times
     */
    public static void postMessageToUI(Service service, String name, String value, String severity,
                                        int splunkApiRetryCount) {
        // The form body is URL-encoded field by field. A 200 reply ends the loop. Any other reply,
        // including null, goes straight to the next attempt without a log line. The final error
        // that names the missed message is logged only when the last attempt throws.
        String content;
        for (int i = 1; i <= splunkApiRetryCount; i++) {
            try {
                content = "name=" + URLEncoder.encode(name, "UTF-8") + "&value=" + URLEncoder.encode(value, "UTF-8")
                        + "&severity=" + URLEncoder.encode(severity, "UTF-8");
                RequestMessage request = new RequestMessage(HTTP_POST);
                request.setContent(content);
                ResponseMessage response = service.send(REST_SERVICES_MESSAGES, request);
                if (response != null && response.getStatus() == 200) {
                    LOGGER.info(LogHelper.GenerateLogMessage(
                            "FunctionName", "postMessageToUI",
                            "Status", "Completed"));
                    break;
                }
            } catch (Exception ex) {
                LOGGER.warn(LogHelper.GenerateLogMessage(
                        "FunctionName", "postMessageToUI",
                        "Status", "Failed",
                        "ErrorMessage", ex.getMessage()));
                if (i == splunkApiRetryCount) {
                    LOGGER.error(LogHelper.GenerateLogMessage(
                            "FunctionName", "postMessageToUI",
                            "Status", "Failed",
                            "FunctionMessage","MissedPostMessageToUI",
                            "Name",name,"Value",value,"Severity",severity));
                }
            }
        }
    }

    /**
     * Fetches the given storage-passwords path as JSON and returns userName and clearPassword from
     * its entries. Each entry overwrites both keys, so the map holds the values of the last entry.
     * Missing fields become empty strings. A non-200 reply, a bad schema or an empty entry list
     * gives an empty map, and an exception returns whatever was filled in before it.
     */
    public static Map<String, String> getStoragePasswordCredentials(Service service, String passwordsUri) {

        RequestMessage request = new RequestMessage("GET");
        request.getHeader().put("Content-Type",
            "application/json");

        Map<String,Object> query=new HashMap<>(1);
        query.put("output_mode", "json");

        String path = passwordsUri + "?" + Args.encode(query);

        Map<String,String> allClustersCredentials = new HashMap<>();

        try {

            ResponseMessage resp = service.send(path,
                request);

            if(resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "FunctionName", "getStoragePasswordCredentials",
                    "Status", "Failed",
                    "ErrorMessage", "Unexpected response while trying to get credentials from Splunkd. Expected=200. Received= " + resp.getStatus()
                ));
                return allClustersCredentials;
            }

            Map<String,Object> respMap=HttpResponseReader.getObject(resp.getContent());
            if(!(respMap.get("entry") instanceof List)) {
                // The response body is not logged as it may hold stored passwords
                LOGGER.error(LogHelper.GenerateLogMessage(
                    "FunctionName", "getStoragePasswordCredentials",
                    "Status", "Failed",
                    "ErrorMessage", "Invalid schema received from Splunkd. "
                ));
                return allClustersCredentials;
            }

            List<Map<String,Object>> entryList = (List<Map<String,Object>>)respMap.get("entry");
            for (Map<String, Object> entry : entryList) {
                HashMap<String,Object> content = (HashMap<String,Object>)entry.get("content");
                allClustersCredentials.put("userName", (String) content.getOrDefault("username", ""));
                allClustersCredentials.put("clearPassword", (String) content.getOrDefault("clear_password", ""));
            }
            return allClustersCredentials;

        } catch (Exception e){
            LOGGER.error(LogHelper.GenerateLogMessage(
                "FunctionName", "getStoragePasswordCredentials",
                "Status", "Failed",
                "ErrorMessage", "Unable to get credentials from Splunkd"
            ));
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage(
                    "FunctionName", "getStoragePasswordCredentials",
                    "Status", "Failed",
                    "StackTrace", Throwables.getStackTraceAsString(e)
                    ));
            }
        }
        return allClustersCredentials;
    }

}
