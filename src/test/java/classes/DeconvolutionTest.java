/*
 * Tests Deconvolution in two ways: a fuzzy c-means segmentation weighted by a map, and
 * multiplicative deconvolution run for a given number of steps.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeconvolutionTest {

	private static double[][][] twoBlobs() {
		double[][][] I = new double[14][6][4];
		for (int i = 0; i < 14; i++) for (int j = 0; j < 6; j++) for (int k = 0; k < 4; k++) {
			// Two blobs of value 100 on a background of 10, each a 2 x 2 patch in j and k: one
			// over slices 2 to 4, the other over slices 9 to 11.
			boolean blob = j >= 2 && j <= 3 && k >= 1 && k <= 2 && ((i >= 2 && i <= 4) || (i >= 9 && i <= 11));
			I[i][j][k] = blob ? 100 : 10;
		}
		return I;
	}

	/** The map keeps the tumour class (1) where it is 1 and removes it where it is 0. */
	@Test(timeout = 60000)
	public void mapWeightsTheTumourClass() {
		double[][][] carte = new double[14][6][4];
		// The map is 1 only on slices 0 to 6, so it covers the first blob and not the second.
		for (int i = 0; i < 7; i++) for (double[] r : carte[i]) java.util.Arrays.fill(r, 1);
		Deconvolution dec = new Deconvolution(twoBlobs(), 1.0, 3);
		dec.deconvolutionFCMwithMAP(carte, 2, 0.0001);
		assertEquals(1, dec.segmentation[3][2][1]);
		assertEquals(0, dec.segmentation[10][2][1]);
		assertEquals(0, dec.segmentation[0][0][0]);
		assertEquals(2.0, dec.m, 0);
		// Class 0 centre below class 1 centre means class 1 is the bright blob class.
		assertTrue(dec.centre[0] < dec.centre[1]);
	}

	/** More Richardson-Lucy steps sharpen a blurred spike more; the iteration count is kept. */
	@Test(timeout = 60000)
	public void multiplicativeRunsNSteps() {
		double[][][] spike = new double[9][9][3];
		for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++) for (int k = 0; k < 3; k++)
			spike[i][j][k] = 1 + 50 * Math.exp(-((i - 4) * (i - 4) + (j - 4) * (j - 4)) / 4.0);
		// The peak before deconvolution is 1 + 50 = 51.
		double blurred = spike[4][4][1];
		double[][][] copy = new double[9][9][3];
		// Each row is cloned so the second instance starts from the original values, whatever the
		// first run does to its array.
		for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++) copy[i][j] = spike[i][j].clone();

		Deconvolution one = new Deconvolution(spike, 1.0);
		double p1 = one.deconvolutionMultiplicative(1)[4][4][1];
		Deconvolution five = new Deconvolution(copy, 1.0);
		double p5 = five.deconvolutionMultiplicative(5)[4][4][1];
		assertTrue(p1 > blurred);
		assertTrue(p5 > p1);
		assertEquals(300, five.iter);
	}
}
