/*
 * Brackets the instrumented call with a suspension under a fixed key: preProcess sets it before
 * the call, and postProcess lifts it afterwards.
 */
package oracle.apmaas.agent.probe.jms.action.weblogic;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JmsPollerAction extends APMAroundAction {

	public void preProcess(LocalHolder holder, APMActionState state) {
		suspendActionExecutions("SUSPEND_JmsSyncAction_BY_JmsPollerAction");
	}

	public void postProcess(LocalHolder holder, APMActionState state, Throwable thrown) {
		// postProcess also receives the call's exception, but the key is lifted either way.
		resumeActionExecutions("SUSPEND_JmsSyncAction_BY_JmsPollerAction");
	}
	
	public EntryPoint getEntryPoint() {
		return EntryPoint.JMS;
	}
}
