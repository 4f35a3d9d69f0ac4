package oracle.apmaas.agent.probe.servlet.system;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request and response of the servlet call the current thread serves, for the actions that run inside it.
 */
public class ServletSavedInfo {
    public HttpServletRequest servletRequest;
    public HttpServletResponse servletResponse;
}
