package oracle.apmaas.agent.probe.ejb.system;

public interface EjbConstants {
    /** the propagation context of the remote EJB call started on this thread, until the RMI request takes it */
    ThreadLocal<String> savedEjbContext = new ThreadLocal<String>();

    /** business interface by EJB object or bean class */
    WeakReferencedKeyCache _interfaceCache = new WeakReferencedKeyCache();
}
