/*
 * Stand-in for Jersey 1's AbstractMethod: a Java method of a resource class in the resource model.
 */
package com.sun.jersey.api.model;

import java.lang.reflect.Method;

public abstract class AbstractMethod {
    private final AbstractResource resource;
    private final Method method;

    protected AbstractMethod(AbstractResource resource, Method method) {
        this.resource = resource;
        this.method = method;
    }

    public AbstractResource getResource() {
        return resource;
    }

    public Method getMethod() {
        return method;
    }
}
