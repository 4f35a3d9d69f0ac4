/*
 * Supplies the inherited filter-wrapper operations for Jetty by casting the response to Jetty's
 * Response and reading the chain's _servletHolder field through reflection. The field handle is
 * resolved on the first getServletClass call from that chain's runtime class. The static block
 * passes a new instance to setFilterWrapper.
 */
package oracle.apmaas.browser.jsp.jetty;

import java.lang.reflect.Field;
import java.util.logging.Level;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.browser.jsp.BaseFilterWrapper;

import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.servlet.ServletHolder;

public class JettyFilterWrapper extends BaseFilterWrapper
{
  private static volatile Field servletField;

  static
  {
    setFilterWrapper(new JettyFilterWrapper());
  }

  /**
   * Returns the held servlet's class name, or null when the holder is null or any step throws. The
   * cached field comes from the first chain seen and is reused for every later chain.
   */
  public String getServletClass(FilterChain chain)
  {
    String res = null;
    try {
      if (servletField == null) {
        synchronized (JettyFilterWrapper.class) {
          if (servletField == null) {
            Field field = chain.getClass().getDeclaredField("_servletHolder");
            field.setAccessible(true);
            servletField = field;
          }
        }
      }

      ServletHolder servletHolder = (ServletHolder)servletField.get(chain);
      if (servletHolder != null)
        res = servletHolder.getServlet().getClass().getName();
    }
    catch (Exception ex)
    {
      res = null;
    }
    return res;
  }

  protected void doContentLengthUpdate(HttpServletResponse response, int delta)
    throws Exception
  {
    Response responseImpl = (Response)response;
    String length = responseImpl.getHeader("Content-Length");
    // A header of 1200 with delta 85 sets 1285; a missing header leaves the length unchanged, and
    // a non-numeric one throws.
    if (length != null)
      response.setContentLength(Integer.parseInt(length) + delta);
  }

  /**
   * A missing header gives false; a committed response whose parsed length is not -1 gives true. A
   * parse or cast failure is logged and gives true.
   */
  protected boolean isContentLengthGone(HttpServletResponse response)
  {
    try {
      Response responseImpl = (Response)response;
      boolean committed = responseImpl.isCommitted();
      String lengthString = responseImpl.getHeader("Content-Length");

      if (lengthString == null) {
        return false;
      }
      int length = Integer.parseInt(lengthString);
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
}
