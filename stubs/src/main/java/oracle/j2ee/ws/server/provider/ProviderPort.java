/*
 * Stand-in for Oracle web services' server port of a service: its name and its operations, matched
 * to a request by the first element of the SOAP body.
 */
package oracle.j2ee.ws.server.provider;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import oracle.j2ee.ws.common.soap.SoapUtils;
import oracle.j2ee.ws.server.mgmt.runtime.model.WebServiceOperationModel;

public class ProviderPort {
    private final QName serviceName;
    private final List<WebServiceOperationModel> operations;

    public ProviderPort(QName serviceName, WebServiceOperationModel... operations) {
        this.serviceName = serviceName;
        this.operations = Arrays.asList(operations);
    }

    public QName getServiceName() {
        return serviceName;
    }

    /** the operation whose input element the request carries, or null */
    public WebServiceOperationModel getOperationModelFromInputMessage(SOAPMessage request) {
        QName element = SoapUtils.getSOAPBodyFirstChildQName(request);
        for (WebServiceOperationModel operation : operations) {
            if (operation.getInputElement().equals(element)) {
                return operation;
            }
        }
        return null;
    }
}
