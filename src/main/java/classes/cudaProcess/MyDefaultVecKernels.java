package classes.cudaProcess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.CUresult;
import jcuda.driver.CUstream;
import jcuda.driver.JCudaDriver;
import jcuda.nvrtc.JNvrtc;
import jcuda.nvrtc.nvrtcProgram;
import jcuda.nvrtc.nvrtcResult;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaError;

/**
 * Vector kernels of one element type, launched by name on a driver-API stream. The CUDA C source
 * is the resource MyVecKernels.cu (float and double kernels together); it is compiled to PTX with
 * NVRTC the first time a GPU session needs it, and loaded into the runtime's primary context of
 * device 0, where the runtime API allocates the buffers the kernels work on.
 * Kernel names are prefix + name + suffix, e.g. "vec_" + "add" + "f" for float.
 */
class MyDefaultVecKernels implements MyVecKernels {

    /** Source of every vector kernel, next to this class in the jar */
    static final String SOURCE = "MyVecKernels.cu";

    /** Threads per block */
    private static final int BLOCK_SIZE = 256;

    /** PTX compiled once per JVM and shared by both element types */
    private static String ptx = null;

    private final String prefix;
    private final String suffix;
    /** Bytes of one element, for the shared-memory launches */
    private final int elementSize;

    private CUdevice device;
    private CUcontext context;
    private CUmodule module;
    private final Map<String, CUfunction> functions = new HashMap<String, CUfunction>();

    MyDefaultVecKernels(String type, String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
        if (type.equals("float")) {
            elementSize = Sizeof.FLOAT;
        } else if (type.equals("double")) {
            elementSize = Sizeof.DOUBLE;
        } else {
            throw new IllegalArgumentException("vector kernels exist for float and double, not " + type);
        }

        // the runtime creates (or reuses) its primary context on device 0; the kernels run there
        int runtimeResult = JCuda.cudaFree(new Pointer());
        if (runtimeResult != cudaError.cudaSuccess) {
            throw new CudaException("CUDA runtime set-up: " + cudaError.stringFor(runtimeResult));
        }
        JCudaDriver.cuInit(0);
        device = new CUdevice();
        check(JCudaDriver.cuDeviceGet(device, 0), "cuDeviceGet");
        context = new CUcontext();
        check(JCudaDriver.cuDevicePrimaryCtxRetain(context, device), "cuDevicePrimaryCtxRetain");
        check(JCudaDriver.cuCtxSetCurrent(context), "cuCtxSetCurrent");

        module = new CUmodule();
        check(JCudaDriver.cuModuleLoadData(module, getPTX()), "cuModuleLoadData");
    }

    /**
     * Compiles the kernel source with NVRTC; the PTX targets NVRTC's default virtual
     * architecture, which the driver compiles further for the GPU present.
     */
    private static synchronized String getPTX() {
        if (ptx == null) {
            String source = readSource();
            nvrtcProgram program = new nvrtcProgram();
            checkNvrtc(JNvrtc.nvrtcCreateProgram(program, source, SOURCE, 0, null, null), "nvrtcCreateProgram");
            int result = JNvrtc.nvrtcCompileProgram(program, 0, null);
            if (result != nvrtcResult.NVRTC_SUCCESS) {
                String[] log = new String[1];
                JNvrtc.nvrtcGetProgramLog(program, log);
                JNvrtc.nvrtcDestroyProgram(program);
                throw new CudaException("compilation of " + SOURCE + " failed: " + nvrtcResult.stringFor(result) + "\n" + log[0]);
            }
            String[] out = new String[1];
            checkNvrtc(JNvrtc.nvrtcGetPTX(program, out), "nvrtcGetPTX");
            JNvrtc.nvrtcDestroyProgram(program);
            ptx = out[0];
        }
        return ptx;
    }

    /**
     * The CUDA C source of the vector kernels, read from the class path.
     */
    static String readSource() {
        InputStream in = MyDefaultVecKernels.class.getResourceAsStream(SOURCE);
        if (in == null) {
            throw new CudaException("resource " + SOURCE + " not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CudaException("cannot read " + SOURCE + ": " + e);
        }
    }

    private CUfunction function(String name) {
        String fullName = prefix + name + suffix;
        synchronized (functions) {
            CUfunction f = functions.get(fullName);
            if (f == null) {
                f = new CUfunction();
                check(JCudaDriver.cuModuleGetFunction(f, module, fullName), "cuModuleGetFunction " + fullName);
                functions.put(fullName, f);
            }
            return f;
        }
    }

    /**
     * Kernel parameters from the Java arguments: device pointers, and long, int, float or double
     * values.
     */
    static Pointer parameters(Object... arguments) {
        Pointer[] p = new Pointer[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            Object a = arguments[i];
            if (a instanceof Pointer) {
                p[i] = Pointer.to((Pointer) a);
            } else if (a instanceof Long) {
                p[i] = Pointer.to(new long[] { (Long) a });
            } else if (a instanceof Integer) {
                p[i] = Pointer.to(new int[] { (Integer) a });
            } else if (a instanceof Float) {
                p[i] = Pointer.to(new float[] { (Float) a });
            } else if (a instanceof Double) {
                p[i] = Pointer.to(new double[] { (Double) a });
            } else {
                throw new IllegalArgumentException("kernel argument " + i + " of unsupported type " + (a == null ? "null" : a.getClass().getName()));
            }
        }
        return Pointer.to(p);
    }

    private void launch(String name, int gridX, int gridY, int blockX, int sharedMemory, CUstream stream, Object... arguments) {
        // driver calls need the context current on the calling thread (worker threads included)
        JCudaDriver.cuCtxSetCurrent(context);
        check(JCudaDriver.cuLaunchKernel(function(name), gridX, gridY, 1, blockX, 1, 1, sharedMemory, stream, parameters(arguments), null),
                "launch of " + prefix + name + suffix);
    }

    private static int blocks(long size) {
        return (int) Math.max(1, (size + BLOCK_SIZE - 1) / BLOCK_SIZE);
    }

    @Override
    public void call(String name, long size, CUstream stream, Object... arguments) {
        launch(name, blocks(size), 1, BLOCK_SIZE, 0, stream, arguments);
    }

    @Override
    public void callSingle(String name, long size, CUstream stream, Object... arguments) {
        launch(name, 1, 1, 1, 0, stream, arguments);
    }

    @Override
    public void call2DGrid(String name, long globalWorkSizeX, CUstream stream, Object... arguments) {
        int b = blocks(globalWorkSizeX);
        int gridX = Math.min(b, 65535);
        int gridY = (b + gridX - 1) / gridX;
        launch(name, gridX, gridY, BLOCK_SIZE, 0, stream, arguments);
    }

    @Override
    public void callWithSharedMemory(String name, long globalWorkSizeX, CUstream stream, Object... arguments) {
        launch(name, blocks(globalWorkSizeX), 1, BLOCK_SIZE, BLOCK_SIZE * elementSize, stream, arguments);
    }

    @Override
    public void shutdown() {
        if (module != null) {
            JCudaDriver.cuCtxSetCurrent(context);
            JCudaDriver.cuModuleUnload(module);
            module = null;
            functions.clear();
            JCudaDriver.cuDevicePrimaryCtxRelease(device);
        }
    }

    private static void check(int result, String what) {
        if (result != 0) {
            throw new CudaException(what + ": " + CUresult.stringFor(result));
        }
    }

    private static void checkNvrtc(int result, String what) {
        if (result != nvrtcResult.NVRTC_SUCCESS) {
            throw new CudaException(what + ": " + nvrtcResult.stringFor(result));
        }
    }
}
