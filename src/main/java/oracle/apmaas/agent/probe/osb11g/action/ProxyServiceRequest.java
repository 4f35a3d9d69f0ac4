/*
 * Instruments Oracle Service Bus proxy service requests by building an InvocationInfo from the
 * RouterContext argument, marking it as wire or inbound processing, and reading, writing or
 * removing propagation context in router options and transport request headers. LogProxyInvocation
 * handles most requests at once. When the request payload is a StreamSource, it instead saves the
 * InvocationInfo in the message context variable "InvocationInfo" and returns null.
 * LogProxyInvocationForStreamSource later reads that variable in its post-processing step, fills
 * in deployment and operation details and removes the variable. The response path of
 * LogProxyInvocation may also read and remove the same variable when its action state holds no
 * InvocationInfo.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContext;
import com.bea.wli.sb.pipeline.PipelineException;
import com.bea.wli.sb.pipeline.ProxySecurityContext;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.pipeline.RouterOptions;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.sources.StreamSource;
import com.bea.wli.sb.transports.InboundTransportMessageContext;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/*
 * Actions for proxy service requests.
 * 
 * When the request payload is a stream source, the InvocationInfo is saved in the
 * message context and picked up later by LogProxyInvocationForStreamSource.
 */
public class ProxyServiceRequest 
{ 
    /**
     * Deferred variant for stream-source payloads: it runs the inherited request-side processing
     * only after the instrumented method returns, and takes its InvocationInfo from the message
     * context instead of building a new one.
     */
    public static class LogProxyInvocationForStreamSource extends LogProxyInvocation implements OsbCommonInfo
    {
        /**
         * Left empty so that nothing is recorded before the instrumented call completes; the
         * request-side work is moved to postProcess.
         */
        @Override
        public void preProcess(LocalHolder holder, APMActionState state)
        {
            //ignore, do it in postProcess()
        }
        
        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
        {
            // Runs the inherited request-side preProcess at post-process time instead; the
            // Throwable argument is not examined.
            super.preProcess(holder, diagnosticActionState); 
        }
        
        @Override
        protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState state)
        {
            // Parameter positions follow the instrumented method's arguments: message context,
            // pipeline context, proxy security context and inbound transport context.
            MessageContext messageContext = (MessageContext) getParam(holder, state, 0);                
            PipelineContext pipelineContext = (PipelineContext) getParam(holder, state, 1);                
            ProxySecurityContext securityContext = (ProxySecurityContext) getParam(holder, state, 2);                
            InboundTransportMessageContext inboundTransportMessageContext = (InboundTransportMessageContext) getParam(holder, state, 3);
            
            InvocationInfo info = null;
            
            try {
                //InvocationInfo was saved in the message context for stream source payloads
                info = (InvocationInfo)messageContext.getVariableValue("InvocationInfo");
                if (info != null) {
                    // LogProxyInvocation put "ServiceRef" into the info before saving it and
                    // skipped deployment and operation preparation for stream payloads, so both
                    // are filled in here.
                    Ref ref = (Ref)info.get("ServiceRef");
                    
                    getInvocationHandler().prepareDeploymentInfo(info, ref);                    
                    getInvocationHandler().prepareOperationInfo(info, ref);
                }
            } catch (PipelineException e) {               
                e.printStackTrace();
            } finally {
                try {
                    // The removal sits in finally so the variable is cleared whether the lookup
                    // and preparation succeed or fail; a failed removal is only printed, and info
                    // is still returned.
                    messageContext.removeVariable("InvocationInfo");
                } catch (PipelineException e) {                   
                    e.printStackTrace();
                }
            }
            
            return info;
        }
    }
    
    /**
     * Request action for proxy services: it builds the InvocationInfo from the RouterContext
     * argument, and it stores, reads and removes propagation context through that RouterContext's
     * options and request headers.
     */
    public static class LogProxyInvocation extends OsbRequestAroundAction implements OsbCommonInfo
 
    {
        @Override
        protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState state) {
                        
            RouterContext context = (RouterContext)getParam(holder, state, 0);
            
            // Parameter 0 of the instrumented method is the RouterContext, whose service ref
            // identifies the service being routed.
            Ref ref = context.getServiceRef();
            
            Service service = ServiceCache.getInstance().get(ref);
            // Services that are not proxies yield null, so no record is made for them.
            if (!service.isProxy()) return null;
            
            // The "RouterContext" and "ServiceRef" entries are what every later method here looks
            // up; each of those methods returns null or does nothing when "RouterContext" is
            // absent.
            InvocationInfo info = new InvocationInfo(OperationGenre.OSB_PROXY);
            info.put("RouterContext", context);
            info.put("ServiceRef", ref);
            
            /* 
             * local protocol or an upstream flow context means wire, otherwise inbound
             */
            if (OsbCommonUtils.isLocalProtocol(ref)) {
                // A proxy on the local transport is always treated as a wire call, without
                // consulting any flow context.
                info.processingMode=ProcessingMode.Wire;
            }
            else {
                // For other transports the mode depends on whether an upstream flow context
                // exists; info already holds RouterContext and ServiceRef when it is passed to the
                // handler. Example: an HTTP proxy with no flow context ends as Inbound.
                if (hasUpstreamFlowContext(info)) {
                    info.processingMode=ProcessingMode.Wire;
                }
                else {
                    info.processingMode=ProcessingMode.Inbound;
                }
            }
                        
            try {
                // The payload type decides between recording now and deferring to
                // LogProxyInvocationForStreamSource.
                Source source = context.getTransportMessageContext().getRequestPayload();
                
                if (source instanceof StreamSource) {
                    // Saves the info for the stream-source action, and for the fallback in
                    // populateResponseInvocationInfo, then returns null so no record is made now;
                    // deployment and operation info are not prepared on this path.
                    context.getMessageContext().setVariableValue("InvocationInfo", info);
                    return null;
                }
                else {
                    getInvocationHandler().prepareDeploymentInfo(info, ref);
                    getInvocationHandler().prepareOperationInfo(info, ref);
                }
            }
            catch(Exception e) {
                // Any failure while reading the payload or preparing deployment and operation info
                // drops the record by returning null.
                return null;
            }
            
            return info;  
        }
        
        /**
         * Returns true when the invocation handler finds a flow context for this info; the flow
         * context that is found is discarded.
         */
        public boolean hasUpstreamFlowContext(InvocationInfo info) {
            InvocationInfo flowContext = getInvocationHandler().readFlowContext(info);
            return flowContext != null;
        }
        
        @Override
        protected void storeInvocationInfoForResponse(InvocationInfo invocationInfo) {
            // Saves the whole InvocationInfo in the router options under "InvocationInfo", passing
            // false as the flag, where the propagation entries below pass true.
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                OsbCommonUtils.setContext(routerOptions, "InvocationInfo", false, invocationInfo);
            }
        }
        
        @Override
        protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                // Writes the current-format context under the header-style key;
                // injectPropagationContextV1 writes under "PROPAGATION_CONTEXT" instead, and
                // neither does anything without a RouterContext.
                OsbCommonUtils.setContext(routerOptions, "X-ORACLE-APMAAS-AGENT-CONTEXT", true, propagationContext);
            }
        }
        
        @Override
        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                OsbCommonUtils.setContext(routerOptions, "PROPAGATION_CONTEXT", true, propagationContext);
            }
        }
        
        @Override
        public IOsbHandlerBase getInvocationHandler() {
            // Every action in this class uses the proxy-service handler for flow-context lookup
            // and for deployment and operation preparation.
            return PROXY_SERVICE_HANDLER;
        } 
        
        @Override
        protected String collectPropagationContext(InvocationInfo invocationInfo) {
            String ctx = null;
            
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                
                // Router options are checked before request headers, so a value set through
                // injectPropagationContext wins over one found in the headers.
                ctx= (String)OsbCommonUtils.getContext(routerOptions, "X-ORACLE-APMAAS-AGENT-CONTEXT", true);
                
            }
            
            if (ctx == null) {
                // The header fallback also runs when invocationInfo or its RouterContext is null,
                // but in that case it returns null as well.
                ctx = collectPropagationContextFromRequestHeader(invocationInfo);
            }
            
            return ctx;
        }
        
        @Override
        protected String collectPropagationContextV1(InvocationInfo invocationInfo) {
            String ctx = null;
            
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                
                // Reads the key that injectPropagationContextV1 writes, then falls back to the V1
                // header reader when nothing is stored.
                ctx= (String)OsbCommonUtils.getContext(routerOptions, "PROPAGATION_CONTEXT", true);
                
            }
            
            if (ctx == null) {
                ctx = collectPropagationContextFromRequestHeaderV1(invocationInfo);
            }
            
            return ctx;
        }
        
        protected String collectPropagationContextFromRequestHeader(InvocationInfo invocationInfo) {
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                Ref ref = (Ref)invocationInfo.get("ServiceRef");
                
                try {
                // Any exception in this block, including one from the reflective read below, makes
                // the method return null rather than disturb the request.
                RequestMetaData requestMetaData = routerContext.getTransportMessageContext().getRequestMetaData();
                
                if (requestMetaData == null) {
                    LOGGER.log(Level.INFO, "request metadata is null");                    
                    return null;
                }
                
                RequestHeaders headers = requestMetaData.getHeaders();                
                if (headers == null) {
                    LOGGER.log(Level.INFO, "request headers is null");                      
                    return null;
                }
                
                String propagationContext = null;
                
                // The transport protocol of the service ref selects which header is read, or
                // whether any header is read at all.
                String protocol = OsbCommonUtils.getTransportProtocol(ref);
                if (OsbCommonUtils.isHTTPProtocol(protocol)) {
                    propagationContext = (String)headers.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");                
                    if (propagationContext == null) {
                        // When the Service Bus header wrapper lacks the header, the value is read
                        // from the servlet request held in the wrapper's private "_req" field
                        // through reflection; the wrapper type is matched by comparing its class
                        // name as a string.
                        if (headers.getClass().getCanonicalName().equals("com.bea.wli.sb.transports.http.InboundRequestHeadersImpl")) {
                           
                            HttpServletRequest servletRequest = (HttpServletRequest)ReflectionUtil.getFieldValue(headers, "_req");
                            propagationContext = servletRequest.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
                        }
                    }
                }
                else if (OsbCommonUtils.isSBProtocol(protocol)) {
                    propagationContext = (String)headers.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
                }
                else if (!OsbCommonUtils.isSelfSupportedProtocol(protocol)){
                    propagationContext = (String)headers.getHeader("PROPAGATION_CONTEXT");
                }                
                
                return propagationContext;
                }
                catch(Exception e) {  
                    return null;
                }
            }
            
            return null;            
        }
        
        protected String collectPropagationContextFromRequestHeaderV1(InvocationInfo invocationInfo) {
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                Ref ref = (Ref)invocationInfo.get("ServiceRef");
                
                try {
                RequestMetaData requestMetaData = routerContext.getTransportMessageContext().getRequestMetaData();
                
                if (requestMetaData == null) {
                    LOGGER.log(Level.INFO, "request metadata is null");                    
                    return null;
                }
                
                RequestHeaders headers = requestMetaData.getHeaders();                
                if (headers == null) {
                    LOGGER.log(Level.INFO, "request headers is null");                      
                    return null;
                }
                
                String propagationContext = null;
                
                String protocol = OsbCommonUtils.getTransportProtocol(ref);
                if (OsbCommonUtils.isHTTPProtocol(protocol)) {
                    // The first non-null value wins, with OUTBOUND before JAXRS; for example, a
                    // request carrying both headers yields the OUTBOUND value.
                    propagationContext = (String)headers.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");  
                    
                    if (propagationContext == null) { 
                        propagationContext = (String)headers.getHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");                    
                    }
                    
                    if (propagationContext == null) {
                        if (headers.getClass().getCanonicalName().equals("com.bea.wli.sb.transports.http.InboundRequestHeadersImpl")) {
                            // Same reflective servlet fallback as in the current-format reader,
                            // keeping the OUTBOUND-before-JAXRS order.
                            HttpServletRequest servletRequest = (HttpServletRequest)ReflectionUtil.getFieldValue(headers, "_req");
                            propagationContext = servletRequest.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
                            if (propagationContext == null) {
                                propagationContext = servletRequest.getHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");                            
                            }
                        }           
                    }
                }
                else if (OsbCommonUtils.isSBProtocol(protocol)) {
                    propagationContext = (String)headers.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
                    
                    if (propagationContext == null) { 
                        propagationContext = (String)headers.getHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");                    
                    }
                }
                else if (!OsbCommonUtils.isSelfSupportedProtocol(protocol)){
                    // As in the current-format reader: self-supported protocols yield null, and
                    // all other protocols read "PROPAGATION_CONTEXT".
                    propagationContext = (String)headers.getHeader("PROPAGATION_CONTEXT");
                }                
                
                return propagationContext;
                }
                catch(Exception e) {  
                    return null;
                }
            }
            
            return null;                        
        }
        
        @Override
        protected Object removePropagationContext(InvocationInfo invocationInfo) {
            Object removed = null;
            
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                // The router options are cleared first; the request headers are touched only when
                // nothing was removed from the options.
                removed = OsbCommonUtils.removeContext(routerOptions, "X-ORACLE-APMAAS-AGENT-CONTEXT", true);
            }
            
            if (removed == null) {
                // The header removers always return null, so this method returns either the value
                // removed from the router options or null.
                removed = removePropagationContextFromRequestHeader(invocationInfo);
            }
            
            return removed;
        }
        
        @Override
        protected Object removePropagationContextV1(InvocationInfo invocationInfo) {
            Object removed = null;
            
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                RouterOptions routerOptions = routerContext.getRouterOptions();
                removed = OsbCommonUtils.removeContext(routerOptions, "PROPAGATION_CONTEXT", true);
            }
            
            if (removed == null) {
                removed = removePropagationContextFromRequestHeaderV1(invocationInfo);
            }
                        
            return removed;
        } 
        
        protected Object removePropagationContextFromRequestHeader(InvocationInfo invocationInfo) {
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                
                try {
                RequestHeaders headers = routerContext.getTransportMessageContext().getRequestMetaData().getHeaders();
                // Both the hyphen and the underscore spellings of the agent header are deleted.
                headers.deleteHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");                   
                headers.deleteHeader("X_ORACLE_APMAAS_AGENT_CONTEXT");
                }
                catch(Exception e) {
                    // A null metadata or headers object also ends here through the resulting
                    // exception; it is logged as a warning and null is returned.
                    OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING, "Failed to remove propagation context from request header", e);
                    return null;
                }
            }
            
            return null;            
        }
        
        protected Object removePropagationContextFromRequestHeaderV1(InvocationInfo invocationInfo) {
            if (invocationInfo != null && invocationInfo.get("RouterContext") != null) {
                RouterContext routerContext = (RouterContext)invocationInfo.get("RouterContext");
                
                try {
                RequestHeaders headers = routerContext.getTransportMessageContext().getRequestMetaData().getHeaders();
                // V1 removal clears the generic, outbound, JAX-RS and JMS-style names, covering
                // every name the V1 reader may have used.
                headers.deleteHeader("PROPAGATION_CONTEXT");  
                headers.deleteHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");  
                headers.deleteHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");
                headers.deleteHeader("X_ORACLE_APMAAS_JMS_CONTEXT");
                }
                catch(Exception e) {
                    OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING, "Failed to remove propagation context from request header", e);
                    return null;
                }
            }
            
            return null;            
        }
        
        @Override
        protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
            // A response record is produced only when the instrumented call threw; a normal return
            // produces none.
            if (t != null) {                
                return true;
            }
            
            return false;
        }
        
        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
                APMActionState diagnosticsActionState, Throwable t) 
        {
        	// The action state's context holds the info produced on the request side, when one was
        	// produced.
        	InvocationInfo info = (InvocationInfo)diagnosticsActionState.context;
        	
        	if (info == null) {
        	    //fall back to the info saved in the message context
	            RouterContext context = (RouterContext)getParam(holder, diagnosticsActionState, 0);
	            
	            // Falls back to the info saved for a stream-source payload, and removes the
	            // variable after reading it.
	            if (context.getMessageContext().containsVariable("InvocationInfo")) {
	                try {
	                    info = (InvocationInfo)context.getMessageContext().getVariableValue("InvocationInfo");
	                    context.getMessageContext().removeVariable("InvocationInfo");
	                } catch (PipelineException e) {
	                    e.printStackTrace();
	                }
	            }
        	}
            
            if (info != null) {
                // The throwable is kept both as a plain "Throwable" entry and as fault context on
                // the info.
                info.put("Throwable", t);
                info.addFaultContext(t);
            }
            
            // Null when neither the action state nor the message context held an InvocationInfo.
            return info;
            
        }
    }   
}
