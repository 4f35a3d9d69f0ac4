/*
 * Stand-in for Service Bus's options of one transport send or receive: the target URI, the operation,
 * the mode, properties of this send, and the opaque data passed on with the message.
 */
package com.bea.wli.sb.transports;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class TransportOptions {
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private Map opaqueData;
    private Object mode;
    private String operationName;
    private URI uri;

    public Object get(String name) {
        return properties.get(name);
    }

    public void put(String name, Object value) {
        properties.put(name, value);
    }

    public Object remove(String name) {
        return properties.remove(name);
    }

    public Map getOpaqueData() {
        return opaqueData;
    }

    public void setOpaqueData(Map opaqueData) {
        this.opaqueData = opaqueData;
    }

    public Object getMode() {
        return mode;
    }

    public void setMode(Object mode) {
        this.mode = mode;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public URI getURI() {
        return uri;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }
}
