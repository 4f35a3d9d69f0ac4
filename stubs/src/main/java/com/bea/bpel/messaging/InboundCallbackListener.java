/*
 * Stand-in for the split-join engine's listener of the reply of a process (kinds of it keep their options,
 * context and delegate in fields).
 */
package com.bea.bpel.messaging;

public interface InboundCallbackListener {
}
