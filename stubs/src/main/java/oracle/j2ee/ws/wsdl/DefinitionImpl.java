/*
 * Stand-in for Oracle web services' WSDL definition of a deployed service: a WSDL4J definition.
 */
package oracle.j2ee.ws.wsdl;

public class DefinitionImpl extends com.ibm.wsdl.DefinitionImpl {
    private static final long serialVersionUID = 1L;
}
