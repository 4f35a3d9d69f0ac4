/*
 * Stand-in for Oracle web services' SOAP helpers: the name of the first element of a SOAP body.
 */
package oracle.j2ee.ws.common.soap;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

public class SoapUtils {

    public static QName getSOAPBodyFirstChildQName(SOAPMessage message) {
        try {
            for (Node n = message.getSOAPBody().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    return new QName(n.getNamespaceURI(), n.getLocalName());
                }
            }
            return null;
        } catch (SOAPException e) {
            throw new IllegalStateException("unreadable SOAP body", e);
        }
    }
}
