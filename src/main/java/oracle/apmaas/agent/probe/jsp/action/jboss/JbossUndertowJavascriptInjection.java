package oracle.apmaas.agent.probe.jsp.action.jboss;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;

/**
 * inject javascript on jboss undertow servers
 */
public class JbossUndertowJavascriptInjection extends JspCommon
{
    /** 
     * invoked to get the dynamic part of the javascript
     */  
    public static String getDynamicInjectJS(HttpServletRequest request, HttpServletResponse response) 
    {
    	// Uses the session id sent by the client, so no session is created. The id is null when
    	// the request carried none.
    	String sessionId = request.getRequestedSessionId();
        String operationId =  response.getHeader("X-ORACLE-APMCS-REQUEST-ID");
        int statusCode = response.getStatus();

        return getDynamicInjectedJS(sessionId, operationId, statusCode);
    }
    
    /**  
     * Retrieve the Client IP address
     */
    public static String getClientAddress(HttpServletRequest request) 
    {
        // Precedence is X-Forwarded-For, then Client-ip, then the remote address of the
        // connection.
        String res = request.getHeader( "X-Forwarded-For" );
        if( res == null ) 
      	{
          res = request.getHeader( "Client-ip" );  
          if( res == null ) 
          	{
            res =request.getRemoteAddr();
          	}
      	}
        
        if(res != null)
        {
          // The header may hold a comma separated list of addresses; keep only the first entry
          int commaIndex = res.indexOf(',');
          // Only a comma after the first character cuts the value: "c1, p1" becomes "c1".
          if (commaIndex > 0) 
          {
            res = res.substring( 0, commaIndex );
          }
          res = res.trim();
        }
        return res;
    }
    
    /**
     * invoked to check rule
     * Check request for exclusion against current rules
     */
    public static boolean isRequestUrlExcluded( HttpServletRequest servletRequest )
    {
        String contextRoot;
        try 
        {
            // Any exception here counts the request as reset and excludes it.
            contextRoot = servletRequest.getContextPath();
        } 
        catch (Exception ex) 
        {
            ObservationMetricCollector.incBrowserExcludedDueResetCount();
            // servletRequestImpl may have been reset and will be ignored.
            if (slogger.isLoggable(Level.FINER)) 
            {
                slogger.log(Level.FINER, "Context of servletRequestImpl has been reset. Ignore this request and return excluded", ex);
            }
            return true;
        }
        
        if (contextRoot != null && !contextRoot.equals("") ) 
        {
          //If possible do decoding of name
          try 
          {
            // "+" is replaced with "%2B" so that URLDecoder keeps a literal plus instead of a
            // space. On failure the raw value is kept.
            contextRoot = URLDecoder.decode(contextRoot.replace("+", "%2B"),"UTF-8");
          }
          catch (UnsupportedEncodingException | IllegalArgumentException e) 
          {
            slogger.log(Level.WARNING, "Failed decoding the contextRoot '" + contextRoot + "' to UTF-8. Processing is resuming with the original string value.", e );
          }
        }
        else 
        {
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
        else 
        {
          //an empty request URI is treated as the root path
          urlPath = "/";
        }
      
        // this uri logic handles excluded rule with url-pattern
        // this header logic handles excluded rule with request header and cookies
        boolean isExcluded = holder.isExcluded(contextRoot, urlPath, servletRequest.getQueryString(), null, constructHeaders(servletRequest));
        if (isExcluded) 
        {
            ObservationMetricCollector.incBrowserExcludedDueConfigCount();
        }
        
        return isExcluded;  
    }
    
    /**
     * invoked to construct HeaderMap
     */
    private static Map<String, String> constructHeaders(HttpServletRequest request) 
    {
        // Returns null when no headers are configured. Otherwise returns only the configured
        // headers the request carries, possibly none.
        Set<String> headers = holder.getDefinedHeaders();
        
        if (headers != null && headers.size() > 0) 
        {
            Map<String, String> reqHeaders = new HashMap<String, String>();
            	for (String header : headers) 
            	{
              String value = request.getHeader(header);
              if (value != null) 
              {
                reqHeaders.put(header, value);
              }
            }
            return reqHeaders;
        }
    
        else 
        {
          return null;
        }
    }
    
    /**
     * inject the browser javascript into the buffered output when applicable
     */
    protected static void tryAddHeader( HttpServletRequest httpServletRequest, 
            final HttpServletResponse httpServletResponse, ObjectExplorer servletOutputStreamExplorer, ByteBuffer buffer )
    {
    	// Injects only while the response is uncommitted; a committed response is left as it is.
    	if (!httpServletResponse.isCommitted())
    	{   
	        // logic to handle excluded rule based on url-pattern, request header and cookies
	        if(isRequestUrlExcluded(httpServletRequest)) 
	        {
	        	return;
	        }
	                  
        	String requestUrl = httpServletRequest.getRequestURI();
        	
        	// Only the bytes written so far, from 0 to the position, are searched for the tag.
        	int headEndTag = findEndingPosForTag( buffer, HEAD_END_TAG1, HEAD_END_TAG2);
        	
        	// html with a head tag
        	if (headEndTag != -1)
        	{   
	            // this will be added to the head section
	            byte[] headingJS = getInjectedJSForContentType(httpServletResponse.getContentType());
	            if (headingJS == null)
	            {
	              if (slogger.isLoggable(Level.FINER)) 
	              {
	                slogger.log(Level.FINER, "Javascript to inject for "+requestUrl+" is null. This page will not be monitored by the browser agent.");
	              }
	              return;
	            }
	              
	            // this will be added in case we are not able to pick up on the session cookie
	            String dynamicInjectJS = getDynamicInjectJS(httpServletRequest, httpServletResponse);
	            byte[] dynamicInjectJSBytes = dynamicInjectJS.getBytes(charset);
	            
	            // Reuses the shared injection: the dynamic bytes go first, then the script, then
	            // the saved tail.
	            JbossUndertowActions.injectIntoOutput( servletOutputStreamExplorer, buffer, headEndTag, dynamicInjectJSBytes, headingJS );
	            
	            // for JMX
	            ObservationMetricCollector.incBrowserInjectedCount();
	            if (slogger.isLoggable(Level.FINER)) 
	            {
	              slogger.log(Level.FINER, String.format( "Inject head javascript for request %s success", requestUrl));
	            }
        	}
    	}
    }

    /**
     * find either tag1 or tag2 in the buffer
     * 
     * @return -1 if not found, else offset in buffer just past the end of the tag 
     */
    private static int findEndingPosForTag( ByteBuffer byteBuffer, byte[] tag1, byte[] tag2 )
    {
        // Adding tag1.length is valid because findEitherOne matches only tags of equal length. A
        // tag at 20 with length 7 gives 27.
        int headTag = findEitherOne( byteBuffer, 0, byteBuffer.position(), tag1, tag2 ) ;
        if( headTag != -1 ) 
        { 
        	// move the offset past the end of the tag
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
        // Null or unequal tags give -1, since the loop indexes both arrays with the same j.
        if ((data1==null) || (data2==null) || (data1.length != data2.length)) 
        {
        	return -1;
        }
        
        // The last start is end minus the pattern length, so i+j stays below end. With end 10 and
        // length 7, starts 0 to 3 are tried.
        for( int i = from; i<=end-data1.length; i++ ) 
        {
        	boolean ok = true;
          	for( int j=0; j<data1.length; j++ )
            {
                // Each byte may match either pattern on its own, so with "ab" and "AB", "aB" also
                // matches.
                if( (buf.get(i+j) != data1[j])&&(buf.get(i+j) != data2[j]) ) 
                {
                  ok = false;
                  break;
                }
        	}
        	if( ok ) 
            {
        		return i;
        	}
        }
        
        return -1;
    }
    
    public static String byteArray2String(byte[] byteArray)
    {
        StringBuilder sb = new StringBuilder(byteArray.length);
        
        for(byte b : byteArray)
        {
          // & 0xFF maps each byte to a char from 0 to 255, for example -61 to 195. No charset
          // decoding is done, so each byte of a multibyte character becomes a separate char.
          sb.append((char)(b & 0xFF));
        }
        
        return sb.toString();
    }
    
    public static String byteBuffer2String(ByteBuffer buffer)
    {
        StringBuilder sb = new StringBuilder(buffer.position());

        // Reads bytes 0 to position-1 with absolute gets, so the buffer position is unchanged.
        for(int i=0; i < buffer.position(); i++)
        {
          sb.append((char)(buffer.get(i) & 0xFF));
        }
        
        return sb.toString();
    }
}
