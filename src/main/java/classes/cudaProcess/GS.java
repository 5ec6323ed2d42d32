package classes.cudaProcess;

import classes.FileVectorLoader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcufft.JCufft;
import jcuda.jcufft.cufftHandle;
import jcuda.jcufft.cufftType;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;
import jcuda.runtime.cudaStream_t;

/**
 * Multi-plane Gerchberg-Saxton phase retrieval on the GPU. The pupil P (size x size, FFT order,
 * zero outside the NA disk) is propagated to the depth of each slice of the bead stack
 * (P.exp(i.kz.dz)), transformed to the image plane (inverse cuFFT), given the measured amplitude
 * (square root of the background-subtracted slice normalised to unit sum) while keeping its phase,
 * transformed back and propagated back to focus; the new pupil is the mean over the slices,
 * restricted to the disk. Slice s is at dz = (s - slices/2) * zstep. The result is shown, and
 * saved if the user picks a file, as the 5-slice centred stack [phase, magnitude, kx, ky, kz] that
 * ModelPhaseParametersGeneric() reads.
 */
public class GS {

	PhaseRetrievalParametersDouble param;
	int size, N, nbSlice;
	double[] deltaZ;
	double[][] kx, ky, kz;
	boolean[][] disk;

	CUstream custream;
	cudaStream_t stream_t;
	cublasHandle handlecublas;
	cufftHandle plan;

	Pointer device_amplitude; // measured amplitudes, slice s at s*N
	Pointer device_cos, device_sin; // cos and sin of kz*dz, slice s at s*N
	Pointer device_mask;
	Pointer device_pupilRe, device_pupilIm, device_sumRe, device_sumIm;
	Pointer device_re, device_im, device_tmp, device_tmp2, device_fft;

	public GS(double[][][] stack, PhaseRetrievalParametersDouble param) {
		this.param = param;
		size = param.size;
		N = size * size;
		nbSlice = stack.length;
		custream = MyCudaStream.getCUstream(param.stream);
		stream_t = MyCudaStream.getCudaStream_t(param.stream);
		handlecublas = MyCudaStream.getHandleCublas(param.stream);

		deltaZ = new double[nbSlice];
		for (int s = 0; s < nbSlice; s++) {
			deltaZ[s] = (s - nbSlice / 2) * param.zstep;
		}
		pupilGrid();

		// host tables in FFT order (zero frequency and image centre at index 0)
		double[] amplitude = amplitudes(stack, size);
		double[] cos = new double[nbSlice * N];
		double[] sin = new double[nbSlice * N];
		double[] mask = new double[N];
		double[] pupil = new double[N];
		int nbDisk = param.sizeDisk;
		for (int i = 0; i < size; i++) {
			for (int ii = 0; ii < size; ii++) {
				int k = ((i + param.centerFourierImage) % size) * size + (ii + param.centerFourierImage) % size;
				mask[k] = disk[i][ii] ? 1 : 0;
				pupil[k] = mask[k] / Math.sqrt(nbDisk);
				for (int s = 0; s < nbSlice; s++) {
					cos[s * N + k] = Math.cos(kz[i][ii] * deltaZ[s]);
					sin[s * N + k] = Math.sin(kz[i][ii] * deltaZ[s]);
				}
			}
		}
		device_amplitude = MyCudaStream.toDevice(amplitude);
		device_cos = MyCudaStream.toDevice(cos);
		device_sin = MyCudaStream.toDevice(sin);
		device_mask = MyCudaStream.toDevice(mask);
		device_pupilRe = MyCudaStream.toDevice(pupil);
		device_pupilIm = MyCudaStream.toDevice(new double[N]);
		device_sumRe = MyCudaStream.mallocDouble(N);
		device_sumIm = MyCudaStream.mallocDouble(N);
		device_re = MyCudaStream.mallocDouble(N);
		device_im = MyCudaStream.mallocDouble(N);
		device_tmp = MyCudaStream.mallocDouble(N);
		device_tmp2 = MyCudaStream.mallocDouble(N);
		device_fft = MyCudaStream.mallocDouble(2 * N);
		plan = new cufftHandle();
		JCufft.cufftPlan2d(plan, size, size, cufftType.CUFFT_Z2Z);
		JCufft.cufftSetStream(plan, stream_t);
		JCuda.cudaStreamSynchronize(stream_t);
	}

	/**
	 * Centred grids: kx, ky (angular frequencies, as ModelPhaseParametersGeneric), the pupil disk
	 * of param and its defocus kz (0 outside the disk).
	 */
	private void pupilGrid() {
		kx = new double[size][size];
		ky = new double[size][size];
		kz = new double[size][size];
		disk = new boolean[size][size];
		for (int i = 0; i < size; i++) {
			for (int ii = 0; ii < size; ii++) {
				kx[i][ii] = 2 * Math.PI * (i - param.centerFourierImage) / (size * param.xystep);
				ky[i][ii] = 2 * Math.PI * (ii - param.centerFourierImage) / (size * param.xystep);
			}
		}
		for (int j = 0; j < param.sizeDisk; j++) {
			disk[param.disk2D[j][0]][param.disk2D[j][1]] = true;
			kz[param.disk2D[j][0]][param.disk2D[j][1]] = param.frequencies(j)[2];
		}
	}

	/**
	 * Measured amplitudes in FFT order, slice s at s*size*size: each slice minus the mean of its
	 * outer pixel ring, clipped at 0, normalised to unit sum, square root, centred in the size x size
	 * grid (zero around) and shifted so that its centre is at index 0.
	 */
	static double[] amplitudes(double[][][] stack, int size) {
		int w = stack[0].length, h = stack[0][0].length;
		int N = size * size;
		double[] a = new double[stack.length * N];
		for (int s = 0; s < stack.length; s++) {
			double back = 0;
			int count = 0;
			for (int i = 0; i < w; i++) {
				for (int ii = 0; ii < h; ii++) {
					if (i == 0 || ii == 0 || i == w - 1 || ii == h - 1) {
						back += stack[s][i][ii];
						count++;
					}
				}
			}
			back /= count;
			double som = 0;
			for (int i = 0; i < w; i++) {
				for (int ii = 0; ii < h; ii++) {
					som += Math.max(stack[s][i][ii] - back, 0);
				}
			}
			// pixel (w/2, h/2) of the slice goes to the grid centre, i.e. to index 0
			for (int i = Math.max(0, w / 2 - size / 2); i < w && i - w / 2 < size / 2; i++) {
				for (int ii = Math.max(0, h / 2 - size / 2); ii < h && ii - h / 2 < size / 2; ii++) {
					int k = Math.floorMod(i - w / 2, size) * size + Math.floorMod(ii - h / 2, size);
					a[s * N + k] = som > 0 ? Math.sqrt(Math.max(stack[s][i][ii] - back, 0) / som) : 0;
				}
			}
		}
		return a;
	}

	/** re + i.im <- (re + i.im) . (c + i.sign.s) */
	private void complexMul(Pointer re, Pointer im, Pointer c, Pointer s, boolean conjugate) {
		MyVecDouble.mul(custream, N, device_tmp, re, c);
		MyVecDouble.mul(custream, N, device_tmp2, im, s);
		if (conjugate) {
			MyVecDouble.add(custream, N, device_tmp, device_tmp, device_tmp2);
		} else {
			MyVecDouble.sub(custream, N, device_tmp, device_tmp, device_tmp2);
		}
		MyVecDouble.mul(custream, N, im, im, c);
		MyVecDouble.mul(custream, N, device_tmp2, re, s);
		if (conjugate) {
			MyVecDouble.sub(custream, N, im, im, device_tmp2);
		} else {
			MyVecDouble.add(custream, N, im, im, device_tmp2);
		}
		JCuda.cudaMemcpyAsync(re, device_tmp, (long) N * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToDevice, stream_t);
	}

	private void fft(int direction) {
		JCublas2.cublasDcopy(handlecublas, N, device_re, 1, device_fft, 2);
		JCublas2.cublasDcopy(handlecublas, N, device_im, 1, device_fft.withByteOffset(Sizeof.DOUBLE), 2);
		JCufft.cufftExecZ2Z(plan, device_fft, device_fft, direction);
		JCublas2.cublasDcopy(handlecublas, N, device_fft, 2, device_re, 1);
		JCublas2.cublasDcopy(handlecublas, N, device_fft.withByteOffset(Sizeof.DOUBLE), 2, device_im, 1);
	}

	public void run(int iterations) {
		long bytes = (long) N * Sizeof.DOUBLE;
		for (int t = 0; t < iterations; t++) {
			IJ.showProgress(t, iterations);
			JCuda.cudaMemsetAsync(device_sumRe, 0, bytes, stream_t);
			JCuda.cudaMemsetAsync(device_sumIm, 0, bytes, stream_t);
			for (int s = 0; s < nbSlice; s++) {
				Pointer c = device_cos.withByteOffset(s * bytes);
				Pointer sn = device_sin.withByteOffset(s * bytes);
				JCuda.cudaMemcpyAsync(device_re, device_pupilRe, bytes, cudaMemcpyKind.cudaMemcpyDeviceToDevice, stream_t);
				JCuda.cudaMemcpyAsync(device_im, device_pupilIm, bytes, cudaMemcpyKind.cudaMemcpyDeviceToDevice, stream_t);
				complexMul(device_re, device_im, c, sn, false);
				fft(JCufft.CUFFT_INVERSE);
				// keep the phase, take the measured amplitude
				MyVecDouble.mul(custream, N, device_tmp, device_re, device_re);
				MyVecDouble.mul(custream, N, device_tmp2, device_im, device_im);
				MyVecDouble.add(custream, N, device_tmp, device_tmp, device_tmp2);
				MyVecDouble.sqrt(custream, N, device_tmp, device_tmp);
				MyVecDouble.addScalar(custream, N, device_tmp, device_tmp, 1e-200);
				MyVecDouble.div(custream, N, device_tmp, device_amplitude.withByteOffset(s * bytes), device_tmp);
				MyVecDouble.mul(custream, N, device_re, device_re, device_tmp);
				MyVecDouble.mul(custream, N, device_im, device_im, device_tmp);
				fft(JCufft.CUFFT_FORWARD);
				complexMul(device_re, device_im, c, sn, true);
				MyVecDouble.add(custream, N, device_sumRe, device_sumRe, device_re);
				MyVecDouble.add(custream, N, device_sumIm, device_sumIm, device_im);
			}
			// mean over the slices (cuFFT is unnormalised: the round trip multiplies by N), on the disk
			MyVecDouble.mul(custream, N, device_pupilRe, device_sumRe, device_mask);
			MyVecDouble.mul(custream, N, device_pupilIm, device_sumIm, device_mask);
			MyVecDouble.divScalar(custream, N, device_pupilRe, device_pupilRe, (double) nbSlice * N);
			MyVecDouble.divScalar(custream, N, device_pupilIm, device_pupilIm, (double) nbSlice * N);
		}
		IJ.showProgress(1.0);
		show();
	}

	/**
	 * Reads the pupil back, shows [phase, magnitude (unit energy), kx, ky, kz] centred, and saves
	 * it as a TIFF if the user picks a file.
	 */
	void show() {
		double[] re = new double[N];
		double[] im = new double[N];
		JCuda.cudaMemcpy(Pointer.to(re), device_pupilRe, (long) N * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		JCuda.cudaMemcpy(Pointer.to(im), device_pupilIm, (long) N * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		double energy = 0;
		for (int k = 0; k < N; k++) {
			energy += re[k] * re[k] + im[k] * im[k];
		}
		double norm = energy > 0 ? Math.sqrt(energy) : 1;
		FloatProcessor phase = new FloatProcessor(size, size);
		FloatProcessor magn = new FloatProcessor(size, size);
		FloatProcessor fkx = new FloatProcessor(size, size);
		FloatProcessor fky = new FloatProcessor(size, size);
		FloatProcessor fkz = new FloatProcessor(size, size);
		for (int i = 0; i < size; i++) {
			for (int ii = 0; ii < size; ii++) {
				int k = ((i + size / 2) % size) * size + (ii + size / 2) % size;
				phase.putPixelValue(i, ii, disk[i][ii] ? Math.atan2(im[k], re[k]) : 0);
				magn.putPixelValue(i, ii, Math.sqrt(re[k] * re[k] + im[k] * im[k]) / norm);
				fkx.putPixelValue(i, ii, kx[i][ii]);
				fky.putPixelValue(i, ii, ky[i][ii]);
				fkz.putPixelValue(i, ii, kz[i][ii]);
			}
		}
		ImageStack ims = new ImageStack(size, size);
		ims.addSlice("phase", phase);
		ims.addSlice("magnitude", magn);
		ims.addSlice("kx", fkx);
		ims.addSlice("ky", fky);
		ims.addSlice("kz", fkz);
		ImagePlus imp = new ImagePlus("GS phase [phase, magnitude, kx, ky, kz]", ims);
		imp.show();
		String path = FileVectorLoader.chooseSavingPath("Select the file for saving the phase stack");
		if (path != null) {
			IJ.saveAsTiff(imp, path);
		}
	}

	public void free() {
		JCuda.cudaFree(device_amplitude);
		JCuda.cudaFree(device_cos);
		JCuda.cudaFree(device_sin);
		JCuda.cudaFree(device_mask);
		JCuda.cudaFree(device_pupilRe);
		JCuda.cudaFree(device_pupilIm);
		JCuda.cudaFree(device_sumRe);
		JCuda.cudaFree(device_sumIm);
		JCuda.cudaFree(device_re);
		JCuda.cudaFree(device_im);
		JCuda.cudaFree(device_tmp);
		JCuda.cudaFree(device_tmp2);
		JCuda.cudaFree(device_fft);
		JCufft.cufftDestroy(plan);
	}
}
