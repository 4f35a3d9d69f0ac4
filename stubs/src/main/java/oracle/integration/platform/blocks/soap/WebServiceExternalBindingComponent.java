/*
 * Stand-in for SOA Suite's web service binding of a composite's reference (the component calling
 * external web services).
 */
package oracle.integration.platform.blocks.soap;

public class WebServiceExternalBindingComponent {
}
