package com.pelnenix.bearing.net.httpclient;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A response's headers, their names matched without regard to case.
 */
public class HttpHeaders extends TreeMap<String, List<String>> {

    public HttpHeaders(Map<String, List<String>> fields) {
        // CASE_INSENSITIVE_ORDER lets get("content-type") find "Content-Type". Names that differ
        // only in case keep the last value put.
        super(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // The status line comes under a null name.
            if (field.getKey() != null) {
                put(field.getKey(), field.getValue());
            }
        }
    }
}
