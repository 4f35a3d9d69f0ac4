/*
 * Builds the info for a local SOA invocation from the instrumented call's arguments, and always
 * marks it local and in wire mode.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.SoaWire;
import oracle.fabric.common.InvocationContext;
import oracle.fabric.common.Operation;

public class LocalInvocationAction extends SoaBaseAction {

  @Override
  public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    return ProcessingMode.Wire;
  }

  @Override
  protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
    // Expects the call's third argument to be the invocation context and its second the operation;
    // any other layout throws ClassCastException.
    InvocationContext ic = (InvocationContext) instrumentationInfo.params[2];
    BasicInfo basicInfo = new BasicInfo();
    basicInfo.compositeDN = ic.getCompositeDN();
    // The target is the simple name of the wire's source side, parsed with the callback flag.
    basicInfo.targetName = SoaWire.parseSource(ic.getWire(), ic.isCallback()).getSimpleName();
    basicInfo.operationName = ((Operation) instrumentationInfo.params[1]).getName();
    basicInfo.isCallback = ic.isCallback();
    basicInfo.isLocal = true;
    return basicInfo;
  }

}
