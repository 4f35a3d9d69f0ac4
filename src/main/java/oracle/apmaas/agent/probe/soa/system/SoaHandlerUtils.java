package oracle.apmaas.agent.probe.soa.system;

public interface SoaHandlerUtils {

    /** the URL in a canonical form: lower-case scheme and host, explicit port */
    String canonicalize(String url);
}
