/*
 * Stand-in for Jersey 1's AbstractResourceMethod: a resource method (one that serves an HTTP method).
 */
package com.sun.jersey.api.model;

import java.lang.reflect.Method;

public class AbstractResourceMethod extends AbstractMethod {
    public AbstractResourceMethod(AbstractResource resource, Method method) {
        super(resource, method);
    }
}
