/*
 * Checks that psfMask keeps the interior of a bright 4 x 4 block on a faint checkerboard, and
 * drops the block's corner, a lone bright pixel and the image corner.
 */
package VelriZa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitBackgroundAndPhotonNumberTest {

	@Test
	public void psfMaskKeepsTheErodedSpotAndNeverTheBorder() {
		double[][][] f = new double[1][12][12];
		for (int i = 0; i < 12; i++) {
			for (int ii = 0; ii < 12; ii++) {
				// The checkerboard alternates 0 and 0.1, so the background is not flat.
				f[0][i][ii] = ((i + ii) % 2) * 0.1;
			}
		}
		for (int i = 4; i <= 7; i++) {
			for (int ii = 4; ii <= 7; ii++) {
				f[0][i][ii] = 5;
			}
		}
		f[0][2][9] = 5; // isolated bright pixel: eroded away
		boolean[][][] m = InitBackgroundAndPhotonNumber.psfMask(f);
		assertTrue(m[0][5][5] && m[0][6][6]);
		assertFalse(m[0][4][4]);
		assertFalse(m[0][2][9]);
		assertFalse(m[0][0][0]);
	}
}
