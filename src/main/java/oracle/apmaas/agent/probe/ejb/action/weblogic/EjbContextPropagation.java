/*
 * Carries a propagation context string across a WebLogic RMI call. The client-side action writes
 * the saved context into the outbound response under context key 31 and then clears it. The
 * server-side action reads key 31 from the inbound request and hands any value found to HANDLER.
 * Both sides must use the same key for the value to pass through.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic;

import java.io.IOException;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.ejb.system.weblogic.EjbWlsConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;

public class EjbContextPropagation {
	public static class PropagateContextClientSide extends APMStatelessAction implements EjbWlsConstants {
		public void process(LocalHolder holder) {
			OutboundResponse stream = (OutboundResponse) holder.args[0];
			try {
				// Insert the context to the client stub for the caller.
				String contextPropagation = savedEjbContext.get();
				if (contextPropagation != null) {
					stream.setContext(31, contextPropagation);
					// Removed once written so the same context is not attached again to a later
					// response.
					savedEjbContext.remove();
				}
			} catch (IOException e) {
				LOGGER.log(Level.INFO, "Error injecting propagation context. ", e);
			}
		}

		public EntryPoint getEntryPoint() {
			return EntryPoint.EJB;
		}
	}

	public static class ReadPropagatedContextServerSide extends APMAroundAction implements EjbWlsConstants {

		public void preProcess(LocalHolder holder, APMActionState state) {
			// The inbound request is the second parameter of the instrumented method.
			InboundRequest stream = (InboundRequest) getParam(holder, state, 1);
			// Read the propagated context from the inbound request.
			try {
				String contextPropagation = (String) stream.getContext(31);
				if (contextPropagation != null) {
					HANDLER.setPropagationContext(contextPropagation);
				}
			} catch (IOException e) {
				LOGGER.log(Level.INFO, "Error retrieving injected context. ", e);
			}
		}

		public void postProcess(LocalHolder holder, APMActionState diagnosticActionState,
                                Throwable t) {
			HANDLER.getPropagationContext();
		}

		public EntryPoint getEntryPoint() {
			return EntryPoint.EJB;
		}

	}

}
