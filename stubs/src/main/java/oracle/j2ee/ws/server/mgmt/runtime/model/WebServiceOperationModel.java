/*
 * Stand-in for Oracle web services' runtime model of a service operation: its name and the element
 * its input message carries in the SOAP body.
 */
package oracle.j2ee.ws.server.mgmt.runtime.model;

import javax.xml.namespace.QName;

public class WebServiceOperationModel {
    private final QName operationName;
    private final QName inputElement;

    public WebServiceOperationModel(QName operationName, QName inputElement) {
        this.operationName = operationName;
        this.inputElement = inputElement;
    }

    public QName getOperationName() {
        return operationName;
    }

    public QName getInputElement() {
        return inputElement;
    }
}
