package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WatershedTest {

	/** Two Gaussian blobs on a flat background; the tumour seed sits in the first one. */
	@Test(timeout = 60000)
	public void seededBlobIsLabelledTumour() {
		double[][][] m = new double[16][9][5];
		for (int i = 0; i < 16; i++) for (int j = 0; j < 9; j++) for (int k = 0; k < 5; k++) {
			double a = (i - 4) * (i - 4) + (j - 4) * (j - 4) + (k - 2) * (k - 2);
			double b = (i - 12) * (i - 12) + (j - 4) * (j - 4) + (k - 2) * (k - 2);
			m[i][j][k] = 1 + 10 * Math.exp(-a / 3.0) + 10 * Math.exp(-b / 3.0);
		}
		Watershed.ActionListenerWatershed w = new Watershed.ActionListenerWatershed();
		w.germeT.add(new int[] {4, 4, 2});
		double[][][] r = w.watershed(m);
		assertEquals(2.0, r[4][4][2], 0);
		assertEquals(2.0, r[3][5][2], 0);
		assertEquals(0.0, r[12][4][2], 0);
		assertEquals(0.0, r[13][3][2], 0);
	}

	/**
	 * A basin one voxel from the last x plane, with the tumour seed 5 voxels away (2 after the
	 * seed radius), is nearer the border (1) than the seed: not tumour.
	 */
	@Test
	public void basinNextToTheLastPlaneIsNearTheBorder() {
		double[][][] m = new double[16][11][11];
		int[][][] mask = new int[16][11][11];
		for (double[][] p : m) for (double[] r : p) java.util.Arrays.fill(r, 1);
		mask[14][5][5] = 1;
		int[] seed = {9, 5, 5};

		Watershed.ActionListenerWatershed w = new Watershed.ActionListenerWatershed();
		w.germeT.add(seed);
		assertFalse(w.isNearTheCenter(m, mask, 1));

		MLFCM.ActionListenerMLFCM f = new MLFCM.ActionListenerMLFCM();
		f.germeT.add(seed);
		assertFalse(f.isNearTheCenter(m, mask, 1));

		MLFCMfusion.ActionListenerMLFCM g = new MLFCMfusion.ActionListenerMLFCM();
		g.germeT.add(seed);
		assertFalse(g.isNearTheCenter(m, mask, 1));
	}
}
