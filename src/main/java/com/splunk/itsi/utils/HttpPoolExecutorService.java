/*
 * Runs HTTP GET and POST requests through a pooled Apache HttpClient whose limits, timeouts and
 * retry counts come from the nested Builder, reached through custom(). The constructor wires an
 * https socket factory that chooses a TLS factory per host; loopback names get a context that
 * accepts any certificate chain. It also adds a keep-alive strategy, pool limits and a retry
 * handler. execute puts an outer attempt loop with a fixed pause on top of the client's own
 * retries, and the public methods turn any final failure into a null result.
 */
package com.splunk.itsi.utils;

import com.google.common.base.Throwables;
import com.splunk.itsi.kvlogging.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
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

public class  HttpPoolExecutorService implements HttpExecutorService
{
    /**
     * Shared connection pool; consumed entities and closed responses hand their connections back
     * here for reuse.
     */
    private final PoolingHttpClientConnectionManager httpPool;
    /**
     * Built once in the constructor and shared by every request.
     */
    private final CloseableHttpClient httpClient;

    private final int poolSize;
    private final int routePoolSize;

    /**
     * Timeouts are held in seconds and converted to milliseconds for RequestConfig; only the
     * inactivity value is already in milliseconds.
     */
    private final int connectionTimeoutSecs;
    private final int requestTimeoutSecs;
    private final int socketTimeoutSecs;
    private final int keepAliveTimeoutSecs;
    private final int inactivityTimeoutMilliSecs;

    /**
     * Outer attempts per request in execute, separate from the client retry handler; a value of 0
     * or less still gives one attempt.
     */
    private final int httpRequestRetries;
    private final int httpRequestWaitTimeMilliSecs;

    private static final Logger LOGGER = LogManager.getLogger(HttpPoolExecutorService.class.getName());

    /**
     * Loopback names for which the hostname check and socket factory choice take the local path;
     * IPv6 is matched both bare and bracketed.
     */
    private static final String HOSTNAME = "localhost";
    private static final String HOSTIP = "127.0.0.1";
    private static final String HOSTIPv6 = "::1";

    /**
     * Defaults: 5 total and 5 per-route connections, 30 s for connect, pool lease, socket read and
     * keep-alive fallback, 100 ms of inactivity before revalidation, 5 attempts and a 100 ms pause
     * between them.
     */
    public static class Builder
    {
        private int DEFAULT_POOL_SIZE = 5;
        private int DEFAULT_TIME_OUT_SECS = 30;

        private int poolSize = DEFAULT_POOL_SIZE;
        private int routePoolSize = DEFAULT_POOL_SIZE;

        private int connectionTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        private int requestTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        private int socketTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        private int keepAliveTimeoutSecs = DEFAULT_TIME_OUT_SECS;
        private int inactivityTimeoutMilliSecs = 100;

        private int httpRequestRetries = 5;
        private int httpRequestWaitTimeMilliSecs = 100;

        /**
         * Package-private, so code outside the package starts from custom().
         */
        Builder() {}

        public Builder setRoutePoolSize(int routePoolSize)
        {
            this.routePoolSize = routePoolSize;
            return this;
        }

        public Builder setRequestTimeoutSecs(int requestTimeoutSecs)
        {
            this.requestTimeoutSecs = requestTimeoutSecs;
            return this;
        }

        public Builder setPoolSize(int poolSize)
        {
            this.poolSize = poolSize;
            return this;
        }

        public Builder setConnectTimeoutSecs(int connectionTimeoutSecs)
        {
            this.connectionTimeoutSecs = connectionTimeoutSecs;
            return this;
        }

        public Builder setSocketTimeoutSecs(int socketTimeoutSecs)
        {
            this.socketTimeoutSecs = socketTimeoutSecs;
            return this;
        }

        /**
         * Used only when the server's Keep-Alive header carries no timeout.
         */
        public Builder setkeepAliveTimeoutSecs(int keepAliveTimeoutSecs)
        {
            this.keepAliveTimeoutSecs = keepAliveTimeoutSecs;
            return this;
        }

        /**
         * Idle time after which a pooled connection is revalidated before it is reused.
         */
        public Builder setInactivityTimeoutMilliSecs(int inactivityTimeoutMilliSecs)
        {
            this.inactivityTimeoutMilliSecs = inactivityTimeoutMilliSecs;
            return this;
        }

        public Builder setHttpRequestRetries(int httpRequestRetries)
        {
            this.httpRequestRetries = httpRequestRetries;
            return this;
        }

        /**
         * Pause between outer attempts in execute, in milliseconds.
         */
        public Builder setHttpRequestWaitTime(int httpRequestWaitTimeMilliSecs)
        {
            this.httpRequestWaitTimeMilliSecs = httpRequestWaitTimeMilliSecs;
            return this;
        }

        public HttpPoolExecutorService build()
        {
            return new HttpPoolExecutorService(
                    poolSize,
                    routePoolSize,
                    connectionTimeoutSecs,
                    requestTimeoutSecs,
                    socketTimeoutSecs,
                    keepAliveTimeoutSecs,
                    inactivityTimeoutMilliSecs,
                    httpRequestRetries,
                    httpRequestWaitTimeMilliSecs);
        }
    }

    public static Builder custom()
    {
        return new HttpPoolExecutorService.Builder();
    }

    /**
     * Builds the socket registry, keep-alive strategy, pool and client in that order; failures
     * while building the TLS factories or the client are logged rather than thrown.
     */
    HttpPoolExecutorService(
            int poolSize,
            int routePoolSize,
            int connectionTimeoutSecs,
            int requestTimeoutSecs,
            int socketTimeoutSecs,
            int keepAliveTimeoutSecs,
            int inactivityTimeoutMilliSecs,
            int httpRequestRetries,
            int httpRequestWaitTimeMilliSecs)
    {
        this.poolSize = poolSize;
        this.routePoolSize = routePoolSize;

        this.connectionTimeoutSecs = connectionTimeoutSecs;
        this.requestTimeoutSecs = requestTimeoutSecs;
        this.socketTimeoutSecs = socketTimeoutSecs;
        this.keepAliveTimeoutSecs = keepAliveTimeoutSecs;
        this.inactivityTimeoutMilliSecs = inactivityTimeoutMilliSecs;

        this.httpRequestRetries= httpRequestRetries;
        this.httpRequestWaitTimeMilliSecs = httpRequestWaitTimeMilliSecs;

        // Accepts every certificate chain; it is loaded only into the context used for loopback
        // hosts.
        TrustStrategy trustStrategy = new TrustStrategy() {
            public boolean isTrusted(X509Certificate[] certificate, String type) {
                return true;
            }
        };

        // Loopback names pass without a name check; every other host goes to the JVM default
        // verifier.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                if (s.equals(HOSTNAME) || s.equals(HOSTIP) || s.equals(HOSTIPv6) || s.equals("[" + HOSTIPv6 + "]")) {
                    return true;
                } else {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify(s, sslSession);
                }
            }
        };

        Registry<ConnectionSocketFactory> socketFactoryRegistry = null;
        try {
            // Trust material with a null keystore plus the strategy above, so loopback connections
            // accept any server certificate.
            final SSLConnectionSocketFactory localSocketFactory = new SSLConnectionSocketFactory(
                    new SSLContextBuilder()
                            .loadTrustMaterial(null, trustStrategy)
                            .build(),
                    hostnameVerifier);
            // Default SSL context, used for every non-loopback host.
            final SSLConnectionSocketFactory defaultSocketFactory = new SSLConnectionSocketFactory(
                    new SSLContextBuilder().build(),
                    hostnameVerifier);

            // Wraps both factories and picks one per connection; createSocket only makes the
            // unconnected socket, so the choice waits until the target host is known.
            LayeredConnectionSocketFactory trustSocketFactory = new LayeredConnectionSocketFactory() {
                @Override
                public Socket createSocket(HttpContext context) throws IOException {
                    return defaultSocketFactory.createSocket(context);
                }

                @Override
                public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host,
                        InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                        HttpContext context) throws IOException {
                    SSLConnectionSocketFactory factory = isLocalHost(host.getHostName()) ? localSocketFactory : defaultSocketFactory;
                    return factory.connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
                }

                @Override
                public Socket createLayeredSocket(Socket socket, String target, int port,
                        HttpContext context) throws IOException {
                    // Makes the same choice when TLS is layered over an existing socket, keyed on
                    // the target name.
                    SSLConnectionSocketFactory factory = isLocalHost(target) ? localSocketFactory : defaultSocketFactory;
                    return factory.createLayeredSocket(socket, target, port, context);
                }
            };

            // Plain http uses the standard factory, while https goes through the per-host wrapper.
            socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new PlainConnectionSocketFactory())
                    .register("https", trustSocketFactory)
                    .build();

        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName", "HttpPoolExecutorServiceInitializing", "ErrorMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));
        }

        // Honours a server "Keep-Alive: timeout=5" header as 5000 ms; without a timeout parameter
        // it falls back to keepAliveTimeoutSecs, e.g. 30 s becomes 30000 ms.
        ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {

            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                HeaderElementIterator iterator = new BasicHeaderElementIterator(
                        response.headerIterator("Keep-Alive"));
                while (iterator.hasNext()) {
                    HeaderElement he = iterator.nextElement();
                    String param = he.getName();
                    String value = he.getValue();
                    if (value != null && param.equalsIgnoreCase("timeout")) {
                        return Long.parseLong(value) * 1000;
                    }
                }
                return keepAliveTimeoutSecs * 1000;
            }
        };

        this.httpPool = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // Total connections are capped at poolSize and each host route at routePoolSize; with both
        // at 5, a single host can take the whole pool.
        this.httpPool.setMaxTotal(poolSize);
        this.httpPool.setDefaultMaxPerRoute(routePoolSize);
        this.httpPool.setValidateAfterInactivity(this.inactivityTimeoutMilliSecs);

        // Seconds become milliseconds for the connect, pool-lease and socket-read timeouts, each
        // 30000 ms by default.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(this.connectionTimeoutSecs * 1000)
                .setConnectionRequestTimeout(this.requestTimeoutSecs * 1000)
                .setSocketTimeout(this.socketTimeoutSecs * 1000)
                .build();

        CloseableHttpClient httpClientTemp = null;
        try {
            // The retry handler lets the client itself resend a request after the listed IO
            // failures, before execute ever sees an exception.
            httpClientTemp = HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .setConnectionManager(this.httpPool)
                    .setKeepAliveStrategy(keepAliveStrategy)
                    .setRetryHandler(retryHandler())
                    .build();
        } catch (Exception ex) {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName", "HttpPoolExecutorService", "ErrorMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));
        }
        httpClient = httpClientTemp;
    }

    /**
     * Null-safe check against the same loopback names the hostname verifier accepts.
     */
    private static boolean isLocalHost(String host) {
        return host != null && (host.equals(HOSTNAME) || host.equals(HOSTIP) || host.equals(HOSTIPv6) || host.equals("[" + HOSTIPv6 + "]"));
    }

    /**
     * Allows up to three retries, so at most four executions per client call, and only for
     * timeout, no-response, interrupted-IO, socket and SSL exceptions; anything else fails at
     * once. Combined with 5 outer attempts in execute, a request can go out up to 20 times in
     * total.
     */
    private static HttpRequestRetryHandler retryHandler() {
        return (exception, executionCount, context) -> {
            if (executionCount > 3) {
                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed","RetryCount", executionCount, "FunctionName", "HttpPoolExecutorService::retryHandler", "ErrorMessage", exception.getMessage(), "StackTrace", Throwables.getStackTraceAsString(exception)));
                return false;
            }
            if (exception instanceof ConnectTimeoutException
                    || exception instanceof SocketTimeoutException
                    || exception instanceof NoHttpResponseException
                    || exception instanceof InterruptedIOException
                    || exception instanceof SocketException
                    || exception instanceof SSLException) {
                LOGGER.warn(LogHelper.GenerateLogMessage("Status", "Failed", "RetryCount", executionCount, "FunctionName", "HttpPoolExecutorService::retryHandler", "ErrorMessage", exception.getMessage(), "StackTrace", Throwables.getStackTraceAsString(exception)));
                return true;
            }
            return false;
        };
    }

    /**
     * Tries the request up to totalAttempts times. Each failure is logged with the POST or PUT
     * body, or only the request line for GET, and is followed by a pause; the last failure is
     * rethrown.
     */
    private HttpResponseMessage execute(HttpRequestBase httpOperation) throws Exception
    {
        CloseableHttpResponse response = null;
        HttpResponseMessage httpResponseMessage = null;
        int totalAttempts = (this.httpRequestRetries > 0) ? this.httpRequestRetries : 1;
        for (int i = 1; i <= totalAttempts; i++)
        {
            try
            {
                response = httpClient.execute(httpOperation);
                HttpEntity responseEntity = response.getEntity();
                // The response is wrapped with its status and entity stream; the entity is then
                // consumed so the connection can return to the pool, and finally the response is
                // closed.
                httpResponseMessage = new HttpResponseMessage(response.getStatusLine().getStatusCode(),
                        (responseEntity != null) ? responseEntity.getContent() : new ByteArrayInputStream(new byte[0]));
                EntityUtils.consume(responseEntity);
                return httpResponseMessage;
            }
            catch (Exception ex)
            {
                String content;
                try
                {
                    // The request body is read back only for the log; a failure while reading it
                    // is reported in the log text instead.
                    if (httpOperation instanceof HttpPost || httpOperation instanceof HttpPut) {
                        HttpEntity entity = null;

                        if (httpOperation instanceof HttpPost) {
                            entity = ((HttpPost) httpOperation).getEntity();
                        } else {
                            entity = ((HttpPut) httpOperation).getEntity();
                        }

                        content = (entity != null) ? EntityUtils.toString(entity) : "<Empty Body>";
                    } else if (httpOperation instanceof HttpGet)
                    {
                        // Exclude headers since they can contain sensitive information like access token.
                        content = httpOperation.toString();
                    } else
                    {
                        content = "Unsupported HTTP operation type.";
                    }
                } catch (Exception e) {
                    content = "Couldn't get contents of HttpRequestBase. Error: " + e.getMessage();
                }

                LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "RetryCount", i, "FunctionName", "HttpPoolExecutorService::execute", "ErrorMessage", ex.getMessage(), "Content", content, "StackTrace", Throwables.getStackTraceAsString(ex)));
                // With 5 attempts, failures 1 to 4 sleep httpRequestWaitTimeMilliSecs and try
                // again, and failure 5 is thrown to the caller.
                if (i == totalAttempts)
                {
                    throw ex;
                }
                // An interrupt during this pause throws InterruptedException out of execute, which
                // the public methods turn into null.
                Thread.sleep(this.httpRequestWaitTimeMilliSecs);
            }
            finally
            {
                // Runs on every path, including the early return, so each attempt's response is
                // closed.
                if (response != null)
                {
                    response.close();
                }
            }
        }
        return httpResponseMessage;
    }

    @Override
    public HttpResponseMessage executeGet(String url, Map<String, String> header)
    {
        HttpGet httpGet = new HttpGet(url);
        header.forEach((k,v) -> httpGet.setHeader(k,v));

        try
        {
            return execute(httpGet);
        }
        catch (Exception ex)
        {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName", "HttpPoolExecutorService::executeGet", "ErrorMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));

            return null;
        }
    }

    @Override
    public HttpResponseMessage executePost(String url, Map<String, String> header, String content, String contentType)
    {
        HttpPost httpPost = new HttpPost(url);
        header.forEach((k,v) -> httpPost.setHeader(k,v));

        StringEntity entity = new StringEntity(content, StandardCharsets.UTF_8);
        entity.setContentType(contentType);
        httpPost.setEntity(entity);

        try
        {
            return execute(httpPost);
        }
        catch (Exception ex)
        {
            LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "FunctionName", "HttpPoolExecutorService::executePost", "ErrorMessage", ex.getMessage(), "StackTrace", Throwables.getStackTraceAsString(ex)));

            return null;
        }
    }
}
