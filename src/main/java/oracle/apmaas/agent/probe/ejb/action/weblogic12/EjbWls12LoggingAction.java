/*
 * Supplies the WebLogic 12 specifics that the inherited EJB action relies on: the processing mode,
 * the business interface of an invoked bean, and the bean's deployment details. The mode depends
 * only on whether the handler already holds a propagation context. The business interface is
 * worked out from the joinpoint class and, for direct bean calls, from the bean's EJB context.
 * Results are kept per joinpoint class in the shared _interfaceCache. Deployment details are read
 * by reflection through the container's bean manager, and any failure there aborts observation of
 * the call.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic12;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;

import oracle.apmaas.agent.instrumentation.AgentProcessingException;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.ejb.action.weblogic.BaseEjbWlsAction;
import oracle.apmaas.agent.probe.ejb.system.weblogic12.EjbWls12Constants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.WLEnterpriseBean;
import weblogic.ejb.container.internal.BaseEJBContext;
import weblogic.ejb.container.internal.EntityEJBContextImpl;
import weblogic.ejb.container.internal.SessionEJBContextImpl;
import weblogic.ejb.spi.BaseWSObjectIntf;

public class EjbWls12LoggingAction extends BaseEjbWlsAction implements EjbWls12Constants
{
    @Override
    protected ProcessingMode getProcessingMode()
    {
        // for weblogic the operation mode depend only on whether a flow context exists and not on the invoked method.
        String propagationContext = getHandler().getPropagationContext();
        // If no flow context available assume wire.
        if (propagationContext != null)
        {
            // Writes the context just read back to the handler before the call is reported as
            // inbound; a null context leaves the handler untouched and the call is treated as
            // wire.
            getHandler().setPropagationContext(propagationContext);
            return ProcessingMode.Inbound;
        }
        return ProcessingMode.Wire;
    }

    @Override
    protected Class<?> getBusinessInterface(Object callee, LocalHolder holder, APMActionState state)
    {
        Class<?> clazz = null;
        Class<?> caller = getJoinpointClass(holder);

        // The cache is keyed by the joinpoint class, so all beans reached through the same class
        // share one lookup result.
        if ((clazz = (Class<?>)_interfaceCache.readFromCache(caller)) != null)
        {
            // already fetched the business/interface class for this bean
            return clazz;
        }

        if ((EJBLocalObject.class.isAssignableFrom(caller)) || (EJBObject.class.isAssignableFrom(caller)))
        {
            // For local or remote object stubs, entity beans yield null, and any other bean takes
            // element 0 of the caller class's interfaces, so the declared interface order decides
            // the result.
            if (EntityBean.class.isAssignableFrom(getThis(holder, state).getClass()))
            {
                // We don't know the interface in these cases
                clazz = null;
            }
            else
            {
                // Take the first interface of the caller
                clazz = caller.getInterfaces()[0];
            }
        }
        else if (BaseWSObjectIntf.class.isAssignableFrom(caller))
        {
            // Web service object: no business interface
            clazz = null;
        }
        else
        {
            // The callee is the EJB instance; ask its context for the invoked interface
            Object ejbContext = ((WLEnterpriseBean)callee).__WL_getEJBContext();
            if (ejbContext instanceof EntityEJBContextImpl)
            {
                // Entity contexts don't expose the invoked interface
                clazz = null;
            }
            else
            {
                // Any context that is not an entity context is treated as a session context.
                SessionEJBContextImpl ctxImpl = (SessionEJBContextImpl)ejbContext;
                // the invoked interface differs from call to call: not cached
                return ctxImpl.getInvokedBusinessInterface();
            }
        }

        _interfaceCache.storeInCache(caller, clazz);

        return clazz;
    }

    @Override
    protected void fetchDeploymentInfo(InvocationInfo info, LocalHolder holder, APMActionState state)
    {
        try
        {
            // Like the cast in getBusinessInterface, this cast assumes a session bean; a
            // ClassCastException for any other context is caught below along with every other
            // failure.
            SessionEJBContextImpl ctxImpl = (SessionEJBContextImpl)((WLEnterpriseBean)getThis(holder, state)).__WL_getEJBContext();
            // beanManager is read reflectively from the field declared on BaseEJBContext, and
            // setAccessible is required for that read; a missing field raises
            // NoSuchFieldException, which is handled the same way as other failures.
            Field bmField = BaseEJBContext.class.getDeclaredField("beanManager");
            bmField.setAccessible(true);
            BeanManager bm = (BeanManager)bmField.get(ctxImpl);
            DeploymentInfo deploymentInfo = bm.getBeanInfo().getDeploymentInfo();
            info.deploymentName = deploymentInfo.getApplicationName();
            info.deploymentFileName = deploymentInfo.getJarFileName();
            info.additionalDeploymentInfo = deploymentInfo.getModuleURI();
        }
        catch (Exception e)
        {
            // Every exception is wrapped, so callers see a single AgentProcessingException type
            // with the original cause attached.
            throw new AgentProcessingException("Ejb failed getting deployment information - observation is skipped ", e);
        }
    }

    @Override
    protected InvocationHandler getHandler()
    {
        return HANDLER;
    }

    @Override
    public Logger getLogger()
    {
        return LOGGER;
    }
}
