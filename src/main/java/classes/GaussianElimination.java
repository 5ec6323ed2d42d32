package classes;

import Jama.Matrix;

/**
 * Solves a square linear system A.x = b; Jama's LU decomposition (Gaussian elimination with
 * partial pivoting) does the work. A singular A throws a RuntimeException.
 */
public class GaussianElimination {

	public static double[] lsolve(double[][] A, double[] b) {
		return new Matrix(A).solve(new Matrix(b, b.length)).getColumnPackedCopy();
	}
}
