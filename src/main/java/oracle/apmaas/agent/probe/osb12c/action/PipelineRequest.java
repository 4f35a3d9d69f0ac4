/*
 * Instruments OSB pipeline execution with two around-actions. LogPublishInvocation raises the
 * shared isPublish flag before the wrapped call and clears it in postProcess. LogInvocation builds
 * an OSB_PIPELINE InvocationInfo in wire mode from the message and pipeline contexts, then has the
 * pipeline handler add deployment and operation details. On the response side it only adds fault
 * data, and only when the call threw.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContextImpl;
import com.bea.wli.sb.services.dispatcher.DispatchContext;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class PipelineRequest {

	public static class LogPublishInvocation extends APMAroundAction {

		@Override
		public void preProcess(LocalHolder holder, APMActionState state) {
			OsbCommonInfo.isPublish.set(Boolean.TRUE);
		}

		@Override
		public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
			// postProcess also receives the Throwable, so the flag is cleared on both normal and
			// failing exits.
			OsbCommonInfo.isPublish.remove();
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.OSB;
		}
	}

	public static class LogInvocation extends OsbRequestAroundAction {

		@Override
		protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState state) {
			// Argument 0 of the instrumented method is the message context and argument 1 the
			// pipeline context; either cast throws ClassCastException if the signature differs.
			MessageContext messageCtx = (MessageContext) getParam(holder, state, 0);
			PipelineContextImpl pipelineCtx = (PipelineContextImpl) getParam(holder, state, 1);
			// The pipeline Ref is read reflectively, and the inbound dispatch context is read from
			// a member named _inboundContext; the same Ref later drives both handler calls.
			Ref ref = (Ref) ReflectionUtil.invokeMethod(pipelineCtx, "getPipelineRef");
			DispatchContext ctx = (DispatchContext) OsbCommonUtils.getMember(pipelineCtx, "_inboundContext");

			InvocationInfo ii = new InvocationInfo(
					OperationGenre.OSB_PIPELINE);

			ii.processingMode = ProcessingMode.Wire;

			OsbCommonUtils.getContext(ctx, "FLOW_CONTEXT", true);
			ii.put("MessageContext", messageCtx);
			ii.put("PipelineContext", pipelineCtx);
			ii.put("DispatchContext", ctx);
			ii.put("ServiceRef", ref);

			// Deployment info is prepared before operation info, both from the pipeline Ref.
			getInvocationHandler().prepareDeploymentInfo(ii, ref);
			getInvocationHandler().prepareOperationInfo(ii, ref);

			return ii;
		}

		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return OsbCommonInfo.PIPELINE_HANDLER;
		}

		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState state, Throwable t) {
			// The request-side InvocationInfo is expected in state.context; when it is absent
			// there is nothing to attach the fault to, and null is returned.
			InvocationInfo invocationInfo = (InvocationInfo) state.context;
			if (invocationInfo == null) {
				return null;
			}
			invocationInfo.put("Throwable", t);
			invocationInfo.addFaultContext(t);

			return invocationInfo;
		}

		@Override
		protected boolean needsResponse(LocalHolder holder, APMActionState state, Throwable t) {
			// Response handling runs only for a failing call; a null Throwable yields false.
			if (t != null) {
				return true;
			}

			return false;
		}
	}
}
