/*
 * Supplies the inherited filter-wrapper operations for Tomcat, casting the response to the
 * Catalina connector Response and reaching the coyote response beneath it for committed state and
 * length changes. The servlet behind a chain is read reflectively from a servlet field or a
 * wrapper field, whichever the chain class declares, with both handles resolved under a class
 * lock. getRealResponse hands back a response held in a per-thread slot and clears that slot.
 */
package oracle.apmaas.browser.jsp.tomcat;

import java.lang.reflect.Field;
import java.util.logging.Level;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.browser.jsp.BaseFilterWrapper;

import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Response;

public class TomcatFilterWrapper extends BaseFilterWrapper
{
  private static volatile Field servletField;
  private static volatile Field wrapperField;
  /**
   * Holds one response per thread; getRealResponse consumes it, so a second call on the same
   * thread returns null.
   */
  static ThreadLocal realResponse = new ThreadLocal();

  static {
    setFilterWrapper(new TomcatFilterWrapper());
  }

  private Object getServletObject(FilterChain chain)
    throws IllegalAccessException
  {
    // The lookup runs only while both handles are null; a chain class that declares neither field
    // repeats both failed lookups on every call.
    if ((servletField == null) && (wrapperField == null)) {
      synchronized (TomcatFilterWrapper.class) {
        if (servletField == null) {
          try {
            Field field = chain.getClass().getDeclaredField("servlet");
            field.setAccessible(true);
            servletField = field;
          } catch (Exception e) {
          }
        }
        if (wrapperField == null) {
          try {
            Field field = chain.getClass().getDeclaredField("wrapper");
            field.setAccessible(true);
            wrapperField = field;
          } catch (Exception e) {
          }
        }
      }
    }
    Object servlet = null;
    // servletField takes precedence; the wrapper path asks the Wrapper for its servlet instance.
    if (servletField != null)
      servlet = servletField.get(chain);
    else if (wrapperField != null) {
      Wrapper wrapper = (Wrapper)wrapperField.get(chain);
      servlet = wrapper.getServlet();
    }

    return servlet;
  }

  /**
   * Returns null when neither field exists, the servlet is null, or a lookup throws.
   */
  public String getServletClass(FilterChain chain)
  {
    String res = null;
    try
    {
    	Object servlet = getServletObject( chain );
        if (servlet != null)
            res = servlet.getClass().getName();
    }
    catch (Exception ex) {
      res = null;
    }
    return res;
  }

  protected void doContentLengthUpdate(HttpServletResponse response, int delta)
    throws Exception
  {
    Response responseImpl = (Response)response;

    // getContentLength gives -1 when no length is set, and then nothing changes; 1200 with delta
    // 85 sets 1285 on the coyote response.
    int length = responseImpl.getContentLength();
    if (length != -1) {
      org.apache.coyote.Response coyoteResp = responseImpl.getCoyoteResponse();
      coyoteResp.setContentLength(length + delta);
    }
  }

  /**
   * True when the coyote response is committed and a length other than -1 is set; a failure is
   * logged and gives true.
   */
  protected boolean isContentLengthGone(HttpServletResponse response)
  {
    try {
      Response responseImpl = (Response)response;
      org.apache.coyote.Response coyoteResp = responseImpl.getCoyoteResponse();

      boolean committed = coyoteResp.isCommitted();
      int length = responseImpl.getContentLength();
      return committed && length != -1;
    }
    catch (Exception ex) {
      slogger.log(Level.WARNING, "Fail to check if Content-Length header is sent.", ex); }
    return true;
  }

  protected String getOperationId(HttpServletResponse response) {
    Response responseImpl = (Response)response;
    return responseImpl.getHeader("X-ORACLE-APMCS-REQUEST-ID");
  }

  protected int getStatusCode(HttpServletResponse response) {
    Response responseImpl = (Response)response;
    return responseImpl.getStatus();
  }

  /**
   * Ignores chain, request and response, and returns the per-thread value, or null when none is
   * stored.
   */
  public HttpServletResponse getRealResponse(FilterChain chain, HttpServletRequest request, HttpServletResponse response)
  {
    HttpServletResponse res = null;
    if (realResponse.get() != null) {
      res = (HttpServletResponse)realResponse.get();
      realResponse.remove();
    }
    return res;
  }
}
