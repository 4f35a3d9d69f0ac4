/*
 * Stand-in for SOA Suite's model of a web service binding of a composite's reference: the WSDL and the
 * service and port it calls.
 */
package oracle.fabric.composite.model;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

public class WsBindingModel {
    private final ConfigParentModel parent;
    private final Definition definition;
    private final QName serviceQName;
    private final QName portQName;

    public WsBindingModel(ConfigParentModel parent, Definition definition, QName serviceQName, QName portQName) {
        this.parent = parent;
        this.definition = definition;
        this.serviceQName = serviceQName;
        this.portQName = portQName;
    }

    public ConfigParentModel getParent() {
        return parent;
    }

    public Definition getWSDLDefinition() {
        return definition;
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    public QName getPortQName() {
        return portQName;
    }
}
