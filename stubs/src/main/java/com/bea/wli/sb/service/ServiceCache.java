/*
 * Stand-in for Service Bus's cache of the deployed services, by reference.
 */
package com.bea.wli.sb.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bea.wli.config.Ref;

public class ServiceCache {
    private static final ServiceCache INSTANCE = new ServiceCache();
    private final Map<Ref, Service> services = new ConcurrentHashMap<Ref, Service>();

    public static ServiceCache getInstance() {
        return INSTANCE;
    }

    public Service get(Ref ref) {
        return ref == null ? null : services.get(ref);
    }

    public void put(Ref ref, Service service) {
        services.put(ref, service);
    }
}
