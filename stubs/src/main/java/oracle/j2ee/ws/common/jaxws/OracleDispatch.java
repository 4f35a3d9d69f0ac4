/*
 * Stand-in for Oracle web services' client dispatch: the port a client sends its messages to (endpoint
 * address, service name, WSDL information).
 */
package oracle.j2ee.ws.common.jaxws;

import javax.xml.namespace.QName;

public class OracleDispatch {
    private final String endpointAddress;
    private final QName serviceName;
    private final AddressingWSDLInfo addressingWSDLInfo;

    public OracleDispatch(String endpointAddress, QName serviceName, AddressingWSDLInfo addressingWSDLInfo) {
        this.endpointAddress = endpointAddress;
        this.serviceName = serviceName;
        this.addressingWSDLInfo = addressingWSDLInfo;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }

    public QName getServiceName() {
        return serviceName;
    }

    public AddressingWSDLInfo getAddressingWSDLInfo() {
        return addressingWSDLInfo;
    }
}
