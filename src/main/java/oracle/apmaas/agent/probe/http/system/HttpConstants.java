package oracle.apmaas.agent.probe.http.system;

import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface HttpConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.HTTP);

    InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.http.handler.HttpClientInvocationHandler");

    /** a path segment made of digits only (an id), replaced by "num" in operation names */
    Pattern NUMBER_PATTERN = Pattern.compile("(?<=/)[0-9]+(?=/|$)");
}
