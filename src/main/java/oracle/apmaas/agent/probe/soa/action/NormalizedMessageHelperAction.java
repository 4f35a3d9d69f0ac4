/*
 * Adds the agent's two propagation header names to three static sets of the NMUtil class through
 * reflection, so the headers survive direct-binding and EDN calls. The work runs as an SOA
 * entry-point action and is gated by two switches; by default it happens only once, tracked by a
 * static flag. Each set is handled in its own try block, so a failure on one set only logs a
 * warning and the other sets are still updated.
 */
package oracle.apmaas.agent.probe.soa.action;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.soa.system.SoaConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.integration.platform.common.NMUtil;

public class NormalizedMessageHelperAction implements SoaConstants {

  /**
   * Master switch, on by default; when false, process returns without touching NMUtil.
   */
  public static boolean enableOverride = GlobalDefinitions.getBoolean("oracle.apmaas.agent.soa.nm.util.override", true);

  // When set, the property lists are updated on every call, not only the first one.
  public static boolean alwaysEnable = GlobalDefinitions.getBoolean("oracle.apmaas.agent.soa.nm.util.override.always", false);

  /*
   * Adds the propagation header names to the NMUtil property lists, so that the headers are kept on direct-binding and EDN calls.
   */
  public static class WhiteListUpdater extends APMStatelessAction {
    /**
     * Set after the first pass even if some sets failed, so failures are not retried unless
     * alwaysEnable is on.
     */
    private static boolean overrideProcessed = false;

    public EntryPoint getEntryPoint() {
      return EntryPoint.SOA;
    }

    public void process(LocalHolder holder) {
      if (!enableOverride) {
        return;
      }

      if (!overrideProcessed || alwaysEnable) {
        ACTION_LOGGER.log(Level.FINEST, "Override NM property lists");

        try {
          // The field is read with a null instance, so it must be static, and setAccessible allows
          // non-public access; because Set.add ignores existing elements, repeated runs under
          // alwaysEnable leave the sets unchanged.
          Field f = NMUtil.class.getDeclaredField("transPropertyList");
          f.setAccessible(true);
          Set set = (Set) f.get(null);
          set.add("apmprop");
          set.add("X-ORACLE-APMAAS-AGENT-CONTEXT");
        } catch (Exception e) {
          ACTION_LOGGER.log(Level.WARNING,
              "Failed to add properties to list [list=transPropertyList].  DirectBinding and EDN propagation may not work.");
        }

        try {
          Field f = NMUtil.class.getDeclaredField("callbackPropertyList");
          f.setAccessible(true);
          Set set = (Set) f.get(null);
          set.add("apmprop");
          set.add("X-ORACLE-APMAAS-AGENT-CONTEXT");
        } catch (Exception e) {
          ACTION_LOGGER.log(Level.WARNING,
              "Failed to add properties to list [list=callbackPropertyList]. DirectBinding and EDN propagation may not work.");
        }

        try {
          Field f = NMUtil.class.getDeclaredField("allDefinedProperty");
          f.setAccessible(true);
          Set set = (Set) f.get(null);
          set.add("apmprop");
          set.add("X-ORACLE-APMAAS-AGENT-CONTEXT");
        } catch (Exception e) {
          ACTION_LOGGER.log(Level.WARNING,
              "Failed to add properties to list [list=allDefinedProperty]. DirectBinding and EDN propagation may not work.");
        }

        overrideProcessed = true;
      }
    }
  }
}
