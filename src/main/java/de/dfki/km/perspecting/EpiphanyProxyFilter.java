package de.dfki.km.perspecting;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.j2ep.factories.MethodNotAllowedException;
import net.sf.j2ep.factories.RequestHandlerFactory;
import net.sf.j2ep.factories.ResponseHandlerFactory;
import net.sf.j2ep.model.AllowedMethodHandler;
import net.sf.j2ep.model.RequestHandler;
import net.sf.j2ep.model.ResponseHandler;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Filter acts as a transparently Proxy for adding Epiphany data to pages.
 * <p>
 * This servlet is configured through the epiphany-url parameter indicating
 * where the Epiphany server is located.
 * </p>
 * <p>
 * 
 * The following web.xml config
 * enables the filter and declares the Epiphany URL.
 * 
 * <pre>
 	&lt;filter&gt;
	  &lt;filter-name&gt;EpiphanyProxy&lt;/filter-name&gt;
	  &lt;filter-class&gt;de.dfki.km.perspecting.EpiphanyProxyFilter&lt;/filter-class&gt;
	  &lt;init-param&gt;
	    &lt;description&gt;URL to the Epiphany server which should be used&lt;/description&gt;
	    &lt;param-name&gt;epiphany-url&lt;/param-name&gt;
	    &lt;param-value&gt;...&lt;/param-value&gt;
	  &lt;/init-param&gt;
	&lt;/filter&gt;

	&lt;filter-mapping&gt;
	  &lt;filter-name&gt;EpiphanyProxy&lt;/filter-name&gt;
	  &lt;url-pattern&gt;/items/perspecting/*&lt;/url-pattern&gt;
	&lt;/filter-mapping&gt;
 * </pre>
 * 
 * </p>
 * <p>
 * There is a detection agent which identifies MIME types so not every resource
 * in this directory will be processed. Only text/html, text/plain and xhtml
 * content types are accepted.
 * </p>
 */
public class EpiphanyProxyFilter implements Filter {

	public static final String EPIPHANY_URL_PARAM = "epiphany-url";
	public static final String EPIPHANY_URL_DEFAULT = "http://rdfa-server.example/epiphany/rdfa";
	
	/**
	 * the logger
	 */
	private static Log log;

	/**
	 * The {@link HttpClient} used to execute the Request through.
	 */
	private HttpClient mHttpClient;

	/**
	 * the URL of the Epiphany server.
	 */
	private String mEpiphanyUrl;

	public HttpClient getHttpClient() {
		return mHttpClient;
	}

	public String getEpiphanyUrl() {
		return mEpiphanyUrl;
	}

	/**
	 * Catch the request and send it back, with or without Epiphany processing.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		// The Java objects which will be used throughout the processing of the
		// request.
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		String uri = getURI(httpRequest);

		String localhost = Inet4Address.getLocalHost().getHostName();
		
		String requestedHost = httpRequest.getHeader("Host");

		String pageUrl = request.getScheme() + "://" + requestedHost + uri;
		String path = httpRequest.getRequestURI();

		// If we are connecting to this very host, just pass through.
		if (requestedHost == null || localhost.equals(requestedHost.split(":")[0])
				|| requestedHost.contains("localhost")) {
			filterChain.doFilter(request, response);
			return;
		}

		boolean doEpiphanyProcessing = false;

		// do not process pages of the Epiphany server host
		if (requestedHost.contains("rdfa-server.example")) {
			doEpiphanyProcessing = false;			
		} else if (path.endsWith(".jpg") || path.endsWith(".gif")
				|| path.endsWith(".png") || path.endsWith(".bmp")
				|| path.endsWith(".ico") || path.endsWith(".css")
				|| path.endsWith(".jar") || path.endsWith(".js")) {
			doEpiphanyProcessing = false;
		} else {
			doEpiphanyProcessing = probeUrl(pageUrl, httpRequest);
		}
		
		ResponseHandler responseHandler = null;

		// Prepare the connection!
		try {
			
			
			if (doEpiphanyProcessing) {
				responseHandler = executeRequest(httpRequest,
						getEpiphanyUrl(), pageUrl);
			} else {
				responseHandler = executeRequest(httpRequest, pageUrl, null);
			}

			// Make use of the response handler to send the reply back.
			responseHandler.process(httpResponse);
		} catch (HttpException e) {
			log.error("Problem while connecting to server", e);
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} catch (UnknownHostException e) {
			log.error("Could not connection to the host specified", e);
			httpResponse.setStatus(HttpServletResponse.SC_GATEWAY_TIMEOUT);
			return;
		} catch (IOException e) {
			log
					.error(
							"Problem probably with the input being send, either with a Header or the Stream",
							e);
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} catch (MethodNotAllowedException e) {
			log.error("Incoming method could not be handled", e);
			httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			httpResponse.setHeader("Allow", e.getAllowedMethods());
			return;
		} finally {
			if (responseHandler != null) {
				responseHandler.close();
			}
		}
	}

	/**
	 * Get the URI that should be used.
	 * 
	 * @param aRequest
	 *            the client request
	 * 
	 * @return the URI that should be used
	 */
	private String getURI(HttpServletRequest aRequest) {
		String contextPath = aRequest.getContextPath();
		String uri = aRequest.getRequestURI().substring(contextPath.length());

		if (aRequest.getQueryString() != null) {
			uri += "?" + aRequest.getQueryString();
		}

		return uri;
	}

	private ResponseHandler executeRequest(HttpServletRequest httpRequest,
			String url, String pageUrl) throws MethodNotAllowedException,
			IOException, HttpException {

		log.debug("Connecting to " + url);

		// Determine the method to be used and parse the HTTP request further
		RequestHandler requestHandler = RequestHandlerFactory
				.createRequestMethod(httpRequest.getMethod());
		HttpMethod method = requestHandler.process(httpRequest, url);

		method.setFollowRedirects(false);

		if (pageUrl != null) {
			method.setQueryString(new NameValuePair[] { new NameValuePair(
					"page", pageUrl) });
		}

		// Execute the method, if it has not been aborted
		if (!((HttpMethodBase) method).isAborted()) {
			mHttpClient.executeMethod(method);

			// The server does not allow the method
			if (method.getStatusCode() == HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
				Header allow = method.getResponseHeader("allow");

				String value = allow == null ? "" : allow.getValue();
				method.releaseConnection();

				throw new MethodNotAllowedException(
						"Status code 405 from server",
						AllowedMethodHandler.processAllowHeader(value));
			}
		}

		return ResponseHandlerFactory.createResponseHandler(method);
	}

	/**
	 * Attempts to determine if the resource should be processed by the Epiphany
	 * converter. It uses the MIME type.
	 * 
	 * @param url
	 *            the URL to investigate
	 * @return true, if the URL is to be forwarded to the Epiphany converter.
	 */
	private boolean probeUrl(String url, HttpServletRequest pHttpRequest) {
		String content_type;
		boolean isEpiphanyProcessible = false;
		HttpMethod method = null;

		try {
			// GET, so that the client's body and side effects go out once
			RequestHandler requestHandler = RequestHandlerFactory
					.createRequestMethod("GET");
			method = requestHandler.process(pHttpRequest, url);

			method.setFollowRedirects(false);

			// Execute the probe request
			mHttpClient.executeMethod(method);

			Header responseHeader = method.getResponseHeader("Content-Type");
			if (responseHeader == null) {
				return false;
			}
			content_type = responseHeader.getValue();

			method.getResponseBodyAsString();

			isEpiphanyProcessible = content_type.contains("text/html")
					|| content_type.contains("text/plain")
					|| content_type.contains("xhtml");

		} catch (MethodNotAllowedException e) {
			log.error("Error while checking mime-type:", e);
		} catch (IOException e) {
			log.error("Error while checking mime-type:", e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}

		return isEpiphanyProcessible;
	}

	@SuppressWarnings("deprecation")
	public void init(FilterConfig filterConfig) throws ServletException {
		log = LogFactory.getLog(EpiphanyProxyFilter.class);

		AllowedMethodHandler
				.setAllowedMethods("OPTIONS,GET,HEAD,POST,PUT,DELETE,TRACE");

		mHttpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

		mHttpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		mHttpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

		mEpiphanyUrl = filterConfig.getInitParameter(EPIPHANY_URL_PARAM);

		if (mEpiphanyUrl == null) {
			mEpiphanyUrl = EPIPHANY_URL_DEFAULT;
		}

	}

	public void destroy() {
		log = null;
		((MultiThreadedHttpConnectionManager) mHttpClient.getHttpConnectionManager()).shutdown();
		mHttpClient = null;
	}

}
