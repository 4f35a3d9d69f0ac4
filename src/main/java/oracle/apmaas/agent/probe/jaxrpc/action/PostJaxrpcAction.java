/*
 * Ends a tracked JAX-RPC call after the instrumented method returns, using the InvocationInfo
 * stashed on the SOAP MessageContext under "oracle.apmaas.jaxrpc.info". The nested action does
 * nothing before the call. Afterwards it reads the context from the first parameter, removes the
 * stashed info and records any thrown error as a fault. It then hands the info to the shared
 * handler as an outbound or an inbound end.
 */
package oracle.apmaas.agent.probe.jaxrpc.action;

import javax.xml.rpc.handler.MessageContext;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.jaxrpc.system.JaxRpcConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class PostJaxrpcAction implements JaxRpcConstants {
    /**
     * Handler loaded by name through the agent class loader and shared by every instance of the
     * nested action.
     */
    public static final InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

    public static class WlsJaxRpcInvocation extends APMAroundAction {
        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
            return ;
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {

            MessageContext messageContext = (MessageContext) getParam(holder, diagnosticActionState, 0);

            // No stored info means no call was started for this context, so nothing is ended.
            InvocationInfo jaxrpcInvocationInfo = (InvocationInfo) messageContext.getProperty("oracle.apmaas.jaxrpc.info");

            if (jaxrpcInvocationInfo != null) {
                // The info is removed before the call is ended, so a second pass over the same
                // context finds nothing to end.
                messageContext.removeProperty("oracle.apmaas.jaxrpc.info");
                if (t != null) {
                    jaxrpcInvocationInfo.addFaultContext(t);
                }

                // An info linked to an inbound info is ended as outbound; one with no such link is
                // ended as inbound.
                if (jaxrpcInvocationInfo.inboundInvInfo != null) {
                    PostJaxrpcAction.HANDLER.handleOutboundEnd(jaxrpcInvocationInfo);
                } else {
                    PostJaxrpcAction.HANDLER.handleInboundEnd(jaxrpcInvocationInfo);
                }
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JAXRPC_CLEANUP;
        }
    }
}
