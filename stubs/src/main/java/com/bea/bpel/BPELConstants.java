/*
 * Stand-in for the split-join (BPEL) engine's constants: the name of the system fault of a timed out request.
 */
package com.bea.bpel;

public interface BPELConstants {
    String SYSTEM_REQUEST_TIMEOUT = "requestTimeout";
}
