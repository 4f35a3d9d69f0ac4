/*
 * Reports direct-binding invocations as inbound. Basic info is built from the Operation in the
 * second instrumented parameter and the InvocationContext in the third, and both the target name
 * and the callback flag come from that context.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.SoaWire;
import oracle.fabric.common.InvocationContext;
import oracle.fabric.common.Operation;

public class DirectBindingInboundAction extends SoaBaseAction {

    public DirectBindingInboundAction() {

    }

    @Override
    protected ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Inbound;
    }

    @Override
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
        BasicInfo basicInfo = new BasicInfo();

        // params[1] and params[2] are cast and dereferenced without null checks, so both must be
        // present.
        Operation operation = (Operation) instrumentationInfo.params[1];
        InvocationContext invContext = (InvocationContext) instrumentationInfo.params[2];

        // The target is the simple name of the wire's source, parsed with the context's callback
        // flag.
        basicInfo.targetName = SoaWire.parseSource(invContext.getWire(), invContext.isCallback()).getSimpleName();
        basicInfo.compositeDN = invContext.getCompositeDN();
        basicInfo.operationName = operation.getName();
        // This is the same flag passed to parseSource above, so the target name and isCallback
        // agree.
        basicInfo.isCallback = invContext.isCallback();

        return basicInfo;
    }

}
