// Stand-in for the host SDK's Args: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** A map of request arguments, with the URL encoders the callers use. */
public class Args extends HashMap<String, Object> {

    /** URL-encodes one value (UTF-8, spaces as '+'). */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Builds k=v&amp;k=v from the map; values are URL-encoded, a collection repeats its key, nulls are left out. */
    public static String encode(Map<String, ?> args) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : args.entrySet()) {
            Object v = e.getValue();
            Iterable<?> values = v instanceof Collection ? (Collection<?>) v
                    : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : java.util.Collections.singletonList(v);
            for (Object one : values) {
                if (one == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(e.getKey())).append('=').append(encode(one.toString()));
            }
        }
        return sb.toString();
    }
}
