package oracle.apmaas.agent.probe.akka.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oracle.apmaas.agent.probe.akka.system.IAkkaHttpHandler;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime for the Akka HTTP server probe: the request is the inbound observation, the response an
 * outbound one (the base runtime gives each the mode of its start).
 */
public class AkkaHttpInvocationHandler extends BaseInvocationHandler implements IAkkaHttpHandler {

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
