package com.splunk.itsi.objects;

import com.splunk.HttpException;
import com.splunk.HttpService;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * The underlying class that contacts Splunk over HTTP, used as the base class
 * for more specialized service connections.
 */
public abstract class BaseService {
    private static final Logger LOGGER = LogManager.getLogger(BaseService.class.getName());

    protected String host = "localhost";
    protected int port = 8089;
    protected String scheme = "https";
    protected String sessionKey = null;
    protected String user = "nobody";
    protected String app = null;

    protected Service httpService = null;

    /**
     * Create a connection to Splunk from scratch, using credentials, host and port
     */
    public BaseService(String host, int port, String scheme, String sessionKey, String user, String app) {
        if (host != null) {
            this.host = host;
        }

        if (port > 0) {
            this.port = port;
        }

        if (scheme != null) {
            this.scheme = scheme;
        }

        this.sessionKey = sessionKey;
        if (this.sessionKey != null && !this.sessionKey.startsWith("Splunk")) {
            this.sessionKey = "Splunk " + this.sessionKey;
        }

        if (user != null && (user.isEmpty()) == false) {
            this.user = user;
        }

        this.app = app;

        setSslSecurityProtocol();

        this.httpService = new Service(constructArgs());
    }

    /**
     * Create a new connection to Splunk. Retrieve all connection settings
     * from an existing service.
     */
    public BaseService(Service service) {
        this.host = service.getHost();
        this.port = service.getPort();
        this.scheme = service.getScheme();
        this.sessionKey = service.getToken();
        this.user = service.getUsername();
        this.app = service.getApp();
        this.httpService = service;
    }

    /**
     * Construct a map of args need by the splunk service to connect
     */
    private Map<String, Object> constructArgs() {
        Map<String, Object> args = new HashMap<String, Object>();

        args.put("app", this.app);
        args.put("host", this.host);
        args.put("owner", this.user);
        args.put("port", this.port);
        args.put("scheme", this.scheme);
        args.put("token", this.sessionKey);

        return args;
    }
    
    /**
     *  Set the necessary protocol(TLSv1_2) and set validateCertificates to true.
     */
    protected void setSslSecurityProtocol() {
        HttpService.setValidateCertificates(true);
        Service.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
    }

    /**
     * Create a map of header key-value pair for as per the content type and accept types passed
     */
    protected Map<String, String> createHeader(String cType, String authz, String cookie, String accept) {
        Map<String, String> headerPair = new HashMap<String, String>();

        if (cType.equals("json") || cType.equals("application/json")) {
            headerPair.put("Content-Type", "application/json");
        } else if (cType.equals("html") || cType.equals("text/html")) {
            headerPair.put("Content-Type", "text/html");
        } else if (cType.equals("xml") || cType.equals("application/xml")) {
            headerPair.put("Content-Type", "application/xml");
        }

        if (authz != null) {
            headerPair.put("Authorization", authz);
        }

        if (cookie != null) {
            headerPair.put("Cookie", cookie);
        }

        if (accept != null) {
            if (accept.equals("html") || accept.equals("text/html")) {
                headerPair.put("Accept", "text/html");
            } else if (accept.equals("plain") || accept.equals("text/plain")) {
                headerPair.put("Accept", "text/plain");
            }
        }
        return headerPair;
    }

    /**
     * Set the default header and content type
     */
    protected RequestMessage setHeader(RequestMessage request, Map<String, String> header) {
        if (header != null && header.size() != 0) {
            // set the headers
            for (Map.Entry<String, String> entry : header.entrySet()) {
                request.getHeader().put(entry.getKey(), entry.getValue());
            }
            return request;
        }
        return request;
    }

    /**
     * Call for making a POST, GET and DELETE request to Splunk, input
     * request type as POST, GET, or DELETE and url as the path of the service
     * to which request is made
     */
    protected ResponseMessage send(String url, RequestMessage request) throws Exception {
        try {
            LOGGER.debug("Sending request: method={}, path={}",request.getMethod(),url);
            return httpService.send(url, request);
        } catch (HttpException e) {
            throw e;
        } catch (RuntimeException e) {
            String targetUrl = httpService.getUrl("/.../" + url).toExternalForm();
            throw new Exception("Error sending " + request.getMethod() + " request to path: " + targetUrl, e);
        }
    }

    /**
     * Call for making POST request to Splunk, input url as the path of
     * the service to which POST is made
     */
    protected ResponseMessage post(String url, String content) throws Exception {
        RequestMessage request = new RequestMessage("POST");

        Map<String, String> header = createHeader("application/json", null, null, null);
        request = setHeader(request, header);
        if (content != null && (content.isEmpty()) == false)
            request.setContent(content);

        return send(url, request);
    }

    /**
     * Call for making GET request to Splunk, input url as the path of
     * the service to which GET is made
     */
    protected ResponseMessage get(String url) throws Exception {
        RequestMessage request = new RequestMessage("GET");

        return send(url, request);
    }

    /**
     * Call for making DELETE request to Splunk, input url as the path of
     * the service to which DELETE is made
     */
    protected ResponseMessage delete(String url) throws Exception {
        RequestMessage request = new RequestMessage("DELETE");

        return send(url, request);
    }

    public Service getHttpService() {
        return this.httpService;
    }

    /**
     * Defines the valid HTTP Query operation
     */
    public static enum QueryOperation {
        GET, DELETE
    }
}
