package com.splunk.itsi.utils;

import java.util.Map;

/**
 * Executes HTTP requests with the given headers.
 */
public interface HttpExecutorService {
    HttpResponseMessage executeGet(String url, Map<String, String> header);

    HttpResponseMessage executePost(String url, Map<String, String> header, String content, String contentType);
}
