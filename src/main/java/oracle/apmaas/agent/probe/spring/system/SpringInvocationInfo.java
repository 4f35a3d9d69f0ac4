package oracle.apmaas.agent.probe.spring.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

public class SpringInvocationInfo extends InvocationInfo {

    public SpringInvocationInfo(String operationGenre) {
        super(operationGenre);
    }
}
