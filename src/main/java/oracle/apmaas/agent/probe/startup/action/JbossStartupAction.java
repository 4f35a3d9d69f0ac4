/*
 * Records the JBoss MBean server once the instrumented startup call returns. postProcess reads the
 * instrumented object's "mBeanServer" member through ObjectExplorer and stores it in the static
 * JbossStartupInfo.mBeanServer. preProcess does nothing. Any exception is swallowed, which leaves
 * the static field as it was.
 */
package oracle.apmaas.agent.probe.startup.action;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;
import oracle.apmaas.agent.probe.startup.system.JbossStartupInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JbossStartupAction {

  public static class JbossJMXServiceAction extends APMAroundAction {

    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {

    }

    public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {

      try {
        Object thisObj = getThis(holder, diagnosticActionState);
        if (thisObj != null) {
          // capture the JBoss MBean server from the instrumented service
          ObjectExplorer objectExplorer = new ObjectExplorer(thisObj);
          // This overwrites the static field on every call where the lookup succeeds.
          JbossStartupInfo.mBeanServer = objectExplorer.getMemberObject("mBeanServer", null).getObject();
        }
      } catch (Exception e) {
      }
    }

    public EntryPoint getEntryPoint() {
      return EntryPoint.STARTUP;
    }

    /**
     * Flags this as a configuration action rather than one that reports data.
     */
    public boolean isConfigurationAction() {
      return true;
    }

  }

}
