/*
 * Checks that ModelGaussAstigSpecialZParamLearning_Random, fed x and y widths made by sigma at 41
 * z positions, finds S0x, S0y, gamma and d again and reproduces the widths it learned from.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class ModelGaussAstigSpecialZParamLearningTest {

	/** "fit Parameters for special Z method": widths made by the model give back its parameters. */
	@Test
	public void learnsTheWidthModelFromCalibrationSamples() {
		double S0x = 1.5, S0y = 1.7, d = 0.5, Ax = 0.05, Bx = 0.02, Ay = -0.05, By = 0.03, gamma = 0.3, z0 = 5;
		int n = 41;
		double[] z = new double[n], sx = new double[n], sy = new double[n];
		for (int i = 0; i < n; i++) {
			// z runs from z0 - 0.8 to z0 + 0.8 in steps of 0.04.
			z[i] = z0 - 0.8 + 0.04 * i;
			sx[i] = ModelGaussAstigSpecialZParamLearning.sigma(S0x, gamma, Ax, Bx, d, z[i] - z0);
			// The y width uses -gamma, and the checks below build it from the learned gamma the
			// same way.
			sy[i] = ModelGaussAstigSpecialZParamLearning.sigma(S0y, -gamma, Ay, By, d, z[i] - z0);
		}
		ModelGaussAstigSpecialZParamLearning_Random l = new ModelGaussAstigSpecialZParamLearning_Random(sx, sy, z);
		l.run();
		assertEquals(S0x, l.S0x, 0.01);
		assertEquals(S0y, l.S0y, 0.01);
		assertEquals(gamma, l.gamma, 0.01);
		assertEquals(d, l.d, 0.01);
		for (int i = 0; i < n; i += 5) {
			assertEquals(sx[i], ModelGaussAstigSpecialZParamLearning.sigma(l.S0x, l.gamma, l.Ax, l.Bx, l.d, z[i] - z0), 0.005);
			assertEquals(sy[i], ModelGaussAstigSpecialZParamLearning.sigma(l.S0y, -l.gamma, l.Ay, l.By, l.d, z[i] - z0), 0.005);
		}
	}
}
