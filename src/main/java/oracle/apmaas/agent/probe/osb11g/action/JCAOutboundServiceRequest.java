/*
 * Records an outbound OSB call made through a JCA transport endpoint. The request side takes the
 * endpoint from the instrumented object and the message context from the first argument. It stores
 * the transport options and message context, marks Wire processing, and lets the JCA outbound
 * handler add deployment and operation data from the endpoint's JCA reference. A response is built
 * only when the call threw, reusing the InvocationInfo held in the action state and adding the
 * throwable.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.jca.JCAOutboundMessageContext;
import com.bea.wli.sb.transports.jca.JCATransportEndpoint;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JCAOutboundServiceRequest {

	public static class LogJCAOutboundInvocation extends OsbRequestAroundAction {

		@Override
		protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState state) {
			try {
				JCATransportEndpoint ep = (JCATransportEndpoint) this.getThis(holder, state);
				JCAOutboundMessageContext context = (JCAOutboundMessageContext) this.getParam(holder, state, 0);
				Ref jcaRef = ep.getJCARef();
				TransportOptions transportOptions = context.getOptions();
				// Without transport options no InvocationInfo is built, and null is returned.
				if (transportOptions == null) {
					LOGGER.log(Level.WARNING, "Argument passed is null, TransportOptions");
					return null;
				}
				InvocationInfo info = new InvocationInfo(OperationGenre.OSB_JCA);
				info.put("TransportOptions", transportOptions);
				info.put("MessageContext", context);
				info.processingMode = ProcessingMode.Wire;
				// Both prepare calls run after the puts, on the same JCA reference.
				getInvocationHandler().prepareDeploymentInfo(info, jcaRef);
				getInvocationHandler().prepareOperationInfo(info, jcaRef);
				return info;
			} catch (TransportException e) {
				// A TransportException from reading the JCA reference or options is printed, and
				// the method falls through to return null.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return OsbCommonInfo.JCA_OUTBOUND_HANDLER;
		}

		@Override
		protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
			// A call that returns normally gets no response record from this action.
			if (t != null)
				return true;
			return false;
		}

		/*
		 * This method populates all the other properties like Fault Context
		 * required for the inbound-response from OSB-context.
		 */
		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
				APMActionState diagnosticsActionState, Throwable t) {
			// A null context means there is no request info to attach the failure to.
			InvocationInfo info = (InvocationInfo) diagnosticsActionState.context;
			if (info == null)
				return null;
			// The throwable is stored raw under "Throwable" and also turned into fault context.
			info.put("Throwable", t);
			info.addFaultContext(t);
			return info;
		}
	}

}
