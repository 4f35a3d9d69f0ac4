/*
 * Tags the shared Spring base action with the service operation genre by overriding its genre
 * hook.
 */
package oracle.apmaas.agent.probe.spring.action;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;

public class SpringServiceAction extends SpringBaseAction {

  @Override
  protected String getSpringGenre() {
    return OperationGenre.SPRING_SERVICE;
  }

}
