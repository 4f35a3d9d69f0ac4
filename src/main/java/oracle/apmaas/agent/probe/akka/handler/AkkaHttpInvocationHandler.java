package oracle.apmaas.agent.probe.akka.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.akka.system.IAkkaHttpHandler;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime for the Akka HTTP server probe. The Akka actions hand the request and the response over
 * without a processing mode: the request is the inbound observation, the response an outbound one.
 */
public class AkkaHttpInvocationHandler extends BaseInvocationHandler implements IAkkaHttpHandler {

    @Override
    public void handleInboundStart(InvocationInfo info) {
        if (info.processingMode == null) {
            info.processingMode = ProcessingMode.Inbound;
        }
        super.handleInboundStart(info);
    }

    @Override
    public void handleOutboundStart(InvocationInfo info) {
        if (info.processingMode == null) {
            info.processingMode = ProcessingMode.Outbound;
        }
        super.handleOutboundStart(info);
    }

    /** the URL encoded as one header-safe token (URL encoding, UTF-8) */
    @Override
    public String serializeRequestUrl(String requestUrl) {
        if (requestUrl == null) {
            return null;
        }
        try {
            return URLEncoder.encode(requestUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
