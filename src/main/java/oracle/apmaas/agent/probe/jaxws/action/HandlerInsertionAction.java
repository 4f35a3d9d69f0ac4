package oracle.apmaas.agent.probe.jaxws.action;

import com.sun.xml.ws.api.pipe.ClientTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.ServerTubeAssemblerContext;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Binding;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.http.HTTPBinding;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.jaxws.action.chain.JaxWsChainHandler;
import oracle.apmaas.agent.probe.jaxws.action.chain.JaxWsLogicalChainHandler;
import oracle.apmaas.agent.probe.jaxws.action.chain.WLSMessageHandler;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * 
 * This class is for inserting the agent's message handler into the JAXWS handler chain
 * of a server endpoint or a client binding, unless a handler of the same class is already there.
 *
 */
public class HandlerInsertionAction {
  /**
   * Shared by both nested actions.
   */
  public static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.JAXWS);

  /**
   * This would be invoked on server side. For an HTTP binding,
   * use JaxWsLogicalChainHandler; for all other cases, use JaxWsChainHandler
   */
  public static class ServerHandler extends APMStatelessAction {

    public ServerHandler() {
    }

    public EntryPoint getEntryPoint() {
      return EntryPoint.JAXWS;
    }

    /**
     * Every failure except ThreadDeath is logged and swallowed, so endpoint assembly goes on
     * without monitoring.
     */
    public void process(LocalHolder holder) {
      try {
        s_logger.log(Level.INFO, "JAXWS probe adding server side handler");
        ServerTubeAssemblerContext serverTubeContext = (ServerTubeAssemblerContext) getThis(holder);
        //get binding of this endpoint
        Binding binding = serverTubeContext.getEndpoint().getBinding();
        // get list of handlers
        List<Handler> handlers = binding.getHandlerChain();
        // find the right handler for the server side: for an HTTP binding
        // use JaxWsLogicalChainHandler, else use JaxWsChainHandler
        WLSMessageHandler handler;
        // An HTTP binding gets the logical handler; every other binding gets the chain handler.
        if (binding instanceof HTTPBinding) {
          handler = new JaxWsLogicalChainHandler();
        } else {
          handler = new JaxWsChainHandler();
        }
        String handlerName = handler.getClass().getName();
        // check if we already have a handler of this class
        boolean found = false;
        // Matching by class name also detects a handler whose class came from another class
        // loader, where comparing classes would not.
        if (!handlers.isEmpty()) {
          for (Handler existingHandler : handlers) {
            if (existingHandler.getClass().getName().equals(handlerName)) {
              found = true;
              break;
            }
          }
        }
        if (found) {
          s_logger.log(Level.WARNING, "APMaaS agent found existing handler " + handlerName + ". No user action required. ");
          return;
        } else {
          // add it into the list of handlers, bind it to endpoint
          handlers.add(handler);
          // The chain from getHandlerChain is a copy, so the new handler, placed last, takes
          // effect only once the list is set back on the binding.
          binding.setHandlerChain(handlers);
        }
      } catch (ThreadDeath td) {
        // Rethrown so that a thread being stopped is not swallowed by the catch below.
        throw td;
      } catch (Throwable t) {
        s_logger.log(Level.WARNING,
            "APMaaS agent failed to add JAXWS handler in server side, so we won't be able to monitor JAX-WS. ", t);
      }
    }

    public boolean isConfigurationAction() {
      return true;
    }
  }

  /**
   * This will be invoked on client side. Add JaxWsChainHandler or JaxWsLogicalChainHandler
   * depending on which binding is used.
   * 
   */
  public static class ClientHandler extends APMStatelessAction {

    public ClientHandler() {
    }

    public EntryPoint getEntryPoint() {
      return EntryPoint.JAXWS;
    }

    public void process(LocalHolder holder) {
      try {
        s_logger.log(Level.INFO, "JAXWS probe adding client side handler");
        ClientTubeAssemblerContext clientTubeContext = (ClientTubeAssemblerContext) getThis(holder);
        // get binding
        Binding binding = clientTubeContext.getBinding();
        // get list of handlers
        List<Handler> handlers = binding.getHandlerChain();
        //get target service name
        QName serviceName = clientTubeContext.getService() != null ? clientTubeContext.getService().getServiceName()
            : null;
        // find the right handler for the client side: for an HTTP binding
        // use JaxWsLogicalChainHandler, else use JaxWsChainHandler
        WLSMessageHandler handler;
        if (binding instanceof HTTPBinding) {
          handler = new JaxWsLogicalChainHandler();
          // Only client-side handlers are given the target service name.
          handler.setServiceName(serviceName);
        } else {
          handler = new JaxWsChainHandler();
          handler.setServiceName(serviceName);
        }
        // get handler name
        String handlerName = handler.getClass().getName();
        // check if we already have such a handler
        boolean found = false;
        if (!handlers.isEmpty()) {
          for (Handler existingHandler : handlers) {
            if (existingHandler.getClass().getName().equals(handlerName)) {
              found = true;
              break;
            }
          }
        }
        if (found) {
          s_logger.log(Level.WARNING, "APMaaS agent found existing handler " + handlerName + ". No user action required. ");
          return;
        } else {
          //add it into the list of handlers, set it on the binding
          handlers.add(handler);
          // Same as the server side: the copied list has to be set back on the binding for the
          // handler to be used.
          binding.setHandlerChain(handlers);
        }
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        s_logger.log(Level.WARNING,
            "APMaaS agent failed to add JAXWS handler in client side, so we won't be able to observe JAX-WS outbound traffic. ",
            t);
      }
    }

    public boolean isConfigurationAction() {
      return true;
    }

  }

}
