// Stand-in for WebLogic's weblogic.servlet.internal.HttpConnectionHandler (the handler of one HTTP
// connection): holds the request it serves.
package weblogic.servlet.internal;

import javax.servlet.http.HttpServletRequest;

public class HttpConnectionHandler {
    private final HttpServletRequest request;

    public HttpConnectionHandler(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getServletRequest() {
        return request;
    }
}
