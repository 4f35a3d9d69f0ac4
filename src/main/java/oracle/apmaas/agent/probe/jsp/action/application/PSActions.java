/*
 * Detects, per thread, when a captured request's page is written through a DeflaterOutputStream,
 * and writes the browser-agent script into that stream. A capture action first resets the
 * thread-local state and records the request and response (and, in one variant, the content type),
 * unless the agent is off, not initialized, or the URL is excluded. The write-check actions then
 * set needInjection when a write holds an injection point, or at once when InjectionInfo supports
 * end-of-stream injection. DoInjectionAction then writes the static and dynamic script to the
 * stream and resets the state.
 */
package oracle.apmaas.agent.probe.jsp.action.application;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.system.InjectionInfo;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class PSActions extends ApplicationCommon {
	/**
	 * Per-thread state links the capture, check and injection actions, which run as separate hooks
	 * on the same thread; a non-null requestObj marks a request accepted for injection.
	 */
	private static ThreadLocal<HttpServletRequest> requestObj = new ThreadLocal<HttpServletRequest>();
	private static ThreadLocal<HttpServletResponse> responseObj = new ThreadLocal<HttpServletResponse>();
	private static ThreadLocal<String> contentType = new ThreadLocal<String>();
	private static ThreadLocal<Boolean> needInjection = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * The static block creates and seeds this only for the thread that initializes the class; on
	 * other threads get() stays null until clearUp sets a value.
	 */
	private static ThreadLocal<InjectionInfo> injectionInfo = null;
	
	static {
		needInjection.set(Boolean.FALSE);
		injectionInfo = new ThreadLocal<InjectionInfo>();
		injectionInfo.set(new InjectionInfo());
	}

	/**
	 * Resets all per-thread state before each captured request and after each injection attempt.
	 * It also makes sure injectionInfo has a value on this thread, so later findInjectionPoint
	 * calls never see null. Recycling reuses the existing InjectionInfo instead of allocating one
	 * per request.
	 */
	private static void clearUp() {
		requestObj.remove();
		responseObj.remove();
		contentType.remove();
		needInjection.set(Boolean.FALSE);
		if (injectionInfo.get() == null) {
			injectionInfo.set(new InjectionInfo());
		} else {
			injectionInfo.get().recycle();
		}
	}
	
	public static class CapturePSCRequestAction extends APMStatelessAction {

		@Override
		public void process(LocalHolder holder) {
			if (!isBrowserAgentOn())
				return;
			// The reset runs before the early returns, so an uninitialized or excluded request
			// leaves requestObj null, and the check actions then skip it.
			clearUp();

			ObservationMetricCollector.incBrowserRequestProcessedCount();

			if( !initialized ) {
				ObservationMetricCollector.incBrowserFailureCount();
				return ;
			}

			Object psRequest = this.getParam(holder, 0);
			ObjectExplorer psRequestExp = new ObjectExplorer(psRequest);
			// The first argument is unwrapped through its getOriginalRequest method. Only a result
			// that is an HttpServletRequest is captured; anything else counts as a failure.
			Object originalRequest = psRequestExp.invokeMethod("getOriginalRequest", null, null, ObjectExplorer.EnumMethodKey.psft_pt8_adapter_PSHttpServletRequest_getOriginalRequest).getObject();
			if (originalRequest != null && originalRequest instanceof HttpServletRequest) {
				HttpServletRequest request = (HttpServletRequest) originalRequest;
				if (isRequestUrlExcluded(request)) {
					return;
				}
				requestObj.set(request);
				HttpServletResponse response = (HttpServletResponse)this.getParam(holder, 1);
				responseObj.set(response);
				// The fifth argument is kept as the content type. DoInjectionAction falls back to
				// the response's own content type when it is null.
				String type = (String)this.getParam(holder, 4);
				contentType.set(type);
			} else {
				ObservationMetricCollector.incBrowserFailureCount();
			}
		}

		@Override
		public EntryPoint getEntryPoint() {			
			return EntryPoint.JSP;
		}
	}

	public static class CapturePSPRequestAction extends APMStatelessAction {
		@Override
		public void process(LocalHolder holder) {
			if (!isBrowserAgentOn())
				return;
			clearUp();

			ObservationMetricCollector.incBrowserRequestProcessedCount();

			if( !initialized ) {
				ObservationMetricCollector.incBrowserFailureCount();
				return ;
			}

			// No content type is captured here; clearUp left it null, so DoInjectionAction reads
			// it from the response.
			HttpServletRequest request = (HttpServletRequest)this.getParam(holder, 0);
			if (isRequestUrlExcluded(request)) {
				return;
			}
			requestObj.set(request);
			HttpServletResponse response = (HttpServletResponse)this.getParam(holder, 1);
			responseObj.set(response);
		}

		@Override
		public EntryPoint getEntryPoint() {			
			return EntryPoint.JSP;
		}
	}
	
	public static class CheckOSWriteAction extends APMStatelessAction {

		@Override
		public void process(LocalHolder holder) {
			// Acts only for a captured request, and stops checking once injection has already been
			// decided for it.
			if (requestObj.get() != null) {
				if (needInjection.get()) {
					return;
				}
				Object os = this.getThis(holder);
				if (os instanceof DeflaterOutputStream) {
					// With end-of-stream support no scan is needed. Otherwise the data, off and
					// len arguments of this write are scanned, and -1 means this chunk has no
					// injection point.
					if (InjectionInfo.supportEOF()) {
						needInjection.set(Boolean.TRUE);
						return;
					}
					byte [] data = (byte [])this.getParam(holder, 0);
					int off = ((Integer) this.getParam(holder, 1));
					int len = ((Integer) this.getParam(holder, 2));
					int injectionPoint = injectionInfo.get().findInjectionPoint(data, off, len);
					if (injectionPoint != -1) {
						needInjection.set(Boolean.TRUE);
					}
				}
			}
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}
	}
	
	public static class CheckBOSWriteToAction extends APMStatelessAction {
		@Override
		public void process(LocalHolder holder) {
			if (requestObj.get() != null) {
				if (needInjection.get()) {
					return;
				}
				Object os = this.getParam(holder, 0);
				if (os instanceof DeflaterOutputStream) {
					if (InjectionInfo.supportEOF()) {
						needInjection.set(Boolean.TRUE);
						return;
					}
					ByteArrayOutputStream bos = (ByteArrayOutputStream)this.getThis(holder);
					// toByteArray returns the whole buffered content, which is scanned in one pass
					// before it is written to the deflating stream passed as the first argument.
					byte data[] = bos.toByteArray();
					int injectionPoint = injectionInfo.get().findInjectionPoint(data, 0, data.length);
					if (injectionPoint != -1) {
						needInjection.set(Boolean.TRUE);
					}
				}
			}
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}
	}	
	
	public static class DoInjectionAction extends APMStatelessAction {

		@Override
		public void process(LocalHolder holder) {
			if (needInjection.get()) {
				try {
					String type = contentType.get();
					if (type == null) {
						type = responseObj.get().getContentType();
					}
					// A null result means this content type gets no script, and the request is
					// counted with the non-HTML exclusion metric.
					byte [] headingJS = JspCommon.getInjectedJSForContentType(type) ;
					if (headingJS == null) {
						ObservationMetricCollector.incBrowserExcludedDueNonHtmlCount();
						return ;
					}
	
					OutputStream os = (OutputStream)this.getThis(holder);
					String dynamicInjectJS = getDynamicInjectJS(requestObj.get(), responseObj.get());
					// The static script is written first, then the per-request part built from the
					// session id, the request-id header and the status; flush pushes both through
					// the stream.
					os.write(headingJS);
					os.write(dynamicInjectJS.getBytes(charset));
					os.flush() ;
					ObservationMetricCollector.incBrowserInjectedCount();
				} catch (Exception ex) {
					slogger.log(Level.WARNING, "Fail to write injection into page: "
							+ requestObj.get().getRequestURI(), ex);
				} finally {
					// State is reset even when writing fails, so the next request handled on this
					// thread starts clean.
					clearUp();
				}
			} else {
				ObservationMetricCollector.incBrowserExcludedDueNonHtmlCount();
			}
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}		
	}
}
