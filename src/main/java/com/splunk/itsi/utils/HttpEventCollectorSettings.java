/*
 * Sets up and reads Splunk's HTTP Event Collector through the management REST API at host, port
 * and scheme, with the session key as credential. The constructor checks its arguments, builds a
 * Service with certificate validation and TLSv1_2, and loads the collector's global settings
 * (fetchSettings, then getSettings). From those settings it takes the HEC port and scheme, and it
 * enables the collector if it is switched off. getToken then finds the named token or creates it,
 * enables a disabled token, brings its index, source and sourcetype in line with this object, and
 * returns the token string. getHecUri depends on the values the constructor reads, so it only has
 * meaning on an object whose construction finished.
 */
package com.splunk.itsi.utils;

import com.splunk.Args;
import com.splunk.HttpException;
import com.splunk.HttpService;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.itsi.kvlogging.LogHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class HttpEventCollectorSettings {
    private String host;
    private int port;

    /**
     * These come from the collector's global settings in the constructor, not from the port and
     * scheme arguments, which address the management endpoint.
     */
    private int hecPort;
    private String hecScheme;

    private String sessionKey;
    private String scheme;
    private String app;
    private String index;
    private String source;
    private String sourceType;
    /**
     * The namespace is built into uri during construction, so changing this field later would not
     * change any request path.
     */
    private String namespace = "nobody";
    /**
     * For app "search" this is "/servicesNS/nobody/search/data/inputs/http/http". The global
     * settings, enable and create calls use it as is; getToken builds token paths from it.
     */
    private String uri;
    private Service httpService;

    private boolean useAckEnabled;
    private static final Logger LOGGER = LogManager.getLogger(HttpEventCollectorSettings.class.getName());

    public int getHecPort() {
        return this.hecPort;
    }

    public String getHecScheme() {
        return this.hecScheme;
    }

    public String getHecUri() {
        return  this.getHecScheme() + "://" + this.host + ":" + this.hecPort;
    }

    /**
     * A port of 0 is rejected but a negative port is not. The scheme check only needs the "http"
     * prefix, so "https" passes. index, source and sourceType are not checked and may be null.
     */
    public HttpEventCollectorSettings(String host, int port, String scheme, String app, String sessionKey,
                                      String index, String source, String sourceType, boolean useAck) throws Exception {
        if ((null == host) || (host.isEmpty())) {
            throw new Exception("Invalid host.");
        }
        if (0 == port) {
            throw new Exception("Invalid port.");
        }
        if ((null == scheme) || (scheme.isEmpty()) || (!scheme.startsWith("http"))) {
            throw new Exception("Invalid scheme. Expecting `http` or `https`.");
        }
        if ((null == app) || (app.isEmpty())) {
            throw new Exception("Invalid app name.");
        }
        if ((null == sessionKey) || (sessionKey.isEmpty())) {
            throw new Exception("Invalid session key.");
        }
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.app = app;
        this.sessionKey = sessionKey;
        this.index = index;
        this.source = source;
        this.sourceType = sourceType;
        this.uri = "/servicesNS/" + this.namespace + "/" + this.app + "/data/inputs/http/http";
        this.useAckEnabled = useAck;

        this.httpService = new Service(this.host, this.port, this.scheme);
        // This is a static call on HttpService, so it sets certificate validation for the whole
        // process, not only for this Service.
        HttpService.setValidateCertificates(true);
        this.httpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
        // The constructor has already rejected a null key, so only the prefix test matters: "abc"
        // becomes "Splunk abc", and a key that already starts with "Splunk" is left as it is.
        if (this.sessionKey != null && !this.sessionKey.startsWith("Splunk")) {
            this.sessionKey = "Splunk " + this.sessionKey;
        }
        this.httpService.setToken(this.sessionKey);

        // A missing "port" entry throws NullPointerException at toString, and a non-numeric one
        // throws NumberFormatException. Both leave the constructor without being caught here.
        Map<String, Object> settings = getSettings();
        this.hecPort = Integer.parseInt(settings.get("port").toString());
        try {
            // For example enableSSL "1" or "true" gives https and "0" gives http. An unrecognised
            // value is logged and rethrown, so construction fails.
            if (this.normalizeBoolean(settings.get("enableSSL").toString())) {
                this.hecScheme = "https";
            } else {
                this.hecScheme = "http";
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "HttpEventCollectorSettings", "Status", "Failed",
                    "ErrorMessage", "Failed with message=" + e.toString()));
            throw e;
        }
        // When the settings report the collector as disabled, it is enabled before the constructor
        // returns. A failure is rethrown, so no object is returned in that case.
        if (this.normalizeBoolean(settings.get("disabled").toString())) {
            try {
                this.enableCollector();
            } catch (Exception e) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "HttpEventCollectorSettings", "Status",
                        "Failed", "ErrorMessage", "Failed with message=" + e.getMessage()));
                throw e;
            }
        }

    }

    /**
     * The expected response shape is {"entry":[{"content":{...}}]}, and only the first entry's
     * content is returned. An empty entry list throws IndexOutOfBoundsException, and the content
     * cast is unchecked.
     */
    private Map<String, Object> getSettings() throws IOException, ClassCastException, IllegalStateException {
        try {
            Map<String, Object> settings = fetchSettings();

            if (!(settings.get("entry") instanceof List)) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getSettings", "Status", "Failed",
                        "ErrorMessage", "Invalid schema received from Splunkd. " + settings.toString()));
                throw new ClassCastException("Invalid schema received from Splunkd.");
            }

            List<Map<String, Object>> entry = (List) settings.get("entry");
            Map<String, Object> anEntry = entry.get(0);
            Map<String, Object> content = (Map<String, Object>) anEntry.get("content");
            return content;

        } catch (IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getSettings", "Status", "Failed",
                    "ErrorMessage", "Unable to get Collector settings.", e.toString()));
            throw e;
        }
    }

    /**
     * The input is trimmed and lower-cased, so " YES " gives true and "Off" gives false. Any other
     * text, such as "2" or an empty value, is logged and thrown as an Exception.
     */
    private boolean normalizeBoolean(String s) throws Exception {
        if (null == s) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "normalizeBoolean", "Status", "Failed",
                    "ErrorMessage", "Unable to normalize `null` to boolean."));
            throw new Exception("Unable to normalize `null` to boolean.");
        }
        StringBuilder str = new StringBuilder();
        str.append(s);
        String value = str.toString().trim().toLowerCase();

        if (value.equals("true") || value.equals("1") || value.equals("on") || value.equals("y") || value.equals("yes")) {
            return true;
        }
        if (value.equals("false") || value.equals("0") || value.equals("off") || value.equals("n") || value.equals("no")) {
            return false;
        }
        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "normalizeBoolean", "Status", "Failed",
                "ErrorMessage", "Unable to normalize `" + value + "` to boolean."));
        throw new Exception("Unable to normalize `" + value + "` to boolean.");
    }

    /**
     * Posts to uri, the ".../http/http" collection, with the token's attributes. useACK is sent
     * only when it is true; otherwise it is left out. Only status 201 counts as success, and
     * getToken wraps any exception thrown here.
     */
    private ResponseMessage createToken(String tokenName) throws Exception {
        Map<String, Object> args = new HashMap();
        args.put("index", index);
        args.put("source", source);
        args.put("sourcetype", sourceType);
        args.put("name", tokenName);
        args.put("disabled", "false");
        args.put("output_mode", "json");
        if (this.useAckEnabled) {
            args.put("useACK", this.useAckEnabled);
        }

        ResponseMessage response = this.httpService.post(uri, args);

        if (response.getStatus() != 201) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "createToken", "Status", "Failed", "ErrorMessage",
                            "This token probably already exists. Try fetching it."));
            throw new Exception("This token probably already exists. Try fetching it.");
        }
        return response;
    }


    /**
     * Returns the token string for tokenName. It first looks the token up, creates it on a 404,
     * and then treats a fetched token and a new token the same way: parse it, enable it if needed,
     * update its attributes.
     */
    public String getToken(String tokenName) throws Exception {
        String token = null;

        try {
            String baseUri = this.uri;
            String toStrip = "/http";

            // Strip off '/http' from the base URI, to create the right path to query all tokens.
            if (baseUri.endsWith("http/http")) {
                // "/servicesNS/nobody/search/data/inputs/http/http" becomes
                // ".../data/inputs/http", to which the encoded token name is added.
                baseUri = baseUri.substring(0, baseUri.length() - toStrip.length());
            }
            String tokenUri = baseUri + "/" + URLEncoder.encode("http://" + tokenName, "UTF-8");
            Map<String, Object> args = new HashMap(1);
            args.put("output_mode", "json");

            ResponseMessage response = null;
            try {
                // A 404 is swallowed and leaves response null, which marks the token as missing.
                // Any other HttpException status turns into a generic Exception.
                response = this.httpService.get(tokenUri, args);
            } catch (com.splunk.HttpException e) {
                if (e.getStatus() != 404) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                            "ErrorMessage", "Unexpected exception." + e.toString()));
                    throw new Exception("Unexpected exception when fetching token. Try again.");
                }
            }

            // After creation, response holds the 201 reply, which the shared branch below accepts
            // and parses like a fetched token.
            if (response == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                            "ErrorMessage", "No such token for tokenName=" + tokenName + " exists. Will try creating a new token."));
                }
                try {
                    response = this.createToken(tokenName);
                } catch (Exception e) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                            "ErrorMessage", "Exception: " + e.toString()));
                    throw new Exception("Exception: " + e.toString() + "Failed to create new token. Try again.");
                }
            }

            if ((response.getStatus() == 200) || (response.getStatus() == 201)) {
                Map<String, Object> settings = HttpResponseReader.getObject(response.getContent());
                if (!(settings.get("entry") instanceof List)) {
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                            "ErrorMessage", "Invalid schema received from Splunkd. " + settings.toString()));
                    throw new IllegalStateException("Invalid schemareceived from Splunkd.");
                }
                List<Map<String, Object>> entry = (List) settings.get("entry");
                Map<String, Object> anEntry = entry.get(0);
                Map<String, Object> content = (HashMap) anEntry.get("content");

                try {
                    // A disabled token is enabled by a POST to tokenUri + "/enable", reusing args
                    // (output_mode=json). Any failure in this block, including a rejected enable
                    // request, leaves through the catch below with its normalise message.
                    if (this.normalizeBoolean(content.get("disabled").toString())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Enabled",
                                    "ErrorMessage", "Enabling HEC token..."));
                        }
                        ResponseMessage resp = this.httpService.post(tokenUri + "/enable", args);
                        if ((resp.getStatus() != 200) && (resp.getStatus() != 201)) {
                            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                                    "ErrorMessage", "Cannot enable token."));
                            throw new Exception("Cannot update token.");
                        }
                    }
                } catch (Exception e) {
                    // The token value is left out of the log and the error message.
                    Map<String, Object> loggableContent = new HashMap<>(content);
                    loggableContent.remove("token");
                    LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                            "ErrorMessage", "Unable to normalize to boolean type. Received " + loggableContent.toString()));
                    throw new Exception("Unable to normalize boolean type."
                            + "Received: " + loggableContent.toString());
                }
                // Only the fields that differ are posted. For example, a stored index "main"
                // against a configured "itsi" sends just index. A missing key in content throws
                // NullPointerException at toString.
                Map<String, Object> tokenUpdates = new HashMap();
                if (!content.get("index").toString().equals(this.index)) {
                    tokenUpdates.put("index", this.index);
                }
                if (!content.get("source").toString().equals(this.source)) {
                    tokenUpdates.put("source", this.source);
                }
                if (!content.get("sourcetype").toString().equals(this.sourceType)) {
                    tokenUpdates.put("sourcetype", this.sourceType);
                }
                if (tokenUpdates.size() > 0) {
                    ResponseMessage resp = this.httpService.post(tokenUri, tokenUpdates);
                    if ((resp.getStatus() != 200) && (resp.getStatus() != 201)) {
                        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                                "ErrorMessage", "Unable to update token. Response code: " + resp.getStatus()));
                        throw new IllegalStateException("Unable to update token. Response code: " + resp.getStatus());
                    }
                }

                // The token value is read only after enabling and any updates have succeeded, so
                // any failure before this point means no token is returned.
                token = content.get("token").toString();
            } else {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                        "ErrorMessage", "Invalid state. Could not create token. Response code: " + response.getStatus()));
                throw new Exception("Could not create token. Response code: " + response.getStatus());
            }
        } catch (java.io.UnsupportedEncodingException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                    "ErrorMessage", "Unexpected state reached. Encoding is unsupported. Probably needs a Java version update."));
            throw new Exception("Unsupported encoding. Probably needs a Java version update.");
        } catch (java.io.IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                    "ErrorMessage", "Unknown scheme received from Splunkd. Not JSON serializable."));
            throw new Exception("Non-JSON-serializable scheme received from Splunkd.");
        }
        return token;
    }


    /**
     * Enables the collector as a whole, not a single token. Unlike getToken, which also accepts
     * 201, only status 200 counts as success here.
     */
    public void enableCollector() {
        RequestMessage request = new RequestMessage("POST");
        ResponseMessage resp = this.httpService.send(this.uri + "/enable", request);
        if (resp.getStatus() != 200) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "getToken", "Status", "Failed",
                    "ErrorMessage", "Unexpected response from Splunkd. Received: " + resp.getStatus()));
            throw new IllegalStateException("Unexpected response from Splunkd. Received= " + resp.getStatus());
        }
    }


    /**
     * The query string is added to the path by hand because send takes a RequestMessage with no
     * separate args, e.g. ".../http/http?output_mode=json".
     */
    private Map<String, Object> fetchSettings() throws IOException, HttpException, IllegalStateException {
        RequestMessage request = new RequestMessage("GET");
        request.getHeader().put("Content-Type", "application/json");
        Map<String, Object> query = new HashMap(1);
        query.put("output_mode", "json");
        String path = this.uri + "?" + Args.encode(query);

        try {
            ResponseMessage resp = this.httpService.send(path, request);
            // A non-200 status throws IllegalStateException, which the HttpException | IOException
            // catch below does not handle, so it is logged only once, here.
            if (resp.getStatus() != 200) {
                LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "fetchSettings", "Status", "Failed",
                        "ErrorMessage", "Unexpected response while trying to fetch settings. Expected=200. Received= " + resp.getStatus()));
                throw new IllegalStateException("Unexpected response while trying `to fetch settings "
                        + "from Splunkd. Expected=200. Received= " + resp.getStatus());
            }
            return HttpResponseReader.getObject(resp.getContent());

        } catch (HttpException | IOException e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "fetchSettings", "Status", "Failed",
                    "ErrorMessage", "Unable to get global settings for Splunk HTTP Event Listener..."));
            throw e;
        }
    }
}
