/*
 * Adapts the inherited filter-wrapper operations to WebLogic's internal servlet classes, reaching
 * private fields through reflection handles that the static initializer resolves once.
 * getServletClass walks the chain's filter list to the TailFilter and reads its servlet stub. The
 * Content-Length methods cast the response to ServletResponseImpl and adjust or clear both the
 * header and the cached length fields on the response and its output stream. The static block ends
 * by passing a new instance to setFilterWrapper, so the handles are resolved before that instance
 * exists. If one field lookup throws, the handles after it stay null, and methods that use a null
 * handle fall into their catch blocks.
 */
package oracle.apmaas.browser.jsp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.servlet.internal.DelegateChunkWriter;
import weblogic.servlet.internal.FilterChainImpl;
import weblogic.servlet.internal.ServletOutputStreamImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.ServletStubImpl;
import weblogic.servlet.internal.TailFilter;

public class WeblogicFilterWrapper extends BaseFilterWrapper
{
  private static Field filtersField;
  private static Field servletStubField;
  private static Field servletField;
  private static Field headersSentField;
  private static Field headersField;
  private static Field clenField;
  private static Field contentLengthField;
  /**
   * Looked up on first use from the runtime class of the response's headers object; volatile so
   * the double-checked lock in clearContentLength publishes it fully to other threads.
   */
  private static volatile Method unsetHeaderMethod;
  static
  {
    try
    {
      filtersField = FilterChainImpl.class.getDeclaredField("filters");
      filtersField.setAccessible(true);
      servletStubField = TailFilter.class.getDeclaredField("servletStub");
      servletStubField.setAccessible(true);
      headersSentField = ServletOutputStreamImpl.class.getDeclaredField("headersSent");
      headersSentField.setAccessible(true);
      clenField = ServletOutputStreamImpl.class.getDeclaredField("clen");
      clenField.setAccessible(true);
      contentLengthField = ServletResponseImpl.class.getDeclaredField("contentLength");
      contentLengthField.setAccessible(true);
      headersField = ServletResponseImpl.class.getDeclaredField("headers");
      headersField.setAccessible(true);
    }
    catch (Exception e) {
      slogger.log(Level.WARNING, "Fail to get fields for filter action.", e);
    }

    // Runs outside the main try block and swallows its own failure, so a missing servlet field on
    // ServletStubImpl leaves servletField null and getServletClass falls back to the stub's class
    // name.
    initDifferentVersion();
    setFilterWrapper(new WeblogicFilterWrapper());
  }

  static void initDifferentVersion() {
    try {
      servletField = ServletStubImpl.class.getDeclaredField("servlet");
      servletField.setAccessible(true);
    } catch (Exception e) {
    }
  }

  /**
   * Returns the class name of the servlet behind the first TailFilter in the chain's filter list,
   * or null when there is no TailFilter or any reflective step throws.
   */
  public String getServletClass(FilterChain chain) {
    String res = null;
    try
    {
      List filters = (List)filtersField.get(chain);
      for (Iterator iterator = filters.iterator(); iterator.hasNext(); ) {
        Filter f = (Filter)iterator.next();
        if (f instanceof TailFilter) {
          ServletStubImpl stub = (ServletStubImpl)servletStubField.get(f);
          Servlet servlet = null;
          if (servletField != null) {
            servlet = (Servlet)servletField.get(stub);
          }
          // Used when the stub has not created its servlet instance or servletField could not be
          // resolved; the stub's configured class name stands in for the instance's class.
          if (servlet == null)
          {
            res = stub.getClassName();
            break;
          }

          res = servlet.getClass().getName();
          break;
        }
      }
    }
    catch (Exception ex) {
      res = null;
    }
    return res;
  }

  /**
   * Adds delta to the Content-Length header value: a header of 1200 with delta 85 sets 1285.
   * Without the header nothing changes, and a non-numeric header throws NumberFormatException to
   * the caller.
   */
  protected void doContentLengthUpdate(HttpServletResponse response, int delta)
  {
    ServletResponseImpl responseImpl = (ServletResponseImpl)response;
    String length = responseImpl.getHeader("Content-Length");
    if (length != null)
      responseImpl.setContentLength(Integer.parseInt(length) + delta);
  }

  /**
   * Removes the Content-Length header and resets the cached lengths on both the response and its
   * output stream; any failure is logged with requestUrl and not rethrown.
   */
  protected void clearContentLength(HttpServletResponse response, String requestUrl)
  {
    ServletResponseImpl responseImpl = (ServletResponseImpl)response;
    try {
      Object headers = headersField.get(responseImpl);
      // Double-checked lookup, so only one thread resolves and publishes the method.
      if (unsetHeaderMethod == null) {
        synchronized (BaseFilterWrapper.class) {
          if (unsetHeaderMethod == null) {
            Method method = headers.getClass().getDeclaredMethod("unsetHeader", new Class[] { String.class });
            method.setAccessible(true);
            unsetHeaderMethod = method;
          }
        }
      }
      unsetHeaderMethod.invoke(headers, new Object[] { "Content-Length" });
      // Both cached length fields are reset to -1 after the header is removed, so the response and
      // its output stream match the header state.
      setEitherIntOrLong(contentLengthField, responseImpl, -1L);
      setEitherIntOrLong(clenField, responseImpl.getServletOutputStream(), -1L);
    }
    catch (Exception ex)
    {
      slogger.log(Level.WARNING, "Fail to remove Content-Length for " + requestUrl, ex);
    }
  }

  protected String getOperationId(HttpServletResponse response) {
    ServletResponseImpl responseImpl = (ServletResponseImpl)response;
    return responseImpl.getHeader("X-ORACLE-APMCS-REQUEST-ID");
  }

  protected int getStatusCode(HttpServletResponse response) {
    ServletResponseImpl responseImpl = (ServletResponseImpl)response;
    return responseImpl.getStatus();
  }

  /**
   * True only when headers have already been sent and a Content-Length header is present; a
   * reflection or cast failure is logged and also yields true.
   */
  protected boolean isContentLengthGone(HttpServletResponse response)
  {
    try {
      ServletResponseImpl responseImpl = (ServletResponseImpl)response;
      ServletOutputStreamImpl servletOutput = responseImpl.getServletOutputStream();
      boolean headerSent = headersSentField.getBoolean(servletOutput);
      String length = responseImpl.getHeader("Content-Length");
      return headerSent && length != null;
    }
    catch (Exception ex) {
      slogger.log(Level.WARNING, "Fail to check if Content-Length header is sent.", ex); }
    return true;
  }

  /**
   * Unwraps the chain's original ServletResponseImpl; any chain that is not a FilterChainImpl
   * gives null, whatever request and response are passed.
   */
  public HttpServletResponse getRealResponse(FilterChain chain, HttpServletRequest request, HttpServletResponse response)
  {
    Object responseImpl = null;
    if ((chain instanceof FilterChainImpl)) {
      responseImpl = (ServletResponseImpl)((FilterChainImpl)chain).getOrigResponse();
    }
    return (HttpServletResponse)responseImpl;
  }

  /**
   * Returns the stream from getOutputStreamNoCheck only when called from DelegateChunkWriter on
   * the unwrapped response itself; every other caller or response gets null.
   */
  protected ServletOutputStream getRawServletOutputStream(Class caller, HttpServletResponse response, HttpServletResponse responseImpl)
  {
    if ((caller == DelegateChunkWriter.class) && (response == responseImpl)) {
      return ((ServletResponseImpl)responseImpl).getOutputStreamNoCheck();
    }
    return null;
  }
}
