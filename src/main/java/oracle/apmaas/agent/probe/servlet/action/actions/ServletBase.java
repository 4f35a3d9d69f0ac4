/*
 * Traces servlet and filter calls. preProcess runs before the call: it captures the request and
 * response, skips excluded packages, the container JSP servlets and ignored servlet classes,
 * detects the framework, and reads propagation headers. It then starts the inbound operation and
 * writes the operation id to the response and the EUM attribute map. postProcess runs after the
 * call and usually hands the info to commonServletPostProcess, which renames bucket operations,
 * records faults and request/response details, ends the operation and clears thread-local state.
 * The two halves share state through actionState.context and the invocationInfoLocal and
 * servletSavedInfoLocal thread locals. A skipped request suspends SERVLET executions before the
 * call, and they are resumed after it.
 */
package oracle.apmaas.agent.probe.servlet.action.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.adfinternal.view.rich.marshal.DefaultMarshalingService;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.agent.probe.jsp.system.JspConstants;
import oracle.apmaas.agent.probe.servlet.action.accessors.HttpObjectsAccessor;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletSavedInfo;
import oracle.apmaas.agent.probe.shared.action.ActionUtils;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Create an action to contain the servlet instrumentation.
 */
public class ServletBase {

  //Define the enablePropagation as a static initialized global variable 
  public static boolean enablePropagation = GlobalDefinitions.getBoolean("oracle.apmaas.agent.probe.servlet.enablePropagation", false);
  /**
   * Read through its value field in commonServletPostProcess; when true, no additional instance
   * info maps are built for any request.
   */
  public static DynamicPropertyBoolean disableAdditionalInstanceInfo = new DynamicPropertyBoolean("oracle.apmaas.agent.disableAdditionalInstanceInfo", false);

  // Make sure the HTTP objects accessor interface is loaded up front
  static {
    // Loading runs during ServletBase class initialization; a missing class is only logged, so
    // initialization still completes.
    try {
      Class.forName("oracle.apmaas.agent.probe.servlet.system.IHttpObjectsAccessor");
    } catch (ClassNotFoundException e) {
      ServletConstants.LOGGER.log(Level.SEVERE, "Unable to load oracle.apmaas.agent.probe.servlet.system.IHttpObjectsAccessor");
    }
  }
  
  /**
   * One instance wraps each instrumented servlet or filter call; preProcess must run before
   * postProcess on the same APMActionState, since postProcess reads the info left in
   * actionState.context.
   */
  public static class ServletAction extends APMAroundAction implements ServletConstants{ 
                 
    // set to false once UserActivityInfo parsing or framework detection has failed
    private static boolean marshalingServiceAvailable = true;
    /**
     * Both flags are static, so one failure turns the feature off for every later request in the
     * JVM; nothing sets them back to true.
     */
    private static boolean fwkDetectionAvailable = true;
    
    /**
     * Every early return before actionState.context is assigned leaves it null, so postProcess
     * then calls commonServletPostProcess with null and it returns at once.
     */
    @Override
    public void preProcess(LocalHolder holder, APMActionState actionState){
    	ServletInvocationInfo info = null;    	
    	try {    		
    		if (HANDLER_4 == null) {
    			LOGGER.log(Level.SEVERE,"No handler configured for the action class " + this.getClass().getName());
    			return;
    		}
    		
    		// A non-null flow context or suspended SERVLET executions (set by an enclosing skipped
    		// call) stops processing here, before cookies or request data are read.
    		if (HANDLER_4.readFlowContext(info)!=null || super.areActionExecutionsSuspended("SERVLET")){
    			return;
    		}
    		if (LOGGER.isLoggable(Level.FINER)) {
    			LOGGER.log(Level.FINER,"Servlet observer processing request for callee class:" + getThis(holder, actionState).getClass().getName());
      		if (getThis(holder, actionState).getClass().getSuperclass()!=null) {
      			LOGGER.log(Level.FINER,"Servlet observer processing request for class with super:" + getThis(holder, actionState).getClass().getSuperclass().getName());
      		}
    		}
    		// Parameters 0 and 1 are taken as the request and response; a request of another type
    		// throws ClassCastException, which the outer catch logs at WARNING.
    		HttpServletRequest servletRequest = (HttpServletRequest) getParam(holder, actionState, 0);
        // Runs before the exclusion checks, so the dye flag is set on the thread even for requests
        // skipped below; postProcess resets it to 0.
        processDyeCookies(servletRequest.getCookies());
        ServletResponse servletResponse = (ServletResponse) getParam(holder, actionState, 1);
        
        // Stored before any exclusion return; postProcess removes it unconditionally, so a skipped
        // request does not leave it on the thread.
        ServletSavedInfo servletSavedInfo = new ServletSavedInfo();
        servletSavedInfo.servletRequest = servletRequest;
        servletSavedInfo.servletResponse=(HttpServletResponse) servletResponse;
        servletSavedInfoLocal.set(servletSavedInfo);
    		
    		Package currentPackage = getThis(holder, actionState).getClass().getPackage();
    		if (currentPackage != null) {
    			// Matches the exact package name only, so classes in subpackages of an excluded
    			// package are still traced.
    			if (excludedPackages.contains(currentPackage.getName())) {
    				if (LOGGER.isLoggable(Level.FINEST)) {
    	    			LOGGER.log(Level.FINEST,"Servlet observer skipping this Filter/Servlet because it has an excluded package.  Class: " + getThis(holder, actionState).getClass().getName());
    	    		}
    				return;
    			}
    		}
    		Object servlet = getThis(holder, actionState);
		    String currentServlet = getThis(holder, actionState).getClass().getName();
    		// Compares the exact runtime class name, so subclasses of these JSP servlets are not
    		// skipped by this check.
    		if (currentServlet.equals("weblogic.servlet.JSPServlet") ||
    				currentServlet.equals("org.apache.jasper.servlet.JspServlet") ){
    			if (LOGGER.isLoggable(Level.FINEST)) {
        			LOGGER.log(Level.FINEST,"Servlet observer skipping weblogic.servlet.JSPServlet to avoid double counting this request");
        		}
    			return;
    		}
    		if (LOGGER.isLoggable(Level.FINEST)) {
    			LOGGER.log(Level.FINEST,"Servlet Observer on thread ("+Thread.currentThread().getId()+ ") " + Thread.currentThread().getName() + " has commenced processing. [fwkDetectionAvailable=" + fwkDetectionAvailable + "]");
    		}
            // There may be an info object already set up on the thread local for us.
            info = invocationInfoLocal.get();

            // A reused info keeps whatever servletClassName and frameworkName it already holds; a
            // new one gets a class name only when the target is a Servlet, so for a filter it
            // stays null and detectFramework sets nothing.
            if (info==null) {
                info = new ServletInvocationInfo();
                if(info.servletClassName == null && servlet instanceof Servlet) {
                    info.servletClassName = servlet.getClass().getName();
                }
            }
            info.servletRequest = servletRequest;
            info.servletResponse = servletResponse;
            info.servlet = servlet;
            // Kept on info so commonServletPostProcess can ask whether Servlet 3.0 response header
            // methods are available.
            info.httpObjectsAccessor = new HttpObjectsAccessor(servletRequest, servletResponse);
            info.contextPath = servletRequest.getContextPath();
            info.requestURI = servletRequest.getRequestURI();
            info.queryString = servletRequest.getQueryString();
            info.servletPath = servletRequest.getServletPath();
            info.pathInfo = servletRequest.getPathInfo();
            
            info.httpMethod = servletRequest.getMethod();
            if (servletRequest instanceof HttpServletRequest) {
              info.isHttpServlet = true;
            }
            
            try {
              // Don't call checkAndSetServletClass when fwkDetectionAvailable == false
              if (fwkDetectionAvailable && !checkAndSetServletClass(info, HANDLER_4.getContainerVersion())) {
                info.shouldSkip = true;
                super.suspendActionExecutions("SERVLET");
                actionState.context = info;
                return;
              }
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown so a thread stop is not swallowed; every other Throwable
                // is caught.
                throw td;
            } catch(Throwable e) {
              if (LOGGER.isLoggable(Level.FINER)) { 
                LOGGER.log(Level.FINER, "The probe is unable to determine what Servlet is being called.  It will be unable to ignore specific servlet classes.", e);
              }
              // Any failure disables this check for all later requests; tracing continues without
              // the ignore list.
              fwkDetectionAvailable = false; // set to false so we don't repeatedly run this block
            }
            
            if (LOGGER.isLoggable(Level.FINER)) { 
              LOGGER.log(Level.FINER,"Servlet Observer on thread (" + Thread.currentThread().getId() + ") " + Thread.currentThread().getName() + " processing request with URL: " +  servletRequest.getRequestURL() + " [fwkDetectionAvailable=" + fwkDetectionAvailable + "]");
            }
            
            try {
              // Detection is skipped when a reused info already carries a framework; a framework
              // with no genre mapping leaves operationGenre unchanged.
              if (info.frameworkName == null) {
                detectFramework(info);
              }
              if (info.frameworkName != null) {
                String operationGenre = frameworkToGenreMap.get(info.frameworkName);
                if (operationGenre != null) { 
                  info.operationGenre = operationGenre;
                }
              }
              
              // When proceed returns false, the request is treated as skipped (see the else
              // branch) and no inbound start is recorded.
              if (HANDLER_4.proceed(info)) {
                if (info.shouldGetUserActivityInfo) {
                  String userActivityInfo = servletRequest.getParameter("oracle.adf.view.rich.monitoring.UserActivityInfo");
                  if (userActivityInfo != null) {
                    // After the first parse failure, this and every later request stores the raw
                    // string in userActivityInfo instead. A parse that returns a non-Map sets
                    // neither field.
                    if(marshalingServiceAvailable) {
                      try
                      {
                        Object uai = parseUserActivityInfo(userActivityInfo);
                        if(uai != null) {
                          info.parsedUserActivityInfo = uai; 
                        }
                      } catch (ThreadDeath td) {
                        throw td;
                      } catch(Throwable e) {
                        if (LOGGER.isLoggable(Level.FINER)) {
                          LOGGER.log(Level.FINER, "Something went wrong while parsing UserActivityInfo parameter with DefaultMarshalingService.  UserActivityInfoParser will be used instead.", e);
                        }
                        marshalingServiceAvailable = false;
                        info.userActivityInfo = userActivityInfo;
                      }
                    }
                    else {
                      info.userActivityInfo = userActivityInfo;
                    }
                  }
                }

                // The operation name is extracted only after deployment info is on info, and the
                // handler's updateOperationName runs last, so it sees the extracted name.
                ContainerHttpExtractor.extractDeploymentInfo(servletRequest, servletRequest==null?null:servletRequest.getContextPath(), info);
                
                ContainerHttpExtractor.extractOperationName(servletRequest, info);
                HANDLER_4.updateOperationName(info);
                
                // The outbound-context header is read first, with the JAX-RS header as fallback;
                // either one wins over the agent-context header. For example, a request carrying
                // both outbound and agent headers calls only setPropagationContextV1.
                if ( enablePropagation){
                  String propagationV1 = servletRequest.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
                  if ( propagationV1 == null) {
                    propagationV1 = servletRequest.getHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");
                  }
                  String propagation = servletRequest.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
                  if ( propagationV1!=null ) {
                	  HANDLER_4.setPropagationContextV1( propagationV1);
                	  // acquiredPropagationContext later adds a response context header and stops
                	  // the Invalid-URL and Not-Found renaming in post processing.
                	  info.acquiredPropagationContext = true;
                  }	
                  else
                  {
                    if ( propagation != null){
                    	HANDLER_4.setPropagationContext( propagation);
                    	info.acquiredPropagationContext = true;
                    }
                  }
                }
                
                // processedStart is set only after handleInboundStart returns; if it throws, the
                // flag stays false and commonServletPostProcess does not clear flow contexts.
                HANDLER_4.handleInboundStart(info);
                info.processedStart = true;
                // The same operation id goes to a response header, optionally to a cookie, and
                // into the EUM attribute map, so all three carry one value.
                String operationId = HANDLER_4.getCurrentOperationId(info);
                //setting response header for operationId
                HttpServletResponse response = (HttpServletResponse)info.servletResponse;
                ActionUtils.setResponseHeader(operationId,response);
                if(ActionUtils.isCookieNeeded(servletRequest))   {
                  ActionUtils.setResponseCookie(operationId,response);
                }               
                
                populateEumAttrMap(servletRequest, operationId);
                // Return the response propagation context to the caller
                if ( info.acquiredPropagationContext) {
                   String responsePropContext = HANDLER_4.generateResponsePropagationContext(info);
                   if ( responsePropContext != null) {
                	   ((HttpServletResponse) servletResponse).addHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", responsePropContext);
                   }
                }
                // The thread local lets later code on this thread find the info;
                // commonServletPostProcess removes it in its finally block.
                invocationInfoLocal.set(info);
                actionState.context = info;
        	// Reached after the inbound start was recorded, so post processing resumes executions
        	// and still clears flow contexts because processedStart is true.
        	if (info.shouldSkip) {
        		super.suspendActionExecutions("SERVLET");
        	}
    		return;
           }
           else
           {
             // Storing info with shouldSkip set lets commonServletPostProcess resume the suspended
             // executions; processedStart stays false here.
             info.shouldSkip = true;
             super.suspendActionExecutions("SERVLET");
             actionState.context = info;
             return;
           }
         } catch (ThreadDeath td) {
           throw td;
         } catch(Throwable t) {
           // An error here can leave actionState.context unset, in which case post processing does
           // nothing for this request.
           LOGGER.log(Level.WARNING, "Servlet app observer has detected a problem in pre-servlet processing.", t);
         }
    	}catch (ThreadDeath td) {
            throw td;
        } catch(Throwable t) {
            LOGGER.log(Level.WARNING, "Servlet app observer has detected a problem in processing", t);
        }
    }
    
     /*
     * This method is used to process dye cookies and marks the request as coming from a synthetic test.
     */
     private void processDyeCookies(Cookie[] cookies) {
    	 // A repeated cookie name keeps its last value; null cookies or a missing cookie leave the
    	 // flag at 0.
    	 String dyeGuid = null;
         String testGuid = null;
         if(cookies != null){
        		for (Cookie cookie : cookies) {
                    String cookieName = cookie.getName();
                    if ("oracle_apm_syndye".equals(cookieName)) {
                        dyeGuid = cookie.getValue();
                    } else if ("oracle_apm_testguid".equals(cookieName)) {
                        testGuid = cookie.getValue();
                    }
                } 	
        	}
         
         // This does not handle the case where clients only send dye and not TestGUID
         if (dyeGuid != null && testGuid != null) {
                // The flag is 1 only when both the dye and test GUID cookies are present;
                // postProcess sets it back to 0 at the end of the call.
                InvocationInfo.threadLocalDyeConfig.set((byte)1);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Received request from synthetic test. Oracle_Apm_Syndye:" + dyeGuid + "Oracle_Apm_TestGuid:" + testGuid);
                }
             } else {
                InvocationInfo.threadLocalDyeConfig.set((byte)0);
             }
     }
    
      /**
       * Fills the attribute map only when the request already carries one under this attribute
       * name and the request is not excluded by the JSP holder; any exception is logged and leaves
       * the map partly filled.
       */
      protected static void populateEumAttrMap(HttpServletRequest servletRequest, String operationId) {
      
      @SuppressWarnings("unchecked")
      Map<String, String> eumAttrMap = (Map<String,String>)servletRequest.getAttribute("OracleApmEumAgentAttributesMap");
      if(eumAttrMap != null) {
        try {
          if ( !JspConstants.HOLDER.isExcluded(servletRequest.getContextPath(), servletRequest.getRequestURI(), servletRequest.getQueryString(), null, constructHeaders(servletRequest))) {
      
            eumAttrMap.put("operationId", operationId);
            eumAttrMap.put("agentId", JspConstants.HOLDER.getAgentId());
            eumAttrMap.put("agentVersionKey", JspConstants.HOLDER.getAgentVersionKey());
            eumAttrMap.put("collectorUrl", JspConstants.HOLDER.getCollectorUrl());
            eumAttrMap.put("requestUri", servletRequest.getRequestURI());
            eumAttrMap.put("baseAddress", JspConstants.HOLDER.getBaseAddress());
          }
        }
        catch(Exception e) {
          LOGGER.log(Level.WARNING,"Servlet probe has detected a problem in populating EUM attributes.", e);
        }
      }
      
    }
    
    /**
     * Returns null when no headers are defined; otherwise it returns only the defined headers
     * present on the request. Example: defined {A, B} with only A sent gives {A=value}.
     */
    static Map<String, String> constructHeaders(HttpServletRequest request) {
      Set<String> headers = JspConstants.HOLDER.getDefinedHeaders();
      if(headers != null && headers.size() > 0) {
        Map<String, String> reqHeaders = new HashMap<String, String>();
        for(String header : headers) {
          String value = request.getHeader(header);
          if(value != null) {
            reqHeaders.put(header, value);
          }
        }
        return reqHeaders;
      }
      return null;
    }
    

    /**
     * Called from postProcess, or from the thread that handles the response when it is handled on
     * another thread. The finally block runs on every path after the null checks, including the
     * shouldSkip return.
     */
    public void commonServletPostProcess(ServletInvocationInfo info, Throwable t) {
        if (HANDLER_4 == null) {
            return;
        }
        if (info == null) {
            return;
        }
        try {
            // A skipped request only resumes executions; the finally block still removes the
            // thread local and, if the start was processed, clears flow contexts.
            if (info.shouldSkip) {
            	super.resumeActionExecutions("SERVLET");
                return;
            }
            // Invalid URLs without an acquired propagation context go to a bucket operation
            if (!info.acquiredPropagationContext && info.invalidUrl ) {
                if(LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER, "Servlet probe: Invalid-URL case detected.  Will be placed in bucket operation. [oldOperationName=" + info.operationName + "]");
                }
                
                info.newOperationName = "Invalid-URL";
            }

            // if response code is 404, change operation name to be "Not-Found" and bucket it
            info.unhandledThrowable = t;
            int responseCode = ContainerHttpExtractor.extractResponseStatusCode(info);
            
            // Runs after the Invalid-URL check, so an invalid URL that also returns 404 ends up as
            // Not-Found.
            if (!info.acquiredPropagationContext && responseCode == HttpServletResponse.SC_NOT_FOUND) {
                if(LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER, "Servlet probe: Not-Found case detected.  Will be placed in bucket operation. [oldOperationName=" + info.operationName + "]");
                }
                info.newOperationName = "Not-Found";
            }
            
            // Any 4xx or 5xx code adds a fault context; for example, 503 adds "HTTP 503", and a
            // 404 gets both this and the Not-Found name.
            if (responseCode >= 400 && responseCode < 600) {
            	info.addFaultContext("HTTP " + responseCode);
            }
            
            
            // The ordered outer map keeps groups in insertion order: General, then Request
            // Headers, then Response Headers. General is added only when the request is an
            // HttpServletRequest.
            if(!disableAdditionalInstanceInfo.value) {
              // outer map is an ordered map from group titles to inner maps (title => value)
              Map<String, Map<String, String>> additionalInstanceInfoMap = new LinkedHashMap<String, Map<String,String>>();

              // <General>
              Map<String, String> generalMap = new HashMap<String, String>();

              if(info.servletRequest instanceof HttpServletRequest) {
                HttpServletRequest servletRequest = (HttpServletRequest)info.servletRequest;
              
                // <Request Section>
                Map<String, String> requestHeadersMap = new HashMap<String, String>();

                StringBuffer requestUrl = new StringBuffer();
                if(servletRequest.getRequestURL() != null) {
                  requestUrl.append(servletRequest.getRequestURL());
                  if(servletRequest.getQueryString() != null) {
                    requestUrl = requestUrl.append("?").append(servletRequest.getQueryString());
                  }
                }
                if(StringUtil.isNotEmpty(requestUrl.toString())) {
                  generalMap.put("Request URL", requestUrl.toString());
                }          

                generalMap.put( "Request Method", servletRequest.getMethod());
                
                // set the servlet status code                
                generalMap.put( "Status Code", Integer.toString(responseCode));                
                
                // put <General> map in the outer
                additionalInstanceInfoMap.put("General", generalMap);
                                
                // Header names are lowercased before the exclusion lookup, so excludedHeaders must
                // hold lowercase names; several values become one list string such as "[a, b]".
                Enumeration reqHeaderNames = servletRequest.getHeaderNames();
                if(reqHeaderNames != null) {
                  while (reqHeaderNames.hasMoreElements()) {
                    String headerName = (String)reqHeaderNames.nextElement();

                    // skip excluded headers
                    if(!excludedHeaders.contains(headerName.toLowerCase())) {
                      List<String> headerValues = Collections.list(servletRequest.getHeaders(headerName));
                      if (headerValues.size() > 0) {
                        String headerValue;
                        if(headerValues.size() == 1) {
                          headerValue = headerValues.get(0);
                        }
                        else {
                          headerValue = headerValues.toString();
                        }

                        if(StringUtil.isNotEmpty(headerValue)) {
                          requestHeadersMap.put(headerName, headerValue);
                        }
                      }
                    }
                  }
                }

                if(!requestHeadersMap.isEmpty()) {
                  // put <Request Headers> map in the outer map
                  additionalInstanceInfoMap.put("Request Headers", requestHeadersMap);
                }
              }

              // <Response Section>
              if(info.servletResponse instanceof HttpServletResponse) {
                HttpServletResponse servletResponse = (HttpServletResponse)info.servletResponse;
              
                Map<String, String> responseHeadersMap = new HashMap<String, String>();
                // With Servlet 3.0 every response header is read; otherwise only encoding, content
                // type and locale are recorded.
                if(info.httpObjectsAccessor.isServlet30()) {
                  Collection<String> resHeaderNamesCol = servletResponse.getHeaderNames();
                  List<String> resHeaderNames = new ArrayList<String>(resHeaderNamesCol);
                  for (int i = 0; i < resHeaderNames.size(); ++i) {
                    String headerName = resHeaderNames.get(i);
                    // strip colons from the header name
                    headerName = headerName.replace(":", "").trim();

                    // skip excluded headers
                    if(!excludedHeaders.contains(headerName.toLowerCase())) {
                      Collection<String> headerValuesCol = servletResponse.getHeaders(headerName);

                      List<String> headerValues = new ArrayList<String>(headerValuesCol);
                      if (headerValues.size() > 0) {
                        String headerValue;
                        if(headerValues.size() == 1) {
                          headerValue = headerValues.get(0);
                        }
                        else {
                          headerValue = headerValues.toString();
                        }

                        if(StringUtil.isNotEmpty(headerValue)) {
                          responseHeadersMap.put(headerName, headerValue);
                        }
                      }
                    }
                  }
                }
                else {
                  // Fallback for containers without response header enumeration; each value is
                  // added only when non-empty or non-null.
                  if(StringUtil.isNotEmpty(servletResponse.getCharacterEncoding())) {
                    responseHeadersMap.put("Character Enconding", servletResponse.getCharacterEncoding());
                  }

                  if(StringUtil.isNotEmpty(servletResponse.getContentType())) {
                    responseHeadersMap.put("Content-Type", servletResponse.getContentType());
                  }

                  Locale locale = servletResponse.getLocale();
                  if(locale != null) {
                    responseHeadersMap.put("Locale", locale.toString());
                  }
                }

                if(!responseHeadersMap.isEmpty()) {
                  // put <Response Headers> map in the outer map
                  additionalInstanceInfoMap.put("Response Headers", responseHeadersMap);
                }
              }

              // Assigned only when the feature is enabled; otherwise additionalInstanceInfo keeps
              // whatever value it already had.
              info.additionalInstanceInfo = additionalInstanceInfoMap;
            }

            // Only one throwable is recorded, in priority order: the one passed in, then the ADF
            // unhandled throwable, then the first from the ADF list.
            if(t != null) {
              info.addFaultContext(t);
            } else if(info.adfUnhandledThrowable != null) {
              info.addFaultContext(info.adfUnhandledThrowable);
            } else if(info.adfThrowablesList != null && info.adfThrowablesList.size() > 0) {
              info.addFaultContext((Throwable)info.adfThrowablesList.get(0));
            }
            
            // The response propagation context is fetched only after the inbound end, and only for
            // requests that acquired a context.
            HANDLER_4.handleInboundEnd(info);
            if ( info.acquiredPropagationContext) {
              HANDLER_4.getResponsePropagationContext();
           }            
        }catch (ThreadDeath td) {
                throw td;
        } catch(Throwable th) {
            LOGGER.log(Level.WARNING,
                    "Servlet app observer has detected a problem in processing the request post servlet execution.", th);
        } finally {
        	
            // Removing the thread local here stops the next request on a pooled thread from
            // reusing this info.
            if (invocationInfoLocal.get()!=null) {
            	invocationInfoLocal.remove();
            }
            if (info.processedStart) {
            	// Clear any flow context still left on this thread
            	while ( HANDLER_4.readFlowContext(info)!=null) {
            			HANDLER_4.clearFlowContext(null);
            	}
            }
        }
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState actionState, Throwable t){
    	// The dye flag is reset first so it cannot leak to the next request on this thread,
    	// whatever path follows.
    	InvocationInfo.threadLocalDyeConfig.set((byte)0);
    	ServletInvocationInfo info = (ServletInvocationInfo)actionState.context;
    	// Removed on every path, including requests skipped before actionState.context was set.
    	servletSavedInfoLocal.remove();
    	// If the response is handled in a different thread, leave the post processing to that thread.
    	if (info != null && info.responseInDiffThread) {
    		// Only the flow context is cleared here; fault and end processing are left to the
    		// thread that handles the response.
    		HANDLER_4.clearFlowContext(info);    		
    	}
    	else {
    		commonServletPostProcess(info,t);
    	}
    	return;
	}
    
    /**
     * Returns only Map results; anything else yields null, so the caller sets neither user
     * activity field.
     */
    private Object parseUserActivityInfo(String userActivityInfo) {
      Object uai = DefaultMarshalingService.unmarshalValue(userActivityInfo);
      if(uai instanceof Map<?,?>) {
          return uai;
      }
      else {
        return null;
      }
    }
    
    /**
     * verify name of Servlet being called.  Return false if in ignore list
     * @param info
     */
    private boolean checkAndSetServletClass(ServletInvocationInfo info, String containerVersion) {
      // Returns the extractor result unchanged; false means the servlet class is on the ignore
      // list and the request is skipped.
      return ContainerHttpExtractor.extractServletFwk(info, containerVersion);
    }
    
    /**
     * Looks up the exact class name first; a JSF match becomes ADF_UI when the ADF parameter is
     * present. A package prefix check is the only fallback, and with no match frameworkName stays
     * null.
     */
    private void detectFramework(ServletInvocationInfo info) {
      String className = info.servletClassName;
      if(className == null) {
      	return;
      }
      
      //first do a case sensitive class map look
      String frameworkName = frameworkMap.get(className);
      if (frameworkName != null) {
        info.frameworkName = frameworkName;
        if(frameworkName.equals("JSF") && info.adfParameterPresent) {
          frameworkName = "ADF_UI";
          info.frameworkName = frameworkName;
        }
        return;
      }
      
      if (className.startsWith("com.liferay.portal")) {
      	info.frameworkName = "LIFERAY";
      	return;
      }
      return;
    }
    
    @Override
    public EntryPoint getEntryPoint() {
        // The constant returned here tags every operation from this action as a servlet entry
        // point.
        return EntryPoint.SERVLET;
    }
     
  }
}
