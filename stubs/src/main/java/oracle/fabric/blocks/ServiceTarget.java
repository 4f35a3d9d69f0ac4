/*
 * Stand-in for SOA Suite's marker of a composite's service binding (the receiving end of a message
 * entering a composite).
 */
package oracle.fabric.blocks;

public interface ServiceTarget {
}
