/*
 * Stand-in for Service Bus's options of a message going through a proxy service's router: properties of
 * this router run, and the opaque data that came with the message from its transport.
 */
package com.bea.wli.sb.pipeline;

import java.util.HashMap;
import java.util.Map;

public class RouterOptions {
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private Map opaqueData;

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
}
