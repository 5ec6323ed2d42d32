package classes;

import classes.Fourier.FourierTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

/**
 * Retrieves the pupil of a ModelPhaseParametersGeneric from a defocused bead stack, so that
 * p.dataGenerator(phase, 0, 0, deltaZ[s]) reproduces slice s, deltaZ[s] = (s - length/2)*p.zstep.
 * The slices are padded (centred) to p.w and normalised: border background off, unit sum. Phases
 * are in FFT order, like p.phase. The results are shown as the 5-slice stack [phase, pupil
 * magnitude, kx, ky, kz] (centred) that ModelPhaseParametersGeneric() and ModelPhaseSelection(mppg)
 * load back once saved.
 */
public class ModelPhaseRetrievalGeneric {

	ModelPhaseParametersGeneric p;
	double[][][] stack;
	double[] deltaZ;
	ModelPhaseZernike mpz;
	int nbIteration = 100;
	int nbIterationZernike = 10;
	FourierTransform ft = new FourierTransform(4);

	public ModelPhaseRetrievalGeneric(double[][][] stack, ModelPhaseParametersGeneric p) {
		this.p = p;
		this.stack = normalize(pad(stack, p.w));
		deltaZ = deltaZ(stack.length, p.zstep);
	}

	/** zernike: the phase is also modelled as a combination of 15 Zernike polynomials on the pupil disc. */
	public ModelPhaseRetrievalGeneric(double[][][] stack, ModelPhaseParametersGeneric p, boolean zernike) {
		this(stack, p);
		if (zernike) mpz = new ModelPhaseZernike(p.w, p.sizeRadiusRing * Math.sqrt(p.weightSizePupil), 15);
	}

	static double[] deltaZ(int n, double zstep) {
		double[] d = new double[n];
		for (int s = 0; s < n; s++) d[s] = (s - n / 2) * zstep;
		return d;
	}

	public double[][] initPhase() {
		return new double[p.w][p.h];
	}

	/** Phase-only multi-plane Gerchberg-Saxton on the stack from p.phase; sets p.phase and returns it. */
	public double[][] phase_retrieve() {
		p.phase = phase_retrieve_parall(amplitudesCentred(stack), p.phase, false, false, false);
		return p.phase;
	}

	/** Retrieves the phase (and the pupil magnitude if updateMagnitude), shows the result stack. */
	public double[][] phase_retrieve(boolean updateMagnitude) {
		return phase_retrieve_parall(amplitudesCentred(stack), p.phase, true, false, updateMagnitude);
	}

	public void magnitude_retrieve() {
		phase_retrieve(true);
	}

	/**
	 * Gerchberg-Saxton (planes averaged in parallel) from initPhase. amplitudes: square roots of normalised
	 * slices (padded to p.w if smaller), plane s at (s - length/2)*p.zstep. show: shows the result
	 * stack; unwrap: returns the phase unwrapped from the pupil centre (p.unwrapMedian);
	 * updateMagnitude: p.pupilMask becomes the retrieved pupil magnitude.
	 */
	public double[][] phase_retrieve_parall(double[][][] amplitudes, double[][] initPhase, boolean show, boolean unwrap, boolean updateMagnitude) {
		double[][] phase = p.duplicate(initPhase);
		double[][] magnitude = p.duplicate(p.pupilMask);
		double[][][] a = pad(amplitudes, p.w);
		for (int s = 0; s < a.length; s++) a[s] = PhaseCompute.toFFTOrder(a[s]);
		double J = PhaseCompute.gerchbergSaxton(a, magnitude, phase, defocus(deltaZ(a.length, p.zstep)), nbIteration, updateMagnitude);
		IJ.log("phase retrieval misfit " + J);
		if (updateMagnitude) p.pupilMask = magnitude;
		if (unwrap) phase = p.unwrapMedian(new double[][][] {phase})[0];
		if (show) {
			p.phase = phase;
			show("phase retrieval");
		}
		return phase;
	}

	/**
	 * Fits the coefficients of the Zernike polynomials (piston left out) by coordinate descent on
	 * the squared difference between the slices and the model; the phase is their combination.
	 */
	public void phase_retrieveZernike() {
		double h = 0.01;
		double lik = misfit(mpz.getCombination());
		for (int t = 0; t < nbIterationZernike; t++) {
			for (int j = 1; j < mpz.a.length; j++) {
				double lik1 = misfit(mpz.getCombinationWithShiftedIndex(j, -h));
				double lik3 = misfit(mpz.getCombinationWithShiftedIndex(j, h));
				double curvature = Math.abs((lik3 + lik1 - 2 * lik) / (h * h));
				double grad = (lik3 - lik1) / (2 * h);
				double step = curvature > 0 ? grad / curvature : grad;
				double save = mpz.a[j];
				for (double gamma = 1; gamma > 0.001; gamma /= 10) {
					mpz.a[j] = save - gamma * step;
					double l = misfit(mpz.getCombination());
					if (l < lik) {
						lik = l;
						break;
					}
					mpz.a[j] = save;
				}
			}
			IJ.log("Zernike iteration " + t + "  misfit " + lik);
		}
		p.phase = ft.shift2D(mpz.getCombination());
		show("phase retrieval Zernike");
	}

	double misfit(double[][] centredPhase) {
		double[][] phase = ft.shift2D(centredPhase);
		double J = 0;
		for (int s = 0; s < stack.length; s++) {
			double[][] model = p.dataGenerator(phase, 0, 0, deltaZ[s]);
			for (int i = 0; i < p.w; i++)
				for (int ii = 0; ii < p.h; ii++)
					J += (model[i][ii] - stack[s][i][ii]) * (model[i][ii] - stack[s][i][ii]);
		}
		return J;
	}

	double[][][] defocus(double[] dz) {
		double[][][] d = new double[dz.length][p.w][p.h];
		for (int s = 0; s < dz.length; s++)
			for (int i = 0; i < p.w; i++)
				for (int ii = 0; ii < p.h; ii++)
					d[s][i][ii] = dz[s] * p.kz[i][ii];
		return d;
	}

	/** Square roots of the (unit-sum) slices, centred as they are. */
	static double[][][] amplitudesCentred(double[][][] stack) {
		double[][][] a = new double[stack.length][stack[0].length][stack[0][0].length];
		for (int s = 0; s < stack.length; s++)
			for (int i = 0; i < a[0].length; i++)
				for (int ii = 0; ii < a[0][0].length; ii++)
					a[s][i][ii] = Math.sqrt(stack[s][i][ii]);
		return a;
	}

	/** Square roots of the (unit-sum) slices, in FFT order. */
	static double[][][] amplitudes(double[][][] stack) {
		double[][][] a = amplitudesCentred(stack);
		for (int s = 0; s < a.length; s++) a[s] = PhaseCompute.toFFTOrder(a[s]);
		return a;
	}

	/** The slices centred in size x size (at least their own size). */
	static double[][][] pad(double[][][] stack, int size) {
		int w = Math.max(size, stack[0].length), h = Math.max(size, stack[0][0].length);
		int dx = (w - stack[0].length) / 2, dy = (h - stack[0][0].length) / 2;
		double[][][] r = new double[stack.length][w][h];
		for (int s = 0; s < stack.length; s++)
			for (int i = 0; i < stack[0].length; i++)
				for (int ii = 0; ii < stack[0][0].length; ii++)
					r[s][i + dx][ii + dy] = stack[s][i][ii];
		return r;
	}

	/** Per slice: minus the border mean + 2 std (clipped at 0), then unit sum. Same sizes. */
	public static double[][][] normalize(double[][][] image) {
		double[][][] im = new double[image.length][image[0].length][image[0][0].length];
		int w = im[0].length, h = im[0][0].length;
		for (int s = 0; s < image.length; s++) {
			double sum = 0, sum2 = 0, count = 0;
			for (int i = 0; i < w; i++)
				for (int ii = 0; ii < h; ii++)
					if (i == 0 || ii == 0 || i == w - 1 || ii == h - 1) {
						sum += image[s][i][ii];
						sum2 += image[s][i][ii] * image[s][i][ii];
						count++;
					}
			double mean = sum / count;
			double threshold = mean + 2 * Math.sqrt(Math.max(0, sum2 / count - mean * mean));
			double som = 0;
			for (int i = 0; i < w; i++)
				for (int ii = 0; ii < h; ii++) {
					im[s][i][ii] = Math.max(0, image[s][i][ii] - threshold);
					som += im[s][i][ii];
				}
			for (int i = 0; i < w; i++)
				for (int ii = 0; ii < h; ii++)
					im[s][i][ii] /= som;
		}
		return im;
	}

	/** Shows [phase, pupil magnitude, kx, ky, kz] centred, as 32-bit slices. */
	void show(String title) {
		ImageStack ims = new ImageStack(p.w, p.h);
		double[][][] slices = {p.phase, p.pupilMask, p.kx, p.ky, p.kz};
		String[] labels = {"phase", "magnitude", "kx", "ky", "kz"};
		for (int k = 0; k < slices.length; k++) ims.addSlice(labels[k], ImageShow.toProcessor(ft.shift2D(slices[k])));
		new ImagePlus(title, ims).show();
	}
}
