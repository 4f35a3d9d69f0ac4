/*
 * Stand-in for Service Bus's split-join (flow) transport helper: the reference of the flow at an address
 * "project/folder/name".
 */
package com.bea.alsb.flow.transport;

import com.bea.wli.config.Ref;

public class FlowUtil {
    public static Ref makeFlowRef(String address) {
        String path = address.startsWith("flow:") ? address.substring("flow:".length()) : address;
        return Ref.makeRef("FLOW", Ref.getNames(path));
    }
}
