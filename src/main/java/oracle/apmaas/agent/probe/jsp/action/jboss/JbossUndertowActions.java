package oracle.apmaas.agent.probe.jsp.action.jboss;

import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.HttpServletResponseImpl;
import io.undertow.servlet.spec.ServletOutputStreamImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Instrumentation actions to monitor servlets running inside a JBoss Undertow server.
 */
public class JbossUndertowActions extends JspCommon {
	
    /**
     * flush method of output stream
     * 
     * See: io.undertow.servlet.spec.ServletOutputStreamImpl#flush()
     */
	public static class ServletOutputStreamFlushAction extends APMStatelessAction {

		/**
		 * Handle flush()    
		 * 
         * Check condition for adding browser javascripts
         * and inject them into the buffered output.
         * 
		 */
		@Override
		public void process(final LocalHolder holder) {
            
            // When the browser agent is off, nothing is done, not even the reflective lookups
            // below.
            if( ! JspCommon.isBrowserAgentOn() ) { return; }

			Object outputStream = getThis( holder );

			HttpServletResponseImpl response = null;
			HttpServletRequestImpl request = null;
			
			ObjectExplorer servletOutputStreamExplorer = new ObjectExplorer( outputStream );
			// The request context is read from a field of the stream by name. The instanceof check
			// below also rejects null.
			ObjectExplorer servletRequestContextExplorer =  servletOutputStreamExplorer.getMemberObject(
			                  "servletRequestContext", ObjectExplorer.EnumFieldKey.io_undertow_servlet_spec_ServletOutputStreamImpl__servletRequestContext);
			
			ServletRequestContext servletRequestContext = null;
			if( servletRequestContextExplorer.getObject() instanceof ServletRequestContext ) {
			    servletRequestContext = (ServletRequestContext) servletRequestContextExplorer.getObject();
			}
			
            if ( servletRequestContext != null) {
			    response = servletRequestContext.getOriginalResponse();
			    request = servletRequestContext.getOriginalRequest();
			}

			// Both the original request and response are needed; without them this flush is left
			// unchanged.
			if (response == null || request == null) {
				if (slogger.isLoggable(Level.FINER)) {
					slogger.log(Level.FINER, "Could not retrieve HttpServletRequest/HttpServletResponse - request ignored");
				}
				return;
			}
            
			ObjectExplorer bufferExplorer = servletOutputStreamExplorer.getMemberObject(
                  "buffer", ObjectExplorer.EnumFieldKey.io_undertow_servlet_spec_ServletOutputStreamImpl__buffer);
            // If the buffer cannot be read, processing ends here.
            if( ! ObjectExplorer.isValid(bufferExplorer)) {return;}            
            ByteBuffer buffer = (ByteBuffer)bufferExplorer.getObject();
            
            // for JMX
            ObservationMetricCollector.incBrowserRequestProcessedCount();

            // The processed counter above is raised before the exclusion, commit and tag checks.
            // It counts every flush that gets this far, injected or not.
            tryAddHeader( request, response, servletOutputStreamExplorer, buffer );
		} 

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.SERVLET;
		}
	}
	
	private static String getSessionId( HttpServletRequest request ) {
	    String sessionId = null;
        try {
            // getSession(true) creates a session when the request has none. Any failure is logged
            // and gives a null id.
            HttpSession session = request.getSession(true );
            if (session != null) {
                sessionId = session.getId();
            }
        } catch (Exception ex) {
            slogger.log(Level.WARNING, "Fail to get session id for request " + request.getRequestURI(), ex);
        }
	    
	    return sessionId;
	}
	
    /** 
      * invoked to get the dynamic part of the javascript
      * 
      * See: io.undertow.servlet.spec.HttpServletResponseImpl#getHeader(String)
      */
     public static String getDynamicInjectJS(HttpServletRequest request, HttpServletResponse response) {
         String sessionId = getSessionId( request );
         String operationId =  response.getHeader("X-ORACLE-APMCS-REQUEST-ID");
         int statusCode = response.getStatus();

         return getDynamicInjectedJS(sessionId, operationId, statusCode);
     }
        
   /**  
    * invoked to get address of client
    * 
    * See: io.undertow.servlet.spec.HttpServletRequestImpl#getHeader(String) 
    */
    public static String getClientAddress(HttpServletRequest request) {
        // Precedence is X-Forwarded-For, then Client-ip, then the remote address of the
        // connection.
        String res = request.getHeader( "X-Forwarded-For" );
        if( res == null ) {
        	res = request.getHeader( "Client-ip" );
        	if( res == null ) {
        		res =request.getRemoteAddr();
        	}
        }
        if( res != null ) {
            // The header may hold a comma separated list of addresses; keep only the first entry
            int commaIndex = res.indexOf(',');
            // Only a comma after the first character cuts the value: "c1, p1" becomes "c1". A
            // value that starts with a comma is only trimmed.
            if (commaIndex > 0) {
                res = res.substring( 0, commaIndex );
            }
            res = res.trim();
        }
        return res;
    }
    
    /**
     * invoked to check rule
     * 
     * See: io.undertow.servlet.spec.HttpServletRequestImpl
     */
    public static boolean isRequestUrlExcluded( HttpServletRequest servletRequest )
    {
        String contextRoot;
        try {
            // Any exception here counts the request as reset and returns excluded, so nothing is
            // injected.
            contextRoot = servletRequest.getContextPath();
        } catch (Exception ex) {
            ObservationMetricCollector.incBrowserExcludedDueResetCount();
            // servletRequestImpl may have been reset and will be ignored.
            if (slogger.isLoggable(Level.FINER)) {
                slogger.log(Level.FINER, "Context of servletRequestImpl has been reset. Ignore this request and return excluded", ex);
            }
            return true;
        }
        
        if (contextRoot != null && !contextRoot.equals("") ) 
        {
          //If possible do decoding of name
          try 
          {
            // "+" is replaced with "%2B" first because URLDecoder turns "+" into a space; "/a+b"
            // stays "/a+b". On a decoding failure the raw value is kept.
            contextRoot = URLDecoder.decode(contextRoot.replace("+", "%2B"),"UTF-8");
          } 
          catch (UnsupportedEncodingException | IllegalArgumentException e) 
          {
            slogger.log(Level.WARNING, "Failed decoding the contextRoot '" + contextRoot + "' to UTF-8. Processing is resuming with the original string value.", e );
          }
        }
        else {
            //ROOT context has no name, but we need to be able to query for ROOT
            contextRoot = "/";
        }
        String urlPath = servletRequest.getRequestURI();
        if (urlPath != null && !urlPath.equals("") ) 
        {
          //If possible do decoding of name
          try 
          {
            // Same decoding rule as the context root.
            urlPath = URLDecoder.decode(urlPath.replace("+", "%2B"),"UTF-8");
          } 
          catch (UnsupportedEncodingException | IllegalArgumentException e) 
          {
            slogger.log(Level.WARNING, "Failed decoding the request URI '" + urlPath + "' to UTF-8. Processing is resuming with the original string value.", e );
          }
        }
        else {
            //an empty request URI is treated as the root path
            urlPath = "/";
        }      
        // The query string is passed undecoded. The header map is null when no headers are
        // configured.
        boolean isExcluded = holder.isExcluded(contextRoot, urlPath, servletRequest.getQueryString(), null, constructHeaders(servletRequest));
        if (isExcluded) {
            ObservationMetricCollector.incBrowserExcludedDueConfigCount();
        }
        return isExcluded;  
    }
    
    private static Map<String, String> constructHeaders(HttpServletRequest request) {
        // Only configured headers are copied, and absent ones are skipped. Returns null when none
        // are configured, and an empty map when none are present.
        Set<String> headers = holder.getDefinedHeaders();
        if (headers != null && headers.size() > 0) {
            Map<String, String> reqHeaders = new HashMap<String, String>();
            for (String header : headers) {
                String value = request.getHeader(header);
                if (value != null) {
                    reqHeaders.put(header, value);
                }
            }
            return reqHeaders;
        }
        else {
            return null;
        }
    }

    /**
     * Injects only while the response is uncommitted, and only when the request is not excluded. A
     * committed response is left as it is.
     */
    private static void tryAddHeader( HttpServletRequest httpServletRequest, 
            final HttpServletResponse httpServletResponse, ObjectExplorer servletOutputStreamExplorer, ByteBuffer buffer )
      {   
              if (!httpServletResponse.isCommitted()) {
                  // logic to handle excluded rule based on url-pattern, request header and cookies
                  if(isRequestUrlExcluded(httpServletRequest)) return;
                  
                  String requestUrl = httpServletRequest.getRequestURI();

                  // check if it has end head tag   
                  int headEndTag = findEndingPosForTag( buffer, HEAD_END_TAG1, HEAD_END_TAG2);
                  
                  // With no head end tag in the bytes buffered so far, nothing is injected on this
                  // flush.
                  if (headEndTag != -1){          // html with a head tag   
                    // this will be added to the head section
                    byte[] headingJS = getInjectedJSForContentType(httpServletResponse.getContentType());
                    if (headingJS == null){
                      if (slogger.isLoggable(Level.FINER)) {
                        
                        slogger.log(Level.FINER, "Javascript to inject for "+requestUrl+" is null. This page will not be monitored by the browser agent.");
                      }
                      return;
                    }
                      
                    // this will be added in case we are not able to pick up on the session cookie
                    String dynamicInjectJS = getDynamicInjectJS(httpServletRequest, httpServletResponse);
                    byte[] dynamicInjectJSBytes = dynamicInjectJS.getBytes(charset);
                    
                    // The dynamic part is passed first, so it is written before the static script.
                    injectIntoOutput( servletOutputStreamExplorer, buffer, headEndTag,
                                  dynamicInjectJSBytes, headingJS );
                    
                    // for JMX
                    ObservationMetricCollector.incBrowserInjectedCount();

                    if (slogger.isLoggable(Level.FINER)) {
                      slogger.log(Level.FINER, String.format( "Inject head javascript for request %s success", requestUrl));
                    }
                  }
              }
      }
    
    /**
     * rewind the buffered destination stream to the tail of tag and then write my javascript front of rest of the buffer.
     * reflectively invoke updateWritten() on ServletOutputStreamImpl. 
     * 
     * See: io.undertow.servlet.spec.ServletOutputStreamImpl#updateWritten(long)
     * 
     * @param servletOutputStreamImpl
     * @param buffer
     * @param injectionPlaceTail
     * @param injectedJSBytes
     */
    public static void injectIntoOutput(
        ObjectExplorer servletOutputStreamImpl, ByteBuffer buffer, int injectionPlaceTail, byte[]... injectedJSBytes)
    {
        // Copies the bytes from the end of the tag up to the current write position so they can be
        // written again after the script. For example, with the tag ending at 27 and the position
        // at 100, 73 bytes are saved. Absolute gets leave the position untouched.
        byte[] tailBytes = getBufferSlice(buffer, injectionPlaceTail, buffer.position()-injectionPlaceTail);
        // rewind the buffer to rewrite and start at the correct point again 
        buffer.position( injectionPlaceTail ) ;
        
        // update the count of bytes written to match the rewound position
        servletOutputStreamImpl.invokeMethod("updateWritten", new Object[]{ (long)injectionPlaceTail }, new Class<?>[]{ long.class },
        		                                    ObjectExplorer.EnumMethodKey.io_undertow_servlet_spec_ServletOutputStreamImpl__updateWritten_long );

		// Only a ServletOutputStreamImpl is written to; for any other object nothing is written
		// here.
		ServletOutputStreamImpl servletOutputStream = null;
		if (servletOutputStreamImpl.getObject() instanceof ServletOutputStreamImpl) {
			servletOutputStream = (ServletOutputStreamImpl) servletOutputStreamImpl.getObject();
		}
		
		if( servletOutputStream != null ) {
           try {
	            // The arrays are written in argument order and the saved tail goes last. The
	            // script then sits right after the tag and the page bytes keep their order.
	            for( byte[] bytes : injectedJSBytes ) {
	                servletOutputStream.write( bytes ) ;
	            }
	            servletOutputStream.write( tailBytes ) ;
	        } 
	        catch( IOException e ) {
	            // A write failure is logged and not rethrown to the caller.
	            slogger.log(Level.WARNING, "Failed to write on servlet output stream",e);
	        }
		}

    }
    
    private static byte[] getBufferSlice( ByteBuffer buffer, int start, int length )
    {
        byte[] slice = new byte[length] ;
        for( int ix = 0; ix < length; ix++ ) { slice[ix] = buffer.get(start+ix) ; } 
        return slice ;
    }

    private static int findEndingPosForTag( ByteBuffer byteBuffer, byte[] tag1, byte[] tag2 )
    {
        // Only the bytes already written, from 0 up to the position, are searched. Adding
        // tag1.length is valid because findEitherOne matches only tags of equal length. A tag
        // found at 20 with length 7 gives 27, the first byte after the tag.
        int headTag = findEitherOne( byteBuffer, 0, byteBuffer.position(), tag1, tag2 ) ;
        if( headTag != -1 ) {           
            headTag += tag1.length;          
        }
        return headTag;
    }
    
    /**
     * search during scanning of buffer for either tag one or tag two
     * 
     * @param buf - buffer to search for array
     * @param from - offset in buffer to start search
     * @param end - offset in buffer to terminate search
     * @param data1 - search for this packet of bytes
     * @param data2 - or search for this one other packet of bytes. Must be same length as pattern1
     * 
     * @return -1 for error (not found). if not -1, then this is the starting offset where found            
     */
    public static int findEitherOne( ByteBuffer buf, int from, int end, byte[] data1, byte[] data2 )
    {
        // Null or unequal tags give -1 at once, since the loop below indexes both arrays with the
        // same j.
        if ((data1==null) || (data2==null) || (data1.length != data2.length)) {
            return -1;
        }
        
        // The last start tried is end minus the pattern length, so i+j stays below end. With end
        // 10 and length 7, starts 0 to 3 are tried.
        for( int i = from; i<=end-data1.length; i++ ) {
            boolean ok = true;
            for( int j=0; j<data1.length; j++ ){
                // Each byte may match either pattern on its own, so a mix of both also matches.
                // With "ab" and "AB", "aB" is found too.
                if( (buf.get(i+j) != data1[j])&&(buf.get(i+j) != data2[j]) ) {
                    ok = false ;
                    break ;
                }
            }
            if( ok ) {
                return i ;
            }
        }
        
        return -1 ;
    }
}
