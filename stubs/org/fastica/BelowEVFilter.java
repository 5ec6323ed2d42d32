// Stand-in for org.fastica.BelowEVFilter (FastICA for Java), which no package registry serves.
// Written from classes/MyIPCA.java, its caller: new BelowEVFilter(1.E-12, false).
package org.fastica;

/**
 * Drops the eigenvalues below a threshold: an absolute one, or, when relative, the threshold
 * times the largest eigenvalue.
 */
public class BelowEVFilter implements EigenValueFilter {
	private final double threshold;
	private final boolean relative;

	public BelowEVFilter(double threshold, boolean relative) {
		this.threshold = threshold;
		this.relative = relative;
	}

	public int keep(double[] eigenValues) {
		double limit = relative && eigenValues.length > 0 ? threshold * eigenValues[0] : threshold;
		int n = 0;
		while (n < eigenValues.length && eigenValues[n] >= limit) n++;
		return n;
	}
}
