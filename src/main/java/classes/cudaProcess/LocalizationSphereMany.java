package classes.cudaProcess;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasOperation;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

/**
 * Fit of one molecule of PhaseRetrievalSphere, one instance per worker thread. The molecule sits on
 * the sphere (PhaseRetrievalMolecule: angles alpha, beta around the shared centre and focus); its
 * PSF is computed in the shared many-slot PSF of dp (dp.setMany first), in batches with the other
 * workers' requests (dp.modelMany, one slot per instance). The fit lowers the Poisson likelihood of
 * the patch (model a.PSF + b) by Newton steps with backtracking on alpha, beta, a and b in turn,
 * like Localization; angle steps that put the molecule's z outside [minZ, maxZ] are refused. The
 * molecule gets the likelihood, a, b and the model patch.
 */
public class LocalizationSphereMany {

	DataPhase dp;
	int slot;
	int size, width, height, totalsize;
	int iterMax;
	double minZ, maxZ;
	double h = 0.0001, epsilon = 0.0002;
	PhaseRetrievalMolecule mol;
	double a, b;

	CUstream custream;
	cublasHandle handlecublas;
	Pointer device_subwindow, device_model, device_tmp, device_ones, device_one, device_zero, devres;
	/** PSF of this slot at the molecule's current position */
	Pointer device_psf;
	double[] resOne = new double[1];

	/**
	 * @param size number of frames of a sub-window (each fitted with the same PSF, a and b)
	 * @param dp phase whose setMany was called; sub-windows are its sizeoutput square
	 */
	public LocalizationSphereMany(int size, DataPhase dp, int iterMax, double minZ, double maxZ) {
		this.dp = dp;
		this.size = size;
		this.iterMax = iterMax;
		this.minZ = minZ;
		this.maxZ = maxZ;
		slot = dp.modelMany.newSlot();
		if (slot < 0) {
			throw new IllegalStateException("more localizers than PSF slots (DataPhase.setMany)");
		}
		width = dp.param.sizeoutput;
		height = dp.param.sizeoutput;
		totalsize = size * width * height;
		custream = MyCudaStream.getCUstream(dp.getStream());
		handlecublas = MyCudaStream.getHandleCublas(dp.getStream());

		device_subwindow = MyCudaStream.mallocDouble(totalsize);
		device_model = MyCudaStream.mallocDouble(totalsize);
		device_tmp = MyCudaStream.mallocDouble(totalsize);
		device_ones = MyCudaStream.mallocDouble(totalsize);
		MyVecDouble.set(custream, totalsize, device_ones, 1.0);
		device_one = MyCudaStream.mallocDouble(1);
		MyVecDouble.set(custream, 1, device_one, 1.0);
		device_zero = MyCudaStream.mallocDouble(1);
		MyVecDouble.set(custream, 1, device_zero, 0.0);
		devres = MyCudaStream.mallocDouble(1);
	}

	/**
	 * The patch, frame after frame, each row [x] after row.
	 */
	public void setSubWindow(double[] subwindow) {
		JCuda.cudaMemcpy(device_subwindow, Pointer.to(subwindow), (long) totalsize * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
	}

	/**
	 * Starts from the molecule's position, photon number and background.
	 */
	public void init(PhaseRetrievalMolecule mol) {
		this.mol = mol;
		a = mol.getA();
		b = mol.getB();
	}

	/**
	 * Likelihood of the molecule as it is (no fit).
	 */
	public double computeLikelihood() {
		double lik = likelihood(true);
		finish();
		return lik;
	}

	public double localize() {
		double lik2 = likelihood(true);
		for (int i = 0; i < iterMax; i++) {
			double oldX = mol.getX(), oldY = mol.getY(), oldZ = mol.getZ();
			for (int p = 0; p < 4; p++) {
				lik2 = minimize(p, lik2);
			}
			double dx = mol.getX() - oldX, dy = mol.getY() - oldY, dz = mol.getZ() - oldZ;
			if (Math.sqrt(dx * dx + dy * dy + dz * dz) < epsilon || Double.isNaN(lik2)) {
				break;
			}
		}
		return finish();
	}

	/** parameter p: 0 alpha, 1 beta, 2 photon number, 3 background */
	private double get(int p) {
		return p == 0 ? mol.getAlpha() : p == 1 ? mol.getBeta() : p == 2 ? a : b;
	}

	private void set(int p, double v) {
		if (p == 0) {
			mol.setAlpha(v);
		} else if (p == 1) {
			mol.setBeta(v);
		} else if (p == 2) {
			a = v;
		} else {
			b = v;
		}
	}

	/**
	 * One Newton step (central differences, absolute curvature) on parameter p with backtracking
	 * (gamma 1, 0.1); the parameter keeps its value unless the likelihood drops below lik2.
	 */
	private double minimize(int p, double lik2) {
		boolean position = p < 2;
		double hp = (p == 2) ? h * 100 : h;
		double save = get(p);
		set(p, save - hp);
		double lik1 = likelihood(position);
		set(p, save + hp);
		double lik3 = likelihood(position);
		set(p, save);
		double grad;
		if (Math.abs((lik3 + lik1 - 2 * lik2) / (hp * hp)) == 0) {
			grad = (lik3 - lik1) / (2 * hp);
		} else {
			grad = ((lik3 - lik1) / (2 * hp)) / Math.abs((lik3 + lik1 - 2 * lik2) / (hp * hp));
		}
		for (double gamma = 1; gamma > 0.02; gamma /= 10) {
			set(p, save - gamma * grad);
			if (position && (mol.getZ() < minZ || mol.getZ() > maxZ)) {
				set(p, save);
				continue;
			}
			double lik = likelihood(position);
			if (lik < lik2) {
				return lik;
			}
			set(p, save);
		}
		if (position) {
			// the PSF slot holds the last trial position
			likelihood(true);
		}
		return lik2;
	}

	/**
	 * Poisson likelihood of the patch for the current a, b (and the PSF at the molecule's current
	 * position when newPSF: one request to the batch of all workers).
	 */
	private double likelihood(boolean newPSF) {
		if (newPSF) {
			device_psf = dp.modelMany.computePSF(slot, mol.getX(), mol.getY(), 0, mol.getZ());
		}
		for (int i = 0; i < size; i++) {
			MyVecDouble.mulScalar(custream, width * height, device_model.withByteOffset((long) i * width * height * Sizeof.DOUBLE), device_psf, a);
		}
		MyVecDouble.addScalar(custream, totalsize, device_model, device_model, b);
		MyVecDouble.computePoissonLikelihood(custream, totalsize, device_tmp, device_subwindow, device_model);
		JCublas2.cublasDgemv(handlecublas, cublasOperation.CUBLAS_OP_T, totalsize, 1, device_one, device_tmp, totalsize, device_ones, 1, device_zero,
				devres, 1);
		JCuda.cudaMemcpy(Pointer.to(resOne), devres, Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		return resOne[0];
	}

	/**
	 * Model and likelihood at the final parameters into the molecule; returns the likelihood.
	 */
	private double finish() {
		double lik = likelihood(false);
		double[] model = new double[totalsize];
		JCuda.cudaMemcpy(Pointer.to(model), device_model, (long) totalsize * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		mol.setLikelihood(lik);
		mol.setA(a);
		mol.setB(b);
		mol.setPSF(model);
		return lik;
	}

	public void free() {
		JCuda.cudaFree(device_subwindow);
		JCuda.cudaFree(device_model);
		JCuda.cudaFree(device_tmp);
		JCuda.cudaFree(device_ones);
		JCuda.cudaFree(device_one);
		JCuda.cudaFree(device_zero);
		JCuda.cudaFree(devres);
	}
}
