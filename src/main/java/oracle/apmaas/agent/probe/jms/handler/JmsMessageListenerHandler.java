package oracle.apmaas.agent.probe.jms.handler;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jms.system.HandlerUtils;
import oracle.apmaas.agent.probe.jms.system.JmsMessageListenerHandlerUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * Runtime of the JMS message listeners. A delivered message is observed as asynchronous hops, each
 * made of an outbound and then an inbound observation of the same info: the sender's wait outbound,
 * the wait inbound, the listener outbound and the listener inbound. The sender's flow context is
 * rebuilt from the propagation context the message carries and made current for the delivery.
 */
public class JmsMessageListenerHandler extends BaseInvocationHandler implements HandlerUtils,
    JmsMessageListenerHandlerUtils {

    /** the two forms of the propagation context, [0] legacy and [1] new, for an empty id */
    private final String[] contextPrefixes;

    public JmsMessageListenerHandler() {
        InvocationInfo empty = new InvocationInfo();
        empty.operationId = "";
        contextPrefixes = generatePropagationContexts(empty);
    }

    @Override
    public String getDeploymentType() {
        return "listener";
    }

    @Override
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
        return buildFlowContext(propagationContext, contextPrefixes[1]);
    }

    @Override
    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
        return buildFlowContext(propagationContext, contextPrefixes[0]);
    }

    private static InvocationInfo buildFlowContext(String propagationContext, String prefix) {
        if (propagationContext == null || !propagationContext.startsWith(prefix)
            || propagationContext.length() == prefix.length()) {
            return null;
        }
        InvocationInfo sender = new InvocationInfo(OperationGenre.JMS);
        sender.processingMode = ProcessingMode.Inbound;
        sender.operationId = propagationContext.substring(prefix.length());
        return sender;
    }

    /** the inbound half of a hop whose outbound half was observed is called by that outbound half */
    @Override
    public void handleInboundStart(InvocationInfo info) {
        if (info.operationId != null) {
            setPropagationContextV1(generatePropagationContexts(info)[0]);
        }
        super.handleInboundStart(info);
    }

    /** the time overrides of an asynchronous outbound half are its own: spent once it is reported */
    @Override
    public void handleOutboundEnd(InvocationInfo info) {
        super.handleOutboundEnd(info);
        if (info.isAsynchronousCall) {
            info.startTimeOverride = 0;
            info.endTimeOverride = 0;
        }
    }

    /** restoring no flow context (null) drops the flow context made current for the delivery */
    @Override
    public void refreshFlowContext(InvocationInfo info) {
        if (info == null) {
            while (readFlowContext(null) != null) {
                clearFlowContext(null);
            }
        } else {
            super.refreshFlowContext(info);
        }
    }
}
