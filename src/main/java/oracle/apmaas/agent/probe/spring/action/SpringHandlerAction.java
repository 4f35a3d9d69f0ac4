/*
 * Around-action that puts deployment details of an HTTP request into a thread-local before the
 * instrumented handler runs, and removes them afterwards. preProcess returns early when a flow
 * context already exists or the thread-local is already filled, so only the outermost call on a
 * thread fills it. It reads the first two arguments as request and response, builds a
 * SpringInvocationInfo with the unknown genre, and marks actionState.context so that postProcess
 * knows to remove the thread-local. Failures other than ThreadDeath are logged and not rethrown.
 */
package oracle.apmaas.agent.probe.spring.action;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;
import oracle.apmaas.agent.probe.spring.system.SpringConstants;
import oracle.apmaas.agent.probe.spring.system.SpringInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class SpringHandlerAction extends APMAroundAction implements SpringConstants {

  public void preProcess(LocalHolder localHolder, APMActionState actionState) {

    try {
      // if already inside a CLOUD service/operation, do nothing
      if (HANDLER.readFlowContext(null) != null) {
        return;
      }

      // already spotted within same thread
      if (INVOCATIONINFO_THREADLOCAL.get() != null) {
        return;
      }

      // get servletRequest and servletResponse arguments before we get into
      // servicing the request

      Object servletRequestObject = getParam(localHolder, actionState, 0);
      Object servletResponseObject = getParam(localHolder, actionState, 1);
      // When either argument is not an HTTP type, nothing is stored and no cleanup flag is set, so
      // postProcess leaves the thread-local alone.
      if ((!(servletRequestObject instanceof HttpServletRequest))
          || !(servletResponseObject instanceof HttpServletResponse)) {
        return;
      }
      HttpServletRequest servletRequest = (HttpServletRequest) servletRequestObject;

      SpringInvocationInfo info = new SpringInvocationInfo(OperationGenre.SPRING_UNKNOWN);

      // extract deployment details
      String contextPath = servletRequest.getContextPath();
      ContainerHttpExtractor.extractDeploymentInfo(servletRequest, contextPath, info);
      // Because nested calls return before this point, they never set the flag and never clear the
      // outer call's info.
      INVOCATIONINFO_THREADLOCAL.set(info);

      // flag for cleanup action
      actionState.context = "CLEANUP";

    } catch (ThreadDeath td) {
      // ThreadDeath is rethrown so that stopping the thread still works.
      throw td;
    } catch (Throwable t) {
      LOGGER.log(Level.WARNING, "SpringHandlerAction failed to acquire deploymentInfo and propagation context", t);
    }

  }

  public void postProcess(LocalHolder localHolder, APMActionState actionState, Throwable t) {
    // cleanup
    if ("CLEANUP".equals(actionState.context)) {
      INVOCATIONINFO_THREADLOCAL.remove();
    }
  }

  public EntryPoint getEntryPoint() {
    return EntryPoint.SPRING;
  }

}
