/*
 * Stand-in for the split-join engine's reference of a process: its key, the flow path "project/folder/name".
 */
package com.bea.bpel;

public class ProcessReference {
    private final String key;

    public ProcessReference(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
