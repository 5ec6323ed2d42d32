// Stand-in for org.fastica.ContrastFunction (FastICA for Java), which no package registry serves:
// the type of the contrast argument classes/MyIPCA.java passes to FastICA.
package org.fastica;

/** Non-linearity g of the fixed-point iteration, with its derivative. */
public interface ContrastFunction {
	double function(double x);

	double derivative(double x);
}
