package classes.cudaProcess;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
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
 * Gaussian filter of size x size images on the GPU: multiplication of the spectrum by the
 * Gaussian's transfer function exp(-2 pi^2 sigma^2 f^2) (sigma in pixels, unit-sum kernel,
 * periodic borders).
 */
public class GaussianKernel {

    int size, size2;
    double[] host;
    CUstream custream;
    cudaStream_t stream;
    cusparseHandle handlecusparse;
    cufftHandle plan;
    Pointer device_image, device_fft, device_transfer, device_idxEven;

    public GaussianKernel(int size, double sigma, int stream) {
        this.size = size;
        size2 = size * size;
        host = new double[size2];
        custream = MyCudaStream.getCUstream(stream);
        this.stream = MyCudaStream.getCudaStream_t(stream);
        handlecusparse = MyCudaStream.getHandleCuSparse(stream);

        int[] even = new int[size2];
        for (int k = 0; k < size2; k++) {
            even[k] = 2 * k;
        }
        device_image = MyCudaStream.mallocDouble(size2);
        device_fft = MyCudaStream.mallocDouble(2L * size2);
        // divided by size^2: cuFFT's forward and inverse transforms are not normalised
        device_transfer = MyCudaStream.toDevice(transfer(size, sigma, size2));
        device_idxEven = MyCudaStream.toDevice(even);

        plan = new cufftHandle();
        JCufft.cufftPlan2d(plan, size, size, cufftType.CUFFT_Z2Z);
        JCufft.cufftSetStream(plan, this.stream);
    }

    /**
     * The transfer function exp(-2 pi^2 sigma^2 f^2) / divisor of a size x size grid, f in cycles
     * per pixel, FFT order, interleaved (each value as real and imaginary part) so that it
     * multiplies a complex spectrum element-wise.
     */
    static double[] transfer(int size, double sigma, double divisor) {
        double[] g = new double[2 * size * size];
        for (int i = 0; i < size; i++) {
            double fu = (i < (size + 1) / 2 ? i : i - size) / (double) size;
            for (int ii = 0; ii < size; ii++) {
                double fv = (ii < (size + 1) / 2 ? ii : ii - size) / (double) size;
                double t = Math.exp(-2 * Math.PI * Math.PI * sigma * sigma * (fu * fu + fv * fv)) / divisor;
                g[2 * (i * size + ii)] = t;
                g[2 * (i * size + ii) + 1] = t;
            }
        }
        return g;
    }

    /**
     * The image to filter, [x][y], size x size.
     */
    public void setImage(double[][] image) {
        for (int i = 0; i < size; i++) {
            System.arraycopy(image[i], 0, host, i * size, size);
        }
        JCuda.cudaMemcpyAsync(device_image, Pointer.to(host), (long) size2 * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice, stream);
        JCuda.cudaMemsetAsync(device_fft, 0, 2L * size2 * Sizeof.DOUBLE, stream);
        JCusparse.cusparseDsctr(handlecusparse, size2, device_image, device_idxEven, device_fft, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
    }

    public void filter() {
        JCufft.cufftExecZ2Z(plan, device_fft, device_fft, JCufft.CUFFT_FORWARD);
        MyVecDouble.mul(custream, 2L * size2, device_fft, device_fft, device_transfer);
        JCufft.cufftExecZ2Z(plan, device_fft, device_fft, JCufft.CUFFT_INVERSE);
    }

    /**
     * Writes the filtered image into out ([x][y], size x size).
     */
    public void getImage(double[][] out) {
        JCusparse.cusparseDgthr(handlecusparse, size2, device_fft, device_image, device_idxEven, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        JCuda.cudaMemcpyAsync(Pointer.to(host), device_image, (long) size2 * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost, stream);
        JCuda.cudaStreamSynchronize(stream);
        for (int i = 0; i < size; i++) {
            System.arraycopy(host, i * size, out[i], 0, size);
        }
    }

    public void free() {
        JCuda.cudaStreamSynchronize(stream);
        JCufft.cufftDestroy(plan);
        JCuda.cudaFree(device_image);
        JCuda.cudaFree(device_fft);
        JCuda.cudaFree(device_transfer);
        JCuda.cudaFree(device_idxEven);
    }
}
