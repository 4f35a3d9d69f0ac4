/*
 * Stand-in for Service Bus 12c's options of a dispatched message: the target URI and named options.
 */
package com.bea.wli.sb.services.dispatcher;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class DispatchOptions {
    private final Map options = new HashMap();
    private URI uri;

    public Map getOptions() {
        return options;
    }

    public URI getURI() {
        return uri;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }
}
