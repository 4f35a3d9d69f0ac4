package oracle.apmaas.agent.instrumentation.definition;

/**
 * The genres of the observed operations.
 */
public interface OperationGenre {
    String UNKNOWN = "UNKNOWN";
    String AKKA_HTTP = "AKKA_HTTP";
    String CUSTOM = "CUSTOM";
    String EJB = "EJB";
    String HTTP = "HTTP";
    String JAXRS = "JAXRS";
    String JAXWS = "JAXWS";
    String JDBC = "JDBC";
    String JMS = "JMS";
    String QUEUE = "QUEUE";
    String TOPIC = "TOPIC";
    String ORAWS = "ORAWS";
    String OSB_BUSINESS = "OSB_BUSINESS";
    String OSB_JCA = "OSB_JCA";
    String OSB_PIPELINE = "OSB_PIPELINE";
    String OSB_PROXY = "OSB_PROXY";
    String OSB_SPLITJOIN = "OSB_SPLITJOIN";
    String SERVLET = "SERVLET";
    String SIMULATOR = "SIMULATOR";
    String SOA_B2B = "SOA_B2B";
    String SOA_BPEL = "SOA_BPEL";
    String SOA_BPMN = "SOA_BPMN";
    String SOA_BUSINESS_RULES = "SOA_BUSINESS_RULES";
    String SOA_DECISION = "SOA_DECISION";
    String SOA_DIRECT = "SOA_DIRECT";
    String SOA_EDN = "SOA_EDN";
    String SOA_HC = "SOA_HC";
    String SOA_JCA = "SOA_JCA";
    String SOA_LOCAL = "SOA_LOCAL";
    String SOA_MEDIATOR = "SOA_MEDIATOR";
    String SOA_REST = "SOA_REST";
    String SOA_SBPEL = "SOA_SBPEL";
    String SOA_SPRING = "SOA_SPRING";
    String SOA_UNKNOWN = "SOA_UNKNOWN";
    String SOA_WORKFLOW = "SOA_WORKFLOW";
    String SOA_WS = "SOA_WS";
    String SPRING_CONTROLLER = "SPRING_CONTROLLER";
    String SPRING_REST_CONTROLLER = "SPRING_REST_CONTROLLER";
    String SPRING_SERVICE = "SPRING_SERVICE";
    String SPRING_UNKNOWN = "SPRING_UNKNOWN";
}
