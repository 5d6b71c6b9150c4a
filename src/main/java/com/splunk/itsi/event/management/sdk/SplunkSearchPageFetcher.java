/*
 * Adapts a Splunk search job to the PageFetcher contract by reading one slice of its results per
 * call as a raw stream.
 */
package com.splunk.itsi.event.management.sdk;

import com.splunk.Job;
import com.splunk.itsi.commons.pagination.PageFetcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SplunkSearchPageFetcher implements PageFetcher<InputStream> {
    private final Job job;
    private final Map<String, Object> jobResultsArgs;

    public SplunkSearchPageFetcher(Job job, Map<String, Object> jobResultsArgs) {
        this.job = job;
        if(jobResultsArgs != null) {
            this.jobResultsArgs = jobResultsArgs;
        } else {
            this.jobResultsArgs = new HashMap<>();
        }
    }

    @Override
    public InputStream getPage(int offset, int pageSize) {
        // Overwrites count and offset in the stored args map, which is the caller's own map when
        // one was given. Offset 200 with pageSize 100 asks for results 200 through 299.
        jobResultsArgs.put("count", pageSize);
        jobResultsArgs.put("offset", offset);
        return job.getResults(jobResultsArgs);
    }
}
