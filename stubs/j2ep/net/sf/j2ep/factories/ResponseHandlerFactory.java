// Stands in for J2EP's class of this name, which no registry serves: the called members only.
package net.sf.j2ep.factories;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import net.sf.j2ep.model.ResponseHandler;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

public class ResponseHandlerFactory {

	/**
	 * @return a handler that sends the executed method's answer to the client
	 */
	public static ResponseHandler createResponseHandler(final HttpMethod method) {
		return new ResponseHandler() {
			public void process(HttpServletResponse response) throws IOException {
				response.setStatus(method.getStatusCode());
				for (Header header : method.getResponseHeaders()) {
					if (!RequestHandlerFactory.HOP_BY_HOP.contains(header.getName().toLowerCase())) {
						response.addHeader(header.getName(), header.getValue());
					}
				}
				InputStream body = method.getResponseBodyAsStream();
				if (body != null) {
					body.transferTo(response.getOutputStream());
				}
			}

			public void close() {
				method.releaseConnection();
			}
		};
	}
}
