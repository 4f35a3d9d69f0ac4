/*
 * Stand-in for the base class of Oracle AQ JMS's client objects (its producers and consumers).
 */
package oracle.jms;

public class AQjmsObject {
}
