package oracle.apmaas.agent.instrumentation.handlers;

/**
 * How an observation relates to the server: a call entering it, a call leaving it, or a call
 * between two parts of it (wire).
 */
public enum ProcessingMode {
    Inbound, Outbound, Wire
}
