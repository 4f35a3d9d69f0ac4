/*
 * Narrows WebLogic EJB call logging to clustered calls: the start hook reuses the InvocationInfo
 * held by EJBActionContext for the cluster stub only when the call's first parameter is a remote
 * address, and supplies no invocation handler of its own.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.ejb.system.EJBActionContext;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.rmi.extensions.server.RemoteReference;

public class EjbClusterCallLoggingAction extends EjbWlsCallLoggingAction {
	@Override
	protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
		// With no cluster stub info recorded, the call is not treated as clustered and nothing is
		// started.
		InvocationInfo info = EJBActionContext.getClusterStubTL();
		if (info == null) {
			return null;
		}

		if (isRemoteAddress(info,(RemoteReference) getParam(holder, state, 0))) {
			if (getLogger().isLoggable(Level.FINEST)) {
				getLogger().log(Level.FINEST, "The EJB client is working in a cluster environment");
			}
			return info;
		} 
		return null;
	}

	@Override
	public InvocationHandler getInvocationHandler() {
		return null;
	}
}
