// Stands in for J2EP's class of this name, which no registry serves: the called members only.
package net.sf.j2ep.factories;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.j2ep.model.AllowedMethodHandler;
import net.sf.j2ep.model.RequestHandler;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.TraceMethod;

public class RequestHandlerFactory {

	/**
	 * Headers that belong to one connection and are not passed on.
	 */
	static final List<String> HOP_BY_HOP = Arrays.asList("connection", "keep-alive",
			"proxy-connection", "proxy-authenticate", "proxy-authorization", "te",
			"trailer", "transfer-encoding", "upgrade");

	/**
	 * @return a handler that builds the commons-httpclient method for method
	 * @throws MethodNotAllowedException
	 *             if method is not in the allowed list
	 */
	public static RequestHandler createRequestMethod(final String method)
			throws MethodNotAllowedException {
		if (AllowedMethodHandler.processAllowHeader(method).isEmpty()) {
			throw new MethodNotAllowedException(method + " is not allowed",
					AllowedMethodHandler.getAllowedMethods());
		}
		return (request, url) -> {
			HttpMethodBase httpMethod = switch (method) {
				case "GET" -> new GetMethod(url);
				case "HEAD" -> new HeadMethod(url);
				case "OPTIONS" -> new OptionsMethod(url);
				case "DELETE" -> new DeleteMethod(url);
				case "TRACE" -> new TraceMethod(url);
				default -> new EntityEnclosingMethod(url) {
					public String getName() {
						return method;
					}
				};
			};
			for (String name : Collections.list(request.getHeaderNames())) {
				String lower = name.toLowerCase();
				if (!HOP_BY_HOP.contains(lower) && !lower.equals("host")
						&& !lower.equals("content-length")) {
					for (String value : Collections.list(request.getHeaders(name))) {
						httpMethod.addRequestHeader(name, value);
					}
				}
			}
			if (httpMethod instanceof EntityEnclosingMethod) {
				((EntityEnclosingMethod) httpMethod).setRequestEntity(new InputStreamRequestEntity(
						request.getInputStream(), request.getContentLength(), request.getContentType()));
			}
			return httpMethod;
		};
	}
}
