package oracle.apmaas.agent.probe.servlet.system;

/**
 * Access to the request and response of the servlet call being observed.
 */
public interface IHttpObjectsAccessor {

    /** whether the servlet API in use is 3.0 or later (response status and headers readable) */
    boolean isServlet30();
}
