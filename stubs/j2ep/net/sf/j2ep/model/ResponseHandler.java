// Stands in for J2EP's interface of this name, which no registry serves: the called members only.
package net.sf.j2ep.model;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface ResponseHandler {

	/**
	 * Writes the server's answer to the client's response.
	 */
	void process(HttpServletResponse response) throws IOException;

	void close();
}
