/*
 * Stand-in for Jersey 1's ContainerRequest: the HTTP request a Jersey application serves, with its headers.
 */
package com.sun.jersey.spi.container;

import java.util.Map;
import java.util.TreeMap;

public class ContainerRequest {
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public ContainerRequest(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    /** the header's value, or null */
    public String getHeaderValue(String name) {
        return headers.get(name);
    }
}
