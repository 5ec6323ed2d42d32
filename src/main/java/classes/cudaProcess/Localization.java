/*
 * Fits a point-source model to a stack of image frames on the GPU by lowering a Poisson likelihood
 * score one parameter at a time. For channel p and frame i the model is thetaA[p][i] times that
 * channel's PSF, plus one background thetaB[p]. The PSF comes from dparam[p].psf, rendered at the
 * shared position thetaX, thetaY, thetaZ. All channels and frames sit back to back in flat device
 * buffers of totalsize doubles. Callers load data with setSubWindow, seed parameters with init,
 * run localize, read the getters or CRLB values, then call free.
 */
package classes.cudaProcess;

import ij.IJ;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUstream;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasHandle;
import jcuda.jcusparse.cusparseHandle;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

/**
 * Methods share device_model, device_psf, device_tmp and resOne, so each call overwrites what the
 * previous one left there, and calls on one instance must not overlap.
 */
public class Localization {

	/**
	 * Host slot that receives each device-side sum; hostresOne points at it.
	 */
	double[] resOne;
	Pointer hostresOne;
	cublasHandle handlecublas;
	cusparseHandle handlecusparse;
	CUstream custream;
	/**
	 * Every buffer here holds totalsize doubles except device_alpha and device_beta, which hold
	 * the single scalars 1 and 0. device_psf holds one pointer per channel, taken from that
	 * channel's psf object rather than allocated here.
	 */
	Pointer  device_subwindow, device_model, device_model_prime, device_model_second, device_tmp, device_tmp2,device_ones,device_psf[],device_alpha,device_beta,host_subwindow;
	Pointer devres;
	
	double thetaX=0,thetaY=0,thetaZ=0;
	/**
	 * Indexed [channel][frame]: one intensity per frame. thetaB holds a single background per
	 * channel, shared by all of its frames.
	 */
	double[][] thetaA;
	double[] thetaB;
	/**
	 * h is the finite-difference step for position, Z and background; minimizeA uses 100*h, which
	 * is 0.01. epsilon is only compared with the per-iteration move in localize.
	 */
	double h=0.0001, epsilon = 0.0002;
	DataPhase[] dparam;
	
	/**
	 * nbParam counts channels and size counts frames per channel; width and height both come from
	 * sizeoutput, so frames are square.
	 */
	int nbParam, size, width, height;
	double[] subwindow;
	int totalsize;
	int iterMax;
	double photonThreshold = 0;
	double[] res; 
	double[] res1D;
	double minZ, maxZ;
	
	/**
	 * Single-channel form: nbParam is 1 and localize clamps Z to [minZ, maxZ] after each Z step.
	 */
	public Localization(int size,DataPhase dparam,int iterMax,double minZ,double maxZ){
		this.minZ = minZ;
		this.maxZ = maxZ;
		this.nbParam = 1;
		this.iterMax = iterMax;
		this.dparam = new DataPhase[1];
		this.dparam[0] = dparam;
		this.width=dparam.param.sizeoutput;
		this.height=dparam.param.sizeoutput;
		this.size = size;
		
		construct();
	}
	
	/**
	 * From the fifth iteration on, localize gives up once every intensity is at or below this
	 * value. The default of 0 stops only when all intensities are zero or negative.
	 */
	public void setMinimumPhotonNumber(double value){
		photonThreshold = value;
	}
	
	/**
	 * clone copies only the outer array, so the returned rows are the same arrays as thetaA's
	 * rows.
	 */
	public double[][] getA(){
		return thetaA.clone();
	}
	public double[] getB(){
		return thetaB.clone();
	}
	public double getX(){
		return thetaX;
	}
	public double getY(){
		return thetaY;
	}	
	public double getZ(){
		return thetaZ;
	}
	
	/**
	 * Builds one channel per element, with no limits on Z. Frame dimensions and the stream come
	 * from the first element.
	 */
	public Localization(int size,DataPhase[] dparam,int iterMax){
		this.minZ = -Double.MAX_VALUE;
		this.maxZ = Double.MAX_VALUE;
		this.iterMax = iterMax;
		this.dparam = dparam;
		this.nbParam=dparam.length;
		this.width=dparam[0].param.sizeoutput;
		this.height=dparam[0].param.sizeoutput;
		this.size = size;
		
		construct();
	}
	
	/**
	 * Allocates all device buffers once, sized from nbParam, width, height and size, and binds the
	 * cuBLAS handle and stream of channel 0. Every later upload and copy-back uses that same
	 * channel-0 stream.
	 */
	private void construct(){
		resOne = new double[1];
		hostresOne=Pointer.to(resOne);
		res = new double[width*height];
		
		device_psf = new Pointer[nbParam];
		
		// For example, 2 channels of 5 frames at 16x16 give 2*256*5 = 2560 doubles, or 20480 bytes
		// per buffer.
		totalsize = nbParam*width*height*size;
		device_subwindow = new Pointer();
		JCuda.cudaMalloc(device_subwindow, totalsize*Sizeof.DOUBLE);
		device_model = new Pointer();
		JCuda.cudaMalloc(device_model, totalsize*Sizeof.DOUBLE);
		device_model_prime = new Pointer();
		JCuda.cudaMalloc(device_model_prime, totalsize*Sizeof.DOUBLE);
		device_model_second = new Pointer();
		JCuda.cudaMalloc(device_model_second, totalsize*Sizeof.DOUBLE);
		device_tmp = new Pointer();
		JCuda.cudaMalloc(device_tmp, totalsize*Sizeof.DOUBLE);
		device_tmp2 = new Pointer();
		JCuda.cudaMalloc(device_tmp2, totalsize*Sizeof.DOUBLE);
		
		device_alpha= new Pointer();
		JCuda.cudaMalloc(device_alpha,Sizeof.DOUBLE);
		// alpha = 1 and beta = 0 are passed to cublasDgemv as device pointers, so the call writes
		// a plain sum into devres rather than adding to its old value.
		JCuda.cudaMemcpyAsync(device_alpha,Pointer.to(new double[]{1}), Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyHostToDevice,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		device_beta= new Pointer();
		JCuda.cudaMalloc(device_beta,Sizeof.DOUBLE);
		JCuda.cudaMemcpyAsync(device_beta,Pointer.to(new double[]{0}), Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyHostToDevice,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		
		this.thetaA = new double[nbParam][size];
		this.thetaB = new double[nbParam];
		
		// A vector of ones lets cublasDgemv turn a buffer into its sum as a dot product. Slicing
		// it with the same offsets as a channel or frame gives partial sums.
		double[] ones = new double[totalsize];
		for(int i=0; i < totalsize ; i++){
			ones[i] = 1;
		}
		
		Pointer h_ones = Pointer.to(ones);
		device_ones = new Pointer();
		JCuda.cudaMalloc(device_ones, totalsize*Sizeof.DOUBLE);
		JCuda.cudaMemcpyAsync(device_ones, h_ones, totalsize*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyHostToDevice,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		
		devres = new Pointer();
		JCuda.cudaMalloc(devres,  Sizeof.DOUBLE);
        handlecublas=MyCudaStream.getHandleCublas(dparam[0].getStream());
		handlecusparse=MyCudaStream.getHandleCuSparse(dparam[0].getStream());
		custream=MyCudaStream.getCUstream(dparam[0].getStream());
	}
	
	// list by channel
	public void setSubWindow(double[] subwindow){
		// On a length mismatch the error is only logged; the device keeps the previous data and no
		// exception is thrown.
		if(totalsize != subwindow.length){
			IJ.log("error in image dimension (localization gpu class) "+ totalsize +"   "+nbParam + "   "+size+ "   " +width+"   "+height+"   "+subwindow.length);
		} else{
			host_subwindow = Pointer.to(subwindow);
			JCuda.cudaMemcpyAsync(device_subwindow, host_subwindow, totalsize*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyHostToDevice,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		}
	}
	
	/**
	 * Copies totalsize doubles from another device buffer with no length check; the source must
	 * use the same channel-then-frame layout.
	 */
	public void setSubWindow(Pointer device_subwindow){
		JCuda.cudaMemcpyAsync(this.device_subwindow, device_subwindow, totalsize*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToDevice,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
	}
	
	/**
	 * Gives every frame of every channel the same intensity a and every channel the same
	 * background b.
	 */
	public void init(double a,double b,double x,double y, double z){
		for(int i=0; i < nbParam; i++){
			for(int j=0; j < size; j++){
				thetaA[i][j] = a;
			}
			thetaB[i] = b;
		}
		thetaX = x;
		thetaY = y;
		thetaZ = z;
	}
	
	/**
	 * a must be at least nbParam by size and b at least nbParam long, or the loops throw.
	 */
	public void init(double[][] a,double[] b,double x,double y, double z){
		for(int i=0; i < nbParam; i++){
			for(int j=0; j < size; j++){
				thetaA[i][j] = a[i][j];
			}
			thetaB[i] = b[i];
		}
		thetaX = x;
		thetaY = y;
		thetaZ = z;
	}
	
	/**
	 * Returns the model image for frame 0 of channel id, which is thetaA[id][0] times the PSF plus
	 * thetaB[id], rather than the bare PSF. It also overwrites that frame's slice of device_model.
	 */
	public double[] getPSF(int id){
		dparam[id].psf.computePSF(thetaX, thetaY, 0, thetaZ);
		
		device_psf[id] = dparam[id].psf.getPointerPSF();

		computeModel(id,0);
		Pointer hostoutput = Pointer.to(res);

		JCuda.cudaMemcpyAsync(hostoutput, device_model.withByteOffset((id*size*width*height+0*width*height)*Sizeof.DOUBLE), width*height*Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		res1D = new double[width*height];
		// width equals height, so this copies res element for element.
		for(int i=0; i < width; i++){
			for(int ii=0; ii < height; ii++){
				res1D[i*width+ii] = res[i*width+ii];
			}
		}
		return res1D;
	}
	
	/**
	 * Returns false when the fit is abandoned, either because all intensities fell under the
	 * photon threshold or because the score became NaN. Returns true after iterMax rounds; with
	 * iterMax of 0 or less it returns true without any step.
	 */
	public boolean localize(){
		// Waits for pending uploads, such as the subwindow copy, before the first model and score
		// are built.
		int cudaResult = JCuda.cudaStreamSynchronize(MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		if(cudaResult!=0){
			IJ.log("ERROR synchro localization "+cudaResult);
		}	
		
		// compute initial PSF
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();

		// computes likelihood
		double lik2 = getLikelihood();
		
		double oldX=Double.MAX_VALUE,oldY=Double.MAX_VALUE,oldZ=Double.MAX_VALUE;
		double distance = Double.MAX_VALUE;
		int nbIterDone = 0;
		
		// Each round steps Z, X, Y, then every intensity, then every background. Each step gets
		// the current score and returns the updated one, so the order matters: every minimizer
		// assumes the score it receives matches the current parameters.
		for(int i=0; i < iterMax; i++){
			lik2 = minimizeZ(lik2);
			// The multi-channel constructor leaves Z unbounded.
			if(thetaZ < minZ) thetaZ= minZ;
			if(thetaZ > maxZ) thetaZ= maxZ;
			lik2 = minimizeX(lik2);
			lik2 = minimizeY(lik2);
			lik2 = minimizeA();
			lik2 = minimizeB();
			
			distance = Math.sqrt((thetaX-oldX)*(thetaX-oldX) + (thetaY-oldY)*(thetaY-oldY) + (thetaZ-oldZ)*(thetaZ-oldZ));
			
			// stop when every intensity has fallen below the photon threshold
			boolean breaking = true;
			// The photon check starts only when i is 4, giving the intensities a few rounds to
			// grow from their seed values.
			if(i>3){	
				for(int a=0; a < thetaA.length; a++){
					for(int aa=0; aa < thetaA[0].length; aa++){
						if(thetaA[a][aa] > photonThreshold) breaking=false;
					}
				}
			}
			else{
				breaking=false;
			}
			
			if(distance < epsilon) nbIterDone=i;
			if(breaking || Double.isNaN(lik2)){				
				return false;
				}
			oldX=thetaX;
			oldY=thetaY;
			oldZ=thetaZ;
		}
		return true;
	}
	
	/**
	 * Logs the total score for Z from thetaZ-0.25 to just under thetaZ+0.25 in steps of 0.01,
	 * which is about 50 values. thetaZ is not changed, but device_psf and device_model are left at
	 * the last Z scanned.
	 */
	public void testZ(){
		
		int nbIterDone = 0;
		for(double i=thetaZ-0.25; i < thetaZ+0.25; i+=0.01){
			// compute PSF at this z
			for(int p=0; p < nbParam; p++){
				dparam[p].psf.computePSF(thetaX, thetaY, 0, i);
				device_psf[p] = dparam[p].psf.getPointerPSF();
			}
			
			computeModel();

			// computes likelihood
			double lik2 = getLikelihood();
			
			IJ.write(""+lik2+"    "+i);
		
		}
		
	}

	/**
	 * For each channel, takes the first and second derivative of that channel's score in thetaB[p]
	 * by central differences at ±h. It then tries a scaled Newton step and keeps it only if the
	 * score drops. It returns the total score over all channels.
	 */
	double minimizeB(){
		
		for(int p=0; p < nbParam; p++){
			double save = thetaB[p];
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
			computeModel(p);
			double lik2 = getLikelihood(p);
			thetaB[p]-=h;
			computeModel(p);
			//  computes likelihood
			double lik1 = getLikelihood(p);
			thetaB[p]+=2*h;
			computeModel(p);
			//  computes likelihood
			double lik3 = getLikelihood(p);
			thetaB[p]= save;
			double grad=0;
			// If the curvature is exactly zero the step falls back to the plain first derivative.
			// Otherwise it divides by the absolute curvature, so the step always runs downhill
			// even where the curve bends the wrong way.
			if(Math.abs((lik3+lik1-2*lik2)/(h*h)) == 0){
				 grad=(lik3-lik1)/(2*h);
			}else{
				grad=((lik3-lik1)/(2*h))/Math.abs((lik3+lik1-2*lik2)/(h*h));
			}
			// gamma takes only the values 1 and 0.1 (0.01 fails the test). If neither lowers the
			// score, the parameter stays at save and the model is rebuilt for it.
			for(double gamma=1; gamma > 0.02; gamma=gamma/10){  // parameter to tune
				thetaB[p]-= (gamma*grad);
				computeModel(p);
				//  computes likelihood
				double lik = getLikelihood(p);

				if(lik < lik2){
					break;
				}
				else{
					thetaB[p] = save;
					computeModel(p);
				}
			}
		}
		return getLikelihood();
	}
	
	/**
	 * Works like minimizeB but for each frame's intensity on its own, using only that frame's
	 * model slice and score. The PSF is rendered once per channel, since intensities do not change
	 * it.
	 */
	double minimizeA(){
		// The local h shadows the field: intensities use a step 100 times larger, 0.01.
		double h=this.h*100;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		
			for(int i=0; i < size; i++){
				double save = thetaA[p][i];
				computeModel(p,i);
				// Score of this frame alone, at the unchanged intensity; later trials are compared
				// with it.
				double lik2 = getLikelihood(p,i);
				thetaA[p][i]-=h;
				computeModel(p,i);
				//  computes likelihood
				double lik1 = getLikelihood(p,i);
				thetaA[p][i]+=2*h;
				computeModel(p,i);
				//  computes likelihood
				double lik3 = getLikelihood(p,i);
				thetaA[p][i]= save;
				
				double grad=0;
				if(Math.abs((lik3+lik1-2*lik2)/(h*h)) == 0){
					 grad=(lik3-lik1)/(2*h);
				}else{
					grad=((lik3-lik1)/(2*h))/Math.abs((lik3+lik1-2*lik2)/(h*h));
				}
				for(double gamma=1; gamma > 0.02; gamma=gamma/10){  // parameter to tune
					thetaA[p][i]-= (gamma*grad);
					computeModel(p,i);
					//  computes likelihood
					double lik = getLikelihood(p,i);

					if(lik < lik2){
						break;
					}
					else{
						thetaA[p][i] = save;
						computeModel(p,i);
					}
				}
				
			}
		}
		return getLikelihood();
	}
	
	
	/**
	 * Builds the PSF, model and score at the current parameters, then delegates to
	 * minimizeZ(double).
	 */
	double minimizeZ(){

		// compute initial PSF
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();

		// computes likelihood
		double lik2 = getLikelihood();
		
		return minimizeZ(lik2);
	}	
	
	/**
	 * lik2 must be the total score at the current parameters. The probes at Z-h and Z+h rebuild
	 * every channel's PSF and model.
	 */
	double minimizeZ(double lik2){
		double save=thetaZ;

		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ-h);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();
		// computes likelihood
		double lik1 = getLikelihood();
		
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ+h);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();

		// computes likelihood
		double lik3 = getLikelihood();

		double grad=0;
		// For example, with h = 0.0001 and scores lik1 = 10.2, lik2 = 10, lik3 = 10.4, the slope
		// is 0.2/0.0002 = 1000 and the curvature is 0.6/1e-8 = 6e7. That gives grad ≈ 1.67e-5, so
		// the first trial lowers Z by that amount.
		if(Math.abs((lik3+lik1-2*lik2)/(h*h)) == 0){
			 grad=(lik3-lik1)/(2*h);
		}else{
			grad=((lik3-lik1)/(2*h))/Math.abs((lik3+lik1-2*lik2)/(h*h));
		}
		for(double gamma=1; gamma > 0.02; gamma=gamma/10){  // parameter to tune
			thetaZ-= (gamma*grad);
			for(int p=0; p < nbParam; p++){
				dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
				device_psf[p] = dparam[p].psf.getPointerPSF();
			}

			computeModel();
			// computes likelihood
			double lik = getLikelihood();

			// When the step is accepted the model on the device matches the new Z, and the
			// returned score is the new one.
			if(lik < lik2){
				lik2 = lik;
				break;
			}
			else{
				// On rejection only thetaZ is restored, so the returned lik2 is still the score
				// for save.
				thetaZ = save;
			}
		}
		return lik2;
	}
	
	
	/**
	 * Builds the PSF, model and score at the current parameters, then delegates to
	 * minimizeX(double).
	 */
	double minimizeX(){
	
		// compute initial PSF
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();

		// computes likelihood
		double lik2 = getLikelihood();
		
		return minimizeX(lik2);
		
	}

	/**
	 * Same scheme as minimizeZ(double), with the probes and step applied to thetaX.
	 */
	double minimizeX(double lik2){
		double save=thetaX;

		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX-h, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();
		//  computes likelihood
		double lik1 = getLikelihood();

		
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX+h, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		computeModel();

		double lik3 = getLikelihood();

		double grad=0;
		if(Math.abs((lik3+lik1-2*lik2)/(h*h)) == 0){
			 grad=(lik3-lik1)/(2*h);
		}else{
			grad=((lik3-lik1)/(2*h))/Math.abs((lik3+lik1-2*lik2)/(h*h));
		}
		for(double gamma=1; gamma > 0.02; gamma=gamma/10){  // parameter to tune
			thetaX-= (gamma*grad);
			for(int p=0; p < nbParam; p++){
				dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
				device_psf[p] = dparam[p].psf.getPointerPSF();
			}
			computeModel();
			//  computes likelihood
			double lik = getLikelihood();

			if(lik < lik2){
				lik2 = lik;
				break;
			}
			else{
				thetaX = save;
			}
		}
		return lik2;
	}
	
	
	/**
	 * Builds the PSF, model and score at the current parameters, then delegates to
	 * minimizeY(double).
	 */
	double minimizeY(){

		// compute initial PSF
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();

		// computes likelihood
		double lik2 = getLikelihood();
		return minimizeY(lik2);
	}


	/**
	 * Same scheme as minimizeZ(double), with the probes and step applied to thetaY.
	 */
	double minimizeY(double lik2){
		double save=thetaY;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY-h, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		computeModel();
		//  computes likelihood
		double lik1 = getLikelihood();
		
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY+h, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		computeModel();

		double lik3 = getLikelihood();

		double grad=0;
		if(Math.abs((lik3+lik1-2*lik2)/(h*h)) == 0){
			 grad=(lik3-lik1)/(2*h);
		}else{
			grad=((lik3-lik1)/(2*h))/Math.abs((lik3+lik1-2*lik2)/(h*h));
		}
		for(double gamma=1; gamma > 0.02; gamma=gamma/10){  // parameter to tune
			thetaY-= (gamma*grad);
			for(int p=0; p < nbParam; p++){
				dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
				device_psf[p] = dparam[p].psf.getPointerPSF();
			}
			computeModel();
			//  computes likelihood
			double lik = getLikelihood();

			if(lik < lik2){
				lik2 = lik;
				break;
			}
			else{
				thetaY = save;
			}
		}
		return lik2;
	}
	
	/**
	 * Fills all of device_model from device_psf and the intensities, so device_psf must be current
	 * for every channel first. Frame i of channel p starts at p*size*width*height +
	 * i*width*height; with 10x10 frames and size 3, channel 1 frame 2 starts at 500 doubles, or
	 * 4000 bytes.
	 */
	void computeModel(){

		for(int p=0; p < nbParam; p++){
			for(int i=0; i < size; i++){
				MyVecDouble.mulScalar(custream,width*height,device_model.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
			} 
			// One add covers all size frames of the channel, because they are contiguous.
			MyVecDouble.addScalar(custream,width*height*size,device_model.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
		}
	}
	/**
	 * Rebuilds only channel p's block; other channels keep whatever model they held.
	 */
	void computeModel(int p){

		for(int i=0; i < size; i++){
			MyVecDouble.mulScalar(custream,width*height,device_model.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
		} 
		MyVecDouble.addScalar(custream,width*height*size,device_model.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
	}
	/**
	 * Rebuilds one frame slice, adding the background to that slice only.
	 */
	void computeModel(int p,int i){

		MyVecDouble.mulScalar(custream,width*height,device_model.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
		
		MyVecDouble.addScalar(custream,width*height,device_model.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_model.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),thetaB[p]);
	}
	
	// CRLB from the Fisher information, with the model derivative taken by central differences
	public double getCRLBX(){
		
		// Builds models at X-h and X+h in two separate buffers, then restores X and rebuilds
		// device_model, so the PSF and model end at the current parameters.
		double save=thetaX;

		thetaX=save-h;
		
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		
		for(int p=0;p<nbParam;p++){
			for(int i=0; i < size; i++){
				MyVecDouble.mulScalar(custream,width*height,device_model_prime.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
			} 
			MyVecDouble.addScalar(custream,width*height*size,device_model_prime.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model_prime.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
		}
		thetaX=save+h;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		
		for(int p=0;p<nbParam;p++){
			for(int i=0; i < size; i++){
				MyVecDouble.mulScalar(custream,width*height,device_model_second.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
			} 
			MyVecDouble.addScalar(custream,width*height*size,device_model_second.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model_second.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
		}
		thetaX=save;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		
		computeModel();
		
		// Computes the sum over all pixels of (dModel/dX)^2 / model, the Poisson Fisher
		// information for X taken by itself. The derivative is the central difference of the two
		// shifted models.
		MyVecDouble.sub(custream,totalsize,device_tmp,device_model_second,device_model_prime);
		MyVecDouble.divScalar(custream,totalsize,device_tmp,device_tmp,2*h);
		MyVecDouble.mul(custream,totalsize,device_tmp,device_tmp,device_tmp);
		MyVecDouble.div(custream,totalsize,device_tmp,device_tmp,device_model);
		JCublas2.cublasDgemv(handlecublas, 1, totalsize, 1, device_alpha, device_tmp, totalsize, device_ones, 1, device_beta, devres, 1);
		JCuda.cudaMemcpyAsync(hostresOne,devres,Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		
		// Returns the inverse square root of that sum; a sum of zero gives Infinity.
		return (1/Math.sqrt(resOne[0]));
	}
	
	/**
	 * Same as getCRLBX, with the derivative taken in Y.
	 */
	public double getCRLBY(){
		double save=thetaY;

		thetaY=save-h;
		
			
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		
		for(int p=0;p<nbParam;p++){
			for(int i=0; i < size; i++){
				MyVecDouble.mulScalar(custream,width*height,device_model_prime.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
			}
			MyVecDouble.addScalar(custream,width*height*size,device_model_prime.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model_prime.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
		}

		thetaY=save+h;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		for(int p=0;p<nbParam;p++){
			for(int i=0; i < size; i++){
				MyVecDouble.mulScalar(custream,width*height,device_model_second.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
			} 
			MyVecDouble.addScalar(custream,width*height*size,device_model_second.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model_second.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
		}
		
		thetaY=save;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		
		computeModel();
		
		MyVecDouble.sub(custream,totalsize,device_tmp,device_model_second,device_model_prime);
		MyVecDouble.divScalar(custream,totalsize,device_tmp,device_tmp,2*h);
		MyVecDouble.mul(custream,totalsize,device_tmp,device_tmp,device_tmp);
		MyVecDouble.div(custream,totalsize,device_tmp,device_tmp,device_model);
		JCublas2.cublasDgemv(handlecublas, 1, totalsize, 1, device_alpha, device_tmp, totalsize, device_ones, 1, device_beta, devres, 1);
		JCuda.cudaMemcpyAsync(hostresOne,devres,Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		
		return (1/Math.sqrt(resOne[0]));
	}
	
	/**
	 * Same as getCRLBX, with the derivative taken in Z.
	 */
	public double getCRLBZ(){
		double save=thetaZ;
		
		thetaZ=save-h;
		
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		
		for(int p=0;p<nbParam;p++){
			for(int i=0; i < size; i++){
				MyVecDouble.mulScalar(custream,width*height,device_model_prime.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
			}
			MyVecDouble.addScalar(custream,width*height*size,device_model_prime.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model_prime.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
		}

		thetaZ=save+h;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}

		for(int p=0;p<nbParam;p++){
			for(int i=0; i < size; i++){
				MyVecDouble.mulScalar(custream,width*height,device_model_second.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE),device_psf[p],thetaA[p][i]);
			} 
			MyVecDouble.addScalar(custream,width*height*size,device_model_second.withByteOffset(p*size*width*height*Sizeof.DOUBLE),device_model_second.withByteOffset(p*size*width*height*Sizeof.DOUBLE),thetaB[p]);
		}
				
		thetaZ=save;
		for(int p=0; p < nbParam; p++){
			dparam[p].psf.computePSF(thetaX, thetaY, 0, thetaZ);
			device_psf[p] = dparam[p].psf.getPointerPSF();
		}
		
		computeModel();
		
		MyVecDouble.sub(custream,totalsize,device_tmp,device_model_second,device_model_prime);
		MyVecDouble.divScalar(custream,totalsize,device_tmp,device_tmp,2*h);
		MyVecDouble.mul(custream,totalsize,device_tmp,device_tmp,device_tmp);
		MyVecDouble.div(custream,totalsize,device_tmp,device_tmp,device_model);
		JCublas2.cublasDgemv(handlecublas, 1, totalsize, 1, device_alpha, device_tmp, totalsize, device_ones, 1, device_beta, devres, 1);
		JCuda.cudaMemcpyAsync(hostresOne,devres,Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
	
		return (1/Math.sqrt(resOne[0]));
	}
	

	/**
	 * Applies MyVecDouble.computePoissonLikelihood pixel by pixel into device_tmp, then sums it.
	 * Lower is treated as better, since every step is kept only when this value drops.
	 */
	public double getLikelihood(){

		MyVecDouble.computePoissonLikelihood(custream, totalsize, device_tmp, device_subwindow, device_model);

		// With transpose, m = totalsize and n = 1, this multiplies device_tmp seen as a row by the
		// ones vector, giving one scalar in devres.
		JCublas2.cublasDgemv(handlecublas, 1, totalsize, 1, device_alpha, device_tmp, totalsize, device_ones, 1, device_beta, devres, 1);
		
		JCuda.cudaMemcpyAsync(hostresOne,devres,Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		
		return resOne[0];
	}
	
	/**
	 * Same score restricted to channel p's block of size frames, using matching offsets into the
	 * ones vector.
	 */
	public double getLikelihood(int p){

		MyVecDouble.computePoissonLikelihood(custream, size*width*height, device_tmp.withByteOffset(p*size*width*height*Sizeof.DOUBLE), device_subwindow.withByteOffset(p*size*width*height*Sizeof.DOUBLE), device_model.withByteOffset(p*size*width*height*Sizeof.DOUBLE));

		JCublas2.cublasDgemv(handlecublas, 1, size*width*height, 1, device_alpha, device_tmp.withByteOffset(p*size*width*height*Sizeof.DOUBLE), size*width*height, device_ones.withByteOffset(p*size*width*height*Sizeof.DOUBLE), 1, device_beta, devres, 1);
		
		JCuda.cudaMemcpyAsync(hostresOne,devres,Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		
		return resOne[0];
	}
	
	/**
	 * Same score restricted to frame i of channel p.
	 */
	public double getLikelihood(int p,int i){
		
		MyVecDouble.computePoissonLikelihood(custream, width*height, device_tmp.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE), device_subwindow.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE), device_model.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE));

		JCublas2.cublasDgemv(handlecublas, 1, width*height, 1, device_alpha, device_tmp.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE), width*height, device_ones.withByteOffset((p*size*width*height+i*width*height)*Sizeof.DOUBLE), 1, device_beta, devres, 1);
		
		JCuda.cudaMemcpyAsync(hostresOne,devres,Sizeof.DOUBLE,cudaMemcpyKind.cudaMemcpyDeviceToHost,MyCudaStream.getCudaStream_t(dparam[0].param.stream));
		
		return resOne[0];
	}
	
	
	
	/**
	 * Releases every buffer allocated in construct; the handles and stream came from MyCudaStream
	 * and are left alone. The object must not be used afterwards.
	 */
	public void free(){
		JCuda.cudaFree(device_subwindow);
		for(int i=0; i < device_psf.length;i++){
		}
		JCuda.cudaFree(device_model);
		JCuda.cudaFree(device_model_prime);
		JCuda.cudaFree(device_model_second);
		JCuda.cudaFree(device_tmp);
		JCuda.cudaFree(device_tmp2);
		JCuda.cudaFree(device_ones);
		JCuda.cudaFree(device_alpha);
		JCuda.cudaFree(device_beta);
		JCuda.cudaFree(devres);
	}
}
