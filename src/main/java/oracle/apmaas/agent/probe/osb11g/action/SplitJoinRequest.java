/*
 * Instrumentation actions for split-join calls. Two around-actions build an InvocationInfo of
 * genre OSB_SPLITJOIN, one from a transport sender and its options and one from an inbound
 * dispatch context and callback listener. Each hands that info to the shared split-join handler
 * for deployment and operation details, and on failure adds the throwable to the info kept in the
 * action state. A third action runs before a call whose fourth argument is TransportOptions. It
 * copies a flow context, found through the dispatch context's security context, into those
 * options' opaque data under "FLOW_CONTEXT".
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.alsb.flow.messaging.dispatcher.servicebus.DispatchContextImpl;
import com.bea.alsb.flow.messaging.security.FlowSecurityContext;
import com.bea.alsb.flow.transport.FlowUtil;
import com.bea.bpel.messaging.InboundCallbackListener;
import com.bea.bpel.messaging.InboundDispatcher;
import com.bea.bpel.security.SecurityContext;
import com.bea.wli.config.Ref;
import com.bea.wli.sb.transports.ServiceTransportSender;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSendListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class SplitJoinRequest
{
    /**
     * Goes through reflection so callers can pass the dispatch context as a plain Object.
     */
    private static Object getSecurityContext(Object dispatchContext)
    {
        return ReflectionUtil.invokeMethod(dispatchContext, "getSecurityContext");
    }

    /**
     * SetFlowContext checks this result for null before using it.
     */
    private static Map getOpaqueOptions(Object securityContext)
    {
        return (Map) ReflectionUtil.invokeMethod(securityContext, "getOpaqueOptions");
    }

    /**
     * Wire-side variant: arguments 0, 1 and 2 are read as the sender, its send listener and its
     * transport options.
     */
    public static class LogSplitJoinInvocationV1 extends OsbRequestAroundAction
    {
        @Override
        protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState)
        {
            ServiceTransportSender transportSender = (ServiceTransportSender) this.getParam(holder, diagnosticsActionState, 0);
            TransportSendListener transportSendListener = (TransportSendListener) this.getParam(holder, diagnosticsActionState, 1);
            TransportOptions transportOptions = (TransportOptions) this.getParam(holder, diagnosticsActionState, 2);
            TransportEndPoint ep = transportSender.getEndPoint();

            Ref serviceRef = ep.getServiceRef();
            // Only the endpoint's first URI is used. Its string form becomes the flow reference
            // that the handler uses for deployment and operation lookup.
            Ref flowRef = FlowUtil.makeFlowRef(ep.getURI()[0].toString());

            // With no options, no InvocationInfo is built. populateResponseInvocationInfo returns
            // null whenever the action state holds no context.
            if (transportOptions == null)
            {
                LOGGER.log(Level.WARNING, "Argument passed is null, TransportOptions");
                return null;
            }
            InvocationInfo invocationInfo = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
            invocationInfo.put("TransportOptions", transportOptions);
            invocationInfo.put("ServiceRef", serviceRef);
            invocationInfo.put("FlowRef", flowRef);
            invocationInfo.processingMode = ProcessingMode.Wire;
            // Deployment info is prepared before operation info, both keyed by the same flow
            // reference.
            this.getInvocationHandler().prepareDeploymentInfo(invocationInfo, flowRef);
            this.getInvocationHandler().prepareOperationInfo(invocationInfo, flowRef);

            return invocationInfo;
        }

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t)
        {
            // The info stored in the action state context is reused, so the response adds to the
            // request's record rather than starting a new one.
            InvocationInfo invocationInfo = (InvocationInfo) diagnosticsActionState.context;
            if (invocationInfo == null)
            {
                return null;
            }
            // The throwable is kept under "Throwable" and also turned into fault context on the
            // same info.
            invocationInfo.put("Throwable", t);
            invocationInfo.addFaultContext(t);
            return invocationInfo;
        }

        @Override
        public IOsbHandlerBase getInvocationHandler()
        {
            return SPLIT_JOIN_HANDLER;
        }

        /**
         * Response processing is requested exactly when the call threw; a normal return yields
         * false.
         */
        @Override
        protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
        {
            if (t != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Inbound variant: argument 1 is the inbound context and argument 2 the callback listener
     * whose options are reused.
     */
    public static class LogSplitJoinInvocation extends OsbRequestAroundAction
    {
        @Override
        protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState)
        {
            InboundDispatcher.InboundContext inboundContext = (InboundDispatcher.InboundContext) this.getParam(holder, diagnosticsActionState, 1);

            SecurityContext securityContext = inboundContext.getSecurityContext();
            FlowSecurityContext flowSecurityContext = (FlowSecurityContext) securityContext;
            InboundCallbackListener inboundCallbackListener = (InboundCallbackListener) this.getParam(holder, diagnosticsActionState, 2);
            // Reads the listener's "options" field reflectively; a null result falls through to
            // building fresh options.
            TransportOptions transportOptions = (TransportOptions) ReflectionUtil.getFieldValue(inboundCallbackListener, "options");
            if (transportOptions == null)
            {
                // No options on the listener: build them from the flow context carried by the security context
                transportOptions = new TransportOptions();
                Map opaqueOptions = getOpaqueOptions(securityContext);
                Map opaqueData = new HashMap();
                opaqueData.put("FLOW_CONTEXT", opaqueOptions.get("FLOW_CONTEXT"));
                transportOptions.setOpaqueData(opaqueData);
                // The new options are also placed in the opaque options' stack context under
                // "TransportOptions". That is where SetFlowContext.preProcess reads them back with
                // readStackContext.
                OsbCommonUtils.setStackContext(opaqueOptions, "TransportOptions", transportOptions);
            }
            // An operation name already on the listener's options is kept; only a missing one is
            // taken from the inbound context.
            if (transportOptions.getOperationName() == null)
            {
                transportOptions.setOperationName(inboundContext.getOperation());
            }
            String processReferenceKey = inboundContext.getProcessReference().getKey();
            // The flow reference is of type "FLOW", built from the names split out of the process
            // reference key.
            Ref flowRef = Ref.makeRef("FLOW", Ref.getNames(processReferenceKey));
            InvocationInfo invocationInfo = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
            invocationInfo.put("TransportOptions", transportOptions);
            invocationInfo.put("FlowRef", flowRef);
            invocationInfo.processingMode = ProcessingMode.Wire;
            this.getInvocationHandler().prepareDeploymentInfo(invocationInfo, flowRef);
            this.getInvocationHandler().prepareOperationInfo(invocationInfo, flowRef);

            return invocationInfo;
        }

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t)
        {
            InvocationInfo invocationInfo = (InvocationInfo) diagnosticsActionState.context;
            if (invocationInfo == null)
            {
                return null;
            }
            invocationInfo.put("Throwable", t);
            invocationInfo.addFaultContext(t);
            return invocationInfo;
        }

        @Override
        public IOsbHandlerBase getInvocationHandler()
        {
            return SPLIT_JOIN_HANDLER;
        }

        @Override
        protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
        {
            if (t != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Passes the caller's flow context into the options of the transport call it is about to make.
     */
    public static class SetFlowContext extends APMAroundAction implements OsbCommonInfo
    {

        @Override
        protected boolean needToProcess(LocalHolder holder, APMActionState state)
        {
            // Disabled when OsbCommonUtils reports WebLogic 12; every other case returns true.
            if (OsbCommonUtils.isWeblogic12())
            {
                return false;
            }
            return true;
        }

        /**
         * Finds the flow context that belongs to the dispatch context's process. With no
         * "FLOW_CONTEXT" stack on the options, the lookup is delegated to
         * OsbCommonUtils.getContext. Otherwise it returns the first stack entry, in Stack
         * iteration order (oldest first), whose operationName starts with the process key. For
         * example, key "P1" matches an entry named "P1/op". It returns null if none match. Every
         * entry is cast to InvocationInfo.
         */
        private Object getFlowContextFromTransportOptions(TransportOptions transportOptions, DispatchContextImpl dispatchContext)
        {
            String processReferenceKey = dispatchContext.getProcessReference().getKey();
            Stack flowContexts = (Stack) transportOptions.get("FLOW_CONTEXT");
            if (flowContexts == null)
            {
                return OsbCommonUtils.getContext(transportOptions, "FLOW_CONTEXT", true);
            }

            // Pick the flow context whose operation belongs to this process
            for (Object context : flowContexts)
            {
                if (((InvocationInfo) context).operationName.startsWith(processReferenceKey))
                {
                    return context;
                }
            }
            return null;
        }

        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
        {
            if (this.needToProcess(holder, diagnosticsActionState) == false)
            {
                return;
            }
            TransportSendListener transportSendListener = (TransportSendListener) this.getParam(holder, diagnosticsActionState, 2);
            TransportOptions transportOptions = (TransportOptions) this.getParam(holder, diagnosticsActionState, 3);
            // The dispatch context stays an Object here and is cast to DispatchContextImpl only on
            // the "TransportOptions" path.
            Object dispatchContext = this.getParam(holder, diagnosticsActionState, 4);
            Object securityContext = getSecurityContext(dispatchContext);
            Map opaqueOptions = getOpaqueOptions(securityContext);
            // Without opaque options the outgoing TransportOptions are left untouched.
            if (opaqueOptions != null)
            {
                Object flowContext = null;
                // Options pushed by LogSplitJoinInvocation take precedence over a plain
                // "FLOW_CONTEXT" entry. If neither key is present, flowContext stays null and null
                // is still written below.
                if (opaqueOptions.containsKey("TransportOptions"))
                {
                    TransportOptions osbTransportOptions = (TransportOptions) OsbCommonUtils.readStackContext(opaqueOptions, "TransportOptions");
                    flowContext = getFlowContextFromTransportOptions(osbTransportOptions, (DispatchContextImpl) dispatchContext);
                }
                else if (opaqueOptions.containsKey("FLOW_CONTEXT"))
                {
                    flowContext = opaqueOptions.get("FLOW_CONTEXT");
                }
                // An existing opaque data map is updated in place so its other entries survive.
                // Otherwise a one-entry map is installed.
                if (transportOptions.getOpaqueData() != null)
                {
                    transportOptions.getOpaqueData().put("FLOW_CONTEXT", flowContext);
                }
                else
                {
                    Map opaque = new HashMap();
                    opaque.put("FLOW_CONTEXT", flowContext);
                    transportOptions.setOpaqueData(opaque);
                }
            }
        }

        /**
         * Intentionally empty: the work happens before the call, and nothing is recorded after it.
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
