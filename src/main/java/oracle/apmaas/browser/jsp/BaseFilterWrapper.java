/*
 * Injects browser-monitoring script into servlet responses by wrapping the response so that every
 * write through its writer or output stream passes a per-response state machine. The first write
 * is scanned for an injection point. Once output has started and the content type and
 * Content-Length checks pass, the static script and a dynamic part are spliced in at that point.
 * The dynamic part carries the session id, request id header and status code, and the
 * Content-Length header is adjusted or cleared to match. When no point was found by the end of the
 * filter chain and EOF injection is supported, JspFilter appends the script to the open writer or
 * stream. A single static BaseFilterWrapper, registered once, supplies the overridable hooks that
 * all nested classes call.
 */
package oracle.apmaas.browser.jsp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.system.InjectionInfo;
import oracle.apmaas.agent.probe.jsp.system.InjectionLocation;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;

import sun.reflect.Reflection;

public abstract class BaseFilterWrapper extends JspCommon 
{
	/**
	 * Read once when the class loads. When true, updateContentLength always clears the length
	 * instead of adding the injected size to it.
	 */
	protected static boolean RemoveContentLength = "true".equalsIgnoreCase(GlobalDefinitions.getProperty("oracle.apmaas.agent.browser.clearContentLength"));
	/**
	 * The instance set by the first setFilterWrapper call. While it is null, JspFilter passes
	 * every request straight through and counts a failure.
	 */
	protected static BaseFilterWrapper baseWrapper;

	/**
	 * Uses InjectionLocation.after_tag, the location used by the end-of-output append in
	 * JspFilter.
	 */
	public final String getMoreInjectionCode(HttpServletRequest request, HttpServletResponse response)
	{
		return getMoreInjectionCode(request, response, InjectionLocation.after_tag);
	}
	
	/**
	 * Builds the request-specific part of the injected code from the session id, the request id
	 * header and the status code. getSession(true) creates a session when none exists. If getting
	 * it throws, the failure is logged and the code is built with a null session id rather than
	 * aborting injection.
	 */
	public final String getMoreInjectionCode(HttpServletRequest request, HttpServletResponse response, InjectionLocation location)
	{
		String sessionId = null;
		try
		{
			HttpSession session = request.getSession(true);
			if(session != null)
				sessionId = session.getId();
		}
		catch(Exception ex)
		{
			slogger.log(Level.WARNING, "At InjectionFilter, During injection fail to get session id for " + getRequestURL(request)+ ". Processing is resuming with no session id injected.", ex);
		}
		
		// Null when the response carries no such header; the value is passed on unchanged.
		String oracleRequestId = getOperationId(response);
		int statusCode = getStatusCode(response);
		return getDynamicInjectedJS(sessionId, oracleRequestId, statusCode, location);
	}
	
	protected String getOperationId(HttpServletResponse response)
	{
		return response.getHeader("X-ORACLE-APMCS-REQUEST-ID");
	}
	
	protected int getStatusCode(HttpServletResponse response)
	{
		return response.getStatus();
	}
	
	public String getRequestURL(HttpServletRequest request)
	{
		return request.getRequestURI();
	}
	
	/**
	 * Injection needs both a supported content type and a Content-Length that has not already been
	 * removed. The write paths re-check this after output starts, so a content type set late is
	 * still honoured.
	 */
	public final boolean isGoodToInjection(HttpServletResponse response)
	{
		String contentType = response.getContentType();
		// Don't injection if content type doesn't support.
		if(getInjectedJSForContentType(contentType)==null)
			return false;
		// Don't inject if the Content-Length has already been removed.
		if(isContentLengthGone(response))
			return false;
		return true;
	}
	
	/**
	 * Default hook that never reports the length as gone; a subclass can detect removal for its
	 * container.
	 */
	protected boolean isContentLengthGone(HttpServletResponse response)
	{
		return false;
	}
	
	/**
	 * Default hook that passes -1 as the content length; subclasses may override it with another
	 * way of dropping the header.
	 */
	protected void clearContentLength(HttpServletResponse response, String requestUrl)
	{
		response.setContentLength(-1);
	}
	
	/**
	 * The delta is the size of the injected text, counted in chars on the writer and string paths
	 * and in bytes on the byte paths. With a header of 1000 and a delta of 250, the new length is
	 * 1250. Any exception during the update, such as a non-numeric header, falls back to clearing
	 * the length so the declared size never stays short of the body.
	 */
	public final void updateContentLength(HttpServletResponse response, String requestUrl, int delta)
	{
		if(RemoveContentLength)
		{
			clearContentLength(response, requestUrl);
			return;
		}
		
		try {
			doContentLengthUpdate(response, delta);
		} catch(Exception ex) {
			slogger.log(Level.WARNING, "Fail to update Content-Length for " + requestUrl + ", remove the Content-Length header.", ex);
			clearContentLength(response, requestUrl);
		}
	}
	
	/**
	 * Does nothing when no Content-Length header is set. A parse failure propagates to
	 * updateContentLength, which then clears the header.
	 */
	protected void doContentLengthUpdate(HttpServletResponse response, int delta) throws Exception
	{
		String length = response.getHeader("Content-Length");
		if(length != null)
		{
			response.setContentLength(Integer.parseInt(length) + delta);
		}
	}
	
	/**
	 * Decides exclusion from the decoded path, decoded context root, raw query string, servlet
	 * class and configured request headers. A context path that cannot be read counts as excluded,
	 * so the request is passed through without wrapping.
	 */
	public boolean isRequestExcluded(HttpServletRequest servletRequest, String servletCls)
	{
		/**
		 * Decode the URI path in case it holds encoded names.
		 */
		String urlPath = getRequestURL(servletRequest);
		if(urlPath == null || urlPath.equals(""))
		{
			urlPath = "/";
		}
		else
		{
			try { 
				// Plus signs are escaped first because URLDecoder turns "+" into a space. This
				// keeps "/a+b%20c" as "/a+b c" rather than "/a b c". On a decode failure the
				// undecoded string is kept.
				urlPath = URLDecoder.decode(urlPath.replace("+", "%2B"), "UTF-8");
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e) {
				slogger.log(Level.WARNING,
						"Failed decoding the request URI '" + urlPath + "' to UTF-8. Processing is resuming with the original string value.",
						e);
			}
		}
		
		String contextRoot;
		// Getting the context path may fail on a request that has been reset.
		try {
			contextRoot = servletRequest.getContextPath();
		} catch(Exception ex) {
			ObservationMetricCollector.incBrowserExcludedDueResetCount();
			if(slogger.isLoggable(Level.FINER))
				slogger.log(Level.FINER, "Fail to get context path for request " + urlPath, ex);
			// Exclusion is the safe outcome for a request that has been reset: JspFilter then
			// calls the chain with the original response.
			return true;
		}
		if(contextRoot == null || contextRoot.equals(""))
		{
			// An empty context root is normalized to "/", matching how an empty path is treated
			// above.
			contextRoot = "/";
		}
		else
		{
			/**
			 * Decode the context root in case it holds encoded names.
			 */
			try { 
				contextRoot = URLDecoder.decode(contextRoot.replace("+", "%2B"), "UTF-8");
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e) {
				slogger.log(Level.WARNING,
						"Failed decoding the contextRoot '" + contextRoot + "' to UTF-8. Processing is resuming with the original string value.",
						e);
			}
		}
		
		boolean isExcluded =  holder.isExcluded(contextRoot, urlPath, servletRequest.getQueryString(), servletCls, constructHeaders(servletRequest));
		if(isExcluded)
			ObservationMetricCollector.incBrowserExcludedDueConfigCount();
		return isExcluded;
	}
	
	/**
	 * Returns null when no headers are configured. Otherwise it returns a map holding only the
	 * configured headers present on the request, which may be empty.
	 */
	Map<String, String> constructHeaders(HttpServletRequest request)
	{
		Set<String> headers = holder.getDefinedHeaders();
		if(headers != null && headers.size() > 0)
		{
			Map<String, String> reqHeaders = new HashMap<String, String>();
			for(String header : headers)
			{
				String value = request.getHeader(header);
				if(value != null)
					reqHeaders.put(header, value);
			}
			return reqHeaders;
		}
		return null;
	}

	public String getClientAddress(HttpServletRequest request)
	{
		String res = request.getHeader("X-Forwarded-For");
		if (res == null) {
			res = request.getHeader("Client-ip");
			if (res == null)
				res = request.getRemoteAddr();
		}
		if (res != null) {
			int commaIndex = res.indexOf(',');
			if (commaIndex > 0)
				res = res.substring(0, commaIndex);
			res = res.trim();
		}
		return res;
	}
	
	/**
	 * Tries setInt with the value cast to int, which keeps only the low 32 bits. Only if that call
	 * throws does it set the full long value.
	 */
	protected void setEitherIntOrLong (Field field, Object obj, long value) throws IllegalAccessException {
		try {
			field.setInt (obj, (int)value);
		}
		catch (Exception ex) {
			field.setLong (obj, value);
		}
	}

	/**
	 * Default hook returning no servlet class; the result is only passed into the exclusion check.
	 */
	public String getServletClass(FilterChain chain){return null;}

//	Users can give the filter chain, servlet request and response wrapped in other customized wrapper,
//	so call this to get real response impl
	public HttpServletResponse getRealResponse(FilterChain chain, HttpServletRequest request, HttpServletResponse response)
	{
		// Peels HttpServletResponseWrapper layers until the inner response is not a wrapper or not
		// an HttpServletResponse. The innermost HTTP response is then used for content type,
		// status and header checks.
		while(response instanceof HttpServletResponseWrapper)
		{
			ServletResponse respInner = ((HttpServletResponseWrapper)response).getResponse();
			if(respInner instanceof HttpServletResponse)
				response = (HttpServletResponse)respInner;
			else
				break;
		}
		return response;
	}
	
	/**
	 * The servlet filter entry point. It runs the chain with an InjectionServletResponse and,
	 * afterwards, tries an end-of-output append when nothing was injected inline.
	 */
	public static class JspFilter implements Filter
	{
		public void destroy() {}
	
		public void init(FilterConfig filterConfig) throws ServletException {}
		
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
		{
			// With the browser agent off nothing is counted or wrapped.
			if( ! isBrowserAgentOn())
			{
				chain.doFilter(request, response);
				return;
			}
    		
    		ObservationMetricCollector.incBrowserRequestProcessedCount();
    		// Each of these cases is counted as a failure and the request runs unwrapped, so the
    		// application response is never blocked by the agent.
    		if(!initialized || !(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse) || baseWrapper == null)
    		{
    			ObservationMetricCollector.incBrowserFailureCount();
    			chain.doFilter(request, response);
    			return;
    		}
    		
    		HttpServletResponse responseImpl = baseWrapper.getRealResponse(chain, (HttpServletRequest)request, (HttpServletResponse)response);
    		if(responseImpl == null)
    		{
    			ObservationMetricCollector.incBrowserFailureCount();
    			chain.doFilter(request, response);
    			return;
    		}
    		
    			
			String cls = baseWrapper.getServletClass(chain);
			if(baseWrapper.isRequestExcluded((HttpServletRequest)request, cls))
			{
				chain.doFilter(request, response);
				return;
			}
    		
    		if(slogger.isLoggable(Level.FINER))
    			slogger.log(Level.FINER, String.format("JspFilter wraps request %s", baseWrapper.getRequestURL((HttpServletRequest)request)));
    		
    		// The original response is the delegate that receives output. responseImpl is
    		// consulted only for content type, status and headers.
    		InjectionServletResponse wrapper = new InjectionServletResponse((HttpServletRequest)request, (HttpServletResponse)response, responseImpl);
			// Read before the chain runs, so the EOF decision does not depend on anything the
			// application does during the request.
			boolean checkEOF = InjectionInfo.supportEOF();
    		chain.doFilter(request, wrapper);
    		
    		// The append is tried only when output began and the stream or writer is still open.
    		// It is also skipped when injection already happened inline or a content check already
    		// failed.
    		if(checkEOF && !wrapper.closed && !wrapper.filtered && !wrapper.injected && wrapper.writeStarted)
    		{
        		String requestUrl = baseWrapper.getRequestURL(wrapper.request);
    			if(slogger.isLoggable(Level.FINER))
    			{
        			slogger.log(Level.FINER, String.format("At JspFilter, try EOF injection for request %s", requestUrl));
    			}

    			if(baseWrapper.isGoodToInjection(wrapper.responseImpl))
    			{
			    	String headingJS = getWideInjectedJSForContentType(wrapper.responseImpl.getContentType());
			    	String operationIdInjectedCode = baseWrapper.getMoreInjectionCode(wrapper.request, wrapper.responseImpl);
			    	// The delta counts chars of the two strings. The header is updated before the
			    	// text is written so the header change precedes the body it accounts for.
			    	baseWrapper.updateContentLength(wrapper.responseImpl, requestUrl, headingJS.length() + operationIdInjectedCode.length());

			    	// The underlying writer or stream is used, not the InjectionWriter or
			    	// InjectionOutputStream, so the appended script is not scanned again. The
			    	// writer is tried first.
			    	if(wrapper.wrappedWriter != null)
			    	{
			    		wrapper.wrappedWriter.write(headingJS);
			    		wrapper.wrappedWriter.write(operationIdInjectedCode);
			    		wrapper.injected = true;
			    		// Flushes again only if the application had flushed earlier, so the
			    		// appended text follows the same delivery as the rest of the output.
			    		if(wrapper.flushed)
			    			wrapper.wrappedWriter.flush();
			    	}
			    	else if(wrapper.wrappedStream != null)
			    	{
			    		wrapper.wrappedStream.print(headingJS);
			    		wrapper.wrappedStream.print(operationIdInjectedCode);
			    		wrapper.injected = true;
			    		if(wrapper.flushed)
			    			wrapper.wrappedStream.flush();
			    	}
			    	
			    	if(wrapper.injected)
			    	{
			    		ObservationMetricCollector.incBrowserInjectedCount();
			    		if(slogger.isLoggable(Level.FINER))
			    		{
			        		slogger.log(Level.FINER, String.format("At JspFilter, injection succeeds at EOF for request %s", requestUrl));
			    		}
			    	}
    			}
    		
	    		// Logged also when isGoodToInjection rejected the response or neither writer nor
	    		// stream had been obtained.
	    		if(!wrapper.injected && slogger.isLoggable(Level.FINER))
				{
	    			slogger.log(Level.FINER, String.format("At JspFilter, injection fails at EOF for request %s", requestUrl));
				}
    		}		
		}
	}

	/**
	 * Response wrapper holding the per-response injection state. writeStarted, injected, filtered,
	 * flushed and closed are only ever set, never reset, and are shared by the writer path, the
	 * stream path and JspFilter.
	 */
	public static class InjectionServletResponse extends HttpServletResponseWrapper
	{
		private HttpServletRequest request;
		private HttpServletResponse response;
		private HttpServletResponse responseImpl;
		private ServletOutputStream stream;
		/**
		 * The underlying stream that JspFilter writes to directly for the end-of-output append.
		 */
		ServletOutputStream wrappedStream;
		private ServletOutputStream rawStream;
		private PrintWriter writer;
		/**
		 * The underlying writer that JspFilter writes to directly for the end-of-output append.
		 */
		PrintWriter wrappedWriter;
		private boolean writeStarted;
		private boolean injected;
		private boolean filtered;
		private boolean flushed;
		private boolean closed;
		/**
		 * One InjectionInfo per response, fed with every chunk, string or byte that reaches the
		 * write methods before injection or filtering ends the scan.
		 */
		InjectionInfo injection = new InjectionInfo();
		/**
		 * Set when the underlying writer or stream is of the ATG class names checked below. When
		 * set, writeTo and printTo copy any slice with a nonzero offset into a new array.
		 */
		private boolean isATG;
		
		InjectionServletResponse (HttpServletRequest req, HttpServletResponse resp, HttpServletResponse responseImpl)
		{
			super (resp);
			this.request = req;
			this.response = resp;
			this.responseImpl = responseImpl;
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException 
		{
			// The hook receives the caller two frames up. A non-null raw stream is wrapped once,
			// and that same wrapper is returned on later calls. Otherwise the container stream is
			// wrapped lazily and cached in stream.
			ServletOutputStream rawOut = baseWrapper.getRawServletOutputStream(Reflection.getCallerClass(2), response, responseImpl);
			if (rawOut != null) {
				if (rawStream == null) {
					wrappedStream = rawOut;
					rawStream = new InjectionOutputStream(rawOut, this);
				}
				return rawStream;
			}
			if(stream==null)
			{
				ServletOutputStream tempOut = super.getOutputStream();
				wrappedStream = tempOut;
				stream = new InjectionOutputStream(tempOut, this);
				if(slogger.isLoggable(Level.FINER))
					slogger.log(Level.FINER, String.format("At JspFilter, getOutputStream() is called by request %s, outputstream is %s", baseWrapper.getRequestURL(request), stream));
				if("atg.adc.ADCServletOutputStream".equals(tempOut.getClass().getName()))
					isATG = true;
				return stream;
			}
			else
				return stream;
		}

		/**
		 * The InjectionWriter is wrapped in a PrintWriter, whose methods route chars and strings
		 * through Writer's default methods into InjectionWriter.write(char[], int, int).
		 */
		@Override
		public PrintWriter getWriter() throws IOException 
		{
			if(writer==null)
			{
				PrintWriter tempWriter = super.getWriter();
				wrappedWriter = tempWriter;
				InjectionWriter iw = new InjectionWriter(tempWriter, this);
				writer = new PrintWriter(iw);
				if(slogger.isLoggable(Level.FINER))
					slogger.log(Level.FINER, String.format("At JspFilter, getWriter() is called by request %s, writer is %s", baseWrapper.getRequestURL(request), iw));
				if("atg.adc.ADCPrintWriter".equals(tempWriter.getClass().getName()))
					isATG = true;
				return writer;
			}
			else
				return writer;
		}
		
		/**
		 * When copyBuffer or the ATG flag is set and the offset is nonzero, the slice is copied so
		 * the underlying writer gets offset 0. For off=5 and len=3, a 3-char array is written as
		 * (nbuf, 0, 3).
		 */
		void writeTo(PrintWriter wrapped, char[] cbuf, int off, int len) throws IOException
		{
			if(!copyBuffer && !isATG || off == 0)
				wrapped.write(cbuf, off, len);
			else
			{
				char[] nbuf = new char[len];
				System.arraycopy(cbuf, off, nbuf, 0, len);
				wrapped.write(nbuf, 0, len);
			}
		}
		
		/**
		 * State machine for the writer path. It scans chars for the injection point and passes
		 * data through unchanged once injected or filtered is set.
		 */
		public void write(PrintWriter wrapped, char[] cbuf, int off, int len) throws IOException
		{
			if(wrapped == null)
				return;
			
			if(slogger.isLoggable(Level.FINER))
			{
				slogger.log(Level.FINER, 
						String.format("In write-byte-buffer, for request %s, buffer length: %d, off: %d, length: %d", 
								baseWrapper.getRequestURL(request), cbuf.length, off, len));
			}

			// Zero or negative lengths go straight to the underlying writer without touching the
			// state.
			if(injected || filtered || len <= 0)
			{
				wrapped.write(cbuf, off, len);
				return;
			}
			
			int dataFrom = off;
			int dataLast = off + len;
			int headEndTag = -1;
			
			// On the first write only, a found point causes just the first char to be forwarded;
			// the rest continues from dataFrom through the checks below. With no point, the whole
			// chunk is forwarded and later writes keep scanning.
			if(!writeStarted) {
				headEndTag = injection.findInjectionPoint(cbuf, dataFrom, dataLast-dataFrom);
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, 
							String.format("In write-char-buffer, the 1st write for request %s has injection point at %d", 
									baseWrapper.getRequestURL(request), headEndTag));
				}
				if(headEndTag != -1)
				{
					wrapped.write(cbuf[off]);
					dataFrom++;
				}
				else
				{
					wrapped.write(cbuf, dataFrom, dataLast - dataFrom);
					dataFrom = dataLast;
				}
				writeStarted = true;
				if(headEndTag == -1)
					return;
			}

			// A failed check sets filtered for good, so every later write takes the fast
			// pass-through path.
			if( ! baseWrapper.isGoodToInjection(responseImpl))
			{
				filtered = true;
				writeTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
				return;
			}
			
			// Reuses the point from the first-write scan; otherwise the current chunk is scanned.
			if(headEndTag == -1)
				headEndTag = injection.findInjectionPoint(cbuf, dataFrom, dataLast-dataFrom);
			
			if(slogger.isLoggable(Level.FINER))
			{
				slogger.log(Level.FINER, 
						String.format("In write-char-buffer, for request %s, injection point for current buffer is %d", 
								baseWrapper.getRequestURL(request), headEndTag));
			}
			if(headEndTag != -1)
			{
				if( ! baseWrapper.isGoodToInjection(responseImpl))
				{
					filtered = true;
					writeTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
					return;
				}

				// The location reported by the finder selects both the static script and the
				// dynamic code.
				InjectionLocation location = injection.getInjectionLocation();
				String headingJS = JspCommon.getWideInjectedJSForContentType(responseImpl.getContentType(), location);
		    	String operationIdInjectedCode = baseWrapper.getMoreInjectionCode(request, responseImpl, location);
		    	String requestUrl = baseWrapper.getRequestURL(request);
		    	// The length is adjusted before any injected text is written.
		    	baseWrapper.updateContentLength(responseImpl, requestUrl, headingJS.length() + operationIdInjectedCode.length());
		    	
				// Splits the chunk around the point. With off=0, len=100 and a point at 40 on the
				// first write, char 0 was already sent. This writes chars 1 to 39, then the
				// script, then chars 40 to 99.
				writeTo(wrapped, cbuf, dataFrom, headEndTag - dataFrom);
				dataFrom = headEndTag;
				wrapped.write(headingJS);
				wrapped.write(operationIdInjectedCode);
				writeTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
				
				injected = true;
				ObservationMetricCollector.incBrowserInjectedCount();
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, String.format("At JspFilter, injection succeeds for request %s", requestUrl));
				}
			}
			else
			{
				writeTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
			}
		}
		
		/**
		 * Byte counterpart of the char writeTo, with the same copying rule for nonzero offsets.
		 */
		void writeTo(ServletOutputStream wrapped, byte[] buf, int off, int len) throws IOException
		{
			if(!copyBuffer && !isATG || off == 0)
				wrapped.write(buf, off, len);
			else
			{
				byte[] nbuf = new byte[len];
				System.arraycopy(buf, off, nbuf, 0, len);
				wrapped.write(nbuf, 0, len);
			}
		}
		
		/**
		 * Same state machine as the char write, for output streams. The static script comes as
		 * bytes and the dynamic code is encoded with charset, so the Content-Length delta is in
		 * bytes.
		 */
		public void write(ServletOutputStream wrapped, byte[] buf, int off, int len) throws IOException
		{
			if(wrapped == null)
				return;
			
			if(slogger.isLoggable(Level.FINER))
			{
				slogger.log(Level.FINER, 
						String.format("In write-byte-buffer, for request %s, buffer length: %d, off: %d, length: %d", 
								baseWrapper.getRequestURL(request), buf.length, off, len));
			}
			
			if(injected || filtered || len <= 0)
			{
				wrapped.write(buf, off, len);
				return;
			}
			
			int dataFrom = off;
			int dataLast = off + len;
			int headEndTag = -1;
			
			if(!writeStarted) {
				headEndTag = injection.findInjectionPoint(buf, dataFrom, dataLast-dataFrom);
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, 
							String.format("In write-byte-buffer, the 1st write for request %s has injection point at %d", 
									baseWrapper.getRequestURL(request), headEndTag));
				}
				if(headEndTag != -1)
				{
					wrapped.write(buf[off]);
					dataFrom++;
				}
				else
				{
					wrapped.write(buf, dataFrom, dataLast - dataFrom);
					dataFrom = dataLast;
				}
				writeStarted = true;
				if(headEndTag == -1)
					return;
			}

			if( ! baseWrapper.isGoodToInjection(responseImpl))
			{
				filtered = true;
				writeTo(wrapped, buf, dataFrom, dataLast - dataFrom);
				return;
			}
			
			if(headEndTag == -1)
				headEndTag = injection.findInjectionPoint(buf, dataFrom, dataLast-dataFrom);
			
			if(slogger.isLoggable(Level.FINER))
			{
				slogger.log(Level.FINER, 
						String.format("In write-byte-buffer, for request %s, injection point for current buffer is %d", 
								baseWrapper.getRequestURL(request), headEndTag));
			}
			if(headEndTag != -1)
			{
				if( ! baseWrapper.isGoodToInjection(responseImpl))
				{
					filtered = true;
					writeTo(wrapped, buf, dataFrom, dataLast - dataFrom);
					return;
				}

				InjectionLocation location = injection.getInjectionLocation();
				byte[] headingJS = JspCommon.getInjectedJSForContentType(responseImpl.getContentType(), location);
		    	byte[] operationIdInjectedCode = baseWrapper.getMoreInjectionCode(request, responseImpl, location).getBytes(charset);
		    	String requestUrl = baseWrapper.getRequestURL(request); 
		    	baseWrapper.updateContentLength(responseImpl, requestUrl, headingJS.length + operationIdInjectedCode.length);
		    	
				writeTo(wrapped, buf, dataFrom, headEndTag - dataFrom);
				dataFrom = headEndTag;
				wrapped.write(headingJS);
				wrapped.write(operationIdInjectedCode);
				writeTo(wrapped, buf, dataFrom, dataLast - dataFrom);
				
				injected = true;
				ObservationMetricCollector.incBrowserInjectedCount();
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, String.format("At JspFilter, injection succeeds for request %s", requestUrl));
				}
			}
			else
			{
				writeTo(wrapped, buf, dataFrom, dataLast - dataFrom);
			}
		}
		
		/**
		 * String-printing counterpart of writeTo. It prints the char slice as a new String,
		 * copying first under the same rule.
		 */
		void printTo(ServletOutputStream wrapped, char[] cbuf, int off, int len) throws IOException
		{
			if(!copyBuffer && !isATG || off == 0)
				wrapped.print(new String(cbuf, off, len));
			else
			{
				char[] nbuf = new char[len];
				System.arraycopy(cbuf, off, nbuf, 0, len);
				wrapped.print(new String(nbuf, 0, len));
			}
		}

		/**
		 * Handles ServletOutputStream.print(String) by working on the string's chars from offset
		 * 0, with the same first-write and splitting rules as write. The Content-Length delta here
		 * counts chars of the two strings.
		 */
		public void print(ServletOutputStream wrapped, String data) throws IOException 
		{
			if(wrapped == null)
				return;
			
			char[] cbuf = data.toCharArray();
			
			if(slogger.isLoggable(Level.FINER))
			{
				slogger.log(Level.FINER, 
						String.format("In print-string, for request %s, length: %d", 
								baseWrapper.getRequestURL(request), cbuf.length));
			}
			
			if(injected || filtered || cbuf.length <= 0)
			{
				wrapped.print(data);
				return;
			}
			
			int dataFrom = 0;
			int dataLast = cbuf.length; 
			int headEndTag = -1;
			
			if(!writeStarted) {
				headEndTag = injection.findInjectionPoint(cbuf, dataFrom, dataLast-dataFrom);
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, 
							String.format("In print-string, the 1st write for request %s has injection point at %d", 
									baseWrapper.getRequestURL(request), headEndTag));
				}
				if(headEndTag != -1)
				{
					// On the first call only the first char is printed when a point is found; the
					// rest is handled below.
					wrapped.print(cbuf[0]);
					dataFrom++;
				}
				else
				{
					// With no point on the first call, the whole string is printed unchanged and
					// later prints keep scanning.
					wrapped.print(data);
					dataFrom = dataLast;
				}
				writeStarted = true;
				if(headEndTag == -1)
					return;
			}
				
			if( ! baseWrapper.isGoodToInjection(responseImpl))
			{
				filtered = true;
				printTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
				return;
			}
			
			if(headEndTag == -1)
				headEndTag = injection.findInjectionPoint(cbuf, dataFrom, dataLast-dataFrom);
			if(slogger.isLoggable(Level.FINER))
			{
				slogger.log(Level.FINER, 
						String.format("In print-string, for request %s, injection point for current buffer is %d", 
								baseWrapper.getRequestURL(request), headEndTag));
			}
			
			if(headEndTag != -1)
			{
				if( ! baseWrapper.isGoodToInjection(responseImpl))
				{
					filtered = true;
					printTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
					return;
				}
				
				InjectionLocation location = injection.getInjectionLocation();
				String headingJS = JspCommon.getWideInjectedJSForContentType(responseImpl.getContentType(), location);
				String operationIdInjectedCode = baseWrapper.getMoreInjectionCode(request, responseImpl, location);
				String requestUrl = baseWrapper.getRequestURL(request);
				baseWrapper.updateContentLength(responseImpl, requestUrl, headingJS.length() + operationIdInjectedCode.length());
				
				printTo(wrapped, cbuf, dataFrom, headEndTag - dataFrom);
				dataFrom = headEndTag;
				wrapped.print(headingJS);
				wrapped.print(operationIdInjectedCode);
				printTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
				
				injected = true;
				ObservationMetricCollector.incBrowserInjectedCount();
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, String.format("At JspFilter, injection succeeds for request %s", requestUrl));
				}
			}
			else
			{
				printTo(wrapped, cbuf, dataFrom, dataLast - dataFrom);
			}
		}

		/**
		 * Single-byte path. Each byte is fed to the finder. The first byte is forwarded and its
		 * finder result ignored.
		 */
		public void write(ServletOutputStream wrapped, int data) throws IOException
		{
			if(wrapped == null)
				return;
			
			if(injected || filtered)
			{
				wrapped.write(data);
				return;
			}
			
			if(!writeStarted) {
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, 
							String.format("write-one-data is used for request %s", baseWrapper.getRequestURL(request)));
				}
				wrapped.write(data);
				writeStarted = true;
				injection.findInjectionPoint(data);
				return;
			}

			if( ! baseWrapper.isGoodToInjection(responseImpl))
			{
				filtered = true;
				wrapped.write(data);
				return;
			}
			
			// A result of 0 puts the script before this byte; a positive result puts it after.
			// With a result of 1, the byte is written and then the script bytes follow.
			int headEndTag = injection.findInjectionPoint(data);
			if(headEndTag != -1)
			{
				if( ! baseWrapper.isGoodToInjection(responseImpl))
				{
					filtered = true;
					return;
				}

				InjectionLocation location = injection.getInjectionLocation();
				byte[] headingJS = JspCommon.getInjectedJSForContentType(responseImpl.getContentType(), location);
		    	byte[] operationIdInjectedCode = baseWrapper.getMoreInjectionCode(request, responseImpl, location).getBytes(charset);
		    	String requestUrl = baseWrapper.getRequestURL(request); 
		    	baseWrapper.updateContentLength(responseImpl, requestUrl, headingJS.length + operationIdInjectedCode.length);

		    	if(headEndTag > 0)
		    		wrapped.write(data);
				for(int i=0; i < headingJS.length; i++)
					wrapped.write(headingJS[i]);
				for(int i=0; i < operationIdInjectedCode.length; i++)
					wrapped.write(operationIdInjectedCode[i]);
				if(headEndTag == 0)
					wrapped.write(data);
				
				injected = true;
				ObservationMetricCollector.incBrowserInjectedCount();
				if(slogger.isLoggable(Level.FINER))
				{
					slogger.log(Level.FINER, String.format("At JspFilter, injection succeeds for request %s", requestUrl));
				}
			}
			else
			{
				wrapped.write(data);
			}
		}
	}
	
	/**
	 * Stream wrapper that sends every write and print into the owning InjectionServletResponse. It
	 * records flush and close there for the end-of-output step.
	 */
	public static class InjectionOutputStream extends ServletOutputStream
	{
		private ServletOutputStream wrapped;
		private InjectionServletResponse response;

		InjectionOutputStream (ServletOutputStream out, InjectionServletResponse response)
		{
			this.wrapped = out;
			this.response = response;
		}
		
		@Override
	    public boolean isReady() {
	        if(wrapped != null) {
	            return wrapped.isReady();
	        }
	        // Without an underlying stream it reports not ready.
	        return false;
	    }
	    
	    @Override
	    public void setWriteListener(WriteListener writeListener) {
	        if(wrapped != null) {
	            wrapped.setWriteListener(writeListener);
	        }
	    }

		@Override
		public void write(int b) throws IOException
		{
			response.write(wrapped, b);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			response.write(wrapped, b, off, len);
		}
		
		@Override
		public void print(String s) throws IOException
		{
			// A null string prints as "null", the same text ServletOutputStream.print(String)
			// writes for null.
			if (s == null)
				s = "null";
			response.print(wrapped, s);
		}

		@Override
		public void close() throws IOException
		{
			if(slogger.isLoggable(Level.FINER))
				slogger.log(Level.FINER, String.format("At JspFilter, outputstream is closed for request %s, outputstream is %s", baseWrapper.getRequestURL(response.request), this));
			if(wrapped != null)
			{
				// Marking closed stops JspFilter from appending to a stream that can no longer
				// accept output.
				response.closed = true;
				wrapped.close();
			}
		}

		@Override
		public void flush() throws IOException
		{
			if(slogger.isLoggable(Level.FINER))
				slogger.log(Level.FINER, String.format("At JspFilter, outputstream is flushed for request %s, outputstream is %s", baseWrapper.getRequestURL(response.request), this));
			if(wrapped != null)
			{
				// Recorded so the end-of-output append flushes after writing.
				response.flushed = true;
				wrapped.flush();
			}
		}
	}
	
	/**
	 * Writer wrapper that routes every char write into the owning response; PrintWriter and Writer
	 * defaults reduce all other writes to this method.
	 */
	public static class InjectionWriter extends Writer
	{
		private PrintWriter wrapped;
		private InjectionServletResponse response;

		InjectionWriter (PrintWriter writer, InjectionServletResponse response)
		{
			this.wrapped = writer;
			this.response = response;
		}
		
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException
		{
			response.write(wrapped, cbuf, off, len);
		}
		
		@Override
		public void flush() throws IOException
		{
			if(slogger.isLoggable(Level.FINER))
				slogger.log(Level.FINER, String.format("At JspFilter, writer is flushed for request %s, writer is %s", baseWrapper.getRequestURL(response.request), this));
			if(wrapped != null)
			{
				response.flushed = true;
				wrapped.flush();
			}
		}

		@Override
		public void close() throws IOException
		{
			if(slogger.isLoggable(Level.FINER))
				slogger.log(Level.FINER, String.format("At JspFilter, writer is closed for request %s, writer is %s", baseWrapper.getRequestURL(response.request), this));
			if(wrapped != null)
			{
				// Closing marks the response closed, which disables the end-of-output append in
				// JspFilter.
				response.closed = true;
				wrapped.close();
			}
		}
	}
	
	/**
	 * Only the first registration takes effect; later calls are ignored. The class lock makes
	 * concurrent first calls agree on one instance.
	 */
	protected static void setFilterWrapper(BaseFilterWrapper wrapper) {
		synchronized (BaseFilterWrapper.class) {
			if (baseWrapper == null) {
				baseWrapper =  wrapper;
			}
		}
	}

	/**
	 * Default hook with no raw stream, so getOutputStream uses the container stream from the
	 * wrapped response.
	 */
	protected ServletOutputStream getRawServletOutputStream (Class caller, HttpServletResponse response, HttpServletResponse responseImpl) {
		return null;
	}

}
