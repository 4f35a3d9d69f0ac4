/*
 * Observes outbound EJB calls made through WebLogic RMI stubs. Because the mode is Outbound, the
 * base flow first calls isRemoteClient and drops calls whose stub points into this JVM. It then
 * resolves the business interface and fills the target host and port. Those values come from the
 * stub's remote reference host ID, cast to Channel.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.AgentProcessingException;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.ejb.system.EJBActionContext;
import oracle.apmaas.agent.probe.ejb.system.weblogic.EjbWlsConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.ejb.spi.BusinessObject;
import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.internal.StubInfo;
import weblogic.rmi.internal.StubInfoIntf;
import weblogic.rmi.spi.Channel;

public class EjbWlsCallLoggingAction extends BaseEjbWlsAction implements EjbWlsConstants {
	@Override
	protected ProcessingMode getProcessingMode() {
		// Outbound mode is what makes the base flow consult isRemoteClient before resolving the
		// interface or deployment data.
		return ProcessingMode.Outbound;
	}

	@Override
	protected boolean isRemoteClient(LocalHolder holder, APMActionState state) {
		Object target = getThis(holder, state);
		// The target is cast to a stub type. The host ID of its remote reference tells whether the
		// bean lives in this JVM.
		RemoteReference reference = ((StubInfoIntf) target).getStubInfo().getRemoteRef();
		JVMID jvmid = (JVMID) reference.getHostID();
		return !jvmid.isLocal();
	}

	@Override
	protected Class getBusinessInterface(Object callee, LocalHolder holder, APMActionState state) {
		Class businessInterface = EJBActionContext.getSessionBean3xBusinessIntf();
		if (businessInterface == null) {
			// fall back to the stub's interfaces, skipping BusinessObject
			businessInterface = callee.getClass().getInterfaces()[1];
			if (businessInterface == BusinessObject.class) {
				businessInterface = callee.getClass().getInterfaces()[2];
			}
		}
		return businessInterface;
	}

        public boolean isRemoteAddress(InvocationInfo info, RemoteReference reference) {
        	JVMID jvmId = (JVMID) reference.getHostID();
        	return !jvmId.isLocal();
        }

        @Override
	protected InvocationHandler getHandler() {
		return HANDLER;
	}

	@Override
	public Logger getLogger() {
		return Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.EJB);
	}

	/**
	 * Fetch the host and port of the remote session bean service.
	 */
	@Override
	protected void fetchDeploymentInfo(InvocationInfo info, LocalHolder holder, APMActionState state) {
		try {
			JVMID jvmId = getJvmId(holder, state);
			// If getJvmId returns null, this cast and call throw, and the catch wraps the error in
			// AgentProcessingException. A port of 7001 is stored as "7001".
			info.targetHost = ((Channel) jvmId).getPublicAddress();
			info.targetPort = Integer.toString(((Channel) jvmId).getPublicPort());
		} catch (Exception e) {
			throw new AgentProcessingException("Ejb failed getting deployment information - observation is skipped ", e);
		} 
	}

	/**
	 * Returns the JVMID of the remote reference held by the stub, or null if it
	 * cannot be obtained.
	 * 
	 * @param holder
	 * @param state
	 * @return
	 */
	private JVMID getJvmId(LocalHolder holder, APMActionState state) {
		Object target = getThis(holder, state);

		// A missing link anywhere from stub info to remote reference to host ID is logged and
		// gives null rather than an exception.
		StubInfo stubInfo = ((StubInfoIntf) target).getStubInfo();
		if (stubInfo == null) {
			getLogger().log(Level.WARNING,
					"Cannot get the stub info. Cannot get host port of the remote session bean service");
			return null;
		}

		RemoteReference reference = stubInfo.getRemoteRef();
		if (reference == null) {
			getLogger().log(Level.WARNING,
					"Cannot get remote referance instance of the session bean service");
			return null;
		}

		return (JVMID) reference.getHostID();
	}
}
