/*
 * Instruments an OSB business-service send so it is recorded as an outbound client call, and adds
 * the agent's propagation context to the request headers. Proxy services, and transports whose
 * protocol is self-supported, JCA, local or flow, are skipped. For a kept call, an InvocationInfo
 * is built holding the sender, the options and the service ref, and its operation name is derived
 * from the target URI. storeInvocationInfoForResponse parks that info on the TransportOptions
 * under CLIENT_OUTBOUND_INVOCATION_INFO, where BusinessServiceResponse later looks it up.
 * handleOutboundResponse removes it again. Header injection edits the sender's request metadata
 * and then writes the metadata back into a test-service sender by reflection.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.RequestMetaDataXML;
import com.bea.wli.sb.transports.ServiceTransportSender;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSendListener;
import com.bea.wli.sb.transports.TransportSender;

import java.net.URI;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class BusinessServiceClientRequest {
    /**
     * The request phase builds the client invocation. The response phase runs only when the
     * instrumented send throws. A normal reply is reported later from the send listener.
     */
    public static class LogBusinessRequestInvocation extends OsbRequestAroundAction {

        @Override
        protected boolean needToProcess(LocalHolder localHolder, APMActionState actionState) {
            // Processing needs both the base-class decision and the protocol filter. Parameter 0
            // is the ServiceTransportSender, and it is read only to reach the service Ref.
            boolean needToProcess = super.needToProcess(localHolder, actionState);
            ServiceTransportSender transportSender = (ServiceTransportSender) getParam(localHolder, actionState, 0);
            TransportEndPoint ep = transportSender.getEndPoint();
            Ref ref = ep.getServiceRef();
            return needToProcess && needsClientOutbound(ref);

        }

        @Override
        protected InvocationInfo populateRequestInvocationInfo(LocalHolder localHolder, APMActionState actionState) {
            // Arguments are taken by position in the instrumented call: 0 is the sender, 1 the
            // send listener, 2 the transport options.
            ServiceTransportSender transportSender = (ServiceTransportSender) getParam(localHolder, actionState, 0);
            TransportSendListener transportSendListener = (TransportSendListener) getParam(localHolder, actionState, 1);
            TransportOptions transportOptions = (TransportOptions) getParam(localHolder, actionState, 2);

            TransportEndPoint ep = transportSender.getEndPoint();
            Ref ref = ep.getServiceRef();

            Service service = ServiceCache.getInstance().get(ref);
            // Returning null means no invocation is recorded. This repeats the protocol filter
            // from needToProcess and adds the proxy check, which needs the cached Service.
            if ((service.isProxy()) || (!needsClientOutbound(ref))){
                return null;
            } else {
                InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);
                info.put("TransportSender", transportSender);
                info.put("TransportOptions", transportOptions);
                info.put("ServiceRef", ref);
                // The call is marked outbound and asynchronous because its normal completion is
                // reported from the listener callback, not when this method returns.
                info.processingMode = ProcessingMode.Outbound;
                info.isAsynchronousCall = true;

                // This overwrites the OSB_BUSINESS genre given to the constructor with UNKNOWN and
                // fills in the target and operation name.
                populateClientInvocationInfo(info);
                return info;
            }
        }

        @Override
        public IOsbHandlerBase getInvocationHandler() {
            return BUSINESS_SERVICE_HANDLER;
        }

        @Override
        protected void storeInvocationInfoForResponse(InvocationInfo invocationInfo) {
            // The info is parked only when it carries options, because the options object is the
            // key the response side uses to find it again.
            if ((invocationInfo != null) && (invocationInfo.get("TransportOptions") != null)) {
                TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
                OsbCommonUtils.setContext(transportOptions, "CLIENT_OUTBOUND_INVOCATION_INFO", false, invocationInfo);
            }
        }

        @Override
        protected boolean needsResponse(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            // A normal return skips response handling here, so the parked info stays on the
            // options for the listener callback to finish.
            if (t != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder localHolder, APMActionState diagnosticsActionState, Throwable t) {
            // The action state's context is expected to hold the request-phase info. A null
            // context, as for a skipped proxy, means there is nothing to report.
            InvocationInfo info = (InvocationInfo) diagnosticsActionState.context;
            if (info == null) {
                return null;
            }
            info.put("Throwable", t);
            info.addFaultContext(t);
            return info;
        }

        @Override
        protected void handleOutboundResponse(Throwable t, InvocationInfo invocationInfo, InvocationHandler invocationHandler) {
            // After the base reporting, the parked entry is removed so that no listener callback
            // can pick up a call that already failed.
            super.handleOutboundResponse(t, invocationInfo, invocationHandler);

            if ((invocationInfo != null) && (invocationInfo.get("TransportOptions") != null)) {
                TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
                OsbCommonUtils.removeContext(transportOptions, "CLIENT_OUTBOUND_INVOCATION_INFO");
            }
        }

        /**
         * Only the four listed protocol families are excluded. Any other value, including one none
         * of the checks recognise, returns true and is treated as a client outbound call.
         */
        protected boolean needsClientOutbound(Ref ref) {
            String protocol = OsbCommonUtils.getTransportProtocol(ref);

            if (OsbCommonUtils.isSelfSupportedProtocol(protocol)) {
                return false;
            }

            if (OsbCommonUtils.isJCAProtocol(protocol)) {
                return false;
            }

            if (OsbCommonUtils.isLocalProtocol(protocol)) {
                return false;
            }

            if (OsbCommonUtils.isFlowProtocol(protocol)) {
                return false;
            }

            return true;
        }

        protected InvocationInfo populateClientInvocationInfo(InvocationInfo clientInfo) {

            clientInfo.operationGenre = OperationGenre.UNKNOWN;

            // The name is looked up by the business handler from the stored ServiceRef before the
            // genre and target fields are set.
            String operationName = getInvocationHandler().getOperationName(clientInfo, (Ref) clientInfo.get("ServiceRef"));

            clientInfo.processingMode = ProcessingMode.Outbound;
            clientInfo.targetHost = getTargetHost(clientInfo);
            clientInfo.targetPort = getTargetPort(clientInfo);

            if ((operationName == null) || (operationName.isEmpty())) {
                clientInfo.operationName = getTargetURI(clientInfo);
                clientInfo.markUnknownOperationName();
            } else {
                clientInfo.operationName = getTargetURI(clientInfo) + "_" + operationName;
            }
            return clientInfo;
        }

        /**
         * The host comes from the URI on the transport options. The result is null when no URI is
         * set. The options themselves must not be null.
         */
        String getTargetHost(InvocationInfo info) {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            URI uri = transportOptions.getURI();
            if (uri != null) {
                return uri.getHost();
            } else {
                return null;
            }

        }

        String getTargetPort(InvocationInfo info) {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            URI uri = transportOptions.getURI();
            // URI.getPort() returns -1 when the URI has no explicit port, so the result is then
            // the string "-1".
            if (uri != null) return String.valueOf(uri.getPort());
            else return null;
        }

        /**
         * Returns the full URI text that is used as the prefix of the operation name.
         */
        String getTargetURI(InvocationInfo info) {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            URI uri = transportOptions.getURI();
            if (uri != null) return uri.toString();
            else return null;
        }

        /*-
         * Inject Agent Context to OSB 11g Outbound Request Headers.
         */
        @Override
        protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
            injectPropagationContextToRequestHeader(invocationInfo, propagationContext);
        }

        protected void injectPropagationContextToRequestHeader(InvocationInfo invocationInfo, String propagationContext) {
            // The agent context header is set for every protocol that is not self-supported. The
            // metadata is persisted whenever headers exist. A TransportException is printed and
            // swallowed, so the send itself goes on.
            TransportSender transportSender = (TransportSender) invocationInfo.get("TransportSender");
            try {
                RequestMetaData metaData = transportSender.getMetaData();

                RequestHeaders headers = metaData.getHeaders();
                if (headers != null) {
                    Ref ref = (Ref) invocationInfo.get("ServiceRef");
                    String protocol = OsbCommonUtils.getTransportProtocol(ref);

                    if (!OsbCommonUtils.isSelfSupportedProtocol(protocol)) {
                        headers.setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
                    }
                    persistRequestMetaDataToSender(transportSender, metaData);
                }
            }
            catch (TransportException e) {
                e.printStackTrace();

            }
        }

        // Unwraps a wrapping sender and writes the updated metadata back into the test service sender.
        private void persistRequestMetaDataToSender(TransportSender transportSender, RequestMetaData metaData) throws TransportException {
            // The metadata is converted to XML before unwrapping, so the same snapshot is written
            // to whichever sender ends up as the target.
            RequestMetaDataXML requestMetaDataXML = metaData.toXML();

            // A sender whose class name contains "Util" is treated as a wrapper, and the real
            // sender is read from its val$sender field.
            if (transportSender.getClass().getName().contains("Util")) {
                transportSender = (TransportSender) ReflectionUtil.getFieldValue(transportSender, "val$sender");
            }

            // Only the test-service ServiceTransportSender gets its _metaData field replaced.
            // Every other sender is left as it is.
            if (transportSender.getClass().getCanonicalName().equals("com.bea.wli.sb.test.service.ServiceTransportSender")) {
                ReflectionUtil.setFieldValue(transportSender, "_metaData", requestMetaDataXML);
            }
        }

        @Override
        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
            injectPropagationContextToRequestHeaderV1(invocationInfo, propagationContext);
        }

        /**
         * HTTP gets two headers with the same value. SB protocol defers to the base-class V1
         * injection. Other protocols that are not self-supported get PROPAGATION_CONTEXT.
         * Self-supported protocols get no header.
         */
        protected void injectPropagationContextToRequestHeaderV1(InvocationInfo invocationInfo, String propagationContext) {
            TransportSender transportSender = (TransportSender) invocationInfo.get("TransportSender");
            try {
                RequestMetaData metaData = transportSender.getMetaData();

                RequestHeaders headers = metaData.getHeaders();
                if (headers != null) {
                    Ref ref = (Ref) invocationInfo.get("ServiceRef");
                    String protocol = OsbCommonUtils.getTransportProtocol(ref);
                    if (OsbCommonUtils.isHTTPProtocol(protocol)) {
                        headers.setHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT", propagationContext);
                        headers.setHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", propagationContext);
                    } else if (OsbCommonUtils.isSBProtocol(protocol)) {
                        super.injectPropagationContextV1(invocationInfo, propagationContext);
                    } else if (!OsbCommonUtils.isSelfSupportedProtocol(protocol)) {
                        headers.setHeader("PROPAGATION_CONTEXT", propagationContext);
                    }
                    persistRequestMetaDataToSender(transportSender, metaData);
                }
            }
            catch (TransportException e) {
                e.printStackTrace();

            }
        }
    }
}
