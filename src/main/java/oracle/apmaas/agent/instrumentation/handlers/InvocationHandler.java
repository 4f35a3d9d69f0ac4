package oracle.apmaas.agent.instrumentation.handlers;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;

/**
 * The agent runtime as the actions see it: observations start and end here, the flow context of
 * the current thread is kept here, and the propagation contexts passed between servers are made and
 * read here.
 */
public interface InvocationHandler {

    void handleInboundStart(InvocationInfo info);

    void handleInboundEnd(InvocationInfo info);

    void handleOutboundStart(InvocationInfo info);

    void handleOutboundEnd(InvocationInfo info);

    /** the live observation the current thread runs in, or null */
    InvocationInfo readFlowContext(InvocationInfo info);

    /** makes the given observation the current thread's flow context again */
    void refreshFlowContext(InvocationInfo info);

    void writeFlowContext(InvocationInfo info);

    /** clears the given observation (or the innermost one for null) from the flow context */
    void clearFlowContext(InvocationInfo info);

    /** the context to put on the outgoing call just started, or one set before on this thread; handed out once */
    String getPropagationContext();

    String getPropagationContextV1();

    PropagationInfo getUnserializedPropagationContext();

    /** the caller's context, taken by the next inbound observation */
    void setPropagationContext(String propagationContext);

    void setPropagationContext(PropagationInfo propagationInfo);

    void setPropagationContextV1(String propagationContext);

    /** the context to put on the response of the inbound observation just ended; handed out once */
    String getResponsePropagationContext();

    /** the context the called server put on its response, taken by the next outbound end */
    void setResponsePropagationContext(String propagationContext);

    /** the response context of an inbound observation still running */
    String generateResponsePropagationContext(InvocationInfo info);

    /** the contexts of an outbound observation: [0] the V1 form, [1] the new form */
    String[] generatePropagationContexts(InvocationInfo info);

    String getCurrentOperationId(InvocationInfo info);

    boolean isEntryPointEnabled(EntryPoint entryPoint);

    /** true the first time an operation is seen */
    boolean needsDiscovery(Object operationId);

    String formatUrlPath(String path, EntryPoint entryPoint);

    String getContainerVersion();

    /** whether a server-side observation is to be made */
    boolean proceed(InvocationInfo info);

    void updateOperationName(InvocationInfo info);
}
