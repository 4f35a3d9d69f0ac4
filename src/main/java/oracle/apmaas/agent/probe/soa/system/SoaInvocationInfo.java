package oracle.apmaas.agent.probe.soa.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.ModelInfo;

/**
 * An observation of SOA Suite: the call it was made from, what the call names (composite, target,
 * operation) and what the composite's model says of the target.
 */
public class SoaInvocationInfo extends InvocationInfo {
    public InstrumentationInfo instrumentationInfo;
    public BasicInfo basicInfo;
    public ModelInfo modelInfo;
    public boolean ignoreObservation;

    public SoaInvocationInfo(String operationGenre) {
        super(operationGenre);
    }
}
