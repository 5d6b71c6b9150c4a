package com.splunk.itsi.utils;

import java.io.InputStream;

/**
 * Status and content of a response returned by an {@link HttpExecutorService}.
 */
public class HttpResponseMessage {
    private final int status;
    private final InputStream content;

    public HttpResponseMessage(int status, InputStream content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() { return this.status; }
}
