// Stand-in for the host SDK's Job: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.io.InputStream;
import java.util.Map;

/**
 * A search job. isDone() re-reads &lt;ns&gt;/search/jobs/&lt;sid&gt;; the other getters use the
 * last content read (reading it once if never read).
 */
public class Job {
    private final Service service;
    private final String sid;
    private Map<String, Object> content;

    Job(Service service, String sid) {
        this.service = service;
        this.sid = sid;
    }

    void refresh() {
        content = service.entryContent("search/jobs/" + Args.encode(sid));
    }

    private Map<String, Object> content() {
        if (content == null) {
            refresh();
        }
        return content;
    }

    private double number(String key) {
        Object value = content().get(key);
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

    public String getSid() { return sid; }

    public boolean isDone() {
        refresh();
        return Service.bool(content.get("isDone"));
    }

    public boolean isFailed() { return Service.bool(content().get("isFailed")); }

    public int getResultCount() { return (int) number("resultCount"); }

    public int getEventCount() { return (int) number("eventCount"); }

    public int getTtl() { return (int) number("ttl"); }

    public float getRunDuration() { return (float) number("runDuration"); }

    /** A content value; a map value (e.g. "messages") comes as a Record, and "messages" is never null. */
    @SuppressWarnings("unchecked")
    public Object get(String key) {
        Object value = content().get(key);
        if (value instanceof Map || "messages".equals(key)) {
            Record record = new Record();
            if (value instanceof Map) {
                record.putAll((Map<String, Object>) value);
            }
            return record;
        }
        return value;
    }

    /** The results page (args such as count, offset, output_mode; XML when output_mode is not given). */
    public InputStream getResults(Map<String, Object> args) {
        return service.get("search/jobs/" + Args.encode(sid) + "/results", args).getContent();
    }
}
