package oracle.apmaas.agent.probe.jaxrs.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface JaxrsConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.JAXRS);

    /** the sub-resource (locator) actions log here */
    Logger SUB_LOGGER = Logger.getLogger(LOGGER.getName() + ".sub");

    /** the JAX-RS runtime handler; it also implements {@link JaxrsHandlerUtils} */
    InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.jaxrs.handler.JaxrsInvocationHandler");

    /** the handler of the sub-resource observations */
    InvocationHandler SUB_HANDLER = HANDLER;

    /** the handler of the CXF (Tomcat) server actions */
    InvocationHandler TOMCAT_HANDLER = HANDLER;

    /** the caller's contexts of a request whose resource is excluded, for the SOA REST service that serves it */
    ThreadLocal<String> PROPAGATION_CONTEXT = new ThreadLocal<String>();

    ThreadLocal<String> PROPAGATION_CONTEXT_V1 = new ThreadLocal<String>();
}
