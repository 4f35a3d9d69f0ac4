/*
 * Reports the end of business-service calls from OSB's send-listener callbacks, centred on
 * LoadBalanceFailoverListener. When that listener itself is invoked, its options and endpoint are
 * read by reflection, and any outbound client invocation that BusinessServiceClientRequest parked
 * on the options is finished. The options and endpoint are then stored in OsbCommonUtils. A call
 * made from that listener takes the stored values back out to build a business InvocationInfo and
 * report its response. LogFaultInvocation reuses this flow for the error callback and adds fault
 * type, code and message. postProcess does nothing, so all reporting happens in preProcess.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSendListener;
import com.bea.wli.sb.transports.http.HttpOutboundMessageContext;

import java.lang.reflect.Field;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class BusinessServiceResponse {
    /**
     * Field names are tried in the order _options, options, transportOptions, and the first one
     * found is read. The result is null when the listener class has none of them.
     */
    private static TransportOptions getTransportOptions(TransportSendListener transportSendListener) {
        Field field = ReflectionUtil.getField(transportSendListener.getClass(), "_options");
        if (field == null) field = ReflectionUtil.getField(transportSendListener.getClass(), "options");
        if (field == null) field = ReflectionUtil.getField(transportSendListener.getClass(), "transportOptions");

        if (field != null) {
            return (TransportOptions) ReflectionUtil.getFieldValue(transportSendListener, field);
        }

        return null;
    }

    /**
     * This uses the same lookup as getTransportOptions, with the names _tep, endPoint and
     * transportEndPoint.
     */
    private static TransportEndPoint getTransportEndPoint(TransportSendListener transportSendListener) {
        Field field = ReflectionUtil.getField(transportSendListener.getClass(), "_tep");
        if (field == null) field = ReflectionUtil.getField(transportSendListener.getClass(), "endPoint");
        if (field == null) field = ReflectionUtil.getField(transportSendListener.getClass(), "transportEndPoint");

        if (field != null) {
            return (TransportEndPoint) ReflectionUtil.getFieldValue(transportSendListener, field);
        }

        return null;
    }

    public static class LogBusinessInvocation extends OsbResponseAroundAction {

        /**
         * This name is matched exactly against the listener's simple class name, but only as a
         * substring of the caller's class name.
         */
        private static final String FAILOVER_LISTENER_SIMPLE_NAME = "LoadBalanceFailoverListener";

        /**
         * When the listener is a LoadBalanceFailoverListener, the transport options and endpoint are kept
         * in a thread local so that the following call made from that listener can report the response.
         */
        @Override
        public void preProcess(LocalHolder localHolder, APMActionState diagnosticsActionState) {
            if (!needToProcess(localHolder, diagnosticsActionState))
                return;

            TransportSendListener transportListener = (TransportSendListener) getThis(localHolder, diagnosticsActionState);
            String simpleName = transportListener.getClass().getSimpleName();

            if (simpleName.equals(FAILOVER_LISTENER_SIMPLE_NAME)) {
                TransportOptions transportOptions = getTransportOptions(transportListener);
                TransportEndPoint transportEndPoint = getTransportEndPoint(transportListener);

                // a fault callback carries its error code and message
                String errorCode = (String) getParam(localHolder, diagnosticsActionState, 1);
                // The fault type is only computed when parameter 1, the error code, is non-null.
                // It is the canonical class name of the cached Service for the endpoint's ref, so
                // an endpoint must have been found.
                String faultType = errorCode != null ? ServiceCache.getInstance().get(transportEndPoint.getServiceRef()).getClass().getCanonicalName() : null;
                InvocationInfo clientInfo = populateClientResponseInvocationInfo(transportOptions, faultType, errorCode,
                        (String) getParam(localHolder, diagnosticsActionState, 2));
                // Only info parked by the client-request action is marked Outbound, so other
                // stored info is not finished here.
                if ((clientInfo != null) && (ProcessingMode.Outbound.equals(clientInfo.processingMode))) {
                    // The response propagation header is read from the outbound context in
                    // parameter 0. It is handed to the handler before handleOutboundEnd runs. A
                    // TransportException is printed and the call still ends.
                    HttpOutboundMessageContext context = (HttpOutboundMessageContext) getParam(localHolder, diagnosticsActionState, 0);
                    try {
                        Object responseContext = context.getResponseMetaData().getHeaders().getHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
                        if(responseContext != null) {
                            getInvocationHandler().setResponsePropagationContext(responseContext.toString());
                        }
                    }
                    catch(TransportException e) {
                        e.printStackTrace();
                    }
                    
                    getInvocationHandler().handleOutboundEnd(clientInfo);
                    // Removing the parked info after ending the call means a second callback with
                    // the same options finds nothing to end.
                    OsbCommonUtils.removeContext(transportOptions, "CLIENT_OUTBOUND_INVOCATION_INFO");
                }
                // The options and endpoint are stored whether or not a client call was finished,
                // so the next call made from the listener can use them.
                OsbCommonUtils.setTransportOptions(transportOptions);
                OsbCommonUtils.setTransportEndpoint(transportEndPoint);
            } else {
                // This branch handles calls other than the listener itself. It looks at a stack
                // frame a fixed depth above getStackTrace and returns early unless that frame's
                // class name contains LoadBalanceFailoverListener.
                String callerClass = Thread.currentThread().getStackTrace()[4].getClassName();


                if(!callerClass.contains(FAILOVER_LISTENER_SIMPLE_NAME))
                    return; // Only handle calls coming from LoadBalanceFailoverListener.

                // This takes and clears the options stored by the listener branch. The null
                // throwable means a normal completion.
                InvocationInfo info = populateResponseInvocationInfo(localHolder, diagnosticsActionState, null);
                InvocationInfo requestInboundInfo = getInvocationInfoFromRequest(info);
                // The same request info is reported both as an inbound and as an outbound
                // response, but only when it belongs to the business genre.
                if ((requestInboundInfo != null) && (isBusiness(requestInboundInfo))) {
                    handleInboundResponse(null, requestInboundInfo, getInvocationHandler());
                }

                InvocationInfo requestOutboundInfo = getInvocationInfoFromRequest(info);
                if ((requestOutboundInfo != null) && (isBusiness(requestOutboundInfo))) {
                    handleOutboundResponse(null, requestOutboundInfo, getInvocationHandler());
                }
            }
        }

        private boolean isBusiness(InvocationInfo info) {
            return info.operationGenre.equals(OperationGenre.OSB_BUSINESS);
        }

        /**
         * The base version ignores the fault arguments and just returns the info parked under
         * CLIENT_OUTBOUND_INVOCATION_INFO, or null.
         */
        protected InvocationInfo populateClientResponseInvocationInfo(TransportOptions transportOptions, String faultType, String errorCode, String errorMessage) {
            return (InvocationInfo) OsbCommonUtils.getContext(transportOptions, "CLIENT_OUTBOUND_INVOCATION_INFO");
        }

        /**
         * Overriding with an empty body means no base-class post-processing runs for these
         * callbacks.
         */
        @Override
        public void postProcess(LocalHolder localHolder, APMActionState actionState, Throwable t) {
        }

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            // Only the options are carried. Taking them also clears them, so each stored value is
            // used at most once.
            TransportOptions transportOptions = OsbCommonUtils.getTransportOptionsAndClean();
            InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);
            info.put("TransportOptions", transportOptions);
            return info;
        }

        @Override
        public IOsbHandlerBase getInvocationHandler() {
            return BUSINESS_SERVICE_HANDLER;
        }
    }
    /**
     * This handles the error callback, whose parameters 1 and 2 are the error code and message.
     * Flow and client-call handling are inherited from LogBusinessInvocation.
     */
    public static class LogFaultInvocation extends LogBusinessInvocation {

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder localHolder, APMActionState diagnosticsActionState, Throwable t) {
            TransportSendListener transportListener = (TransportSendListener) getThis(localHolder, diagnosticsActionState);
            String errorCode = (String) getParam(localHolder, diagnosticsActionState, 1);
            String errorMessage = (String) getParam(localHolder, diagnosticsActionState, 2);
            // Both stored values are taken and cleared. The endpoint must have been stored by the
            // listener branch, because its service ref is needed.
            TransportOptions transportOptions = OsbCommonUtils.getTransportOptionsAndClean();
            TransportEndPoint transportEndPoint = OsbCommonUtils.getTransportEndpointAndClean();

            Ref ref = transportEndPoint.getServiceRef();
            Service service = ServiceCache.getInstance().get(ref);

            InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);
            info.processingMode = ProcessingMode.Wire;
            info.put("TransportOptions", transportOptions);
            // The fault type is the implementation class name of the cached Service, and it is
            // recorded with the callback's code and message.
            String faultType = service.getClass().getCanonicalName();
            info.addFaultContext(faultType, errorCode, errorMessage);
            return info;
        }

        @Override
        protected InvocationInfo populateClientResponseInvocationInfo(TransportOptions transportOptions, String faultType, String errorCode, String errorMessage) {
            // Unlike the base version, the fault is added to the parked client info before it is
            // returned, so the ended outbound call carries it.
            InvocationInfo clientInfo = (InvocationInfo) OsbCommonUtils.getContext(transportOptions, "CLIENT_OUTBOUND_INVOCATION_INFO");
            if (clientInfo != null) {
                clientInfo.addFaultContext(faultType, errorCode, errorMessage);
            }
            return clientInfo;
        }
    }
}
