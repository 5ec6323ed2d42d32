package classes;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import Jama.Matrix;
import Jama.QRDecomposition;

/**
 * Least-squares fit of each row of values as a polynomial of the rows of variables
 * (values[k][n] against variables[i][n], n the sample). a[k] holds the coefficients of output k,
 * the terms ordered by degree: a[k][0] the constant, a[k][1..dimensionFit] the linear terms of
 * variables 0, 1..., then the degree-2 terms and so on (in 1-D, a[k][j] is the x^j term). a stays
 * null when the fit fails.
 */
public class PolynomialFit {

	public double[][] a = null;
	public int dimensionFit;
	public int dimensionRef;
	int order;
	double[][] values;
	double[][] variables;
	/** exponent[j][i]: power of variable i in term j. */
	int[][] exponent;

	public PolynomialFit(int order, double[][] values, double[][] variables) {
		this.order = order;
		this.values = values;
		this.variables = variables;
		dimensionRef = values.length;
		dimensionFit = variables.length;
		exponent = terms(order, dimensionFit);
	}

	/** Reads a polynomial written by save. On a read error a stays null. */
	public PolynomialFit(String path) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			try { read(br); } finally { br.close(); }
		} catch (Exception e) { IJ.log("oops in PolynomialFit, cannot read " + path + " : " + e); }
	}

	PolynomialFit(BufferedReader br) throws Exception {
		read(br);
	}

	/** Exponents of every term of total degree 0 to order, by degree. */
	static int[][] terms(int order, int dim) {
		ArrayList<int[]> l = new ArrayList<int[]>();
		for (int d = 0; d <= order; d++) addTerms(l, new int[dim], 0, d);
		return l.toArray(new int[l.size()][]);
	}

	private static void addTerms(ArrayList<int[]> l, int[] e, int i, int left) {
		if (i == e.length - 1) {
			e[i] = left;
			l.add(e.clone());
			return;
		}
		for (int p = left; p >= 0; p--) {
			e[i] = p;
			addTerms(l, e, i + 1, left - p);
		}
	}

	private static double pow(double x, int p) {
		double r = 1;
		for (int i = 0; i < p; i++) r *= x;
		return r;
	}

	/**
	 * Solves the least squares by a QR decomposition of the design matrix, each column scaled to
	 * unit maximum so that high orders on pixel coordinates stay well conditioned.
	 */
	public void run() {
		a = null;
		try {
			int n = variables[0].length;
			int m = exponent.length;
			if (n < m) {
				IJ.log("PolynomialFit: " + n + " samples for " + m + " coefficients, no fit");
				return;
			}
			double[][] design = new double[n][m];
			double[] scale = new double[m];
			for (int s = 0; s < n; s++) {
				for (int j = 0; j < m; j++) {
					double t = 1;
					for (int i = 0; i < dimensionFit; i++) t *= pow(variables[i][s], exponent[j][i]);
					design[s][j] = t;
					scale[j] = Math.max(scale[j], Math.abs(t));
				}
			}
			for (int j = 0; j < m; j++) {
				if (scale[j] == 0) scale[j] = 1;
				for (int s = 0; s < n; s++) design[s][j] /= scale[j];
			}
			double[][] rhs = new double[n][dimensionRef];
			for (int s = 0; s < n; s++)
				for (int k = 0; k < dimensionRef; k++) rhs[s][k] = values[k][s];
			QRDecomposition qr = new QRDecomposition(new Matrix(design));
			if (!qr.isFullRank()) {
				IJ.log("PolynomialFit: singular system, no fit");
				return;
			}
			double[][] sol = qr.solve(new Matrix(rhs)).getArray();
			double[][] c = new double[dimensionRef][m];
			for (int k = 0; k < dimensionRef; k++)
				for (int j = 0; j < m; j++) c[k][j] = sol[j][k] / scale[j];
			a = c;
		} catch (Exception e) { IJ.log("oops in PolynomialFit run : " + e); a = null; }
	}

	/** Values of the outputs at the point v (zeros when there is no fit). */
	public double[] transform(double[] v) {
		return derivative(v, -1, 0);
	}

	/** First derivative of each output along variable k at v. */
	public double[] transformPartial1(double[] v, int k) {
		return derivative(v, k, 1);
	}

	/** Second derivative of each output along variable k at v. */
	public double[] transformPartial2(double[] v, int k) {
		return derivative(v, k, 2);
	}

	private double[] derivative(double[] v, int k, int times) {
		double[] res = new double[dimensionRef];
		if (a == null) return res;
		for (int j = 0; j < exponent.length; j++) {
			double t = 1;
			for (int i = 0; i < dimensionFit; i++) {
				int e = exponent[j][i];
				if (i == k) {
					for (int u = 0; u < times; u++) t *= (e - u);
					e = Math.max(0, e - times);
				}
				t *= pow(v[i], e);
			}
			if (t != 0) for (int o = 0; o < dimensionRef; o++) res[o] += a[o][j] * t;
		}
		return res;
	}

	public void log() {
		if (a == null) { IJ.log("PolynomialFit order " + order + " : no fit"); return; }
		for (int k = 0; k < dimensionRef; k++) {
			String s = "output " + k + " = ";
			for (int j = 0; j < exponent.length; j++) {
				s += (j > 0 ? " + " : "") + a[k][j];
				for (int i = 0; i < dimensionFit; i++) if (exponent[j][i] > 0) s += "*x" + i + (exponent[j][i] > 1 ? "^" + exponent[j][i] : "");
			}
			IJ.log(s);
		}
	}

	/**
	 * Text file: "PolynomialFit,order,dimensionFit,dimensionRef,fitted", then, when fitted, one line
	 * of comma-separated coefficients per output.
	 */
	public void save(String path) {
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(path));
			write(pw);
			pw.close();
		} catch (Exception e) { IJ.log("oops in PolynomialFit save : " + e); }
	}

	void write(PrintWriter pw) {
		pw.println("PolynomialFit," + order + "," + dimensionFit + "," + dimensionRef + "," + (a != null));
		if (a != null) for (int k = 0; k < dimensionRef; k++) {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < a[k].length; j++) sb.append(j > 0 ? "," : "").append(a[k][j]);
			pw.println(sb);
		}
	}

	private void read(BufferedReader br) throws Exception {
		String[] h = br.readLine().split(",");
		if (!h[0].equals("PolynomialFit")) throw new Exception("not a PolynomialFit block");
		order = Integer.parseInt(h[1]);
		dimensionFit = Integer.parseInt(h[2]);
		dimensionRef = Integer.parseInt(h[3]);
		exponent = terms(order, dimensionFit);
		if (Boolean.parseBoolean(h[4])) {
			double[][] c = new double[dimensionRef][exponent.length];
			for (int k = 0; k < dimensionRef; k++) {
				String[] r = br.readLine().split(",");
				for (int j = 0; j < exponent.length; j++) c[k][j] = Double.parseDouble(r[j]);
			}
			a = c;
		}
	}
}
