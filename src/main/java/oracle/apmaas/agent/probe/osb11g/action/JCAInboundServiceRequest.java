/*
 * Records an inbound JCA message entering OSB as an inbound invocation of the JCA genre. The
 * message context and transport options come from the instrumented call. The options' mode is
 * stored on the options under PROP_MODE. The info carries the context, service ref and options,
 * while deployment and operation details come from the endpoint's JCA ref. A TransportException
 * while reading the context yields null, and response handling runs only when the call throws.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.jca.JCAInboundMessageContext;
import com.bea.wli.sb.transports.jca.JCATransportEndpoint;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JCAInboundServiceRequest {
    public static class LogJCAInboundInvocation extends OsbRequestAroundAction {

        @Override
        protected InvocationInfo populateRequestInvocationInfo(LocalHolder localHolder, APMActionState actionState) {
            try {
                // Arguments are taken by position: 0 is the inbound message context, 1 the
                // transport options.
                JCAInboundMessageContext context = (JCAInboundMessageContext) getParam(localHolder, actionState, 0);
                TransportOptions transportOptions = (TransportOptions) getParam(localHolder, actionState, 1);

                JCATransportEndpoint ep = (JCATransportEndpoint) context.getEndPoint();
                // Two refs are used: the JCA ref drives the deployment and operation lookups, and
                // the service ref is only stored on the info.
                Ref jcaRef = ep.getJCARef();
                Ref ref = ep.getServiceRef();

                // The current mode is saved on the options themselves, so it travels with them for
                // the rest of the message.
                OsbCommonUtils.setContext(transportOptions, "PROP_MODE", true, transportOptions.getMode());

                InvocationInfo info = new InvocationInfo(OperationGenre.OSB_JCA);
                info.put("MessageContext", context);
                info.put("ServiceRef", ref);
                info.put("TransportOptions", transportOptions);
                info.processingMode = ProcessingMode.Inbound;
                getInvocationHandler().prepareDeploymentInfo(info, jcaRef);
                getInvocationHandler().prepareOperationInfo(info, jcaRef);
                return info;
            }
            catch (TransportException e) {
                // The exception is printed and null is returned, so no invocation is recorded and
                // the message is still processed.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public IOsbHandlerBase getInvocationHandler() {
            return OsbCommonInfo.JCA_INBOUND_HANDLER;
        }

        @Override
        protected boolean needsResponse(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            // Only a thrown exception triggers response handling here.
            return t != null;
        }

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder localHolder, APMActionState diagnosticsActionState, Throwable t) {
            // Adds the throwable to the request-phase info from the action state. A null context
            // means nothing was recorded, and nothing is reported.
            InvocationInfo info = (InvocationInfo) diagnosticsActionState.context;
            if (info == null) {
                return null;
            }
            info.put("Throwable", t);
            info.addFaultContext(t);
            return info;
        }
    }
}
