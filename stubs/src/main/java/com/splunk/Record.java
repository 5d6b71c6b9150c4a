// Stand-in for the host SDK's Record: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.util.HashMap;

/** A map read from a server entry, e.g. a job's messages (type to list of texts). */
public class Record extends HashMap<String, Object> {
}
