package classes.cudaProcess;

import ij.IJ;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasOperation;
import jcuda.jcublas.cublasSideMode;
import jcuda.jcufft.JCufft;
import jcuda.jcufft.cufftHandle;
import jcuda.jcufft.cufftResult;
import jcuda.jcufft.cufftType;
import jcuda.jcusparse.JCusparse;
import jcuda.jcusparse.cusparseHandle;
import jcuda.jcusparse.cusparseIndexBase;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;
import jcuda.runtime.cudaStream_t;

/**
 * PSFs of a pupil phase on the GPU, the forward model of
 * classes.ModelPhaseParametersGeneric.dataGenerator: the uniform pupil disk times
 * exp(i (phase + x kx + y ky + z weightZ kz)), inverse FFT, FFT shift, squared modulus, centred
 * crop to sizeoutput, normalised to unit sum; then, when sigmaGaussianKernel is not 0, blurred by
 * a Gaussian of that standard deviation (output pixels) before the crop.
 * It computes `many` PSFs at once (one batched FFT), each at its own position (slots); the PSFs
 * are sizeoutput x sizeoutput doubles, row [x] after row, in one device buffer.
 */
public class PSFPhaseJCudaDouble {

    PhaseRetrievalParametersDouble param;
    int many, size, sizeDisk, sizeoutput, sizeOut2;
    double amplitude;
    /** Standard deviation of the Gaussian blur in use */
    double sigma;
    /** The phase on the pupil points */
    double[] phase;
    /** Per slot: 1, x, y and the weighted defocus */
    double[] hostCoef;

    CUstream custream;
    cudaStream_t stream;
    cublasHandle handlecublas;
    cusparseHandle handlecusparse;
    cufftHandle plan;

    /** Pupil basis, column-major sizeDisk x 4: phase, kx, ky, kz */
    Pointer device_basis;
    Pointer device_coef, device_phas, device_re, device_im, device_fft;
    /** Positions of the pupil points' real and imaginary parts in the FFT buffer */
    Pointer device_idxRe, device_idxIm;
    /** Positions of the cropped output pixels' real and imaginary parts in the FFT buffer */
    Pointer device_idxOutRe, device_idxOutIm;
    Pointer device_outRe, device_outIm, device_psf, device_sums, device_ones, device_one, device_zero;
    /** Blur: Gaussian transfer function (interleaved, per slot) and the full-grid gathers */
    Pointer device_transfer, device_idxFullRe, device_idxFullIm, device_fullRe, device_fullIm;

    public PSFPhaseJCudaDouble(PhaseRetrievalParametersDouble param, int many) {
        this.param = param;
        this.many = many;
        size = param.size;
        sizeDisk = param.sizeDisk;
        sizeoutput = param.sizeoutput;
        sizeOut2 = sizeoutput * sizeoutput;
        amplitude = 1 / Math.sqrt(sizeDisk);
        phase = new double[sizeDisk];
        hostCoef = new double[4 * many];

        custream = MyCudaStream.getCUstream(param.stream);
        stream = MyCudaStream.getCudaStream_t(param.stream);
        handlecublas = MyCudaStream.getHandleCublas(param.stream);
        handlecusparse = MyCudaStream.getHandleCuSparse(param.stream);

        double[] basis = new double[4 * sizeDisk];
        for (int j = 0; j < sizeDisk; j++) {
            double[] k = param.frequencies(j);
            basis[sizeDisk + j] = k[0];
            basis[2 * sizeDisk + j] = k[1];
            basis[3 * sizeDisk + j] = k[2];
        }
        int size2 = size * size;
        int[][] tables = indexTables(param, many);
        double[] ones = new double[sizeOut2];
        java.util.Arrays.fill(ones, 1.0);

        device_basis = MyCudaStream.toDevice(basis);
        device_idxRe = MyCudaStream.toDevice(tables[0]);
        device_idxIm = MyCudaStream.toDevice(tables[1]);
        device_idxOutRe = MyCudaStream.toDevice(tables[2]);
        device_idxOutIm = MyCudaStream.toDevice(tables[3]);
        device_ones = MyCudaStream.toDevice(ones);
        device_one = MyCudaStream.toDevice(new double[] { 1 });
        device_zero = MyCudaStream.toDevice(new double[] { 0 });
        device_coef = MyCudaStream.mallocDouble(4L * many);
        device_phas = MyCudaStream.mallocDouble((long) sizeDisk * many);
        device_re = MyCudaStream.mallocDouble((long) sizeDisk * many);
        device_im = MyCudaStream.mallocDouble((long) sizeDisk * many);
        device_fft = MyCudaStream.mallocDouble(2L * size2 * many);
        device_outRe = MyCudaStream.mallocDouble((long) sizeOut2 * many);
        device_outIm = MyCudaStream.mallocDouble((long) sizeOut2 * many);
        device_psf = MyCudaStream.mallocDouble((long) sizeOut2 * many);
        device_sums = MyCudaStream.mallocDouble(many);

        plan = new cufftHandle();
        int r;
        if (many == 1) {
            r = JCufft.cufftPlan2d(plan, size, size, cufftType.CUFFT_Z2Z);
        } else {
            r = JCufft.cufftPlanMany(plan, 2, new int[] { size, size }, null, 1, size2, null, 1, size2, cufftType.CUFFT_Z2Z, many);
        }
        if (r != cufftResult.CUFFT_SUCCESS) {
            IJ.log("ERROR cufft plan PSF " + cufftResult.stringFor(r));
        }
        JCufft.cufftSetStream(plan, stream);

        updateSigmaGaussianKernel(param.sigmaGaussianKernel);
    }

    /**
     * Positions in the interleaved complex FFT buffer of `many` size x size grids: {real parts of
     * the pupil points, their imaginary parts} (centred point -> FFT order, as
     * ModelPhaseParametersGeneric shifts its pupil), then {real, imaginary} of the output pixels
     * (u, v) = pixel (u + decal, v + decal) of the shifted image, decal = (size - sizeoutput) / 2.
     */
    static int[][] indexTables(PhaseRetrievalParametersDouble param, int many) {
        int size = param.size, sizeDisk = param.sizeDisk, sizeoutput = param.sizeoutput;
        int size2 = size * size, sizeOut2 = sizeoutput * sizeoutput;
        int c = size / 2;
        int decal = (size - sizeoutput) / 2;
        int[] idxRe = new int[sizeDisk * many], idxIm = new int[sizeDisk * many];
        int[] idxOutRe = new int[sizeOut2 * many], idxOutIm = new int[sizeOut2 * many];
        for (int s = 0; s < many; s++) {
            for (int j = 0; j < sizeDisk; j++) {
                int fftIndex = ((param.disk2D[j][0] + c) % size) * size + (param.disk2D[j][1] + c) % size;
                idxRe[s * sizeDisk + j] = 2 * (s * size2 + fftIndex);
                idxIm[s * sizeDisk + j] = 2 * (s * size2 + fftIndex) + 1;
            }
            for (int u = 0; u < sizeoutput; u++) {
                for (int v = 0; v < sizeoutput; v++) {
                    int raw = ((u + decal + c) % size) * size + (v + decal + c) % size;
                    idxOutRe[s * sizeOut2 + u * sizeoutput + v] = 2 * (s * size2 + raw);
                    idxOutIm[s * sizeOut2 + u * sizeoutput + v] = 2 * (s * size2 + raw) + 1;
                }
            }
        }
        return new int[][] { idxRe, idxIm, idxOutRe, idxOutIm };
    }

    /**
     * Sets the pupil phase (values on param.disk2D's points, as ZernikePhaseDouble gives them).
     */
    public void updatePhase(double[] phaseDisk) {
        phase = phaseDisk.clone();
        JCuda.cudaMemcpyAsync(device_basis, Pointer.to(phase), (long) sizeDisk * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice, stream);
    }

    /**
     * The pupil phase on the centred size x size grid, 0 outside the pupil.
     */
    public double[][] getPhase() {
        double[][] res = new double[size][size];
        for (int j = 0; j < sizeDisk; j++) {
            res[param.disk2D[j][0]][param.disk2D[j][1]] = phase[j];
        }
        return res;
    }

    /**
     * Sets the standard deviation (output pixels) of the Gaussian blur of the PSFs; 0 turns it
     * off.
     */
    public void updateSigmaGaussianKernel(double sigma) {
        this.sigma = sigma;
        if (sigma == 0) {
            return;
        }
        int size2 = size * size;
        if (device_transfer == null) {
            device_transfer = MyCudaStream.mallocDouble(2L * size2 * many);
            device_fullRe = MyCudaStream.mallocDouble((long) size2 * many);
            device_fullIm = MyCudaStream.mallocDouble((long) size2 * many);
            int[] even = new int[size2 * many], odd = new int[size2 * many];
            for (int k = 0; k < even.length; k++) {
                even[k] = 2 * k;
                odd[k] = 2 * k + 1;
            }
            device_idxFullRe = MyCudaStream.toDevice(even);
            device_idxFullIm = MyCudaStream.toDevice(odd);
        }
        // transfer function of the blur
        double[] g = GaussianKernel.transfer(size, sigma, 1);
        JCuda.cudaStreamSynchronize(stream);
        for (int s = 0; s < many; s++) {
            JCuda.cudaMemcpy(device_transfer.withByteOffset(2L * s * size2 * Sizeof.DOUBLE), Pointer.to(g), 2L * size2 * Sizeof.DOUBLE,
                    cudaMemcpyKind.cudaMemcpyHostToDevice);
        }
    }

    /**
     * Position of the PSF of one slot: lateral shift (x, y) and defocus z + zParticle (the stack
     * position and the emitter's own depth add up), all in micrometers.
     */
    public void setPosition(int slot, double x, double y, double z, double zParticle) {
        hostCoef[4 * slot] = 1;
        hostCoef[4 * slot + 1] = x;
        hostCoef[4 * slot + 2] = y;
        hostCoef[4 * slot + 3] = (z + zParticle) * param.weightZ;
    }

    /**
     * The PSF of slot 0 at (x, y), defocus z + zParticle.
     */
    public void computePSF(double x, double y, double z, double zParticle) {
        setPosition(0, x, y, z, zParticle);
        compute();
    }

    /**
     * Computes the PSFs of all slots at their positions.
     */
    public void compute() {
        JCuda.cudaMemcpyAsync(device_coef, Pointer.to(hostCoef), 4L * many * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice, stream);
        // phase of every slot: basis (sizeDisk x 4) times coefficients (4 x many)
        JCublas2.cublasDgemm(handlecublas, cublasOperation.CUBLAS_OP_N, cublasOperation.CUBLAS_OP_N, sizeDisk, many, 4, device_one, device_basis,
                sizeDisk, device_coef, 4, device_zero, device_phas, sizeDisk);
        long n = (long) sizeDisk * many;
        MyVecDouble.cos(custream, n, device_re, device_phas);
        MyVecDouble.sin(custream, n, device_im, device_phas);
        MyVecDouble.mulScalar(custream, n, device_re, device_re, amplitude);
        MyVecDouble.mulScalar(custream, n, device_im, device_im, amplitude);

        JCuda.cudaMemsetAsync(device_fft, 0, 2L * size * size * many * Sizeof.DOUBLE, stream);
        JCusparse.cusparseDsctr(handlecusparse, (int) n, device_re, device_idxRe, device_fft, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        JCusparse.cusparseDsctr(handlecusparse, (int) n, device_im, device_idxIm, device_fft, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        JCufft.cufftExecZ2Z(plan, device_fft, device_fft, JCufft.CUFFT_INVERSE);

        int m = sizeOut2 * many;
        if (sigma == 0) {
            JCusparse.cusparseDgthr(handlecusparse, m, device_fft, device_outRe, device_idxOutRe, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            JCusparse.cusparseDgthr(handlecusparse, m, device_fft, device_outIm, device_idxOutIm, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            MyVecDouble.mul(custream, m, device_outRe, device_outRe, device_outRe);
            MyVecDouble.mul(custream, m, device_outIm, device_outIm, device_outIm);
            MyVecDouble.add(custream, m, device_psf, device_outRe, device_outIm);
        } else {
            blur();
            JCusparse.cusparseDgthr(handlecusparse, m, device_fft, device_psf, device_idxOutRe, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        }

        // unit sum of each PSF: column sums, their inverses, then a diagonal scaling
        JCublas2.cublasDgemv(handlecublas, cublasOperation.CUBLAS_OP_T, sizeOut2, many, device_one, device_psf, sizeOut2, device_ones, 1, device_zero,
                device_sums, 1);
        MyVecDouble.scalarDiv(custream, many, device_sums, 1.0, device_sums);
        JCublas2.cublasDdgmm(handlecublas, cublasSideMode.CUBLAS_SIDE_RIGHT, sizeOut2, many, device_psf, sizeOut2, device_sums, 1, device_psf, sizeOut2);
    }

    /**
     * Replaces the fields in the FFT buffer by their intensities convolved with the Gaussian
     * (real parts; circular convolution over the whole grid).
     */
    private void blur() {
        int p = size * size * many;
        JCusparse.cusparseDgthr(handlecusparse, p, device_fft, device_fullRe, device_idxFullRe, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        JCusparse.cusparseDgthr(handlecusparse, p, device_fft, device_fullIm, device_idxFullIm, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        MyVecDouble.mul(custream, p, device_fullRe, device_fullRe, device_fullRe);
        MyVecDouble.mul(custream, p, device_fullIm, device_fullIm, device_fullIm);
        MyVecDouble.add(custream, p, device_fullRe, device_fullRe, device_fullIm);
        JCuda.cudaMemsetAsync(device_fft, 0, 2L * p * Sizeof.DOUBLE, stream);
        JCusparse.cusparseDsctr(handlecusparse, p, device_fullRe, device_idxFullRe, device_fft, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        JCufft.cufftExecZ2Z(plan, device_fft, device_fft, JCufft.CUFFT_FORWARD);
        MyVecDouble.mul(custream, 2L * p, device_fft, device_fft, device_transfer);
        JCufft.cufftExecZ2Z(plan, device_fft, device_fft, JCufft.CUFFT_INVERSE);
    }

    /**
     * Device buffer of the PSF of slot 0 (sizeoutput^2 doubles), valid until the next compute.
     */
    public Pointer getPointerPSF() {
        return device_psf;
    }

    public Pointer getPointerPSF(int slot) {
        return device_psf.withByteOffset((long) slot * sizeOut2 * Sizeof.DOUBLE);
    }

    /**
     * The PSF of slot 0 on the host, [x][y].
     */
    public double[][] getPSF() {
        double[] v = new double[sizeOut2];
        JCuda.cudaStreamSynchronize(stream);
        JCuda.cudaMemcpy(Pointer.to(v), device_psf, (long) sizeOut2 * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
        double[][] res = new double[sizeoutput][sizeoutput];
        for (int u = 0; u < sizeoutput; u++) {
            System.arraycopy(v, u * sizeoutput, res[u], 0, sizeoutput);
        }
        return res;
    }

    public void free() {
        JCuda.cudaStreamSynchronize(stream);
        JCufft.cufftDestroy(plan);
        Pointer[] all = { device_basis, device_coef, device_phas, device_re, device_im, device_fft, device_idxRe, device_idxIm, device_idxOutRe,
                device_idxOutIm, device_outRe, device_outIm, device_psf, device_sums, device_ones, device_one, device_zero, device_transfer,
                device_idxFullRe, device_idxFullIm, device_fullRe, device_fullIm };
        for (Pointer p : all) {
            if (p != null) {
                JCuda.cudaFree(p);
            }
        }
    }
}
