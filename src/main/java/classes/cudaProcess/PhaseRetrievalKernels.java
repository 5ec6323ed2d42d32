package classes.cudaProcess;

import jcuda.Pointer;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;

public class PhaseRetrievalKernels {
	CUfunction function;
	CUmodule module;
	
	/**
	 * Creates a context on device 0 and loads the module; every instance creates its own context.
	 */
	PhaseRetrievalKernels() {
		JCudaDriver.cuInit(0);
		CUcontext pctx = new CUcontext();
		CUdevice dev = new CUdevice();
		JCudaDriver.cuDeviceGet(dev, 0);
		JCudaDriver.cuCtxCreate(pctx, 0,dev);
		
		// Load the GPU kernels into a module
        module = new CUmodule();
        // A relative path, resolved against the process working directory.
        JCudaDriver.cuModuleLoad(module, "kernels/JCudaPhaseRetrieval_kernels.ptx");
        
        // Function handle, resolved when a kernel is used
        function = new CUfunction();
	}
	
	/**
	 * Only looks up "reduce" and fills a parameter array; nothing is launched here.
	 */
	void  reduce(Pointer devIn, Pointer  devOut, int size) {
		
	
		JCudaDriver.cuModuleGetFunction(function, module, "reduce");
		
		//Set up the kernel parameters
		Pointer[] kernelParameters = new Pointer[2];
		kernelParameters[0] = Pointer.to(devIn);
		kernelParameters[1] = Pointer.to(devOut);
	}
}
