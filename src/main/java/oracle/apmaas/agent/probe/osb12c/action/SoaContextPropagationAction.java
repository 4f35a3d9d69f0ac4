/*
 * Carries APM tracing context between SOA messages and OSB transports in both directions.
 * SetSoaContext copies two properties of an outgoing SOA message into the OSB request headers.
 * SetOsbContext copies two transport headers onto the SOA message returned by an instrumented
 * call. Both are tied to the OSB entry point. Each catches any exception, logs it as a warning and
 * lets the message flow continue.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.sb.transports.TransportSender;
import com.bea.wli.sb.transports.client.SOAMessage;
import com.bea.wli.sb.transports.client.impl.SBMessageContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.soa.api.message.Message;

public class SoaContextPropagationAction 
{
	/**
	 * Property key for the propagation context on the SOA message: SetOsbContext writes it and
	 * SetSoaContext reads it.
	 */
	private static final String SOA_PROPAGATION_CONTEXT = "apmprop";
	public static class SetSoaContext extends APMStatelessAction implements OsbCommonInfo
	{
	
		public void process(LocalHolder holder) 
		{
			SBMessageContextImpl requestContext = (SBMessageContextImpl) super.getParam(holder, 0);
			try {
				Map reqHdrs = requestContext.getRequestHeaders();
				Object payload=requestContext.getRequestPayload();
				SOAMessage soaMessage = null ;
				String context =null;
				// Only a SOAMessage payload carries the properties; any other payload type leaves
				// the request headers untouched.
				if (payload instanceof SOAMessage) {
					soaMessage = (SOAMessage) payload;
					if(soaMessage !=null)
					{
						Message  message = (Message) soaMessage.getMessage();
						context = (String) message.getProperty(SOA_PROPAGATION_CONTEXT);
						// A missing header map is created and attached to the request context
						// first, so the headers written below reach the request.
						if(reqHdrs == null)
						{
							reqHdrs = new HashMap<String, String>();
							requestContext.setRequestHeaders(reqHdrs);
						}
						// The SOA property and the header use different names; if the property is
						// absent, a null value is put under the header.
						reqHdrs.put("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", context);
						context = (String) message.getProperty("X-ORACLE-APMAAS-AGENT-CONTEXT");
						reqHdrs.put("X-ORACLE-APMAAS-AGENT-CONTEXT", context);
					}
				}
				
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Failed to populate propagation context, soa-osb link is ignored",e);
			}
		 }
		public EntryPoint getEntryPoint() 
		{
			return EntryPoint.OSB;
		}
	}

	public static class SetOsbContext extends APMAroundAction implements OsbCommonInfo
	{
		public EntryPoint getEntryPoint() {
			return EntryPoint.OSB;
		}

		public void preProcess(LocalHolder holder,APMActionState diagnosticsActionState)
		{
			
		}

		public void postProcess(LocalHolder holder,APMActionState diagnosticActionState, Throwable t) {
			TransportSender transportSender =
			(TransportSender) getParam(holder, diagnosticActionState, 0);
			try {
				String context = (String) transportSender.getMetaData().getHeaders().getHeader("PROPAGATION_CONTEXT");
				// The call's return value is needed, so this work runs in postProcess; if the call
				// threw and ret is null, the resulting exception is caught below and logged.
				Message soaMessage = (Message) holder.ret;
				soaMessage.setProperty(SOA_PROPAGATION_CONTEXT, context);
				context = (String) transportSender.getMetaData().getHeaders().getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
				soaMessage.setProperty("X-ORACLE-APMAAS-AGENT-CONTEXT", context);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Failed to populate propagation context, osb-soa link is ignored",e);
			} 
		}
	}	
}
