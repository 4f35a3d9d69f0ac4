package oracle.apmaas.agent.probe.osb12c.system;

import com.bea.wli.sb.services.dispatcher.DispatchContext;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface OsbCommonInfo {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.OSB);

    String OSB_HANDLER = "oracle.apmaas.agent.probe.osb12c.handler.OsbInvocationHandler";

    IOsbHandlerBase PROXY_SERVICE_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase PIPELINE_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase BUSINESS_SERVICE_HANDLER_2 = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase SPLIT_JOIN_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase SPLIT_JOIN_HANDLER_2 = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);

    /** set while a pipeline publishes a message */
    ThreadLocal<Boolean> isPublish = new ThreadLocal<Boolean>();

    /** the dispatch context of the split-join being started on this thread */
    ThreadLocal<DispatchContext> splitJoinKey = new ThreadLocal<DispatchContext>();
}
