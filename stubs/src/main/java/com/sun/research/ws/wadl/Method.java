/*
 * Stand-in for the WADL model's method element (Jersey 1's com.sun.research.ws.wadl): the HTTP method name.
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
