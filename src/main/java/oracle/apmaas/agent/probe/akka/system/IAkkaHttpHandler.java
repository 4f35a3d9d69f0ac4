package oracle.apmaas.agent.probe.akka.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;

/**
 * The runtime as the Akka HTTP server actions see it.
 */
public interface IAkkaHttpHandler extends InvocationHandler {

    /** the request URL of a served request as it is put in the server context header of the response */
    String serializeRequestUrl(String requestUrl);
}
