package classes;

import ij.IJ;

import java.util.Random;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Learns the parameters of ModelGaussAstigSpecialZ from calibration samples (sigma x, sigma y
 * measured at stage position z) by least squares on the widths: a first guess read from the data
 * (the foci at the z of the smallest widths), then Nelder-Mead searches started from random
 * perturbations of the best point found so far. The stage z origin z0 is learned too: the model's
 * z is the stage z minus z0 (the middle of the two foci).
 */
public class ModelGaussAstigSpecialZParamLearning_Random extends ModelGaussAstigSpecialZParamLearning {

	double[] Sx, Sy, z;
	double z0 = 0;
	int restarts = 30;
	Random random = new Random(0);

	public ModelGaussAstigSpecialZParamLearning_Random(double[] Sx, double[] Sy, double[] z) {
		this.Sx = Sx;
		this.Sy = Sy;
		this.z = z;
	}

	/** p = {S0x, S0y, d, Ax, Bx, Ay, By, gamma, z0} */
	double cost(double[] p) {
		if (p[0] <= 0 || p[1] <= 0 || p[2] <= 0) return Double.MAX_VALUE;
		double c = 0;
		for (int i = 0; i < z.length; i++) {
			double zz = z[i] - p[8];
			double ex = sigma(p[0], p[7], p[3], p[4], p[2], zz) - Sx[i];
			double ey = sigma(p[1], -p[7], p[5], p[6], p[2], zz) - Sy[i];
			c += ex * ex + ey * ey;
		}
		return Double.isNaN(c) ? Double.MAX_VALUE : c;
	}

	public void run() {
		int iMinX = 0, iMinY = 0;
		double zMin = Double.MAX_VALUE, zMax = -Double.MAX_VALUE;
		for (int i = 0; i < z.length; i++) {
			if (Sx[i] < Sx[iMinX]) iMinX = i;
			if (Sy[i] < Sy[iMinY]) iMinY = i;
			zMin = Math.min(zMin, z[i]);
			zMax = Math.max(zMax, z[i]);
		}
		double range = Math.max(zMax - zMin, 1e-6);
		double[] best = { Sx[iMinX], Sy[iMinY], range / 4, 0, 0, 0, 0, (z[iMinX] - z[iMinY]) / 2, (z[iMinX] + z[iMinY]) / 2 };
		double bestCost = cost(best);
		double[] steps = { best[0] / 4, best[1] / 4, range / 8, 0.1, 0.1, 0.1, 0.1, range / 8, range / 8 };
		MultivariateFunction f = new MultivariateFunction() {
			public double value(double[] p) { return cost(p); }
		};
		SimplexOptimizer optimizer = new SimplexOptimizer(1e-12, 1e-14);
		for (int r = 0; r <= restarts; r++) {
			double[] start = best.clone();
			if (r > 0) for (int k = 0; k < start.length; k++) start[k] += steps[k] * random.nextGaussian();
			try {
				PointValuePair res = optimizer.optimize(new MaxEval(20000), new ObjectiveFunction(f), GoalType.MINIMIZE,
						new InitialGuess(start), new NelderMeadSimplex(steps));
				if (res.getValue() < bestCost) { bestCost = res.getValue(); best = res.getPoint(); }
			} catch (Exception e) { IJ.log("search " + r + " stopped : " + e); }
		}
		S0x = best[0]; S0y = best[1]; d = best[2];
		Ax = best[3]; Bx = best[4]; Ay = best[5]; By = best[6];
		gamma = best[7]; z0 = best[8];
		IJ.log("learned : S0x " + S0x + " S0y " + S0y + " d " + d + " Ax " + Ax + " Bx " + Bx + " Ay " + Ay + " By " + By + " gamma " + gamma
				+ " (z origin " + z0 + ", rms width error " + Math.sqrt(bestCost / (2 * Math.max(1, z.length))) + ")");
	}
}
