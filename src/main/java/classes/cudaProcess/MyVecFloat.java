/*
 * Exposes element-wise float vector operations on GPU memory as static methods, all routed through
 * one shared kernel holder. init() builds a MyDefaultVecKernels from a type, a prefix and a suffix
 * string and stores it in a static field; shutdown() releases it and clears the field. Each
 * operation method forwards a kernel name, a stream, the element count and its operands to call(),
 * which checks that init() has run and hands everything to the holder. The element count is passed
 * twice: once as the one-dimensional work size and once as the first kernel argument, ahead of the
 * result pointer and the operands. So init() must come before any operation, and no operation may
 * follow shutdown() until init() runs again.
 */
package classes.cudaProcess;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.driver.CUstream;

public class MyVecFloat {
    /**
     * Shared by every operation method; it is null before init() and after shutdown(), and while
     * it is null call() refuses to launch anything.
     */
    private static MyVecKernels vecKernels = null;

    /**
     * Private so the class is used only through its static methods and is never instantiated.
     */
    private MyVecFloat() {
    }

    // Create the float vector kernels. Must be called before any vector operation.
    public static void init() {
        // Releases any holder left by an earlier init() before replacing it, so calling init()
        // twice does not drop the first set of kernels without shutting them down.
        shutdown();

        // These three strings are the only input to the MyDefaultVecKernels constructor; every
        // operation below uses the one holder built from them, together with its own kernel name.
        String kernelNamePrefix = "vec_";
        String kernelNameType = "float";
        String kernelNameSuffix = "f";

        vecKernels = new MyDefaultVecKernels(kernelNameType, kernelNamePrefix, kernelNameSuffix);
    }

    // Release the kernels, if they were created.
    public static void shutdown() {
        // The null check makes shutdown() harmless when nothing was created or when it is called
        // twice. Setting the field back to null afterwards makes later operations fail in call()
        // instead of reaching a holder that has already been shut down.
        if (vecKernels != null) {
            vecKernels.shutdown();
            vecKernels = null;
        }
    }


    /**
     * @param workSize single dimension work group size
     */

    private static void call(String name, CUstream idStream, long workSize, Object... arguments) {

        // Guards the required order: any operation invoked before init() or after shutdown()
        // throws here, before the holder is touched.
        if (vecKernels == null) {
            throw new CudaException("Kernels not initialized. Call init() first.");
        }
        // The order changes here: this method takes the stream before the work size, while the
        // holder takes the work size before the stream. The varargs pass through unchanged and
        // become the kernel's argument list.
        vecKernels.call(name, workSize, idStream, arguments);

    }

    // Set each element of vector to a value. result[i] = value
    public static void set(CUstream idStream, long n, Pointer result, float value) {
        // Example: set(s, 1000, r, 2.5f) becomes call("set", s, 1000, 1000, r, 2.5f), so the
        // holder receives work size 1000 and the arguments {1000L, r, 2.5f}. The count and the
        // float are boxed as Long and Float by the varargs.
        call("set", idStream, n, n, result, value);
    }

    /**
     * Two-vector form: the kernel receives n, result, x, y in that order, with both x and y passed
     * as device pointers.
     */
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

    /**
     * One-operand form: only x follows result, so the kernel's argument list is n, result, x.
     */
    public static void negate(CUstream idStream, long n, Pointer result, Pointer x) {
        call("negate", idStream, n, n, result, x);
    }

    /**
     * Vector-scalar form: the float y is passed by value after the pointer x, giving n, result, x,
     * y, with y boxed as a Float.
     */
    public static void addScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("addScalar", idStream, n, n, result, x, y);
    }

    public static void subScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("subScalar", idStream, n, n, result, x, y);
    }

    public static void mulScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("mulScalar", idStream, n, n, result, x, y);
    }

    public static void divScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("divScalar", idStream, n, n, result, x, y);
    }

    /**
     * Scalar-vector form, the reverse of addScalar: the float x comes before the pointer y, so the
     * kernel sees n, result, x, y with x as the scalar. scalarSub and scalarDiv keep this order,
     * and it decides the operand order for the non-commutative operations.
     */
    public static void scalarAdd(CUstream idStream, long n, Pointer result, float x, Pointer y) {
        call("scalarAdd", idStream, n, n, result, x, y);
    }

    public static void scalarSub(CUstream idStream, long n, Pointer result, float x, Pointer y) {
        call("scalarSub", idStream, n, n, result, x, y);
    }

    public static void scalarMul(CUstream idStream, long n, Pointer result, float x, Pointer y) {
        call("scalarMul", idStream, n, n, result, x, y);
    }

    public static void scalarDiv(CUstream idStream, long n, Pointer result, float x, Pointer y) {
        call("scalarDiv", idStream, n, n, result, x, y);
    }

    // Element-wise comparisons of two vectors
    public static void lt(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        // The six two-vector comparisons share add's argument layout, n, result, x, y, and differ
        // only in the kernel name passed.
        call("lt", idStream, n, n, result, x, y);
    }

    public static void lte(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("lte", idStream, n, n, result, x, y);
    }

    public static void eq(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("eq", idStream, n, n, result, x, y);
    }

    public static void gte(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("gte", idStream, n, n, result, x, y);
    }

    public static void gt(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("gt", idStream, n, n, result, x, y);
    }

    public static void ne(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("ne", idStream, n, n, result, x, y);
    }

    /**
     * The scalar comparisons use addScalar's layout: the pointer x, then the float y.
     */
    public static void ltScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("ltScalar", idStream, n, n, result, x, y);
    }

    public static void lteScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("lteScalar", idStream, n, n, result, x, y);
    }

    public static void eqScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("eqScalar", idStream, n, n, result, x, y);
    }

    public static void gteScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("gteScalar", idStream, n, n, result, x, y);
    }

    public static void gtScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("gtScalar", idStream, n, n, result, x, y);
    }

    public static void neScalar(CUstream idStream, long n, Pointer result, Pointer x, float y) {
        call("neScalar", idStream, n, n, result, x, y);
    }

    /**
     * From here through y1, every method is a one-operand function with negate's layout, n,
     * result, x. Only the kernel name differs, so another such function follows this same pattern
     * with a new name.
     */
    public static void acos(CUstream idStream, long n, Pointer result, Pointer x) {
        call("acos", idStream, n, n, result, x);
    }

    public static void acosh(CUstream idStream, long n, Pointer result, Pointer x) {
        call("acosh", idStream, n, n, result, x);
    }

    public static void asin(CUstream idStream, long n, Pointer result, Pointer x) {
        call("asin", idStream, n, n, result, x);
    }

    public static void asinh(CUstream idStream, long n, Pointer result, Pointer x) {
        call("asinh", idStream, n, n, result, x);
    }

    public static void atan(CUstream idStream, long n, Pointer result, Pointer x) {
        call("atan", idStream, n, n, result, x);
    }

    public static void atanh(CUstream idStream, long n, Pointer result, Pointer x) {
        call("atanh", idStream, n, n, result, x);
    }

    public static void cbrt(CUstream idStream, long n, Pointer result, Pointer x) {
        call("cbrt", idStream, n, n, result, x);
    }

    public static void ceil(CUstream idStream, long n, Pointer result, Pointer x) {
        call("ceil", idStream, n, n, result, x);
    }

    public static void cos(CUstream idStream, long n, Pointer result, Pointer x) {
        call("cos", idStream, n, n, result, x);
    }

    public static void cosh(CUstream idStream, long n, Pointer result, Pointer x) {
        call("cosh", idStream, n, n, result, x);
    }

    public static void cospi(CUstream idStream, long n, Pointer result, Pointer x) {
        call("cospi", idStream, n, n, result, x);
    }

    public static void erfc(CUstream idStream, long n, Pointer result, Pointer x) {
        call("erfc", idStream, n, n, result, x);
    }

    public static void erfcinv(CUstream idStream, long n, Pointer result, Pointer x) {
        call("erfcinv", idStream, n, n, result, x);
    }

    public static void erfcx(CUstream idStream, long n, Pointer result, Pointer x) {
        call("erfcx", idStream, n, n, result, x);
    }

    public static void erf(CUstream idStream, long n, Pointer result, Pointer x) {
        call("erf", idStream, n, n, result, x);
    }

    public static void erfinv(CUstream idStream, long n, Pointer result, Pointer x) {
        call("erfinv", idStream, n, n, result, x);
    }

    public static void exp10(CUstream idStream, long n, Pointer result, Pointer x) {
        call("exp10", idStream, n, n, result, x);
    }

    public static void exp2(CUstream idStream, long n, Pointer result, Pointer x) {
        call("exp2", idStream, n, n, result, x);
    }

    public static void exp(CUstream idStream, long n, Pointer result, Pointer x) {
        call("exp", idStream, n, n, result, x);
    }

    public static void expm1(CUstream idStream, long n, Pointer result, Pointer x) {
        call("expm1", idStream, n, n, result, x);
    }

    public static void fabs(CUstream idStream, long n, Pointer result, Pointer x) {
        call("fabs", idStream, n, n, result, x);
    }

    public static void floor(CUstream idStream, long n, Pointer result, Pointer x) {
        call("floor", idStream, n, n, result, x);
    }

    public static void j0(CUstream idStream, long n, Pointer result, Pointer x) {
        call("j0", idStream, n, n, result, x);
    }

    public static void j1(CUstream idStream, long n, Pointer result, Pointer x) {
        call("j1", idStream, n, n, result, x);
    }

    public static void lgamma(CUstream idStream, long n, Pointer result, Pointer x) {
        call("lgamma", idStream, n, n, result, x);
    }

    public static void log10(CUstream idStream, long n, Pointer result, Pointer x) {
        call("log10", idStream, n, n, result, x);
    }

    public static void log1p(CUstream idStream, long n, Pointer result, Pointer x) {
        call("log1p", idStream, n, n, result, x);
    }

    public static void log2(CUstream idStream, long n, Pointer result, Pointer x) {
        call("log2", idStream, n, n, result, x);
    }

    public static void logb(CUstream idStream, long n, Pointer result, Pointer x) {
        call("logb", idStream, n, n, result, x);
    }

    public static void log(CUstream idStream, long n, Pointer result, Pointer x) {
        call("log", idStream, n, n, result, x);
    }

    public static void normcdf(CUstream idStream, long n, Pointer result, Pointer x) {
        call("normcdf", idStream, n, n, result, x);
    }

    public static void normcdfinv(CUstream idStream, long n, Pointer result, Pointer x) {
        call("normcdfinv", idStream, n, n, result, x);
    }

    public static void rcbrt(CUstream idStream, long n, Pointer result, Pointer x) {
        call("rcbrt", idStream, n, n, result, x);
    }

    public static void rint(CUstream idStream, long n, Pointer result, Pointer x) {
        call("rint", idStream, n, n, result, x);
    }

    public static void round(CUstream idStream, long n, Pointer result, Pointer x) {
        call("round", idStream, n, n, result, x);
    }

    public static void rsqrt(CUstream idStream, long n, Pointer result, Pointer x) {
        call("rsqrt", idStream, n, n, result, x);
    }

    public static void sin(CUstream idStream, long n, Pointer result, Pointer x) {
        call("sin", idStream, n, n, result, x);
    }

    public static void sinh(CUstream idStream, long n, Pointer result, Pointer x) {
        call("sinh", idStream, n, n, result, x);
    }

    public static void sinpi(CUstream idStream, long n, Pointer result, Pointer x) {
        call("sinpi", idStream, n, n, result, x);
    }

    public static void sqrt(CUstream idStream, long n, Pointer result, Pointer x) {
        call("sqrt", idStream, n, n, result, x);
    }

    public static void tan(CUstream idStream, long n, Pointer result, Pointer x) {
        call("tan", idStream, n, n, result, x);
    }

    public static void tanh(CUstream idStream, long n, Pointer result, Pointer x) {
        call("tanh", idStream, n, n, result, x);
    }

    public static void tgamma(CUstream idStream, long n, Pointer result, Pointer x) {
        call("tgamma", idStream, n, n, result, x);
    }

    public static void trunc(CUstream idStream, long n, Pointer result, Pointer x) {
        call("trunc", idStream, n, n, result, x);
    }

    public static void y0(CUstream idStream, long n, Pointer result, Pointer x) {
        call("y0", idStream, n, n, result, x);
    }

    public static void y1(CUstream idStream, long n, Pointer result, Pointer x) {
        call("y1", idStream, n, n, result, x);
    }

    /**
     * From here to the end of the class, the methods take two vector operands again and use add's
     * layout, n, result, x, y.
     */
    public static void copysign(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("copysign", idStream, n, n, result, x, y);
    }

    public static void fdim(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("fdim", idStream, n, n, result, x, y);
    }

    public static void fdivide(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("fdivide", idStream, n, n, result, x, y);
    }

    public static void fmax(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("fmax", idStream, n, n, result, x, y);
    }

    public static void fmin(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("fmin", idStream, n, n, result, x, y);
    }

    public static void fmod(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("fmod", idStream, n, n, result, x, y);
    }

    public static void hypot(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("hypot", idStream, n, n, result, x, y);
    }

    public static void nextafter(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("nextafter", idStream, n, n, result, x, y);
    }

    public static void pow(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("pow", idStream, n, n, result, x, y);
    }

    public static void remainder(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("remainder", idStream, n, n, result, x, y);
    }

    /**
     * Uses the same two-pointer layout as the operations above it.
     */
    public static void testkernel(CUstream idStream, long n, Pointer result, Pointer x, Pointer y) {
        call("testkernel", idStream, n, n, result, x, y);
    }




}
