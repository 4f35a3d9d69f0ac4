/*
 * Stand-in for the WADL model's Method (Jersey 1): an HTTP method of a resource in a WADL document.
 */
package com.sun.research.ws.wadl;

public class Method {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
