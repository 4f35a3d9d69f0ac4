/*
 * Injects JavaScript into static HTML files that Tomcat sends with sendfile. PrepareSendFileAction
 * runs first on the request thread: processSendFile decides whether the file qualifies and stores
 * the result in the REQUEST_ENTRY thread-local. For a qualifying file it cuts Tomcat's sendfile
 * end down to the injection point and raises the content length by the injected bytes. The NIO or
 * APR action then wraps the real transfer, and once that transfer has ended at the injection point
 * it writes the script bytes and the rest of the file. FILE_INFO_MAP caches each file's scan
 * result by path, shared by all threads.
 */
package oracle.apmaas.agent.probe.jsp.action.tomcat;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.system.InjectionInfo;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;
import oracle.apmaas.browser.jsp.tomcat.TomcatFilterWrapper;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.apache.catalina.connector.CoyoteAdapter;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.coyote.http11.AbstractHttp11Processor;
import org.apache.tomcat.jni.OS;
import org.apache.tomcat.jni.Socket;
import org.apache.tomcat.jni.Status;

/**
 * Holds the state shared by the nested actions: the per-file scan cache, the per-thread request
 * entry and the filter wrapper.
 */
public class TomcatSendFileActions extends JspCommon {

    // fields
    public static final String DISPOSITION_KEY = "Content-Disposition";

    // Nio fields
    public static final String FILE_CHANNEL_KEY = "FileChannel";
    /**
     * Keys into the context map that the NIO preProcess fills and postProcess reads back for the
     * same call.
     */
    public static final String INJECTED_FILE_KEY = "InjectedFile";
    public static final String BYTE_CHANNEL_KEY = "WritableByteChannel";

    // Apr fields
    public static final String SOCKET_KEY = "Socket";
    /**
     * Keys for the APR send arguments captured in preProcess so postProcess can reuse the socket,
     * descriptor and flags.
     */
    public static final String FD_KEY = "Fd";
    public static final String POS_KEY = "Pos";
    public static final String LENGTH_KEY = "Length";
    public static final String FLAGS_KEY = "Flag";



    // map to store information on all the files requested -- FileName -> File info
    protected static final Map<String,FileInfo> FILE_INFO_MAP = new ConcurrentHashMap<String,FileInfo> ();

    // A thread local record to store if the sendfile needs to be injected
    protected static ThreadLocal<RequestEntry> REQUEST_ENTRY = new ThreadLocal<RequestEntry>();

    /**
     * Used both for the exclusion check and to build the per-request injection code in
     * processSendFile.
     */
    protected static TomcatFilterWrapper wrapper = new TomcatFilterWrapper ();

    /**
     * Runs with the HTTP/1.1 processor as the instrumented object and decides, before any bytes
     * are sent, whether this response gets injection.
     */
    public static class PrepareSendFileAction extends APMStatelessAction {

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JSP;
        }

        @Override
        public void process(LocalHolder lh) {

            // When the agent is not initialized or the browser agent is off, the action returns
            // here and sets nothing.
            if (!initialized) return;
            if (!isBrowserAgentOn()) return;

            // Check if a static file is about to be sent through sendfile.

            AbstractHttp11Processor processor = (AbstractHttp11Processor) getThis(lh);
            final org.apache.coyote.Request coyoteReq = processor.getRequest();
            final org.apache.coyote.Response coyoteRes = coyoteReq.getResponse();
            // The connector-level request and response are reached through the adapter notes
            // stored on the coyote objects.
            final Request req = (Request) coyoteReq.getNote(CoyoteAdapter.ADAPTER_NOTES);
            final Response res = (Response) coyoteRes.getNote(CoyoteAdapter.ADAPTER_NOTES);

            // Counted before any exclusion, so every request reaching this point is counted.
            ObservationMetricCollector.incBrowserRequestProcessedCount();
            RequestEntry re = processSendFile(req, res);

            if (re != null) {

                // The content length grows by the injected bytes, while tomcat's own
                // sendfile stops at the injection point; the injected code and the
                // remainder of the file are sent afterwards.

                long end =  ((Long)req.getAttribute("org.apache.tomcat.sendfile.end")).longValue();
                // processSendFile only accepts end equal to the file length. For example, end
                // 10000 with 300 dynamic and 200 header bytes gives a content length of 10500.
                long newEnd = (end + re.dynamicJs.length + re.headerJs.length);

                // Tomcat's own transfer now stops at the injection point, for example bytes 0 to
                // 400 when headEndTag is 400; the transfer actions send the rest.
                req.setAttribute("org.apache.tomcat.sendfile.end", Long.valueOf(re.fileInfo.headEndTag));

                coyoteRes.setContentLength(newEnd);

            }

            // Set even when re is null, so the transfer actions see no entry for requests that do
            // not qualify.
            REQUEST_ENTRY.set(re);
        }
    }

    /**
     * Wraps a transfer whose receiver is the FileChannel and whose arguments are position, count
     * and target channel.
     */
    public static class ProcessNioSendFileAction extends APMAroundAction {

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JSP;
        }

        @Override
        public void preProcess(LocalHolder lh, APMActionState aas) {

            // Remember the channels when this transfer ends at the injection point
            // of an html file prepared for injection.

            FileChannel fc = (FileChannel) getThis(lh, aas);

            long position = ((Long) getParam(lh, aas, 0)).longValue();
            long count    = ((Long) getParam(lh, aas, 1)).longValue();
            WritableByteChannel target = (WritableByteChannel) getParam(lh, aas, 2);

            // Check the setup for sendfile

            RequestEntry re = REQUEST_ENTRY.get();

            if (re == null) {
                // no entry
                return;
            }
            FileInfo cf = FILE_INFO_MAP.get(re.fileName);

            if (cf != null && cf.isHtml) {
                // Only the transfer ending exactly at the injection point is handled
                if (position + count != cf.headEndTag){
                    return;
                }
                Map<String,Object> extra = new HashMap<String,Object>();
                extra.put(FILE_CHANNEL_KEY, fc);
                extra.put(INJECTED_FILE_KEY, cf);
                extra.put(BYTE_CHANNEL_KEY, target);
                // postProcess depends on this map; without it postProcess returns before doing
                // anything.
                aas.context = extra;
            }

        }

        @Override
        public void postProcess(LocalHolder lh, APMActionState aas, Throwable throwable) {

            // Nothing is added when the wrapped transfer threw or moved no bytes.
            if (throwable != null) return;
            long thisAmount = ((Long) lh.ret).longValue();
            if (thisAmount <= 0) return;

            // need to do injection

            @SuppressWarnings("unchecked")
            Map<String,Object> context = (Map<String,Object>) aas.context;

            if (context == null) return;

            FileChannel fc = (FileChannel) context.get(FILE_CHANNEL_KEY);
            FileInfo cf    = (FileInfo)   context.get(INJECTED_FILE_KEY);
            WritableByteChannel target = (WritableByteChannel) context.get(BYTE_CHANNEL_KEY);

            // Must still be the entry stored by PrepareSendFileAction on this thread.
            RequestEntry re = REQUEST_ENTRY.get();

            try {

                if (re == null) {
                    return;
                }

                // Okay, we can really do the send now at this point
                if (!cf.isHtml) return;

                // The order matters because the content length already includes these bytes. The
                // dynamic code goes first, then the head script, then the file from headEndTag.
                // For example, with fileLength 10000 and headEndTag 400, the last step sends 9600
                // bytes starting at position 400.
                writeToChannel(target, re.dynamicJs);
                writeToChannel(target, re.headerJs);
                transferTo(fc, target, cf.headEndTag, cf.fileLength - cf.headEndTag);

                ObservationMetricCollector.incBrowserInjectedCount();

            } catch (IOException ie) {
                if (slogger.isLoggable(Level.FINER)) {
                    slogger.log(Level.FINER, "Unable to complete sendfile request "+re.fileName, ie);
                }
                ObservationMetricCollector.incBrowserFailureCount();
            } finally {
                // Any exit from the try block, including the early returns inside it, clears the
                // thread-local.
                REQUEST_ENTRY.remove();
            }
        }

        /**
         * Loops until count reaches zero, moving position forward by each partial amount. A zero
         * result is retried unless the channel's size shows position is already at or past the
         * end, which raises an IOException.
         */
        private void transferTo (FileChannel fc, WritableByteChannel target, long position, long count) throws IOException {

            while (count > 0L) {
                long thisAmount = fc.transferTo(position, count, target);
                if (thisAmount > 0) {
                    count -= thisAmount;
                    position += thisAmount;
                } else if (fc.size() <= position){
                    // if sendfile has reached the end of the original file but count is still positive, it will return 0
                    throw new IOException("Sendfile configured to send more data than was available");
                }
            }
        }

        /**
         * A single write may send only part of the buffer, so the loop repeats until nothing
         * remains.
         */
        private void writeToChannel (WritableByteChannel target, byte[] contents) throws IOException {

            // Write until the whole buffer has been sent.
            ByteBuffer buf = generateByteBuffer (contents);
            while (buf.hasRemaining()) {
                target.write(buf);
            }
        }
    }

    /**
     * Wraps the APR sendfile call. Its arguments are the socket, file descriptor, offset, length
     * and flags, in that order.
     */
    public static class ProcessAprSendFileAction extends APMAroundAction {

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JSP;
        }

        @Override
        public void preProcess(LocalHolder lh, APMActionState aas) {

            long s =((Long) getParam(lh, aas, 0)).longValue();
            long fd =((Long) getParam(lh, aas, 1)).longValue();
            long offset =((Long) getParam(lh, aas, 2)).longValue();
            long length =((Long) getParam(lh, aas, 3)).longValue();
            int flags =((Integer) getParam(lh, aas, 4)).intValue();

            RequestEntry re = REQUEST_ENTRY.get();
            if (re == null) {
                return;
            } else {
                // All arguments are captured whenever an entry exists. Whether the send reached
                // the injection point is checked only in postProcess, using the byte count
                // returned.
                Map<String,Object> extra = new HashMap<String,Object>();
                extra.put(SOCKET_KEY, Long.valueOf(s));
                extra.put(FD_KEY, Long.valueOf(fd));
                extra.put(POS_KEY, Long.valueOf(offset));
                extra.put(LENGTH_KEY, Long.valueOf(length));
                extra.put(FLAGS_KEY, Integer.valueOf(flags));
                aas.context = extra;
            }
        }

        @Override
        public void postProcess(LocalHolder lh, APMActionState aas, Throwable throwable) {

            if (throwable != null) return;
            // nw is the number of bytes the wrapped call sent; zero or a negative status means
            // nothing is injected.
            long nw = ((Long) lh.ret).longValue();
            if (nw <= 0) return;

            // need to do injection

            if (aas.context == null) return;

            @SuppressWarnings("unchecked")
            Map<String,Object> extra = (Map<String,Object>) aas.context;

            long s = ((Long) extra.get(SOCKET_KEY)).longValue();
            long fd = ((Long) extra.get(FD_KEY)).longValue();
            long offset = ((Long) extra.get(POS_KEY)).longValue();
            long length = ((Long) extra.get(LENGTH_KEY)).longValue();
            int flags = ((Integer) extra.get(FLAGS_KEY)).intValue();

            RequestEntry re = REQUEST_ENTRY.get();
            if (re == null) {
                return;
            }
            try {
                // Okay, we can really do the send now at this point
                FileInfo cf = FILE_INFO_MAP.get(re.fileName);

                // Inject only when this send ended exactly at the injection point
                if (cf == null || offset + nw != cf.headEndTag) {
                    // Not injection
                    return;
                }

                // Injection happens only when offset plus nw equals headEndTag, for example offset
                // 0 and nw 400 with headEndTag 400. The same socket then receives the dynamic
                // code, the head script and the file remainder.
                sendBytes(s, re.dynamicJs);
                sendBytes(s, re.headerJs);
                // Reuses the original descriptor and flags and resumes at headEndTag for
                // fileLength minus headEndTag bytes.
                sendFile(s, fd, cf.headEndTag, cf.fileLength - cf.headEndTag, flags);

                ObservationMetricCollector.incBrowserInjectedCount();

            } catch (IOException ie) {
                if (slogger.isLoggable(Level.FINER)) {
                    slogger.log(Level.FINER, "Unable to complete sendfile request "+re.fileName, ie);
                }
                ObservationMetricCollector.incBrowserFailureCount();
            } finally {
                // Clears the thread-local on every path through the try block, including the
                // non-injection return.
                REQUEST_ENTRY.remove();
            }
        }

        /**
         * A non-negative result is the count sent and moves offset forward. A negative result is a
         * negated APR status: EAGAIN retries, anything else throws. For example, sending 9600
         * bytes could go 4000, then EAGAIN, then 5600.
         */
        private static void sendFile(long s, long fd, long offset, long length, int flags) throws IOException {
            while (length > 0) {
                long ret = Socket.sendfilen(s, fd, offset, length, flags);
                if (ret >= 0) {
                    length -= ret;
                    offset += ret;
                } else if (!Status.APR_STATUS_IS_EAGAIN((int) -ret)) {
                    throw new IOException("apr.write.error");
                }
            }
        }

        /**
         * Sends data from start up to end, treating EAGAIN as zero bytes written. End of file, and
         * one specific Windows system error, become EOFException; any other negative status
         * becomes IOException.
         */
        private static void sendBytes(long s, byte[] data) throws IOException {
            // end stays fixed at the array length, so each call sends the still-unsent tail, from
            // start to the end.
            int end = data.length;
            int start = 0;
            int length = data.length;
            while (length > 0) {
                int nw = Socket.send(s, data, start, end - start);
                if (Status.APR_STATUS_IS_EAGAIN(-nw)) {
                    nw = 0;         // Blocking - ignore and keep trying
                } else if (-nw == Status.APR_EOF) {
                    throw new EOFException("apr.clientAbort");
                } else if ( (OS.IS_WIN32 || OS.IS_WIN64) && (-nw == Status.APR_OS_START_SYSERR + 10053)) {
                    throw new EOFException("apr.clientAbort");
                } else if (nw < 0) {
                    throw new IOException("apr.write.error");
                }
                length -= nw;
                start += nw;
            }
        }
    }

    /**
     * flip sets the limit to the written length and the position to zero, so a channel write reads
     * the whole array.
     */
    protected static ByteBuffer generateByteBuffer (byte[] contents) {
        ByteBuffer buf = ByteBuffer.allocate (contents.length);
        buf.put(contents);
        buf.flip();
        return buf;
    }
    /**
     * Returns null for each exclusion and otherwise an entry carrying the script bytes and the
     * file's scan result.
     */
    private static RequestEntry processSendFile (Request req, Response res) {

        // Entry point for the tomcat sendfile path

        String sentFile = (String) req.getAttribute ("org.apache.tomcat.sendfile.filename");

        // No filename attribute means this response is not going through sendfile.
        if (sentFile == null) return null;

        // One of the exclusion rules: Excluding file download
        if (res.containsHeader(DISPOSITION_KEY)) {
            return null;
        }

        // The exclusion check is given the request and a null second argument.
        boolean excluded = wrapper.isRequestExcluded (req, null);

        if (excluded) {
            return null;
        }

        // Read only after the filename attribute is present; the casts assume both range
        // attributes are set as Long values.
        long start = ((Long)req.getAttribute ("org.apache.tomcat.sendfile.start")).longValue();
        long end =  ((Long)req.getAttribute ("org.apache.tomcat.sendfile.end")).longValue ();

        // The file is rescanned when it has no cached entry or when its current modification time
        // is newer than the cached one. A non-HTML entry keeps lastModified at 0, so it is
        // rescanned whenever the file reports a later time.
        FileInfo cf = FILE_INFO_MAP.get (sentFile);

        if (cf == null ||
            (cf.lastModified < getLastModifyOfSendfile(sentFile)) ) {

            // needs to recalculate..

            File file = new File (sentFile);
            cf = generateSendFileInfo (file);
            // The new scan replaces any older entry for the same path.
            FILE_INFO_MAP.put (sentFile,  cf);
        }

        // Files with no injection point are counted as excluded.
        if (cf == null || (cf != null && !cf.isHtml)) {
            ObservationMetricCollector.incBrowserExcludedDueNonHtmlCount();
            return null;
        }

        // The whole file must be sent, and extend past the injection point

        if (end <= cf.headEndTag || start != 0 || end != cf.fileLength){
            // The whole file must be sent and must extend past the injection point. With
            // fileLength 10000 and headEndTag 400, start 0 and end 10000 passes. Start 100 fails,
            // and so does end 300.
            ObservationMetricCollector.incBrowserExcludedDueNonHtmlCount();
            return null;
        }

        String injection = wrapper.getMoreInjectionCode (req, res);

        // The dynamic code is encoded with the inherited charset.
        byte[] injectionBytes  = injection.getBytes (charset);
        byte[] headJs = getInjectedJSForContentType(res.getContentType());
        // No head script for this content type means no injection, and the request is counted as
        // excluded.
        if (headJs == null) {
            ObservationMetricCollector.incBrowserExcludedDueNonHtmlCount();
            return null;
        }
        return new RequestEntry (sentFile, injectionBytes, headJs, cf);

    }

    /**
     * Scans the whole file for the injection point, which is -1 when none is found. Only HTML
     * results record the length, modification time and offset.
     */
    private static FileInfo generateSendFileInfo (File file) {

        // searching in the file
        byte[] fileBytes = readFileToByteArray(file);

        int headEndTag = new InjectionInfo().findInjectionPoint(fileBytes, 0, fileBytes.length);

        if (headEndTag != -1) {
            // This is an html file
            FileInfo cf = new FileInfo ();
            cf.isHtml = true;
            // Length and time come from the File, not from the bytes read, so they describe the
            // file as it is when scanned.
            cf.fileLength = file.length();
            cf.lastModified = file.lastModified();
            cf.headEndTag = headEndTag;
            return cf;
        } else {
            // not an html file
            FileInfo cf = new FileInfo ();
            cf.isHtml = false;
            return cf;
        }
    }

    private static byte[] readFileToByteArray (File file) {
        // The array is sized from file.length() and filled by one read call. On an IOException the
        // warning is logged and the array is returned as it stands.
        byte[] fileBytes = new byte[(int) file.length()];
        InputStream is = null;
        try {
            is = new FileInputStream (file);
            final int bytesRead = is.read(fileBytes);
            // A -1 result is turned into an IOException so the catch below logs it.
            if (bytesRead == -1)     {
                throw new IOException("EOF reached while trying to read file. ");
            }
        } catch (IOException e) {
            slogger.log(Level.WARNING, String.format("Failed to read bytes from file %s to do JavaScript injection.", file.getAbsolutePath()), e);
        } finally {
            try {
                // Close failures are logged only at FINER and never reach the caller.
                if (is != null) {
                    is.close ();
                }
            }catch( IOException e ) {
                // squash
                if (slogger.isLoggable(Level.FINER))
                    slogger.log(Level.FINER, String.format("Close input stream for file %s failed.", file.getAbsolutePath()), e);
            }
        }
        return fileBytes;
    }
    /**
     * File.lastModified returns 0 when the file does not exist.
     */
    private static long getLastModifyOfSendfile (String sf) {
        File f = new File (sf);
        return f.lastModified();
    }

    /**
     * Cached scan result for one path. headEndTag is the byte offset where the injected code goes.
     * fileLength and lastModified are set only for HTML files.
     */
    protected static class FileInfo {
        public boolean isHtml;
        public long fileLength;
        public long lastModified;
        public int headEndTag;
    }

    /**
     * Per-request data passed from the prepare action to the transfer action through the
     * thread-local: the path, the dynamic code, the content-type head script and the cached scan
     * result.
     */
    protected static class RequestEntry {
        public String fileName;
        public byte[] dynamicJs;
        public byte[] headerJs;
        public FileInfo fileInfo;
        protected RequestEntry (String fileName, byte[] dynamicJs, byte[] headerJs, FileInfo cf) {
            this.fileInfo = cf;
            this.fileName = fileName;
            this.dynamicJs = dynamicJs;
            this.headerJs = headerJs;
        }
    }

}
