/*
 * Helpers for probes that record one intercepted call both as an outbound call and as the matching
 * inbound request. Also resolves a business-interface method to a stable name that tells overloads
 * apart. handleOutboundInboundStart builds an InboundOutboundInfo pair and opens outbound, then
 * inbound. handleOutboundInboundEnd must later receive that same pair and closes them in the
 * reverse order. getApmMethodName memoizes its names in one static cache shared by all callers.
 */
package oracle.apmaas.agent.probe.shared.action;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.ejb.system.WeakReferencedKeyCache;

public class SharedProcessing {
  private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.PROCESSING);

  /**
   * Pairs the caller's outbound record with a clone that serves as the callee's inbound record;
   * the outbound side is the object passed in, not a copy.
   */
  public static class InboundOutboundInfo {
    public InvocationInfo inboundInvInfo;
    public InvocationInfo outboundInvInfo;

    InboundOutboundInfo(InvocationInfo invInfo) {
      outboundInvInfo = invInfo;
      inboundInvInfo = outboundInvInfo.clone();
      // With no targetHost the inbound side is given the caller's deploymentId and key; dyeConfig
      // is assigned to it in every case.
      if (invInfo.targetHost == null) {
        inboundInvInfo.deploymentId = invInfo.deploymentId;
        inboundInvInfo.deploymentIdKey = invInfo.deploymentIdKey;
      }
      inboundInvInfo.dyeConfig = invInfo.dyeConfig;
    }

    /**
     * Copies the inbound operationId only when called, so the outbound record carries whatever
     * value the inbound side holds at that moment.
     */
    public void syncOperationId() {
      outboundInvInfo.operationId = inboundInvInfo.operationId;
    }
  }

  public static InboundOutboundInfo handleOutboundInboundStart(
      InvocationHandler handler, InvocationInfo invInfo) {
    InboundOutboundInfo info = new InboundOutboundInfo(invInfo);
    handler.handleOutboundStart(info.outboundInvInfo);
    handler.handleInboundStart(info.inboundInvInfo);
    return info;
  }

  public static void handleOutboundInboundEnd(InvocationHandler handler,
      InboundOutboundInfo info, Throwable t) {
    // The same Throwable, possibly null, is attached to both records.
    info.inboundInvInfo.addFaultContext(t);
    handler.handleInboundEnd(info.inboundInvInfo);
    // Runs after handleInboundEnd and before handleOutboundEnd, so the outbound end reports the
    // operationId the inbound end left behind.
    info.syncOperationId();
    info.outboundInvInfo.addFaultContext(t);
    handler.handleOutboundEnd(info.outboundInvInfo);
  }

  /**
   * Maps Method.toString() of an interface method to its derived name; an empty stored name counts
   * as a miss.
   */
  private static final WeakReferencedKeyCache BTM_METHOD_CACHE = new WeakReferencedKeyCache();
  /**
   * Name format for the first overload in sorted order; the format below adds the overload's index
   * {1} to the rest.
   */
  private static final String OVERLOAD_METHOD_FMT0 = "{0}({0}Request,{0}Response)";
  private static final String OVERLOAD_METHOD_FMTi = "{0}({0}Request{1},{0}Response{1})";

  /**
   * Retrieve the APM supported method name from an overloaded method which contains
   * a target method signature that is passed as part of the parameters
   * 
   * @param intf
   *          The interface which contains the method from which the name will be derived
   * @param targetMethod The method used to lookup the method in the interface to use
   * @return a string representing the APM supported method name based on the target method name
   *         or the matching interface method
   */
  public static String getApmMethodName(Class intf, Method targetMethod, Logger logger) {
    if (targetMethod == null) {
      return null;
    }

    // The target is re-resolved on the interface by name and exact parameter types; either lookup
    // failure is logged and ends with null.
    Class paramTypes[] = targetMethod.getParameterTypes();
    Method targetInterfaceMethod = null;
    try {
      targetInterfaceMethod = intf.getMethod(targetMethod.getName(), paramTypes);
    } catch (SecurityException e) {
      logger.log(Level.WARNING, "Cannot access the target method in the business interface: ", e);
    } catch (NoSuchMethodException e) {
      logger.log(Level.WARNING, "No such method in the business interface: ", e);
    }
    if (targetInterfaceMethod == null) {
      logger.log(Level.SEVERE, "Cannot obtain the target business method to be invoked");
      return null;
    }

    String targetInterfaceMethodName =
        (String) BTM_METHOD_CACHE.readFromCache(targetInterfaceMethod.toString());
    if (targetInterfaceMethodName == null || targetInterfaceMethodName.length() < 1) {
      targetInterfaceMethodName = targetInterfaceMethod.getName();
      // getMethods includes inherited public methods, and every one with the same name counts as
      // an overload.
      Method businessMethods[] = intf.getMethods();
      List<Method> overloadedMethods = new ArrayList<>();
      for (int i = 0; i < businessMethods.length; i++) {
        if (businessMethods[i].getName().equals(targetInterfaceMethodName)) {
          overloadedMethods.add(businessMethods[i]);
        }
      }
      if (overloadedMethods.size() > 1) {
        Method sortedBusinessMethods[] = overloadedMethods.toArray(new Method[] {});
        // getMethods returns methods in no fixed order, so sorting by generic signature keeps each
        // overload's index, and so its name, the same between runs.
        Arrays.sort(sortedBusinessMethods, Comparator.comparing(Method::toGenericString));

        for (int i = 0; i < sortedBusinessMethods.length; i++) {
          if (sortedBusinessMethods[i].toGenericString().equals(
            targetInterfaceMethod.toGenericString())) {
            // For submit(Order) and submit(Order,User), whichever sorts second gets index 1 and
            // the name submit(submitRequest1,submitResponse1). The first gets
            // submit(submitRequest,submitResponse). A method without overloads keeps its bare
            // name.
            if (i != 0) {
              targetInterfaceMethodName =
                  MessageFormat.format(OVERLOAD_METHOD_FMTi, targetInterfaceMethodName, i);
            } else {
              targetInterfaceMethodName =
                  MessageFormat.format(OVERLOAD_METHOD_FMT0, targetInterfaceMethod.getName());
            }
            break;
          }
        }
      }
      // Stored even when there are no overloads, so the next call with this method skips the scan.
      BTM_METHOD_CACHE.storeInCache(targetInterfaceMethod.toString(), targetInterfaceMethodName);
    }
    return targetInterfaceMethodName;
  }
}
