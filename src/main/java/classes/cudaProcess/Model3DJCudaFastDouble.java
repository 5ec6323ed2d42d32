package classes.cudaProcess;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasOperation;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;
import jcuda.runtime.cudaStream_t;

/**
 * Model of a stack on the GPU, model[s] = A[s] * PSF[s] + B, and its misfit to the stack:
 * Poisson negative log-likelihood (method 0, without the log(data!) term) or sum of squared
 * differences (method 1). The slices are sizeoutput x sizeoutput, as the PSFs of a DataPhase of
 * the same parameters.
 */
public class Model3DJCudaFastDouble {

    int nbSlice, width, height, sizeSlice;
    /** Photon number of each slice */
    double[] A;
    double[] res = new double[1];

    CUstream custream;
    cudaStream_t stream;
    cublasHandle handlecublas;

    Pointer device_data, device_psf, device_model, device_tmp, device_ones, device_one, device_zero, device_res;

    public Model3DJCudaFastDouble(PhaseRetrievalParametersDouble param, double[][][] stack) {
        nbSlice = stack.length;
        width = stack[0].length;
        height = stack[0][0].length;
        sizeSlice = width * height;
        A = new double[nbSlice];
        java.util.Arrays.fill(A, param.A);

        custream = MyCudaStream.getCUstream(param.stream);
        stream = MyCudaStream.getCudaStream_t(param.stream);
        handlecublas = MyCudaStream.getHandleCublas(param.stream);

        long total = (long) nbSlice * sizeSlice;
        double[] data = new double[(int) total];
        double[] ones = new double[(int) total];
        for (int s = 0; s < nbSlice; s++) {
            for (int i = 0; i < width; i++) {
                System.arraycopy(stack[s][i], 0, data, s * sizeSlice + i * height, height);
            }
        }
        java.util.Arrays.fill(ones, 1.0);
        device_data = MyCudaStream.toDevice(data);
        device_ones = MyCudaStream.toDevice(ones);
        device_psf = MyCudaStream.mallocDouble(total);
        device_model = MyCudaStream.mallocDouble(total);
        device_tmp = MyCudaStream.mallocDouble(total);
        device_one = MyCudaStream.toDevice(new double[] { 1 });
        device_zero = MyCudaStream.toDevice(new double[] { 0 });
        device_res = MyCudaStream.mallocDouble(1);
    }

    private Pointer slice(Pointer p, int s) {
        return p.withByteOffset((long) s * sizeSlice * Sizeof.DOUBLE);
    }

    /**
     * Copies a device PSF (sizeoutput^2 doubles) as the PSF of one slice.
     */
    public void setPSF(Pointer devicePSF, int slice) {
        JCuda.cudaMemcpyAsync(slice(device_psf, slice), devicePSF, (long) sizeSlice * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToDevice, stream);
    }

    /**
     * Photon numbers of the slices.
     */
    public void setAmplitude(double[] A) {
        this.A = A.clone();
    }

    /**
     * Every slice with its amplitude and background B.
     */
    public void computeModel(double B) {
        for (int s = 0; s < nbSlice; s++) {
            MyVecDouble.mulScalar(custream, sizeSlice, slice(device_model, s), slice(device_psf, s), A[s]);
        }
        MyVecDouble.addScalar(custream, (long) nbSlice * sizeSlice, device_model, device_model, B);
    }

    /**
     * One slice with amplitude A and background B.
     */
    public void computeModel(double A, int slice, double B) {
        MyVecDouble.mulScalar(custream, sizeSlice, slice(device_model, slice), slice(device_psf, slice), A);
        MyVecDouble.addScalar(custream, sizeSlice, slice(device_model, slice), slice(device_model, slice), B);
    }

    /**
     * Misfit of the whole stack: 0 Poisson, 1 Gaussian (squared differences).
     */
    public double getLikelihood(int method) {
        return likelihood(method, device_data, device_model, device_tmp, nbSlice * sizeSlice);
    }

    /**
     * Misfit of one slice.
     */
    public double getLikelihood(int method, int slice) {
        return likelihood(method, slice(device_data, slice), slice(device_model, slice), slice(device_tmp, slice), sizeSlice);
    }

    private double likelihood(int method, Pointer data, Pointer model, Pointer tmp, int n) {
        if (method == 1) {
            MyVecDouble.sub(custream, n, tmp, model, data);
            MyVecDouble.mul(custream, n, tmp, tmp, tmp);
        } else {
            MyVecDouble.computePoissonLikelihood(custream, n, tmp, data, model);
        }
        // sum: (n x 1 matrix)^T times ones
        JCublas2.cublasDgemv(handlecublas, cublasOperation.CUBLAS_OP_T, n, 1, device_one, tmp, n, device_ones, 1, device_zero, device_res, 1);
        JCuda.cudaMemcpyAsync(Pointer.to(res), device_res, Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost, stream);
        JCuda.cudaStreamSynchronize(stream);
        return res[0];
    }

    /**
     * The model on the host, [slice][x][y].
     */
    public double[][][] getModel() {
        double[] v = new double[nbSlice * sizeSlice];
        JCuda.cudaStreamSynchronize(stream);
        JCuda.cudaMemcpy(Pointer.to(v), device_model, (long) v.length * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
        double[][][] m = new double[nbSlice][width][height];
        for (int s = 0; s < nbSlice; s++) {
            for (int i = 0; i < width; i++) {
                System.arraycopy(v, s * sizeSlice + i * height, m[s][i], 0, height);
            }
        }
        return m;
    }

    public void free() {
        JCuda.cudaStreamSynchronize(stream);
        Pointer[] all = { device_data, device_psf, device_model, device_tmp, device_ones, device_one, device_zero, device_res };
        for (Pointer p : all) {
            JCuda.cudaFree(p);
        }
    }
}
