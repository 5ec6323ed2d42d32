package classes;

import Jama.Matrix;

/**
 * Dense matrix of the least squares fits of DualTracer; Jama does the algebra.
 */
public class Matrixe {

	private final Matrix m;

	// # valeurs en [ligne][colonne]
	public Matrixe(double[][] valeurs) {
		m = new Matrix(valeurs);
	}

	private Matrixe(Matrix m) {
		this.m = m;
	}

	public static Matrixe transpose(Matrixe a) {
		return new Matrixe(a.m.transpose());
	}

	public Matrixe times(Matrixe b) {
		return new Matrixe(m.times(b.m));
	}

	// # Une matrice singuliere donne une matrice de NaN.
	public static Matrixe inverse(Matrixe a) {
		try { return new Matrixe(a.m.inverse()); }
		catch (RuntimeException e) { return new Matrixe(new Matrix(a.m.getColumnDimension(), a.m.getRowDimension(), Double.NaN)); }
	}

	public double getValueAt(int row, int col) {
		return m.get(row, col);
	}
}
