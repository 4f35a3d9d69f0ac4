/*
 * Traces outbound HttpURLConnection calls made inside an already monitored flow.
 * ClientConnectAction runs before connect(). When the thread has a flow context with no unfinished
 * outbound call and the connection carries no propagation header, it builds an HttpInvocationInfo,
 * sets the V1 and V2 propagation headers and stores the info in the flow context's
 * monitoredHttpURLConnections map, keyed by the connection. ClientInputStreamAction later takes
 * that stored info, or builds a new one if connect() was not seen, and swaps the map value to null
 * so a connection is reported at most once. Its inject and collect overrides act on the
 * urlConnection held in the returned info.
 */
package oracle.apmaas.agent.probe.http.action;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.http.system.HttpConstants;
import oracle.apmaas.agent.probe.http.system.HttpInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class HttpClientAction implements HttpConstants {

  /**
   * Read once when the class loads, with a default of false; while it stays false,
   * createOperationName rewrites each NUMBER_PATTERN match in the URL path to the literal "num".
   */
  public static boolean disableNumberReplacement = GlobalDefinitions.getBoolean("oracle.apmaas.agent.http.disableNumberReplacement", false);

  /**
   * Only preProcess does any work; it injects headers and records the connection, and reporting is
   * left to ClientInputStreamAction.
   */
  public static class ClientConnectAction extends APMAroundAction {

    @Override
    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
      InvocationInfo callerFlowContext = getFlowContext();
      if (callerFlowContext == null) {
        return;
      }
      
      Object connectObject = getThis(holder,diagnosticsActionState);
      if (connectObject == null) {
        return;
      }
      
      HttpInvocationInfo info = null;
      try {
        info = new HttpInvocationInfo();
        if (connectObject instanceof HttpURLConnection) {
          
          HttpURLConnection urlConnection = (HttpURLConnection)connectObject;
          
          // A connection already in the map is skipped even when its value is null. So a repeated
          // connect(), or a connect() after the stream action has consumed the entry, neither
          // injects again nor replaces the info.
          if (callerFlowContext.monitoredHttpURLConnections != null && callerFlowContext.monitoredHttpURLConnections.containsKey(urlConnection)) {
            return;
          }
          
          // A connection that already carries a V2 or V1 outbound header is neither injected nor
          // recorded, so it is not monitored at all.
          if (!propagationAlreadyPresent(urlConnection)) {
            populateConnectionInfo(urlConnection, info);
            // Index 0 holds the V1 context, written under two header names, and index 1 holds the
            // V2 context.
            String[] propContexts = HANDLER.generatePropagationContexts(info);
            try {
              //this will enter only when connect() is called for HttpURLConnection, which is sufficient to inject V1 propagation context.
              urlConnection.setRequestProperty("X-ORACLE-APMAAS-JAXRS-CONTEXT", propContexts[0]);
              urlConnection.setRequestProperty("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", propContexts[0]);
              info.headersInjectedV1 = true;
              //inject V2 propagation context
              urlConnection.setRequestProperty("X-ORACLE-APMAAS-AGENT-CONTEXT", propContexts[1]);
              info.headersInjected = true;
            } catch (ThreadDeath td) {
              // ThreadDeath is rethrown so that stopping the thread still works; every other
              // failure is absorbed.
              throw td;
            } catch (Throwable t) {
              //in case any exception in injecting header, we want to make sure it does not interfere customer application flow
              info.headersInjectedV1 = true;
              info.headersInjected = true;
              if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "HTTP probe client side: failed to inject propagation headers.", t);
              }
            }
            
            // The map is created on first use and stays on the caller's flow context, which the
            // stream action shares.
            if (callerFlowContext.monitoredHttpURLConnections == null) {
              callerFlowContext.monitoredHttpURLConnections = new HashMap<>();
              callerFlowContext.monitoredHttpURLConnections.put(urlConnection, info);
            } else {
              if(!callerFlowContext.monitoredHttpURLConnections.containsKey(urlConnection)) {
                callerFlowContext.monitoredHttpURLConnections.put(urlConnection, info);
              }
            }
          }
        } else {
          // getThis returned some object that is not an HttpURLConnection; the call is logged and
          // nothing is recorded.
          LOGGER.log(Level.WARNING, "HTTP probe client side: failed to get HttpURLConnection instance");
        }
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "HTTP probe client side: Failed during preProcess of HttpURLConnection.connect call.", e);
      }
    }
    
    @Override
    public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
    }

    @Override
    public EntryPoint getEntryPoint() {
      return EntryPoint.HTTP_CLIENT;
    }
  }
    
  /**
   * Its start hook returns the info to report, or null to report nothing; its end hook adds any
   * thrown fault to that info.
   */
  public static class ClientInputStreamAction extends DataReportingAction {

    @Override
    public Logger getLogger() {
      return LOGGER;
    }
    
    @Override
    protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
      InvocationInfo callerFlowContext = getFlowContext();
      if (callerFlowContext == null) {
        return null;
      }
      Object connectObject = getThis(holder,state);
      if (connectObject == null) {
        return null;
      }
      HttpInvocationInfo info = null;
      try {
        if (connectObject instanceof HttpURLConnection) {
          HttpURLConnection urlConnection = (HttpURLConnection)connectObject;
          // There are three cases. A key with info returns that info once. A key with a null value
          // returns null because the connection was already handled. A missing key builds new
          // info.
          if (callerFlowContext.monitoredHttpURLConnections != null && callerFlowContext.monitoredHttpURLConnections.containsKey(urlConnection)) {
            // Found a monitored HttpURLConnection; reuse the info recorded on connect().
            info = (HttpInvocationInfo) callerFlowContext.monitoredHttpURLConnections.get(urlConnection);
            if (info != null) {
              //set it to null once it's processed, so it is not reported again
              callerFlowContext.monitoredHttpURLConnections.put(urlConnection,null);
            }
            return info;
          } else {
            // The same header check as on connect keeps connections that already carry propagation
            // headers out of the report.
            if (propagationAlreadyPresent(urlConnection)) {
              return null;
            } else {
              // connect() was not intercepted for this connection, so the header flags are still
              // false and the inject overrides will try to set the headers.
              info = new HttpInvocationInfo();
              populateConnectionInfo(urlConnection, info);
              if (callerFlowContext.monitoredHttpURLConnections == null) {
                callerFlowContext.monitoredHttpURLConnections = new HashMap<>();
              }
              //in case the HttpURLConnection is reused by client app, we put a null value here to signify that a connection has been established.
              callerFlowContext.monitoredHttpURLConnections.put(urlConnection,null);
              return info;
            }
          }
        } else {
          LOGGER.log(Level.WARNING, "HTTP probe client side: failed to get URLConnection instance");
        }
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "HTTP probe client side: failed during http populateInvocationInfoStart() call", e);
      }
      return null;
    }

    @Override
    protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {
      try {
        // state.context holds the info returned by populateInvocationInfoStart; it is null when
        // that method chose not to report.
        HttpInvocationInfo info  = (HttpInvocationInfo) state.context;
        if (info == null) {
          return;
        }

        if (t != null) {
          info.addFaultContext(t);
        }
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "HTTP probe client side: failed during http populateInvocationInfoEnd() call", e);
      }
    }


    @Override
    protected InvocationHandler getHandler() {
      return HANDLER;
    }
    
    @Override
    protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
      if (invocationInfo instanceof HttpInvocationInfo) {
        HttpInvocationInfo info = (HttpInvocationInfo) invocationInfo;
        HttpURLConnection connObject = info.urlConnection;
        // The V1 headers are written at most once and are skipped if ClientConnectAction already
        // set or gave up on them.
        if (!info.headersInjectedV1 && connObject != null) {
          try {
            connObject.setRequestProperty("X-ORACLE-APMAAS-JAXRS-CONTEXT", propagationContext);
            connObject.setRequestProperty("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", propagationContext);
            info.headersInjectedV1 = true;
          } catch (ThreadDeath td) {
            throw td;
          } catch (Throwable t) {
            //in case any exception in injecting header, we want to make sure it does not interfere customer application flow
            info.headersInjectedV1 = true;
            info.headersInjected = true;
            if (LOGGER.isLoggable(Level.FINER)) {
              LOGGER.log(Level.FINER, "HTTP probe client side: failed to inject propagation headers.", t);
            }
          }
        }
      }
    }
    
    @Override
    protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
      if (invocationInfo instanceof HttpInvocationInfo) {
        HttpInvocationInfo info = (HttpInvocationInfo) invocationInfo;
        HttpURLConnection connObject = info.urlConnection;
        // This guard works like the V1 one, using the headersInjected flag for the V2 header.
        if (!info.headersInjected && connObject != null) {
          try {
            connObject.setRequestProperty("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
            info.headersInjected = true;
          } catch (ThreadDeath td) {
            throw td;
          } catch (Throwable t) {
            //in case any exception in injecting header, we want to make sure it does not interfere customer application flow
            info.headersInjectedV1 = true;
            info.headersInjected = true;
            if (LOGGER.isLoggable(Level.FINER)) {
              LOGGER.log(Level.FINER, "HTTP probe client side: failed to inject propagation headers.", t);
            }
          }
        }
      }
    }
    
    @Override
    protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
      if (invocationInfo instanceof HttpInvocationInfo) {
        HttpInvocationInfo info = (HttpInvocationInfo) invocationInfo;
        HttpURLConnection connObject = info.urlConnection;
        // Reading the response clears the unknownOperationName mark that populateConnectionInfo
        // set.
        info.unknownOperationName = false;
        //check for V1, and then V2 propagation response context
        String header = connObject.getHeaderField("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT");
        if (header == null)
        {
          header = connObject.getHeaderField("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
        }
        return header;
      }
      return null;
    }

    @Override
    protected ProcessingMode getProcessingMode() {
      return ProcessingMode.Outbound;
    }

    @Override
    public EntryPoint getEntryPoint() {
      return EntryPoint.HTTP_CLIENT;
    }
  }
  
  private static void populateConnectionInfo(HttpURLConnection urlConnection, HttpInvocationInfo info) {

    URL url = urlConnection.getURL();
    
    // Destination host
    info.targetHost = url.getHost();
    
    // Destination port
    info.targetPort = String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    
    // HTTP Method of the request
    String requestMethod = urlConnection.getRequestMethod();
    
    // Operation name built from the URL and the request method
    info.operationName = createOperationName(url, requestMethod);

    // The connection is kept so later hooks can set request headers and read response headers on
    // it.
    info.urlConnection = urlConnection;
    
    //operationName here will be unknown because operation is based on url endpoint after request/response is made
    info.unknownOperationName = true;
    
    //mark the call as asynchronous
    info.isAsynchronousCall = true;
  }
  
  /**
   * Returns null when there is no caller flow context, or while another outbound call of that flow
   * is unfinished, so nested outbound calls are not monitored.
   */
  private static InvocationInfo getFlowContext() {
    InvocationInfo callerFlowContext = HANDLER.readFlowContext(null);
    if (callerFlowContext == null) {
      return null;
    }
    if (callerFlowContext.hasUnfinishedOutboundCall) {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.log(Level.FINER, "HTTP Client probe: Another Outbound call is still in progress. [callerOpName=" + callerFlowContext.operationName + "]");
      }
      return null;
    }
    return callerFlowContext;
  }

  /**
   * The V2 header is checked before the V1 outbound header; the JAXRS header name is not checked
   * here.
   */
  private static boolean propagationAlreadyPresent(HttpURLConnection urlConnection) {
    if (urlConnection.getRequestProperty("X-ORACLE-APMAAS-AGENT-CONTEXT") != null)
    {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.log(Level.FINER, "HTTP Client probe: V2 Propagation Context already present.  Request will not be monitored.");
      }
      return true;
    }
    else if (urlConnection.getRequestProperty("X-ORACLE-APMAAS-OUTBOUND-CONTEXT") != null) {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.log(Level.FINER, "HTTP Client probe: V1 Propagation Context already present.  Request will not be monitored.");
      }
      return true;
    }
    return false;
  }

  /**
   * Creates Outbound HTTP operation name from given url and http method.
   */
  public static String createOperationName(URL url, String requestMethod) {
    String operationName = "";

    // A null URL yields an empty name, and the request method is dropped as well.
    if (url == null) {
      return "";
    }

    String path = url.getPath();
    if (!disableNumberReplacement) {
      // Every match of NUMBER_PATTERN in the path is replaced by "num". The host and port are left
      // untouched because only the path is matched.
      Matcher m = NUMBER_PATTERN.matcher(path);
      path = m.replaceAll("num");
    }

    // A non-null result from the handler's formatter replaces the path; null keeps the
    // number-replaced path.
    String tempPath = HANDLER.formatUrlPath(path, EntryPoint.HTTP_CLIENT);
    if (tempPath != null) {
      path = tempPath;
    }

    if (url.getPort() != -1) {
      operationName = String.format("%s://%s:%s%s", url.getProtocol(), url.getHost(), url.getPort(), path);
    } else {
      operationName = String.format("%s://%s%s", url.getProtocol(), url.getHost(), path);
    }

    // A null request method leaves the name without the parenthesised method suffix.
    if (requestMethod != null) {
      operationName += " " + "(" + requestMethod + ")";
    }
    return operationName;

  }

  
  
}
