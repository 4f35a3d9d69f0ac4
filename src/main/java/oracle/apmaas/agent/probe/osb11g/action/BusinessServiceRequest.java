/*
 * Records a business-service send as a wire-level invocation of the OSB business genre. The
 * sender's endpoint gives the service ref. Proxy services are skipped by returning null. For the
 * rest, the business handler fills deployment and operation details from the ref. Response
 * handling runs only when the send throws, and it attaches the throwable as fault context to the
 * request-phase info.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.transports.ServiceTransportSender;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSendListener;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class BusinessServiceRequest {
    public static class LogBusinessInvocation extends OsbRequestAroundAction {

        @Override
        protected InvocationInfo populateRequestInvocationInfo(LocalHolder localHolder, APMActionState actionState) {
            // Arguments are taken by position: sender, send listener, transport options.
            ServiceTransportSender transportSender = (ServiceTransportSender) getParam(localHolder, actionState, 0);
            TransportSendListener transportSendListener = (TransportSendListener) getParam(localHolder, actionState, 1);
            TransportOptions transportOptions = (TransportOptions) getParam(localHolder, actionState, 2);

            TransportEndPoint ep = transportSender.getEndPoint();
            Ref ref = ep.getServiceRef();

            Service service = ServiceCache.getInstance().get(ref);
            // A proxy lookup in ServiceCache yields null, which means this send is not recorded.
            if (service.isProxy()) {
                return null;
            } else {
                InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);
                info.put("TransportSender", transportSender);
                info.put("TransportOptions", transportOptions);
                info.put("ServiceRef", ref);
                // Wire mode is used here, unlike the Outbound mode of the client-request action
                // for the same kind of send.
                info.processingMode = ProcessingMode.Wire;
                // Deployment info is prepared before operation info, both from the same
                // business-service ref.
                getInvocationHandler().prepareDeploymentInfo(info, ref);
                getInvocationHandler().prepareOperationInfo(info, ref);
                return info;
            }
        }

        @Override
        public IOsbHandlerBase getInvocationHandler() {
            return BUSINESS_SERVICE_HANDLER;
        }

        @Override
        protected boolean needsResponse(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            // The flow context is cleared on every completion before the decision is made, so it
            // is cleared after successful sends as well as failed ones.
            getInvocationHandler().clearFlowContextFromThreadLocal(null);

            if (t != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder localHolder, APMActionState diagnosticsActionState, Throwable t) {
            // Only a thrown send reaches this point. The stored request info gets the throwable
            // both as a raw entry and as fault context.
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
