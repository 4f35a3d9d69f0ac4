package oracle.apmaas.agent.probe.jaxws.action.chain;

import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.MessageContext;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * The agent's handler for an HTTP binding, which takes logical handlers only. Its messages carry no
 * SOAP body, so the operation is the HTTP method of the request.
 */
@SuppressWarnings("rawtypes")
public class JaxWsLogicalChainHandler extends JaxWsChainHandler implements LogicalHandler {

    @Override
    protected String extractOperationSuffix(MessageContext messageContext, InvocationInfo info) {
        String method = (String) messageContext.get(MessageContext.HTTP_REQUEST_METHOD);
        return method != null ? method : "invoke";
    }
}
