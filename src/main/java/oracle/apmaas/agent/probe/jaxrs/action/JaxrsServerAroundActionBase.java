/*
 * Abstract base for JAX-RS server around-actions that supplies the logger, invocation handler and
 * JAXRS entry point, and forwards each invocation-info operation to static methods of
 * JaxrsInvocationInfoMgr. The state these helpers read and write is held by that manager rather
 * than by the action object, so separate action subclasses share the same current and cached
 * invocation info.
 */
package oracle.apmaas.agent.probe.jaxrs.action;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfoMgr;

public abstract class JaxrsServerAroundActionBase extends APMAroundAction implements JaxrsConstants{
	
	public Logger getLogger() {
		return LOGGER;
	}

	@Override
	public InvocationHandler getInvocationHandler() {
		// HANDLER is not declared here and comes from an inherited type.
		return HANDLER;
	}

	protected JaxrsInvocationInfo getOrCreateInvocationInfo() {
		return JaxrsInvocationInfoMgr.getOrCreateInvocationInfo();
	}
	
	protected JaxrsInvocationInfo getInvocationInfo() {
		return JaxrsInvocationInfoMgr.getInvocationInfo();
	}
	
	protected JaxrsInvocationInfo getCachedInvocationInfo() {
		return JaxrsInvocationInfoMgr.getCachedInvocationInfo();
	}

	/**
	 * Passes back whatever value the manager returns.
	 */
	protected JaxrsInvocationInfo putCachedInvocationInfo(JaxrsInvocationInfo jaxrsInvocationInfo) {
		return JaxrsInvocationInfoMgr.putCachedInvocationInfo(jaxrsInvocationInfo);
	}

	protected void clearCachedInvocationInfo() {
		JaxrsInvocationInfoMgr.clearCachedInvocationInfo();
	}
	
	protected boolean invocationInfoExists() {
		return JaxrsInvocationInfoMgr.invocationInfoExists();
	}

	/**
	 * Removes the current info but does not clear the cached one, which has its own method.
	 */
	protected void removeInvocationInfo() {
		JaxrsInvocationInfoMgr.removeInvocationInfo();
	}

	@Override
	public EntryPoint getEntryPoint() {
		// Marks work recorded by every subclass as a JAX-RS entry point.
		return EntryPoint.JAXRS;
	}	
}
