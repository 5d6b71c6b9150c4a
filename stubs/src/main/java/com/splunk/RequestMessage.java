// Stand-in for the host SDK's RequestMessage: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP request: method, headers (sent as given) and an optional body. */
public class RequestMessage {
    private final String method;
    private final Map<String, String> header = new LinkedHashMap<>();
    private String content;

    public RequestMessage(String method) {
        this.method = method;
    }

    public String getMethod() { return method; }

    public Map<String, String> getHeader() { return header; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }
}
