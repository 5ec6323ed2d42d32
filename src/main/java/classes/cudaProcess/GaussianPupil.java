package classes.cudaProcess;

import classes.ImageShow;

import ij.IJ;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcublas.cublasOperation;
import jcuda.jcusparse.cusparseHandle;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

/**
 * Model of focus error based on a 2D Gaussian pupil
 * 
 *
 */
public class GaussianPupil {
	/**
	 * error result after a call to a cuda kernel
	 */
	int cudaResult;


	/** 
	 * method to create a 2D gaussian pupil
	 *
	 */
	private void gp() {	
		handlecublas=MyCudaStream.getHandleCublas(param.stream);
		handlecusparse=MyCudaStream.getHandleCuSparse(param.stream);
		custream=MyCudaStream.getCUstream(param.stream);

		device_gaussian=new Pointer();
		// A failed allocation logs and returns. Every pointer field assigned after that point
		// stays null.
		int cudaResult= JCuda.cudaMalloc(device_gaussian, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian kernel");
			return;
		}

		device_tmp=new Pointer();
		cudaResult= JCuda.cudaMalloc(device_tmp, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian kernel");
			return;
		}
		
		device_tmp1=new Pointer();
		cudaResult= JCuda.cudaMalloc(device_tmp1, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian kernel");
			return;
		}
		
		device_pupiltmp=new Pointer();
		cudaResult= JCuda.cudaMalloc(device_pupiltmp, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian kernel");
			return;
		}

		double[] xPosit=new double[sizeDisk];
		double[] yPosit=new double[sizeDisk];
		// All-ones vector used by the gemv in getLikelihood to sum a device vector.
		double[] ones=new double[sizeDisk];

		for(int i=0;i<sizeDisk;i++) {
			// Positions are relative to the Fourier centre, so sqrt(x²+y²) below is the distance
			// from that centre.
			xPosit[i]=param.disk2D[i][0]-param.centerFourierImage;
			yPosit[i]=param.disk2D[i][1]-param.centerFourierImage;
			ones[i]=1.0;
		}


		device_xPosit= new Pointer(); 
		cudaResult=JCuda.cudaMalloc(device_xPosit, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian pup");
			return;
		}

		device_yPosit= new Pointer(); 
		cudaResult=JCuda.cudaMalloc(device_yPosit, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian pup");
			return;
		}
		
		device_powerFlatTop= new Pointer(); 
		cudaResult=JCuda.cudaMalloc(device_powerFlatTop, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian pup");
			return;
		}


		cudaResult=JCuda.cudaMemcpy(device_xPosit, Pointer.to(xPosit), sizeDisk*Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
		cudaResult=JCuda.cudaMemcpy(device_yPosit, Pointer.to(yPosit), sizeDisk*Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}

		device_ones = new Pointer(); 
		cudaResult=JCuda.cudaMalloc(device_ones, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda gaussian pup");
			return;
		}
		cudaResult=JCuda.cudaMemcpy(device_ones, Pointer.to(ones), sizeDisk*Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
		

	
		// Device-side scalars alpha=1 and beta=0 for the gemv reduction in getLikelihood.
		device_alpha=new Pointer();
		cudaResult=JCuda.cudaMalloc(device_alpha, Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR malloc cuda");
		}
		cudaResult=JCuda.cudaMemcpy(device_alpha,Pointer.to(new double[]{1.0}), Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
		device_beta=new Pointer();
		cudaResult=JCuda.cudaMalloc(device_beta, Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
		cudaResult=JCuda.cudaMemcpy(device_beta,Pointer.to(new double[]{0.0}), Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
	
		device_onevalue=new Pointer();
		cudaResult=JCuda.cudaMalloc(device_onevalue, Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
	}



	/**
	 * Polynomial coefficients of variances in x with z-position
	 */
	double[] polyNomialSigmaX;
	/**
	 * Polynomial coefficients of variances in y with z-position
	 */
	double[] polyNomialSigmaY;
	/**
	 * Pointer to the contexte of cublas
	 */
	cublasHandle handlecublas;
	/**
	 * Pointer to the contexte of cusparse
	 */
	cusparseHandle handlecusparse;
	/**
	 * Pointer of the cuda stream
	 */
	CUstream custream;

	/**
	 * Angle of the gaussian
	 */
	double angle;

	/**
	 * Power of the gaussian to create a flat-top 
	 */
	double powerFlatTop=2; 


	/**
	 * size of pupil after fourier transform
	 */
	int sizeDisk;
	/**
	 * size of the original image
	 */
	int sizeImage;

	/**
	 * Pointer to the device 2D gaussian
	 */
	Pointer device_gaussian;
	
	/**
	 * Pointer to the device training 2D gaussian
	 */
	Pointer[] device_gaussian_stack=null;
	
	/**
	 * Temporary pointer accumulating the squared differences
	 */
    Pointer device_pupiltmp;

    /**
     * Temporary pointer
     */
    Pointer device_tmp;
    
    /**
     * Temporary pointer
     */
    Pointer device_tmp1;
    
    /**
     * order of polynome
     */
    int order; 
	
    /**
     * Power of the flat-top pupil at each position 
     */
    Pointer device_powerFlatTop; 
    
	/**
	 * Pointer to vector 1D with xposition in disk2D[:,0]
	 */
	Pointer device_xPosit;
	/**
	 * Pointer to vector 1D with yposition in disk2D[:,1]
	 */
	Pointer device_yPosit;
	/**
	 * Pointer to vector 1D with one
	 */
	Pointer device_ones;
	
	/**
	 * Pointer to scalar for cublas one
	 */
	Pointer device_onevalue;
	
	/**
	 * Pointer to scalar for cublas beta
	 */
	Pointer device_beta;
	
	/**
	 * Pointer to scalar for cublas alpha
	 */
	Pointer device_alpha;
	
	
    /**
	 * Parameters for the phase retrieval algorithm
	 */
	PhaseRetrievalParametersDouble param;



	/**
	 * cnstructor for the class gaussian pupil, it create 2D Gaussian kernel with variance polynomial of given order, higher order coefficients equal 0
	 * CUDA version
	 */
	public GaussianPupil(PhaseRetrievalParametersDouble param) {
		this.param=param;
		order=param.orderGaussianPupil;
		sizeImage=param.size;
		sizeDisk=param.sizeDisk;

		polyNomialSigmaX=new double[order+1];
		polyNomialSigmaY=new double[order+1];

		//default initial values
		if(order>=0) {
			IJ.log("param.sizeRadiusRingPixel "+param.sizeRadiusRingPixel);
			// Default variance: the ring diameter is taken as the FWHM, and 2.35 is the FWHM/sigma
			// ratio of a Gaussian. The result is stored per size² to match the scaling in
			// compute2DGaussianKernel. For radius 10 and size 256: sigma = 20/2.35 ≈ 8.51, sigma²
			// ≈ 72.4, stored as ≈ 0.001105.
			polyNomialSigmaX[0]=(param.sizeRadiusRingPixel*2/2.35)*(param.sizeRadiusRingPixel*2/2.35)/((double)sizeImage*sizeImage);
			polyNomialSigmaY[0]=(param.sizeRadiusRingPixel*2/2.35)*(param.sizeRadiusRingPixel*2/2.35)/((double)sizeImage*sizeImage);
		}
		// Higher-order coefficients start at zero, so the initial width does not depend on z.
		for(int i=1;i<order+1;i++) {
			polyNomialSigmaX[i]=0;
			polyNomialSigmaY[i]=0;
		}

		gp();
	}


	/**
	 * cnstructor for the class gaussian pupil
	 * CUDA version
	 * @param param
	 * @param polyNomialSigmaX
	 * @param polyNomialSigmaY
	 * @param angle
	 */

	public GaussianPupil(PhaseRetrievalParametersDouble param,double[] polyNomialSigmaX, double[] polyNomialSigmaY, double angle) {
		// The arrays are cloned so that fitting does not change the caller's arrays.
		this.polyNomialSigmaX=polyNomialSigmaX.clone();
		this.polyNomialSigmaY=polyNomialSigmaY.clone();
		this.angle=angle;
		this.param=param;

		order=param.orderGaussianPupil;
		sizeImage=param.size;
		sizeDisk=param.sizeDisk;

		gp();
	}
	
	/**
	 * constructor for the class gaussian pupil
	 * CUDA version
	 * @param param
	 * @param polyNomialSigmaX
	 * @param powerFlatTop
	 */

	public GaussianPupil(PhaseRetrievalParametersDouble param,double[] polyNomialSigmaX, double powerFlatTop) {
		// polyNomialSigmaY stays unset here. compute2DGaussianKernel reads only polyNomialSigmaX
		// and powerFlatTop.
		this.polyNomialSigmaX=polyNomialSigmaX.clone();
		this.powerFlatTop=powerFlatTop;

		this.param=param;

		order=param.orderGaussianPupil;
		sizeImage=param.size;
		sizeDisk=param.sizeDisk;

		gp();	
	}

	/**
	 * Init parameters of Gaussian pupil from previous object
	 * @param gpinit previous gaussian pupil
	 */
	public void initParameters(GaussianPupil gpinit) {
		// The getters return copies, so the two objects do not share coefficient arrays.
		// powerFlatTop is not copied and keeps this object's value.
		polyNomialSigmaX=gpinit.getVarX();
		if(gpinit.polyNomialSigmaY!=null) {
			polyNomialSigmaY=gpinit.getVarY();
		}
		angle=gpinit.getAngle();
	}
	
	/**
	 * create a set of 2D gaussian kernels to fit the best on all pupils
	 * @param nbStack size of the batch
	 */
	public void setTrainingDevice(int nbStack) {
		// One kernel buffer per z-position, filled by fitGaussianKernel.
		device_gaussian_stack=new Pointer[nbStack];
		for(int i=0;i<nbStack;i++) {
			device_gaussian_stack[i]=new Pointer();
			int cudaResult= JCuda.cudaMalloc(device_gaussian_stack[i], sizeDisk*Sizeof.DOUBLE);
			if(cudaResult!=0) {
				IJ.log("ERROR malloc cuda gaussian pup");
				return;
			}
		}		
	}
	
	/**
	 * fit  gaussian kernels to all pupil
	 * @param device_pupil_stack stack of pupils
	 * @param deltaZ Z position or each pupil
	 */
	public void fitGaussianKernel(Pointer[] device_pupil_stack, double[] deltaZ) {
		double h=0.0001;
		// This loop runs a single pass. Each polynomial coefficient is updated in turn, then
		// powerFlatTop, and each update already sees the earlier ones.
		for(int t=0;t<1;t++) {

			for(int a=0;a<polyNomialSigmaX.length;a++) {
				double save=polyNomialSigmaX[a];

				polyNomialSigmaX[a]-=h;	
				// compute2DGaussianKernel always writes the single device_gaussian buffer, so each
				// z-kernel must be copied into its own stack slot before the next z overwrites it.
				// This needs setTrainingDevice(n) with n at least the number of pupils, and one
				// deltaZ entry per pupil.
				for(int z=0;z<device_pupil_stack.length;z++) {
					compute2DGaussianKernel(deltaZ[z]);
					cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
					if(cudaResult!=0) {
						IJ.log("ERROR memcpy cuda1");
					}			
				}
				double lik1=getLikelihood(device_pupil_stack, device_gaussian_stack);

				polyNomialSigmaX[a]=save;
				for(int z=0;z<device_pupil_stack.length;z++) {
					compute2DGaussianKernel(deltaZ[z]);
					cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
					if(cudaResult!=0) {
						IJ.log("ERROR memcpy cuda2");
					}			
				}
				double lik2=getLikelihood(device_pupil_stack, device_gaussian_stack);

				polyNomialSigmaX[a]=save+h;
				for(int z=0;z<device_pupil_stack.length;z++) {
					compute2DGaussianKernel(deltaZ[z]);
					cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
					if(cudaResult!=0) {
						IJ.log("ERROR memcpy cuda3");
					}			
				}
				double lik3=getLikelihood(device_pupil_stack, device_gaussian_stack);

				double grad=0.0;
				// Newton-like step: the central-difference gradient is divided by the absolute
				// second difference, so the step stays downhill where the curvature is negative,
				// and the plain gradient is used when the curvature is exactly zero. With h=1e-4,
				// lik1=10.0002, lik2=10 and lik3=10.0004, the gradient is 1, the curvature is 6e4
				// and the step is about 1.67e-5.
				if(Math.abs((lik3+lik1-2*lik2)/(h*h))==0.0) {
					grad=(lik3-lik1)/(2*h);
				}else {
					grad=(lik3-lik1)/(2*h)/Math.abs((lik3+lik1-2*lik2)/(h*h));
				}

				polyNomialSigmaX[a]=save;	
				// Backtracking: the step is tried at scale 1, then shrunk tenfold each time. It is
				// kept only if the sum of squares drops strictly below lik2. Otherwise the
				// coefficient is reset to save, so every trial starts from the unperturbed value.
				for(double v=1.0;v>0.001;v/=10.0) {
					polyNomialSigmaX[a]-=v*grad;	

					for(int z=0;z<device_pupil_stack.length;z++) { //current
						compute2DGaussianKernel(deltaZ[z]);
						cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
						if(cudaResult!=0) {
							IJ.log("ERROR memcpy cuda4");
						}			
					}
					double lik=getLikelihood(device_pupil_stack, device_gaussian_stack);
					if(lik<lik2) {
						break;
					}else {
						polyNomialSigmaX[a]=save;
					}
				}
			}
			
			// powerFlatTop gets the same three-point difference and backtracking step as the
			// coefficients, with the same h.
			double save=powerFlatTop;
			powerFlatTop-=h;	//last parameter
			for(int z=0;z<device_pupil_stack.length;z++) { 
				compute2DGaussianKernel(deltaZ[z]);
				cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
				if(cudaResult!=0) {
					IJ.log("ERROR memcpy cuda5");
				}			
			}
			double lik1=getLikelihood(device_pupil_stack, device_gaussian_stack);

			powerFlatTop=save;
			for(int z=0;z<device_pupil_stack.length;z++) { //current
				compute2DGaussianKernel(deltaZ[z]);
				cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
				if(cudaResult!=0) {
					IJ.log("ERROR memcpy cuda6");
				}			
			}
			double lik2=getLikelihood(device_pupil_stack, device_gaussian_stack);

			powerFlatTop=save+h;	//last parameter
			for(int z=0;z<device_pupil_stack.length;z++) { 
				compute2DGaussianKernel(deltaZ[z]);
				cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
				if(cudaResult!=0) {
					IJ.log("ERROR memcpy cuda7");
				}			
			}
			double lik3=getLikelihood(device_pupil_stack, device_gaussian_stack);

			double grad=0.0;
			if(Math.abs((lik3+lik1-2*lik2)/(h*h))==0.0) {
				grad=(lik3-lik1)/(2*h);
			}else {
				grad=(lik3-lik1)/(2*h)/Math.abs((lik3+lik1-2*lik2)/(h*h));
			}

			powerFlatTop=save;	//last parameter
			for(double v=1.0;v>0.001;v/=10.0) {
				powerFlatTop-=v*grad;	//last parameter

				for(int z=0;z<device_pupil_stack.length;z++) { //current
					compute2DGaussianKernel(deltaZ[z]);
					cudaResult=JCuda.cudaMemcpy(device_gaussian_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice);
					if(cudaResult!=0) {
						IJ.log("ERROR memcpy cuda8");
					}			
				}
				double lik=getLikelihood(device_pupil_stack, device_gaussian_stack);
				if(lik<lik2) {
					break;
				}else {
					powerFlatTop=save;
				}
			}		
		}
		
		// After fitting, each input pupil buffer is overwritten with its fitted kernel, so the
		// caller's original pupils are lost.
		for(int z=0;z<device_pupil_stack.length;z++) { //current
			compute2DGaussianKernel(deltaZ[z]);
			JCuda.cudaMemcpy(device_pupil_stack[z], device_gaussian,(sizeDisk)*Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToDevice);		
		}	
	}

	/**
	 * Sum over all pixels and all z of the squared differences between the gaussian kernels and the pupils
	 * 
	 * @param device_pupil_stack stack of pupils
	 * @param device_gaussian_stack stack of gaussian kernels
	 * @return sum of squared differences
	 */
	double getLikelihood(Pointer[] device_pupil_stack,Pointer[] device_gaussian_stack) {
		double [] res=new double[1];  
		// The accumulator must be cleared first because the loop below adds into it.
		cudaResult=JCuda.cudaMemset(device_pupiltmp, 0, sizeDisk*Sizeof.DOUBLE);
		if(cudaResult!=0) {
			IJ.log("ERROR memset cuda");
		}
		for(int z=0;z<device_pupil_stack.length;z++) { //current
			// The sign of the difference does not matter because it is squared next.
			MyVecDouble.sub(custream, sizeDisk, device_tmp, device_gaussian_stack[z], device_pupil_stack[z]);
			MyVecDouble.mul(custream, sizeDisk, device_tmp, device_tmp, device_tmp);
			MyVecDouble.add(custream, sizeDisk, device_pupiltmp, device_pupiltmp, device_tmp);
		}
		// With CUBLAS_OP_T, m=sizeDisk and n=1, this gemv computes alpha*pupiltmp·ones + beta*y,
		// which is the sum of all accumulated squared differences. Because beta is 0, the old
		// content of device_onevalue is ignored. cuBLAS reads alpha and beta from device memory
		// only when the handle is in device pointer mode.
		cudaResult=JCublas2.cublasDgemv(handlecublas, cublasOperation.CUBLAS_OP_T, sizeDisk, 1, device_alpha,device_pupiltmp, sizeDisk, device_ones, 1, device_beta, device_onevalue, 1);
		if(cudaResult!=0) {
			IJ.log("ERROR product computation cuda");
		}
		cudaResult= JCuda.cudaMemcpy(Pointer.to(res), device_onevalue,Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda likelihood");
		}
		return res[0];		
	}

	
	/**
	 * Compute 2D Gaussian kernel at z-position
	 * @param zPosition z-position of the kernel
	 * CUDA version
	 */
	private void compute2DGaussianKernel(double zPosition) {
		double varX=0;
		// Variance is sum(c_i * z^i). At z=0 only c_0 contributes, because Java's Math.pow(0,0) is
		// 1.0. The loop needs polyNomialSigmaX.length >= order+1.
		for(int i=0;i<order+1;i++) {
			varX+=polyNomialSigmaX[i]*Math.pow(zPosition, i);		
		}
		// This undoes the division by size² applied to the default coefficients, which gives the
		// variance in pixels². The absolute value keeps the square root defined if the polynomial
		// goes negative at some z.
		varX*=(param.size*param.size);
		varX=Math.sqrt(Math.abs(varX));
		double center=param.centerFourierImage; 
		
	
		// The pow kernel takes an element-wise exponent, so the scalar is spread over a full
		// vector. It is recopied on every call because the fit changes powerFlatTop between calls.
		double[] vectPow=new double[sizeDisk];
		for(int i=0;i<sizeDisk;i++) {
			vectPow[i]=powerFlatTop;		
		}
		cudaResult=JCuda.cudaMemcpy(device_powerFlatTop, Pointer.to(vectPow), sizeDisk*Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
		
		//compute flattop gaussian
		MyVecDouble.mul(custream, sizeDisk, device_tmp, device_xPosit, device_xPosit); //x*x
		MyVecDouble.mul(custream, sizeDisk, device_tmp1, device_yPosit, device_yPosit); //y*y
		MyVecDouble.add(custream, sizeDisk, device_tmp, device_tmp, device_tmp1); //x*x+y*y
		MyVecDouble.sqrt(custream, sizeDisk, device_tmp, device_tmp); //sqrt(x*x+y*y)
		MyVecDouble.pow(custream, sizeDisk, device_tmp, device_tmp, device_powerFlatTop);  //sqrt(x*x+y*y)**powerFlatTop
		
		// Exponent is -0.5 * r^p / sigma^p. With p=2 this is the usual exp(-r²/(2σ²)). Larger p
		// gives a flatter top and a steeper edge.
		varX=Math.pow(varX, powerFlatTop); 
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp, device_tmp, -0.5);//-sqrt(x*x+y*y)**powerFlatTop * 0.5
		MyVecDouble.divScalar(custream, sizeDisk, device_tmp, device_tmp, varX); // (-sqrt(x*x+y*y)**powerFlatTop *0.5) / sigma**powerFlatTop)
		MyVecDouble.exp(custream, sizeDisk, device_gaussian, device_tmp); //exp(-sqrt(x*x+y*y)**powerFlatTop * 0.5) / sigma**powerFlatTop)
		
	    // Normalisation to unit L2 norm: square, divide by the sum of the squares (Dasum equals
	    // that sum here since squares are non-negative), then take the square root. If N points
	    // all share one value, each ends as 1/sqrt(N). If every exp underflows to zero, the sum is
	    // zero and the division gives NaN.
	    MyVecDouble.mul(custream, sizeDisk, device_gaussian, device_gaussian, device_gaussian);  //gaussian**2
		// The temporary one-double device scalar receives the Dasum result and is freed once the
		// result is copied to the host.
		Pointer p=new Pointer();
		JCuda.cudaMalloc(p, Sizeof.DOUBLE);
		double[] som=new double[1];
		cudaResult=JCublas2.cublasDasum(handlecublas, sizeDisk, device_gaussian, 1, p);
		if(cudaResult!=0) {
			IJ.log("ERROR cublas cuda");
		}
		JCuda.cudaMemcpy(Pointer.to(som), p, Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		JCuda.cudaFree(p);
		MyVecDouble.divScalar(custream, sizeDisk, device_gaussian, device_gaussian, som[0]); 
		
		MyVecDouble.sqrt(custream, sizeDisk, device_gaussian, device_gaussian);
	}

	/**
	 * Compute 2D Gaussian kernel at z-position
	 * @param zPosition z-position of the kernel
	 * CUDA version
	 */
	private void compute2DGaussianKernelSave(double zPosition) {
		// This variant averages the x and y widths into one shared value. It also works in rotated
		// coordinates u = x cosA - y sinA and v = x sinA + y cosA. Unlike the radial version, the
		// power is applied per axis: exp(-0.5(|u|^p/σ^p + |v|^p/σ^p)), which matches the radial
		// form only when p=2.
		double varX=0;
		double varY=0;
		for(int i=0;i<order+1;i++) {
			varX+=polyNomialSigmaX[i]*Math.pow(zPosition, i);
			varY+=polyNomialSigmaY[i]*Math.pow(zPosition, i);
		}
		varX*=(param.size*param.size);
		varY*=(param.size*param.size);
		
		IJ.log("varX "+varX);
		IJ.log("varY "+varY);
		
		varX=Math.sqrt(Math.abs(varX));
		varY=Math.sqrt(Math.abs(varY));
		
		double mean=((varX+varY)/2.0);
		varX=mean;
		varY=mean;
		IJ.log("mean "+mean);
		IJ.log("powerFlatTop "+powerFlatTop);
		
		double center=param.centerFourierImage; 
		double sinAngle=Math.sin(angle);
		double cosAngle=Math.cos(angle);
	
		double[] vectPow=new double[sizeDisk];
		for(int i=0;i<sizeDisk;i++) {
			vectPow[i]=powerFlatTop;		
		}
		cudaResult=JCuda.cudaMemcpy(device_powerFlatTop, Pointer.to(vectPow), sizeDisk*Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyHostToDevice);
		if(cudaResult!=0) {
			IJ.log("ERROR memcpy cuda");
		}
		
		//compute flattop gaussian
	
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp, device_xPosit, cosAngle); //x*cosA
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp1, device_yPosit, sinAngle); //y*sinA
		MyVecDouble.sub(custream, sizeDisk, device_tmp, device_tmp, device_tmp1); //x*cosA-y*sinA
		MyVecDouble.fabs(custream, sizeDisk, device_tmp, device_tmp); //abs(x*cosA-y*sinA)
		MyVecDouble.pow(custream, sizeDisk, device_tmp, device_tmp, device_powerFlatTop); //abs(x*cosA-y*sinA)**p
	
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp1, device_xPosit, sinAngle);  //x*sinA
		MyVecDouble.mulScalar(custream, sizeDisk, device_gaussian, device_yPosit, cosAngle); //y*cosA
		MyVecDouble.add(custream, sizeDisk, device_tmp1, device_tmp1, device_gaussian);  //x*sinA+y*cosA
		MyVecDouble.fabs(custream, sizeDisk, device_tmp1, device_tmp1); //abs(x*sinA+y*cosA)
		MyVecDouble.pow(custream, sizeDisk, device_tmp1, device_tmp1, device_powerFlatTop); //abs(x*sinA+y*cosA)**p
		

		MyVecDouble.mulScalar(custream, sizeDisk, device_gaussian, device_ones, varX);
		MyVecDouble.pow(custream, sizeDisk, device_gaussian, device_gaussian, device_powerFlatTop); //varX**p
		MyVecDouble.div(custream, sizeDisk, device_tmp, device_tmp, device_gaussian); //abs(x*cosA-y*sinA)**p/varX**p
		
		MyVecDouble.mulScalar(custream, sizeDisk, device_gaussian, device_ones, varY);
		MyVecDouble.pow(custream, sizeDisk, device_gaussian, device_gaussian, device_powerFlatTop); //varY**p	
		MyVecDouble.div(custream, sizeDisk, device_tmp1, device_tmp1, device_gaussian);  //abs(x*sinA+y*cosA)**p/varY**p
		
		MyVecDouble.add(custream, sizeDisk, device_tmp, device_tmp1, device_tmp); //(abs(x*sinA+y*cosA)**p/varY**p)+(abs(x*cosA-y*sinA)**p/varX**p)
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp, device_tmp, -0.5);//-((abs(x*sinA+y*cosA)**p/varY**p)+(abs(x*cosA-y*sinA)**p/varX**p)) *0.5
		MyVecDouble.exp(custream, sizeDisk, device_gaussian, device_tmp); //exp(-((abs(x*sinA+y*cosA)**p/varY**p)+(abs(x*cosA-y*sinA)**p/varX**p)) *0.5)
		
	    MyVecDouble.mul(custream, sizeDisk, device_gaussian, device_gaussian, device_gaussian);  //gaussian**2
		Pointer p=new Pointer();
		JCuda.cudaMalloc(p, Sizeof.DOUBLE);
		double[] som=new double[1];
		cudaResult=JCublas2.cublasDasum(handlecublas, sizeDisk, device_gaussian, 1, p);
		if(cudaResult!=0) {
			IJ.log("ERROR cublas cuda");
		}
		JCuda.cudaMemcpy(Pointer.to(som), p, Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		JCuda.cudaFree(p);
		MyVecDouble.divScalar(custream, sizeDisk, device_gaussian, device_gaussian, som[0]); 
		
		MyVecDouble.sqrt(custream, sizeDisk, device_gaussian, device_gaussian);
	}
	
	/**
	 * Compute 2D Gaussian kernel at z-position
	 * @param zPosition z-position of the kernel
	 * CUDA version
	 */
	private void compute2DGaussianKernelUnflat(double zPosition) {
		// Plain Gaussian with p fixed at 2. No square root is taken here, so varX and varY stay
		// variances in pixels² and are divided directly.
		double varX=0;
		double varY=0;
		for(int i=0;i<order+1;i++) {
			varX+=polyNomialSigmaX[i]*Math.pow(zPosition, i);
			varY+=polyNomialSigmaY[i]*Math.pow(zPosition, i);
		}
		varX*=(param.size*param.size);
		varY*=(param.size*param.size);
		
		double mean=((varX+varY)/2.0);
		varX=mean;
		varY=mean;
		
		double center=param.centerFourierImage;
		double sinAngle=Math.sin(angle);
		double cosAngle=Math.cos(angle);
	
	
		//compute gaussian
	
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp, device_xPosit, cosAngle); //x*cosA
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp1, device_yPosit, sinAngle); //y*sinA
		MyVecDouble.sub(custream, sizeDisk, device_tmp, device_tmp, device_tmp1); //x*cosA-y*sinA
		MyVecDouble.mul(custream, sizeDisk, device_tmp, device_tmp, device_tmp); //(x*cosA-y*sinA)**2

	
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp1, device_xPosit, sinAngle);  //x*sinA
		MyVecDouble.mulScalar(custream, sizeDisk, device_gaussian, device_yPosit, cosAngle); //y*cosA
		MyVecDouble.add(custream, sizeDisk, device_tmp1, device_tmp1, device_gaussian);  //x*sinA+y*cosA
		MyVecDouble.mul(custream, sizeDisk, device_tmp1, device_tmp1, device_tmp1); //(x*sinA+y*cosA)**2

		MyVecDouble.divScalar(custream, sizeDisk, device_tmp, device_tmp, varX); //(x*cosA-y*sinA)**2/varX
		MyVecDouble.divScalar(custream, sizeDisk, device_tmp1, device_tmp1, varY);  //(x*sinA+y*cosA)**2/varY
		
		MyVecDouble.add(custream, sizeDisk, device_tmp, device_tmp1, device_tmp); //(x*sinA+y*cosA)**2/varY + (x*cosA-y*sinA)**2/varX
		MyVecDouble.mulScalar(custream, sizeDisk, device_tmp, device_tmp, -0.5);//((x*sinA+y*cosA)**2/varY + (x*cosA-y*sinA)**2/varX)*(-0.5)
		MyVecDouble.exp(custream, sizeDisk, device_gaussian, device_tmp); //exp(((x*sinA+y*cosA)**2/varY + (x*cosA-y*sinA)**2/varX)*(-0.5))
		
	    MyVecDouble.mul(custream, sizeDisk, device_gaussian, device_gaussian, device_gaussian);  //gaussian**2
		Pointer p=new Pointer();
		JCuda.cudaMalloc(p, Sizeof.DOUBLE);
		double[] som=new double[1];
		JCublas2.cublasDasum(handlecublas, sizeDisk, device_gaussian, 1, p);
		JCuda.cudaMemcpy(Pointer.to(som), p, Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost);
		JCuda.cudaFree(p);
		MyVecDouble.divScalar(custream, sizeDisk, device_gaussian, device_gaussian, som[0]); 
		
		MyVecDouble.sqrt(custream, sizeDisk, device_gaussian, device_gaussian);

	}


	/**
	 * Return the 2D gaussian kernel at zposition equals to 0
	 * @return 2D gaussian kernel
	 */
	public Pointer getPupil() {
		// The returned pointer is the shared kernel buffer. Any later kernel computation
		// overwrites it.
		compute2DGaussianKernel(0);
		return device_gaussian;
	}


	/**
	 * set vector with coefficients of the polynom of variance along x 
	 * @param varX vector with coefficients of the polynom
	 */
	public void setVarX(double[] varX) {
		polyNomialSigmaX=varX.clone();
	}

	/**
	 * set vector with coefficients of the polynom of variance along y 
	 * @param varY vector with coefficients of the polynom
	 */
	public void setVarY(double[] varY) {
		polyNomialSigmaY=varY.clone();
	}

	/**
	 * set the angle of the kernel in x
	 * @param angle angle of the gaussian ellipse
	 */
	public void setAngle(double angle) {
		this.angle=angle;
	}

	
	/**
	 * set the flat-top power of the kernel
	 * @param powerFlatTop power of the flat-top gaussian
	 */
	public void setPowerFlatTop(double powerFlatTop) {
		this.powerFlatTop=powerFlatTop;
	}

	/**
	 * get first vector with coefficients of the polynom along x
	 * @return first vector with coefficients of the polynom
	 */
	public double[] getVarX() {
		return polyNomialSigmaX.clone();
	}
	
	
	/**
	 * get first vector with coefficients of the polynom along y
	 * @return first vector with coefficients of the polynom
	 */
	public double[] getVarY() {
		return polyNomialSigmaY.clone();
	}
	/**
	 * get angle of the kernel in x
	 * @return angle along x of the gaussian kernel at z=0
	 */
	public double getAngle() {
		return angle;
	}
	
	/**
	 * get the flat-top power of the kernel
	 * @return power of the flat-top gaussian
	 */
	public double getPowerFlatTop() {
		return powerFlatTop;
	}
	/**
	 * Display a device vector defined on the disk as a 2D image
	 * @param deviceDiskShape device point to the shape of the disk
	 * @param title of the image
	 */
	public void imshow(Pointer deviceDiskShape, String title) {
		double[] kk=new double[sizeDisk];
		Pointer hostkk=Pointer.to(kk);
		setDevice2Host(hostkk, deviceDiskShape, param.sizeDisk, Sizeof.DOUBLE);
		
		double[][] mat=new double[param.size][param.size];

		for(int i=0;i<param.sizeDisk;i++) {
			// disk2D[i] holds the (row, column) of disk point i in the size×size grid. Points
			// outside the disk stay 0.
			mat[param.disk2D[i][0]][param.disk2D[i][1]]=kk[i];
		}		

		ImageShow.imshow(mat, title);
	}


	/**
	 * function to transfer data from CPU to GPU using cuda
	 * @param device point to the device
	 * @param host point to the host 
	 * @param size size of elements
	 * @param sizeElement size in bytes of one element
	 */
	void setHost2Device(Pointer device,Pointer host, int size, int sizeElement) {
		JCuda.cudaMemcpy(device, host, (size)*sizeElement,cudaMemcpyKind.cudaMemcpyHostToDevice);
	}

	/**
	 * function to transfer data from GPU to CPU using cuda
	 * @param host point to the host
	 * @param device point to the device
	 * @param size size of elements
	 * @param sizeElement size in bytes of one element
	 */
	void setDevice2Host(Pointer host,Pointer device, int size, int sizeElement) {
		JCuda.cudaMemcpy(host, device, (size)*sizeElement, cudaMemcpyKind.cudaMemcpyDeviceToHost);
	}


	/**
	 * free the memory of the GPU
	 */
	public void free() {
		// Releases every buffer allocated in gp() and setTrainingDevice. The per-call scalars are
		// already freed inside the kernel methods.
		JCuda.cudaFree(device_gaussian);
		JCuda.cudaFree(device_pupiltmp);
		JCuda.cudaFree(device_tmp);
		JCuda.cudaFree(device_tmp1);
		if(device_gaussian_stack!=null) {
			for(int i=0;i<device_gaussian_stack.length;i++) {
				JCuda.cudaFree(device_gaussian_stack[i]);	
			}
		}
		JCuda.cudaFree(device_xPosit);
		JCuda.cudaFree(device_yPosit);
		JCuda.cudaFree(device_powerFlatTop);
		JCuda.cudaFree(device_ones);	
		JCuda.cudaFree(device_beta);	
		JCuda.cudaFree(device_onevalue);	
		JCuda.cudaFree(device_alpha);
	}
}
