/*
 * Injects browser script bytes into a static file that Tomcat sends over an NIO2 channel. When a
 * thread-local request entry exists and file info is registered under its file name, the action
 * builds a buffer holding the first headEndTag bytes of the file buffer's backing array, then the
 * dynamic and header script bytes. It writes that buffer to the channel itself, then moves the
 * original buffer and the sendfile data past that prefix so Tomcat sends the rest.
 */
package oracle.apmaas.agent.probe.jsp.action.tomcat8;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.action.tomcat.TomcatSendFileActions;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.apache.tomcat.util.net.Nio2Channel;
import org.apache.tomcat.util.net.Nio2Endpoint;

public class TomcatSendFileNio2Actions extends TomcatSendFileActions {
    public static class ProcessNio2SendFileAction extends APMStatelessAction {
        @Override
        public void process(LocalHolder lh) {
            Nio2Channel nio2Channel = (Nio2Channel) getThis(lh);
            ByteBuffer byteBuffer = (ByteBuffer) getParam(lh, 0);
            Nio2Endpoint.SendfileData data = (Nio2Endpoint.SendfileData) getParam(lh, 3);

            RequestEntry requestEntry = REQUEST_ENTRY.get();
            if (requestEntry != null) {
                FileInfo fileInfo = FILE_INFO_MAP.get(requestEntry.fileName);
                if (fileInfo == null) return;
                byte[] fileBytes = byteBuffer.array();
                // head section of the file followed by the injected scripts
                ByteBuffer injectedBuffer = ByteBuffer.allocate(fileInfo.headEndTag + requestEntry.dynamicJs.length + requestEntry.headerJs.length);
                injectedBuffer.put(fileBytes, 0, fileInfo.headEndTag);
                injectedBuffer.put(requestEntry.dynamicJs);
                injectedBuffer.put(requestEntry.headerJs);
                injectedBuffer.flip();
                boolean written = writeToChannel(nio2Channel, injectedBuffer, requestEntry.fileName);
                // These adjustments run whether or not the write succeeded. Example: headEndTag
                // 120, fileLength 1000, pos 0, length 0 gives pos 120 and length 880.
                byteBuffer.position(fileInfo.headEndTag);
                data.pos = data.pos + fileInfo.headEndTag;
                data.length = data.length + fileInfo.fileLength - fileInfo.headEndTag;
                if (written) {
                    ObservationMetricCollector.incBrowserInjectedCount();
                }
                // Clearing the entry keeps later sendfile calls on this thread from injecting
                // again.
                REQUEST_ENTRY.remove();
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JSP;
        }
    }

    /**
     * Blocks on each write's Future and keeps writing because one channel write can be partial. It
     * returns true only when every byte was written. On interruption or a failed write it logs,
     * counts a browser failure and returns false.
     */
    private static boolean writeToChannel(Nio2Channel nio2Channel, ByteBuffer byteBuffer, String fileName) {
        try {
            nio2Channel.write(byteBuffer).get();
            while (byteBuffer.hasRemaining()) {
                nio2Channel.write(byteBuffer).get();
            }
            return true;
        } catch (InterruptedException e) {
            slogger.log(Level.WARNING, "Inject JavaScript in request for file " + fileName + " interrupted.", e);
            ObservationMetricCollector.incBrowserFailureCount();
        } catch (ExecutionException e) {
            slogger.log(Level.WARNING, "Failed to inject JavaScript in request for file " + fileName, e);
            ObservationMetricCollector.incBrowserFailureCount();
        }
        return false;
    }
}
