/*
 * Sends HTTP GET and POST requests through one pooled Apache HttpClient and returns the status
 * code and body as an HttpResponseMessage. Callers get an instance from custom(), set pool sizes
 * and timeouts on the Builder, and call build(), which passes every value to the constructor. The
 * constructor wires a socket registry, keep-alive policy, request timeouts and a retry handler
 * into a single client. That client and its connection manager are kept for the object's life and
 * shared by every call. executeGet and executePost build a request, run it through the private
 * execute, and turn any failure into a logged error and a null result.
 */
package com.splunk.itsi.utils;

import com.google.common.base.Throwables;
import com.splunk.itsi.kvlogging.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HttpExecutorService implementation using PoolingHttpClientConnectionManager
 */
public class HttpPoolExecutorService implements HttpExecutorService {

    /**
     * Shared by every request; its totals are set once in the constructor and bound how many
     * connections can be open at once.
     */
    private final PoolingHttpClientConnectionManager httpPool;
    /**
     * Can be null if the client builder threw; each request then fails in execute and the public
     * methods return null.
     */
    private final CloseableHttpClient httpClient;
    private final int poolSize;
    private final int routePoolSize;
    private final int connectionTimeoutSecs;
    private final int requestTimeoutSecs;
    private final int socketTimeoutSecs;
    private final int keepAliveTimeoutSecs;
    private final int inactivityTimeoutMilliSecs;
    /**
     * Logger name is the class's fully qualified name.
     */
    private static final Logger LOGGER = LogManager.getLogger(HttpPoolExecutorService.class.getName());

    public static class Builder {
        /**
         * These are instance fields, so each Builder starts from the same defaults: 5 connections
         * overall, 5 per route, 30-second timeouts.
         */
        private int DEFAULT_POOL_SIZE = 5;
        private int DEFAULT_TIME_OUT_SECS = 30;
        private int poolSize = DEFAULT_POOL_SIZE;
        private int routePoolSize = DEFAULT_POOL_SIZE;
        private int connectionTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        private int requestTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        private int socketTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        private int keepAliveTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        /**
         * Default of 100 ms, given to setValidateAfterInactivity in the constructor.
         */
        private int inactivityTimeoutMilliSecs = 100;

        /**
         * Package-private, so code outside the package must start from custom().
         */
        Builder() {}

        public Builder setRoutePoolSize(int routePoolSize) {
            this.routePoolSize = routePoolSize;
            return this;
        }

        public Builder setRequestTimeoutSecs(int requestTimeoutSecs) {
            this.requestTimeoutSecs = requestTimeoutSecs;
            return this;
        }

        public Builder setPoolSize(int poolSize) {
            this.poolSize = poolSize;
            return this;
        }

        public Builder setConnectTimeoutSecs(int connectionTimeoutSecs) {
            this.connectionTimeoutSecs = connectionTimeoutSecs;
            return this;
        }

        public Builder setSocketTimeoutSecs(int socketTimeoutSecs) {
            this.socketTimeoutSecs = socketTimeoutSecs;
            return this;
        }

        public Builder setkeepAliveTimeoutSecs(int keepAliveTimeoutSecs) {
            this.keepAliveTimeoutSecs = keepAliveTimeoutSecs;
            return this;
        }

        public Builder setInactivityTimeoutMilliSecs(int inactivityTimeoutMilliSecs) {
            this.inactivityTimeoutMilliSecs = inactivityTimeoutMilliSecs;
            return this;
        }

        /**
         * Reads the current field values, so setters called in any order before build() all take
         * effect.
         */
        public HttpPoolExecutorService build() {
            return new HttpPoolExecutorService(poolSize, routePoolSize, connectionTimeoutSecs, requestTimeoutSecs,
                                               socketTimeoutSecs, keepAliveTimeoutSecs, inactivityTimeoutMilliSecs);
        }
    }


    public static Builder custom() {
        return new Builder();
    }

    HttpPoolExecutorService(int poolSize, int routePoolSize, int connectionTimeoutSecs, int requestTimeoutSecs,
                            int socketTimeoutSecs, int keepAliveTimeoutSecs, int inactivityTimeoutMilliSecs) {
        this.poolSize = poolSize;
        this.routePoolSize = routePoolSize;
        this.connectionTimeoutSecs = connectionTimeoutSecs;
        this.requestTimeoutSecs = requestTimeoutSecs;
        this.socketTimeoutSecs = socketTimeoutSecs;
        this.keepAliveTimeoutSecs = keepAliveTimeoutSecs;
        this.inactivityTimeoutMilliSecs = inactivityTimeoutMilliSecs;

        // Accepts every certificate chain, so loadTrustMaterial below builds an SSL context that
        // does not reject servers by certificate.
        TrustStrategy trustStrategy = new TrustStrategy() {
            @Override
            public boolean isTrusted(final X509Certificate[] certificate, final String type) {
                return true;
            }
        };

        // Returns true for every host name, so the HTTPS socket factory does not compare the name
        // against the certificate.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession session) {
                return true;
            }
        };

        // Stays null if building the SSL factory throws; the error is only logged and the null
        // registry is passed on to the pool as is.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = null;
        try {
            SSLConnectionSocketFactory trustSocketFactory = new SSLConnectionSocketFactory(
                    new SSLContextBuilder().loadTrustMaterial(null, trustStrategy).build(),
                    hostnameVerifier);

            // Maps each URL scheme to a socket factory: plain sockets for http, the SSL factory
            // above for https.
            socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", new PlainConnectionSocketFactory())
                            .register("https", trustSocketFactory).build();
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                      "FunctionName", "HttpPoolExecutorServiceInitializing",
                                                      "ErrorMessage", ex.getMessage(),
                                                      "StackTrace", Throwables.getStackTraceAsString(ex)));
        }

        //Policy on reuse connections
        ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
            // Sets how long an idle connection may be kept for reuse, in milliseconds, from the
            // response's Keep-Alive header.
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                HeaderElementIterator it = new BasicHeaderElementIterator(
                        response.headerIterator("Keep-Alive"));
                while (it.hasNext()) {
                    HeaderElement he = it.nextElement();
                    String param = he.getName();
                    String value = he.getValue();
                    // Only a timeout parameter with a value counts; for "Keep-Alive: timeout=5,
                    // max=100" the max element is skipped and 5 gives 5000 ms.
                    if (value != null && param.equalsIgnoreCase("timeout")) {
                        return Long.parseLong(value) * 1000;
                    }
                }
                // With no usable timeout the builder value is used, so the default 30 seconds
                // gives 30000 ms.
                return keepAliveTimeoutSecs * 1000;
            }
        };

        // Max total caps all connections, and the per-route cap limits any one host; with both at
        // 5, a single host can take the whole pool.
        httpPool = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        httpPool.setMaxTotal(poolSize);
        httpPool.setDefaultMaxPerRoute(routePoolSize);
        // Pooled connections idle longer than this many milliseconds are checked before they are
        // leased again.
        httpPool.setValidateAfterInactivity(inactivityTimeoutMilliSecs);

        // All three settings are given in seconds and turned into the milliseconds RequestConfig
        // expects, so 30 becomes 30000.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeoutSecs * 1000)
                .setConnectionRequestTimeout(requestTimeoutSecs * 1000)
                .setSocketTimeout(socketTimeoutSecs * 1000)
                .build();

        // A temporary local lets the final field be assigned exactly once, even when the builder
        // throws.
        CloseableHttpClient httpClientTemp = null;
        try {
            httpClientTemp = HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .setConnectionManager(httpPool)
                    .setKeepAliveStrategy(keepAliveStrategy)
                    .setRetryHandler(retryHandler())
                    .build();
                    
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                      "FunctionName", "HttpPoolExecutorService",
                                                      "ErrorMessage", ex.getMessage(),
                                                      "StackTrace", Throwables.getStackTraceAsString(ex)));
        }
        httpClient = httpClientTemp;  
    }

    /**
     * Decides after each failed execution whether HttpClient should send the request again.
     */
    private static HttpRequestRetryHandler retryHandler() {
        return (exception, executionCount, context) -> {

            // executionCount counts executions so far, so counts 1 to 3 may retry and a request
            // runs at most four times before it is given up.
            if (executionCount > 3) {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                          "RetryCount", executionCount,
                                                          "FunctionName", "HttpPoolExecutorService::retryHandler",
                                                          "ErrorMessage", exception.getMessage(),
                                                          "StackTrace", Throwables.getStackTraceAsString(exception)));
                return false;
            }

            // Only timeouts, missing responses and socket errors retry; any other IOException
            // returns false at once. ConnectTimeoutException and SocketTimeoutException are both
            // InterruptedIOException subclasses, so the list overlaps.
            if (exception instanceof org.apache.http.conn.ConnectTimeoutException ||
                      exception instanceof SocketTimeoutException ||
                      exception instanceof NoHttpResponseException ||
                      exception instanceof InterruptedIOException ||
                      exception instanceof SocketException) {

                LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Failed",
                                                         "RetryCount", executionCount,
                                                         "FunctionName", "HttpPoolExecutorService::retryHandler",
                                                         "ErrorMessage", exception.getMessage(),
                                                         "StackTrace", Throwables.getStackTraceAsString(exception)));
                // Each retry is logged as a warning with its count, while giving up after the
                // limit is logged as an error.
                return true;
            } else {
                return false;
            }
        };
    }

    /**
     * Runs the request on the shared client and rethrows any failure to the public wrapper; the
     * response is closed in finally whether or not the call worked.
     */
    private HttpResponseMessage execute(HttpRequestBase httpOperation) throws Exception {

        CloseableHttpResponse response = null;
        try {
           response = httpClient.execute(httpOperation);
           // A response with no entity gets an empty stream, so HttpResponseMessage always
           // receives a non-null body stream.
           HttpResponseMessage httpResponseMessage = new HttpResponseMessage( response.getStatusLine().getStatusCode(),
                   response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]));
           // Reads the entity to its end so the connection can be reused after the response is
           // closed.
           EntityUtils.consume(response.getEntity());
           return httpResponseMessage;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Response is null when execute itself threw, so there is nothing to close.
            if (response != null) {
            response.close();
            }
        }
    }

    /**
     * Execute get request to url.
     * @return HttpResponseMessage
     */
    @Override
    public HttpResponseMessage executeGet(String url, Map<String, String> header) {
        // Headers are copied before the try, so a null header map throws to the caller rather than
        // being logged.
        HttpGet httpGet = new HttpGet(url);
        header.forEach((k,v) -> {httpGet.setHeader(k, v);});
        try {
            return execute(httpGet);
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                      "FunctionName", "HttpPoolExecutorService::executeGet",
                                                      "ErrorMessage", ex.getMessage(),
                                                      "StackTrace", Throwables.getStackTraceAsString(ex)));
        }
        // Reached only after an exception was logged, so callers must treat null as a failed
        // request.
        return null;
    }

    /**
     * Execute post request to url with content.
     * @return HttpResponseMessage
     */
    @Override
    public HttpResponseMessage executePost(String url, Map<String, String> header, String content, String contentType) {
        HttpPost httpPost = new HttpPost(url);
        header.forEach((k,v) -> {httpPost.setHeader(k, v);});

        // The body is always encoded as UTF-8, whatever charset contentType names. The entity is
        // built outside the try, so its exceptions reach the caller.
        StringEntity entity = new StringEntity(content, StandardCharsets.UTF_8);
        entity.setContentType(contentType);
        httpPost.setEntity(entity);

        try {
            return execute(httpPost);
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed",
                                                      "FunctionName", "HttpPoolExecutorService::executePost",
                                                      "ErrorMessage", ex.getMessage(),
                                                      "StackTrace", Throwables.getStackTraceAsString(ex)));
        }
        // As in executeGet, null means the request failed and the reason was logged.
        return null;
    }
}
