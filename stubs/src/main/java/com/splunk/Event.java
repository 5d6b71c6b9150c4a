// Stand-in for the host SDK's Event: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.util.HashMap;

/** One search result row: field name to value (multi-values joined with ","). */
public class Event extends HashMap<String, String> {
}
