/*
 * Stand-in for Oracle web services' WSDL information of a client dispatch: the operations of its port type.
 */
package oracle.j2ee.ws.common.jaxws;

import java.util.List;

import javax.wsdl.Operation;

public class AddressingWSDLInfo {
    private final List<Operation> portTypeOperations;

    public AddressingWSDLInfo(List<Operation> portTypeOperations) {
        this.portTypeOperations = portTypeOperations;
    }

    public List<Operation> getPortTypeOperations() {
        return portTypeOperations;
    }
}
