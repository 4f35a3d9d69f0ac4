package oracle.apmaas.agent.probe.osb11g.handler;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.transports.TransportOptions;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime for the Service Bus 11g actions. A service's project is its deployment and its path (with
 * the operation the message calls) its operation. An observation of a message sent with transport options
 * becomes the flow context of that message: it is passed on in the options' opaque data, where the next
 * service reads it, and for the inbound half of a wire it is the current thread's Service Bus flow context
 * until the send returns.
 */
public class OsbInvocationHandler extends BaseInvocationHandler implements IOsbHandlerBase {

    static final String FLOW_CONTEXT = "FLOW_CONTEXT";

    private static final ThreadLocal<InvocationInfo> THREAD_FLOW_CONTEXT = new ThreadLocal<InvocationInfo>();

    @Override
    public void prepareDeploymentInfo(InvocationInfo info, Ref ref) {
        if (ref != null) {
            info.deploymentName = ref.getProjectName();
            info.additionalDeploymentInfo = ref.getTypeId();
        }
    }

    @Override
    public void prepareOperationInfo(InvocationInfo info, Ref ref) {
        if (ref != null) {
            String operation = getOperationName(info, ref);
            info.operationName = operation == null || operation.isEmpty() ? ref.getFullName() : ref.getFullName() + "." + operation;
        }
    }

    @Override
    public String getOperationName(InvocationInfo info, Ref ref) {
        TransportOptions options = (TransportOptions) info.get("TransportOptions");
        return options == null ? null : options.getOperationName();
    }

    @Override
    public void writeFlowContextToThreadLocal(InvocationInfo info) {
        THREAD_FLOW_CONTEXT.set(info);
    }

    @Override
    public void clearFlowContextFromThreadLocal(InvocationInfo info) {
        InvocationInfo written = info != null ? info : THREAD_FLOW_CONTEXT.get();
        THREAD_FLOW_CONTEXT.remove();
        if (written != null) {
            clearFlowContext(written);
        }
    }

    /** the flow context the message came with, else the one of the current thread */
    @Override
    public InvocationInfo readFlowContext(InvocationInfo info) {
        if (info == null) {
            InvocationInfo written = THREAD_FLOW_CONTEXT.get();
            return written != null ? written : super.readFlowContext(null);
        }
        Object flowContext = null;
        RouterContext routerContext = (RouterContext) info.get("RouterContext");
        if (routerContext != null) {
            flowContext = OsbCommonUtils.getContext(routerContext.getRouterOptions(), FLOW_CONTEXT, true);
        }
        if (flowContext == null) {
            flowContext = OsbCommonUtils.getContext((TransportOptions) info.get("TransportOptions"), FLOW_CONTEXT, true);
        }
        return flowContext instanceof InvocationInfo ? (InvocationInfo) flowContext : super.readFlowContext(info);
    }

    @Override
    public void handleInboundStart(InvocationInfo info) {
        super.handleInboundStart(info);
        TransportOptions options = (TransportOptions) info.get("TransportOptions");
        if (options != null) {
            OsbCommonUtils.setContext(options, FLOW_CONTEXT, true, info);
            if (info.processingMode == ProcessingMode.Wire) {
                THREAD_FLOW_CONTEXT.set(info);
            }
        }
    }

    @Override
    public void handleInboundEnd(InvocationInfo info) {
        super.handleInboundEnd(info);
        InvocationInfo written = THREAD_FLOW_CONTEXT.get();
        // the observation itself, or the marker of its response written by the service it called
        if (written == info || written != null && written.operationId == null && written.operationGenre.equals(info.operationGenre)) {
            THREAD_FLOW_CONTEXT.remove();
        }
    }
}
