/*
 * Completes tracing of OSB transport responses after the instrumented call returns. postProcess
 * builds an InvocationInfo from the response and finds the InvocationInfo stored with the request
 * in the TransportOptions context. By that stored info's processing mode, it ends the inbound
 * side, the outbound side, or both for Wire. Response propagation context moves between the
 * handler and the TransportOptions context under RESPONSE_PROPAGATION_CONTEXT, and the stored
 * request info is removed once its side is handled. Subclasses supply the response info and the
 * handler.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.sb.transports.TransportOptions;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class OsbResponseAroundAction extends APMAroundAction implements OsbCommonInfo 
{
	/**
	 * Nothing is done on entry; all response work happens in postProcess.
	 */
	@Override
	public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
	{
	}
	
	protected boolean needToProcess(LocalHolder holder, APMActionState state)
	{
	    // responses are not handled here on WebLogic 12
	    if (OsbCommonUtils.isWeblogic12()) {
	        return false;
	    }

        return true;
	}
	
	
	@Override
	public void postProcess(LocalHolder holder, APMActionState state, Throwable t)
	{	    
	    // When needToProcess is false (on WebLogic 12 here), the response is left untouched,
	    // including the stored request info.
	    if (!needToProcess(holder, state)) return;
	    
		InvocationInfo info = populateResponseInvocationInfo(holder, state, t);		
		InvocationHandler handler = getInvocationHandler();	
		// Yields the stored request info with the response's fault context copied in, or the
		// response info itself when it has no TransportOptions. It yields null when the
		// TransportOptions hold no stored info, in which case nothing is ended.
		InvocationInfo requestInfo = getInvocationInfoFromRequest(info);
		if (requestInfo != null) {
		    // The response info takes the mode recorded with the request.
		    info.processingMode=requestInfo.processingMode;
		    if (ProcessingMode.Inbound == info.processingMode) {   
		        handleInboundResponse(t, requestInfo, handler);
		    }
		    else if (ProcessingMode.Outbound == info.processingMode) {
		        handleOutboundResponse(t, requestInfo, handler);
		    }
		    else if (ProcessingMode.Wire == info.processingMode) {		        
		        handleInboundResponse(t, requestInfo, handler);
		        		        
                // Wire ends both sides. The inbound handling above has already removed the stored
                // entry, so this second lookup reads whatever InvocationInfo the context holds
                // after that removal; if there is none, the outbound side is not ended.
                InvocationInfo requestOutboundInfo = getInvocationInfoFromRequest(info);
                if (requestOutboundInfo != null) {
                    handleOutboundResponse(t, requestOutboundInfo, handler);
                }   		        
		    }
		}   		
	}
	
	protected void handleOutboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
        // A non-null IS_RESPONSE_HANDLED marks a response already ended, so only the cleanup below
        // runs.
        if (info.get("IS_RESPONSE_HANDLED") == null) {	
            String propagationContext = collectResponsePropagationContext(info);	        
	        	        	        
            if (propagationContext != null) {
                handler.setResponsePropagationContext(propagationContext);
            }
            // The request PROPAGATION_CONTEXT is removed before the outbound end, whether or not a
            // response context was found.
            removePropagationContext(info);
            
            handler.handleOutboundEnd(info);            
        }
        // Runs whether or not the response was already handled, so the stored entry is dropped in
        // both cases.
        removeInvocationInfoFromRequest(info);
	}
	
	protected void handleInboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
        if (info.get("IS_RESPONSE_HANDLED") == null) {            
            handler.handleInboundEnd(info);     
            
            // Read only after handleInboundEnd returns, then written into the TransportOptions so
            // it travels with the response; a null context leaves them unchanged.
            String propagationContext = handler.getResponsePropagationContext();
            
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST, "get response propagation context: " + propagationContext);
            }
            
            if (propagationContext != null) {
                injectResponsePropagationContext(info, propagationContext);
            }
        }
        removeInvocationInfoFromRequest(info);	    
	}
	
	protected abstract InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t);

	@Override
    public abstract IOsbHandlerBase getInvocationHandler();
	
	
	protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
	    // A missing info or missing TransportOptions yields null, which handleOutboundResponse
	    // treats as no context to pass on.
	    if (invocationInfo != null && invocationInfo.get("TransportOptions") != null) {
	        TransportOptions transportOptions = (TransportOptions)invocationInfo.get("TransportOptions");
	        return (String)OsbCommonUtils.getContext(transportOptions, "RESPONSE_PROPAGATION_CONTEXT", true);	        
	    }
	    
	    return null;
	}
	
	protected void removePropagationContext(InvocationInfo invocationInfo) {
        if (invocationInfo != null && invocationInfo.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions)invocationInfo.get("TransportOptions");
            OsbCommonUtils.removeContext(transportOptions, "PROPAGATION_CONTEXT", true);
        }
	}
	
	protected void injectResponsePropagationContext(InvocationInfo invocationInfo, String propagationContext) {
        if (invocationInfo != null && invocationInfo.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions)invocationInfo.get("TransportOptions");
            OsbCommonUtils.setContext(transportOptions, "RESPONSE_PROPAGATION_CONTEXT", true, propagationContext);
        }	    
	}
	

	protected InvocationInfo getInvocationInfoFromRequest(InvocationInfo invocationInfo) {
        // The stored entry lives in the request's TransportOptions under the InvocationInfo key.
        if (invocationInfo != null && invocationInfo.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions)invocationInfo.get("TransportOptions");
            InvocationInfo info = (InvocationInfo)OsbCommonUtils.getContext(transportOptions, "InvocationInfo", false);
            /*
             * copy the fault info of the response into the info saved with the request
             */
            if (info != null) {
                // Fault details come from the response, so they are copied onto the request-time
                // info that the handler will end.
                info.shallowCopyFaultContext(invocationInfo);                
            }
            return info;
        }
        
        // Without TransportOptions there is no stored entry, so the caller works with the response
        // info itself.
        return invocationInfo;
	}
	
	protected void removeInvocationInfoFromRequest(InvocationInfo invocationInfo) {
        if (invocationInfo != null && invocationInfo.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions)invocationInfo.get("TransportOptions");
            OsbCommonUtils.removeContext(transportOptions, "InvocationInfo", false);
        }
	}

	@Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.OSB;
    }
}
