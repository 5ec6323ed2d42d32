// Stand-in for org.fastica.ProgressListener (FastICA for Java), which no package registry serves.
// Written from classes/MyIPCA.java, which implements it with an empty body.
package org.fastica;

/** Told of the progress of a FastICA run. */
public interface ProgressListener {
	enum ComputationState { PREPARING, FPA, READY }

	/**
	 * @param state stage of the run
	 * @param component index of the component being estimated
	 * @param iteration iteration within that component
	 * @param maxComps number of components to estimate
	 */
	void progressMade(ComputationState state, int component, int iteration, int maxComps);
}
