/*
 * Instruments Jersey request handling on WebLogic to record each inbound JAX-RS operation and the
 * nested calls made through sub-resource locators. JerseyEntryAction.preProcess must run first,
 * because it creates the invocation info that every other action reads through
 * invocationInfoExists and getOrCreateInvocationInfo; each other action returns early when that
 * info is absent. RequestEventAction stores the ContainerRequest in the info.
 * ResourceMethodEventAction or SubResourceLocatorEventAction then names the operation and starts
 * it unless the name is excluded. The sub-resource actions raise a depth counter and open nested
 * records through SUB_HANDLER. The operation is ended either by AddHeadToResponse or by
 * JerseyEntryAction.postProcess, which also clears the invocation info and the propagation-context
 * thread locals.
 */
package oracle.apmaas.agent.probe.jaxrs.action.weblogic;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.AbstractSubResourceLocator;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.action.JaxrsServerAroundActionBase;
import oracle.apmaas.agent.probe.jaxrs.action.JaxrsServerStatelessActionBase;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.ActionUtils;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Holds the shared exclusion set and the helpers that start an inbound operation; the probe
 * actions are its nested static classes.
 */
public class JaxrsServerEventAction
{

  // excluded operation names, read from a comma separated property
  public static Set<String> excludedOperationNames = new HashSet<String>();
  static {
    try {
      // excluded operation:  JaxRSResourceProviderService.getResource(String,String,String)[SUB]
      String operationListString = GlobalDefinitions.getProperty("oracle.apmaas.agent.soa.rest.exclude.operations",
             "JaxRSResourceProviderService.getResource_String_String_String_SUB");
      // With a comma, each piece is trimmed and blank pieces are dropped, so "A, ,B" yields {A,
      // B}. Without a comma the whole value is one name, and a blank value adds nothing, which
      // leaves no operation excluded.
      if (operationListString.contains(","))
      {
        String[] operations = operationListString.split(",");
        for (String operation: operations)
        {
          operation = operation.trim();
          if (!operation.isEmpty())
          {
            excludedOperationNames.add(operation);
          }
        }
      }
      else
      {
        operationListString = operationListString.trim();
        if (!operationListString.isEmpty())
        {
          excludedOperationNames.add(operationListString.trim());
        }
      }
    }
    catch (Exception e)
    {
      // fall back to the default excluded operation
      excludedOperationNames.add("JaxRSResourceProviderService.getResource_String_String_String_SUB");
    }
  }


  /**
   * Builds info.operationName from the resource class's simple name, "Service." and the name
   * JaxrsOperation builds from the Java method. That call also receives the method's HTTP method
   * and an overload flag, which is computed against getMethods(), so only public methods count.
   * For a class named Orders, the name begins "OrdersService.".
   */
  private static void populateInvocationInfo(final JaxrsInvocationInfo info, AbstractMethod resourceMethod)
  {
    final Class<?> targetResourceClass = resourceMethod.getResource().getResourceClass();
    final Method targetMethod = resourceMethod.getMethod();
    final Method[] allMethods = targetResourceClass.getMethods();
    final boolean overloadMethod = JaxrsOperation.isOverloadMethod(targetMethod, allMethods);
    final String httpMethod = JaxrsOperation.getHTTPMethod(targetMethod);
    final String serviceName = targetResourceClass.getSimpleName();

    info.operationName = serviceName + "Service." + JaxrsOperation.buildOperationName(targetMethod, httpMethod, overloadMethod);
  }

  /**
   * Naming runs first because the exclusion check needs the name. Both the older JAXRS header and
   * the newer AGENT header are read before any branch.
   */
  private static void handleInboundStart(final JaxrsInvocationInfo info, AbstractMethod resourceMethod, ContainerRequest request, InvocationHandler handler)
  {
    // handle inbound start
    populateInvocationInfo(info, resourceMethod);
    String oldContextPropagation = request.getHeaderValue("X-ORACLE-APMAAS-JAXRS-CONTEXT");
    String contextPropagation = request.getHeaderValue("X-ORACLE-APMAAS-AGENT-CONTEXT");

    // check if operation name is excluded
    if (excludedOperationNames.contains(info.operationName))
    {
      // should set propagation context to temp ThreadLocal
      JaxrsConstants.PROPAGATION_CONTEXT.set(contextPropagation);
      JaxrsConstants.PROPAGATION_CONTEXT_V1.set(oldContextPropagation);
      info.ignoreService = true;
      return;
    }
    
    // When both headers are present, the older JAXRS header wins and only it is handed to the
    // handler.
    if (oldContextPropagation != null)
    {
      handler.setPropagationContextV1(oldContextPropagation);
    }
    else if (contextPropagation != null)
    {
      handler.setPropagationContext(contextPropagation);
    }

    // Both end paths call handleInboundEnd only when operationName is non-empty and
    // info.processedStart is true.
    handler.handleInboundStart(info);
  }

  /**
   * Saves the Jersey ContainerRequest (parameter index 1) under JAXRS_SERVER_REQUEST_KEY, so that
   * a later start can read the propagation headers from it.
   */
  public static class RequestEventAction extends JaxrsServerStatelessActionBase
  {
    public void process(LocalHolder holder)
    {
      try
      {
        ContainerRequest request = (ContainerRequest) getParam(holder, 1);

        if (!invocationInfoExists())
        {
          LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'onRequest' call");

          return;
        }

        final JaxrsInvocationInfo invocationInfo = getOrCreateInvocationInfo();

        invocationInfo.put("JAXRS_SERVER_REQUEST_KEY", request);
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "JAX-RS probe server side: failed during JAX-RS 'onRequest' call", e);

        // Dropping the info on failure makes every later action for this request return early.
        removeInvocationInfo();
      }
    }
  }

  /**
   * Starts the root operation when Jersey matches a plain resource method, but only at depth 0.
   * Inside a locator chain, SubResourceLocatorEventAction already started it.
   */
  public static class ResourceMethodEventAction extends JaxrsServerStatelessActionBase
  {
    public void process(LocalHolder holder)
    {
      try
      {
        if (!invocationInfoExists())
        {
          LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'onResourceMethod' call");

          return;
        }

        AbstractResourceMethod resourceMethod = (AbstractResourceMethod) getParam(holder, 1);

        // Without a method or resource there is nothing to name, so no operation is started here.
        if (resourceMethod == null || resourceMethod.getResource() == null)
        {
          if (LOGGER.isLoggable(Level.FINER))
          {
            LOGGER.log(Level.FINER, "Not a valid resource method during JAX-RS 'onResourceMthod' call");
          }

          return;
        }

        final JaxrsInvocationInfo invocationInfo = getOrCreateInvocationInfo();

        // A positive depth means SubResourceLocatorInvokeAction has already run for this request.
        if (invocationInfo.getSubServiceDepth() > 0)
        {
          return;
        }

        // If RequestEventAction did not store a request, this is null; handleInboundStart then
        // throws on getHeaderValue, and the catch below drops the invocation info.
        ContainerRequest request = (ContainerRequest) invocationInfo.get("JAXRS_SERVER_REQUEST_KEY");

        JaxrsServerEventAction.handleInboundStart(invocationInfo, resourceMethod, request, getInvocationHandler());
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "JAX-RS probe server side: failed during JAX-RS 'onResourceMethod' call", e);

        removeInvocationInfo();
      }
    }
  }

  /**
   * Wraps the servlet-level entry into Jersey. preProcess creates fresh invocation info with
   * deployment data taken from the servlet request. postProcess ends the operation if it is still
   * open and always clears the per-request state when info existed.
   */
  public static class JerseyEntryAction extends JaxrsServerAroundActionBase
  {
    @Override
    public Logger getLogger()
    {
      return LOGGER;
    }


    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
    {
      // The HttpServletRequest is parameter index 2; it is used only to extract deployment
      // information.
      HttpServletRequest request = (HttpServletRequest) getParam(holder, diagnosticsActionState, 2);

      // Info still present at entry belongs to an earlier request, so it is discarded and this
      // request starts clean.
      if (invocationInfoExists())
      { 
        LOGGER.log(Level.FINER, "invocation info does not clean correctly");
        removeInvocationInfo();
      }

      final JaxrsInvocationInfo invocationInfo = getOrCreateInvocationInfo();
      WeblogicJerseyExtractor.extractDeploymentInfo(invocationInfo, request);
    }

    protected InvocationHandler getSubHandler()
    {
      return SUB_HANDLER;
    }

    public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
    {
      JaxrsInvocationInfo info = null;
      // This flag becomes false only when no operation was started. The flow context is then left
      // alone, but the invocation info and thread locals are still removed.
      boolean needCleanup = true;

      try
      {
        if (!invocationInfoExists())
        {
          LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'service' call");

          return;
        }

        info = getOrCreateInvocationInfo();

        InvocationHandler handler = getInvocationHandler();
        // The end is skipped if AddHeadToResponse already ended the operation or if it was
        // excluded; the finally block still cleans up.
        if (info.isAlreadyHandleEnd() || info.ignoreService)
        {
          return;
        }

        if ((info.operationName == null) || info.operationName.length() == 0 || !info.processedStart)
        {
          if (LOGGER.isLoggable(Level.FINER))
          {
            LOGGER.log(Level.FINER, "cannot find operation name from invocation info, skip the handleInboundEnd()");
          }

          needCleanup = false;
          return;
        }

        if (t != null)
        {
          info.addFaultContext(t);
        }

        // The thrown error, if any, was attached as fault context just before, so the end record
        // carries it.
        handler.handleInboundEnd(info);
        // Marking the end prevents a second handleInboundEnd call for the same operation.
        info.setAlreadyHandleEnd(true);


        String responsePropContext = handler.getResponsePropagationContext();
        if (responsePropContext != null)
        {
          
          // The HttpServletResponse is parameter index 3. Both header names are written, so a
          // caller that reads either name finds the context.
          HttpServletResponse response = (HttpServletResponse) getParam(holder, diagnosticActionState, 3);
          
          response.addHeader("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT", responsePropContext);
          response.addHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", responsePropContext);
        }

      }
      catch (Exception e)
      {
        // handleInboundEnd() failed
        LOGGER.log(Level.WARNING, "JAX-RS probe server side: failed during JAX-RS 'service' call", e);

        // Returning here still runs the finally block, so state is cleared even when ending fails.
        return;
      }
      finally
      {
        // info stays null only when no invocation info existed on entry, in which case there is
        // nothing to clear.
        if (info != null)
        {
          if (needCleanup)
          {
            InvocationHandler subHandler = getSubHandler();
            subHandler.clearFlowContext(info);
          }

          removeInvocationInfo();
          
          // Remove ThreadLocal variable
          JaxrsConstants.PROPAGATION_CONTEXT_V1.remove();
          // This also clears the thread locals that handleInboundStart filled for excluded
          // operations.
          JaxrsConstants.PROPAGATION_CONTEXT.remove();
        }
      }
    }
  }


  /**
   * Ends the operation from the instrumented Jersey response object. It reads the
   * ContainerResponse and the servlet response from that object's private fields "cResponse" and
   * "response" by reflection. It adds an operation id header and propagation headers, and marks
   * the end so that JerseyEntryAction does not repeat it.
   */
  public static class AddHeadToResponse extends JaxrsServerAroundActionBase
  {
    @Override
    public Logger getLogger()
    {
      return LOGGER;
    }

    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
    {
      return;
    }

    public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
    {
      try
      {
        if (!invocationInfoExists())
        {
          LOGGER.log(Level.WARNING, "invocation info does not exist while adding head to response");
          return;
        }

        // The instrumented object itself; its class is what the reflective field lookups run
        // against.
        Object responseObj = getThis(holder, diagnosticActionState);
        if (responseObj == null)
        {
          return;
        }

        JaxrsInvocationInfo info = getOrCreateInvocationInfo();

        // This is the same gate as in JerseyEntryAction, so nothing is ended for an operation that
        // was never started.
        if (info.operationName == null || info.operationName.length() == 0 || !info.processedStart)
        {
          if (LOGGER.isLoggable(Level.FINER))
          {
            LOGGER.log(Level.FINER, "cannot find operation name from invocation info, skip the handleInboundEnd()");
          }

          return;
        }

        if (t != null)
        {
          info.addFaultContext(t);
        }
        // if the http code is fault, add fault context
        Field jaxrsResponseField = responseObj.getClass().getDeclaredField("cResponse");
        jaxrsResponseField.setAccessible(true);
        ContainerResponse jaxrsResponse = (ContainerResponse) jaxrsResponseField.get(responseObj);
        // A status that isFaultStatusCode accepts is recorded as text; for example, 404 would
        // become "HTTP 404".
        if (jaxrsResponse != null && JaxrsOperation.isFaultStatusCode(jaxrsResponse.getStatus()))
        {
          info.addFaultContext("HTTP " + jaxrsResponse.getStatus());
        }

        // get response from the 'response' field
        Field responseField = responseObj.getClass().getDeclaredField("response");
        responseField.setAccessible(true);
        HttpServletResponse response = (HttpServletResponse) responseField.get(responseObj);

        InvocationHandler handler = getInvocationHandler();
        // set operation id header to response
        ActionUtils.setResponseHeader(handler.getCurrentOperationId(info), response);


        handler.handleInboundEnd(info);
        info.setAlreadyHandleEnd(true);


        String responsePropContext = handler.getResponsePropagationContext();
        // The response field can hold null, so the headers are added only when both the response
        // and the context exist.
        if (responsePropContext != null && response != null)
        {
          
          response.addHeader("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT", responsePropContext);
          response.addHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", responsePropContext);
        }
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "server: add header to response failed", e);
      }

    }

  }

  // helper classes
  public static class JaxrsSubServiceContext
  {
    /**
     * The object whose locator method is being invoked. It is saved by
     * SubResourceLocatorInvokeAction and read by SubResourceLocatorEventAction to name the nested
     * record.
     */
    private Object targetObject;
    /**
     * The nested record opened for a non-root locator. SubResourceLocatorInvokeAction.postProcess
     * ends it when the depth is above 1.
     */
    private SharedProcessing.InboundOutboundInfo subInvocationInfo;

    public JaxrsSubServiceContext(Object targetObjectOfService)
    {
      targetObject = targetObjectOfService;
    }

    public Object getTargetObject()
    {
      return targetObject;
    }

    public SharedProcessing.InboundOutboundInfo getSubInvocationInfo()
    {
      return subInvocationInfo;
    }

    public void setSubInvocationInfo(SharedProcessing.InboundOutboundInfo subInvocationInfo)
    {
      this.subInvocationInfo = subInvocationInfo;
    }

    /**
     * Opens a nested record in Wire mode named "<TargetSimpleClassName>Service.<javaMethodName>";
     * for example, target Items and method getItem give "ItemsService.getItem". Unlike the root
     * name, it uses neither the HTTP method nor the overload flag. The deployment names are copied
     * from the root info so that the nested record shares them.
     */
    public static SharedProcessing.InboundOutboundInfo handleOutboundInboundStart(Object targetObject, Method method,
        JaxrsInvocationInfo rootInvInfo, InvocationHandler handler)
    {
      InvocationInfo subInvInfo = new InvocationInfo(OperationGenre.JAXRS);
      subInvInfo.operationName = targetObject.getClass().getSimpleName() + "Service." + method.getName();
      subInvInfo.processingMode = ProcessingMode.Wire;
      subInvInfo.deploymentName = rootInvInfo.deploymentName;
      subInvInfo.deploymentFileName = rootInvInfo.deploymentFileName;

      return SharedProcessing.handleOutboundInboundStart(handler, subInvInfo);
    }
  }

  /**
   * Wraps the invocation of a sub-resource locator, using SUB_HANDLER and SUB_LOGGER. preProcess
   * records the target and raises the depth. postProcess ends the nested record, if depth shows
   * one was opened.
   */
  public static class SubResourceLocatorInvokeAction extends JaxrsServerAroundActionBase
  {
    @Override
    public Logger getLogger()
    {
      return SUB_LOGGER;
    }

    @Override
    public InvocationHandler getInvocationHandler()
    {
      return SUB_HANDLER;
    }

    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
    {
      try
      {
        if (!invocationInfoExists())
        {
          SUB_LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'invokeSubLocator' call");

          return;
        }

        // Parameter index 0 is the object whose locator is about to run.
        Object targetObject = getParam(holder, diagnosticsActionState, 0);

        // save context of target object for next invoke action
        JaxrsSubServiceContext subContext = new JaxrsSubServiceContext(targetObject);

        JaxrsInvocationInfo rootInvInfo = getOrCreateInvocationInfo();
        // The context is stored both in the root info, for SubResourceLocatorEventAction, and in
        // the action state, for this action's postProcess; each locator call replaces the stored
        // entry.
        rootInvInfo.put("JAXRS_SUBRESOURCE_INFO_KEY", subContext);
        // After the first locator the depth is 1, which is enough to make
        // ResourceMethodEventAction skip its start.
        rootInvInfo.increaseSubServiceDepth();

        diagnosticsActionState.context = subContext;
      }
      catch (Exception e)
      {
        SUB_LOGGER.log(Level.WARNING, "JAX-RS probe sub service: try to collect target service info failed.", e);
        removeInvocationInfo();
      }
    }

    public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
    {
      try
      {
        if (!invocationInfoExists())
        {
          SUB_LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'invokeSubLocator' call");

          return;
        }

        JaxrsInvocationInfo rootInvInfo = getOrCreateInvocationInfo();
        if (rootInvInfo.notInSubServiceMode())
        {
          LOGGER.log(Level.WARNING, "JAX-RS probe sub service: not in sub service model");
          return;
        }

        JaxrsSubServiceContext subContext = (JaxrsSubServiceContext) diagnosticActionState.context;
        // At depth 1, nothing is ended here. Above 1, the record stored in the context by
        // SubResourceLocatorEventAction is ended, with the thrown error if there was one.
        if (rootInvInfo.getSubServiceDepth() > 1)
        {
          SharedProcessing.InboundOutboundInfo subInvocationInfo = subContext.getSubInvocationInfo();

          SharedProcessing.handleOutboundInboundEnd(getInvocationHandler(), subInvocationInfo, t);
        }
      }
      catch (Exception e)
      {
        SUB_LOGGER.log(Level.WARNING, "JAX-RS probe sub service: handle outbound & inbound end failed", e);
        removeInvocationInfo();
      }
    }
  }

  /**
   * Fires when Jersey matches a sub-resource locator. For the root service, the locator itself
   * names and starts the root operation, so exclusion applies to it. Otherwise a nested record is
   * opened for the locator method on the saved target.
   */
  public static class SubResourceLocatorEventAction extends JaxrsServerStatelessActionBase
  {
    protected InvocationHandler getSubHandler()
    {
      return SUB_HANDLER;
    }

    public void process(LocalHolder holder)
    {
      try
      {
        if (!invocationInfoExists())
        {
          SUB_LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'onSubResourceLocator' call");

          return;
        }

        AbstractSubResourceLocator locator = (AbstractSubResourceLocator) getParam(holder, 1);

        JaxrsInvocationInfo rootInvInfo = getOrCreateInvocationInfo();
        if (rootInvInfo.notInSubServiceMode())
        {
          SUB_LOGGER.log(Level.WARNING, "JAX-RS probe sub service: not in sub resource mode");
          return;
        }

        if (rootInvInfo.isRootService())
        {
          ContainerRequest request = (ContainerRequest) rootInvInfo
              .get("JAXRS_SERVER_REQUEST_KEY");

          JaxrsServerEventAction.handleInboundStart(rootInvInfo, locator, request, getInvocationHandler());
        }
        else
        {
          // This reads the context most recently stored by
          // SubResourceLocatorInvokeAction.preProcess.
          JaxrsSubServiceContext subContext = (JaxrsSubServiceContext) rootInvInfo
              .get("JAXRS_SUBRESOURCE_INFO_KEY");
          Method method = locator.getMethod();

          SharedProcessing.InboundOutboundInfo subServerInfo = JaxrsSubServiceContext.handleOutboundInboundStart(subContext.getTargetObject(), method, rootInvInfo,
              getSubHandler());
          subContext.setSubInvocationInfo(subServerInfo);
        }
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "JAX-RS probe sub service: try to get locator failed.", e);
        removeInvocationInfo();
      }
    }
  }

  /**
   * Wraps the final invocation of a method on a sub-resource object: parameter index 0 is the
   * Method and index 1 is the target. preProcess opens a nested record and postProcess ends it;
   * both skip excluded operations and invocations not in sub-service mode.
   */
  public static class SubResourceInvokeAction extends JaxrsServerAroundActionBase
  {
    @Override
    public InvocationHandler getInvocationHandler()
    {
      return SUB_HANDLER;
    }

    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
    {
      try
      {
        if (!invocationInfoExists())
        {
          LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'invoke' call");

          return;
        }

        JaxrsInvocationInfo rootInvInfo = getOrCreateInvocationInfo();
        if (rootInvInfo.notInSubServiceMode() || rootInvInfo.ignoreService)
        {
          return;
        }

        // Raising the depth here also moves later locator ends in this request above depth 1.
        rootInvInfo.increaseSubServiceDepth();

        Method method = (Method) getParam(holder, diagnosticsActionState, 0);
        Object targetObject = getParam(holder, diagnosticsActionState, 1);

        SharedProcessing.InboundOutboundInfo subServerInfo = JaxrsSubServiceContext
            .handleOutboundInboundStart(targetObject, method, rootInvInfo, getInvocationHandler());
        // The action state carries the nested record to postProcess, because nothing else keeps
        // it.
        diagnosticsActionState.context = subServerInfo;
      }
      catch (Exception e)
      {
        SUB_LOGGER.log(Level.WARNING, "JAX-RS probe sub service: pre-process last sub resource invoker failed", e);
        removeInvocationInfo();
      }
    }

    public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
    {
      try
      {
        if (!invocationInfoExists())
        {
          LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'invoke' call");

          return;
        }

        JaxrsInvocationInfo rootInvInfo = getOrCreateInvocationInfo();
        if (rootInvInfo.notInSubServiceMode() || rootInvInfo.ignoreService)
        {
          return;
        }

        SharedProcessing.InboundOutboundInfo subServerInfo = (SharedProcessing.InboundOutboundInfo) diagnosticActionState.context;

        // The nested record is ended with the thrown error, if there was one.
        SharedProcessing.handleOutboundInboundEnd(getInvocationHandler(), subServerInfo, t);
      }
      catch (Exception e)
      {
        SUB_LOGGER.log(Level.WARNING, "JAX-RS probe sub service: post-process last sub resource invoker failed", e);
        removeInvocationInfo();
      }
    }
  }
}
