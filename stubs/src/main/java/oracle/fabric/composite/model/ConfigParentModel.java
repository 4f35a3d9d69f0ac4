/*
 * Stand-in for SOA Suite's parent of a binding model: gives the composite the binding belongs to.
 */
package oracle.fabric.composite.model;

public interface ConfigParentModel {
    CompositeConfigModel getConfigComposite();
}
