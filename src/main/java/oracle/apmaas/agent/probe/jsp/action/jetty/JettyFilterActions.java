package oracle.apmaas.agent.probe.jsp.action.jetty;

import java.util.EnumSet;
import java.util.logging.Level;

import javax.servlet.DispatcherType;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.jsp.action.BaseFilterPopper;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Jetty specific implementation of add filter
 */
public class JettyFilterActions {
	static JettyFilterPopper popper = new JettyFilterPopper();

	static String jettyWrapperCls = "oracle.apmaas.browser.jsp.jetty.JettyFilterWrapper";

	public static class JettyFilterPopper extends BaseFilterPopper {

		/**
		 * Add the filter for every path to the ServletHandler
		 * 
		 * @param data
		 *            - the ServletContextHandler
		 */
		public void addFilter(Object data) {
			try {
				FilterHolder filter = new FilterHolder();
				filter.setName(JSP_FILTER_NAME);
				filter.setClassName(JSP_FILTER_CLASSNAME);
				filter.setAsyncSupported(true);
				EnumSet<DispatcherType> types = EnumSet.noneOf(DispatcherType.class);
				for (String type : JspCommon.InjectedDispatcherTypes) {
					types.add(DispatcherType.valueOf(type));
				}
				((ServletContextHandler) data).getServletHandler().addFilterWithMapping(filter, "/*", types);
			} catch (Exception ex) {
				logOut(Level.INFO,
						"fail to register injection filter", data);
			}
		}

		/**
		 * Log an error message
		 * 
		 * @param msg
		 *            - the message to be logged
		 * @param data
		 *            - the ServletContextHandler
		 */
		public void logOut(Level level, String msg, Object data) {
			JspCommon.getLogger().log(level,
					"For context(" + ((ServletContextHandler) data).getContextPath() + "), logged: " + msg);
		}
	}

	/**
	 * Adds the jsp filter to the ServletHandler of the ServletContextHandler
	 * before its filters start, when it is not registered yet.
	 * 
	 * See: org.eclipse.jetty.servlet.ServletContextHandler#startContext()
	 */
	public static class JspFilterAddAction extends APMStatelessAction {

		@Override
		public void process(LocalHolder holder) {
			try {
				ServletContextHandler context = (ServletContextHandler) getThis(holder);
				if (context.getServletHandler().getFilter(BaseFilterPopper.JSP_FILTER_NAME) == null) {
					popper.setupFilters(jettyWrapperCls, context);
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable th) {
			}
		}

		@Override
		public boolean isConfigurationAction() {
			return true;
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}
	}
}
