/*
 * Stand-in for the marker interface of WebLogic's EJB 3 business objects and their stubs.
 */
package weblogic.ejb.spi;

public interface BusinessObject {
}
