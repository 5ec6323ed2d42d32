package classes;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.apache.commons.math3.special.Erf;

/**
 * Compute the Cramer Rao lower bounds and maximum likelihood esimation at the same time
 * for an astigmatic fit
 *
 */
public class ModelGaussAstig {	
	/** the pixel intensities */
	double[][] x;
	
	/** the computed theoretical model intensity */
	public double[][] mu;
	/** maximum number of iterations */
	int iterMax=100;

	/**
	 * Negative log-likelihood from the last computeLikelihood call. The step methods use it as the
	 * value to beat, so it must match the current mu.
	 */
	double likelihood;
	/** parameter for the Gaussian PSF */
	public double thetaI=35000,thetaX, thetaY;
	/** parameter for the Gaussian PSF (sigma) */
	public double thetaSx=0,thetaSy=0;
	/** background */
	public double thetaBG=300;
	
	/** 2D pixel intergrated Gaussian PSFs */
	private double[][] deltaEx,deltaEy;
	/**
	 * Standard normal density at 0, about 0.3989.
	 */
	private double G0=1.0/Math.sqrt(2*Math.PI);
	/** Pixel edge offsets (G1X, G3X) and their Gaussian terms (G2X, G4X). For the Gaussian terms fractions see Eq. 24&25, Ober 2004 */
	private double[][] G1X,G2X,G3X,G4X;
	/** Pixel edge offsets (G1Y, G3Y) and their Gaussian terms (G2Y, G4Y). For the Gaussian terms fractions see Eq. 24&25, Ober 2004 */
	private double[][] G1Y,G2Y,G3Y,G4Y;
	
	// Derived parameter for sigma
	private double partial1sigmax_z;
	private double partial1sigmay_z;
	private double partial2sigmax_z;
	private double partial2sigmay_z;

	/** 1st partial derivative of mu for the parameter currently estimated */
	private double[][] partial1;
	
	/**
	 * Set only by the registration constructor, and only when a non-null pf is given.
	 */
	PolynomialFit pf=null;	
	/** boolean indicating whether polynomial registration should be applied (true) or not (false) */
	boolean withregistration=false;	
	/** boolean indicating whether drift-correction should be applied (true) or not (false) */
	boolean withdriftcorrection=false;	
	/** x,y cooridates are pre-transformed */
	private double[][][] xyRegistered; 
	/** x,y cooridates are pre-drift-corrected */
	private double[][][] xyDrifted; 
	/** 
	 * parameter to indicate the kind of astigmatic fit 
	 *  3 the sigmas in x and y are fitted as well
	 * */
	int methodAstigmatism=0;
	
	public ModelGaussAstig(double[][] x,int methodAstigmatism) {	
		this.methodAstigmatism=methodAstigmatism;	
		constructor(x);
	}
	
	public ModelGaussAstig(double[][] x,int methodAstigmatism,PolynomialFit pf,int originX, int originY){
		if(pf!=null){
			this.pf=pf;
			withregistration=true;
			int dimension=2;
			this.xyRegistered=new double [dimension][x.length][x[0].length];
			double[] v=new double[dimension];
			for(int i=0;i<x.length;i++){
				for(int ii=0;ii<x[0].length;ii++){				
					// The pixel is moved to the full image frame by adding the origin, transformed
					// there, and moved back. xyRegistered therefore holds local coordinates of the
					// registered pixel centres.
					v[0]=(double)i+originX;
					v[1]=(double)ii+originY;
	
					v=pf.transform(v);				
					xyRegistered[0][i][ii]=v[0]-originX;
					xyRegistered[1][i][ii]=v[1]-originY;
				}
			}
		}	
		this.methodAstigmatism=methodAstigmatism;
		// With a null pf the model uses plain pixel indices.
		constructor(x);
	}
	
	public ModelGaussAstig(double[][] x,int methodAstigmatism,double driftX, double driftY) {		
		withdriftcorrection=true;
		int dimension=2;
		this.xyDrifted=new double [dimension][x.length][x[0].length];
		double[] v=new double[dimension];
		for(int i=0;i<x.length;i++){
			for(int ii=0;ii<x[0].length;ii++){				
				// Drift is removed by shifting every pixel centre, so pixel i sits at i - driftX
				// in the model.
				xyDrifted[0][i][ii]=(double)i-driftX;
				xyDrifted[1][i][ii]=(double)ii-driftY;				
			}
		}
	
		this.methodAstigmatism=methodAstigmatism;
		constructor(x);
	}
	
	private void constructor(double[][] x){			
		this.x=x;		
		// Integer division, so a 7-pixel side starts at 3, the centre of pixel 3. thetaSx and
		// thetaSy are still 0 here, which puts a division by zero into every rate. Positive sigmas
		// must be set with initParampeters before run or any CRLB.
		this.thetaX=x.length/2;
		this.thetaY=x[0].length/2;
		
		this.deltaEx=new double[x.length][x[0].length];
		this.deltaEy=new double[x.length][x[0].length];
		this.partial1=new double[x.length][x[0].length];
		this.mu=new double[x.length][x[0].length];
		this.G1X=new double[x.length][x[0].length];
		this.G2X=new double[x.length][x[0].length];
		this.G3X=new double[x.length][x[0].length];
		this.G4X=new double[x.length][x[0].length];
		this.G1Y=new double[x.length][x[0].length];
		this.G2Y=new double[x.length][x[0].length];
		this.G3Y=new double[x.length][x[0].length];
		this.G4Y=new double[x.length][x[0].length];
		
		updateAfterThetaX();
		updateAfterThetaY();
		updateAfterAll();
	}
	
	public void initParampeters(double thetaI,double thetaX, double thetaY,double thetaSx, double thetaSy,double thetaBG){
		this.thetaI=thetaI;
		this.thetaX=thetaX;
		this.thetaY=thetaY;
		this.thetaSx=thetaSx;
		this.thetaSy=thetaSy;
		this.thetaBG=thetaBG;
		// estimate the Gaussian rates in both x and y
		updateAfterThetaX();
		updateAfterThetaY();
		updateAfterAll();
	}
	
	/**
	 * maximum likelihood fit
	 */
	void run(){	
		// Needs mu to match the current parameters, which the constructor and initParampeters
		// ensure.
		double err=computeLikelihood();
		// MLE fit
		for(int t=0;t<iterMax;t++){						
			
			// Parameters are updated one at a time, and each step sees the values just changed by
			// the steps before it.
			computeI();
			computeX();			
			computeY();
			// Sigmas are fitted only for method 3; otherwise they keep the values given by
			// initParampeters or the setters.
			if(methodAstigmatism==3){
				computeSx();			
				computeSy();			
			}
			computeBG();
				
			double errn=computeLikelihood();
				
			// Stops once a full sweep lowers the negative log-likelihood by less than 0.001, or
			// after iterMax sweeps.
			if((err-errn)<0.001){	
				break;
			}else{
				err=errn;
			}						
		}
	}
	
	/** Set fit parameter for x shift */
	public void setX(double thetaX){
		this.thetaX=thetaX;
		updateAfterThetaX();
		updateAfterAll();
	}
	
	/** Set fit parameter for y shift */
	public void setY(double thetaY){
		this.thetaY=thetaY;
		updateAfterThetaY();
		updateAfterAll();
	}
	
	/** Set fit parameter for sigma x  */
	public void setSx(double thetaSx){
		this.thetaSx=thetaSx;
		updateAfterThetaX();
		updateAfterAll();
	}
	
	/** Set fit parameter for sigma y */
	public void setSy(double thetaSy){
		this.thetaSy=thetaSy;
		updateAfterThetaY();
		updateAfterAll();
	}
	
	/** Return fit parameter for x shift from a fit */
	public double getX(){		
		return thetaX;
	}
	
	/** Return fit parameter for y shift from a fit  */
	public double getY(){
		return thetaY;
	}
	
	/** Return fit parameter for sigma x from a fit*/
	public double getSx(){
		return thetaSx;
	}
	
	/** Return fit parameter for sigma y from a fit  */
	public double getSy(){
		return thetaSy;
	}
	
	/** Return fit parameter for Intensity from a fit  */
	public double getI(){
		return thetaI;
	}
	
	/** Return fit parameter for BG from a fit  */
	public double getBG(){
		return thetaBG;
	}
	
	/** Return computed mu */
	public double[][] getMu(){
		return mu;
	}

	

	/**
	 * Estimate x with Newton-Rapson iteration equation 
	 */
	public void computeX(){						
		computePartial1Mu_x();	
		
		// Damped Newton step: each rejected try divides the step by 10 (alpha 1, 0.1, 0.01).
		// partial1 is filled once above at the old theta, which stays valid because theta is reset
		// before every retry. After three rejected tries thetaX keeps its old value.
		int loop=3;
		double alpha=1;
		double factor=0.1;
		double oldtheta=thetaX;
		
		double previousLikelihood=likelihood;
		boolean ok=false;		
		for(int i=0;i<loop && !ok;i++){
			thetaX=thetaX-alpha*partial1Likelihood_x()/partial2Likelihood_x();
			
			updateAfterThetaX();
			updateAfterAll();
			computeLikelihood();
		
			// A step is kept only if the negative log-likelihood is not NaN and does not rise.
			if(Double.isNaN(likelihood) || likelihood>previousLikelihood){
				alpha*=factor;
				// Restoring theta alone is not enough. The G terms, mu and likelihood must be
				// rebuilt so the next try and the next parameter start from the old state.
				thetaX=oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}					
		}	
	}	
	
	/** Compute Cramer Rao Lower Bound for x shift estimate*/
	public double computeCRLB_X(){
		computePartial1Mu_x();	
		return computeCRLBfisher();
	}
	
	/** Compute first partial derivates for x */
	public void computePartial1Mu_x(){
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				partial1[i][j]=partial1Mu_x(i,j);
			}
		}		
	}

	/**
	 * Estimate y with Newton-Rapson iteration equation 
	 */
	public void computeY(){						
		computePartial1Mu_y();			
		
		int loop=3;
		double alpha=1;
		double factor=0.1;
		double oldtheta=thetaY;
		
		double previousLikelihood=likelihood;
		boolean ok=false;	
		for(int i=0;i<loop && !ok;i++){
			thetaY=thetaY-alpha*partial1Likelihood_y()/partial2Likelihood_y();
			
			updateAfterThetaY();
			updateAfterAll();
			computeLikelihood();
	
			if(Double.isNaN(likelihood) || likelihood>previousLikelihood){
				alpha*=factor;
				thetaY=oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}					
		}
	}
	
	/** Compute Cramer Rao Lower Bound for y shift estimate*/
	public double computeCRLB_Y(){
		computePartial1Mu_y();	
		return computeCRLBfisher();
	}
	
	/** Compute first partial derivates for y */
	public void computePartial1Mu_y(){
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				partial1[i][j]=partial1Mu_y(i,j);
			}
		}		
	}
	
	/**
	 * Estimate sx with Newton-Rapson iteration equation 
	 */
	public void computeSx(){							
		computePartial1Mu_Sx();					
		
		int loop=3;
		double alpha=1;
		double factor=0.1;
		double oldtheta=thetaSx;
		
		double previousLikelihood=likelihood;
		boolean ok=false;	
		for(int i=0;i<loop && !ok;i++){
			thetaSx=thetaSx-alpha*partial1Likelihood_Sx()/partial2Likelihood_Sx();
			
			// Sigma x enters deltaEx and G2X/G4X, so a change to thetaSx needs the x-rate refresh,
			// not only updateAfterAll.
			updateAfterThetaX();
			updateAfterAll();			
			computeLikelihood();
	
			if(Double.isNaN(likelihood) || likelihood>previousLikelihood){
				alpha*=factor;
				thetaSx=oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}					
		}
	}
	
	/**
	 * Estimate sy with Newton-Rapson iteration equation 
	 */
	public void computeSy(){				
		computePartial1Mu_Sy();					
		
		int loop=3;
		double alpha=1;
		double factor=0.1;
		double oldtheta=thetaSy;
		
		double previousLikelihood=likelihood;
		boolean ok=false;	
		for(int i=0;i<loop && !ok;i++){
			thetaSy=thetaSy-alpha*partial1Likelihood_Sy()/partial2Likelihood_Sy();
			
			// Sigma y enters deltaEy and G2Y/G4Y, so a change to thetaSy needs the y-rate refresh.
			updateAfterThetaY();
			updateAfterAll();			
			computeLikelihood();
	
			if(Double.isNaN(likelihood) || likelihood>previousLikelihood){
				alpha*=factor;
				thetaSy=oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}					
		}
	}
	
	/** Compute Cramer Rao Lower Bound for sigma x estimate*/
	public double computeCRLB_Sx(){
		computePartial1Mu_Sx();	
		return computeCRLBfisher();
	}
	
	/** Compute Cramer Rao Lower Bound for sigma y estimate*/
	public double computeCRLB_Sy(){
		computePartial1Mu_Sy();	
		return computeCRLBfisher();
	}
	
	/** Compute first partial derivates for sigma x */
	public void computePartial1Mu_Sx(){
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				partial1[i][j]=partial1Mu_sigmax(i,j);
			}
		}		
	}
	
	/** Compute first partial derivates for sigma y */
	public void computePartial1Mu_Sy(){
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				partial1[i][j]=partial1Mu_sigmay(i,j);
			}
		}		
	}
	
	/**
	 * Estimate intensity with Newton-Rapson iteration equation 
	 * note that the second partial derivative of mu for I vanishes (eq. 36 in supporting inf. g)
	 * 
	 */
	public void computeI(){						
		computePartial1Mu_I();			
		
		int loop=3;
		double alpha=1;
		double factor=0.1;
		double oldthetaI=thetaI;
		
		double previousLikelihood=likelihood;
		boolean ok=false;	
		for(int i=0;i<loop && !ok;i++){
			// mu is linear in I, so its second derivative is 0 and partial2Likelihood_I keeps only
			// the -dmu^2*x/mu^2 term.
			thetaI=thetaI-alpha*partial1Likelihood_I()/partial2Likelihood_I();		
			// deltaEx and deltaEy do not depend on I, so only mu and the likelihood need
			// rebuilding.
			updateAfterAll();						
			computeLikelihood();		
	
			if(Double.isNaN(likelihood) || likelihood>previousLikelihood){
				alpha*=factor;
				thetaI=oldthetaI;			
				updateAfterAll();
			}else{
				ok=true;
			}					
		}
	}
	
	/** Compute Cramer Rao Lower Bound for I estimate*/
	public double computeCRLB_I(){
		computePartial1Mu_I();	
		return computeCRLBfisher();
	}
	
	/** Compute first partial derivates for I */
	public void computePartial1Mu_I(){
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				partial1[i][j]=partial1Mu_I(i,j);
			}
		}		
	}
	
	/**
	 * Estimate BG with Newton-Rapson iteration equation 
	 */
	public void computeBG(){						
		computePartial1Mu_BG();			

		int loop=3;
		double alpha=1;
		double factor=0.1;
		double oldtheta=thetaBG;
		
		double previousLikelihood=likelihood;
		boolean ok=false;	
		for(int i=0;i<loop && !ok;i++){
			// mu is linear in BG with derivative 1, and the BG likelihood derivatives use that
			// directly without reading partial1.
			thetaBG=thetaBG-alpha*partial1Likelihood_BG()/partial2Likelihood_BG();
						
			updateAfterAll();			
			computeLikelihood();
	
			if(Double.isNaN(likelihood) || likelihood>previousLikelihood){
				alpha*=factor;
				thetaBG=oldtheta;
				updateAfterAll();
			}else{
				ok=true;
			}					
		}
	}
	
	/** Compute Cramer Rao Lower Bound for BG estimate*/
	public double computeCRLB_BG(){
		computePartial1Mu_BG();	
		return computeCRLBfisher();
	}
	
	/** Compute first partial derivates for BG */
	public void computePartial1Mu_BG(){
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				// Filled only for the Cramer Rao bound; the BG Newton step does not read partial1.
				partial1[i][j]=1;
			}
		}		
	}
	
	/** Re-compute Gaussian rates after a change for x*/
	public void updateAfterThetaX(){		
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){			
				deltaEx[i][j]=deltaEx(i,j);
				if(withregistration){
					// Pixel i covers [i-0.5, i+0.5]. G1X and G3X are the lower and upper edge
					// offsets from thetaX, and G2X, G4X are the unnormalised Gaussian at those
					// edges. Registration is tested before drift.
					G1X[i][j]=((xyRegistered[0][i][j]-thetaX-0.5));	
					G3X[i][j]=(xyRegistered[0][i][j]-thetaX+0.5);				
				}else{
					if(withdriftcorrection){
						G1X[i][j]=(xyDrifted[0][i][j]-thetaX-0.5);	
						G3X[i][j]=(xyDrifted[0][i][j]-thetaX+0.5);
					}else{			
						G1X[i][j]=(i-thetaX-0.5);	
						G3X[i][j]=(i-thetaX+0.5);
					}
				}
				G2X[i][j]=Math.exp(-(G1X[i][j]*G1X[i][j])/(2*thetaSx*thetaSx));
				G4X[i][j]=Math.exp(-(G3X[i][j]*G3X[i][j])/(2*thetaSx*thetaSx));	
			}	
		}			
	}
	
	/** Re-compute Gaussian rates after a change for y*/
	public void updateAfterThetaY(){		
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				deltaEy[i][j]=deltaEy(i,j);			
				if(withregistration){
					G1Y[i][j]=xyRegistered[1][i][j]-thetaY-0.5;
					G3Y[i][j]=xyRegistered[1][i][j]-thetaY+0.5;	
				}else{
					if(withdriftcorrection){
						G1Y[i][j]=xyDrifted[1][i][j]-thetaY-0.5;
						G3Y[i][j]=xyDrifted[1][i][j]-thetaY+0.5;	
					}else{
						G1Y[i][j]=j-thetaY-0.5;
						G3Y[i][j]=j-thetaY+0.5;
					}						
				}
				G2Y[i][j]=Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2*thetaSy*thetaSy));	
				G4Y[i][j]=Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2*thetaSy*thetaSy));	
			}
		}		
	}
			
	/**
	 * re-compute mu-values and likelihood 
	 */
	public void updateAfterAll(){
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){
				mu[i][j]=mu_xy(i,j);
			}
		}	
		
		computeLikelihood();
	}
	
	private double computeCRLBfisher(){		
		double crlb=0;		
				
			for(int i=0;i< x.length; i++){
				for(int j=0; j< x[0].length; j++){
				// Poisson Fisher information for one parameter, the sum of (dmu/dtheta)^2/mu. Only
				// this diagonal term is used, so the bound leaves out correlation with the other
				// parameters.
				crlb=crlb+(1.0/mu[i][j])*partial1[i][j]*partial1[i][j];				
			}
		}		
		
		// Variance bound for the parameter whose derivative is in partial1. If every derivative is
		// 0 this is 1/0, which gives Infinity.
		return 1.0/crlb;	
	}
	
	/**
	 * compute the negative log posterior probability for poisson distributed values of x given mu,
	 * with log(x!) approximated by x ln x - x
	 * 
	 * @return -log(p(x|mu))
	 */
	public double computeLikelihood(){		
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				// Per pixel this is mu - x + x*ln(x/mu): the Poisson term with log(x!) replaced by
				// x ln x - x. It is never negative and is 0 when mu equals x, so x=100 and mu=100
				// give 0. A pixel of 0 or less takes x ln x - x as 0, as 0*log(0) is NaN in Java.
				// mu must stay positive for log(mu).
				L=L- (x[i][j]*Math.log(mu[i][j])+(-mu[i][j])-(x[i][j] > 0 ? x[i][j]*Math.log(x[i][j])-x[i][j] : 0));				
			}
		}
	
		likelihood=L;
		
		return L;		
	}
		
	/**
	 * first partial derivative for x given the posterior parameters
	 * 
	 * @return dl(theta)/dx
	 */
	public double partial1Likelihood_x(){		
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				// dl/dtheta = sum of dmu*(x/mu - 1). It reads partial1, so the matching
				// computePartial1Mu_* must run first. The _y, _I, _Sx and _Sy versions are the
				// same sum and differ only in what partial1 holds.
				L=L+ partial1[i][j]*(x[i][j]/mu[i][j] -1);
			}
		}
		
		return L;		
	}

	/**
	 * second partial derivative for x given the posterior parameters
	 * 
	 * @return d(d(l(theta)dx))/dx^2
	 */
	public double partial2Likelihood_x(){		
		double L=0;
		double d2mux=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				d2mux=partial2Mu_x(i,j);
				L=L+ d2mux*(x[i][j]/mu[i][j] -1);
				// Exact second derivative of l, d2mu*(x/mu - 1) - dmu^2*x/mu^2. Its first term
				// vanishes when the model fits the data.
				L=L-partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]) );
			}
		}
		
		return L;			
	}

	/**
	 * first partial derivative for y given the posterior parameters
	 * 
	 * @return dl(theta)/dy
	 */
	public double partial1Likelihood_y(){		
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				L=L+ partial1[i][j]*(x[i][j]/mu[i][j] -1);
			}
		}
		return L;		
	}

	/**
	 * second partial derivative for y given the posterior parameters
	 * 
	 * @return d(d(l(theta)dy))/dy^2
	 */
	public double partial2Likelihood_y(){		
		double L=0;
		double d2mux=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				d2mux=partial2Mu_y(i,j);
				L=L+ d2mux*(x[i][j]/mu[i][j] -1);
				L=L-partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]) );
			}
		}

		return L;			
	}

	/**
	 * first partial derivative for I given the posterior parameters
	 * equation 30 in supporting inf. g
	 * 
	 * @return dl(theta)/dI
	 */
	private double partial1Likelihood_I(){
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				L=L+ partial1[i][j]*(x[i][j]/mu[i][j] -1);
			}
		}		
		
		return L;		
	}


	/**
	 * second partial derivative for I given the posterior parameters
	 * 
	 * @return d(d(l(theta)dI))/dI^2
	 */
	private double partial2Likelihood_I(){		
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				L=L-partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]) );
			}
		}
		
		return L;			
	}
	
	/**
	 * first partial derivative for sigmax given the posterior parameters
	 * 
	 * @return dl(theta)/dsigmax
	 */
	public double partial1Likelihood_Sx(){		
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				L=L+ partial1[i][j]*(x[i][j]/mu[i][j] -1);
			}
		}
		
		return L;			
	}
	
	/**
	 * second partial derivative for sigmax given the posterior parameters
	 * 
	 * @return d(d(l(theta)dsigmax))/dsigmax^2
	 */
	public double partial2Likelihood_Sx(){		
		double L=0;		
		double d2muSx=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				d2muSx=partial2Mu_sigmax(i,j);
				L=L+ d2muSx*(x[i][j]/mu[i][j] -1);
				L=L-partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]) );
			}
		}
		return L;			
	}
	
	/**
	 * first partial derivative for sigmay given the posterior parameters
	 * 
	 * @return dl(theta)/dsigmay
	 */
	public double partial1Likelihood_Sy(){		
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				L=L+ partial1[i][j]*(x[i][j]/mu[i][j] -1);				
			}
		}
		
		return L;			
	}
		
	/**
	 * second partial derivative for sigmay given the posterior parameters
	 * 
	 * @return d(d(l(theta)dsigmay))/dsigmay^2
	 */
	public double partial2Likelihood_Sy(){		
		double L=0;		
		double d2muSy=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				d2muSy=partial2Mu_sigmay(i,j);
				L=L+ d2muSy*(x[i][j]/mu[i][j] -1);
				L=L-partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]) );
			}
		}

		return L;			
	}
	
	/**
	 * first partial derivative for BG given the posterior parameters
	 * 
	 * @return dl(theta)/dBG
	 */
	private double partial1Likelihood_BG(){		
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				// the partial derivative of mu for BG is 1
				L=L+ (x[i][j]/mu[i][j] -1);
			}
		}
		
		return L;		
	}

	/**
	 * second partial derivative for BG given the posterior parameters
	 * 
	 * @return d(d(l(theta)dBG))/dBG^2
	 */
	private double partial2Likelihood_BG(){	
		double L=0;
		for(int i=0;i< x.length; i++){
			for(int j=0; j< x[0].length; j++){	
				L=L-(x[i][j]/(mu[i][j]*mu[i][j]) );
			}
		}
		return L;		
	}
	
	/** 
	 * Model pixel data
	 * 
	 * hint: f_x1 vectorially defined in Ober, as f_x, Eq. 16 
	 * 
	 * @param i
	 * @param j
	 * @return mui
	 */
	private double mu_xy(int i, int j){
		return  thetaI*deltaEx[i][j]*deltaEy[i][j]+thetaBG;		
	}
	
	/**
	 * 1st partial derivative of Mu for x
	 * 
	 * hint: f_x2 vectorially defined in Ober, as f_x, Eq. 17 
	 * 
	 * @param i
	 * @param j
	 */
	private double partial1Mu_x(int i, int j){			
		// Derivative of deltaEx in thetaX is (G0/sigma)*(exp at lower edge - exp at upper edge).
		// exp1 and exp2 equal G2X and G4X.
		double truc=thetaI*G0/thetaSx;
		double exp1=Math.exp(-(G1X[i][j]*G1X[i][j])/(2*thetaSx*thetaSx));
		double exp2=Math.exp(-(G3X[i][j]*G3X[i][j])/(2*thetaSx*thetaSx));
				
		return truc*(exp1-exp2)*deltaEy[i][j];		
	}

	/**
	 * 1st partial derivative of Mu for y
	 * 
	 * hint: f_y1 vectorially defined in Ober, as f_y, Eq. 16 
	 * 
	 * @param i
	 * @param j
	 */
	private double partial1Mu_y(int i, int j){
		double truc=thetaI*G0/thetaSy;
		double exp1=Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2*thetaSy*thetaSy));
		double exp2=Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2*thetaSy*thetaSy));
		
		return truc*(exp1-exp2)*deltaEx[i][j];			
	}

	/**
	 * 1st partial derivative of Mu for I (eq. 30 in supporting inf. g)
	 * 
	 * hint: f_y2 vectorially defined in Ober, as f_y, Eq. 17 
	 * 
	 * @param i
	 * @param j
	 */
	private double partial1Mu_I(int i, int j){
		return deltaEx[i][j]*deltaEy[i][j];		
	}

	/**
	 * 2nd  partial derivative of Mu for x
	 * @param i
	 * @param j
	 */
	private double partial2Mu_x(int i, int j){	
		// The derivative of exp(-G^2/2s^2) in thetaX is exp*G/s^2, hence the extra edge-offset
		// factor and sigma^3.
		double truc=thetaI*G0/(Math.pow(thetaSx,3));
		double exp1=G1X[i][j]*Math.exp(-(G1X[i][j]*G1X[i][j])/(2*thetaSx*thetaSx));
		double exp2=G3X[i][j]*Math.exp(-(G3X[i][j]*G3X[i][j])/(2*thetaSx*thetaSx));
		return truc*(exp1-exp2)*deltaEy[i][j];		
	}

	/**
	 * 2nd  partial derivative of Mu for y
	 * 
	 * @param i
	 * @param j
	 */
	private double partial2Mu_y(int i, int j){	
		double truc=thetaI*G0/(Math.pow(thetaSy,3));
		double exp1=G1Y[i][j]*Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2*thetaSy*thetaSy));
		double exp2=G3Y[i][j]*Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2*thetaSy*thetaSy));
		return truc*(exp1-exp2)*deltaEx[i][j];		
	}

	/** x Gaussian term: G0/sigma_x^n * (G1X^m*G2X - G3X^m*G4X)
	 * 
	 * @param i 
	 * @param j
	 */			
	private double Gx(int i,int j,int n, int m){
		// n is the power of sigma and m the power of the edge offset.
		double truc=G0/(Math.pow(thetaSx,n));
		double exp1=Math.pow(G1X[i][j],m)*G2X[i][j];
		double exp2=Math.pow(G3X[i][j],m)*G4X[i][j];
		return truc*(exp1-exp2);
	}
	
	/** y Gaussian term: G0/sigma_y^n * (G1Y^m*G2Y - G3Y^m*G4Y) */			
	private double Gy(int i,int j,int n, int m){
		double truc=G0/(Math.pow(thetaSy,n));
		double exp1=Math.pow(G1Y[i][j],m)*G2Y[i][j];
		double exp2=Math.pow(G3Y[i][j],m)*G4Y[i][j];
		return truc*(exp1-exp2);
	}

	/**
	 * 1st partial derivative of Mu for sigma x
	 * 
	 * @param i 
	 * @param j
	 */
	private double partial1Mu_sigmax(int i,int j){							
		// d deltaEx/d sigma = (G0/s^2)*(G1X*G2X - G3X*G4X).
		return  thetaI*deltaEy[i][j]*Gx(i,j,2,1);
	}
	
	/**
	 * 1st partial derivative of Mu for sigma y
	 * 
	 * @param i 
	 * @param j
	 */
	private double partial1Mu_sigmay(int i,int j){							
		return  thetaI*deltaEx[i][j]*Gy(i,j,2,1);
	}
	
	/**
	 * 2nd  partial derivative of Mu for sigma x
	 * @param i
	 * @param j
	 */
	private double partial2Mu_sigmax(int i,int j){		
		// Differentiating G*exp(-G^2/2s^2)/s^2 in s gives G^3*e/s^5 - 2*G*e/s^3, which is Gx(5,3)
		// - 2*Gx(3,1).
		return thetaI*deltaEy[i][j]*(Gx(i,j,5,3)-2*Gx(i,j,3,1));			
	}
	
	/**
	 * 2nd  partial derivative of Mu for sigma y
	 * 
	 * @param i
	 * @param j
	 */
	private double partial2Mu_sigmay(int i,int j){		
		return thetaI*deltaEx[i][j]*(Gy(i,j,5,3)-2*Gy(i,j,3,1));			
	}
	
	private double deltaEx(int i,int j){		
		// Fraction of a unit 1D Gaussian at thetaX with sigma thetaSx that falls inside the pixel.
		// With the centre on the pixel and sigma 1: 0.5*(erf(0.354)-erf(-0.354)) ≈ 0.383.
		if(withregistration){
			return 0.5*Erf.erf((xyRegistered[0][i][j]-thetaX+0.5)/(Math.sqrt(2)*thetaSx))-0.5*Erf.erf((xyRegistered[0][i][j]-thetaX-0.5)/(Math.sqrt(2)*thetaSx));			
		}else{
			if(withdriftcorrection){
				return 0.5*Erf.erf((xyDrifted[0][i][j]-thetaX+0.5)/(Math.sqrt(2)*thetaSx))-0.5*Erf.erf((xyDrifted[0][i][j]-thetaX-0.5)/(Math.sqrt(2)*thetaSx));			
			}else{
				return 0.5*Erf.erf(((double)i-thetaX+0.5)/(Math.sqrt(2)*thetaSx))-0.5*Erf.erf(((double)i-thetaX-0.5)/(Math.sqrt(2)*thetaSx));
			}
		}		
	}
	
	private double deltaEy(int i,int j){
		if(withregistration){
			return 0.5*Erf.erf((xyRegistered[1][i][j]-thetaY+0.5)/(Math.sqrt(2)*thetaSy))-0.5*Erf.erf((xyRegistered[1][i][j]-thetaY-0.5)/(Math.sqrt(2)*thetaSy));			
		}else{
			if(withdriftcorrection){
				return 0.5*Erf.erf((xyDrifted[1][i][j]-thetaY+0.5)/(Math.sqrt(2)*thetaSy))-0.5*Erf.erf((xyDrifted[1][i][j]-thetaY-0.5)/(Math.sqrt(2)*thetaSy));			
			}else{
				return 0.5*Erf.erf(((double)j-thetaY+0.5)/(Math.sqrt(2)*thetaSy))-0.5*Erf.erf(((double)j-thetaY-0.5)/(Math.sqrt(2)*thetaSy));				
			}
		}
	}
	
	/** Display the model image mu **/
	public void show(){
		// Width is x.length, so the first index of x and mu is the image column.
		ImageProcessor ip1 = new FloatProcessor(x.length, x[0].length);
			for(int i=0;i<x.length; i++){
				for(int j=0; j<x[0].length; j++){
					ip1.putPixelValue(i,j,mu[i][j]);	
				}
			}	
		ImagePlus impa=new ImagePlus("Image 1",ip1);
		impa.show();
	}
		
}
