// Stand-in for WebLogic's weblogic.servlet.internal.ServletResponseImpl: the response to one request, its
// status, headers (Content-Length kept apart as contentLength too) and cookies, its body written through
// a ServletOutputStreamImpl on the connection.
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ServletResponseImpl implements HttpServletResponse {
    private final Headers headers = new Headers();
    private final ServletOutputStreamImpl out;
    private long contentLength = -1;
    private int status = SC_OK;
    private String encoding = "ISO-8859-1";
    private Locale locale = Locale.getDefault();
    private PrintWriter writer;

    /** the headers of a response, by name in the order first set */
    static class Headers {
        private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

        List<String> get(String name) {
            for (Map.Entry<String, List<String>> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        void add(String name, String value, boolean replace) {
            List<String> list = get(name);
            if (list == null) {
                list = new ArrayList<String>();
                values.put(name, list);
            } else if (replace) {
                list.clear();
            }
            list.add(value);
        }

        void unsetHeader(String name) {
            List<String> list = get(name);
            if (list != null) {
                list.clear();
            }
        }
    }

    public ServletResponseImpl(OutputStream connection) {
        this.out = new ServletOutputStreamImpl(this, connection);
    }

    public ServletOutputStreamImpl getServletOutputStream() {
        return out;
    }

    /** the output stream, whether or not a writer is in use */
    public ServletOutputStream getOutputStreamNoCheck() {
        return out;
    }

    public ServletOutputStream getOutputStream() {
        if (writer != null) {
            throw new IllegalStateException("getWriter() has been called");
        }
        return out;
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(new BodyStream(), encoding));
        }
        return writer;
    }

    /** the writer's way to the body */
    private class BodyStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            getOutputStreamNoCheck().write(b);
        }

        @Override
        public void flush() throws IOException {
            getOutputStreamNoCheck().flush();
        }
    }

    long getContentLengthValue() {
        return contentLength;
    }

    String headText() {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        for (Map.Entry<String, List<String>> e : headers.values.entrySet()) {
            for (String value : e.getValue()) {
                head.append(e.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        return head.append("\r\n").toString();
    }

    public String getHeader(String name) {
        List<String> list = headers.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public Collection<String> getHeaders(String name) {
        List<String> list = headers.get(name);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public Collection<String> getHeaderNames() {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<String>> e : headers.values.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    public boolean containsHeader(String name) {
        return getHeader(name) != null;
    }

    public void setHeader(String name, String value) {
        if (!isCommitted()) {
            headers.add(name, value, true);
        }
    }

    public void addHeader(String name, String value) {
        if (!isCommitted()) {
            headers.add(name, value, false);
        }
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, String.valueOf(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, String.valueOf(date));
    }

    public void addCookie(Cookie cookie) {
        addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue() + (cookie.getMaxAge() >= 0 ? "; Max-Age=" + cookie.getMaxAge() : ""));
    }

    public void setContentLength(int len) {
        setContentLengthLong(len);
    }

    public void setContentLengthLong(long len) {
        if (!isCommitted()) {
            contentLength = len;
            if (len < 0) {
                headers.unsetHeader("Content-Length");
            } else {
                headers.add("Content-Length", String.valueOf(len), true);
            }
        }
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public String getCharacterEncoding() {
        return encoding;
    }

    public void setCharacterEncoding(String charset) {
        encoding = charset;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int sc) {
        status = sc;
    }

    @Deprecated
    public void setStatus(int sc, String sm) {
        status = sc;
    }

    public void sendError(int sc, String msg) throws IOException {
        resetBuffer();
        status = sc;
        flushBuffer();
    }

    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    public void sendRedirect(String location) throws IOException {
        setHeader("Location", location);
        sendError(SC_FOUND);
    }

    public String encodeURL(String url) {
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    @Deprecated
    public String encodeUrl(String url) {
        return url;
    }

    @Deprecated
    public String encodeRedirectUrl(String url) {
        return url;
    }

    public void setBufferSize(int size) {
    }

    public int getBufferSize() {
        return 0;
    }

    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        out.flush();
    }

    public void resetBuffer() {
        if (isCommitted()) {
            throw new IllegalStateException("committed");
        }
    }

    public boolean isCommitted() {
        return out.isHeadersSent();
    }

    public void reset() {
        resetBuffer();
        headers.values.clear();
        contentLength = -1;
        status = SC_OK;
    }

    public void setLocale(Locale loc) {
        locale = loc;
    }

    public Locale getLocale() {
        return locale;
    }
}
