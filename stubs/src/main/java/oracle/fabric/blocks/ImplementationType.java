/*
 * Stand-in for SOA Suite's component implementation types.
 */
package oracle.fabric.blocks;

public enum ImplementationType implements MessageProcessorType {
    BPEL("implementation.bpel"), BPMN("implementation.bpmn"), CM("implementation.cm"), CQLX("implementation.cqlx"),
    DECISION("implementation.decision"), EJB("implementation.ejb"), EVENTAGENT("implementation.eventagent"),
    JAVA("implementation.java"), MEDIATOR("implementation.mediator"), RULES("implementation.rules"),
    SBPEL("implementation.sbpel"), SPRING("implementation.spring"), WORKFLOW("implementation.workflow");

    private final String type;

    ImplementationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
