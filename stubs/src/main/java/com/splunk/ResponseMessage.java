// Stand-in for the host SDK's ResponseMessage: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.io.InputStream;

/** An HTTP response: status and body stream. */
public class ResponseMessage {
    private final int status;
    private final InputStream content;

    public ResponseMessage(int status, InputStream content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() { return status; }

    public InputStream getContent() { return content; }
}
