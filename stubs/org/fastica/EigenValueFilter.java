// Stand-in for org.fastica.EigenValueFilter (FastICA for Java), which no package registry serves:
// the type of the filter argument classes/MyIPCA.java passes to FastICA.
package org.fastica;

/** Chooses which eigenvalues of the covariance matrix are kept for whitening. */
public interface EigenValueFilter {
	/** @param eigenValues sorted in descending order; returns how many of the first are kept */
	int keep(double[] eigenValues);
}
