package classes.cudaProcess;

import ij.IJ;
import ij.gui.Plot;

import java.awt.Color;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcufft.JCufft;
import jcuda.jcufft.cufftHandle;
import jcuda.jcufft.cufftType;
import jcuda.jcusparse.JCusparse;
import jcuda.jcusparse.cusparseHandle;
import jcuda.jcusparse.cusparseIndexBase;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;
import jcuda.runtime.cudaStream_t;

/**
 * Lateral drift of a bead stack [image][x][y]: every image is cross-correlated with the first one
 * on the GPU (cuFFT), the correlation is computed on a grid `upsampling` times finer by zero-padding
 * the cross-spectrum, and the drift of an image is the centroid of its correlation peak. Drifts are
 * in pixels of the stack, relative to the first image. All device work runs on stream 0 of
 * MyCudaStream, which must be initialised first.
 */
public class DriftEvaluationFromStack {

	int stream = 0;
	int n, w, h, up, W, H;
	double[][][] stack;
	public double[] driftX, driftY;

	CUstream custream;
	cudaStream_t stream_t;
	cublasHandle handlecublas;
	cusparseHandle handlecusparse;
	cufftHandle plan, planUp;

	Pointer device_image, device_fft, device_refRe, device_refIm, device_re, device_im, device_tmp;
	/** cross-spectra of every image with the first one, image t at offset t*w*h */
	Pointer device_prodRe, device_prodIm;
	Pointer device_up, device_corr, device_indexRe, device_indexIm;

	/**
	 * @param stack images [image][x][y], all of one size
	 * @param upsampling factor of the correlation grid (4 gives quarter-pixel steps)
	 */
	public DriftEvaluationFromStack(double[][][] stack, int upsampling) {
		this.stack = stack;
		n = stack.length;
		w = stack[0].length;
		h = stack[0][0].length;
		up = Math.max(1, upsampling);
		W = up * w;
		H = up * h;
		custream = MyCudaStream.getCUstream(stream);
		stream_t = MyCudaStream.getCudaStream_t(stream);
		handlecublas = MyCudaStream.getHandleCublas(stream);
		handlecusparse = MyCudaStream.getHandleCuSparse(stream);

		int wh = w * h;
		device_image = MyCudaStream.mallocDouble(wh);
		device_fft = MyCudaStream.mallocDouble(2 * wh);
		device_refRe = MyCudaStream.mallocDouble(wh);
		device_refIm = MyCudaStream.mallocDouble(wh);
		device_re = MyCudaStream.mallocDouble(wh);
		device_im = MyCudaStream.mallocDouble(wh);
		device_tmp = MyCudaStream.mallocDouble(wh);
		device_prodRe = MyCudaStream.mallocDouble((long) n * wh);
		device_prodIm = MyCudaStream.mallocDouble((long) n * wh);
		device_up = MyCudaStream.mallocDouble(2L * W * H);
		device_corr = MyCudaStream.mallocDouble((long) W * H);

		// where each frequency of the w x h spectrum goes in the interleaved W x H one
		int[] indexRe = new int[wh];
		int[] indexIm = new int[wh];
		for (int i = 0; i < w; i++) {
			for (int ii = 0; ii < h; ii++) {
				int k = paddedFrequency(i, w, W) * H + paddedFrequency(ii, h, H);
				indexRe[i * h + ii] = 2 * k;
				indexIm[i * h + ii] = 2 * k + 1;
			}
		}
		device_indexRe = MyCudaStream.toDevice(indexRe);
		device_indexIm = MyCudaStream.toDevice(indexIm);

		plan = new cufftHandle();
		JCufft.cufftPlan2d(plan, w, h, cufftType.CUFFT_Z2Z);
		JCufft.cufftSetStream(plan, stream_t);
		planUp = new cufftHandle();
		JCufft.cufftPlan2d(planUp, W, H, cufftType.CUFFT_Z2Z);
		JCufft.cufftSetStream(planUp, stream_t);
		JCuda.cudaStreamSynchronize(stream_t);
	}

	/**
	 * Index in an FFT of size big of frequency index k of an FFT of size small (zero-padding in the
	 * Fourier domain): positive frequencies stay, negative ones move to the end.
	 */
	static int paddedFrequency(int k, int small, int big) {
		return (k < (small + 1) / 2) ? k : k + big - small;
	}

	/**
	 * Spectrum of image t, split into device_re and device_im.
	 */
	private void spectrum(int t) {
		int wh = w * h;
		double[] v = new double[wh];
		for (int i = 0; i < w; i++) {
			for (int ii = 0; ii < h; ii++) {
				v[i * h + ii] = stack[t][i][ii];
			}
		}
		JCuda.cudaMemcpy(device_image, Pointer.to(v), (long) wh * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		JCuda.cudaMemsetAsync(device_fft, 0, 2L * wh * Sizeof.DOUBLE, stream_t);
		JCublas2.cublasDcopy(handlecublas, wh, device_image, 1, device_fft, 2);
		JCufft.cufftExecZ2Z(plan, device_fft, device_fft, JCufft.CUFFT_FORWARD);
		JCublas2.cublasDcopy(handlecublas, wh, device_fft, 2, device_re, 1);
		JCublas2.cublasDcopy(handlecublas, wh, device_fft.withByteOffset(Sizeof.DOUBLE), 2, device_im, 1);
	}

	/**
	 * Cross-spectrum F_t . conj(F_0) of every image t with the first image, kept on the device.
	 */
	public void crossCorrelation() {
		int wh = w * h;
		spectrum(0);
		JCuda.cudaMemcpyAsync(device_refRe, device_re, (long) wh * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToDevice, stream_t);
		JCuda.cudaMemcpyAsync(device_refIm, device_im, (long) wh * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToDevice, stream_t);
		for (int t = 0; t < n; t++) {
			spectrum(t);
			Pointer re = device_prodRe.withByteOffset((long) t * wh * Sizeof.DOUBLE);
			Pointer im = device_prodIm.withByteOffset((long) t * wh * Sizeof.DOUBLE);
			// re = Fr*Rr + Fi*Ri ; im = Fi*Rr - Fr*Ri
			MyVecDouble.mul(custream, wh, re, device_re, device_refRe);
			MyVecDouble.mul(custream, wh, device_tmp, device_im, device_refIm);
			MyVecDouble.add(custream, wh, re, re, device_tmp);
			MyVecDouble.mul(custream, wh, im, device_im, device_refRe);
			MyVecDouble.mul(custream, wh, device_tmp, device_re, device_refIm);
			MyVecDouble.sub(custream, wh, im, im, device_tmp);
		}
		JCuda.cudaStreamSynchronize(stream_t);
	}

	/**
	 * Upsampled correlation of each image with the first one, drift = centroid of the correlation
	 * within radius (upsampled pixels) of its maximum. Logs and plots the drift.
	 */
	public void computeDrift(int radius) {
		int wh = w * h;
		double[] corr = new double[W * H];
		driftX = new double[n];
		driftY = new double[n];
		IJ.log("image  driftX(pixel)  driftY(pixel)");
		for (int t = 0; t < n; t++) {
			JCuda.cudaMemsetAsync(device_up, 0, 2L * W * H * Sizeof.DOUBLE, stream_t);
			JCusparse.cusparseDsctr(handlecusparse, wh, device_prodRe.withByteOffset((long) t * wh * Sizeof.DOUBLE), device_indexRe, device_up,
					cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
			JCusparse.cusparseDsctr(handlecusparse, wh, device_prodIm.withByteOffset((long) t * wh * Sizeof.DOUBLE), device_indexIm, device_up,
					cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
			JCufft.cufftExecZ2Z(planUp, device_up, device_up, JCufft.CUFFT_INVERSE);
			JCublas2.cublasDcopy(handlecublas, W * H, device_up, 2, device_corr, 1);
			JCuda.cudaMemcpy(Pointer.to(corr), device_corr, (long) W * H * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
			double[] d = peakShift(corr, W, H, radius);
			driftX[t] = d[0] / up;
			driftY[t] = d[1] / up;
			IJ.log(t + "  " + driftX[t] + "  " + driftY[t]);
		}
		double[] index = new double[n];
		for (int t = 0; t < n; t++) {
			index[t] = t;
		}
		Plot p = new Plot("drift (pixel)", "image", "drift");
		p.setColor(Color.red);
		p.addPoints(index, driftX, Plot.LINE);
		p.setColor(Color.blue);
		p.addPoints(index, driftY, Plot.LINE);
		p.addLegend("X\nY");
		p.setLimitsToFit(false);
		p.show();
	}

	/**
	 * Shift (in grid steps, signed, from the cyclic origin) of the centroid of a W x H cyclic
	 * correlation [x*H+y] around its maximum; the window values are taken above the window minimum.
	 */
	static double[] peakShift(double[] corr, int W, int H, int radius) {
		int max = 0;
		for (int k = 1; k < corr.length; k++) {
			if (corr[k] > corr[max]) {
				max = k;
			}
		}
		int px = max / H, py = max % H;
		double min = Double.MAX_VALUE;
		for (int a = -radius; a <= radius; a++) {
			for (int b = -radius; b <= radius; b++) {
				min = Math.min(min, corr[Math.floorMod(px + a, W) * H + Math.floorMod(py + b, H)]);
			}
		}
		double sx = 0, sy = 0, s = 0;
		for (int a = -radius; a <= radius; a++) {
			for (int b = -radius; b <= radius; b++) {
				double v = corr[Math.floorMod(px + a, W) * H + Math.floorMod(py + b, H)] - min;
				sx += v * a;
				sy += v * b;
				s += v;
			}
		}
		double x = px + (s > 0 ? sx / s : 0);
		double y = py + (s > 0 ? sy / s : 0);
		// cyclic: positions past the middle are negative shifts
		if (x >= W / 2.0) {
			x -= W;
		}
		if (y >= H / 2.0) {
			y -= H;
		}
		return new double[] { x, y };
	}

	public void free() {
		JCuda.cudaFree(device_image);
		JCuda.cudaFree(device_fft);
		JCuda.cudaFree(device_refRe);
		JCuda.cudaFree(device_refIm);
		JCuda.cudaFree(device_re);
		JCuda.cudaFree(device_im);
		JCuda.cudaFree(device_tmp);
		JCuda.cudaFree(device_prodRe);
		JCuda.cudaFree(device_prodIm);
		JCuda.cudaFree(device_up);
		JCuda.cudaFree(device_corr);
		JCuda.cudaFree(device_indexRe);
		JCuda.cudaFree(device_indexIm);
		JCufft.cufftDestroy(plan);
		JCufft.cufftDestroy(planUp);
	}
}
