/*
 * Stand-in for Jersey 1's AbstractSubResourceLocator: a method that returns the resource serving the rest of the path.
 */
package com.sun.jersey.api.model;

import java.lang.reflect.Method;

public class AbstractSubResourceLocator extends AbstractMethod {
    public AbstractSubResourceLocator(AbstractResource resource, Method method) {
        super(resource, method);
    }
}
