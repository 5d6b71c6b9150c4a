// Stand-in for the host SDK's HttpService: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Plain HTTP(S) client for one host (HttpURLConnection). The TLS settings are process-wide, as the
 * callers expect: certificate validation (on by default) and the SSLContext protocol.
 */
public class HttpService {
    private static volatile boolean validateCertificates = true;
    private static volatile SSLSecurityProtocol sslSecurityProtocol;
    private static volatile SSLSocketFactory sslSocketFactory;
    /** Extra host names that pass the https host name check (see addClusterMasterURIsToHosts). */
    private static final Set<String> extraValidHosts = ConcurrentHashMap.newKeySet();

    protected String host = "localhost";
    protected int port = 8089;
    protected String scheme = "https";
    /** Sent as is in the Authorization header, unless the request sets one. */
    protected String token;

    public HttpService(String host, int port, String scheme) {
        if (host != null) this.host = host;
        this.port = port;
        if (scheme != null) this.scheme = scheme;
    }

    public static void setValidateCertificates(boolean validate) {
        validateCertificates = validate;
        sslSocketFactory = null;
    }

    public static void setSslSecurityProtocol(SSLSecurityProtocol protocol) {
        sslSecurityProtocol = protocol;
        sslSocketFactory = null;
    }

    /**
     * Reads /services/cluster/config and lets the host of every master_uri there pass the https
     * host name check even when its certificate names another host. Nothing changes over http.
     */
    @SuppressWarnings("unchecked")
    public static void addClusterMasterURIsToHosts(Service service) {
        Map<String, Object> body = Service.json(service.get("/services/cluster/config", Map.of("output_mode", "json")));
        for (Object entry : (Iterable<Object>) body.getOrDefault("entry", java.util.List.of())) {
            Object content = ((Map<String, Object>) entry).get("content");
            Object uris = content instanceof Map ? ((Map<String, Object>) content).get("master_uri") : null;
            if (uris == null) continue;
            for (String uri : uris.toString().split(",")) {
                try {
                    extraValidHosts.add(new URL(uri.trim()).getHost());
                } catch (MalformedURLException e) {
                    // not a URL (e.g. "?" when clustering is off): nothing to add
                }
            }
        }
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    public String getScheme() { return scheme; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    /** The URL of a path on this host (the path may carry a query string). */
    public URL getUrl(String path) {
        try {
            return new URL(scheme, host, port, path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ResponseMessage get(String path) {
        return get(path, null);
    }

    /** GET with the arguments as query string. */
    public ResponseMessage get(String path, Map<String, Object> args) {
        if (args != null && !args.isEmpty()) {
            path += (path.contains("?") ? "&" : "?") + Args.encode(args);
        }
        return send(path, new RequestMessage("GET"));
    }

    /** POST with the arguments as form body. */
    public ResponseMessage post(String path, Map<String, Object> args) {
        RequestMessage request = new RequestMessage("POST");
        request.setContent(args == null ? "" : Args.encode(args));
        return send(path, request);
    }

    /** Sends the request; a status of 400 or more throws HttpException, I/O failures UncheckedIOException. */
    public ResponseMessage send(String path, RequestMessage request) {
        try {
            HttpURLConnection conn = (HttpURLConnection) getUrl(path).openConnection();
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                https.setSSLSocketFactory(sslSocketFactory());
                https.setHostnameVerifier((h, session) -> !validateCertificates || extraValidHosts.contains(h));
            }
            conn.setRequestMethod(request.getMethod());
            request.getHeader().forEach(conn::setRequestProperty);
            if (token != null && !request.getHeader().containsKey("Authorization")) {
                conn.setRequestProperty("Authorization", token);
            }
            String content = request.getContent();
            if (content != null || "POST".equals(request.getMethod())) {
                byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
                if (!request.getHeader().containsKey("Content-Type")) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                InputStream err = conn.getErrorStream();
                String body = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
                throw new HttpException(status, body);
            }
            return new ResponseMessage(status, conn.getInputStream());
        } catch (IOException e) {
            throw new UncheckedIOException(request.getMethod() + " " + getUrl(path) + ": " + e.getMessage(), e);
        }
    }

    private static SSLSocketFactory sslSocketFactory() {
        SSLSocketFactory factory = sslSocketFactory;
        if (factory != null) {
            return factory;
        }
        try {
            SSLContext context = SSLContext.getInstance(sslSecurityProtocol == null ? "TLS" : sslSecurityProtocol.toString());
            TrustManager[] trustAll = {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }};
            context.init(null, validateCertificates ? null : trustAll, null);
            factory = context.getSocketFactory();
            sslSocketFactory = factory;
            return factory;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
