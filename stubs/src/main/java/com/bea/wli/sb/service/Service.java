/*
 * Stand-in for a Service Bus service as deployed: proxy or business service, and the id of the
 * transport provider its endpoint uses (http, sb, jca, local, flow, jms, ...).
 */
package com.bea.wli.sb.service;

public class Service {
    private final boolean proxy;
    private final String providerId;

    public Service(boolean proxy, String providerId) {
        this.proxy = proxy;
        this.providerId = providerId;
    }

    public boolean isProxy() {
        return proxy;
    }

    public String getProviderId() {
        return providerId;
    }
}
