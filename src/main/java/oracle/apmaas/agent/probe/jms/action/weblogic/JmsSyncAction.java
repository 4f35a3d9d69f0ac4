/*
 * Adapts the base synchronous JMS action to WebLogic and Oracle AQ clients by handing destination,
 * message, naming and queue checks to JmsUtils. needToProcess gates each intercepted call: it
 * returns false when executions are suspended under the poller key, outside WebLogic, or for a
 * target that is not a WebLogic producer or consumer or an AQ object. By default it also skips
 * temporary destinations. getTargetMethod labels the operation Publish, Send or Receive from the
 * kind of target and the destination type.
 */
package oracle.apmaas.agent.probe.jms.action.weblogic;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.probe.jms.action.BaseJmsSyncAction;
import oracle.apmaas.agent.probe.jms.system.JmsEnvCheck;
import oracle.apmaas.agent.probe.jms.system.JmsInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.jms.AQjmsObject;

import weblogic.jms.client.WLConsumerImpl;
import weblogic.jms.client.WLProducerImpl;
import weblogic.jms.common.DestinationImpl;

public class JmsSyncAction extends BaseJmsSyncAction {
	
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
		// Uses the destination already stored on the invocation info rather than resolving it
		// again; a null one yields the unknown-destination placeholder.
		return JmsUtils.getDestinationName(iInfo.jmsDestination);
	}

	@Override
	protected String getDeploymentName(JmsInvocationInfo iInfo,
			LocalHolder holder, APMActionState state, Object target) {
		return JmsUtils.getDeploymentName(iInfo.jmsDestination);
	}
	
	@Override
	protected String getTargetMethod(LocalHolder holder, APMActionState state, Object target, Destination destination) {
		// Only producers are split into Publish or Send, and every other target is labelled
		// Receive. A producer whose destination is not a WebLogic DestinationImpl, such as an AQ
		// topic, still reports Send.
		if (target instanceof MessageProducer) {
			if (destination instanceof DestinationImpl) {
				DestinationImpl destinationImpl = (DestinationImpl)destination;
				int destType = destinationImpl.getType();
				if (destType == DestinationImpl.TYPE_TOPIC || destType == DestinationImpl.TYPE_TEMP_TOPIC) {
					return "Publish";
				}
			}
			return "Send";
		}
		return "Receive";
	}
	
	@Override
	protected boolean needToProcess(LocalHolder holder, APMActionState state) {
		if (areActionExecutionsSuspended("SUSPEND_JmsSyncAction_BY_JmsPollerAction")) {
			return false;
		}
		if (!JmsEnvCheck.IS_WEBLOGIC) {
			return false;
		}
		Object target = this.getThis(holder, state);
		// Any exception while inspecting the target or resolving its destination is swallowed, and
		// the call is then not processed.
		try {
			// AQ availability is tested before the AQjmsObject check, so that check only runs when
			// the AQ classes are present.
			if (target instanceof WLProducerImpl || target instanceof WLConsumerImpl ||
				(JmsEnvCheck.IS_AQ_AVAILABLE && target instanceof AQjmsObject))
			{
				if (IS_TEMPAORARY_DESTINATION_OBSERVATION_ENABLED) {
					return true;
				}
				
				// With temporary observation off, calls on temporary queues or topics are skipped;
				// a null destination does not count as temporary, so the call is still processed.
				if (!JmsUtils.isTemporaryDestination(getDestination(holder, state, target))) {
					return true;
				}
			}
		} catch (Exception ignore) {}
		return false;
	}

}
