// Stand-in for org.fastica.TanhCFunction (FastICA for Java), which no package registry serves.
// Written from classes/MyIPCA.java, its caller.
package org.fastica;

/** g(x) = tanh(a x), g'(x) = a (1 - tanh(a x)^2). */
public class TanhCFunction implements ContrastFunction {
	private final double a;

	public TanhCFunction(double a) {
		this.a = a;
	}

	public double function(double x) {
		return Math.tanh(a * x);
	}

	public double derivative(double x) {
		double t = Math.tanh(a * x);
		return a * (1 - t * t);
	}
}
