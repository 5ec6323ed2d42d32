/*
 * Wraps Colt linear algebra for plain double arrays: one method inverts a square matrix, the other
 * solves an overdetermined system by least squares, and both copy Colt's results back into arrays.
 */
package classes;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import ij.IJ;

public class MatrixColt {

	public static double[][] inverse(double[][] x) {
		// invert the matrix
		int dim=x.length;
		// Only the row count and the length of the first row are checked; an empty or non-square
		// input logs and returns null.
		if (dim==0 || x[0].length!=dim) {
			IJ.log("\noops... matrix to invert should be square\n") ;
			return null ;
		}
		
			
		DoubleMatrix2D m = new DenseDoubleMatrix2D(x);
		// If Colt throws, as it does for a singular matrix, null is returned instead.
		try{ m = Algebra.ZERO.inverse(m); } catch (Exception e) {
			IJ.log("oops... matrix non inversible ?");
			return null;
		}
		double[][] r = new double[dim][dim];
		
		for (int i=0;i<dim;i++) for (int j=0;j<dim;j++) r[i][j]=m.get(i,j) ;
			
		return r ;
	}// public void inverse //---------------------------------------------------

	public static double[] solve(double[][] ain, double[] b) {
		// m passé en [ligne][colonne]
		// least-squares solution of A*X = B : X = (At*A)^-1 * At*B
		
		int dimlong = ain.length;
		if (dimlong<=0 || ain.length!=b.length) {
			IJ.log("oops... solve impossible...problem matrix dimension");
			return null;
		}
		int dim = ain[0].length;

		DoubleMatrix1D mb = new DenseDoubleMatrix1D(b);

		DoubleMatrix2D m = new DenseDoubleMatrix2D(ain);
		DoubleMatrix2D mT = new DenseDoubleMatrix2D(dim, dimlong);
		mT = Algebra.ZERO.transpose(m);

		DoubleMatrix2D mI = new DenseDoubleMatrix2D(dim, dim);
		// Rows of ain are observations and columns are unknowns; fitting y = a*x + b to three
		// points gives a 3x2 ain, a 2x2 At*A and a two-element result.
		mI = Algebra.ZERO.mult(mT, m);
		mI = Algebra.ZERO.inverse(mI);

		DoubleMatrix1D mb2 = new DenseDoubleMatrix1D(dim);
		mb2 = Algebra.ZERO.mult(mT, mb);
		mb2 = Algebra.ZERO.mult(mI, mb2);

		double[] x = new double[dim];
		for (int i = 0; i < dim; i++) {
			x[i] = mb2.get(i);
		}

		return x;

	}// public MatrixColt solve
}
