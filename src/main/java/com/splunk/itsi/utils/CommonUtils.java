/*
 * Static helpers that work with a Splunk instance through the Splunk Java SDK. They read REST
 * endpoints with output_mode=json, run blocking searches and page their XML results into lists of
 * string maps, and read and write integer counters in a KV store collection. The cluster check is
 * a chain: isAnyClusterInRollingRestartOrUpgrade reads the cluster config,
 * getAllClustersCredentials finds stored credentials for each cluster master host, and one
 * ClusterMaster per host logs in and reads its rolling restart status.
 * checkIfAnyNoahPeerIsRestartingOrUpgrading depends on runBlockingSearchJob, which marks a failed
 * job with a single {jobFailed=1} map. Most REST helpers log errors and fall back to false or an
 * empty map, while the counter and search helpers let some exceptions reach the caller; a shared
 * atomic flag lets any thread ask the rules engine to stop.
 */
package com.splunk.itsi.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.splunk.Args;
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
import com.splunk.itsi.objects.PeerInfo;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members; the private constructor below blocks instances.
 */
public class CommonUtils {

    private static final Logger LOGGER = LogManager.getLogger(CommonUtils.class.getName());
    /**
     * Matches a token of word characters or dots between two percent signs, such as %host% or
     * %a.b%. At least one character is needed, so %% is never a token. getDynamicFieldNames and
     * fieldReplacement both use this pattern.
     */
    private static final String fieldReplacementPattern = "%[\\w.]+%";
    private static final String HTTP_POST = "POST";
    /**
     * Endpoint that postMessageToUI posts to, sent as a relative path on the given service.
     */
    private static final String REST_SERVICES_MESSAGES = "/services/messages";

    /**
     * Throws instead of staying empty, so even a reflective call cannot create an instance.
     */
    private CommonUtils() {
        throw new IllegalAccessError("Instance of this class not allowed.");
    }

    /**
     * Process-wide stop request for the rules engine, starting as false. The code in this class
     * only sets it to true and never clears it, so once stopRulesEngine runs, every later
     * isStopRulesEngineFlag call returns true. The atomic reference makes the change visible to
     * other threads.
     */
    private static final AtomicReference<Boolean> stopRulesEngineFlag = new AtomicReference<>(false);

    /**
     * Requests a stop; calling it again has no further effect.
     */
    public static void stopRulesEngine(){
        stopRulesEngineFlag.set(true);
    }

    /**
     * True once any thread has called stopRulesEngine.
     */
    public static boolean isStopRulesEngineFlag(){
        return stopRulesEngineFlag.get();
    }

    // This class represents a single cluster, calls the REST endpoint to get its status.
    public static class ClusterMaster {
        private String userName;
        /**
         * The password is held as a char array and turned into a String only when the service is
         * built in isRollingRestartOrUpgrade.
         */
        private char[] clearPwd;
        /**
         * Target passed to SplunkServiceUtils.getService: the full master_uri of the cluster,
         * looked up by the credentials realm (a host name) when there are several clusters.
         */
        private String splunkdUri;

        /**
         * Stores the arguments as given; nothing is contacted until isRollingRestartOrUpgrade
         * runs.
         */
        public ClusterMaster(String splunkdUri, String userName, char[] clearPwd) {
            this.splunkdUri = splunkdUri;
            this.userName = userName;
            this.clearPwd = clearPwd;
        }

        /**
         * Logs in to the cluster master with this object's own credentials, reads the status
         * endpoint as JSON and looks at content.rolling_restart_or_upgrade of the first entry. Any
         * value whose text is not exactly "false" counts as true. A non-200 status, a missing or
         * non-list entry, an empty entry list, a missing key or any exception all give false, so a
         * status that cannot be read never reports a restart.
         */
        public boolean isRollingRestartOrUpgrade() {

            String clusterStatusUri = "/services/cluster/master/status";

            try {
                // A new service is built and logged in on every call, using this master's user
                // rather than the caller's session.
                Service service = SplunkServiceUtils.getService(splunkdUri, userName, new String(clearPwd));
                service.login();
                RequestMessage request = new RequestMessage("GET");

                // Specify that this is JSON content
                request.getHeader().put("Content-Type", "application/json");

                // Construct it:
                //    GET /services/cluster/master/status?output_mode=json
                Map<String, Object> query = new HashMap<String, Object>(1);
                query.put("output_mode", "json");

                // Args.encode builds the query string, so the request path ends in
                // ?output_mode=json.
                String path = clusterStatusUri + "?" + Args.encode(query);
                ResponseMessage resp = service.send(path, request);

                // Any status other than 200 is logged and read as "not restarting"; the body is
                // not parsed.
                if (resp.getStatus() != 200) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isRollingRestartOrUpgrade",
                            "Status", "Failed",
                            "ErrorMessage",  "Skipping cluster rolling restart status check. Unable to access cluster due to unexpected response while trying to get cluster master status. Expected=200. Received= " + resp.getStatus()));

                    return false;
                }

                // The JSON body becomes a map, and its entry list is checked before any cast is
                // made.
                Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

                // instanceof is also false when the entry key is missing, so a body without
                // entries is logged and not cast.
                if (!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isRollingRestartOrUpgrade",
                            "Status", "Failed",
                            "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. " + respMap.toString()));
                    return false;
                }

                List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");
                Iterator iterator = entryList.iterator();
                // Only the first entry is read. An empty list means there is no status and is
                // treated as not restarting.
                if(!iterator.hasNext()) {
                    return false;
                }

                Map<String, Object> entry = (Map<String, Object>) iterator.next();
                // A missing content map makes the containsKey call below throw; the catch at the
                // end turns that into false.
                Map<String, Object> content = (HashMap<String, Object>) entry.get("content");

                if(!content.containsKey("rolling_restart_or_upgrade")) {
                    return false;
                }

                // toString turns whatever type the JSON held into text, so a boolean false and the
                // string "false" both compare equal below.
                String rollingRestartUpgrade = content.get("rolling_restart_or_upgrade").toString();

                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName","isRollingRestartOrUpgrade",
                        "ClusterMaster", splunkdUri,
                        "IsRollingRestartUpgrade", rollingRestartUpgrade));

                if (!rollingRestartUpgrade.equals("false")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isRollingRestartOrUpgrade", "Status", "Failed",
                        "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster master rolling restart/upgrade status",
                        "StackTrace", Throwables.getStackTraceAsString(e)));
                return false;
            }
        }
    }


    // Get all clusters' credentials for the given cluster master Uris.
    public static Map<String, List<String>> getAllClustersCredentials(ArrayList<String> masterUris, Service service) {
        // Reads every stored credential in one request and keeps those whose realm equals an
        // element of masterUris, using an exact, case-sensitive List.contains. The result maps
        // each realm to a two-element list, with the username at index 0 and the clear password at
        // index 1; callers read those positions. A non-200 status or a bad schema gives an empty
        // map. An exception part way through returns whatever was gathered before it.
        String passwordsUri = "/services/storage/passwords";

        RequestMessage request = new RequestMessage("GET");

        // Specify that this is JSON content
        request.getHeader().put("Content-Type", "application/json");

        Map<String, Object> query = new HashMap<String, Object>(1);
        query.put("output_mode", "json");

        String path = passwordsUri + "?" + Args.encode(query);

        // Store userName and clearPassword in allClusterCredentials with their corresponding realm as key.
        Map<String, List<String>> allClustersCredentials = new HashMap<String, List<String>>();
        try {
            // Uses the caller's already logged-in service, not per-cluster credentials.
            ResponseMessage resp = service.send(path, request);
            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getClusterCredentials",
                        "Status", "Failed",
                        "ErrorMessage",  "Skipping cluster rolling restart status check. Unexpected response while trying to get cluster credentials from Splunkd. Expected=200. Received= " + resp.getStatus()));
            } else {
                Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

                if (!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getClusterCredentials",
                            "Status", "Failed",
                            "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. " + respMap.toString()));
                } else {

                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");

                    for (Map<String, Object> entry : entryList) {
                        Map<String, Object> content = (HashMap<String, Object>) entry.get("content");
                        // Entries with no realm fall back to "missing" and so match only if a
                        // caller passes that literal string.
                        String realm = (String) content.getOrDefault("realm", "missing");
                        String userName = (String) content.getOrDefault("username", "missing");
                        // If two stored entries share a realm, the later one in the response
                        // overwrites the earlier.
                        if (masterUris.contains(realm)) {
                            // Double-brace initialisation builds an anonymous ArrayList subclass
                            // holding the user and then the password. A missing password becomes
                            // "missing".
                            allClustersCredentials.put(realm, new ArrayList<String>(){{
                                add(userName);
                                add((String) content.getOrDefault("clear_password", "missing"));
                            }});
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs only a short message at error level; the stack trace is written only when debug
            // logging is on.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getAllClustersCredentials", "Status", "Failed",
                    "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster credentials from Splunkd"));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName",
                        "getAllClustersCredentials", "Status", "Failed",
                        "StackTrace", Throwables.getStackTraceAsString(e)));
            }
            // Returns the credentials collected before the exception, which may be none.
            return allClustersCredentials;
        }
        return allClustersCredentials;
    }

    // Checks the cluster config and returns true if any configured cluster is in rolling restart or upgrade.
    public static boolean isAnyClusterInRollingRestartOrUpgrade(Service service) {
        // Reads the cluster config and takes master_uri from the entry named config. It then
        // handles three cases: no cluster, one cluster, or several comma-separated clusters. For
        // each cluster it looks up stored credentials by host name and asks a ClusterMaster for
        // its status. Every failure path, including missing credentials and exceptions, ends as
        // false.
        String clusterConfigUri = "/services/cluster/config";

        RequestMessage request = new RequestMessage("GET");
        request.getHeader().put("Content-Type", "application/json");

        Map<String, Object> query = new HashMap<String, Object>(1);
        query.put("output_mode", "json");

        String path = clusterConfigUri + "?" + Args.encode(query);

        try {
            ResponseMessage resp = service.send(path, request);

            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                        "Status", "Failed",
                        "ErrorMessage", "Skipping cluster rolling restart status check. Unexpected response while trying to get cluster config from Splunkd. Expected=200. Received= " + resp.getStatus()));
            } else {
                // Same parsing and entry-list check as the other REST helpers; the HttpService
                // host update below runs only after this check passes.
                Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

                if (!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                            "Status", "Failed",
                            "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. " + respMap.toString()));
                } else {

                    // HttpService update for the cluster master hosts
                    HttpService.addClusterMasterURIsToHosts(service);

                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");
                    // Stays empty when no entry is named config; the check below then treats the
                    // instance as a single search head.
                    String masterUri = "";

                    for (Map<String, Object> entry : entryList) {
                        String entryName = (String) entry.get("name");
                        // An entry without a name throws here; the catch at the end turns this
                        // into false.
                        if (entryName.equals("config")) {
                            Map<String, Object> content = (HashMap<String, Object>) entry.get("content");
                            masterUri = (String) content.get("master_uri");
                            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "MasterURIConfig", masterUri));
                            // Only the first entry named config is used.
                            break;
                        }
                    }

                    // An empty value and a lone "?" are both handled as having no master URI, as
                    // the log message says.
                    if (masterUri.isEmpty() || masterUri.equals("?")) {
                        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                                "Status", "Completed",
                                "FunctionMessage", "Master Uri is empty. Treating instance as Single Search Head, not part of a Cluster."));
                        return false;
                    } else {
                        // If master_uri is comma delimited, we have at least 2 master_uris in the response from REST endpoint
                        if (masterUri.contains(",")) {
                            // Example: master_uri "c1,c2" splits into c1 and c2. The loop below
                            // then looks for config entries named c1 or c2 and takes the host from
                            // each entry's own master_uri. split does not trim, so "c1, c2" would
                            // look for " c2" with a leading space.
                            List<String> masterUriList = Arrays.asList(masterUri.split(","));
                            ArrayList<String> masterUriHostList = new ArrayList<>();
                            Map<String, String> masterUriByHost = new HashMap<>();

                            // get the host address from each listed master_uri entry
                            for (Map<String, Object> entry : entryList) {
                                String entryName = (String) entry.get("name");
                                if (masterUriList.contains(entryName)) {
                                    Map<String, Object> content = (HashMap<String, Object>) entry.get("content");
                                    // Each listed entry's master_uri must be a full URL. One that
                                    // java.net.URL cannot parse throws MalformedURLException,
                                    // which is caught below and makes the whole check false.
                                    String masterUriLocal = (String) content.get("master_uri");

                                    // get the host address and add it to a list to get its corresponding credentials.
                                    URL masterURL = new URL(masterUriLocal);
                                    String host = masterURL.getHost();
                                    masterUriHostList.add(host);
                                    masterUriByHost.put(host, masterUriLocal);
                                }
                            }

                            // No listed name matched an entry, so there is no host to ask about.
                            if (masterUriHostList.isEmpty()) {
                                return false;
                            }

                            // get the credentials for all the clusters
                            Map<String, List<String>> clustersCredentials = getAllClustersCredentials(masterUriHostList, service);
                            // iterate over the retrieved credentials and check if any of the clusters we have credentials for is in rolling_restart mode or upgrade mode.
                            boolean status = false;
                            // Empty credentials mean none of the hosts had a stored password whose
                            // realm equals the host.
                            if (!clustersCredentials.isEmpty()) {
                                for(Map.Entry<String, List<String>> e: clustersCredentials.entrySet()) {
                                    // get(0) and get(1) rely on the user-then-password order built
                                    // in getAllClustersCredentials.
                                    ClusterMaster cm = new ClusterMaster(masterUriByHost.get(e.getKey()), e.getValue().get(0), e.getValue().get(1).toCharArray());
                                    // |= keeps querying every cluster even after one reports true,
                                    // so each status is logged. The result is true if any cluster
                                    // is restarting or upgrading.
                                    status |= cm.isRollingRestartOrUpgrade();
                                }
                                return status;
                            } else {
                                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed",
                                        "ErrorMessage", "Unable to get cluster config due to missing credentials"));
                                return status;
                            }
                        } else {
                            // only one cluster
                            URL masterURL = new URL(masterUri);
                            // Single cluster: credentials are looked up by host name alone, while
                            // the ClusterMaster below receives the full master_uri.
                            String host = masterURL.getHost();
                            final String hostRef = host;

                            // get the single cluster credentials
                            Map<String, List<String>> clustersCredentials = getAllClustersCredentials(new ArrayList<String>(){{
                                add(hostRef);
                            }}, service);
                            // getAllClustersCredentials keeps only the realms that were requested,
                            // so a non-empty result means get(host) is present.
                            if (!clustersCredentials.isEmpty()) {
                                ClusterMaster cm = new ClusterMaster(masterUri, clustersCredentials.get(host).get(0), clustersCredentials.get(host).get(1).toCharArray());
                                return cm.isRollingRestartOrUpgrade();
                            } else {
                                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed",
                                        "ErrorMessage", "Unable to get cluster config due to missing credentials"));
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade",
                    "Status", "Failed",
                    "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster config due to exception calling REST endpoint", "StackTrace", Throwables.getStackTraceAsString(e)));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName",
                        "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed",
                        "StackTrace", Throwables.getStackTraceAsString(e)));
            }
            return false;
        }
        // Reached after a non-200 status or a bad schema, both of which are logged above.
        return false;
    }

    /**
     * Combines two search-based signals about Noah peers: any unfinished restart operation, and
     * more than one distinct version among peers that are up. The restart search runs again on
     * every pass and only the last pass's result counts; the upgrade check then runs once, on that
     * last pass. With the default count of 5, the restart search runs five times and the upgrade
     * search at most once. The method returns false when checks are skipped or fail, when an
     * exception occurs on the last pass, or when a count of zero or less means the loop never
     * runs.
     */
    public static boolean checkIfAnyNoahPeerIsRestartingOrUpgrading(Service service) {
        // Number of passes, 5 unless the property is set.
        int splunkApiRetryCount = PropertyLoader.getProperty("splunk_api_retry_count", 5);
        boolean isAnyPeerDown = false;
        for(int i = 1; i <= splunkApiRetryCount; i++) {
            try {
                // The search text comes from noah_restart_search, with the default shown, and runs
                // over the last 15 minutes.
                String noahRestartSearch = PropertyLoader.getProperty("noah_restart_search", "| noah operation=list_operations | where isnull(completed) | search type=restart | spath input=detail | table id type createdAt peerId");

                Map<String, Object> resultArgs = new HashMap<>();
                resultArgs.put("count", 0);

                List<Map<String, String>> peersResult = runBlockingSearchJob("noahRestartSearch", noahRestartSearch, "-15m", "now", null, null, "Noah list_operations search failed. Re-trying the search.", resultArgs, service);

                // A failed job appears as the single {jobFailed=1} map from runBlockingSearchJob.
                // On the last pass this logs and skips the restart result but still falls through
                // to the upgrade check. On earlier passes it goes to the retry branch like any
                // other result.
                if (peersResult.size() == 1 && peersResult.get(0).containsKey("jobFailed") &&
                        (i == splunkApiRetryCount)) {
                    isAnyPeerDown = false;
                    LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                            "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                            "FunctionMessage", "Skipping noah cluster restart status check. Search job to find restart status of peers failed."));
                } else {
                    if (i < splunkApiRetryCount) {
                        continue; // re-run the search until the last attempt
                    } else {
                        // With the default search, each row is an unfinished restart operation, so
                        // any row at all returns true.
                        if(peersResult.size() > 0) {
                            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","checkIfAnyNoahPeerIsRestartingOrUpgrading",
                                    "Status","Completed", "Retry", i, "NumOfPeersRestarting", peersResult.size(),
                                    "ErrorMessage", "One or more peers are restarting."));
                            return true;
                        } else {
                            LOGGER.info(LogHelper.GenerateLogMessage("Status","FoundEmpty",
                                    "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                                    "FunctionMessage", "There are no noah peers restarting."));
                        }
                    }
                }

                // Reached only on the last pass, because earlier passes continue above. Setting
                // skip_noah_upgrade_check to true makes a clean restart result return false at
                // once.
                boolean skipNoahUpgradeCheck = PropertyLoader.getProperty("skip_noah_upgrade_check", false);

                if(!skipNoahUpgradeCheck) {
                    String noahUpgradeSearch = PropertyLoader.getProperty("noah_upgrade_search", "| noah operation=list_peers | search status=up | spath input=info | table * | stats dc(version)");

                    resultArgs = new HashMap<>();
                    resultArgs.put("count", 0);

                    peersResult = runBlockingSearchJob("noahUpgradeSearch", noahUpgradeSearch, "-15m", "now", null, null, "Noah list_peers search failed. Re-trying the search.", resultArgs, service);

                    if (peersResult.size() == 1 && peersResult.get(0).containsKey("jobFailed")) {
                        LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                                "FunctionMessage", "Skipping noah cluster upgrade check. Search job to find status of peers failed."));
                        return false;
                    } else {
                        // The default search returns one row whose dc(version) column counts the
                        // distinct versions of up peers. For example, 2 means the peers run
                        // different versions, which is read as upgrading. An empty result or a
                        // missing column throws here and is handled by the catch.
                        int versions = Integer.parseInt(peersResult.get(0).get("dc(version)"));
                        if(versions > 1) {
                            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName","checkIfAnyNoahPeerIsRestartingOrUpgrading",
                                    "Status","Completed", "Retry", i, "NumOfDifferentVersions", versions,
                                    "ErrorMessage", "One or more peers are upgrading."));
                            return true;
                        } else {
                            LOGGER.info(LogHelper.GenerateLogMessage("Status","Completed",
                                    "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                                    "FunctionMessage", "There are no noah peers upgrading."));
                            return false;
                        }
                    }
                } else {
                    LOGGER.info(LogHelper.GenerateLogMessage("Status","FoundEmpty",
                            "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                            "FunctionMessage", "Skipping the Noah upgrade status check."));
                    return false;
                }

            } catch (Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                        "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                        "ErrorMessage", e.getMessage()
                        , "Retry", i, "StackTrace", Throwables.getStackTraceAsString(e)));
                // Only the last pass logs the skip. Failures on earlier passes go straight on to
                // the next pass, with no delay.
                if(i == splunkApiRetryCount) {
                    isAnyPeerDown = false;
                    LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                            "FunctionName", "checkIfAnyNoahPeerIsRestartingOrUpgrading",
                            "FunctionMessage", "Skipping noah cluster status check. Encountered error when checking the status."));
                }
            }
        }
        // isAnyPeerDown is only ever set to false, so reaching this point returns false.
        return isAnyPeerDown;
    }

    /**
     * @param searchName       Search Name
     * @param search           Search Query
     * @param earliestTime     Earliest Time
     * @param latestTime       Latest Time
     * @param loggerErrorMsg   Error Message
     * @param indexEarliest    a filter to restrict the search to events from indexes having the value specified.
     * @param resultArgs       Display results parameters (limit, offset)
     * @param service          Service object
     * @return list of events
     * @throws Exception       As exception
     */
    public static List<Map<String, String>> runBlockingSearchJob(String searchName, String search, String earliestTime
            , String latestTime, String indexEarliest, String indexLatest, String loggerErrorMsg, Map<String, Object> resultArgs
            , Service service) throws Exception {

        // Settings come from PropertyLoader with the defaults shown: 3 job-creation attempts 500
        // ms apart, partial results allowed, and pages of 200 rows.
        // exit_condition_messages_contain has no default.
        int numOfAttempts = PropertyLoader.getProperty("search_retry_count", 3);
        String allowPartialResults = PropertyLoader.getProperty("allow_partial_results", "true");
        int searchRetryPeriod = PropertyLoader.getProperty("search_retryperiod_ms", 500);
        int PAGE_SIZE = PropertyLoader.getProperty("internal_search_page_size", 200);
        String jobErrorMsgPattern = PropertyLoader.getProperty("exit_condition_messages_contain");

        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch", "SearchName"
                , searchName, "Status", "Started", "SearchQueryText",
                String.format("earliest=%s latest=%s _index_earliest=%s _index_latest=%s allow_partial_results=%s %s",
                        earliestTime, latestTime, indexEarliest, indexLatest, allowPartialResults, search)));
        // More than one attempt requires the exit-condition pattern. With the default of 3
        // attempts, a missing exit_condition_messages_contain property throws
        // IllegalArgumentException before any job is created.
        if(numOfAttempts > 1 && jobErrorMsgPattern == null){
            throw new IllegalArgumentException("if numOfAttempts > 1, jobErrorMsgPattern cannot be null as we need some condition to make retries");
        }
        // Zero or negative attempt counts are raised to a single attempt.
        if(numOfAttempts < 1){
            numOfAttempts = 1;
        }

        //Run a blocking search job on results:
        Map<String, String> args = new HashMap<>();
        List<Map<String, String>> results = new ArrayList<>();

        // In Splunk's normal execution mode, job creation returns before the search itself
        // finishes. The isFailed and isDone checks below see the job's state when
        // createSearchJobWithRetries returns.
        args.put("exec_mode", JobArgs.ExecutionMode.NORMAL.toString());
        args.put("earliest_time", earliestTime);
        args.put("latest_time", latestTime);
        args.put("allow_partial_results", allowPartialResults);

        // Index-time bounds are sent only when non-empty; null and "" both leave them out.
        if(indexEarliest != null && !indexEarliest.isEmpty()) {
            args.put("index_earliest", indexEarliest);
        }

        if(indexLatest != null && !indexLatest.isEmpty()) {
            args.put("index_latest", indexLatest);
        }

        // Only the job is used; the Boolean in the returned entry is ignored here.
        Map.Entry<Job, Boolean> searchJobWithStatus = SplunkServiceUtils.createSearchJobWithRetries(service,
                searchName, search, args, numOfAttempts, jobErrorMsgPattern, searchRetryPeriod);
        Job job = searchJobWithStatus.getKey();
        String sid = job.getSid();

        // If job failed, indicate it by a special map inside results list.
        if (job.isFailed()) {

            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch"
                    , "SearchName", searchName
                    , "FunctionStep", "RunSplunkSearchJob"
                    , "Status", "Failed"
                    , "JobSID", sid
                    , "ResultsCount", job.getResultCount()
                    , "EventCount", job.getEventCount()
                    , "TTL", job.getTtl()
                    , "SearchDuration", job.getRunDuration()));

            // A failed job yields a list holding only this marker map. Callers detect it with
            // size()==1 and containsKey("jobFailed").
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("jobFailed", "1");
            results.add(errorMap);
        } else if (job.isDone()) {

            // Reached only when the job is done and not failed. A job that is neither leaves
            // results empty, the same as a search with no rows.
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch"
                    , "SearchName", searchName
                    , "FunctionStep", "RunSplunkSearchJob"
                    , "Status", "Completed"
                    , "JobSID", sid
                    , "ResultsCount", job.getResultCount()
                    , "EventCount", job.getEventCount()
                    , "TTL", job.getTtl()
                    , "SearchDuration", job.getRunDuration()
                    , "PaginationPageSize", PAGE_SIZE));

            // The paginator gets the job's result count and the page size, and fetches each page
            // as an XML InputStream through SplunkSearchPageFetcher using the caller's resultArgs.
            Paginator<InputStream> splunkSearchPaginator = new PaginatorImplWithOffset<>(
                    new SplunkSearchPageFetcher(job,resultArgs)
                    , new PaginatorImplWithOffset.NumberOfEntries(job.getResultCount())
                    , new PaginatorImplWithOffset.PageSize(PAGE_SIZE));

            while(splunkSearchPaginator.hasNext()) {
                InputStream eventsContent = splunkSearchPaginator.next() ;
                // Pages are appended in fetch order. A page that fails to parse adds only the rows
                // read before the error.
                results.addAll(transformToEventObjectsThenProcess(eventsContent));
            }
        }

        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "RunSplunkSearch",
                "SearchName", searchName,
                "Status", "Completed",
                "SearchName", searchName,
                "result size", results.size()));
        return results;
    }

    /**
     * Transforms the response InputStream into list of events(Data) by looping over
     * each event and stores them as Map(key:field, value:fieldValue).
     * @param eventsContent  search results stream
     * @return list of events
     */
    private static List<Map<String, String>> transformToEventObjectsThenProcess(InputStream eventsContent) {
        HashMap<String, String> event;
        List<Map<String, String>> events = new ArrayList<>();

        try {
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "ProcessSplunkSearchJobResults",
                    "Status", "Started"));

            // ResultsReaderXml parses the Splunk XML results format; getNextEvent returns null
            // after the last result.
            ResultsReaderXml resultsReaderNormalSearch = new ResultsReaderXml(eventsContent);

            while ((event = resultsReaderNormalSearch.getNextEvent()) != null) {
                events.add(event);
            }

            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "StreamToEventsConversion",
                    "Status", "Completed",
                    "EventCount", events.size()));
        } catch (Exception e) {
            // Parse errors are logged and not rethrown, so the caller receives the events read up
            // to the error.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "ProcessSplunkSearchJobResults"
                    , "Status", "Failed"
                    , "ErrorMessage", e.getMessage()
                    , "StackTrace", Throwables.getStackTraceAsString(e)));
        } finally {
            // Closing the page stream also releases what the results reader read from.
            if (eventsContent != null) {
                try {
                    eventsContent.close();
                } catch (IOException closeException) {
                    LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "ProcessSplunkSearchJobResults"
                            , "Status", "CloseFailed"
                            , "ErrorMessage", closeException.getMessage()));
                }
            }
        }

        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "ProcessSplunkSearchJobResults",
                "Status", "Completed"));
        return events;
    }

    /**
     * Splits a URL into host, port and scheme. A URI with no explicit port gives port -1 from
     * URL.getPort. A string that java.net.URL cannot parse throws MalformedURLException to the
     * caller.
     */
    public static Map<String, Object> getUriComponents(final String uri) throws MalformedURLException {
        Map<String, Object> uriComponents = new HashMap<>();
        URL u = new java.net.URL(uri);
        uriComponents.put("host", u.getHost());
        uriComponents.put("port", u.getPort());
        uriComponents.put("scheme", u.getProtocol());
        return uriComponents;
    }

    /**
     * Compiles the pattern again on every call; both field helpers pass the class-level pattern.
     */
    private static Matcher getMatcher(String field, String fieldReplacementPattern) {
        Pattern pattern = Pattern.compile(fieldReplacementPattern);
        Matcher matcher = pattern.matcher(field);
        return matcher;
    }

    /**
     * Lists the names inside %...% tokens in order of appearance, without the percent signs.
     * Example: "%host% down on %a.b%" gives [host, a.b]. Repeated names are kept, and null input
     * returns null rather than an empty list.
     */
    public static List<String> getDynamicFieldNames(final String field) {
        if (field == null) return null;
        Matcher matcher = getMatcher(field, fieldReplacementPattern);
        List<String> fields = new ArrayList<>(3);
        while(matcher.find())
        {
            String fieldPattern = matcher.group();
            if(fieldPattern != null) {
                // substring drops the leading and trailing percent sign.
                fields.add(fieldPattern.substring(1, fieldPattern.length() - 1));
            }
        }
        return fields;
    }

    /**
     * Replaces each %name% token with the event's value for that name. Example: "%host% is
     * %state%" with {host=web1} gives "web1 is %state%", so a token whose name is absent stays as
     * written. Null input returns null, and a null event returns the input unchanged.
     */
    public static String fieldReplacement(String fieldToReplace, Map<String, String> event){
        if(null == fieldToReplace){
            LOGGER.error("Event field value is 'None', hence event cannot be matched.");
            return null;
        }

        if (null == event) {
            LOGGER.error("Not event to replace with.");
            return fieldToReplace;
        }

        // appendReplacement copies the text between matches into this buffer, so a token that was
        // skipped is still carried over by the next append.
        StringBuffer stringBuffer = new StringBuffer(fieldToReplace.length());
        Matcher matcher = getMatcher(fieldToReplace, fieldReplacementPattern);
        while(matcher.find())
        {
            String field = matcher.group();
            String actualFieldName = field == null ? "" : field.substring(1, field.length() - 1);
            if(field != null) {
                if (event.containsKey(actualFieldName)) {
                    if (event.get(actualFieldName) != null) {
                        // quoteReplacement keeps any $ or \ in the value literal instead of
                        // letting the matcher read them as group references.
                        matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(event.get(actualFieldName)));
                    }
                    // A key that is present with a null value leaves the token in place, except
                    // for description, which becomes None. matches() needs the whole name to equal
                    // description.
                    if (event.containsKey(actualFieldName) && event.get(actualFieldName) == null) {
                        LOGGER.warn("Event contains field {}, but the value for the field is null.", actualFieldName);
                        if (actualFieldName.matches("description")) {
                            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement("None"));
                        }
                    }
                }
            }
        }
        // Adds the text after the last replaced token, including any tokens left unreplaced.
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * Removes date stamps of the form two digits/two digits/four digits, then clock times made of
     * two-digit groups separated by : or . with an optional fractional part, and trims both ends.
     * Example: "job 12:34:56.789 failed" becomes "job  failed", keeping both spaces. Null or empty
     * input gives an empty string.
     */
    public static String removeDateTime(final String field) {
        if (field == null || field.isEmpty()) return "";
        String withoutDate = field.replaceAll("(?>[0-9]{2})/(?>[0-9]{2})/(?>[0-9]{4})", "");
        String withoutTime = withoutDate.replaceAll("(?>[0-9]{2})[.:](?>[0-9]{2})[.:](?>[0-9]{2}(?>\\.[0-9]+)?)", "");
        return withoutTime.trim();
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separator, so "a\nb"
     * becomes "ab". Closing the reader also closes the given stream.
     */
    public static String formatContent(InputStream stream) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String read = "";
        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Convert JSON string to Map object with an ObjectMapper
     */
    public static Map<String, Object> toMap(String str) throws JsonParseException, JsonMappingException, IOException {
        // Null or empty text returns null rather than an empty map, so callers must check for
        // null.
        if (str == null || str.length() == 0) {
            return null;
        }
        ObjectMapper mapper = getObjectMapper();
        // The anonymous TypeReference carries HashMap<String,Object> to Jackson at runtime. Nested
        // JSON objects come back as maps and arrays as lists.
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
        };
        // Malformed JSON, or a top-level value that is not an object, throws to the caller.
        Map<String, Object> result = mapper.readValue(str, typeRef);
        return result;
    }

    private static ObjectMapper getObjectMapper() {
        JsonFactory factory = new JsonFactory();
        // ObjectMapper is thread-safe as long as we always configure *Mappers* and
        // ObjectReaders/Writers
        // fully before, and do not change settings: so let's create per-call instances.
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper;
    }

    /**
     * Get the last key/counter value from KV store counter collection.
     * If its null or a -ive number then return 0 else return the actual value.
     *
     * @param kvStoreService     Kv store service
     * @param collectionName     KV Store Collection Name
     * @param counterName        name of the counter whose we want from kvstore
     * @return counterValue      value of the counter(can never be null or negative).
     * @throws Exception         as exception
     */
    public static int getCounterValue(com.splunk.itsi.kvstore.Service kvStoreService, String collectionName, String counterName) throws Exception {

        // Starts at 0, so every path that does not find a usable value returns 0.
        int countValue = 0;
        try {
            // Fetches the record whose key is counterName. A 404 from this call is handled below
            // as a count of 0.
            ResponseMessage responseMessage = kvStoreService.getCollectionByKey(collectionName, counterName);
            Map<String, Object> result = KvHelper.getResultMap(responseMessage);
            if (result != null) {
                // The value field may be missing; in that case it is null and treated as 0.
                Integer counter = (Integer) result.get("value");
                // Example: a stored value of -3 or a missing value returns 0, while 7 returns 7.
                if (counter == null || counter < 0) {
                    LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore"
                            , "Status", "NotFound"
                            , "KVCollectionName", collectionName
                            , "CounterName", counterName
                            , "FunctionMessage", "Value field was unusually null or negative. Hence we will set Counter Value to 0"));
                    countValue = 0;
                } else {
                    countValue = counter;
                }
            } else {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore"
                        , "Status", "NotFound"
                        , "KVCollectionName", collectionName
                        , "CounterName", counterName
                        , "FunctionMessage", "Result from kvstore was unusually null. Hence we will keep countValue to 0"));
            }
        } catch (HttpException e) {
            // A 404 is logged as a warning and returns 0. Any other HTTP status is rethrown, and
            // exceptions that are not HttpException are not caught here.
            if (e.getStatus() == 404) {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore"
                        , "Status", "Failed"
                        , "KVCollectionName", collectionName
                        , "CounterName", counterName
                        , "FunctionMessage", "This usually happens when collection is fresh. Hence handle and set countValue to 0"
                        , "ErrorMessage", e.getMessage()));
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore"
                        , "Status", "Failed"
                        , "KVCollectionName", collectionName
                        , "CounterName", counterName
                        , "ErrorMessage", e.getMessage()));
                throw e;
            }
        }
        return countValue;
    }

    /**
     * Sets the new counter value into the KV store's existing counter collection.
     * This is done by updating the existing counter record by a custom key.
     * if we get a 404 from the set operation then we insert a new collection using the custom key that we want.
     * If the set operation is a success then we check if response message has our custom key "_key" or not
     * and fail if doesn't is there. This is useful to validate the insert request was a success in the server.
     *
     * @param kvStoreService         kv store service
     * @param collectionName         name of the collection (in KV Store) associated with this process
     * @param counterName            name of the counter which associated with this collection
     * @param counterValue           updated counter value which needs be set in the collection
     * @return boolean               true in case of success, false in case of an issue
     * @throws Exception             as exception
     */
    public static boolean setCounterValue(com.splunk.itsi.kvstore.Service kvStoreService, String collectionName
            , String counterName, int counterValue) throws Exception {

        // Starts as true; each failure path below sets it to false.
        boolean isSetOperationSuccessfull = true;
        try {
            final String jsonString = "{\"value\":%d}";
            // First tries to update the record addressed by counterName. Example: counterValue 42
            // sends {"value":42}.
            ResponseMessage responseMessage = kvStoreService.insertIntoCollectionByKey(collectionName, counterName
                    , String.format(jsonString, counterValue));
            // When we set using counter's key, we still need to see whether the response is not having an exception
            // or doesn't have the _key parameter with expected value which mainly says that the set operation wasn't successful
            if (KvHelper.isNotValidResponse(responseMessage)) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore"
                                , "Status", "Failed"
                                , "KVCollectionName", collectionName
                                , "CounterName", counterName
                                , "FunctionMessage", "Message response did not have a _key"));
                isSetOperationSuccessfull = false;
            }
        } catch (HttpException e) {
            // A 404 falls back to inserting a new record whose _key is counterName, so the first
            // write to a fresh collection creates the counter. An exception thrown by this
            // fallback is not caught by the catch (Exception) below, because sibling catch clauses
            // do not cover each other, so it reaches the caller.
            if (e.getStatus() == 404) {
                final String jsonString = "{\"_key\":\"%s\", \"value\":%d}";
                ResponseMessage responseMessage = kvStoreService.insertIntoCollection(collectionName
                        , String.format(jsonString, counterName, counterValue));
                if (KvHelper.isNotValidResponse(responseMessage)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore"
                                    , "Status", "Failed"
                                    , "KVCollectionName", collectionName
                                    , "CounterName", counterName
                                    , "FunctionMessage", "Message response did not have a _key"
                                    , "ErrorMessage", e.getMessage()));
                    isSetOperationSuccessfull = false;
                }
            } else {
                // Other HTTP statuses return false with no retry here;
                // setCounterValueWithFaultTolerance is what retries.
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore"
                        , "Status", "Failed"
                        , "KVCollectionName", collectionName
                        , "CounterName", counterName
                        , "ErrorMessage", e.getMessage()));
                isSetOperationSuccessfull = false;
            }
        } catch (Exception e) {
            // Any other exception from the update is logged and returns false instead of
            // propagating.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore"
                    , "Status", "Failed"
                    , "KVCollectionName", collectionName
                    , "CounterName", counterName
                    , "ErrorMessage", e.getMessage()));
            isSetOperationSuccessfull = false;
        }
        return isSetOperationSuccessfull;
    }

    /**
     * Returns if the current kvStore was successfully set or not.
     * A failed set is retried up to two more times.
     * @param kvStoreService     kv store service
     * @param collectionName     name of the counter collection
     * @param counterName        name of the counter
     * @param counterValue       counter value to set
     * @return true if the value was set
     * @throws Exception         as exception
     */
    public static boolean setCounterValueWithFaultTolerance(com.splunk.itsi.kvstore.Service kvStoreService, String collectionName
            , String counterName, int counterValue) throws Exception {

        // Makes one first attempt, then loops while the counter is 2 or 3, which gives at most two
        // retries and three calls in total, with no delay. An exception thrown by setCounterValue
        // stops the retries and reaches the caller.
        boolean isSetOperationSuccessfull = setCounterValue(kvStoreService, collectionName, counterName, counterValue);
        int kvstoreSetRetryCount = 2;
        while (!isSetOperationSuccessfull && kvstoreSetRetryCount <= 3) {
            isSetOperationSuccessfull = setCounterValue(kvStoreService, collectionName, counterName, counterValue);
            kvstoreSetRetryCount = kvstoreSetRetryCount + 1;
        }
        return isSetOperationSuccessfull;
    }
    /* This function takes a list of string (messages) and a comma separated list of substrings (acceptedSubstrings).
       Returns true if there is a message that contains any of the comma separated strings (case-insensitive)*/
    public static boolean isMessagePresentInList(List<String> items, String substringsString){

        // Null or empty items, or a null or empty substring list, return false before anything is
        // logged.
        if (items == null || items.size() == 0){
            return false;
        }

        if (substringsString == null || substringsString.isEmpty()){
            return false;
        }
        // split does not trim, so "timeout, refused" looks for " refused" with its leading space.
        // An empty piece between two commas matches every item, since every string contains the
        // empty string.
        String[] substrings = substringsString.split(",");

        boolean isMessagePresent = false;

        // Every item is checked and logged as Matched or NotMatched, even after a match is found.
        // The result is true if any item matched.
        for (String item : items) {
            String matchedMessage = "NotMatched";
            for (String substring : substrings) {
                if (item.toLowerCase().contains(substring.toLowerCase())){
                    matchedMessage = "Matched";
                    isMessagePresent = true;
                }
            }
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isMessagePresentInList", "Status",
                    matchedMessage,
                    "ErrorLogMessageText", substringsString,
                    "LogMessage", item));
        }
        return isMessagePresent;
    }

    /* Posts a message to Splunk UI on Messages Page.
    Prerequisites:  service should not be null
                    name should not be null or empty
        severity should not be null or empty  */
    public static void postMessageToUI(Service service, String name, String value, String severity,
                                       int splunkApiRetryCount) {

        // Tries up to splunkApiRetryCount times with no delay and stops at the first 200 response;
        // a count of zero or less sends nothing. A non-200 reply is not logged and simply moves on
        // to the next try. The missed-message error below therefore appears only when the last try
        // throws.
        for (int i = 1; i <= splunkApiRetryCount; i++) {
            try {
                // The three values are form-encoded and joined into
                // name=...&value=...&severity=....
                String content = "name=" + URLEncoder.encode(String.valueOf(name), "UTF-8")
                        + "&value=" + URLEncoder.encode(String.valueOf(value), "UTF-8")
                        + "&severity=" + URLEncoder.encode(String.valueOf(severity), "UTF-8");
                RequestMessage request = new RequestMessage(HTTP_POST);
                request.setContent(content);
                ResponseMessage response = service.send(REST_SERVICES_MESSAGES, request);
                // A null response counts as a failed try, just like a non-200 status.
                if (response != null && response.getStatus() == 200) {
                    LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "postMessageToUI", "Status", "Completed"));
                    return;
                }
            } catch (Exception ex) {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "postMessageToUI", "Status", "Failed",
                        "ErrorMessage", ex.getMessage()));
                if(i == splunkApiRetryCount) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "postMessageToUI", "Status",
                            "Failed", "FunctionMessage", "MissedPostMessageToUI", "Name", name, "Value", value,
                            "Severity", severity));
                }
            }
        }
    }

    /**
     * Reads the user name and clear password from the given storage passwords uri
     * through the Splunk REST API.
     */
    public static Map<String, String> getStoragePasswordCredentials(Service service, String passwordsUri) {

        RequestMessage request = new RequestMessage("GET");

        // Specify that this is JSON content
        request.getHeader().put("Content-Type", "application/json");

        Map<String, Object> query = new HashMap<String, Object>(1);
        query.put("output_mode", "json");

        String path = passwordsUri + "?" + Args.encode(query);

        // Store userName and clearPassword under the keys "userName" and "clearPassword".
        Map<String, String> allClustersCredentials = new HashMap<String, String>();
        // A non-200 status or an exception gives an empty map. A bad schema or an empty entry list
        // also returns an empty map.
        try {
            ResponseMessage resp = service.send(path, request);
            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getStoragePasswordCredentials",
                        "Status", "Failed",
                        "ErrorMessage",  "Unexpected response while trying to get credentials from Splunkd. Expected=200. Received= " + resp.getStatus()));
            } else {
                Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

                if (!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getStoragePasswordCredentials",
                            "Status", "Failed",
                            "ErrorMessage", "Invalid schema received from Splunkd. " + respMap.toString()));
                } else {

                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");

                    // With several entries, each one overwrites both keys, so the last entry in
                    // the response wins. Missing fields become empty strings.
                    for (Map<String, Object> entry : entryList) {
                        Map<String, Object> content = (HashMap<String, Object>) entry.get("content");
                        allClustersCredentials.put("userName", (String) content.getOrDefault("username", ""));
                        allClustersCredentials.put("clearPassword", (String) content.getOrDefault("clear_password", "") );
                    }
                }
                // Returned from inside the 200 branch, including when the schema check failed and
                // the map is still empty.
                return allClustersCredentials;
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getStoragePasswordCredentials",
                    "Status", "Failed", "ErrorMessage", "Unable to get credentials from Splunkd"));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "getStoragePasswordCredentials",
                                "Status", "Failed",
                                "StackTrace", Throwables.getStackTraceAsString(e)));
            }
            return allClustersCredentials;
        }
        return allClustersCredentials;
    }

    /**
     * Reads the cluster peers from the given peers uri through the Splunk REST API,
     * keyed by the peer's unique id.
     */
    public static Map<String, PeerInfo> getPeers(Service service, String peersUri) {

        RequestMessage request = new RequestMessage("GET");

        // Specify that this is JSON content
        request.getHeader().put("Content-Type", "application/json");

        Map<String, Object> query = new HashMap<String, Object>(1);
        query.put("output_mode", "json");

        String path = peersUri + "?" + Args.encode(query);

        // Maps each peer id to its PeerInfo; it stays empty when the request or the parse fails.
        Map<String, PeerInfo> allPeersInfo = new HashMap<String, PeerInfo>();
        try {
            ResponseMessage resp = service.send(path, request);
            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getPeers",
                        "Status", "Failed",
                        "ErrorMessage",  "Unexpected response while trying to get peers from Splunkd. Expected=200. Received= " + resp.getStatus()));
            } else {
                Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

                if (!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getPeers",
                            "Status", "Failed",
                            "ErrorMessage", "Invalid schema received from Splunkd. " + respMap.toString()));
                } else {

                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");

                    // Each entry's content.peers is itself a map from peer id to that peer's
                    // fields. A later entry with the same id overwrites an earlier one.
                    for (Map<String, Object> entry : entryList) {
                        Map<String, Object> content = (HashMap<String, Object>) entry.get("content");

                        Map<String, Object> peers = (HashMap<String, Object>) content.get("peers");
                        Iterator<String> peerItr = peers.keySet().iterator();
                        while(peerItr.hasNext()) {
                            String peerUniqueId = peerItr.next();
                            Map<String, Object> peerDataMap = (HashMap<String, Object>) peers.get(peerUniqueId);
                            // Only label, mgmt_uri, mgmt_uri_alias and status are copied; a
                            // missing field is passed to the builder as null.
                            PeerInfo peerInfo = PeerInfo.builder()
                                    .label((String) peerDataMap.get("label"))
                                    .mgmtUri((String) peerDataMap.get("mgmt_uri"))
                                    .mgmtUriAlias((String) peerDataMap.get("mgmt_uri_alias"))
                                    .status((String) peerDataMap.get("status"))
                                    .build();
                            allPeersInfo.put(peerUniqueId, peerInfo);
                        }
                    }
                }
                return allPeersInfo;
            }
        } catch (Exception e) {
            // Any exception, including a missing peers map, returns the peers collected so far.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getPeers"
                    , "Status", "Failed"
                    , "ErrorMessage", "Unable to get peers from Splunkd")
                    , "StackTrace", Throwables.getStackTraceAsString(e));
            return allPeersInfo;
        }
        return allPeersInfo;
    }

    /**
     * Reports whether content.instance_type of the first entry at the given uri equals "cloud",
     * compared case-sensitively. A non-200 status, a bad schema, an empty entry list or any
     * exception gives false.
     */
    public static boolean isCloud(Service service, String uri) {

        boolean isCloudStack = false;
        try {
            RequestMessage request = new RequestMessage("GET");

            // Specify that this is JSON content
            request.getHeader().put("Content-Type", "application/json");

            Map<String, Object> query = new HashMap<String, Object>(1);
            query.put("output_mode", "json");

            String path = uri + "?" + Args.encode(query);

            ResponseMessage resp = service.send(path, request);
            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isCloud",
                        "Status", "Failed",
                        "ErrorMessage",  "Unexpected response while trying to check if the current deployment is a cloud stack. Expected=200. Received= " + resp.getStatus()));
            } else {
                Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

                if (!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isCloud",
                            "Status", "Failed",
                            "ErrorMessage", "Invalid schema received from Splunkd. " + respMap.toString()));
                } else {

                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");
                    if(entryList.size() < 1) {
                        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isCloud",
                                "Status", "Failed",
                                "ErrorMessage", "Empty list of entries received from Splunkd."));
                    } else {
                        // Only the first entry is read.
                        Map<String, Object> content = (HashMap<String, Object>) entryList.get(0).get("content");

                        String instanceType = (String) content.get("instance_type");
                        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isCloud",
                                "Instance Type", instanceType));
                        // A null instance_type compares unequal here rather than throwing.
                        return "cloud".equals(instanceType);
                    }
                }
            }
        } catch(Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isCloud"
                    , "Status", "Failed"
                    , "ErrorMessage", "Unable to check if the current deployment is a cloud stack.")
                    , "StackTrace", Throwables.getStackTraceAsString(e));
        }
        // isCloudStack is never changed, so every path that does not return above gives false.
        return isCloudStack;
    }
}
