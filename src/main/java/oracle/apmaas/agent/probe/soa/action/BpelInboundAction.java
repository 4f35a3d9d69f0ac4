/*
 * Treats BPEL inbound invocations as inbound SOA traffic, skipping any invocation whose third
 * instrumented parameter is null. For processed invocations, basic info is built from the
 * ComponentDN in the first parameter and the operation name string in the third, with the callback
 * flag cleared.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.soa.management.ComponentDN;

public class BpelInboundAction extends SoaBaseAction {

    public BpelInboundAction() {

    }

    @Override
    public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Inbound;
    }

    @Override
    protected boolean needToProcess(LocalHolder holder, APMActionState state) {
        // Index 2 is the same parameter that getBasicInfo reads as the operation name.
        if (APMAroundAction.getParam(holder, state, 2) == null) {
            //In the case that the 'operation' is null, we don't log anything.
            return false;
        }
        return true;
    }

    @Override
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
        BasicInfo basicInfo = new BasicInfo();

        basicInfo.compositeDN = ((ComponentDN) instrumentationInfo.params[0]).getCompositeDN();
        basicInfo.targetName = ((ComponentDN) instrumentationInfo.params[0]).getComponentName();
        basicInfo.operationName = (String) instrumentationInfo.params[2];
        // The cleared flag separates these from BpelCallbackAction, which fills the same fields
        // but sets isCallback to true.
        basicInfo.isCallback = false;

        return basicInfo;
    }
}
