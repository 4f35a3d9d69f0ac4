/*
 * Stand-in for Jersey 1's client ClientRequest: an outgoing request with its method, URI, headers and properties.
 */
package com.sun.jersey.api.client;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class ClientRequest {
    private final URI uri;
    private final String method;
    private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public ClientRequest(URI uri, String method) {
        this.uri = uri;
        this.method = method;
    }

    public URI getURI() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public MultivaluedMap<String, Object> getHeaders() {
        return headers;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
