package com.splunk.itsi.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.Args;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A helper class to make writing events to splunkd easy.
 */
 public class HttpEventWriter {
    private final Service httpService;

    private String tokenName;
    private String host;
    private int hecPort;
    private String hecScheme;
    private String token;
    /**
     * Relative to the HEC port and scheme discovered from the collector settings, not the
     * management port used to fetch the token.
     */
    private final String COLLECTOR_PATH = "/services/collector";
    private static final Logger LOGGER =  LogManager.getLogger(HttpEventWriter.class.getName());
    private HttpEventCollectorSettings client;

    //Constructor
    public HttpEventWriter(String sessionKey, String index, String source, String sourceType, String tokenName, String host, int port, String scheme, String app) throws Exception {
        this(sessionKey, index, source, sourceType, tokenName, host,port,scheme,app,false);
    }

    /**
     * Constructor that create a client for splunkd's HTTP Event Collector.
     * This constructor also ensures that all the input fields are valid.
     * If the fields are invalid, an exception is thrown. This constructor
     * fetches or creates an HTTP Event Collector client.
     * @param sessionKey    Session key.
     * @param index         Index where data is to be written.
     * @param source        Event source.
     * @param sourceType    Event sourceType.
     * @param tokenName     A name of the token.
     * @param host          Splunkd host.
     * @param port          Splunkd port number for REST API.
     * @param scheme        HTTP scheme to connect.
     * @param app           App where the token is to be created.
     * @param useAck        Boolean flag indicating whether useAck has to be set.
     * @throws Exception    Unexpected error / invalid input fields.
     */
    public HttpEventWriter(String sessionKey, String index, String source, String sourceType, String tokenName, String host, int port, String scheme, String app, boolean useAck) throws Exception {
        if ((sessionKey==null) || (sessionKey.isEmpty())) {
            throw new Exception("Invalid session key.");
        }
        if ((null == index) || (index.isEmpty())) {
            throw new Exception("Invalid index.");
        }
        if ((null == source) || (source.isEmpty())) {
            throw new Exception("Invalid source.");
        }
        if ((null == sourceType) || (sourceType.isEmpty())) {
            throw new Exception("Invalid source type.");
        }
        if ((null == tokenName) || (tokenName.isEmpty())) {
            throw new Exception("Invalid token name.");
        }
        if ((null == host) || (host.isEmpty())) {
            throw new Exception("Invalid host");
        }
        if (0 == port) {
            throw new Exception("Invalid splunkd port.");
        }
        if ((null == scheme) || (scheme.isEmpty())) {
            throw new Exception("Invalid scheme.");
        }
        if ((null == app) || (app.isEmpty())) {
            throw new Exception("Invalid app name.");
        }
        this.tokenName=tokenName;
        this.host=host;
        try {
            // Building the settings object validates the management connection and makes sure the
            // collector is enabled before the token is fetched.
            this.client=new HttpEventCollectorSettings(this.host,port,scheme,app,sessionKey,index,source,sourceType,useAck);
        }
        catch (Exception e) {
            throw e;
        }
        this.hecPort=(client.getHecPort());
        this.hecScheme = client.getHecScheme();
        // Fetches an existing token or creates one, and aligns its index, source and sourcetype
        // with this writer.
        this.token=this.client.getToken(this.tokenName);
        // Static setting, applied again because it governs the Service created for the HEC
        // endpoint below.
        Service.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
        this.httpService = new Service(this.host,this.hecPort,this.hecScheme);
    }

    /**
     * A helper method that writes events. Events are batched.
     * This also includes the AHC header if provided.
     * This is used internally inside other write method calls.
     * @param eventList List of json strings.
     * @param channelGuid   GUID for AHC.
     * @return  The response from splunkd. Could potentially contain Ack id.
     * @throws Exception Unexpected error / invalid inputs.
     */
    private ResponseMessage pushEvents(List<String> eventList,String channelGuid) throws Exception {
        // Empty or null input sends nothing and returns null, which the public callers report as a
        // failed write.
        if (null == eventList || eventList.isEmpty()) {
            return null;
        }
        StringBuffer eventBatch = new StringBuffer();
        // Events are concatenated with no separator, which HEC accepts as a stream of JSON
        // objects; each must parse on its own first or the whole batch is rejected before sending.
        for (String event : eventList) {
            //A rudimentary check for valid json strings. Doesn't include a JSON schema validator.
            if (!isJsonValid(event)) {
                LOGGER.error("Invalid JSON string received." + event);
                throw new Exception("Invalid JSON string received." + event);
            }
            eventBatch.append(event);
        }

        RequestMessage request = new RequestMessage("POST");
        request.getHeader().put("Content-Type", "application/json");
        request.getHeader().put("Authorization", "Splunk " + token);
        // The channel header is needed when acknowledgement is on; HEC ties ack ids to the channel
        // they were issued on.
        if (null!=channelGuid) {
            request.getHeader().put("X-Splunk-Request-Channel", channelGuid);
            LOGGER.debug("Added channel GUID={}for http event", new Object[]{channelGuid});
        }
        request.setContent(eventBatch.toString());
        Map<String, Object> query = new HashMap<>(1);
        query.put("output_mode", "json");
        String path = new StringBuilder()
                .append(COLLECTOR_PATH)
                .append("?")
                .append(Args.encode(query))
                .toString();
        return httpService.send(path,request);
    }

    /**
     * Public interface to write events to splunk. This doesn't provide ack support.
     * @param eventList A list of event json strings.
     * @return  A boolean indicating whether the write was a success.
     * @throws Exception Unexpected error.
     */
    public boolean pushEvents(List<String> eventList) throws Exception {
        ResponseMessage responseMessage = this.pushEvents(eventList,null);
        // A null response, from an empty list, is treated as failure and logged as null.
        if (null != responseMessage && (responseMessage.getStatus() == 200 || responseMessage.getStatus() == 201)) {
            if (null != responseMessage.getContent()) {
                responseMessage.getContent().close();
            }
            LOGGER.info("Successfully wrote " + eventList.size() + " events.");
            return true;
        }
        LOGGER.error("Failed to push event, response/content={}", responseMessage != null ? HttpResponseReader.getObject(responseMessage.getContent()).toString(): responseMessage);
        return false;
    }

    /**
     * Write events to splunk and optionally pass an AHC header.
     * @param eventList     A list of event json strings.
     * @param channelId     A GUID string
     * @return              Returns a map containing an ack id, if there is a success.
     * @throws Exception    Can raise an exception when there is an unexpected error / invalid inputs.
     */
    public Map<String, Object> pushAckEvents(List<String> eventList,String channelId) throws Exception {
        ResponseMessage responseMessage = this.pushEvents(eventList, channelId);
        if (null != responseMessage && (responseMessage.getStatus() == 200 || responseMessage.getStatus() == 201)) {
            LOGGER.info("Successfully wrote " + eventList.size() + " events.");
            // The parsed body holds the ack id when the token has acknowledgement enabled.
            return HttpResponseReader.getObject(responseMessage.getContent());
        }
        LOGGER.error("Failed to push event, response/content={}", responseMessage != null ? HttpResponseReader.getObject(responseMessage.getContent()).toString(): responseMessage);
        return null;
    }

    /**
     * Ack helper method. This can help to check if the events were indexed in splunk.
     * See the HttpEventCollectorSettings class.
     * @param ackId         An ackid that's used to write this event. This is obtained from pushAckEvents method.
     * @param channelGuid   Channel GUID that's passed to the pushAckEvents method.
     * @param timeout       Wait till a timemout, before giving up.
     * @return              A boolean indicating whether the event was indexed.
     * @throws InterruptedException Raises an exception when there are interrupts from java's threading framework.
     */
    public boolean isIndexed(int ackId, String channelGuid, int timeout) throws InterruptedException {
        // Elapsed time is measured in whole seconds, so timeout is in seconds and the check can
        // run up to almost a second past it.
        long startTime = System.currentTimeMillis() / 1000;
        // A separate Service instance is used for polling rather than the shared writer instance.
        Service httpService = new Service(this.host,this.hecPort,this.hecScheme);
        RequestMessage request = new RequestMessage("POST");
        request.getHeader().put("Content-Type", "application/json");
        request.getHeader().put("Authorization", "Splunk " + token);
        Map<String, Object> query = new HashMap<>(1);
        query.put("output_mode", "json");
        String path = new StringBuilder()
                .append(COLLECTOR_PATH)
                .append("?")
                .append(Args.encode(query))
                .toString();
        if (null != channelGuid) {
            request.getHeader().put("X-Splunk-Request-Channel", channelGuid);
        }
        request.setContent("{\"acks\":[" + String.valueOf(ackId) + "]}");

        Map<String,Boolean> data=null;
        boolean isDone = false;
        while (!isDone) {
            Map<String, Object> temp = null;
            try {
                ResponseMessage resp = httpService.send(COLLECTOR_PATH + "/ack",request);
                temp = HttpResponseReader.getObject(resp.getContent());
            }
            catch (IOException e) {
                LOGGER.error(e.getMessage(),e);
                // An unreadable response ends polling at once with false, while runtime errors are
                // logged and retried until timeout.
                return isDone;
            }
            catch (RuntimeException e) {
                LOGGER.error(e.getMessage(),e);
            }
            if (null != temp) {
                data = (Map<String, Boolean>) temp.get("acks");
                // Assumes the reply has an "acks" map keyed by the ack id as a string; a missing
                // key yields null and unboxing throws.
                isDone = data.get(String.valueOf(ackId));
            }
            if (!isDone) {
                try {
                    // Waits 100 ms between polls so the ack endpoint is not hit in a tight loop.
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    LOGGER.debug(e.getMessage(),e);
                    throw e;
                }
                if ((System.currentTimeMillis() / 1000) - startTime >= timeout) {
                    LOGGER.info("Time out while checking indexing status of event, timeout={}",new Object[]{timeout});
                    break;
                }
            }
        }
        return isDone;
    }

    private boolean isJsonValid(String jsonStr) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonStr);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

}
