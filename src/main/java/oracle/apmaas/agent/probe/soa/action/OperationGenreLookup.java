/*
 * Maps SOA binding and implementation type strings to operation genre names, using one static
 * table that is filled when the class loads. A lookup uses a MessageProcessorType's type string as
 * the key, and uses any other object directly as the key. A null argument, an unmatched key, or a
 * type mapped to SOA_UNKNOWN all return SOA_UNKNOWN.
 */
package oracle.apmaas.agent.probe.soa.action;

import java.util.HashMap;
import java.util.Map;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.fabric.blocks.ImplementationType;
import oracle.fabric.blocks.MessageProcessorType;

public class OperationGenreLookup {

  /**
   * Public and mutable, so entries put here from elsewhere change lookups; the static block fills
   * it in special, binding, implementation order, so a later put with an equal key overwrites an
   * earlier one.
   */
  public static final Map<String, String> typeMap = new HashMap<String, String>();

  static {
    populateSpecialTypes();
    populateBindingTypes();
    populateImplementationTypes();
  }

  public static String getOperationType(Object type) {
    if (type == null) {
      return OperationGenre.SOA_UNKNOWN;
    }

    String result;
    if (type instanceof MessageProcessorType) {
      result = typeMap.get(((MessageProcessorType) type).getType());
    } else {
      // Other objects are used as the key unchanged: the string "binding.b2b.hc" yields SOA_HC,
      // while "binding.foo" finds nothing and falls to SOA_UNKNOWN below.
      result = typeMap.get(type);
    }
    return result == null ? OperationGenre.SOA_UNKNOWN : result;
  }

  private static void populateSpecialTypes() {
    // The EDN genre name maps to itself, so a caller passing SOA_EDN gets SOA_EDN back.
    typeMap.put(OperationGenre.SOA_EDN, OperationGenre.SOA_EDN);
  }

  private static void populateBindingTypes() {

    typeMap.put("binding.ws", OperationGenre.SOA_WS);
    typeMap.put("binding.local", OperationGenre.SOA_LOCAL);
    typeMap.put("binding.jca", OperationGenre.SOA_JCA);
    typeMap.put("binding.wsif", OperationGenre.SOA_UNKNOWN);
    typeMap.put("binding.rest", OperationGenre.SOA_REST);
    typeMap.put("binding.ejb", OperationGenre.SOA_UNKNOWN);
    typeMap.put("binding.adf", OperationGenre.SOA_UNKNOWN);
    typeMap.put("binding.rfid", OperationGenre.SOA_UNKNOWN);
    typeMap.put("binding.b2b", OperationGenre.SOA_B2B);
    typeMap.put("binding.b2b.hc", OperationGenre.SOA_HC);
    typeMap.put("binding.direct", OperationGenre.SOA_DIRECT);
  }

  private static void populateImplementationTypes() {
    typeMap.put(ImplementationType.JAVA.getType(), OperationGenre.SOA_UNKNOWN);
    typeMap.put(ImplementationType.EJB.getType(), OperationGenre.SOA_UNKNOWN);
    typeMap.put(ImplementationType.BPEL.getType(), OperationGenre.SOA_BPEL);
    typeMap.put(ImplementationType.SBPEL.getType(), OperationGenre.SOA_SBPEL);
    typeMap.put(ImplementationType.BPMN.getType(), OperationGenre.SOA_BPMN);
    typeMap.put(ImplementationType.SPRING.getType(), OperationGenre.SOA_SPRING);
    typeMap.put(ImplementationType.RULES.getType(), OperationGenre.SOA_BUSINESS_RULES);
    typeMap.put(ImplementationType.EVENTAGENT.getType(), OperationGenre.SOA_EDN);
    typeMap.put(ImplementationType.WORKFLOW.getType(), OperationGenre.SOA_WORKFLOW);
    typeMap.put(ImplementationType.DECISION.getType(), OperationGenre.SOA_DECISION);
    typeMap.put(ImplementationType.MEDIATOR.getType(), OperationGenre.SOA_MEDIATOR);
    typeMap.put(ImplementationType.CQLX.getType(), OperationGenre.SOA_UNKNOWN);
    typeMap.put(ImplementationType.CM.getType(), OperationGenre.SOA_UNKNOWN);
  }
}
