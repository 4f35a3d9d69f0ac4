/*
 * Stand-in for a fault of a split-join process: its name and description.
 */
package com.bea.bpel.state.messaging;

public class Fault {
    private final String name;
    private final String description;

    public Fault(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
