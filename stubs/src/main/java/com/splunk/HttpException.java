// Stand-in for the host SDK's HttpException: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

/** Thrown for a response status of 400 or more; the message carries the response body. */
public class HttpException extends RuntimeException {
    private final int status;

    public HttpException(int status, String body) {
        super("HTTP " + status + " -- " + body);
        this.status = status;
    }

    public int getStatus() { return status; }
}
