package VelriZa;

import classes.PolynomialFit;
import classes.cudaProcess.GaussianKernel;

import ij.IJ;

import java.util.Arrays;

/**
 * Background and photon numbers of a bead stack [slice][x][y] for PhaseRetrievalProcess, as
 * PhaseRetrievalZernike.initPhotonAndBackgroundNumber estimates them but with one background for
 * the whole stack: the PSF pixels are those whose smoothed Anscombe transform (GaussianKernel on the
 * GPU, stream 0) stays, with all 8 neighbours, above the mean + 2 std of the two outer pixel rings;
 * B is the mean of the other pixels and A[s] the sum over the PSF pixels of slice s of the positive
 * values above B, smoothed across slices by a degree-6 polynomial.
 */
public class InitBackgroundAndPhotonNumber {

	public double[][][] image;
	public double[] A;
	public double B;

	public InitBackgroundAndPhotonNumber(double[][][] image) {
		this.image = image;
		int n = image.length;
		int size = image[0].length;
		double[][][] filt = new double[n][size][size];
		double[][] tmp = new double[size][size];
		GaussianKernel gk = new GaussianKernel(size, 1, 0);
		for (int s = 0; s < n; s++) {
			for (int i = 0; i < size; i++) {
				for (int ii = 0; ii < size; ii++) {
					tmp[i][ii] = 2 * Math.sqrt(image[s][i][ii] + 3.0 / 8.0);
				}
			}
			gk.setImage(tmp);
			gk.filter();
			gk.getImage(filt[s]);
		}
		gk.free();
		boolean[][][] isPSF = psfMask(filt);

		double som = 0, count = 0;
		for (int s = 0; s < n; s++) {
			for (int i = 0; i < size; i++) {
				for (int ii = 0; ii < size; ii++) {
					if (!isPSF[s][i][ii]) {
						som += image[s][i][ii];
						count++;
					}
				}
			}
		}
		B = som / count;
		double[][] photons = new double[1][n];
		double[][] xAxis = new double[1][n];
		for (int s = 0; s < n; s++) {
			xAxis[0][s] = s;
			for (int i = 0; i < size; i++) {
				for (int ii = 0; ii < size; ii++) {
					if (isPSF[s][i][ii] && image[s][i][ii] > B) {
						photons[0][s] += image[s][i][ii] - B;
					}
				}
			}
		}
		PolynomialFit pf = new PolynomialFit(6, photons, xAxis);
		pf.run();
		A = new double[n];
		for (int s = 0; s < n; s++) {
			A[s] = pf.transform(new double[] { s })[0];
			IJ.log("slice " + s + " photons " + photons[0][s] + " fit " + A[s]);
		}
		IJ.log("background " + B);
	}

	/**
	 * PSF pixels of filtered slices: the pixel and its 8 neighbours above mean + 2 std of the pixels
	 * of the two outer rings (which are never PSF).
	 */
	static boolean[][][] psfMask(double[][][] filt) {
		int n = filt.length, w = filt[0].length, h = filt[0][0].length;
		double som = 0, som2 = 0, count = 0;
		for (int s = 0; s < n; s++) {
			for (int i = 0; i < w; i++) {
				for (int ii = 0; ii < h; ii++) {
					if (i < 2 || ii < 2 || i >= w - 2 || ii >= h - 2) {
						som += filt[s][i][ii];
						som2 += filt[s][i][ii] * filt[s][i][ii];
						count++;
					}
				}
			}
		}
		double mean = som / count;
		double threshold = mean + 2 * Math.sqrt(Math.max(som2 / count - mean * mean, 0));
		boolean[][][] isPSF = new boolean[n][w][h];
		double[] v = new double[9];
		for (int s = 0; s < n; s++) {
			for (int i = 2; i < w - 2; i++) {
				for (int ii = 2; ii < h - 2; ii++) {
					for (int a = -1, k = 0; a <= 1; a++) {
						for (int b = -1; b <= 1; b++) {
							v[k++] = filt[s][i + a][ii + b];
						}
					}
					Arrays.sort(v);
					isPSF[s][i][ii] = v[0] > threshold;
				}
			}
		}
		return isPSF;
	}
}
