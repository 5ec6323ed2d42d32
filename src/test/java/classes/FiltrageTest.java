/*
 * Fills an 8x8x8 volume with seeded Gaussian noise around 100 (deviation 10), runs
 * Filtrage.adfInverseTest on it with 10, and checks that every output voxel stays inside the
 * input's minimum and maximum and that the spread drops.
 */
package classes;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class FiltrageTest {
	/** Linear diffusion (adfInverseTest) smooths a noisy volume: no voxel leaves the input's range, and the spread falls. */
	@Test
	public void linearDiffusionSmoothsANoisyVolume() {
		Random r = new Random(1);
		double[][][] im = new double[8][8][8];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double[][] plane : im)
			for (double[] row : plane)
				for (int k = 0; k < row.length; k++) {
					row[k] = 100 + 10 * r.nextGaussian();
					min = Math.min(min, row[k]);
					max = Math.max(max, row[k]);
				}
		double[][][] res = new Filtrage().adfInverseTest(im, 10);
		double spread = 0;
		for (double[][] plane : res)
			for (double[] row : plane)
				for (double v : row) {
					assertTrue(v >= min - 1e-9 && v <= max + 1e-9);
					// 512 is 8 cubed, so spread is the mean squared deviation from 100; the
					// input's is about 100, so under 25 means the deviation at least halved.
					spread += (v - 100) * (v - 100) / 512;
				}
		assertTrue(spread < 25);
	}
}
