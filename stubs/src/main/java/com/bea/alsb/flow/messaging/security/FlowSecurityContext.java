/*
 * Stand-in for the security context of a split-join run: it carries the opaque options handed to the flow.
 */
package com.bea.alsb.flow.messaging.security;

import java.util.HashMap;
import java.util.Map;

import com.bea.bpel.security.SecurityContext;

public class FlowSecurityContext implements SecurityContext {
    private final Map opaqueOptions = new HashMap();

    public Map getOpaqueOptions() {
        return opaqueOptions;
    }
}
