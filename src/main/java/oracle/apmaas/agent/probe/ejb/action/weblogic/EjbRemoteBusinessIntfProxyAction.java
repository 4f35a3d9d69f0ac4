/*
 * Before the instrumented call, the runtime class of its first parameter is inspected, and its
 * first declared interface is stored in EJBActionContext, where it stands for the session bean's
 * business interface. Events from this action go through the EJB invocation handler and the EJB
 * action logger.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.ejb.system.EJBActionContext;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Records the first interface of the proxied object as the session bean
 * business interface.
 */
public class EjbRemoteBusinessIntfProxyAction extends APMAroundAction {

	public void preProcess(LocalHolder holder, APMActionState state) {
		// getInterfaces lists interfaces in declaration order, so the first one in the implements
		// list is taken. The class must implement at least one interface, since element 0 is read
		// without a length check.
		Class[] interfaces = getParam(holder, state, 0).getClass().getInterfaces();
		EJBActionContext.setSessionBean3xBusinessIntf(interfaces[0]);
	}

	public void postProcess(
			LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
		EJBActionContext.getSessionBean3xBusinessIntf();
	}

	public static final InvocationHandler HANDLER = AgentClassLoader
			.getInvocationHandler("oracle.apmaas.agent.probe.ejb.handlers.weblogic.EjbWlsInvocationHandler");
	public static final Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.EJB);

	public Logger getLogger() {
		return LOGGER;
	}

	@Override
	public InvocationHandler getInvocationHandler() {
		return HANDLER;
	}

	public EntryPoint getEntryPoint() {
		return EntryPoint.EJB;
	}

}
