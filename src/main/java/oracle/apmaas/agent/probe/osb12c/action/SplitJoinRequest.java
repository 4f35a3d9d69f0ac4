/*
 * Traces OSB split-join flows by linking the dispatch that starts a flow to the callback options
 * created for it, through the OsbCommonInfo.splitJoinKey thread local. LogSplitJoinInvocation
 * builds the request record from the FlowDispatcher's reference, also puts that reference into the
 * dispatch options, and stores the DispatchContext in the key. TraceSplitJoinToProcess later reads
 * the key when a call returns CallbackOptions, copies it into the callback context under
 * "DispatchContext" and removes it, so both calls must run on one thread in that order. On
 * WebLogic 12 only, SetFlowContextInThreadLocal takes the flow context from the process instance,
 * writes it to a thread local before the call and clears it afterwards.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.alsb.flow.messaging.dispatcher.inbound.FlowDispatcher;
import com.bea.bpel.interpreter.execution.ExecutionContext;
import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.PipelineContextImpl;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.callback.CallbackOptions;

import java.util.Map;
import java.util.logging.Level;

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

public class SplitJoinRequest {
	/**
	 * preProcess is empty because the work needs the CallbackOptions that exist only after the
	 * intercepted call returns.
	 */
	public static class TraceSplitJoinToProcess extends APMAroundAction {
		public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState){
			
		}
		public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
			// The intercepted method's return value, cast to CallbackOptions.
			CallbackOptions options = (CallbackOptions) holder.ret;
			OsbCommonUtils.setCallbackContext(options,"DispatchContext", OsbCommonInfo.splitJoinKey.get());
			// Removing the key after use stops the same DispatchContext from being attached to a
			// later callback run on this thread.
			OsbCommonInfo.splitJoinKey.remove();
		}
		public EntryPoint getEntryPoint() {
			return EntryPoint.OSB;
		}
	}
	public static class LogSplitJoinInvocation extends OsbRequestAroundAction {
		
		@Override
		protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState) {
			DispatchContext dispatchContext = (DispatchContext)getParam(holder, diagnosticsActionState, 0);
			FlowDispatcher flowDispatcher = (FlowDispatcher)super.getThis(holder, diagnosticsActionState);
			
			Ref flowRef = flowDispatcher.getRef();
			// A null DispatchContext yields no record and leaves the thread-local key unset.
			if(dispatchContext == null)
			{
				LOGGER.log(Level.WARNING, "Argument passed is null, DispatchContext");
				return null;
			}
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
			info.put("DispatchContext", dispatchContext);
			info.put("ServiceRef", flowRef);
			// The flow reference is also stored in the DispatchContext's own options map, so it
			// travels with the context.
			dispatchContext.getOptions().getOptions().put("ServiceRef", flowRef);
			// Read and removed by TraceSplitJoinToProcess.postProcess.
			OsbCommonInfo.splitJoinKey.set(dispatchContext);
			
			info.processingMode = ProcessingMode.Wire;
			getInvocationHandler().prepareDeploymentInfo(info, flowRef);
			getInvocationHandler().prepareOperationInfo(info, flowRef);
			return info;
		}
		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t) {
			// Reuses the record held in the action state; returns null when there is none.
			InvocationInfo info = (InvocationInfo)diagnosticsActionState.context;
			if (info == null) {
				return null;
			}
			info.put("Throwable", t);
			info.addFaultContext(t);
			return info;
		}
		
		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return SPLIT_JOIN_HANDLER_2;
		}
		
		@Override
		protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
		{
			// Response handling is requested only for a throwable raised while the pipeline
			// context is in its request phase and its _throwOnError member is TRUE. A normal
			// return, or any other case, gives false.
			if(t != null)
			{
				PipelineContextImpl pipelineContext = (PipelineContextImpl)getThis(holder,
						diagnosticActionState);
				// Boolean.TRUE.equals treats a null or non-Boolean member value as false.
				if(Boolean.TRUE.equals(OsbCommonUtils.getMember(pipelineContext, "_throwOnError")) 
						&& pipelineContext.isRequest()){
					return true;
				}
			}
			return false;
		
		}
	}
	public static class SetFlowContextInThreadLocal extends APMAroundAction implements OsbCommonInfo
	{
		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return SPLIT_JOIN_HANDLER_2;
		}

		protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState)
		{
			// The FLOW_CONTEXT entry is read from the process instance's opaque-data map, obtained
			// reflectively through getOpaqueData.
			ExecutionContext context = (ExecutionContext)getParam(holder, diagnosticsActionState, 0);
			// in cdi mode the flow context comes from the process instance
			Map opaqueData = (Map) ReflectionUtil.invokeMethod(context.getProcessInstance(), "getOpaqueData");
			Object flowContext = opaqueData.get("FLOW_CONTEXT");
			// Without a flow context no info is returned, so preProcess leaves the action state
			// empty and postProcess then has nothing to clear.
			if(flowContext != null)
			{
				InvocationInfo info = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
				info.put("FLOW_CONTEXT", flowContext);
				// Marks that this flow context came from the process instance.
				info.put("cdiModeFlag", Boolean.TRUE);
				return info;
			}
			return null;
		}
		
		/**
		 * Restricts the action to WebLogic 12 runtimes.
		 */
		protected boolean needToProcess(LocalHolder holder, APMActionState state) 
		{
			if (!OsbCommonUtils.isWeblogic12())
			{
				return false;
			}
			return true;
		}
		
		public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) 
		{
			if(!needToProcess(holder, diagnosticsActionState))
			{
				return;
			}
			InvocationInfo info = populateRequestInvocationInfo(holder, diagnosticsActionState);
			if(info != null)
			{
				getInvocationHandler().writeFlowContextToThreadLocal(info);
				// Saving the info in the action state is what lets postProcess clear the same flow
				// context after the call.
				diagnosticsActionState.context = info;
			}
		}
		public void postProcess(LocalHolder holder, APMActionState diagnosticActionState,
				Throwable t) 
		{
			if(diagnosticActionState.context != null)
			{
				InvocationInfo info = (InvocationInfo)diagnosticActionState.context;
				// The throwable is ignored, so the thread local is cleared whether or not the call
				// failed.
				getInvocationHandler().clearFlowContext(info);
			}
		}
		public EntryPoint getEntryPoint() {
			return EntryPoint.OSB;
		}
	}
}
