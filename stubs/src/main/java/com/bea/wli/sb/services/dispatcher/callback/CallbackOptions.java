/*
 * Stand-in for Service Bus 12c's options of a response callback: named values.
 */
package com.bea.wli.sb.services.dispatcher.callback;

import java.util.HashMap;
import java.util.Map;

public class CallbackOptions {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Object remove(String name) {
        return values.remove(name);
    }
}
