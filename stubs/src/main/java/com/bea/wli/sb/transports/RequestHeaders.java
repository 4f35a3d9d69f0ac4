/*
 * Stand-in for Service Bus's transport request headers: named header values (names case-insensitive).
 */
package com.bea.wli.sb.transports;

import java.util.Map;
import java.util.TreeMap;

public class RequestHeaders {
    private final Map<String, Object> headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    public Object getHeader(String name) {
        return headers.get(name);
    }

    public void setHeader(String name, Object value) {
        headers.put(name, value);
    }

    public void deleteHeader(String name) {
        headers.remove(name);
    }

    public Map<String, Object> toMap() {
        return new TreeMap<String, Object>(headers);
    }
}
