package classes.cudaProcess;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.driver.CUstream;

/**
 * Static facade over one shared MyVecKernels instance for double vectors, the double twin of
 * MyVecFloat. MyCudaStream.init() creates the kernels and MyCudaStream.destroy() releases them.
 * Pointers may be slices (withByteOffset) and the result may alias an operand.
 */
public class MyVecDouble {

    private static MyVecKernels vecKernels = null;

    private MyVecDouble() {
    }

    // Create the double vector kernels. Must be called before any vector operation.
    public static void init() {
        shutdown();
        vecKernels = new MyDefaultVecKernels("double", "vec_", "");
    }

    // Release the kernels, if they were created.
    public static void shutdown() {
        if (vecKernels != null) {
            vecKernels.shutdown();
            vecKernels = null;
        }
    }

    private static void call(String name, CUstream idStream, long workSize, Object... arguments) {
        if (vecKernels == null) {
            throw new CudaException("Kernels not initialized. Call init() first.");
        }
        vecKernels.call(name, workSize, idStream, arguments);
    }

    // Set each element of vector to a value. result[i] = value
    public static void set(CUstream idStream, long n, Pointer result, double value) {
        call("set", idStream, n, n, result, value);
    }

    public static void add(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("add", idStream, n, n, result, x, y);
    }

    public static void sub(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("sub", idStream, n, n, result, x, y);
    }

    public static void mul(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("mul", idStream, n, n, result, x, y);
    }

    public static void div(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("div", idStream, n, n, result, x, y);
    }

    public static void pow(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("pow", idStream, n, n, result, x, y);
    }

    public static void addScalar(CUstream idStream, long n, Pointer result, Pointer x, double y) {
        call("addScalar", idStream, n, n, result, x, y);
    }

    public static void mulScalar(CUstream idStream, long n, Pointer result, Pointer x, double y) {
        call("mulScalar", idStream, n, n, result, x, y);
    }

    public static void divScalar(CUstream idStream, long n, Pointer result, Pointer x, double y) {
        call("divScalar", idStream, n, n, result, x, y);
    }

    // result[i] = x / y[i]
    public static void scalarDiv(CUstream idStream, long n, Pointer result, double x, Pointer y) {
        call("scalarDiv", idStream, n, n, result, x, y);
    }

    public static void sqrt(CUstream idStream, long n, Pointer result, Pointer x) {
        call("sqrt", idStream, n, n, result, x);
    }

    public static void exp(CUstream idStream, long n, Pointer result, Pointer x) {
        call("exp", idStream, n, n, result, x);
    }

    public static void fabs(CUstream idStream, long n, Pointer result, Pointer x) {
        call("fabs", idStream, n, n, result, x);
    }

    public static void cos(CUstream idStream, long n, Pointer result, Pointer x) {
        call("cos", idStream, n, n, result, x);
    }

    public static void sin(CUstream idStream, long n, Pointer result, Pointer x) {
        call("sin", idStream, n, n, result, x);
    }

    /**
     * Poisson negative log-likelihood per element, without the log(data!) term: result = model -
     * data * log(model).
     */
    public static void computePoissonLikelihood(CUstream idStream, long n, Pointer result, Pointer data, Pointer model) {
        call("computePoissonLikelihood", idStream, n, n, result, data, model);
    }
}
