package classes.cudaProcess;

import jcuda.driver.CUstream;

/**
 * Launches named kernels; implementations own the loaded modules and release them in shutdown().
 */
interface MyVecKernels
{
    // Call the kernel specified by name
    void call(String name, long size, CUstream stream, Object... arguments);

    // Call the kernel specified by name
    void callSingle(String name, long size, CUstream stream, Object... arguments);

    // Call the kernel specified by name on a 2D grid
    void call2DGrid(String name, long globalWorkSizeX, CUstream stream, Object... arguments);

    // Call the kernel specified by name using shared memory
    void callWithSharedMemory(String name, long globalWorkSizeX, CUstream stream, Object... arguments);

    /**
     * Releases the kernels this instance holds.
     */
    void shutdown();
}
