package oracle.apmaas.agent.probe.ejb.action;

import java.lang.reflect.Method;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.ActionUtils;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.ejb.system.EjbConstants;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * This is the parent class of all the EJB advices. They detect all the
 * available information for a EJB call.
 * 
 */
public abstract class BaseEjbAction extends DataReportingAction implements EjbConstants {
	/**
	 * generate the invocation info in case of all the parameters are passed
	 * correctly.
	 */
	@Override
	protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
		// double check if we need to populate that invocation info
		if (!needToPopulateInvocationInfo(holder, state)) {
			getLogger().log(Level.FINER, "We are not suppose to observe this session bean. Maybe it is an internal component");
			return null;
		}

		ProcessingMode detectionMode = getProcessingMode();
		if (detectionMode == ProcessingMode.Outbound) {
			// outbound calls are only observed when the callee is remote
			if (!isRemoteClient(holder, state)) {
				getLogger().log(Level.FINER, "This is a local session bean client");
				return null;
			}
		} 
		
		Object target = getThis(holder, state);
		if (null == target) {
			getLogger().log(Level.WARNING, "Null class captured by aspect in Ejb Logging of request");
			return null;
		}

		// get the corresponding business interface
		Class clazz = getBusinessInterface(target,holder, state);
		if (null == clazz) {
			getLogger().log(Level.WARNING, "Could not obtain the EJB local or remote interface for " + target.getClass().getName());
			return null;
		}
		
		// perform the method name transformation if needed
		Method targetMethod = getTargetMethod(holder, state);
		String targetMethodName = SharedProcessing.getApmMethodName(clazz, targetMethod, getLogger());
		
		InvocationInfo invocationInfo = new InvocationInfo(OperationGenre.EJB);
		invocationInfo.operationName = clazz.getName() + "." + targetMethodName;
		
		// fetch the deployment information if available 
		fetchDeploymentInfo(invocationInfo, holder, state);
		if (invocationInfo.deploymentName == null && invocationInfo.targetHost == null) {
			getLogger().log(Level.WARNING, "Could not obtain the EJB deployment info for " + target.getClass().getName());
			return null;
		}
		return invocationInfo;
	}

	protected boolean isRemoteClient(LocalHolder holder, APMActionState state) {
		// by default every client is treated as remote
		return true;
	}

	protected boolean needToPopulateInvocationInfo(LocalHolder holder, APMActionState state) {
		// by default every invocation is observed
		return true;
		
	}

	protected abstract void fetchDeploymentInfo(InvocationInfo info, LocalHolder holder, APMActionState state); 

	protected abstract Class getBusinessInterface(Object target, LocalHolder holder, APMActionState state);

	protected Method getTargetMethod(LocalHolder holder, APMActionState state) {
		return ActionUtils.getMethod(holder);
	}

	protected Object[] getTargetMethodParams(LocalHolder holder, APMActionState state) {
		return ActionUtils.getParams(holder);
	}

	public EntryPoint getEntryPoint() {
		return EntryPoint.EJB;
	}

}
