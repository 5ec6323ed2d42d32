// Stand-in for org.fastica.FastICAConfig (FastICA for Java), which no package registry serves.
// Written from its one caller, classes/MyIPCA.java: only the members it uses.
package org.fastica;

/** Settings of a FastICA run. */
public class FastICAConfig {

	/** How the components are estimated; MyIPCA uses deflation (one component after another). */
	public enum Approach { DEFLATION }

	final int noComponents;
	final Approach approach;
	final double a1;
	final double epsilon;
	final int maxIterations;
	final double[][] initialMixingMatrix;

	/**
	 * @param noComponents number of components wanted
	 * @param approach estimation scheme
	 * @param a1 constant of the contrast function
	 * @param epsilon convergence tolerance on 1 - |w.w_old|
	 * @param maxIterations iteration limit per component
	 * @param initialMixingMatrix starting vectors (whitened space, one column per component), or null for random ones
	 */
	public FastICAConfig(int noComponents, Approach approach, double a1, double epsilon, int maxIterations,
			double[][] initialMixingMatrix) {
		this.noComponents = noComponents;
		this.approach = approach;
		this.a1 = a1;
		this.epsilon = epsilon;
		this.maxIterations = maxIterations;
		this.initialMixingMatrix = initialMixingMatrix;
	}
}
