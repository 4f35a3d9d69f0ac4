/*
 * Stand-in for Jersey 1's client ClientResponse: the status and headers of a received response.
 */
package com.sun.jersey.api.client;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class ClientResponse {
    private final int status;
    private final MultivaluedMap<String, String> headers = new MultivaluedHashMap<String, String>();

    public ClientResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public MultivaluedMap<String, String> getHeaders() {
        return headers;
    }
}
