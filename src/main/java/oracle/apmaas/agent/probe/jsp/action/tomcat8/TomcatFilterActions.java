package oracle.apmaas.agent.probe.jsp.action.tomcat8;

import java.lang.reflect.Field;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.jsp.action.BaseFilterPopper;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.apache.catalina.Context;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Tomcat specific implementation of add filter and hand the filter wrapper
 * the real response
 */
public class TomcatFilterActions {
	static TomcatFilterPopper popper = new TomcatFilterPopper();

	static String tomcatWrapperCls = "oracle.apmaas.browser.jsp.tomcat.TomcatFilterWrapper";

	public static class TomcatFilterPopper extends BaseFilterPopper {

		/**
		 * Add the filter for every path to the Context
		 * 
		 * @param data
		 *            - the Context
		 */
		public void addFilter(Object data) {
			try {
				Context context = (Context) data;
				FilterDef def = new FilterDef();
				def.setFilterName(JSP_FILTER_NAME);
				def.setFilterClass(JSP_FILTER_CLASSNAME);
				def.setAsyncSupported("true");
				context.addFilterDef(def);
				FilterMap map = new FilterMap();
				map.setFilterName(JSP_FILTER_NAME);
				map.addURLPattern("/*");
				for (String type : JspCommon.InjectedDispatcherTypes) {
					map.setDispatcher(type);
				}
				context.addFilterMap(map);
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
		 *            - the Context
		 */
		public void logOut(Level level, String msg, Object data) {
			JspCommon.getLogger().log(level,
					"For context(" + ((Context) data).getName() + "), logged: " + msg);
		}
	}

	/**
	 * Adds the jsp filter to the Context before its filters start, when it is
	 * not registered yet.
	 * 
	 * See: org.apache.catalina.core.StandardContext#filterStart()
	 */
	public static class JspFilterAddAction extends APMStatelessAction {

		@Override
		public void process(LocalHolder holder) {
			try {
				Context context = (Context) getThis(holder);
				if (context.findFilterDef(BaseFilterPopper.JSP_FILTER_NAME) == null) {
					popper.setupFilters(tomcatWrapperCls, context);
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

	/**
	 * Hands the popped filter wrapper the response of the request entering
	 * the web application.
	 * 
	 * See: org.apache.catalina.core.StandardContextValve#invoke(Request, Response)
	 */
	public static class RealResponseAction extends APMStatelessAction {
		protected static Field realResponseField = null;

		@SuppressWarnings("unchecked")
		@Override
		public void process(LocalHolder holder) {
			if (!popper.popupOK(tomcatWrapperCls)) {
				return;
			}

			try {
				if (realResponseField == null) {
					Field field = BaseFilterPopper.class.getClassLoader().getParent()
							.loadClass(tomcatWrapperCls).getDeclaredField("realResponse");
					field.setAccessible(true);
					realResponseField = field;
				}
				((ThreadLocal<Object>) realResponseField.get(null)).set(getParam(holder, 1));
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable th) {
			}
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}
	}
}
