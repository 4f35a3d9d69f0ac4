package oracle.apmaas.agent.probe.shared.action;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.probe.jsp.system.IJspHolder;
import oracle.apmaas.agent.probe.jsp.system.JspConstants;

public class ActionUtils {
	
	public static final Set<String> fullPageAcceptHeaders = new HashSet<String>() {{
			add("text/html");
			add("text/xhtml");
			add("application/xhtml+xml");
			add("application/xml");
	}};
	
	protected static int correlationAge = 5;
	protected static String correlationTemplate = "{0}|{1}|{2}";
	protected static IJspHolder jspHolder = JspConstants.HOLDER;
	public static final Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION);	

    /**
     * sets the response header to contain the passed in operation ID.
     * @param operationId The passed in operation ID
     * @param response The HTTP response that may or may not contain the header
     */
    public static void setResponseHeader(String operationId, HttpServletResponse response) {
        if ((operationId != null) && (response != null)) {
            if (!response.containsHeader("X-ORACLE-APMCS-REQUEST-ID")) {
                response.addHeader("X-ORACLE-APMCS-REQUEST-ID", operationId);
                response.addHeader("Access-Control-Expose-Headers", "X-ORACLE-APMCS-REQUEST-ID");
            }
        } else {
            LOGGER.log(Level.FINE, "The operation ID and/or HttpServletResponse passed to Utils.setResponseHeader are null. "+"[operationId="+operationId+"]");
        }
    }

    /**
     * generates a cookie with the passed in operation ID.
     * @param operationId The passed in operation ID
     * @param servletResponse The HTTP response to write the cookie to
     */
    public static void setResponseCookie(String operationId, HttpServletResponse servletResponse) {
        if ((operationId != null) && (servletResponse != null)) {
            String cookieValue = getCorrelationString(operationId);
            Cookie httpCookie = new Cookie("apmCorrPage", cookieValue);
            httpCookie.setMaxAge(correlationAge);
            servletResponse.addCookie(httpCookie);
        } else {
            LOGGER.log(Level.FINE, "The operation ID and/or HttpServletResponse passed to Utils.setResponseCookie are null. "+"[operationId="+operationId+"]");
        }
    }

    /**
     * formats the correlation string.
     * @param operationId The operation ID from the server
     * @return The operation ID formatted with agent ID and agent version
     */
    public static String getCorrelationString(String operationId) {
        String agentId = jspHolder.getAgentId();
        String agentVersionKey = jspHolder.getAgentVersionKey();
        return MessageFormat.format(correlationTemplate, operationId, agentId, agentVersionKey);
    }

    /**
     * determines if correlation is needed for this type of request.
     * @param servletRequest The servlet request to check
     * @return True if the it needs an operation ID/cookie, otherwise false
     */
    public static boolean isCookieNeeded(HttpServletRequest servletRequest){
        String injectionType = GlobalDefinitions.getProperty("oracle.apmaas.agent.browser.injectionType");
        if (injectionType == null) {
            return false;
        } else if (!injectionType.equalsIgnoreCase("correlation")) {
            return false;
        }
        String xReqHeader = servletRequest.getHeader("X-Requested-With");
        if (xReqHeader != null && xReqHeader.equalsIgnoreCase("XMLHttpRequest")) {
            return false;
        }

        String acceptHeader = servletRequest.getHeader("Accept");
        if (acceptHeader == null) {
            return false;
        }

        //accept header can either be simple or of the ones with quality values. Split by comma and semicolon.
        String[] acceptHeaderParts = acceptHeader.split(",");
        for (String currentHeaderPart : acceptHeaderParts) {
            String currType = currentHeaderPart.split(";")[0].trim().toLowerCase();

            if (fullPageAcceptHeaders.contains(currType)) {
                return true;
            }
        }
        return false;
    }

	
}
