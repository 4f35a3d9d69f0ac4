/*
 * Stand-in for BPEL's (Collaxa cube engine) context of a running process instance: its environment
 * of named values (e.g. the properties and normalized message of the call being delivered).
 */
package com.collaxa.cube.engine;

public interface ICubeContext {
    Object getFromEnvironment(String key);
}
