// Stands in for J2EP's class of this name, which no registry serves: the called members and the list's getter.
package net.sf.j2ep.model;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Keeps the comma-separated list of the HTTP methods that the proxy handles.
 */
public class AllowedMethodHandler {

	private static String allowedMethods = "";

	public static void setAllowedMethods(String methods) {
		allowedMethods = methods;
	}

	public static String getAllowedMethods() {
		return allowedMethods;
	}

	/**
	 * @return the methods of an Allow header value that are in the allowed list
	 */
	public static String processAllowHeader(String allowHeader) {
		List<String> known = Arrays.asList(allowedMethods.split(","));
		StringJoiner allowed = new StringJoiner(",");
		for (String method : allowHeader.split(",")) {
			method = method.trim();
			if (known.contains(method)) {
				allowed.add(method);
			}
		}
		return allowed.toString();
	}
}
