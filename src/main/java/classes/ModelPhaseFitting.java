package classes;

import classes.Fourier.FourierTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class ModelPhaseFitting {
	double thetaX=0, thetaY=0, thetaZ=0, thetaA=5000, thetaB=1;
	/**
	 * Holds the value from the last computeLikelihood call; the minimize methods write their saved
	 * value back here when a step is rejected.
	 */
	double likelihood=0;
	/**
	 * Current model image, w by h, rebuilt by every computeF call from the theta fields.
	 */
	double [][] f;
	double [][] I;
	int w,h;
	double [][] phase;
	/**
	 * The outer loop in minimization stops once the likelihood changes by less than this between
	 * iterations.
	 */
	double epsilon=1.e-7;
	double zPositionPhase;
	/**
	 * Offsets that cut a centred w by h window out of the phase-sized FFT result.
	 */
	int decalX;
	int decalY;
	ModelPhaseParameters param;

	
	public ModelPhaseFitting(double[][] I, double [][] phase, double zPositionPhase, double zstep, double wavelength, double weightSizePupil){
		if((phase.length<I.length)||(phase[0].length<I[0].length))IJ.log("WARNING : phase should have a higher size than the ROI");
		// Odd sizes lose one row or column, e.g. 31 becomes 30; with a 64-wide phase, decalX is
		// then (64-30)/2 = 17.
		if(I.length%2==1)w=I.length-1;
		else w=I.length;
		if(I[0].length%2==1)h=I[0].length-1;
		else h=I[0].length;
		decalX=(phase.length-w)/2;
		decalY=(phase[0].length-h)/2;

		this.zPositionPhase=zPositionPhase;
		this.phase=phase;
		
		this.I=I;
		f=new double[w][h];
		
		double maxuv=0;
		FourierTransform ft = new FourierTransform(16);

		param = new ModelPhaseParameters(this.phase.length,zstep,wavelength,weightSizePupil);

	}
	
	/**
	 * Replaces only the data; X, Y, A and B keep their fitted values, so the next minimization
	 * starts from them while initZ searches Z again.
	 */
	public void modifyimage(double[][] I){
		this.I=I;
	}
	
	/**
	 * Coordinate descent: a Z grid search first, then rounds of one step each on Z, X, Y, A and B
	 * in that order, for at most iterMax rounds.
	 */
	public void minimization(int iterMax){
		double prevLik=0;

			
		initZ();
		computeF();
		
		for(int i=0;i<iterMax;i++){
			IJ.log("likelihood:"+likelihood+"    X:"+thetaX+"    Y:"+thetaY+"    Z:"+thetaZ+"    A:"+thetaA+"    B:"+thetaB);
				minimizeZ(1,100,8,0.001);

			// Keeps defocus within [-5, 5] after its step and before the other parameters are
			// updated.
			if(thetaZ<-5)thetaZ=-5;
			if(thetaZ>5)thetaZ=5;
			minimizeX(1,100,8,0.001);
			minimizeY(1,100,8,0.001);
			// A is counted in total intensity units (thetaA starts at 5000), so its step starts at
			// 1000 times the Newton ratio and shrinks tenfold on each rejection.
			minimizeA(1000,10,8,0.001);
			minimizeB(1,10,8,0.001);
			
			// prevLik starts at 0, so the first round is compared against zero rather than against
			// a previous likelihood.
			if(Math.abs(likelihood-prevLik)<epsilon)break;
			prevLik=likelihood;
		}
	}


	
	/**
	 * Brute-force start for Z: tries -3 to 3 in steps of 0.1, about 61 values, and keeps the
	 * lowest non-NaN likelihood; if every value is NaN, Z falls back to 0.
	 */
	public void initZ(){
		double lik, best;
		lik=Double.MAX_VALUE;
		best=0;
		for(double u=-3;u<=3;u+=0.1){
			thetaZ=u;
			computeLikelihood();
			if((!Double.isNaN(likelihood))&&(likelihood<lik)){
				lik=likelihood;
				best=u;
			}
		}
		
		thetaZ=best;
		
		computeLikelihood();
	}
	
	/**
	 * Diagnostic scan: sweeps Z, X, Y and A one at a time over -3 to 3 while the others keep their
	 * saved values, logs the four likelihoods per step and displays the model images of the X
	 * sweep; B is never varied.
	 */
	public void compAll(int iterMax){
		ImageShow.imshow(param.u, "u");
		ImageShow.imshow(param.v, "v");
		double saveZ=thetaZ;
		double saveX=thetaX;
		double saveY=thetaY;
		double saveA=thetaA;
		ArrayList<double[][]> im = new ArrayList<double[][]>();
		for(double z=-3;z<3;z+=0.1){
			
			thetaZ=z;
			computeLikelihood();
			double likZ=likelihood;
			thetaZ=saveZ;
			thetaX=z;
			computeLikelihood();
			im.add(param.duplicate(f));
			double likX=likelihood;
			thetaX=saveX;
			thetaY=z;
			computeLikelihood();
			double likY=likelihood;
			thetaY=saveY;
			thetaA=z;
			computeLikelihood();
			double likA=likelihood;
			thetaA=saveA;
			
			IJ.log(""+z+"    "+likX+"   "+likY+"  "+likZ+"  "+likA+"  ");
			

			
		}
		ImageShow.imshow(im, "imageX");
	}
	
	public double getA(){
		return thetaA;
	}
	public double getB(){
		return thetaB;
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
	 * Recomputes from the current parameters rather than returning the cached value.
	 */
	public double getLikelihood(){
		computeLikelihood();
		return likelihood;
	}
	/**
	 * Fills f from the current parameters and stores the negative log-likelihood; lower values
	 * mean a better fit.
	 */
	void computeLikelihood() {
		computeF();
		likelihood = 0; 
		for (int i=0; i<w; i++) {
			for (int ii=0; ii<h; ii++) {
				likelihood = likelihood + f[i][ii] - I[i][ii] * Math.log(f[i][ii]);
				
			}
		}

	}
	
	/**
	 * Sum of squared residuals between the model and the data, an alternative to the likelihood
	 * that the minimizers do not use.
	 */
	double computeErr() {
		computeF();
		double err=0;
		for (int i=0; i<w; i++) {
			for (int ii=0; ii<h; ii++) {
				err=err+(f[i][ii]-I[i][ii])*(f[i][ii]-I[i][ii]);
				
			}
		}
		return err;
	}
	
	/**
	 * Same sum as computeLikelihood but for a given model, leaving the likelihood field unchanged;
	 * the partial methods use it for their shifted models.
	 */
	double computeLikelihood(double [][]f) {
		double likelihood = 0; 
		for (int i=0; i<w; i++) {
			for (int ii=0; ii<h; ii++) {
				likelihood = likelihood + f[i][ii] - I[i][ii] * Math.log(f[i][ii]);
				
			}
		}
		return likelihood;
	}

	
	/**
	 * Damped Newton step on X: tries theta minus gamma times the ratio from partialX, accepts it
	 * if the likelihood is not NaN and does not rise, otherwise restores X and divides gamma by
	 * gammaStep, e.g. 1, 0.01, 1e-4 for up to iter tries.
	 */
	void minimizeX(double gammaInit, double gammaStep, int iter, double hdec) {
		computeLikelihood();
		double lik = likelihood;
		double old = thetaX; 
		double gamma = gammaInit;
	
		for (double t=0; t<iter; t++) {
			thetaX -= gamma * partialX(hdec);
			computeLikelihood();
			if (! Double.isNaN(likelihood) && (likelihood<=lik)) break; // step is accepted!
			likelihood = lik;
			thetaX = old; 
			gamma /= gammaStep; 
		}
		
	}
	
	/**
	 * Same accept-or-shrink scheme as minimizeX, applied to Y.
	 */
	void minimizeY(double gammaInit, double gammaStep, int iter, double hdec) {
		computeLikelihood();
		double lik = likelihood;
		double old = thetaY; 
		double gamma = gammaInit;
		for (double t=0; t<iter; t++) {
			thetaY -= gamma * partialY(hdec);
			computeLikelihood();
			if (! Double.isNaN(likelihood) && (likelihood<=lik)) break; // step is accepted!
			likelihood = lik;
			thetaY = old; 
			gamma /= gammaStep; 
		}
		
	}
	
	/**
	 * Same scheme applied to defocus Z.
	 */
	void minimizeZ(double gammaInit, double gammaStep, int iter, double hdec) {
		computeLikelihood();
		double lik = likelihood;
		double old = thetaZ; 
		double gamma = gammaInit;
		for (double t=0; t<iter; t++) {
			thetaZ -= gamma * partialZ(hdec);
			computeLikelihood();
			if (! Double.isNaN(likelihood) && (likelihood<=lik)) break; // step is accepted!
			likelihood = lik;
			thetaZ = old; 
			gamma /= gammaStep; 
		}
		
	}
	
	/**
	 * Same scheme applied to amplitude A.
	 */
	void minimizeA(double gammaInit, double gammaStep, int iter, double hdec) {
		computeLikelihood();
		double lik = likelihood;
		double old = thetaA; 
		double gamma = gammaInit;
		for (double t=0; t<iter; t++) {
			thetaA -= gamma * partialA(hdec);
			computeLikelihood();
			if (! Double.isNaN(likelihood) && (likelihood<=lik)) break; // step is accepted!
			likelihood = lik;
			thetaA = old; 
			gamma /= gammaStep; 
		}
		
	}
	
	
	/**
	 * Same scheme applied to background B.
	 */
	void minimizeB(double gammaInit, double gammaStep, int iter, double hdec) {
		computeLikelihood();
		double lik = likelihood;
		double old = thetaB; 
		double gamma = gammaInit;
		for (double t=0; t<iter; t++) {
			thetaB -= gamma * partialB(hdec);
			computeLikelihood();
			if (! Double.isNaN(likelihood) && (likelihood<=lik)) break; // step is accepted!
			likelihood = lik;
			thetaB = old; 
			gamma /= gammaStep; 
		}
		
	}
	

	
	/**
	 * Returns the first derivative divided by the second, both from central differences. Example:
	 * lik1=10, lik2=6, centre 7, hdec=0.001 gives 2000 over 2e6, a step of 0.001; a flat curvature
	 * yields an infinite or NaN ratio, which the caller's NaN and increase test then rejects.
	 */
	double partialX(double hdec) {
		double[][] f1=computeF(thetaX+hdec,thetaY,thetaZ,thetaA,thetaB);
		double[][] f2=computeF(thetaX-hdec,thetaY,thetaZ,thetaA,thetaB);
		// Recomputes the centre likelihood, which the second difference needs.
		computeLikelihood();
		
		double lik1=computeLikelihood(f1);
		double lik2=computeLikelihood(f2);
		double partialX = (lik1 - lik2) / (2*Math.abs(hdec));
		double partialXX = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
		return (partialX / partialXX);	
	}

	double partialY(double hdec) {
		double[][] f1=computeF(thetaX,thetaY+hdec,thetaZ,thetaA,thetaB);
		double[][] f2=computeF(thetaX,thetaY-hdec,thetaZ,thetaA,thetaB);
		
		computeLikelihood();
		double lik1=computeLikelihood(f1);
		double lik2=computeLikelihood(f2);
		
		double partialY = (lik1 - lik2) / (2*Math.abs(hdec));
		double partialYY = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);

		return (partialY / partialYY);	
	}
	
	double partialZ(double hdec) {
		double[][] f1=computeF(thetaX,thetaY,thetaZ+hdec,thetaA,thetaB);
		double[][] f2=computeF(thetaX,thetaY,thetaZ-hdec,thetaA,thetaB);
		computeLikelihood();
		
		double lik1=computeLikelihood(f1);
		double lik2=computeLikelihood(f2);
		double partialZ = (lik1 - lik2) / (2*Math.abs(hdec));
		double partialZZ = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
		return (partialZ / partialZZ);	
	}
	
	double partialA(double hdec) {
		double[][] f1=computeF(thetaX,thetaY,thetaZ,thetaA+hdec,thetaB);
		double[][] f2=computeF(thetaX,thetaY,thetaZ,thetaA-hdec,thetaB);
		computeLikelihood();
		
		double lik1=computeLikelihood(f1);
		double lik2=computeLikelihood(f2);
		double partialA = (lik1 - lik2) / (2*Math.abs(hdec));
		double partialAA = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
		return (partialA / partialAA);	

	}
	
	double partialB(double hdec) {
		double[][] f1=computeF(thetaX,thetaY,thetaZ,thetaA,thetaB+hdec);
		double[][] f2=computeF(thetaX,thetaY,thetaZ,thetaA,thetaB-hdec);
		computeLikelihood();
		
		double lik1=computeLikelihood(f1);
		double lik2=computeLikelihood(f2);
		double partialB = (lik1 - lik2) / (2*Math.abs(hdec));
		double partialBB = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
		return (partialB / partialBB);	

	}
	
	/**
	 * Scales the unit-sum model by A and adds B; negative pixels become 1e-7 so the log in the
	 * likelihood never sees a negative argument.
	 */
	void computeF() {
		f=dataGenerator(thetaX, thetaY, thetaZ);
		for (int i=0; i<w; i++) {
			for (int ii=0; ii<h; ii++) {
				f[i][ii]=f[i][ii]*thetaA+thetaB;
				if(f[i][ii]<0)f[i][ii]=1e-7;
			}
		}
	}
	/**
	 * Same as computeF but on explicit parameters, returning a new array and leaving f and the
	 * theta fields unchanged.
	 */
	double[][] computeF(double x, double y, double z, double a, double b) {
		double[][] f=dataGenerator(x, y, z);
		for (int i=0; i<w; i++) {
			for (int ii=0; ii<h; ii++) {
				f[i][ii]=f[i][ii]*a+b;
				if(f[i][ii]<0)f[i][ii]=1e-7;
			}
		}
		return f;
	}
	
	double[][] dataGenerator(double deltaX, double deltaY, double deltaZ) {
		FourierTransform ft = new FourierTransform(16);

		//---------------------------
		//  apply tilt and defocus to the phase
		//---------------------------
		double [][] phas = new double[phase.length][phase[0].length];
		for (int i=0;i<phase.length;i++){
			for (int ii=0;ii<phase[0].length;ii++){
				// Adds tilt ramps u and v scaled by X and Y and subtracts the defocus parabola
				// scaled by Z, then forms the pupil field, inverse FFT, centring shift and squared
				// magnitude.
				phas[i][ii] = phase[i][ii] + (deltaX*param.u[i][ii] + deltaY*param.v[i][ii])*param.weightXY - deltaZ*param.parabola[i][ii]*param.weightZ;
			}
		}

		double [][] realF = ft.getReal(param.pupilMask,phas);
		double [][] imagF = ft.getImag(param.pupilMask,phas);
		double [][] real = new double [phase.length][phase[0].length];
		double [][] imag = new double [phase.length][phase[0].length];

		ft.ifft(realF,imagF,real,imag);
		//---------------------------------
		// Shift result from FFT
		//---------------------------------
		real = ft.shift2D(real);
		imag = ft.shift2D(imag);

		double[][] magn = ft.getMagnitude(real, imag); 
		double[][] resSplit = new double[w][h];

		//---------------------------------
		// crop the centered ROI and normalize its intensity
		//---------------------------------

		double som=0;
		for (int i=0;i<w;i++){
			for (int ii=0;ii<h;ii++){
				// Intensity is the squared magnitude, read from the centred window given by decalX
				// and decalY.
				resSplit[i][ii] = (magn[i+decalX][ii+decalY])*(magn[i+decalX][ii+decalY]) ;
				
				som+=resSplit[i][ii];
			}
		}
		
		for (int i=0;i<w;i++){
			for (int ii=0;ii<h;ii++){
				// Normalises the window to sum 1, so A carries the total intensity and B the
				// per-pixel background.
				resSplit[i][ii] = resSplit[i][ii]*1./som;
			}
		}
	
		return resSplit;
	}
	
	
	
	/////////////////////////////////////
	///       shows double image      ///
	/////////////////////////////////////
		void imshow(double[][] im, String title){
			// The first array index becomes the x coordinate of the displayed image.
			ImageProcessor ip = new FloatProcessor(im.length,im[0].length);
			for(int i=0;i<im.length;i++){
				for(int ii=0;ii<im[0].length;ii++){
					ip.putPixelValue(i, ii, (float)im[i][ii]);
				}
			}
			ImagePlus imp = new ImagePlus(""+title,ip);
			imp.show();	
		}
}
