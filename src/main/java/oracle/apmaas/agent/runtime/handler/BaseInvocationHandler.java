package oracle.apmaas.agent.runtime.handler;

import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.ErrorContext;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;

/**
 * The agent runtime. Keeps per thread the flow context (the open observations, innermost first),
 * gives each observation an operation id, links an inbound observation to the caller named in the
 * propagation context set before it, makes the propagation context of each outbound call, and reports
 * every finished observation as one line on the runtime's logger.
 * The flow context is one per thread for the whole agent, whichever handler an action uses.
 */
public class BaseInvocationHandler implements InvocationHandler {

    public static final Logger REPORT_LOGGER = Trace.getLogger(Trace.FunctionalArea.RUNTIME);

    protected static final String CONTEXT_PREFIX = "apm2;";
    protected static final String CONTEXT_V1_PREFIX = "apm1;";
    protected static final String RESPONSE_CONTEXT_PREFIX = "apmr;";

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 12);
    private static final Set<String> DISCOVERED = ConcurrentHashMap.newKeySet();

    /** the state of the current thread */
    protected static class FlowState {
        final Deque<InvocationInfo> flow = new ConcurrentLinkedDeque<InvocationInfo>();
        volatile String context;
        volatile String contextV1;
        volatile PropagationInfo unserializedContext;
        /** a transport took one form of the context: the rest links no observation on this thread */
        boolean contextTaken;
        /** a flow context refreshed onto this thread, and the observation started next, which it lasts for */
        InvocationInfo lent;
        InvocationInfo lentTo;
        String responseContext;
        String downstreamResponseContext;
    }

    /** a call that ends on another thread clears its contexts only while the starting thread has not replaced them */
    private static final AtomicReferenceFieldUpdater<FlowState, String> CONTEXT =
        AtomicReferenceFieldUpdater.newUpdater(FlowState.class, String.class, "context");
    private static final AtomicReferenceFieldUpdater<FlowState, String> CONTEXT_V1 =
        AtomicReferenceFieldUpdater.newUpdater(FlowState.class, String.class, "contextV1");
    private static final AtomicReferenceFieldUpdater<FlowState, PropagationInfo> UNSERIALIZED_CONTEXT =
        AtomicReferenceFieldUpdater.newUpdater(FlowState.class, PropagationInfo.class, "unserializedContext");

    private static final ThreadLocal<FlowState> STATE = new ThreadLocal<FlowState>() {
        @Override
        protected FlowState initialValue() {
            return new FlowState();
        }
    };

    protected static FlowState state() {
        return STATE.get();
    }

    protected String newOperationId() {
        return Long.toHexString(NEXT_ID.incrementAndGet());
    }

    @Override
    public void handleInboundStart(InvocationInfo info) {
        FlowState s = state();
        String callerId = takeCallerId(s);
        if (info.flowState != null) {
            // started already as the outbound half of the same call: one observation
            s.flow.push(info);
            return;
        }
        if (callerId == null && !s.flow.isEmpty()) {
            // a wire call: the caller is the observation this one runs in
            callerId = idOf(s.flow.peek());
        }
        if (info.processingMode == null) {
            info.processingMode = ProcessingMode.Inbound;
        }
        info.operationId = newOperationId();
        info.propagationInfoRef = new PropagationInfo(callerId, idOf(info));
        start(info);
        begin(s, info);
        s.flow.push(info);
        s.responseContext = generateResponsePropagationContext(info);
    }

    @Override
    public void handleInboundEnd(InvocationInfo info) {
        FlowState s = finish(info);
        state().responseContext = generateResponsePropagationContext(info);
        if (s != null) {
            report(info);
        }
    }

    @Override
    public void handleOutboundStart(InvocationInfo info) {
        FlowState s = state();
        InvocationInfo caller = s.flow.peek();
        if (info.processingMode == null) {
            info.processingMode = ProcessingMode.Outbound;
        }
        info.operationId = newOperationId();
        info.inboundInvInfo = caller;
        info.propagationInfoRef = new PropagationInfo(caller != null ? idOf(caller) : null, null);
        start(info);
        begin(s, info);
        if (caller != null) {
            caller.hasUnfinishedOutboundCall = true;
        }
        if (info.processingMode != ProcessingMode.Wire) {
            String[] contexts = generatePropagationContexts(info);
            s.contextV1 = contexts[0];
            s.context = contexts[1];
            s.unserializedContext = new PropagationInfo(idOf(info), null);
            s.contextTaken = false;
        }
    }

    @Override
    public void handleOutboundEnd(InvocationInfo info) {
        // the contexts of the call are left on the thread that started it
        FlowState s = finish(info);
        if (s == null) {
            return;
        }
        if (info.inboundInvInfo != null) {
            info.inboundInvInfo.hasUnfinishedOutboundCall = false;
        }
        // contexts of this call that nobody took
        String[] contexts = generatePropagationContexts(info);
        String context = s.context;
        if (contexts[1].equals(context)) {
            CONTEXT.compareAndSet(s, context, null);
        }
        String contextV1 = s.contextV1;
        if (contexts[0].equals(contextV1)) {
            CONTEXT_V1.compareAndSet(s, contextV1, null);
        }
        PropagationInfo unserializedContext = s.unserializedContext;
        if (unserializedContext != null && idOf(info).equals(unserializedContext.callerId)) {
            UNSERIALIZED_CONTEXT.compareAndSet(s, unserializedContext, null);
        }
        FlowState current = state();
        String calleeId = parse(current.downstreamResponseContext, RESPONSE_CONTEXT_PREFIX);
        current.downstreamResponseContext = null;
        if (calleeId != null && info.propagationInfoRef instanceof PropagationInfo) {
            ((PropagationInfo) info.propagationInfoRef).calleeId = calleeId;
        }
        if (info.processingMode != ProcessingMode.Wire) {
            // the inbound half of a wire call reports it
            report(info);
        }
    }

    @Override
    public InvocationInfo readFlowContext(InvocationInfo info) {
        return state().flow.peek();
    }

    @Override
    public void refreshFlowContext(InvocationInfo info) {
        putOnTop(state(), info);
    }

    /** refreshes a flow context that lasts while the observation started next on this thread runs */
    protected void lendFlowContext(InvocationInfo info) {
        FlowState s = state();
        if (info != null && !s.flow.contains(info)) {
            s.lent = info;
            s.lentTo = null;
        }
        putOnTop(s, info);
    }

    private static void putOnTop(FlowState s, InvocationInfo info) {
        if (info != null) {
            s.flow.remove(info);
            s.flow.push(info);
        }
    }

    @Override
    public void writeFlowContext(InvocationInfo info) {
        refreshFlowContext(info);
    }

    @Override
    public void clearFlowContext(InvocationInfo info) {
        Deque<InvocationInfo> flow = state().flow;
        if (info == null) {
            flow.poll();
        } else {
            flow.remove(info);
        }
    }

    @Override
    public String getPropagationContext() {
        FlowState s = state();
        String context = s.context;
        s.context = null;
        s.contextTaken |= context != null;
        return context;
    }

    @Override
    public String getPropagationContextV1() {
        FlowState s = state();
        String context = s.contextV1;
        s.contextV1 = null;
        s.contextTaken |= context != null;
        return context;
    }

    @Override
    public PropagationInfo getUnserializedPropagationContext() {
        FlowState s = state();
        PropagationInfo context = s.unserializedContext;
        s.unserializedContext = null;
        s.contextTaken |= context != null;
        return context;
    }

    @Override
    public void setPropagationContext(String propagationContext) {
        FlowState s = state();
        s.context = propagationContext;
        s.contextTaken = false;
    }

    @Override
    public void setPropagationContext(PropagationInfo propagationInfo) {
        FlowState s = state();
        s.unserializedContext = propagationInfo;
        s.contextTaken = false;
    }

    @Override
    public void setPropagationContextV1(String propagationContext) {
        FlowState s = state();
        s.contextV1 = propagationContext;
        s.contextTaken = false;
    }

    @Override
    public String getResponsePropagationContext() {
        FlowState s = state();
        String context = s.responseContext;
        s.responseContext = null;
        return context;
    }

    @Override
    public void setResponsePropagationContext(String propagationContext) {
        state().downstreamResponseContext = propagationContext;
    }

    @Override
    public String generateResponsePropagationContext(InvocationInfo info) {
        return info != null && info.operationId != null ? RESPONSE_CONTEXT_PREFIX + info.operationId : null;
    }

    @Override
    public String[] generatePropagationContexts(InvocationInfo info) {
        return new String[] { CONTEXT_V1_PREFIX + info.operationId, CONTEXT_PREFIX + info.operationId };
    }

    @Override
    public String getCurrentOperationId(InvocationInfo info) {
        InvocationInfo current = info != null ? info : state().flow.peek();
        return current != null && current.operationId != null ? current.operationId.toString() : null;
    }

    @Override
    public boolean isEntryPointEnabled(EntryPoint entryPoint) {
        return GlobalDefinitions.getBoolean("oracle.apmaas.agent." + entryPoint.name().toLowerCase() + ".enabled", true);
    }

    @Override
    public boolean needsDiscovery(Object operationId) {
        return operationId != null && DISCOVERED.add(operationId.toString());
    }

    @Override
    public String formatUrlPath(String path, EntryPoint entryPoint) {
        if (path == null) {
            return null;
        }
        // drop the session id path parameter
        int session = path.toLowerCase().indexOf(";jsessionid=");
        String formatted = session >= 0 ? path.substring(0, session) : path;
        return formatted.isEmpty() ? "/" : formatted;
    }

    @Override
    public String getContainerVersion() {
        return GlobalDefinitions.getProperty("oracle.apmaas.agent.containerVersion");
    }

    @Override
    public boolean proceed(InvocationInfo info) {
        return true;
    }

    @Override
    public void updateOperationName(InvocationInfo info) {
        if (info.newOperationName != null) {
            info.operationName = info.newOperationName;
        }
    }

    /** the caller named by the context set on this thread before an inbound observation, taken once */
    private String takeCallerId(FlowState s) {
        String callerId = null;
        if (s.contextTaken) {
            // what is left of a context that a transport took
        } else if (s.contextV1 != null) {
            callerId = parse(s.contextV1, CONTEXT_V1_PREFIX);
        } else if (s.context != null) {
            callerId = parse(s.context, CONTEXT_PREFIX);
        } else if (s.unserializedContext != null) {
            callerId = s.unserializedContext.callerId;
        }
        s.context = null;
        s.contextV1 = null;
        s.unserializedContext = null;
        s.contextTaken = false;
        return callerId;
    }

    private static String parse(String context, String prefix) {
        if (context == null) {
            return null;
        }
        if (!context.startsWith(prefix) || context.length() == prefix.length()) {
            REPORT_LOGGER.log(Level.FINE, "Ignoring malformed propagation context " + context);
            return null;
        }
        return context.substring(prefix.length());
    }

    private static String idOf(InvocationInfo info) {
        return info.operationId != null ? info.operationId.toString() : null;
    }

    /** the observation runs from this thread, and lasts any flow context refreshed for it */
    private static void begin(FlowState s, InvocationInfo info) {
        info.flowState = s;
        if (s.lent != null && s.lentTo == null) {
            s.lentTo = info;
        }
    }

    /** the thread the observation ran from, which it leaves; null when it never started or ended already */
    private static FlowState finish(InvocationInfo info) {
        FlowState s = info != null ? (FlowState) info.flowState : null;
        if (s != null) {
            info.flowState = null;
            s.flow.remove(info);
            if (s.lentTo == info) {
                s.flow.remove(s.lent);
                s.lent = null;
                s.lentTo = null;
            }
        }
        return s;
    }

    private static void start(InvocationInfo info) {
        if (info.startTime == 0) {
            info.startTime = System.currentTimeMillis();
        }
    }

    /** one line for a finished observation */
    protected void report(InvocationInfo info) {
        long start = info.startTimeOverride != 0 ? info.startTimeOverride : info.startTime;
        long end = info.endTimeOverride != 0 ? info.endTimeOverride : System.currentTimeMillis();
        PropagationInfo link = info.propagationInfoRef instanceof PropagationInfo ? (PropagationInfo) info.propagationInfoRef : null;
        StringBuilder sb = new StringBuilder("observation");
        sb.append(" mode=").append(info.processingMode);
        sb.append(" genre=").append(info.operationGenre);
        sb.append(" operation=").append(info.newOperationName != null ? info.newOperationName : info.operationName);
        sb.append(" deployment=").append(info.deploymentName);
        sb.append(" file=").append(info.deploymentFileName);
        sb.append(" info=").append(info.additionalDeploymentInfo);
        if (info.targetHost != null || info.targetPort != null) {
            sb.append(" target=").append(info.targetHost).append(':').append(info.targetPort);
        }
        sb.append(" id=").append(info.operationId);
        sb.append(" caller=").append(link != null && link.callerId != null ? link.callerId : "-");
        if (link != null && link.calleeId != null && info.processingMode == ProcessingMode.Outbound) {
            sb.append(" callee=").append(link.calleeId);
        }
        if (info.isAsynchronousCall) {
            sb.append(" async=true");
        }
        sb.append(" duration=").append(Math.max(0, end - start)).append("ms");
        ErrorContext fault = info.getErrorContext();
        if (fault != null) {
            sb.append(" fault=").append(fault);
        }
        REPORT_LOGGER.info(sb.toString());
    }
}
