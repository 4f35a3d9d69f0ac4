/*
 * Stand-in for SOA Suite's binding types of a composite's services and references.
 */
package oracle.fabric.blocks;

public enum BindingType implements MessageProcessorType {
    WS("binding.ws"), JCA("binding.jca"), REST("binding.rest"), B2B("binding.b2b"), DIRECT("binding.direct");

    private final String type;

    BindingType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
