package classes;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Several independent polynomial fits: pf[i] fits the values X[i] against the variables Y[i].
 * The file holds a line "MultiPolynomialFit,count" followed by the PolynomialFit blocks in order.
 */
public class MultiPolynomialFit {

	public PolynomialFit[] pf;

	public MultiPolynomialFit(int order, double[][][] X, double[][][] Y) {
		pf = new PolynomialFit[X.length];
		for (int i = 0; i < X.length; i++) pf[i] = new PolynomialFit(order, X[i], Y[i]);
	}

	/** Reads a file written by save; on a read error pf keeps the blocks read so far. */
	public MultiPolynomialFit(String path) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			try {
				String[] h = br.readLine().split(",");
				if (!h[0].equals("MultiPolynomialFit")) throw new Exception("not a MultiPolynomialFit file");
				pf = new PolynomialFit[Integer.parseInt(h[1])];
				for (int i = 0; i < pf.length; i++) pf[i] = new PolynomialFit(br);
			} finally { br.close(); }
		} catch (Exception e) { IJ.log("oops in MultiPolynomialFit, cannot read " + path + " : " + e); }
	}

	public void run() {
		for (int i = 0; i < pf.length; i++) pf[i].run();
	}

	public void save(String path) {
		try (PrintWriter pw = new PrintWriter(new FileWriter(path))) {
			pw.println("MultiPolynomialFit," + pf.length);
			for (int i = 0; i < pf.length; i++) pf[i].write(pw);
		} catch (Exception e) { IJ.log("oops in MultiPolynomialFit save : " + e); }
	}
}
