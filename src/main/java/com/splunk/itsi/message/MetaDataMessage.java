/*
 * Message carrying connection details in a map under the keys splunkduri, session_key, app and
 * username, filled once in the constructor; getData returns that same map rather than a copy.
 */
package com.splunk.itsi.message;

import java.util.HashMap;
import java.util.Map;

public class MetaDataMessage extends AbstractMessage<Map<String, String>> {
    private final Map<String, String> metaData = new HashMap<>(4);

    public MetaDataMessage(String splunkduri,
                           String sessionKey,
                           String app,
                           String username) {
        metaData.put("splunkduri", splunkduri);
        metaData.put("session_key", sessionKey);
        metaData.put("app", app);
        metaData.put("username", username);
    }

    @Override
    public Map<String, String> getData() {
        return metaData;
    }
}
