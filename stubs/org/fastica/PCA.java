// Stand-in for org.fastica.PCA (FastICA for Java), which no package registry serves.
// Written from classes/MyIPCA.java, its caller; commons-math3 does the eigen-decomposition.
package org.fastica;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Principal component analysis of X, rows are signals and columns samples. The rows are centred,
 * the covariance matrix (divided by the number of samples) is decomposed, and the centred data
 * projected on its eigenvectors.
 */
public class PCA {
	/** row means of X */
	final double[] mean;
	/** eigenvalues of the covariance matrix, descending */
	final double[] eigenValues;
	/** eigenvectors, one column each, in the order of eigenValues */
	final double[][] eigenVectors;
	private final double[][] centred;

	public PCA(double[][] X) {
		int m = X.length, n = X[0].length;
		mean = new double[m];
		centred = new double[m][n];
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < n; j++) mean[i] += X[i][j];
			mean[i] /= n;
			for (int j = 0; j < n; j++) centred[i][j] = X[i][j] - mean[i];
		}
		RealMatrix c = MatrixUtils.createRealMatrix(centred);
		RealMatrix cov = c.multiply(c.transpose()).scalarMultiply(1.0 / n);
		EigenDecomposition ed = new EigenDecomposition(cov);
		double[] values = ed.getRealEigenvalues();
		Integer[] order = new Integer[m];
		for (int i = 0; i < m; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Double.compare(values[b], values[a]));
		eigenValues = new double[m];
		eigenVectors = new double[m][m];
		for (int k = 0; k < m; k++) {
			eigenValues[k] = values[order[k]];
			double[] v = ed.getEigenvector(order[k]).toArray();
			for (int i = 0; i < m; i++) eigenVectors[i][k] = v[i];
		}
	}

	/** centred data as a matrix, rows are signals */
	double[][] centredData() {
		return centred;
	}

	/**
	 * The centred data projected on each eigenvector, one row per component, in ascending order
	 * of eigenvalue: the last row is the first principal component.
	 */
	public double[][] getResultingVectors() {
		int m = eigenValues.length, n = centred[0].length;
		double[][] r = new double[m][n];
		for (int k = 0; k < m; k++) {
			int comp = m - 1 - k;
			for (int j = 0; j < n; j++) {
				double s = 0;
				for (int i = 0; i < m; i++) s += eigenVectors[i][comp] * centred[i][j];
				r[k][j] = s;
			}
		}
		return r;
	}
}
