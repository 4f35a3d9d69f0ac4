package oracle.apmaas.agent.instrumentation.actions;

/**
 * Per-call state that the instrumentor keeps from an action's preProcess to its postProcess.
 */
public class APMActionState {
    /** what the action carries from preProcess to postProcess */
    public Object context;
    /** the call's arguments */
    public Object[] args;
}
