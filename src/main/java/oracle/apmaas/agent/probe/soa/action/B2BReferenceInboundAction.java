/*
 * Marks B2B reference invocations as inbound by always returning ProcessingMode.Inbound,
 * inheriting every other step from SoaBaseAction.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;

public class B2BReferenceInboundAction extends SoaBaseAction {

    public B2BReferenceInboundAction() {

    }

    @Override
    protected ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Inbound;
    }

}
