/*
 * Captures what an inbound SOAP web service call carries and turns it into trace information for
 * the shared SOA action flow. The nested First action runs around the intercepted call: on entry
 * it copies the target object and every parameter into per-thread slots, plus the first value of
 * each of two propagation MIME headers, and on exit it clears all four slots. On the same thread,
 * the extract methods read and then clear the header slots. getBasicInfo derives composite, target
 * and operation names from the invocation context and operation parameters. First.preProcess must
 * run before the extract methods on that thread, or they return null.
 */
package oracle.apmaas.agent.probe.soa.action;

import javax.xml.soap.SOAPMessage;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.SoaWire;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.blocks.ServiceTarget;
import oracle.fabric.common.InvocationContext;
import oracle.fabric.common.Operation;

public class WebServiceInboundAction extends SoaBaseAction {
  
  @Override
  public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    return ProcessingMode.Inbound;
  }
  
  /**
   * Per-thread copies of the intercepted call's data, set in First.preProcess and removed in
   * First.postProcess; static, so all instances share them.
   */
  public static ThreadLocal<Object[]> paramsTL = new ThreadLocal<Object[]>();
  /**
   * Holds the first value of the older outbound-context header, or stays unset if the message
   * lacks it.
   */
  public static ThreadLocal<String> propagationInfoTLV1 = new ThreadLocal<String>();
  public static ThreadLocal<String> propagationInfoTL = new ThreadLocal<String>();
  public static ThreadLocal<Object> targetObjectTL = new ThreadLocal<Object>();
  
  /**
   * Around action that fills the thread-local slots before the intercepted method runs and clears
   * them afterwards.
   */
  public static class First extends APMAroundAction {

    @Override
    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
    {
      Object targetObject = APMAroundAction.getThis( holder, diagnosticsActionState );
      // The array is sized from the intercepted method's parameter count and filled index by
      // index, so its order matches the method signature.
      Object[] params = new Object[APMAroundAction.getParamCount( holder, diagnosticsActionState ) ];
      int paramCount = params.length;
      for(int i=0; i<paramCount; i++) {
        params[i] = APMAroundAction.getParam( holder, diagnosticsActionState, i);
      }
      targetObjectTL.set(targetObject);
      paramsTL.set(params);
      // Look for the V1 propagation header
      SOAPMessage soapMessage = (SOAPMessage)params[3];
      String[] mimeHeaders = soapMessage.getMimeHeaders().getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
      // Only the first header value is kept; if the header is absent, the slot is left untouched.
      if( mimeHeaders != null && mimeHeaders.length > 0 ) {
        propagationInfoTLV1.set(mimeHeaders[0]);
      }

      // Look for the current propagation header
      String[] newMimeHeaders = soapMessage.getMimeHeaders().getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
      if( newMimeHeaders != null && newMimeHeaders.length > 0 ) {
        propagationInfoTL.set(newMimeHeaders[0]);
      }
      
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState diagnosticsActionState, Throwable throwable)
    {
      // Runs whether or not the call threw, so a pooled thread does not carry one request's values
      // into the next.
      targetObjectTL.remove();
      paramsTL.remove();
      propagationInfoTLV1.remove();
      propagationInfoTL.remove();
    }

    @Override
    public EntryPoint getEntryPoint()
    {
      return EntryPoint.SOA;
    }
    
  }
  
  @Override
  protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
    String compositeDN = ((InvocationContext)instrumentationInfo.params[2]).getCompositeDN();
    InvocationContext ic = (InvocationContext) instrumentationInfo.params[2];
    String operationName = ((Operation) instrumentationInfo.params[1]).getName();
    String targetName;
    // If the join point class is ServiceTarget or a subtype, the name comes from the wire's source
    // end; otherwise it comes from the target end. Both are resolved with the invocation's
    // callback flag.
    if (ServiceTarget.class.isAssignableFrom(instrumentationInfo.joinpointClass)) {
      targetName = SoaWire.parseSource(ic.getWire(), ic.isCallback()).getSimpleName();
    }
    else {
      targetName = SoaWire.parseTarget(ic.getWire(), ic.isCallback()).getSimpleName();
    }
    BasicInfo basicInfo = new BasicInfo();
    basicInfo.compositeDN = compositeDN;
    basicInfo.targetName = targetName;
    basicInfo.operationName = operationName;
    basicInfo.isCallback = ic.isCallback();
    return basicInfo;
  }

  @Override
  protected String extractPropagationContext(SoaInvocationInfo iInfo) {
    // Read-and-clear: a second call on the same thread returns null until preProcess runs again.
    String propagationContextStr = propagationInfoTL.get();
    propagationInfoTL.remove();
    return propagationContextStr;
  }

  @Override
  protected String extractPropagationContextV1(SoaInvocationInfo iInfo) {
    String propagationContextStr = propagationInfoTLV1.get();
    propagationInfoTLV1.remove();
    return propagationContextStr;
  }

}
