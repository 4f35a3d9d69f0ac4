// Stand-in for WebLogic's weblogic.servlet.internal.ServletOutputStreamImpl: the body of a response, sent on
// the connection after the status line and headers (sent with the first byte or flush); past a Content-Length
// (clen) no more bytes are sent.
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class ServletOutputStreamImpl extends ServletOutputStream {
    private final ServletResponseImpl response;
    private final OutputStream connection;
    private boolean headersSent;
    private long clen = -1;
    private long sent;

    ServletOutputStreamImpl(ServletResponseImpl response, OutputStream connection) {
        this.response = response;
        this.connection = connection;
    }

    boolean isHeadersSent() {
        return headersSent;
    }

    private void sendHeaders() throws IOException {
        if (!headersSent) {
            headersSent = true;
            clen = response.getContentLengthValue();
            connection.write(response.headText().getBytes("ISO-8859-1"));
        }
    }

    @Override
    public void write(int b) throws IOException {
        sendHeaders();
        if (clen < 0 || sent < clen) {
            connection.write(b);
            sent++;
        }
    }

    @Override
    public void flush() throws IOException {
        sendHeaders();
        connection.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        throw new IllegalStateException("not an asynchronous request");
    }
}
