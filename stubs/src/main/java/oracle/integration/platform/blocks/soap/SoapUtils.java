/*
 * Stand-in for SOA Suite's SOAP helpers: the WSDL operation a SOAP request message is for.
 */
package oracle.integration.platform.blocks.soap;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

public class SoapUtils {

    /**
     * The operation of the port's binding whose name (RPC style) or input part element (document
     * style) is the first element of the SOAP body; null if none is.
     */
    public static String determineOperationNameFromMessage(Definition definition, QName serviceName, QName portName,
                                                           SOAPMessage message) throws Exception {
        Service service = definition.getService(serviceName);
        Port port = service == null ? null : service.getPort(portName.getLocalPart());
        if (port == null || port.getBinding() == null) {
            return null;
        }
        Node body = message.getSOAPBody().getFirstChild();
        while (body != null && body.getNodeType() != Node.ELEMENT_NODE) {
            body = body.getNextSibling();
        }
        if (body == null) {
            return null;
        }
        QName element = new QName(body.getNamespaceURI(), body.getLocalName());
        for (Object o : (List<?>) port.getBinding().getBindingOperations()) {
            BindingOperation op = (BindingOperation) o;
            if (op.getName().equals(element.getLocalPart())) {
                return op.getName();
            }
            if (op.getOperation() != null && op.getOperation().getInput() != null
                    && op.getOperation().getInput().getMessage() != null) {
                for (Iterator<?> parts = op.getOperation().getInput().getMessage().getParts().values().iterator(); parts.hasNext();) {
                    if (element.equals(((Part) parts.next()).getElementName())) {
                        return op.getName();
                    }
                }
            }
        }
        return null;
    }
}
