/*
 * Classifies these invocations as inbound by returning ProcessingMode.Inbound for every
 * SoaInvocationInfo, inheriting the rest of the processing from SoaBaseAction.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;

public class DecisionInboundAction extends SoaBaseAction {

    /**
     * The default constructor.
     */
    public DecisionInboundAction() {

    }

    @Override
    public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Inbound;
    }

}
