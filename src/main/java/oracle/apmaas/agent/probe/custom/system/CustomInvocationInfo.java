package oracle.apmaas.agent.probe.custom.system;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

public class CustomInvocationInfo extends InvocationInfo {

    public CustomInvocationInfo() {
        super(OperationGenre.CUSTOM);
    }
}
