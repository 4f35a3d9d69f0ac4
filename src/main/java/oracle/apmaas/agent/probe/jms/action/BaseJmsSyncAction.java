/*
 * Base for synchronous JMS client probe actions, which are handled by the shared sync client
 * handler in wire processing mode. Before the call, it copies propagation context from the inbound
 * invocation onto the outbound one, after the parent's preprocessing has run. It also fills the
 * operation, deployment and destination fields of the JMS invocation info from the destination
 * name and handler.
 */
package oracle.apmaas.agent.probe.jms.action;

import javax.jms.JMSException;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jms.system.HandlerUtils;
import oracle.apmaas.agent.probe.jms.system.JmsConstants;
import oracle.apmaas.agent.probe.jms.system.JmsInvocationInfo;
import oracle.apmaas.agent.probe.jms.system.JmsSyncHandlerUtils;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class BaseJmsSyncAction extends BaseJmsAction implements JmsConstants {

    /**
     * Get the invocation handler
     * 
     * @return the synchronous client handler
     */
    @Override
    public InvocationHandler getHandler() {
        return SYNC_CLIENT_HANDLER;
    }

    @Override
    protected ProcessingMode getProcessingMode() {
        return ProcessingMode.Wire;
    }

    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        super.preProcess(holder, state);
        // Only a paired inbound/outbound context carries propagation data to copy; any other
        // context leaves preprocessing to the parent alone.
        if (state.context instanceof SharedProcessing.InboundOutboundInfo) {
            SharedProcessing.InboundOutboundInfo inOut = (SharedProcessing.InboundOutboundInfo) state.context;
            final InvocationInfo outbound = inOut.outboundInvInfo;
            final InvocationInfo inbound = inOut.inboundInvInfo;

            // The outbound info must be a JmsInvocationInfo or the cast fails. "Receive" is
            // skipped, and every other method gets both context formats.
            if (!"Receive".equals(((JmsInvocationInfo) outbound).jmsMethodName)) {
                String propagationContext = ((JmsSyncHandlerUtils) SYNC_CLIENT_HANDLER).getPropagationContext(inbound);
                String oldPropagationContext = ((JmsSyncHandlerUtils) SYNC_CLIENT_HANDLER).getPropagationContextV1(inbound);
                // Each format is injected only when the inbound side supplied it, with the V1 form
                // going in before the current one.
                if (oldPropagationContext != null) {
                    injectPropagationContextV1(outbound, oldPropagationContext);
                }
                if (propagationContext != null) {
                    injectPropagationContext(outbound, propagationContext);
                }
                SYNC_CLIENT_HANDLER.getUnserializedPropagationContext();
            }
        }
    }

    @Override
    protected InvocationInfo fetchExtraInfo(JmsInvocationInfo iInfo, LocalHolder holder, APMActionState state,
            Object target) throws JMSException {
        String destName = getDestinationName(iInfo, holder, state, target);
        // A "Send" call to destination "orders" gives operation name "Send - orders".
        iInfo.operationName = iInfo.jmsMethodName + " - " + destName;
        iInfo.deploymentName = getDeploymentName(iInfo, holder, state, target);
        iInfo.additionalDeploymentInfo = destName;
        iInfo.deploymentType = ((HandlerUtils) SYNC_CLIENT_HANDLER).getDeploymentType();
        // For example, jmsFileName "client" with deployment type "jms" yields "client.jms".
        iInfo.deploymentFileName = iInfo.jmsFileName + '.' + iInfo.deploymentType;
        return iInfo;
    }

}
