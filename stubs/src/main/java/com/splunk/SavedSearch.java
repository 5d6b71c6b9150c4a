// Stand-in for the host SDK's SavedSearch: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.util.Map;

/** A saved search as read when it was fetched. */
public class SavedSearch {
    private final Service service;
    private final String path;
    private final Map<String, Object> content;

    SavedSearch(Service service, String path, Map<String, Object> content) {
        this.service = service;
        this.path = path;
        this.content = content;
    }

    public boolean isDisabled() {
        return Service.bool(content.get("disabled"));
    }

    public void disable() {
        service.post(path + "/disable", null);
        content.put("disabled", true);
    }
}
