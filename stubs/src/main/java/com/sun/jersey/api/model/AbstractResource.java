/*
 * Stand-in for Jersey 1's AbstractResource: the model of a resource class.
 */
package com.sun.jersey.api.model;

public class AbstractResource {
    private final Class<?> resourceClass;

    public AbstractResource(Class<?> resourceClass) {
        this.resourceClass = resourceClass;
    }

    public Class<?> getResourceClass() {
        return resourceClass;
    }
}
