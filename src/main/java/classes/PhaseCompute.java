package classes;

import classes.Fourier.FourierTransform;

/**
 * One Gerchberg-Saxton run of the genetic search: the pupil is the disc of radius sizeFactor*w/2
 * (inside the sphere where kz is defined), the defocus of plane o is weightZ*kz*(o-centre)*zstep, and
 * J is the misfit left after nbIteration iterations. The static methods are the multi-plane
 * Gerchberg-Saxton shared with ModelPhaseRetrieval and ModelPhaseRetrievalGeneric.
 */
public class PhaseCompute extends Thread {

	public int index;
	public double J;
	double[][][] amplitudeStack;
	double[][] initPhase, kz;
	double sizeFactor, weightZ, zstep;
	int nbIteration;

	/** amplitudeStack: square roots of unit-sum intensities, [z][x][y], centred; kz centred as well. */
	public PhaseCompute(double[][][] amplitudeStack, double[][] initPhase, double[][] kz, double sizeFactor, double weightZ, int index, int nbIteration, double zstep) {
		this.amplitudeStack = amplitudeStack;
		this.initPhase = initPhase;
		this.kz = kz;
		this.sizeFactor = sizeFactor;
		this.weightZ = weightZ;
		this.index = index;
		this.nbIteration = nbIteration;
		this.zstep = zstep;
	}

	public void run() {
		int w = kz.length, h = kz[0].length, n = amplitudeStack.length;
		double center = w / 2 - 1; // as ModelPhaseGeneticAlgorithm builds kz
		double[][] magnitude = new double[w][h];
		double[][][] defocus = new double[n][w][h];
		double[][][] amplitudes = new double[n][][];
		for (int i = 0; i < w; i++)
			for (int ii = 0; ii < h; ii++)
				if (!Double.isNaN(kz[i][ii]) && Math.sqrt((i - center) * (i - center) + (ii - center) * (ii - center)) <= sizeFactor * w / 2)
					magnitude[i][ii] = 1;
		double count = 0;
		for (int i = 0; i < w; i++)
			for (int ii = 0; ii < h; ii++)
				count += magnitude[i][ii];
		for (int i = 0; i < w; i++)
			for (int ii = 0; ii < h; ii++)
				magnitude[i][ii] /= Math.sqrt(count); // unit energy, as the unit-sum images
		for (int o = 0; o < n; o++) {
			for (int i = 0; i < w; i++)
				for (int ii = 0; ii < h; ii++)
					defocus[o][i][ii] = magnitude[i][ii] > 0 ? weightZ * kz[i][ii] * (o - n / 2) * zstep : 0;
			defocus[o] = toFFTOrder(defocus[o]);
			amplitudes[o] = toFFTOrder(amplitudeStack[o]);
		}
		magnitude = toFFTOrder(magnitude);
		double[][] phase = toFFTOrder(initPhase);
		J = gerchbergSaxton(amplitudes, magnitude, phase, defocus, nbIteration, false);
	}

	/** Inverse of FourierTransform.shift2D (for odd sizes too): the pixel [w - w/2][h - h/2] goes to [0][0], which is the centre [w/2][h/2] for even sizes. */
	static double[][] toFFTOrder(double[][] m) {
		int w = m.length, h = m[0].length;
		double[][] res = new double[w][h];
		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++)
				res[(i + w / 2) % w][(j + h / 2) % h] = m[i][j];
		return res;
	}

	/**
	 * Multi-plane Gerchberg-Saxton, all arrays in FFT order. The pupil field magnitude*e^(i(phase +
	 * defocus[s])) goes to image plane s by the inverse transform, takes the measured amplitude
	 * there, and comes back without defocus[s]; the planes' pupil fields are averaged each iteration:
	 * their argument is the new phase (and, with updateMagnitude, their modulus the magnitude on its
	 * support, rescaled to unit energy). phase (and magnitude)
	 * are updated in place on the support magnitude > 0. Returns the amplitude misfit
	 * sum (|field| - amplitude)^2 of the last iteration.
	 */
	static double gerchbergSaxton(double[][][] amplitudes, double[][] magnitude, double[][] phase, double[][][] defocus, int nbIteration, boolean updateMagnitude) {
		FourierTransform ft = new FourierTransform(4);
		int w = phase.length, h = phase[0].length;
		double[][] re = new double[w][h], im = new double[w][h], oRe = new double[w][h], oIm = new double[w][h];
		double J = 0;
		for (int t = 0; t < nbIteration; t++) {
			J = 0;
			double[][] sumRe = new double[w][h], sumIm = new double[w][h];
			for (int s = 0; s < amplitudes.length; s++) {
				for (int i = 0; i < w; i++)
					for (int ii = 0; ii < h; ii++) {
						double a = phase[i][ii] + defocus[s][i][ii];
						re[i][ii] = magnitude[i][ii] * Math.cos(a);
						im[i][ii] = magnitude[i][ii] * Math.sin(a);
					}
				ft.ifft(re, im, oRe, oIm);
				for (int i = 0; i < w; i++)
					for (int ii = 0; ii < h; ii++) {
						double m = Math.sqrt(oRe[i][ii] * oRe[i][ii] + oIm[i][ii] * oIm[i][ii]);
						double amp = amplitudes[s][i][ii];
						J += (m - amp) * (m - amp);
						if (m > 0) {
							oRe[i][ii] *= amp / m;
							oIm[i][ii] *= amp / m;
						} else {
							oRe[i][ii] = amp;
						}
					}
				ft.fft(oRe, oIm, re, im);
				for (int i = 0; i < w; i++)
					for (int ii = 0; ii < h; ii++) {
						if (magnitude[i][ii] <= 0) continue;
						double c = Math.cos(defocus[s][i][ii]), sn = -Math.sin(defocus[s][i][ii]);
						double r = re[i][ii] * c - im[i][ii] * sn, q = re[i][ii] * sn + im[i][ii] * c;
						sumRe[i][ii] += r;
						sumIm[i][ii] += q;
					}
			}
			double energy = 0;
			for (int i = 0; i < w; i++)
				for (int ii = 0; ii < h; ii++)
					if (magnitude[i][ii] > 0) {
						phase[i][ii] = Math.atan2(sumIm[i][ii], sumRe[i][ii]);
						if (updateMagnitude) {
							magnitude[i][ii] = Math.sqrt(sumRe[i][ii] * sumRe[i][ii] + sumIm[i][ii] * sumIm[i][ii]) + Double.MIN_VALUE;
							energy += magnitude[i][ii] * magnitude[i][ii];
						}
					}
			if (updateMagnitude)
				for (int i = 0; i < w; i++)
					for (int ii = 0; ii < h; ii++)
						magnitude[i][ii] /= Math.sqrt(energy);
		}
		return J;
	}
}
