/*
 * Static helpers for a Splunk rules engine: a shared stop flag, a check for indexer clusters in
 * rolling restart or upgrade, %name% placeholder substitution, text cleanup, JSON parsing, KV
 * store counters and UI messages. The cluster check starts in
 * isAnyClusterInRollingRestartOrUpgrade. It reads the cluster config, resolves each master URI to
 * a host and fetches that host's credentials through getAllClustersCredentials. It then builds a
 * ClusterMaster per host and ORs the results of isRollingRestartOrUpgrade. The counter helpers
 * layer the same way: setCounterValueWithFaultTolerance repeats setCounterValue, which falls back
 * from a keyed update to an insert when the record is absent.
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
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.Service;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.kvstore.KvHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

//utility class
public class CommonUtils {

    private static final Logger LOGGER = LogManager.getLogger(CommonUtils.class.getName());
    /**
     * Matches a percent sign, one or more word characters or dots, then a percent sign, so
     * "%src.ip%" is one token; getDynamicFieldNames and fieldReplacement share it.
     */
    private static final String fieldReplacementPattern = "%[\\w.]+%";
    private static final String HTTP_POST = "POST";
    /**
     * Endpoint that postMessageToUI posts form-encoded messages to.
     */
    private static final String REST_SERVICES_MESSAGES = "/services/messages";

    /**
     * Throwing here blocks instantiation even through reflection, since every member is static.
     */
    private CommonUtils(){
        throw new IllegalAccessError("Instance of this class not allowed.");
    }

    /**
     * Process-wide flag that starts false; an AtomicReference makes a set from one thread visible
     * to readers on others.
     */
    private static final AtomicReference<Boolean> stopRulesEngineFlag =  new AtomicReference<Boolean>(false);

    /**
     * This function turns off the rules engine execution.
     */
    public static void stopRulesEngine() {
        // Nothing in this class resets the flag to false, so once set it stays set for the life of
        // the class.
        stopRulesEngineFlag.set(true);
    }

    /**
     * Get current status of rule engine
     *
     * @return true if the rules engine has been asked to stop
     */
    public static boolean isStopRulesEngineFlag() {
        return stopRulesEngineFlag.get();
    }

    /**
     * Check cluster is under rolling restart or on upgrade
     */
    public static class ClusterMaster {
        private String userName;
        /**
         * Kept as a char array and turned into a String only when logging in.
         */
        private char[] clearPwd;
        private String splunkdUri;

        /**
         * The three values are stored as passed, with no copy or validation; a null password array
         * fails at login and is caught there.
         */
        public ClusterMaster(String splunkdUri, String userName, char[] clearPwd) {
            this.splunkdUri = splunkdUri;
            this.userName = userName;
            this.clearPwd = clearPwd;
        }

        /**
         * Logs in to the master, GETs its status as JSON and reads
         * content.rolling_restart_or_upgrade from the first entry. Any value other than the string
         * "false" returns true. A non-200 status, a missing entry list, an empty list, a missing
         * key or any exception returns false, so the check is skipped rather than blocking.
         */
        @SuppressWarnings("unchecked")
        public boolean isRollingRestartOrUpgrade() {
            final String clusterStatusUri = "/services/cluster/master/status";

            try {
                // Connect to the cluster master and check status
                Service service = SplunkServiceUtils.getService(splunkdUri , userName, new String(clearPwd));
                // The login must happen before send so the request carries a session.
                service.login();

                //RequestMessage
                RequestMessage request = new RequestMessage("GET");
                request.getHeader().put("Content-Type", "application/json");
                Map<String, Object> query = new HashMap<>(1);
                query.put("output_mode", "json");

                // Builds a path such as "/services/cluster/master/status?output_mode=json", so
                // splunkd answers in JSON.
                String path = clusterStatusUri + "?" + Args.encode(query);
                // ResponseMessage
                ResponseMessage resp = service.send(path, request);

                if (resp.getStatus() != 200) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Unable to access cluster due to unexpected response while trying to get cluster master status. Expected=200. Received= " + resp.getStatus()));
                    return false;
                }

                Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

                // Guards the cast below; a reply without an entry list cannot be read.
                if (!(respMap.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. " + respMap.toString()));
                    return false;
                }
                List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");
                // Only the first entry is inspected
                for (Map<String, Object> entry : entryList) {
                    // A content value that is null or not a HashMap raises an exception here or on
                    // the next line, which the catch turns into false.
                    Map<String, Object> content = (HashMap<String, Object>) entry.get("content");

                    // A missing key leaves the loop and reaches the final return false.
                    if(!content.containsKey("rolling_restart_or_upgrade")) {
                        break;
                    }
                    String rollingRestartUpgrade = content.get("rolling_restart_or_upgrade").toString();

                    LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isRollingRestartOrUpgrade", "ClusterMaster", splunkdUri, "IsRollingRestartUpgrade", rollingRestartUpgrade));

                    // Comparison is on the text form, so "true", "1" or any other value counts as
                    // in progress.
                    if (rollingRestartUpgrade.equals("false")) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } 
            catch (Exception e) {
                // The stack trace is logged at error level and control falls through to return
                // false.
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster master rolling restart/upgrade status", "StackTrace", Throwables.getStackTraceAsString(e)));
             }
            return false;
        }
    }

    /**
     * Get Credentials of all clusters from Splunk
     * @param masterUris hosts of the cluster masters whose credentials are wanted
     * @param service splunkd service
     * @return map of realm to [user name, clear password]
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getAllClustersCredentials(ArrayList<String> masterUris , Service service) {
        // GETs every stored credential from splunkd and keeps only entries whose realm exactly
        // equals one of masterUris, the bare hosts from URL.getHost(). Each kept value is
        // [username, clear_password], in that order, with "missing" for absent fields. The result
        // is never null: a non-200 status, a bad schema or an exception all give an empty map,
        // which callers read as missing credentials.
        final String passwordsUri = "/services/storage/passwords";

        //RequestMessage
        RequestMessage request = new RequestMessage("GET");
        request.getHeader().put("Content-Type", "application/json");
        Map<String, Object> query = new HashMap<>(1);
        query.put("output_mode", "json");

        String path = passwordsUri + "?" + Args.encode(query);

        Map<String, List<String>> allClustersCredentials = new HashMap<>();


        try {
            // ResponseMessage
            ResponseMessage resp = service.send(path, request);

            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getClusterCredentials", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Unexpected response while trying to get cluster credentials from Splunkd. Expected=200. Received= " + resp.getStatus()));
                return allClustersCredentials;
            }

            Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

            if (!(respMap.get("entry") instanceof List)) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getClusterCredentials", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd."));
                return allClustersCredentials;
            }
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");
            for (Map<String, Object> entry : entryList) {
                Map<String, Object> content = (HashMap<String, Object>) entry.get("content");

                // getOrDefault supplies "missing" in place of an absent realm or username instead
                // of a null.
                String realm = (String) content.getOrDefault("realm","missing");
                String userName = (String) content.getOrDefault("username","missing");
                // Realms must match hosts exactly, with no port or scheme, for the entry to be
                // kept.
                if (masterUris.contains(realm)) {
                    // Double-brace initialisation creates an anonymous ArrayList subclass; index 0
                    // is the user and index 1 the password, which is how callers read it. A second
                    // entry with the same realm replaces the first.
                    allClustersCredentials.put(realm, new ArrayList<String>() {{
                        add(userName);
                        add((String) content.getOrDefault("clear_password", "missing"));
                    }});
                }
            }
            return allClustersCredentials;

        }  catch (Exception e) {
            // Only the short message is logged at error level; the stack trace needs debug
            // logging.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getAllClustersCredentials", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster credentials from Splunkd"));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "getAllClustersCredentials", "Status", "Failed", "StackTrace", Throwables.getStackTraceAsString(e)));
            }
        }
        return allClustersCredentials;
    }


    /**
     * For search head that could be part of MSC: Get Cluster master uri and invokes cluster api to check if rolling upgrade is in progress
     *
     * @param service splunkd service
     * @return true if any cluster is in rolling restart or upgrade
     */
    @SuppressWarnings("unchecked")
    public static boolean isAnyClusterInRollingRestartOrUpgrade(Service service) {

        // Reads this instance's cluster config; its "config" entry holds master_uri, which is
        // either one full URI or a comma-separated list of other entry names.
        final String clusterConfigUri = "/services/cluster/config";

        //RequestMessage
        RequestMessage request = new RequestMessage("GET");
        request.getHeader().put("Content-Type", "application/json");
        Map<String, Object> query = new HashMap<>(1);
        query.put("output_mode", "json");

        String path = clusterConfigUri + "?" + Args.encode(query);

        try {

            // ResponseMessage
            ResponseMessage resp = service.send(path, request);
            // A non-200 reply skips the check by returning false.
            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Unexpected response while trying to get cluster config from Splunkd. Expected=200. Received= " + resp.getStatus()));
                return false;
            }

            Map<String, Object> respMap = HttpResponseReader.getObject(resp.getContent());

            if (!(respMap.get("entry") instanceof List)) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Invalid schema received from Splunkd. " + respMap.toString()));
                return false;
            }
            // Update HttpService with Master Uri information
            HttpService.addClusterMasterURIsToHosts(service);

            List<Map<String, Object>> entryList = (List<Map<String, Object>>) respMap.get("entry");
            // Starts empty so that a reply with no "config" entry takes the single search head
            // path below. A null master_uri makes isEmpty throw, which the catch turns into false.
            String masterUri = "";
            for (Map<String, Object> entry : entryList) {
                final String entryName =(String) entry.get("name");
                if (entryName.equals("config")) {
                    Map<String, Object> content = (HashMap<String, Object>) entry.get("content");
                    masterUri = (String) content.get("master_uri");
                    LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "MasterURIConfig", masterUri));
                    break;
                }
            }

            // "?" is treated the same as an empty value, meaning no cluster master is configured.
            if (masterUri.isEmpty() ||  masterUri.equals("?")) {
                LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Completed", "FunctionMessage", "Master Uri is empty. Treating instance as Single Search Head, not part of a Cluster."));
                return false;
            } else {
                if (masterUri.contains(",")) {
                    List<String> masterUriList = Arrays.asList(masterUri.split(","));
                    ArrayList<String> masterUriHostList = new ArrayList<>();
                    Map<String, String> masterUriByHost = new HashMap<>();

                    for (Map<String, Object> entry : entryList) {
                        String entryName = (String) entry.get("name");
                        if (masterUriList.contains(entryName)) {
                            Map<String, Object> content = (HashMap<String, Object>) entry.get("content");
                            String masterUriLocal = (String) content.get("master_uri");
                            // A malformed URI throws MalformedURLException, which the catch turns
                            // into false.
                            URL masterURL = new URL(masterUriLocal);
                            String host = masterURL.getHost();
                            masterUriHostList.add(host);
                            // Two entries on the same host add the host twice to the list, but the
                            // map keeps only the last URI.
                            masterUriByHost.put(host, masterUriLocal);
                        }
                    }

                    // No listed name matched an entry, so no cluster can be checked.
                    if (masterUriHostList.isEmpty()) {
                        return false;
                    }

                    Map<String, List<String>> clustersCredentials = getAllClustersCredentials(masterUriHostList, service);
                    // Starts false and is OR-ed per master. The call is always evaluated, so every
                    // master is queried even after one reports true.
                    boolean status = false;
                    if (!clustersCredentials.isEmpty()) {
                        for (Map.Entry<String, List<String>> e : clustersCredentials.entrySet()) {
                            // Each key here is a bare host used as the realm, so the full master
                            // URI for that host is looked up and passed to ClusterMaster, as in
                            // the single-master branch below.
                            ClusterMaster cm = new ClusterMaster(masterUriByHost.get(e.getKey()), e.getValue().get(0), e.getValue().get(1).toCharArray());
                            status |= cm.isRollingRestartOrUpgrade();
                        }
                        return status;
                    } else {
                        LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Unable to get cluster config due to missing credentials"));
                        // No credentials matched any host, so status is still false.
                        return status;
                    }
                } else {
                    // Single master: the full URI is kept for the connection and only its host is
                    // used to look up credentials.
                    URL masterURL = new URL(masterUri);
                    String host = masterURL.getHost();
                    Map<String, List<String>> clustersCredentials = getAllClustersCredentials(new ArrayList<String>() {{
                        add(host);
                    }}, service);

                    if (!clustersCredentials.isEmpty()) {
                        // A non-empty map can only hold this host, since it was the only realm
                        // asked for, so get(host) is not null here.
                        ClusterMaster cm = new ClusterMaster(masterUri, clustersCredentials.get(host).get(0), clustersCredentials.get(host).get(1).toCharArray());
                        return cm.isRollingRestartOrUpgrade();
                    } else {
                        // Falls through to the final return false.
                        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Unable to get cluster config due to missing credentials"));
                    }
                }

            }

        } catch (Exception e) {
            // The stack trace is written at error level and again at debug level when debug is on.
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed", "ErrorMessage", "Skipping cluster rolling restart status check. Unable to get cluster config due to exception calling REST endpoint", "StackTrace", Throwables.getStackTraceAsString(e)));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "isAnyClusterInRollingRestartOrUpgrade", "Status", "Failed", "StackTrace", Throwables.getStackTraceAsString(e)));
            }
        }
        return false;
    }


    /**
     * Returns URI components as Map -host, port, protocol
     * @param uri uri to split
     * @return map with host, port and scheme
     * @throws MalformedURLException if the uri cannot be parsed
     */
    public static Map<String, Object> getUriComponents(String uri) throws MalformedURLException {
        Map<String, Object> uriComponents = new HashMap<>();

        URL u = new URL(uri);
        uriComponents.put("host", u.getHost());
        uriComponents.put("port", u.getPort());
        uriComponents.put("scheme", u.getProtocol());

        return uriComponents;
    }

    /**
     * Returns a matcher of the supplied pattern on the string
     *
     * @param field string to match
     * @param fieldReplacementPattern regular expression
     * @return matcher
     */
    private static Matcher getMatcher(String field, String fieldReplacementPattern) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(fieldReplacementPattern);
        Matcher matcher = pattern.matcher(field);
        return matcher;
    }


    /**
     * Returns a list of dynamic field names from the given field.
     *
     * @param field whose names needs to be returned.
     * @return List of field names.
     */
    public static List<String> getDynamicFieldNames(String field) {
        // A null input gives null, not an empty list; a string with no tokens gives an empty list.
        if (field == null) {
            return null;
        }
        Matcher matcher = CommonUtils.getMatcher(field, fieldReplacementPattern);
        List<String> fields = new ArrayList<>(3);

        while (matcher.find()) {
            String fieldPattern = matcher.group();
            if (fieldPattern != null) {
                // Strips the surrounding percent signs, so "%src.ip%" yields "src.ip"; duplicates
                // are kept in order of appearance.
                fields.add(fieldPattern.substring(1, fieldPattern.length() - 1));
            }
        }
        return fields;
    }

    /**
     * Replaces each %name% token in fieldToReplace with event's value for name. Tokens whose name
     * is absent from event stay in the text unchanged. A token whose value is null also stays,
     * except "description", which becomes "None". A null template returns null and a null event
     * returns the template as is. Example: "Host %host% down" with host=web1 gives "Host web1
     * down".
     */
    public static String fieldReplacement(String fieldToReplace, Map<String, String> event) {

        if (null == fieldToReplace) {
            LOGGER.error("Event field value is 'None', hence event cannot be matched.");
            return null;
        }

        if (null == event) {
            LOGGER.error("Not event to replace with.");
            return fieldToReplace;
        }

        // StringBuffer is used because it is the type Matcher.appendReplacement accepts here.
        StringBuffer stringBuffer = new StringBuffer(fieldToReplace.length());
        String actualFieldName;
        String field;
        Matcher matcher = CommonUtils.getMatcher(fieldToReplace, fieldReplacementPattern);
        while (matcher.find()) {
            field = matcher.group();
            actualFieldName = field == null ? "" : field.substring(1, field.length() - 1);
            if (field != null && event.containsKey(actualFieldName)) {
                if (event.get(actualFieldName) != null) {
                    // quoteReplacement makes "$" and "\" in event values literal instead of group
                    // references.
                    matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(event.get(actualFieldName)));
                }
                if (event.containsKey(actualFieldName) && event.get(actualFieldName) == null) {
                    LOGGER.warn("Event contains field {}, but the value for the field is null.", actualFieldName);
                    // String.matches needs a full match, so this holds only for the exact name
                    // "description".
                    if (actualFieldName.matches("description")) {
                        matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement("None"));
                    }
                }

            }

        }
        // Copies the rest of the text after the last replacement; skipped tokens sit between
        // replaced matches, so appendReplacement or appendTail copies them verbatim.
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * Removes dates (dd/dd/dddd) and times (dd:dd:dd with optional fraction) from the field.
     *
     * @param field text to clean
     * @return trimmed text without date and time, or an empty string
     */
    public static String removeDateTime(String field) {
        if (field != null && !field.isEmpty()) {
            // Atomic groups stop backtracking; this removes two digits, slash, two digits, slash,
            // four digits.
            field = field.replaceAll("(?>[0-9]{2})/(?>[0-9]{2})/(?>[0-9]{4})", "");
            // Removes three two-digit groups split by ":" or "." with optional fractional seconds;
            // separators may mix, so "10.20.30" is removed too.
            field = field.replaceAll("(?>[0-9]{2})[.:](?>[0-9]{2})[.:](?>[0-9]{2}(?>\\.[0-9]+)?)", "");
            // Trimming drops the spaces left where a date or time was cut from the ends.
            return field.trim();
        }
        // Null and empty input both give an empty string rather than null.
        return "";
    }

    /**
     * Reads the stream as UTF-8 and joins its lines without separators.
     *
     * @param stream input stream
     * @return content of the stream
     * @throws IOException if reading fails
     */
    public static String formatContent(InputStream stream) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Decodes as UTF-8; readLine drops line breaks, so "a\nb" becomes "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String read = "";
        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Parses a JSON string into a map.
     *
     * @param str JSON text
     * @return parsed map, or null for a null or empty string
     */
    public static Map<String, Object> toMap(String str) throws JsonParseException, JsonMappingException, IOException {
        // Null or empty text returns null rather than an empty map; invalid JSON throws to the
        // caller.
        if (str != null && str.length() != 0) {
            ObjectMapper mapper = getObjectMapper();
            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
            Map<String, Object> result = mapper.readValue(str, typeRef);
            return result;
        }
        return null;
    }

    private static String encodeFormValue(String s) throws UnsupportedEncodingException {
        // String.valueOf turns null into the text "null"; URLEncoder uses form encoding, so a
        // space becomes "+".
        return URLEncoder.encode(String.valueOf(s), "UTF-8");
    }

    private static ObjectMapper getObjectMapper() {
        // A new mapper is built on every call; none is cached.
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper;
    }

    /**
     * Reads a counter value from a KV store collection.
     * A missing record (404) yields 0; other HTTP errors are rethrown.
     */
    public static int getCounterValue(com.splunk.itsi.kvstore.Service kvStoreService, String collectionName,
            String counterName) throws Exception {
        // Stays 0 unless a stored, non-negative value is read.
        int countValue = 0;
        try {
            ResponseMessage responseMessage = kvStoreService.getCollectionByKey(collectionName, counterName);
            Map<String, Object> result = KvHelper.getResultMap(responseMessage);
            if (result != null) {
                // Assumes the stored value parsed as an Integer; any other number type throws
                // ClassCastException, which is not caught here and reaches the caller.
                Integer counter = (Integer) result.get("value");
                // Null or negative values are replaced by 0.
                if (counter != null && counter.intValue() >= 0) {
                    countValue = counter;
                } else {
                    LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore", "Status", "NotFound", "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage", "Value field was unusually null or negative. Hence we will set Counter Value to 0"));
                    countValue = 0;
                }
            } else {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore", "Status", "NotFound", "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage", "Result from kvstore was unusually null. Hence we will keep countValue to 0"));
            }
        } catch (HttpException e) {
            // 404 means the record or collection does not exist yet and yields 0; any other HTTP
            // status is logged and rethrown.
            if (e.getStatus() != 404) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore", "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName, "ErrorMessage", e.getMessage()));
                throw e;
            }
            LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "GetCounterValueFromKVStore", "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage", "This usually happens when collection is fresh. Hence handle and set countValue to 0", "ErrorMessage", e.getMessage()));
        }
        return countValue;
    }

    /**
     * Writes a counter value into a KV store collection, inserting a new record if the key is not found.
     *
     * @return true if the value was stored
     */
    public static boolean setCounterValue(com.splunk.itsi.kvstore.Service kvStoreService, String collectionName,
            String counterName, int counterValue) throws Exception {
        // Stays true unless an attempt below fails.
        boolean isSetOperationSuccessfull = true;
        try {
            // Keyed update body; a value of 7 sends {"value":7}.
            String jsonString = "{\"value\":%d}";
            ResponseMessage responseMessage = kvStoreService.insertIntoCollectionByKey(collectionName, counterName,
                    String.format(jsonString, counterValue));
            // A reply without a _key counts as failure.
            if (KvHelper.isNotValidResponse(responseMessage)) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore", "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage", "Message response did not have a _key"));
                isSetOperationSuccessfull = false;
            }
        } catch (HttpException e) {
            // 404 means the key is not in the collection, so the record is inserted with its key;
            // counter "c" with 7 sends {"_key":"c", "value":7}.
            if (e.getStatus() == 404) {
                // Record does not exist yet; create it
                String jsonString = "{\"_key\":\"%s\", \"value\":%d}";
                // An exception thrown inside this catch block is not caught by the catch below, so
                // it reaches the caller.
                ResponseMessage responseMessage = kvStoreService.insertIntoCollection(collectionName,
                        String.format(jsonString, counterName, counterValue));
                if (KvHelper.isNotValidResponse(responseMessage)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore", "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName, "FunctionMessage", "Message response did not have a _key", "ErrorMessage", e.getMessage()));
                    isSetOperationSuccessfull = false;
                }
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore", "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName, "ErrorMessage", e.getMessage()));
                isSetOperationSuccessfull = false;
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "SetCounterValueInKVStore", "Status", "Failed", "KVCollectionName", collectionName, "CounterName", counterName, "ErrorMessage", e.getMessage()));
            isSetOperationSuccessfull = false;
        }
        return isSetOperationSuccessfull;
    }

    /**
     * Writes a counter value, retrying up to two more times on failure.
     *
     * @return true if the value was stored
     */
    public static boolean setCounterValueWithFaultTolerance(com.splunk.itsi.kvstore.Service kvStoreService,
            String collectionName, String counterName, int counterValue) throws Exception {
        // The first attempt is made outside the loop.
        boolean isSetOperationSuccessfull = setCounterValue(kvStoreService, collectionName, counterName, counterValue);
        // The loop allows two retries: the counter goes 2, 3 and stops at 4, so at most three
        // calls are made. An exception from setCounterValue ends the retries and reaches the
        // caller.
        int kvstoreSetRetryCount = 2;
        while (!isSetOperationSuccessfull && kvstoreSetRetryCount <= 3) {
            isSetOperationSuccessfull = setCounterValue(kvStoreService, collectionName, counterName, counterValue);
            kvstoreSetRetryCount++;
        }
        return isSetOperationSuccessfull;
    }


    /**
     * Check if log messages contains the error message String
     * @param items log messages present in field "raw"
     * @param substringsString an error message configured in configuration
     * @return boolean category message is present or not
     */
    public static boolean isMessagePresentInList(List<String> items, String substringsString) {
        // Null or empty inputs return false without logging.
        if (items == null || items.size() == 0) {
            return false;
        }
        if (substringsString == null || substringsString.isEmpty()) {
            return false;
        }
        String matchedMessage;
        // Split on commas with no trimming, so "a, b" searches for " b" with its leading space; an
        // empty segment such as in "a,,b" is contained in every item. Matching ignores case.
        String[] substrings = substringsString.split(",");
        boolean isMessagePresent = false;

        // Every item is checked and logged even after a match, so the loop never exits early.
        for (String item : items) {
            matchedMessage = "NotMatched";
            for (String substring : substrings) {
                if (item.toLowerCase().contains(substring.toLowerCase())) {
                    matchedMessage = "Matched";
                    isMessagePresent = true;
                }
            }
            LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "isMessagePresentInList", "Status", matchedMessage, "ErrorLogMessageText", substringsString, "LogMessage", item));
        }
        return isMessagePresent;
    }

    /**
     * util method to post message to UI
     * @param service splunkd service
     * @param name message name
     * @param value message text
     * @param severity message severity
     * @param splunkApiRetryCount number of attempts
     */
    public static void postMessageToUI(Service service, String name, String value, String severity, int splunkApiRetryCount) {
        // Tries up to splunkApiRetryCount times with no pause between tries; zero or a negative
        // count makes no attempt. It returns on the first 200 reply.
        for (int i = 1; i <= splunkApiRetryCount; i++) {
            try {
                // Form-encoded body with name, value and severity, each URL-encoded.
                String content = "name=" + encodeFormValue(name) + "&value=" + encodeFormValue(value) + "&severity=" + encodeFormValue(severity);

                RequestMessage request = new RequestMessage(HTTP_POST);
                request.setContent(content);
                ResponseMessage response = service.send(REST_SERVICES_MESSAGES, request);
                // A non-200 reply is not logged and the next attempt follows.
                if (response != null && response.getStatus() == 200) {
                    LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "postMessageToUI", "Status", "Completed"));
                    return;
                }
            } catch (Exception ex) {
                LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "postMessageToUI", "Status", "Failed", "ErrorMessage", ex.getMessage()));
                // The final error naming the lost message is logged only when the last attempt
                // throws; if it just returns non-200, nothing is logged.
                if (i == splunkApiRetryCount) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "postMessageToUI", "Status", "Failed", "FunctionMessage", "MissedPostMessageToUI", "Name", name, "Value", value, "Severity", severity));
                }
            }
        }

    }


}
