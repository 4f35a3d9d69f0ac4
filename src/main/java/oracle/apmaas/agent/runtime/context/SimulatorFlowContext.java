package oracle.apmaas.agent.runtime.context;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;

/**
 * The simulator's flow context: per thread, the server being simulated and the stack of open invocations;
 * as a simulated request's context object, the propagation context carried from the calling server to the
 * called one, serialized or not.
 */
public class SimulatorFlowContext {

    private static final ThreadLocal<SimulatorFlowContext> CONTEXT = new ThreadLocal<SimulatorFlowContext>() {
        @Override
        protected SimulatorFlowContext initialValue() {
            return new SimulatorFlowContext();
        }
    };

    public ISimulatedServer m_server;

    private final Deque<InvocationInfo> invocations = new ArrayDeque<InvocationInfo>();
    private String propagationContext;
    private PropagationInfo unserializedPropagationContext;

    /** the current thread's context */
    public static SimulatorFlowContext getContext() {
        return CONTEXT.get();
    }

    public void pushInvocationContext(InvocationInfo info) {
        invocations.push(info);
    }

    public InvocationInfo popInvocationContext() {
        return invocations.poll();
    }

    public InvocationInfo peekInvocationContext() {
        return invocations.peek();
    }

    public void writePropagationContext(String context) {
        propagationContext = context;
        unserializedPropagationContext = null;
    }

    public String readPropagationContext() {
        return propagationContext;
    }

    public void writeUnserializedPropagationContext(PropagationInfo context) {
        unserializedPropagationContext = context;
        propagationContext = null;
    }

    public PropagationInfo readUnserializedPropagationContext() {
        return unserializedPropagationContext;
    }

    public boolean hasUnserializedContext() {
        return unserializedPropagationContext != null;
    }
}
