/*
 * Builds the response-side record for an OSB proxy service call and links it back to the record
 * saved when the request began. The response record is tagged OSB_PROXY, holds the RouterContext
 * under the "RouterContext" key and picks up any fault on the message context. The other two hooks
 * use that key to reach the router options. There the request-side record is stored under
 * "InvocationInfo" and a flow record under "FLOW_CONTEXT". Fault details are copied onto the
 * request record, which is returned in place of the response one, and the removal hook drops that
 * stored record from the options.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.sb.context.FaultType;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineException;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.pipeline.RouterOptions;
import com.bea.wli.sb.transports.OutboundTransportMessageContext;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class ProxyServiceResponse
{
    public static class LogProxyInvocation extends OsbResponseAroundAction
    {

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
        {
            // Argument 0 of the instrumented call is the RouterContext, and every later lookup in
            // this class starts from it.
            RouterContext routerContext = (RouterContext) this.getParam(holder, diagnosticActionState, 0);
            OutboundTransportMessageContext outboundTransportMessageContext = (OutboundTransportMessageContext) this.getParam(holder,
                    diagnosticActionState, 1);
            MessageContext messageContext = routerContext.getMessageContext();
            InvocationInfo invocationInfo = new InvocationInfo(OperationGenre.OSB_PROXY);
            invocationInfo.put("RouterContext", routerContext);
            try
            {
                FaultType faultType = messageContext.getFault();
                // A null fault means the proxy finished without error, so no fault context is
                // added.
                if (faultType != null)
                {
                    // The fault is described by its runtime class name, its error code and its
                    // reason.
                    invocationInfo.addFaultContext(faultType.getClass().getCanonicalName(), faultType.getErrorCode(), faultType.getReason());
                }
            }
            catch (PipelineException e)
            {
                // A failure to read the fault is only printed, and the record is still returned,
                // just without fault context.
                e.printStackTrace();
            }
            return invocationInfo;
        }

        @Override
        protected void removeInvocationInfoFromRequest(InvocationInfo invocationInfo)
        {
            // Without the RouterContext entry there is no way to reach the router options, so
            // nothing is removed.
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null)
            {
                RouterContext routerContext = (RouterContext) invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                OsbCommonUtils.removeContext(routerOptions, "InvocationInfo", false);
            }
        }

        @Override
        protected InvocationInfo getInvocationInfoFromRequest(InvocationInfo invocationInfo)
        {
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null)
            {
                RouterContext routerContext = (RouterContext) invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();

                InvocationInfo flowInvocationInfo = (InvocationInfo) OsbCommonUtils.getContext(routerOptions, "FLOW_CONTEXT", true);
                // When the flow record is a JCA one, a new OSB_JCA record for this router context
                // is written to the handler's thread-local flow context.
                if (flowInvocationInfo != null && OperationGenre.OSB_JCA.equals(flowInvocationInfo.operationGenre))
                {
                    this.writeJCAResponseInfoToLocal(routerContext);
                }
                InvocationInfo requestInvocationInfo = (InvocationInfo) OsbCommonUtils.getContext(routerOptions,
                        "InvocationInfo", false);
                if (requestInvocationInfo != null)
                {
                    // Fault details gathered on the response side are copied onto the request
                    // record, because that record is what this method returns.
                    requestInvocationInfo.shallowCopyFaultContext(invocationInfo);
                }
                // This is null if no request record was stored in the router options.
                return requestInvocationInfo;
            }
            // A record with no RouterContext entry is passed back unchanged.
            return invocationInfo;
        }

        private void writeJCAResponseInfoToLocal(RouterContext routerContext)
        {
            InvocationInfo response = new InvocationInfo(OperationGenre.OSB_JCA);
            response.put("RouterContext", routerContext);
            this.getInvocationHandler().writeFlowContextToThreadLocal(response);
        }

        @Override
        public IOsbHandlerBase getInvocationHandler()
        {
            return PROXY_SERVICE_HANDLER;
        }
    }
}
