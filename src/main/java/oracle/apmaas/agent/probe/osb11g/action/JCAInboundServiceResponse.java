/*
 * Reports the response of an inbound OSB service call that uses JCA. postProcess reads the flow
 * context from the JCA inbound handler and replaces it with the InvocationInfo stored in the
 * router options under "FLOW_CONTEXT", carrying its fault context across. The result goes to
 * handleInboundResponse only when its genre is OSB_JCA. preProcess is empty, so all work happens
 * after the instrumented call.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.pipeline.RouterOptions;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JCAInboundServiceResponse {

	public static class LogJCAInboundInvocation extends OsbResponseAroundAction {

		@Override
		public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {

		}

		@Override
		public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
			// The holder and state are not used here; the override below reads the flow context
			// with a null argument.
			InvocationInfo info = populateResponseInvocationInfo(holder, state, null);
			InvocationInfo responseInboundInfo = getInvocationInfoFromRequest(info);
			// The null check must come first because isJca reads operationGenre from the info.
			if (responseInboundInfo != null && isJca(responseInboundInfo))
				handleInboundResponse(null, responseInboundInfo, getInvocationHandler());
		}

		private boolean isJca(InvocationInfo info) {
			return info.operationGenre.equals(OperationGenre.OSB_JCA);
		}

		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
				APMActionState diagnosticActionState, Throwable t) {
			return getInvocationHandler().readFlowContext(null);
		}

		/*
		 * This method injects FaultContext and extracts other attributes required
		 * for the inbound-response from OSB-context.
		 */
		@Override
		protected InvocationInfo getInvocationInfoFromRequest(InvocationInfo invocationInfo) {
			// With no RouterContext the input is returned unchanged, so the JCA check then runs on
			// the flow context itself.
			if (null == invocationInfo || null == invocationInfo.get("RouterContext"))
				return invocationInfo;
			RouterContext routerContext = (RouterContext) invocationInfo.get("RouterContext");
			RouterOptions routerOptions = routerContext.getRouterOptions();
			InvocationInfo info = (InvocationInfo) OsbCommonUtils.getContext(routerOptions, "FLOW_CONTEXT",
					true);
			// If no info is stored in the router options, null is returned and postProcess reports
			// nothing.
			if (info != null)
				info.shallowCopyFaultContext(invocationInfo);
			return info;
		}

		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return JCA_INBOUND_HANDLER;
		}
	}
}
