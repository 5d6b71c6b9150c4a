// Stand-in for the host SDK's Service: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to the host server's REST API. A path starting with "/" is used as is; a relative
 * one becomes /servicesNS/&lt;owner&gt;/&lt;app&gt;/&lt;path&gt; (owner "nobody" when not set) when an
 * app is set, else /services/&lt;path&gt;.
 */
public class Service extends HttpService {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String app;
    private final String owner;
    private final String username;
    private final String password;

    /** Keys: app, host, owner, port, scheme, token, username, password (all optional). */
    public Service(Map<String, Object> args) {
        super((String) args.get("host"), args.get("port") == null ? 8089 : Integer.parseInt(args.get("port").toString()),
                (String) args.get("scheme"));
        this.app = (String) args.get("app");
        this.owner = (String) args.get("owner");
        this.username = (String) args.get("username");
        this.password = (String) args.get("password");
        this.token = (String) args.get("token");
    }

    public Service(ServiceArgs args) {
        this((Map<String, Object>) args);
    }

    public Service(String host, int port, String scheme) {
        super(host, port, scheme);
        this.app = null;
        this.owner = null;
        this.username = null;
        this.password = null;
    }

    public String getApp() { return app; }

    public String getUsername() { return username; }

    /** The absolute path for a path, in the namespace given (keys app, owner) or this service's. */
    public String fullpath(String path, Args namespace) {
        if (path.startsWith("/")) {
            return path;
        }
        String nsApp = namespace != null && namespace.get("app") != null ? (String) namespace.get("app") : app;
        String nsOwner = namespace != null && namespace.get("owner") != null ? (String) namespace.get("owner") : owner;
        if (nsApp == null) {
            return "/services/" + path;
        }
        return "/servicesNS/" + (nsOwner == null ? "nobody" : nsOwner) + "/" + nsApp + "/" + path;
    }

    /** The URL of a path after namespace resolution; send() goes through here too. */
    @Override
    public URL getUrl(String path) {
        return super.getUrl(fullpath(path, null));
    }

    /** Logs in with the username and password and keeps "Splunk &lt;sessionKey&gt;" as token. */
    public Service login() {
        Map<String, Object> form = new HashMap<>();
        form.put("username", username);
        form.put("password", password);
        form.put("output_mode", "json");
        this.token = "Splunk " + json(post("/services/auth/login", form)).get("sessionKey");
        return this;
    }

    public JobCollection getJobs() {
        return new JobCollection(this);
    }

    /** The job with that sid, or null for a null sid or a job the server does not know. */
    public Job getJob(String sid) {
        if (sid == null) {
            return null;
        }
        Job job = new Job(this, sid);
        try {
            job.refresh();
        } catch (HttpException e) {
            if (e.getStatus() == 404) {
                return null;
            }
            throw e;
        }
        return job;
    }

    public SavedSearchCollection getSavedSearches() {
        return new SavedSearchCollection(this);
    }

    /** Reads a JSON object body. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> json(ResponseMessage response) {
        try (InputStream in = response.getContent()) {
            Map<String, Object> body = MAPPER.readValue(in, Map.class);
            return body == null ? new HashMap<>() : body;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** GET path?output_mode=json and return entry[0].content (empty when missing). */
    @SuppressWarnings("unchecked")
    Map<String, Object> entryContent(String path) {
        Object entries = json(get(path, Map.of("output_mode", "json"))).get("entry");
        if (entries instanceof List && !((List<?>) entries).isEmpty()) {
            Object content = ((Map<String, Object>) ((List<?>) entries).get(0)).get("content");
            if (content instanceof Map) {
                return (Map<String, Object>) content;
            }
        }
        return new HashMap<>();
    }

    /** true for true, "1", "true" (any case); false otherwise. */
    static boolean bool(Object value) {
        return value != null && (value.equals(Boolean.TRUE) || value.toString().equals("1") || value.toString().equalsIgnoreCase("true"));
    }
}
