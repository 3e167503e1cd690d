// Stands in for J2EP's class of this name, which no registry serves: the called members only.
package net.sf.j2ep.factories;

public class MethodNotAllowedException extends Exception {

	private final String allowedMethods;

	public MethodNotAllowedException(String message, String allowedMethods) {
		super(message);
		this.allowedMethods = allowedMethods;
	}

	public String getAllowedMethods() {
		return allowedMethods;
	}
}
