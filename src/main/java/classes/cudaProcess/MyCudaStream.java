package classes.cudaProcess;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasPointerMode;
import jcuda.jcusparse.JCusparse;
import jcuda.jcusparse.cusparseHandle;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaError;
import jcuda.runtime.cudaMemcpyKind;
import jcuda.runtime.cudaStream_t;

/**
 * The CUDA streams of a GPU session with one cuBLAS and one cuSPARSE handle bound to each, and
 * the vector kernels. init(n) starts a session on device 0 (runtime primary context), destroy()
 * ends it. The cuBLAS handles are in device pointer mode: scalars (alpha, beta, results) live in
 * device memory.
 */
public class MyCudaStream {

    private static cudaStream_t[] streams = null;
    private static CUstream[] custreams;
    private static cublasHandle[] cublas;
    private static cusparseHandle[] cusparse;

    private MyCudaStream() {
    }

    /**
     * Creates n streams with their library handles and loads the vector kernels. A session still
     * open is destroyed first.
     */
    public static void init(int n) {
        destroy();
        check(JCuda.cudaSetDevice(0), "cudaSetDevice");
        streams = new cudaStream_t[n];
        custreams = new CUstream[n];
        cublas = new cublasHandle[n];
        cusparse = new cusparseHandle[n];
        for (int i = 0; i < n; i++) {
            streams[i] = new cudaStream_t();
            check(JCuda.cudaStreamCreate(streams[i]), "cudaStreamCreate");
            // the same native stream seen through the driver API, for kernel launches
            custreams[i] = new CUstream(streams[i]);

            cublas[i] = new cublasHandle();
            JCublas2.cublasCreate(cublas[i]);
            JCublas2.cublasSetStream(cublas[i], streams[i]);
            JCublas2.cublasSetPointerMode(cublas[i], cublasPointerMode.CUBLAS_POINTER_MODE_DEVICE);

            cusparse[i] = new cusparseHandle();
            JCusparse.cusparseCreate(cusparse[i]);
            JCusparse.cusparseSetStream(cusparse[i], streams[i]);
        }
        MyVecDouble.init();
    }

    /**
     * Waits for the streams, then releases the vector kernels, handles and streams.
     */
    public static void destroy() {
        if (streams == null) {
            return;
        }
        for (int i = 0; i < streams.length; i++) {
            JCuda.cudaStreamSynchronize(streams[i]);
        }
        MyVecDouble.shutdown();
        for (int i = 0; i < streams.length; i++) {
            JCusparse.cusparseDestroy(cusparse[i]);
            JCublas2.cublasDestroy(cublas[i]);
            JCuda.cudaStreamDestroy(streams[i]);
        }
        streams = null;
        custreams = null;
        cublas = null;
        cusparse = null;
    }

    public static CUstream getCUstream(int id) {
        return custreams[id];
    }

    public static cudaStream_t getCudaStream_t(int id) {
        return streams[id];
    }

    public static cusparseHandle getHandleCuSparse(int id) {
        return cusparse[id];
    }

    public static cublasHandle getHandleCublas(int id) {
        return cublas[id];
    }

    private static void check(int result, String what) {
        if (result != cudaError.cudaSuccess) {
            throw new CudaException(what + ": " + cudaError.stringFor(result));
        }
    }

    /**
     * A device buffer of n doubles; shared by the classes of this package.
     */
    static Pointer mallocDouble(long n) {
        Pointer p = new Pointer();
        check(JCuda.cudaMalloc(p, Math.max(1, n) * Sizeof.DOUBLE), "cudaMalloc of " + n + " doubles");
        return p;
    }

    /**
     * A device copy of host values; shared by the classes of this package.
     */
    static Pointer toDevice(double[] host) {
        Pointer p = mallocDouble(host.length);
        JCuda.cudaMemcpy(p, Pointer.to(host), (long) host.length * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
        return p;
    }

    static Pointer toDevice(int[] host) {
        Pointer p = new Pointer();
        JCuda.cudaMalloc(p, Math.max(1, (long) host.length * Sizeof.INT));
        JCuda.cudaMemcpy(p, Pointer.to(host), (long) host.length * Sizeof.INT, cudaMemcpyKind.cudaMemcpyHostToDevice);
        return p;
    }
}
