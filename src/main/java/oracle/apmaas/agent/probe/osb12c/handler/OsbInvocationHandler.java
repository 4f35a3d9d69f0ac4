package oracle.apmaas.agent.probe.osb12c.handler;

import com.bea.wli.sb.services.dispatcher.DispatchContext;

import java.net.URI;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;

/**
 * The runtime for the Service Bus 12c actions: deployment and operation from the service's reference as
 * for 11g; an observation of a dispatched message is passed on as the message's flow context in its
 * dispatch options, and a split-join run makes the flow context it was started with current on its thread.
 */
public class OsbInvocationHandler extends oracle.apmaas.agent.probe.osb11g.handler.OsbInvocationHandler implements IOsbHandlerBase {

    static final String FLOW_CONTEXT = "FLOW_CONTEXT";

    @Override
    public void handleInboundStart(InvocationInfo info) {
        super.handleInboundStart(info);
        OsbCommonUtils.setContext((DispatchContext) info.get("DispatchContext"), FLOW_CONTEXT, true, info);
    }

    @Override
    public void writeFlowContextToThreadLocal(InvocationInfo info) {
        refreshFlowContext(flowContextOf(info));
    }

    @Override
    public void clearFlowContext(InvocationInfo info) {
        super.clearFlowContext(info == null ? null : flowContextOf(info));
    }

    private static InvocationInfo flowContextOf(InvocationInfo info) {
        Object flowContext = info.get(FLOW_CONTEXT);
        return flowContext instanceof InvocationInfo ? (InvocationInfo) flowContext : info;
    }

    @Override
    public String getTargetHost(InvocationInfo info) {
        URI uri = targetUri(info);
        return uri == null ? null : uri.getHost();
    }

    @Override
    public int getTargetPort(InvocationInfo info) {
        URI uri = targetUri(info);
        if (uri == null) {
            return -1;
        }
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    private static URI targetUri(InvocationInfo info) {
        DispatchContext context = (DispatchContext) info.get("DispatchContext");
        return context == null ? null : context.getOptions().getURI();
    }
}
