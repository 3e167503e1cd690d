// Stands in for J2EP's interface of this name, which no registry serves: the called members only.
package net.sf.j2ep.model;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;

public interface RequestHandler {

	/**
	 * @return a method that sends the client's request on to url
	 */
	HttpMethod process(HttpServletRequest request, String url) throws IOException;
}
