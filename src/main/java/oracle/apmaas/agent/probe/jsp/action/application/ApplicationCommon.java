package oracle.apmaas.agent.probe.jsp.action.application;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;

/**
 * Application specific common assistant methods.
 */
public class ApplicationCommon extends JspCommon {
	/**
	 * The method to get the session id for a valid request
	 * 
	 * @param request The current request
	 * @return the session id, or null if none is available
	 */
	private static String getSessionId(HttpServletRequest request) {
		String sessionId = null;
		try {
			// Passing true creates a session when the request has none, so a session id is
			// normally available.
			final HttpSession session = request.getSession(true);
			if (session != null) {
				sessionId = session.getId();
			}
		} catch (Exception ex) {
			slogger.log(Level.WARNING, "Fail to get session id for request "
					+ request.getRequestURI(), ex);
		}
		return sessionId;
	} 

	/**
	 * Get the dynamic content to inject.
	 * @see JspCommon.getDynamicInjectedJS
	 * 
	 * @param request The current request
	 * @param response The current response
	 * @return The dynamic content to inject
	 */
	public static String getDynamicInjectJS(HttpServletRequest request,
			HttpServletResponse response) {
		String sessionId = getSessionId(request);
		String operationId = (String) callMethod(response, "getHeader", 
				new Class[] {String.class} , new String[] {"X-ORACLE-APMCS-REQUEST-ID"});
		// The status stays 200 when getStatus cannot be called or yields null.
		int statusCode = 200;
		Integer status = (Integer)callMethod(response, "getStatus", null, null);
		if (status != null) {
			statusCode = status.intValue();
		}
		return getDynamicInjectedJS(sessionId, operationId, statusCode);
	}

	/**
	 * A helper method to invoke a type and parameter specific method through reflection.
	 * 
	 * @param obj The object to provide the method
	 * @param methodName The method name
	 * @param paramTypes The type of parameters
	 * @param paramValues The value of parameters
	 * @return The result returned by the method.
	 */
	@SuppressWarnings("unchecked")
	public static Object callMethod(Object obj, String methodName, Class [] paramTypes, Object [] paramValues) {
		if (obj != null) {
			Method method = null;
			Class cls = obj.getClass();
			// getDeclaredMethod finds non-public methods but only on one class, so the search
			// walks up the superclasses until one declares the method.
			while (cls != null) {
				try {
					method = cls.getDeclaredMethod(methodName, paramTypes);
					method.setAccessible(true);
					break;
				} catch (NoSuchMethodException ex) {
					cls = cls.getSuperclass();
				}
			}
			if (method != null) {
				try {
					return method.invoke(obj, paramValues);
				} catch (Exception ex) {
					slogger.log(Level.WARNING, "Fail to call method: " + methodName, ex);
					return null;
				}
			} else {
				slogger.log(Level.WARNING, "Not find method: " + methodName);
			}
		}    	
		// A null result may mean a null object, a missing method, a failed call, or a method that
		// returned null.
		return null;
	}

	/**
	 * Get client address which initiated the httprequest.
	 * @param request
	 *           An instance of HttpServletRequest
	 * @return Ip address of client making the httprequest
	 */
	public static String getClientAddress(HttpServletRequest request) {
		// The precedence is X-Forwarded-For, then Client-ip, then the socket address.
		String res = request.getHeader("X-Forwarded-For");
		if (res == null) {
			res = request.getHeader("Client-ip");
			if (res == null) {
				res = request.getRemoteAddr();
			}
		}
		if (res != null) {
			int commaIndex = res.indexOf(',');
			if (commaIndex > 0) {
				res = res.substring(0, commaIndex);
			}
			res = res.trim();
		}
		return res;
	}

	/**
	 * The method to know whether the current request is excluded by configuration.
	 * 
	 * @param servletRequest The current request
	 * 
	 * @return Whether the current request is excluded by configuration.
	 */
	public static boolean isRequestUrlExcluded(HttpServletRequest servletRequest) {
		String contextRoot;
		try {
			contextRoot = servletRequest.getContextPath();
		} catch (Exception ex){
			// The request context may have been reset; such a request is treated as excluded.

			ObservationMetricCollector.incBrowserExcludedDueResetCount();

			if (slogger.isLoggable(Level.FINER)) {
				slogger.log(Level.FINER,
						"Context of servletRequestImpl has been reset. Ignore this request and return excluded",
						ex);
			}
			// A request whose context path cannot be read is reported as excluded.
			return true;
		}
		if (contextRoot == null || contextRoot.equals("")){
			// An empty or null context path is matched as the root "/".
			contextRoot = "/";
		} else {					
			try {
				// URLDecoder turns '+' into a space, so a literal '+' is escaped first. "/a+b"
				// stays "/a+b" instead of becoming "/a b".
				contextRoot = URLDecoder.decode(contextRoot.replace("+", "%2B"), "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				slogger.log(
						Level.WARNING,
						"Failed decoding the contextRoot '"
								+ contextRoot
								+ "' to UTF-8. Processing is resuming with the original string value.",
						e);
			}
		}

		String urlPath = servletRequest.getRequestURI();
		if (urlPath == null || urlPath.equals("")) {
			urlPath = "/";
		} else {
			try {
				urlPath = URLDecoder.decode(urlPath.replace("+", "%2B"), "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				slogger.log(
						Level.WARNING,
						"Failed decoding the request URI '"
								+ urlPath
								+ "' to UTF-8. Processing is resuming with the original string value.",
						e);
			}
		}

		boolean isExcluded =  holder.isExcluded(contextRoot, urlPath, servletRequest.getQueryString(), null, constructHeaders(servletRequest));

		if( isExcluded ) {
			ObservationMetricCollector.incBrowserExcludedDueConfigCount();
		}
		
		return isExcluded;
	}

	/**
	 * Builds a map of defined headers on request.
	 * 
	 * @param request The current request from the container.
	 * @return Map Containing headers on request.
	 */
	private static Map<String, String> constructHeaders(
			HttpServletRequest request) {

		Set<String> headers = holder.getDefinedHeaders();
		if( headers == null || headers.size() <= 0 ) {
			// Null means no headers are configured. Otherwise the map holds only the configured
			// headers present on the request and may be empty.
			return null;
		}
		
		Map<String, String> reqHeaders = new HashMap<String, String>();

		for (String header : headers) {
			String value = request.getHeader(header);

			if (value != null) {
				reqHeaders.put(header, value);
			}
		}

		return reqHeaders;
	}
}
