package oracle.apmaas.agent.probe.osb11g.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface OsbCommonInfo {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.OSB);

    String OSB_HANDLER = "oracle.apmaas.agent.probe.osb11g.handler.OsbInvocationHandler";

    IOsbHandlerBase PROXY_SERVICE_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase BUSINESS_SERVICE_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase JCA_INBOUND_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase JCA_OUTBOUND_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
    IOsbHandlerBase SPLIT_JOIN_HANDLER = (IOsbHandlerBase) AgentClassLoader.getInvocationHandler(OSB_HANDLER);
}
