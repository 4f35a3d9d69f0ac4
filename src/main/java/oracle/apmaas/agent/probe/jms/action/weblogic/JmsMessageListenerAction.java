/*
 * Adapts the shared JMS message-listener action to WebLogic. The listener class, destination,
 * message and names are resolved through JmsUtils, and needToProcess decides whether the action
 * runs. It runs only in a WebLogic environment, and it uses a named suspension key so that only
 * one pass proceeds while the key stays set.
 */
package oracle.apmaas.agent.probe.jms.action.weblogic;

import javax.jms.Destination;
import javax.jms.Message;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.probe.jms.action.BaseJmsMessageListenerAction;
import oracle.apmaas.agent.probe.jms.system.JmsEnvCheck;
import oracle.apmaas.agent.probe.jms.system.JmsInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.ejb.container.interfaces.WLEnterpriseBean;

public class JmsMessageListenerAction extends BaseJmsMessageListenerAction {
	
	@Override
	protected Class getListenerClass(JmsInvocationInfo iInfo,
			LocalHolder holder, APMActionState state, Object target) {
		//for WLEnterpriseBean instances the listener class is taken from the superclass
		if (target instanceof WLEnterpriseBean) {
			// The superclass is returned instead of the runtime class, so a target implementing
			// WLEnterpriseBean reports the class it extends.
			return target.getClass().getSuperclass();
		}
		return target.getClass();
	}
	
	@Override
	protected boolean isQueue(Destination destination) {
		return JmsUtils.isQueue(destination);
	}
	
	@Override
	protected boolean isAQ(Destination destination) {
		return JmsUtils.isAQ(destination);
	}
	
	@Override
	public Destination getDestination(LocalHolder holder, APMActionState state, Object target) {
		return JmsUtils.getDestination(holder, state, target);
	}

	@Override
	public Message getMessage(LocalHolder holder, APMActionState state, Object target) {
		return JmsUtils.getMessage(holder, state, target);
	}

	@Override
	protected String getDestinationName(JmsInvocationInfo iInfo,
			LocalHolder holder, APMActionState state, Object target) {
		// Both name lookups read the destination already stored in iInfo, so that field must be
		// filled before these run; holder, state and target are ignored here.
		return JmsUtils.getDestinationName(iInfo.jmsDestination);
	}

	@Override
	protected String getDeploymentName(JmsInvocationInfo iInfo,
			LocalHolder holder, APMActionState state, Object target) {
		return JmsUtils.getDeploymentName(iInfo.jmsDestination);
	}

	@Override
	protected boolean needToProcess(LocalHolder holder, APMActionState state) {
		// Outside WebLogic the action is skipped outright, before the suspension key is checked or
		// set.
		if (!JmsEnvCheck.IS_WEBLOGIC) {
			return false;
		}
		
		// If this action is already suspended, then return false.
		// If it is currently not suspended, then suspend it and return true.
		if (areActionExecutionsSuspended("SUSPEND_JmsMessageListenerAction_BY_Self")) {
			return false;
		}
		// The first call sets the key and proceeds; any later call that finds it set returns false
		// until the key is resumed.
		suspendActionExecutions("SUSPEND_JmsMessageListenerAction_BY_Self");
		return true;
	}
}
