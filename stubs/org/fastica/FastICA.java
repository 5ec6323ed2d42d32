// Stand-in for org.fastica.FastICA (FastICA for Java), which no package registry serves.
// Written from classes/MyIPCA.java, its caller: only the constructor and the three getters it uses.
package org.fastica;

import java.util.Random;

/**
 * FastICA (Hyvarinen's fixed-point algorithm) on X, rows are signals and columns samples: the data
 * are centred and whitened through the eigen-decomposition of their covariance (eigenvalues the
 * filter rejects are dropped), then the components are found one after another (deflation),
 * w <- E{z g(w'z)} - E{g'(w'z)} w, each kept orthogonal to the ones before it, until
 * 1 - |w.w_old| < epsilon or the iteration limit.
 * X (centred) = A S, with A the mixing matrix (signals x components) and S the components
 * (components x samples); S = W X (centred), with W the separating matrix.
 */
public class FastICA {
	private final double[][] icVectors;
	private final double[][] mixing;
	private final double[][] separating;

	public FastICA(double[][] X, FastICAConfig config, ContrastFunction contrast, EigenValueFilter filter,
			ProgressListener listener) throws FastICAException {
		if (X == null || X.length == 0 || X[0].length < 2) throw new FastICAException("no data");
		listener.progressMade(ProgressListener.ComputationState.PREPARING, 0, 0, config.noComponents);
		PCA pca = new PCA(X);
		int m = X.length, n = X[0].length;
		int kept = filter.keep(pca.eigenValues);
		if (kept == 0) throw new FastICAException("all eigenvalues filtered out");
		int nIC = Math.min(config.noComponents, kept);
		// whitening V = D^-1/2 E' (kept x m), dewhitening E D^1/2 (m x kept)
		double[][] white = new double[kept][m];
		double[][] dewhite = new double[m][kept];
		for (int k = 0; k < kept; k++) {
			double s = Math.sqrt(pca.eigenValues[k]);
			for (int i = 0; i < m; i++) {
				white[k][i] = pca.eigenVectors[i][k] / s;
				dewhite[i][k] = pca.eigenVectors[i][k] * s;
			}
		}
		double[][] z = multiply(white, pca.centredData());

		double[][] w = new double[nIC][];
		Random random = new Random(0);
		for (int p = 0; p < nIC; p++) {
			double[] wp = new double[kept];
			for (int k = 0; k < kept; k++)
				wp[k] = config.initialMixingMatrix != null ? config.initialMixingMatrix[k][p] : random.nextGaussian();
			orthonormalise(wp, w, p);
			for (int it = 0; it < config.maxIterations; it++) {
				listener.progressMade(ProgressListener.ComputationState.FPA, p, it, nIC);
				double[] next = new double[kept];
				double meanDerivative = 0;
				for (int j = 0; j < n; j++) {
					double u = 0;
					for (int k = 0; k < kept; k++) u += wp[k] * z[k][j];
					double g = contrast.function(u);
					meanDerivative += contrast.derivative(u);
					for (int k = 0; k < kept; k++) next[k] += z[k][j] * g;
				}
				for (int k = 0; k < kept; k++) next[k] = next[k] / n - meanDerivative / n * wp[k];
				orthonormalise(next, w, p);
				double dot = 0;
				for (int k = 0; k < kept; k++) dot += next[k] * wp[k];
				wp = next;
				if (1 - Math.abs(dot) < config.epsilon) break;
			}
			w[p] = wp;
		}
		separating = multiply(w, white);
		icVectors = multiply(separating, pca.centredData());
		mixing = new double[m][nIC];
		for (int i = 0; i < m; i++)
			for (int p = 0; p < nIC; p++)
				for (int k = 0; k < kept; k++) mixing[i][p] += dewhite[i][k] * w[p][k];
		listener.progressMade(ProgressListener.ComputationState.READY, nIC, 0, nIC);
	}

	/** Removes from v its projections on w[0..p-1] and scales it to unit length. */
	private static void orthonormalise(double[] v, double[][] w, int p) {
		for (int q = 0; q < p; q++) {
			double d = 0;
			for (int k = 0; k < v.length; k++) d += v[k] * w[q][k];
			for (int k = 0; k < v.length; k++) v[k] -= d * w[q][k];
		}
		double norm = 0;
		for (double x : v) norm += x * x;
		norm = Math.sqrt(norm);
		for (int k = 0; k < v.length; k++) v[k] /= norm;
	}

	private static double[][] multiply(double[][] a, double[][] b) {
		double[][] r = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int k = 0; k < b.length; k++) {
				double aik = a[i][k];
				for (int j = 0; j < b[0].length; j++) r[i][j] += aik * b[k][j];
			}
		return r;
	}

	/** the independent components, one row each */
	public double[][] getICVectors() {
		return icVectors;
	}

	/** A, signals x components */
	public double[][] getMixingMatrix() {
		return mixing;
	}

	/** W, components x signals */
	public double[][] getSeparatingMatrix() {
		return separating;
	}
}
