// Stand-in for org.fastica.FastICAException (FastICA for Java), which no package registry serves:
// the checked exception FastICA's constructor throws, caught by classes/MyIPCA.java.
package org.fastica;

public class FastICAException extends Exception {
	private static final long serialVersionUID = 1L;

	public FastICAException(String message) {
		super(message);
	}
}
