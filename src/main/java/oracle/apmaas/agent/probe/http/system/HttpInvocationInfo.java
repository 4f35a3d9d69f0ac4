package oracle.apmaas.agent.probe.http.system;

import java.net.HttpURLConnection;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

public class HttpInvocationInfo extends InvocationInfo {

    /** the JDK connection the call is made on */
    public HttpURLConnection urlConnection;
    /** the Apache HttpClient request and response of the call */
    public HttpRequest apacheHttpRequest;
    public HttpResponse apacheHttpResponse;

    /** set once the V2 / V1 propagation headers are on the request */
    public boolean headersInjected;
    public boolean headersInjectedV1;

    public HttpInvocationInfo() {
        super(OperationGenre.HTTP);
    }
}
