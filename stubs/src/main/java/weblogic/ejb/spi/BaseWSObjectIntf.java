/*
 * Stand-in for the interface of WebLogic's web service endpoints backed by an EJB.
 */
package weblogic.ejb.spi;

public interface BaseWSObjectIntf {
}
