/*
 * Writes pre-serialized JSON events to the Splunk HTTP Event Collector in two ways and checks
 * indexing acknowledgements. The constructor validates its arguments and reads the HEC port,
 * scheme and token through HttpEventCollectorSettings. It then starts an HttpBatchIOService that
 * posts queued events with a "Splunk <token>" Authorization header. pushEvents hands each event to
 * that batch service, while pushAckEvents sends all events in one synchronous request on a named
 * channel and returns the parsed reply. isIndexed then polls the collector's ack endpoint on a
 * channel until the given ack id reports true or a timeout in seconds runs out.
 */
package com.splunk.itsi.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.splunk.Args;
import com.splunk.HttpService;
import com.splunk.RequestMessage;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.itsi.kvlogging.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * work with httpcollector resource
 */
public class HttpEventWriter {
    /**
     * Splunk SDK service pointed at the HEC host, port and scheme rather than at splunkd; only the
     * channel send in pushEvents uses it.
     */
    final private Service httpService;
    private String tokenName;
    private String host;
    private int hecPort;
    private String hecScheme;
    /**
     * HEC token value resolved from tokenName at construction; it goes into the Authorization
     * header of the batch producer, the channel send and the ack polls.
     */
    private String token;
    /**
     * Minimal status-and-body holder returned by the private pushEvents, so the queued path can
     * report a synthetic result in the same shape as a real SDK response.
     */
    private static class ResponseMessage {
        int status;
        InputStream content;

        ResponseMessage() {
        }

        ResponseMessage(int status) {
            this.status = status;
        }

        ResponseMessage(int status, InputStream content) {
            this.status = status;
            this.content = content;
        }

        public InputStream getContent() {
            return this.content;
        }

        public int getStatus() {
            return this.status;
        }
    }

    private final String COLLECTOR_PATH = "/services/collector";
    private static final Logger LOGGER = LogManager.getLogger(HttpEventWriter.class.getName());
    /**
     * Collector settings built from the splunkd connection details; they supply the HEC port,
     * scheme, URI and token.
     */
    private HttpEventCollectorSettings client;
    /**
     * Background producer that batches events given to pushEvents without a channel and posts them
     * to the collector URI plus path.
     */
    private HttpBatchIOService httpHecBatchIOService;
    private int hecBatchSize;
    private int hecBatchConsumerCount;
    private int hecBatchFlushPeriod;
    /**
     * Collector path with the encoded query, e.g. "/services/collector?output_mode=json"; used
     * both for channel sends and as the batch service's URL suffix.
     */
    String path = COLLECTOR_PATH + "?" +
            Args.encode(Collections.singletonMap("output_mode", "json"));

    /**
     * Delegates with useAck false and the HEC port taken from the collector settings.
     */
    public HttpEventWriter(String sessionKey, String index, String source, String sourceType, String tokenName, String host, int port, String scheme, String app) throws Exception {
        this(sessionKey, index, source, sourceType, tokenName, host, port, scheme, app, false, null);
    }

    /**
     * Delegates with useAck false; a non-empty hecPort string overrides the port from the
     * settings.
     */
    public HttpEventWriter(String sessionKey, String index, String source, String sourceType, String tokenName, String host, int port, String scheme, String app, String hecPort) throws Exception {
        this(sessionKey, index, source, sourceType, tokenName, host, port, scheme, app, false, hecPort);
    }

    /**
     * Delegates with the HEC port taken from the collector settings.
     */
    public HttpEventWriter(String sessionKey, String index, String source, String sourceType,
                           String tokenName, String host, int port, String scheme, String app,
                           boolean useAck) throws Exception {
        this(sessionKey, index, source, sourceType, tokenName, host, port, scheme, app, useAck, null);
    }

    /**
     * Checks its arguments, resolves the HEC connection details and token, then builds the SDK
     * service and the batch producer; any failure is thrown to the caller.
     */
    public HttpEventWriter(String sessionKey, String index, String source, String sourceType,
                           String tokenName, String host, int port, String scheme, String app,
                           boolean useAck, String hecPort) throws Exception {

        // Checks run in order and the first failure wins, e.g. an empty index together with a null
        // host reports "Invalid index."; only a port of exactly 0 is rejected, so negative ports
        // pass.
        if (null == sessionKey || sessionKey.isEmpty()) {
            throw new Exception("Invalid session key.");
        } else if (null == index || index.isEmpty()) {
            throw new Exception("Invalid index.");
        } else if (null == source || source.isEmpty()) {
            throw new Exception("Invalid source.");
        } else if (null == sourceType || sourceType.isEmpty()) {
            throw new Exception("Invalid sourcetype.");
        } else if (null == tokenName || tokenName.isEmpty()) {
            throw new Exception("Invalid token name.");
        } else if (null == host || host.isEmpty()) {
            throw new Exception("Invalid host.");
        } else if (0 == port) {
            throw new Exception("Invalid Splunkd port.");
        } else if (null == scheme || scheme.isEmpty()) {
            throw new Exception("Invalid scheme.");
        } else if (null == app || app.isEmpty()) {
            throw new Exception("Invalid app name.");
        }

        this.tokenName = tokenName;
        this.host = host;
        try {
            client = new HttpEventCollectorSettings(this.host, port, scheme, app,
                    sessionKey, index, source, sourceType, useAck);
        } catch (Exception e) {
            throw e;
        }
        // A non-empty hecPort overrides the settings value; Integer.parseInt throws
        // NumberFormatException for text such as "80a", which aborts construction.
        if (Strings.isNullOrEmpty(hecPort)) {
            this.hecPort = this.client.getHecPort();
        } else {
            this.hecPort = Integer.parseInt(hecPort);
        }
        this.hecScheme = this.client.getHecScheme();
        // The token must be known before the batch producer is built, because its Authorization
        // header embeds it.
        this.token = client.getToken(this.tokenName);

        // These are static SDK setters, so certificate validation and TLSv1.2 apply to every
        // Service created afterwards in this process, including the one isIndexed builds on each
        // call.
        HttpService.setValidateCertificates(true);
        Service.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);

        this.httpService = new Service(this.host, this.hecPort, this.hecScheme);
        // Batch tuning comes from properties, with defaults of 10000 events per batch, 5 consumers
        // and a flush period of 100.
        this.hecBatchSize = PropertyLoader.getProperty("hec_batch_size", 10000);
        this.hecBatchConsumerCount = PropertyLoader.getProperty("hec_batch_consumer_count", 5);
        this.hecBatchFlushPeriod = PropertyLoader.getProperty("hec_batch_flush_period", 100);

        // The producer posts to the HEC URI followed by path, sends JSON content type and the
        // token header, and runs under the "HECProducer" label.
        this.httpHecBatchIOService = new HttpBatchIOService(this.hecBatchSize, hecBatchFlushPeriod, client.getHecUri() + path,
                Collections.singletonMap("Authorization", String.format("Splunk %s", token)),
                "application/json", this.hecBatchConsumerCount, "HECProducer");
    }

    /**
     * Returns null for a null or empty list. With a channel it sends one synchronous request and
     * returns its real status and body. Without one it queues every event and returns a synthetic
     * 200 with an empty body, so success there only means the events were queued.
     */
    private ResponseMessage pushEvents(List<String> eventList, String channelGuid) throws Exception {
        if (null == eventList || eventList.isEmpty()) {
            return null;
        }
        StringBuffer eventBatch = null;
        // The buffer exists only in channel mode, where events are concatenated with no separator,
        // so each entry must already be a complete JSON event.
        if (channelGuid != null) {
            eventBatch = new StringBuffer();
        }
        //Events are serialized already
        for (String event : eventList) {
            // With a channel the events go out in a single request body; otherwise they are handed to the batch service.
            if (channelGuid != null) {
                eventBatch.append(event);
            } else {
                this.httpHecBatchIOService.produce(event);
            }
        }
        if (channelGuid != null) {
            RequestMessage request = new RequestMessage("POST");
            request.getHeader().put("Content-Type", "application/json");
            request.getHeader().put("Authorization", "Splunk " + this.token);
            if (null != channelGuid) {
                request.getHeader().put("X-Splunk-Request-Channel", channelGuid);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "pushEvents",
                            "Status", "Initialized",
                            "FunctionMessage", "Added channel GUID= " + channelGuid +
                                    "for HTTP event."));
                }
            }
            // The SDK resolves path against the HEC host, port and scheme that httpService was
            // built with.
            request.setContent(eventBatch.toString());
            com.splunk.ResponseMessage splunkResp = this.httpService.send(path, request);
            return new ResponseMessage(splunkResp.getStatus(), splunkResp.getContent());
        }
        // Stream whose read always returns -1, so anything reading this body sees it as empty.
        return new ResponseMessage(200, new InputStream() {
            @Override
            public int read() {
                return -1;
            }
        });

    }

    /**
     * Always takes the queued path, so it returns true once the events are handed to the batch
     * producer; a null or empty list yields no response, which logs an error and returns false.
     */
    public boolean pushEvents(List<String> eventList) throws Exception {

        ResponseMessage responseMessage = pushEvents(eventList, null);

        if (null != responseMessage && (responseMessage.getStatus() == 200
                || responseMessage.getStatus() == 201)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "pushEvents",
                        "Status", "Completed",
                        "EventCount", eventList.size(),
                        "FunctionMessage", "Successfully wrote " +
                                eventList.size() + " events."));
            }
            return true;
        }
        // From the queued path only a null response reaches here, since every other outcome is the
        // synthetic 200.
        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "pushEvents",
                "Status", "Failed",
                "ErrorMessage", "Failed to push event, response/content={}",
                responseMessage != null ? HttpResponseReader.getObject(responseMessage.getContent()).toString() :
                        responseMessage));
        return false;
    }

    /**
     * Sends every event in one request on channelId and returns the parsed JSON reply, or null on
     * a status other than 200 or 201; a null channelId takes the queued path instead.
     */
    public Map<String, Object> pushAckEvents(List<String> eventList, String channelId) throws Exception {

        ResponseMessage responseMessage = pushEvents(eventList, channelId);

        if (null != responseMessage && (responseMessage.getStatus() == 200
                || responseMessage.getStatus() == 201)) {
            LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "pushAckEvents",
                    "Status", "Completed",
                    "EventCount", eventList.size(),
                    "FunctionMessage", "Successfully wrote " +
                            eventList.size() + " events."));
            // isIndexed expects an int ack id and the same channel GUID that was used for this
            // send.
            return HttpResponseReader.getObject(responseMessage.getContent());
        }
        LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "pushAckEvents",
                "Status", "Failed",
                "EventCount", eventList.size(),
                "ErrorMessage", "Failed to push event, response/content={}",
                responseMessage != null ? HttpResponseReader.getObject(responseMessage.getContent()).toString() :
                        responseMessage));
        return null;
    }

    /**
     * Polls the collector ack endpoint until ackId is reported true, returning true, or until
     * timeout seconds pass, returning false. An IOException ends the wait at once with false, and
     * an interrupt during the pause is rethrown.
     */
    public boolean isIndexed(int ackId, String channelGuid, int timeout) throws InterruptedException {
        /* Use current time command to compare the index time of event with and fail if it cross
        timeout period from this time.*/
        long startTime = System.currentTimeMillis()/1000;
        // A fresh SDK service on each call, pointed at the same HEC host, port and scheme as the
        // instance field.
        Service httpService = new Service(this.host, this.hecPort, this.hecScheme);
        RequestMessage request = new RequestMessage("POST");
        request.getHeader().put("Content-Type", "application/json");
        request.getHeader().put("Authorization", "Splunk " + this.token);
        Map<String, Object> query = new HashMap<>(1);
        query.put("output_mode", "json");
        String acknowledgePath = COLLECTOR_PATH + "?" + Args.encode(query);
        if (null != channelGuid) {
           request.getHeader().put("X-Splunk-Request-Channel", channelGuid);
        }
        // The request is built once and resent on each poll; ackId 7 gives the body {"acks":[7]}.
        request.setContent("{\"acks\":[" + String.valueOf(ackId) + "]}");
        Map<String, Boolean> data = null;
        boolean isDone = false;
        Map<String, Object> temp = null;
        while (!isDone) {
            temp = null;
            try {
                com.splunk.ResponseMessage responseMessage = httpService.send(COLLECTOR_PATH + "/ack", request);
                temp = HttpResponseReader.getObject(responseMessage.getContent());
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                return isDone;
            } catch (RuntimeException e) {
                LOGGER.error(e.getMessage(), e);
            }
            if (null != temp) {
                // A reply such as {"acks":{"7":true}} sets isDone through the "acks" map, keyed by
                // the ack id as text.
                data = (Map<String, Boolean>) temp.get("acks");
                isDone = data.get(String.valueOf(ackId));
            }
            if (!isDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug(e.getMessage(), e);
                    }
                    throw e;
                }
                // Elapsed time is counted in whole seconds, so with timeout 2 polling repeats
                // about every 100 ms until the seconds counter has advanced by 2, which can be
                // slightly under or over 2 s of real time.
                if ((System.currentTimeMillis() / 1000) - startTime < timeout) {
                    continue;
                } else {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "isIndexed",
                                "Status", "Failed",
                                "FunctionMessage", "Timeout while checking indexing status of " +
                                        "event. timeout=" + timeout));
                    }
                    break;
                }
            }
        }
        return isDone;
    }

    /**
     * Returns the event_id of the event in the JSON string, or its itsi_dummy_closing_flag
     * when there is no event_id.
     */
    private static String getEventIdOrDummyClosingFlag(String jsonStr) throws Exception {
        // Returns null when the parsed tree or its "event" object is absent;
        // {"event":{"event_id":"a1"}} gives "a1" and {"event":{"itsi_dummy_closing_flag":true}}
        // gives "true" through asText.
        String eventIdOrDummyFlag = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(jsonStr);
            if(jsonNode != null) {
                JsonNode eventJsonNode = jsonNode.get("event");
                if(eventJsonNode != null) {
                    JsonNode idJsonNode = eventJsonNode.get("event_id");
                    if(idJsonNode != null) {
                        eventIdOrDummyFlag = idJsonNode.asText();
                    } else {
                        idJsonNode = eventJsonNode.get("itsi_dummy_closing_flag");
                        eventIdOrDummyFlag = idJsonNode != null ? idJsonNode.asText() : null;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogHelper.GenerateLogMessage("FunctionName", "isJsonValid",
                    "Status", "Failed", "ErrorMessage", Throwables.getStackTraceAsString(e)));
            // Any parse failure is logged with its stack trace and replaced by an Exception
            // carrying the raw JSON text.
            throw new Exception("Invalid JSON string received - " + jsonStr);
        }
        return eventIdOrDummyFlag;
    }
}
