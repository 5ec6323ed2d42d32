/*
 * Checks two steps of LocalizationPipeline: how one image axis is cut into overlapping tiles, and
 * which correlation maxima across planes are kept as candidates given as row, column and plane.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

public class LocalizationPipelineTest {

	@Test
	public void tilesOverlapByTheWindowAndEndAtTheImageBorder() {
		// For 136, 64 and 32 the starts step by 32, and the last one is pulled back to 136 - 64 =
		// 72 so that the tile ends at the border.
		assertArrayEquals(new int[] { 0, 32, 64, 72 }, LocalizationPipeline.tileStarts(136, 64, 32));
		// An axis shorter than the tile gives a single start at 0.
		assertArrayEquals(new int[] { 0 }, LocalizationPipeline.tileStarts(50, 64, 32));
	}

	@Test
	public void candidatesAreTheMaximaOverZAboveTheNoise() {
		int tile = 16;
		double[][] corr = new double[3][tile * tile];
		Random r = new Random(1);
		for (double[] c : corr) {
			for (int k = 0; k < c.length; k++) {
				c[k] = 10 + r.nextDouble();
			}
		}
		corr[1][3 * tile + 4] = 30;
		corr[2][3 * tile + 4] = 20;
		corr[2][12 * tile + 10] = 25;
		corr[0][12 * tile + 11] = 24;
		// Expected: (3, 4) from plane 1, where 30 beats 20, and (12, 10) from plane 2, where 25
		// beats the neighbouring 24 in plane 0.
		ArrayList<int[]> c = LocalizationPipeline.candidates(corr, tile, 2, 3);
		assertEquals(2, c.size());
		assertArrayEquals(new int[] { 3, 4, 1 }, c.get(0));
		assertArrayEquals(new int[] { 12, 10, 2 }, c.get(1));
	}
}
