package oracle.apmaas.agent.probe.oraws.system;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/** A call through Oracle web services, made or received. */
public class OraWsInvocationInfo extends InvocationInfo {

    /** the address of the called endpoint */
    public String endpointAddress;

    /** the HTTP request that carried a received call */
    public Object servletRequest;

    public OraWsInvocationInfo() {
        super(OperationGenre.ORAWS);
    }
}
