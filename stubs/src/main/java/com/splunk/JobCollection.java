// Stand-in for the host SDK's JobCollection: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.util.HashMap;
import java.util.Map;

/** The search jobs of a service (&lt;ns&gt;/search/jobs). */
public class JobCollection {
    private final Service service;

    JobCollection(Service service) {
        this.service = service;
    }

    /** Starts a search job with the given arguments (exec_mode, earliest_time, ...). */
    public Job create(String query, Map<String, String> args) {
        Map<String, Object> form = new HashMap<>();
        if (args != null) {
            form.putAll(args);
        }
        form.put("search", query);
        form.put("output_mode", "json");
        Object sid = Service.json(service.post("search/jobs", form)).get("sid");
        return new Job(service, sid.toString());
    }
}
