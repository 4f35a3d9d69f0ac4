/*
 * Stateless counterpart of the around-action base, with the same logger, handler and JAXRS entry
 * point but delegating only creation, existence checks and removal of the invocation info to
 * JaxrsInvocationInfoMgr, so it sees the same info as the around actions.
 */
package oracle.apmaas.agent.probe.jaxrs.action;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfoMgr;

public abstract class JaxrsServerStatelessActionBase extends APMStatelessAction implements JaxrsConstants{
	
	public Logger getLogger() {
		return LOGGER;
	}

	@Override
	public InvocationHandler getInvocationHandler() {
		return HANDLER;
	}

	protected JaxrsInvocationInfo getOrCreateInvocationInfo() {
		return JaxrsInvocationInfoMgr.getOrCreateInvocationInfo();
	}
	
	/**
	 * Lets a subclass test for info without creating it as a side effect.
	 */
	protected boolean invocationInfoExists() {
		return JaxrsInvocationInfoMgr.invocationInfoExists();
	}

	protected void removeInvocationInfo() {
		// Info removed here is also gone for the around actions that share the manager.
		JaxrsInvocationInfoMgr.removeInvocationInfo();
	}

	@Override
	public EntryPoint getEntryPoint() {
		return EntryPoint.JAXRS;
	}	
}
