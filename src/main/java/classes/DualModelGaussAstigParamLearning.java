package classes;

import ij.IJ;

import java.util.ArrayList;

/**
 * Learns sigma x and sigma y of each camera as polynomials of z from calibration samples
 * (widths of beads against the stage z), like ModelGaussAstigParamLearning for one camera. z is
 * shifted so that 0 is the stage level where sigma x and sigma y are closest, summed over both
 * cameras: one common origin, as DualModelGaussAstigPolyZ evaluates both cameras at one z. The
 * file is a MultiPolynomialFit holding sigma x A, sigma y A, sigma x B, sigma y B; with one camera
 * only, B gets the polynomials of A.
 */
public class DualModelGaussAstigParamLearning {

	int order;
	double[] SxA, SyA, zA, SxB, SyB, zB;
	/** Stage z taken as the origin. */
	double zOrigin = 0;
	MultiPolynomialFit mpf = null;

	public DualModelGaussAstigParamLearning(int order, double[] Sx, double[] Sy, double[] z) {
		this(order, Sx, Sy, z, Sx, Sy, z);
	}

	public DualModelGaussAstigParamLearning(int order, double[] SxA, double[] SyA, double[] zA, double[] SxB, double[] SyB, double[] zB) {
		this.order = order;
		this.SxA = SxA; this.SyA = SyA; this.zA = zA;
		this.SxB = SxB; this.SyB = SyB; this.zB = zB;
	}

	public void run() {
		zOrigin = computeZOrigin();
		IJ.log("z origin (stage position where sigma x and sigma y are closest) : " + zOrigin);
		double[] zAc = new double[zA.length];
		for (int i = 0; i < zA.length; i++) zAc[i] = zA[i] - zOrigin;
		double[] zBc = new double[zB.length];
		for (int i = 0; i < zB.length; i++) zBc[i] = zB[i] - zOrigin;
		double[][][] values = { { SxA }, { SyA }, { SxB }, { SyB } };
		double[][][] variables = { { zAc }, { zAc }, { zBc }, { zBc } };
		mpf = new MultiPolynomialFit(order, values, variables);
		mpf.run();
		for (int i = 0; i < mpf.pf.length; i++) mpf.pf[i].log();
	}

	public void save(String path) {
		mpf.save(path);
	}

	/**
	 * Groups the samples by equal z; for each z the mean squared difference of sigma x and sigma y
	 * over the samples of that level is added for both cameras; the z with the smallest sum wins.
	 */
	double computeZOrigin() {
		ArrayList<Double> levels = new ArrayList<Double>();
		ArrayList<double[]> diff = new ArrayList<double[]>(); // {sum A, count A, sum B, count B}
		accumulate(levels, diff, SxA, SyA, zA, 0);
		accumulate(levels, diff, SxB, SyB, zB, 2);
		double best = Double.MAX_VALUE;
		double origin = 0;
		for (int i = 0; i < levels.size(); i++) {
			double[] d = diff.get(i);
			double s = (d[1] > 0 ? d[0] / d[1] : 0) + (d[3] > 0 ? d[2] / d[3] : 0);
			if (s < best) { best = s; origin = levels.get(i); }
		}
		return origin;
	}

	private static void accumulate(ArrayList<Double> levels, ArrayList<double[]> diff, double[] Sx, double[] Sy, double[] z, int o) {
		for (int i = 0; i < z.length; i++) {
			int k = levels.indexOf(z[i]);
			if (k == -1) { levels.add(z[i]); diff.add(new double[4]); k = levels.size() - 1; }
			diff.get(k)[o] += (Sx[i] - Sy[i]) * (Sx[i] - Sy[i]);
			diff.get(k)[o + 1]++;
		}
	}
}
