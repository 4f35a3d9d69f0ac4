package oracle.apmaas.agent.probe.soa.system.info;

/** What a SOA call names: the composite, the target (service, component, reference or event) and the operation. */
public class BasicInfo {
    public String compositeDN;
    public String targetName;
    public String operationName;
    public String eventName;
    public boolean isCallback;
    public boolean isLocal;
}
