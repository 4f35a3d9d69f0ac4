/*
 * Stand-in for Service Bus 12c's context of a message dispatched to a service: where it comes from, its
 * options and the request.
 */
package com.bea.wli.sb.services.dispatcher;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.services.dispatcher.message.RequestMessage;

public class DispatchContext {
    private final SourceMetadata sourceMetadata;
    private final DispatchOptions options = new DispatchOptions();
    private final RequestMessage request;

    public DispatchContext(Ref source, RequestMessage request) {
        this.sourceMetadata = new SourceMetadata(source);
        this.request = request;
    }

    public SourceMetadata getSourceMetadata() {
        return sourceMetadata;
    }

    public DispatchOptions getOptions() {
        return options;
    }

    public RequestMessage getRequest() {
        return request;
    }

    /** the service the message is dispatched from */
    public static class SourceMetadata {
        private final Ref ref;

        SourceMetadata(Ref ref) {
            this.ref = ref;
        }

        public Ref getRef() {
            return ref;
        }
    }
}
