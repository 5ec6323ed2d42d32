package classes.Fourier;

import java.util.HashMap;
import java.util.Map;

/**
 * 2-D discrete Fourier transform of arrays indexed [x][y], complex data held as two arrays (real,
 * imaginary). Zero frequency at [0][0], forward e^(-i), inverse e^(+i), unitary scaling (1/sqrt(n)
 * per 1-D pass), so ifft(fft(x)) = x. Powers of two go through FT1D; other lengths through
 * Bluestein's chirp transform built on a power-of-two FT1D. The 1-D plans are cached per length,
 * so building a FourierTransform costs nothing; the int argument is not a size and is unused.
 */
public class FourierTransform {

	private static final Map<Integer, Object> plans = new HashMap<Integer, Object>();

	public FourierTransform(int unused) {
	}

	public void fft(double[][] reIn, double[][] imIn, double[][] reOut, double[][] imOut) {
		transform2D(reIn, imIn, reOut, imOut, false);
	}

	public void ifft(double[][] reIn, double[][] imIn, double[][] reOut, double[][] imOut) {
		transform2D(reIn, imIn, reOut, imOut, true);
	}

	private void transform2D(double[][] reIn, double[][] imIn, double[][] reOut, double[][] imOut, boolean inverse) {
		int w = reIn.length;
		int h = reIn[0].length;
		double[] re = new double[w], im = new double[w], ro = new double[w], io = new double[w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				re[x] = reIn[x][y];
				im[x] = imIn[x][y];
			}
			transform1D(re, im, ro, io, inverse);
			for (int x = 0; x < w; x++) {
				reOut[x][y] = ro[x];
				imOut[x][y] = io[x];
			}
		}
		re = new double[h];
		im = new double[h];
		for (int x = 0; x < w; x++) {
			System.arraycopy(reOut[x], 0, re, 0, h);
			System.arraycopy(imOut[x], 0, im, 0, h);
			transform1D(re, im, reOut[x], imOut[x], inverse);
		}
	}

	/** Unitary 1-D transform of any length. */
	static void transform1D(double[] re, double[] im, double[] reOut, double[] imOut, boolean inverse) {
		Object plan = plan(re.length);
		if (plan instanceof FT1D) {
			if (inverse) ((FT1D) plan).ifft(re, im, reOut, imOut);
			else ((FT1D) plan).fft(re, im, reOut, imOut);
		} else {
			((Bluestein) plan).transform(re, im, reOut, imOut, inverse);
		}
	}

	private static Object plan(int n) {
		synchronized (plans) {
			Object p = plans.get(n);
			if (p == null) {
				p = (n & (n - 1)) == 0 ? new FT1D(n) : new Bluestein(n);
				plans.put(n, p);
			}
			return p;
		}
	}

	/**
	 * X_k = c_k * sum_j (x_j c_j) * conj(c_(k-j)), with c_k = e^(-i pi k^2 / n): the DFT as a
	 * convolution, computed by a power-of-two transform of length m >= 2n-1.
	 */
	static class Bluestein {
		final int n, m;
		final double[] cr, ci, br, bi; // chirp, and the transform of its conjugate spread over m

		Bluestein(int n) {
			this.n = n;
			int mm = 1;
			while (mm < 2 * n - 1) mm *= 2;
			m = mm;
			cr = new double[n];
			ci = new double[n];
			for (int k = 0; k < n; k++) {
				double a = Math.PI * ((long) k * k % (2L * n)) / n;
				cr[k] = Math.cos(a);
				ci[k] = -Math.sin(a);
			}
			double[] vr = new double[m], vi = new double[m];
			for (int k = 0; k < n; k++) {
				vr[k] = cr[k];
				vi[k] = -ci[k];
				if (k > 0) {
					vr[m - k] = cr[k];
					vi[m - k] = -ci[k];
				}
			}
			br = new double[m];
			bi = new double[m];
			transform1D(vr, vi, br, bi, false);
		}

		void transform(double[] re, double[] im, double[] reOut, double[] imOut, boolean inverse) {
			double s = inverse ? -1 : 1; // inverse = conj(forward(conj(x)))
			double[] ar = new double[m], ai = new double[m];
			for (int k = 0; k < n; k++) {
				ar[k] = re[k] * cr[k] - s * im[k] * ci[k];
				ai[k] = re[k] * ci[k] + s * im[k] * cr[k];
			}
			double[] fr = new double[m], fi = new double[m];
			transform1D(ar, ai, fr, fi, false);
			for (int k = 0; k < m; k++) {
				double r = fr[k] * br[k] - fi[k] * bi[k];
				fi[k] = fr[k] * bi[k] + fi[k] * br[k];
				fr[k] = r;
			}
			transform1D(fr, fi, ar, ai, true);
			double scale = Math.sqrt(m) / Math.sqrt(n);
			for (int k = 0; k < n; k++) {
				double r = (ar[k] * cr[k] - ai[k] * ci[k]) * scale;
				double i = (ar[k] * ci[k] + ai[k] * cr[k]) * scale;
				reOut[k] = r;
				imOut[k] = s * i;
			}
		}
	}

	public double[][] getMagnitude(double[][] re, double[][] im) {
		double[][] r = new double[re.length][re[0].length];
		for (int i = 0; i < re.length; i++)
			for (int ii = 0; ii < re[0].length; ii++)
				r[i][ii] = Math.sqrt(re[i][ii] * re[i][ii] + im[i][ii] * im[i][ii]);
		return r;
	}

	public double[][] getPhase(double[][] re, double[][] im) {
		double[][] r = new double[re.length][re[0].length];
		for (int i = 0; i < re.length; i++)
			for (int ii = 0; ii < re[0].length; ii++)
				r[i][ii] = Math.atan2(im[i][ii], re[i][ii]);
		return r;
	}

	public double[][] getReal(double[][] magnitude, double[][] phase) {
		double[][] r = new double[phase.length][phase[0].length];
		for (int i = 0; i < phase.length; i++)
			for (int ii = 0; ii < phase[0].length; ii++)
				r[i][ii] = magnitude[i][ii] * Math.cos(phase[i][ii]);
		return r;
	}

	public double[][] getImag(double[][] magnitude, double[][] phase) {
		double[][] r = new double[phase.length][phase[0].length];
		for (int i = 0; i < phase.length; i++)
			for (int ii = 0; ii < phase[0].length; ii++)
				r[i][ii] = magnitude[i][ii] * Math.sin(phase[i][ii]);
		return r;
	}

	/** Swaps quadrants: res[i][j] = m[(i+w/2)%w][(j+h/2)%h], its own inverse for even sizes; returns a new array. */
	public double[][] shift2D(double[][] m) {
		int w = m.length, h = m[0].length;
		double[][] res = new double[w][h];
		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++)
				res[i][j] = m[(i + w / 2) % w][(j + h / 2) % h];
		return res;
	}
}
