package oracle.apmaas.agent.instrumentation.handlers;

/**
 * The trace context passed between observations: the caller's operation id and the callee's.
 */
public class PropagationInfo {
    public String callerId;
    public String calleeId;

    public PropagationInfo(String callerId, String calleeId) {
        this.callerId = callerId;
        this.calleeId = calleeId;
    }
}
