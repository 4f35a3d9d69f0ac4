package oracle.apmaas.agent.probe.jaxws.action.chain;

import javax.xml.namespace.QName;

import com.sun.xml.ws.api.handler.MessageHandler;

/**
 * The agent's handler in a JAX-WS handler chain, knowing the service it observes. A message handler
 * of the RI: it runs with the SOAP handlers and sees the RI's message and WSDL port.
 */
@SuppressWarnings("rawtypes")
public interface WLSMessageHandler extends MessageHandler {

    QName getServiceName();

    void setServiceName(QName serviceName);
}
