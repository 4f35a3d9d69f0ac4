package oracle.apmaas.agent.probe.soa.handler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime handler of the SOA actions. Besides the base runtime it makes the propagation context
 * naming a given observation, and a flow context standing for the remote caller named by a
 * propagation context (an event's publisher, a Mediator that routes in parallel), which ends when
 * the thread's flow context is set back to none.
 */
public class SoaInvocationHandler extends BaseInvocationHandler implements SoaHandlerUtils {

    /** the caller named by a propagation context, standing in the flow context of this thread */
    static class RemoteFlowContext extends InvocationInfo {
        RemoteFlowContext(String callerId) {
            operationId = callerId;
            processingMode = ProcessingMode.Inbound;
        }
    }

    @Override
    public String canonicalize(String url) {
        try {
            URL u = new URL(url.trim());
            int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
            return new URL(u.getProtocol().toLowerCase(Locale.ENGLISH), u.getHost().toLowerCase(Locale.ENGLISH), port,
                u.getFile()).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
        return buildFlowContext(propagationContext, CONTEXT_PREFIX);
    }

    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
        return buildFlowContext(propagationContext, CONTEXT_V1_PREFIX);
    }

    public String getPropagationContext(SoaInvocationInfo info) {
        return info != null && info.operationId != null ? generatePropagationContexts(info)[1] : null;
    }

    public String getPropagationContextV1(SoaInvocationInfo info) {
        return info != null && info.operationId != null ? generatePropagationContexts(info)[0] : null;
    }

    /** for null: no flow context any more, i.e. the remote callers standing in it are dropped */
    @Override
    public void refreshFlowContext(InvocationInfo info) {
        if (info != null) {
            super.refreshFlowContext(info);
            return;
        }
        while (readFlowContext(null) instanceof RemoteFlowContext) {
            clearFlowContext(null);
        }
    }

    private static InvocationInfo buildFlowContext(String propagationContext, String prefix) {
        if (propagationContext == null || !propagationContext.startsWith(prefix) || propagationContext.length() == prefix.length()) {
            return null;
        }
        return new RemoteFlowContext(propagationContext.substring(prefix.length()));
    }
}
