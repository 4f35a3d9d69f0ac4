package oracle.apmaas.agent.probe.akka.system;

import java.util.Map;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

import scala.collection.immutable.$colon$colon;

public class AkkaHttpInvocationInfo extends InvocationInfo {

    public boolean isHttpAkka;
    /** HTTP method, scheme, path, query and its parameters of the request */
    public String method;
    public String requestSchema;
    public String requestURI;
    public String queryString;
    public Map<String, String[]> params;
    public String contextPath;
    /** the request URL as the response names it */
    public String requestFullUrl;
    public $colon$colon headers;
    public String servletClassName;

    public AkkaHttpInvocationInfo() {
        super(OperationGenre.AKKA_HTTP);
    }
}
