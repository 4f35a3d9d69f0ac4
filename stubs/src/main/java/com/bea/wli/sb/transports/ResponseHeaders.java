/*
 * Stand-in for Service Bus's transport response headers: named header values (names case-insensitive).
 */
package com.bea.wli.sb.transports;

import java.util.Map;
import java.util.TreeMap;

public class ResponseHeaders {
    private final Map<String, Object> headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    public Object getHeader(String name) {
        return headers.get(name);
    }

    public void setHeader(String name, Object value) {
        headers.put(name, value);
    }
}
