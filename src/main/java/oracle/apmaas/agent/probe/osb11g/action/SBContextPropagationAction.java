/*
 * Adds the agent's propagation context as a header on an outbound service-bus request before it is
 * sent. The pre-call hook runs on an SBOutboundMessageContext and reads its sender, options and
 * requestMetaData fields through reflection. The context string is read from the transport options
 * under "PROPAGATION_CONTEXT" and written to the X-ORACLE-APMAAS-OUTBOUND-CONTEXT request header.
 * The post-call hook does nothing.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ServiceTransportSender;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.sb.SBOutboundMessageContext;

import java.lang.reflect.Field;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class SBContextPropagationAction
{
    public static class SetSBContext extends APMAroundAction implements OsbCommonInfo
    {
        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticActionState)
        {
            SBOutboundMessageContext messageContext = (SBOutboundMessageContext) this.getThis(holder, diagnosticActionState);
            // The sender is read only to decide whether to go on: if it or the options are null,
            // the request is left untouched.
            ServiceTransportSender transportSender = (ServiceTransportSender) ReflectionUtil.getFieldValue(messageContext, "sender");
            TransportOptions transportOptions = (TransportOptions) ReflectionUtil.getFieldValue(messageContext, "options");
            if (transportOptions == null || transportSender == null)
            {
                return;
            }
            // If no context is stored there is nothing to forward, so no header is set.
            String outboundContext = (String) OsbCommonUtils.getContext(transportOptions, "PROPAGATION_CONTEXT", true);
            if (outboundContext != null)
            {
                // Pass the propagation context on as a header of the outbound request
                Field requestMetaDataField = ReflectionUtil.getField(messageContext.getClass(), "requestMetaData");
                // The field is looked up on the runtime class of the context, and if it is not
                // found the header is skipped.
                if (requestMetaDataField != null)
                {
                    RequestMetaData requestMetaData = (RequestMetaData) ReflectionUtil.getFieldValue(messageContext, requestMetaDataField);
                    requestMetaData.getHeaders().setHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", outboundContext);
                }
            }
        }

        /**
         * Nothing needs to happen after the send.
         */
        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
        {
        }

        @Override
        public EntryPoint getEntryPoint()
        {
            return EntryPoint.OSB;
        }
    }
}
