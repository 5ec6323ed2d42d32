/*
 * Fits one blurred spot plus a flat background to a small image patch by maximising a Poisson
 * likelihood over intensity, x, y, z and background. Spot widths along x and y come from two
 * calibration polynomials evaluated at z, and an optional registration fit can move each pixel's
 * coordinates. The per-pixel tables (pixel integrals deltaEx/deltaEy, edge offsets and edge
 * Gaussians G1..G4, and mu) are shared state. They must be rebuilt in the order z, then x and y,
 * then mu, because each stage reads the previous one. run does cyclic one-parameter Newton steps
 * with rollback until the likelihood stops improving. The computeCRLB_* methods fill the shared
 * derivative table for one parameter and invert its Fisher information.
 */
package classes;

import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static org.apache.commons.math3.special.Erf.erf;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**	This software computes the Maximum Likelihood (ML) position, as well intensity, of bright spots in images (eg. spots in FISH or GFP images)
 */
public class ModelGaussAstigPolyZ {
		/**
		 * Observed counts; the first index runs along x and the second along y, matching how show
		 * places them as column and row.
		 */
		double[][] x;
		/**
		 * Expected count per pixel, rebuilt only by updateAfterAll from the current deltaE tables,
		 * thetaI and thetaBG.
		 */
		public double[][] mu;
		int iterMax=100;
		
		/**
		 * Last value from computeLikelihood; each Newton step uses it as the baseline to beat, so
		 * it must match the current mu.
		 */
		double   likelihood;
		
		/**
		 * Calibration polynomials from z to sigma along x and y; sigmaX and sigmaY call them, so
		 * both must be set before any update runs.
		 */
		PolynomialFit pfSx=null;
		PolynomialFit pfSy=null;
		
		/**
		 * Starting values only; the constructor moves thetaX and thetaY to the patch centre.
		 */
		public     double thetaI=35000;
		public     double thetaX, thetaY,thetaZ=0.00, thetaBG=300;
		
		
		/**
		 * Widths at the current thetaZ, cached by updateAfterThetaZ and read by every x and y
		 * table update.
		 */
		private double sigmaX;
		private double sigmaY;
		/**
		 * Fraction of a unit-area Gaussian that falls inside each pixel along x (deltaEx) and
		 * along y (deltaEy).
		 */
		private double[][] deltaEx;
		private double[][] deltaEy;
		/**
		 * Normalising constant of the standard normal density, 1/sqrt(2π) ≈ 0.3989.
		 */
		private double G0=1/sqrt((2*PI));
		
		/**
		 * G1 and G3 hold the distance from the spot centre to a pixel's lower and upper edge; G2
		 * and G4 hold exp(-d²/2σ²) at those edges, used by Gx and Gy.
		 */
		private double[][] G1X;
		private double[][] G2X;
		private double[][] G3X;
		private double[][] G4X;
		private double[][] G1Y;
		private double[][] G2Y;
		private double[][] G3Y;
		private double[][] G4Y;
		/**
		 * First and second derivatives of each width with respect to z at the current thetaZ,
		 * cached by updateBeforeThetaZ.
		 */
		private double partial1sigmax_z;
		private double partial1sigmay_z;
		private double partial2sigmax_z;
		private double partial2sigmay_z;
		/**
		 * Derivative of mu with respect to whichever parameter was last prepared by a
		 * computePartial1Mu_* call; both the Newton step and computeCRLBfisher read it.
		 */
		private double[][] partial1;
		PolynomialFit pf=null;
		boolean withregistration=false;
		/**
		 * Registered coordinates per pixel, [0] along x and [1] along y, kept relative to the
		 * patch origin.
		 */
		private double[][][] xyRegistered;
		
		public ModelGaussAstigPolyZ(double[][] x) {
			// No width fits are set here, so the model tables stay empty until setParameters and
			// initParampeters are called.
			constructor(x);
		}
		
		public ModelGaussAstigPolyZ(double[][] x,PolynomialFit pf,int originX, int originY) {
			// Each pixel is moved to image coordinates, passed through the registration fit, then
			// shifted back. For example, with originX = 100, i = 3 becomes 103, and a transformed
			// 103.4 is stored as 3.4.
			if (pf != null) {
				this.pf=pf;
				this.withregistration=true;
				int dimension=2;
				xyRegistered=new double[dimension][x.length][x[0].length];
				double[] v=new double[dimension];
				for (int i = 0; i < x.length; i++) {
					for (int ii = 0; ii < x[0].length; ii++) {
						v[0]=(double)i+originX;
						v[1]=(double)ii+originY;
						v=pf.transform(v);
						xyRegistered[0][i][ii]=v[0]-originX;
						xyRegistered[1][i][ii]=v[1]-originY;
					}
				}
			}
			constructor(x);
		}
		
		public ModelGaussAstigPolyZ(double[][] x,PolynomialFit pfSx,PolynomialFit pfSy) {
			// The widths must be stored before constructor runs, so that constructor can build the
			// model immediately.
			if(pfSx!=null&&pfSy!=null){
				setParameters(pfSx,pfSy);
			}else{
				IJ.log("oops: fit with calibration curve impossible");	
			}
			constructor(x);
		}
		
		public ModelGaussAstigPolyZ(double[][] x,PolynomialFit pf,int originX, int originY,PolynomialFit pfSx,PolynomialFit pfSy) {
			if(pfSx!=null&&pfSy!=null){
				setParameters(pfSx,pfSy);
			}else{
				IJ.log("oops: fit with calibration curve impossible");	
			}
			if (pf != null) {
				this.pf=pf;
				this.withregistration=true;
				// The working vector takes the fit's dimension, but only its first two entries are
				// filled and read back.
				int dimension=pf.dimensionFit;
				if(pf.dimensionFit!=pf.dimensionRef){
					IJ.log("problem dimension polyFit");
				}
				xyRegistered=new double[dimension][x.length][x[0].length];
				double[] v=new double[dimension];
				for (int i = 0; i < x.length; i++) {
					for (int ii = 0; ii < x[0].length; ii++) {
						v[0]=(double)i+originX;
						v[1]=(double)ii+originY;
						// This logs once per pixel when the fit is three-dimensional; the pixel is
						// still transformed from its x and y only.
						if(dimension==3){IJ.log("registration not yet implemented with dimension 3");}
						v=pf.transform(v);
						xyRegistered[0][i][ii]=v[0]-originX;
						xyRegistered[1][i][ii]=v[1]-originY;
					}
				}
			}
			constructor(x);
		}
		private void constructor(double[][]x){
			this.x=x;
			// Integer division centres the start on the middle pixel: a 7-pixel side gives 3 and
			// an 8-pixel side gives 4.
			thetaX=x.length/2;
			thetaY=x[0].length/2;
			deltaEx=new double[x.length][x[0].length];
			deltaEy=new double[x.length][x[0].length];
			partial1=new double[x.length][x[0].length];
			mu=new double[x.length][x[0].length];
			G1X=new double[x.length][x[0].length];
			G2X=new double[x.length][x[0].length];
			G3X=new double[x.length][x[0].length];
			G4X=new double[x.length][x[0].length];
			G1Y=new double[x.length][x[0].length];
			G2Y=new double[x.length][x[0].length];
			G3Y=new double[x.length][x[0].length];
			G4Y=new double[x.length][x[0].length];
			// Z goes first because the X and Y updates read the sigmas it sets. updateAfterAll
			// comes last because mu needs both deltaE tables. Without both width fits there are no
			// sigmas yet; setParameters, then initParampeters, builds the model.
			if(pfSx!=null&&pfSy!=null){
				updateAfterThetaZ();
				updateAfterThetaX();
				updateAfterThetaY();
				updateAfterAll();
			}
		}
		
		public void setParameters( PolynomialFit pfSx,PolynomialFit pfSy){
			// Only stores the fits; the tables are rebuilt by a later initParampeters call.
			this.pfSx=pfSx;
			this.pfSy=pfSy;
		}
		
	    public void initParampeters(double thetaI,double thetaX,double thetaY,double thetaZ,double thetaBG) {
	    	this.thetaI=thetaI;
	    	this.thetaX=thetaX;
	    	this.thetaY=thetaY;
	    	this.thetaZ=thetaZ;
	    	this.thetaBG=thetaBG;
	    	// z must come first because it sets the sigmas that the x and y tables read;
	    	// updateAfterAll comes last because mu needs both deltaE tables.
	    	updateAfterThetaZ() ;
	    	updateAfterThetaX() ;
	    	updateAfterThetaY() ;
	    	updateAfterAll();
		}
	    void run() {
	    	// Each step below starts from the likelihood left by the previous one, so the order I,
	    	// X, Y, Z, BG is also the order in which updated values are seen.
	    	double err = computeLikelihood();
			for (int t = 0; t < iterMax; t++) {
				computeI();
				computeX();
				computeY();
				computeZ();
				computeBG();
				double errn = computeLikelihood();
				// The loop stops when one sweep lowers the negative likelihood by less than
				// 0.0001, or raises it. For example, going from 10.5 to 10.49995 is a gain of
				// 0.00005 and ends the loop.
				if(err-errn<0.0001){break;}
				err = errn;
			}
		}
		public void setX(double thetaX){
			// Only the field changes here; the G and deltaE tables keep the old position until
			// updateAfterThetaX or initParampeters runs.
			this.thetaX=thetaX;
		}
		public void setY(double thetaY){
			this.thetaY=thetaY;
		}
		public void setZ(double thetaZ){
			this.thetaZ=thetaZ;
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
		public double getI(){
			return thetaI;
		}
		public double getBG(){
			return thetaBG;
		}
		public double[][] getMu(){
			// Rebuilds mu from the cached deltaE tables and the current thetaI and thetaBG, and
			// refreshes likelihood as a side effect.
			updateAfterAll();
			return mu;
		}
		
		//Optimise X
		//find X for max(likelihood)
		public   void computeX()  {
			// The derivative of mu is taken once at the starting position and reused on each
			// retry, because every rejected step restores that position first.
			computePartial1Mu_x() ;
			int loop=3;
			double alpha=1.0;
			double factor=0.1;
			double oldtheta = thetaX;
			double previousLikelihood=likelihood;	
			boolean ok=false;
			
			for(int i = 0; i < loop && ok==false; i++){
				// A Newton step on the log-likelihood. The step is accepted if the negative
				// likelihood does not rise; otherwise it shrinks tenfold (1, 0.1, 0.01 of the full
				// step). After three failures thetaX stays where it started.
				thetaX-=alpha*partial1Likelihood_x()/partial2Likelihood_x();
				updateAfterThetaX() ;
				updateAfterAll();
				computeLikelihood();
				if(Double.isNaN(likelihood)||likelihood>previousLikelihood){
					alpha*=0.1;
					thetaX = oldtheta;
					updateAfterThetaX() ;
					updateAfterAll();
				}else{
					ok=true;
				}
			}
			
			
		}
		public   double computeCRLB_X()  {
			computePartial1Mu_x() ;
			// Returns the single-parameter variance bound for thetaX at the current parameters; it
			// also overwrites partial1.
			return computeCRLBfisher();
		}
		//Le modèle utilisé
		//berechnet die partellen Ableitungen von mu nach thetaX für alle pixel (i,j)
		public   void computePartial1Mu_x()   {
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					partial1[i][j]=partial1Mu_x(i,j);
				}
			}
		}
		
		
		//Optimise Y
		//find Y for max(likelihood)
		public   void computeY()  {
			computePartial1Mu_y() ;
			int loop=3;
			double alpha=1.0;
			double factor=0.1;
			double oldtheta = thetaY;
			double previousLikelihood=likelihood;	
			boolean ok=false;
			
			for(int i = 0; i < loop && ok==false; i++){
				thetaY-=alpha*partial1Likelihood_y()/partial2Likelihood_y();
				updateAfterThetaY() ;
				updateAfterAll();
				computeLikelihood();
				if(Double.isNaN(likelihood)||likelihood>previousLikelihood){
					alpha*=0.1;
					thetaY = oldtheta;
					updateAfterThetaY() ;
					updateAfterAll();
				}else{
					ok=true;
				}
			}
			
			
		}
		public   double computeCRLB_Y()  {
			computePartial1Mu_y() ;
			return computeCRLBfisher();
		}
		//Le modèle utilisé
		//berechnet die partellen Ableitungen von mu nach thetaY für alle pixel (i,j)
		public   void computePartial1Mu_y()   {
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					partial1[i][j]=partial1Mu_y(i,j);
				}
			}
		}
		
		
		
		//Optimise Z
		//find Z for max(likelihood)
		public   void computeZ()  {
			// The width derivatives must match the current thetaZ before the z derivatives of mu
			// are formed.
			updateBeforeThetaZ() ;
			computePartial1Mu_z() ;
			int loop=4;
			double alpha=1.0;
			double factor=0.1;
			double oldtheta = thetaZ;
			double previousLikelihood=likelihood;	
			boolean ok=false;
			
			for(int i = 0; i < loop && ok==false; i++){
				double part1=partial1Likelihood_z();
				double part2=partial2Likelihood_z();
				// Large z steps are halved once per try. For example, part1/part2 = 5 with alpha 1
				// gives |5| > 2, so alpha becomes 0.5 and the step is 2.5.
				if(Math.abs(alpha*part1/part2)>2){
					alpha*=0.5;
				}
				thetaZ-=alpha*part1/part2;
				// A change in z changes both widths, so every x and y table is rebuilt before mu.
				updateAfterThetaZ() ;
				updateAfterAll();
				computeLikelihood();
				if(Double.isNaN(likelihood)||likelihood>previousLikelihood){
					alpha*=0.1;
					thetaZ = oldtheta;
					updateAfterThetaZ() ;
					updateAfterAll();
				}else{
					ok=true;
				}
			}
			
			
		}
		public   double computeCRLB_Z()  {
			updateBeforeThetaZ() ;
			computePartial1Mu_z() ;
			return computeCRLBfisher();
		}
		//Le modèle utilisé
		//berechnet die partellen Ableitungen von mu nach thetaZ für alle pixel (i,j)
		public   void computePartial1Mu_z()   {
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					partial1[i][j]=partial1Mu_z(i,j);
				}
			}
		}
		
		
		
		//Optimise I
		//find I for max(likelihood)
		public   void computeI()  {
			computePartial1Mu_I() ;
			int loop=3;
			double alpha=1.0;
			double factor=0.1;
			double oldthetaI = thetaI;
			double previousLikelihood=likelihood;	
			boolean ok=false;
			
			for(int i = 0; i < loop && ok==false; i++){
				// mu depends on thetaI only through a product with the cached tables, so only
				// updateAfterAll is needed after each step.
				thetaI-=alpha*partial1Likelihood_I()/partial2Likelihood_I();
				updateAfterAll();
				computeLikelihood();
				if(Double.isNaN(likelihood)||likelihood>previousLikelihood){
					alpha*=0.1;
					thetaI = oldthetaI;
					updateAfterAll();
				}else{
					ok=true;
				}
			}
			
			
		}
		public   double computeCRLB_I()  {
			computePartial1Mu_I() ;
			return computeCRLBfisher();
		}
		//Le modèle utilisé
		//berechnet die partellen Ableitungen von mu nach thetaI für alle pixel (i,j)
		public   void computePartial1Mu_I()   {
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					partial1[i][j]=partial1Mu_I(i,j);
				}
			}
		}
		
		
		
		public   void computeBG()  {
			computePartial1Mu_BG() ;
			int loop=3;
			double alpha=1.0;
			double factor=0.1;
			double oldtheta = thetaBG;
			double previousLikelihood=likelihood;	
			boolean ok=false;
			
			for(int i = 0; i < loop && ok==false; i++){
				// Background shifts every pixel equally, so only mu and the likelihood need
				// rebuilding.
				thetaBG-=alpha*partial1Likelihood_BG()/partial2Likelihood_BG();
				updateAfterAll();
				computeLikelihood();
				if(Double.isNaN(likelihood)||likelihood>previousLikelihood){
					alpha*=0.1;
					thetaBG = oldtheta;
					updateAfterAll();
				}else{
					ok=true;
				}
			}
			
			
		}
		public   double computeCRLB_BG()  {
			computePartial1Mu_BG() ;
			return computeCRLBfisher();
		}
		public   void computePartial1Mu_BG()   {
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					// mu is thetaBG plus terms free of it, so d mu / d thetaBG is 1 everywhere;
					// computeCRLB_BG then returns 1 / sum(1/mu).
					partial1[i][j]=1;
				}
			}
		}
		
		
		
		public   void updateAfterThetaZ()   {
				// Widths come from the calibration fits at the current thetaZ; every x and y table
				// below is then rebuilt with them.
				sigmaX = sigmaX();
				sigmaY = sigmaY();
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					deltaEx[i][j] = deltaEx(i,j);
					deltaEy[i][j] = deltaEy(i,j);
					if(withregistration){
						G1X[i][j] = xyRegistered[0][i][j] - thetaX - 0.5;
						G3X[i][j] = xyRegistered[0][i][j] - thetaX + 0.5;
						G1Y[i][j] = xyRegistered[1][i][j] - thetaY - 0.5;
						G3Y[i][j] = xyRegistered[1][i][j] - thetaY + 0.5;
					}else{
						G1X[i][j] = i - thetaX - 0.5;
						G3X[i][j] = i - thetaX + 0.5;
						G1Y[i][j] = j - thetaY - 0.5;
						G3Y[i][j] = j - thetaY + 0.5;
					}
					// Edge Gaussians are stored so that Gx and Gy can form width derivatives
					// without recomputing exponentials.
					G2X[i][j] = exp(-G1X[i][j] * G1X[i][j] / (2 * sigmaX *sigmaX));
					G4X[i][j] = exp(-G3X[i][j] * G3X[i][j] / (2 * sigmaX *sigmaX));
					G2Y[i][j] = exp(-G1Y[i][j] * G1Y[i][j] / (2 * sigmaY *sigmaY));
					G4Y[i][j] = exp(-G3Y[i][j] * G3Y[i][j] / (2 * sigmaY *sigmaY));
				}
			}
		}
		public   void updateAfterThetaX()   {
			// Reads the cached sigmaX, so updateAfterThetaZ must have run at least once
			// beforehand.
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					deltaEx[i][j] = deltaEx(i,j);
					if(withregistration){
						G1X[i][j] = xyRegistered[0][i][j] - thetaX - 0.5;
						G3X[i][j] = xyRegistered[0][i][j] - thetaX + 0.5;
					}else{
						G1X[i][j] = i - thetaX - 0.5;
						G3X[i][j] = i - thetaX + 0.5;
					}	
					G2X[i][j] = exp(-G1X[i][j] * G1X[i][j] / (2 * sigmaX *sigmaX));
					G4X[i][j] = exp(-G3X[i][j] * G3X[i][j] / (2 * sigmaX *sigmaX));
				}
			}
		}
		public   void updateAfterThetaY()   {
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					deltaEy[i][j] = deltaEy(i,j);
					if(withregistration){
						G1Y[i][j] = xyRegistered[1][i][j] - thetaY - 0.5;
						G3Y[i][j] = xyRegistered[1][i][j] - thetaY + 0.5;
					}else{
						G1Y[i][j] = j - thetaY - 0.5;
						G3Y[i][j] = j - thetaY + 0.5;
					}	
					G2Y[i][j] = exp(-G1Y[i][j] * G1Y[i][j] / (2 * sigmaY *sigmaY));
					G4Y[i][j] = exp(-G3Y[i][j] * G3Y[i][j] / (2 * sigmaY *sigmaY));
				}
			}
		}
		public   void updateBeforeThetaZ()   {
				// Needed before computePartial1Mu_z and partial2Likelihood_z, which read these
				// cached values rather than calling the fits.
				partial1sigmax_z= partial1sigmax_z();
				partial1sigmay_z= partial1sigmay_z();
				partial2sigmax_z= partial2sigmax_z();
				partial2sigmay_z= partial2sigmay_z();
		}
		
		public   void updateAfterAll()   {
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					mu[i][j]=mu_xy(i,j);
				}
			}
			// Keeps the likelihood field in step with mu, which the Newton steps rely on as their
			// baseline.
			computeLikelihood();
			 
		}
	    

		// Fisher Information
		private   double computeCRLBfisher()   {
			double crlb=0.0;
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					// This is the Poisson Fisher information, sum of (d mu)²/mu, inverted as a
					// single scalar. For example, four pixels with mu = 100 and d mu = 1 give
					// 0.04, so the bound is 25.
					crlb+= 1/mu[i][j]*partial1[i][j]*partial1[i][j];
				}
			}
			crlb=1/crlb;
			return crlb;
		}
		// error
		public   double computeLikelihood(){
			// Returns the value and also stores it in likelihood.
			double L1 = 0;
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					// Negative Poisson log-likelihood ratio summed over pixels. Each term is
					// x·log(mu) − mu minus the same expression at mu = x, so a perfect model
					// scores 0 and lower is better. Every mu must be positive, and a pixel with x
					// = 0 takes 0·log(0) as 0.
					L1 -= (x[i][j] * log(mu[i][j]) + (-mu[i][j]) - (x[i][j] > 0 ? x[i][j] * log(x[i][j]) - x[i][j] : 0));
				}
			}
			likelihood= L1;
			return L1;
		}
		public   double computeStdError(){
			double L1 = 0;
			double numb=0;
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					// Squared residuals weighted by mu are summed, and the total is then divided
					// by the sum of mu.
					L1 += (x[i][j] - mu[i][j])*(x[i][j] - mu[i][j]) *mu[i][j];
					numb+= mu[i][j];
				}
			}
			return L1 /numb;
		}
		
		
		// Partielle Ableitung
		public   double partial1Likelihood_x(){
			
			// Gradient of the Poisson log-likelihood, sum of d mu · (x/mu − 1); partial1 must
			// already hold d mu / d thetaX.
			double L1 = 0;
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					L1 += partial1[i][j] * ((x[i][j] / mu[i][j]) - 1);
				}
			}
			return L1;
		}
		// second partial derivative
		public   double partial2Likelihood_x(){
			// Exact second derivative, sum of d²mu · (x/mu − 1) − (d mu)² · x/mu². The Newton step
			// divides the gradient by this value.
			double L2 = 0;
			
			for (int i=0;i<x.length;i++){
				for (int j=0;j<x[0].length;j++){
					L2 += partial2Mu_x(i,j)* ((x[i][j]/mu[i][j])-1);
					L2 -= ((partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]))));
				}
			}
			return L2;
		}
		
		// Partielle Ableitung
			public   double partial1Likelihood_y(){
				
				// Same gradient form as for x; partial1 must hold d mu / d thetaY.
				double L1 = 0;
				for (int i = 0; i < x.length; i++) {
					for (int j = 0; j < x[0].length; j++) {
						L1 += partial1[i][j] * ((x[i][j] / mu[i][j]) - 1);
					}
				}
				return L1;
			}
			// second partial derivative
			public   double partial2Likelihood_y(){
				// Uses partial2Mu_y for the curvature of mu along y.
				double L2 = 0;
				
				for (int i=0;i<x.length;i++){
					for (int j=0;j<x[0].length;j++){
						L2 += partial2Mu_y(i,j)* ((x[i][j]/mu[i][j])-1);
						L2 -= ((partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]))));
					}
				}
				return L2;
			}
			
			
			
		// Partielle Ableitung
		private   double partial1Likelihood_I(){
			// partial1 must hold deltaEx · deltaEy, as filled by computePartial1Mu_I.
			double L1 = 0;
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					L1 += partial1[i][j] * ((x[i][j] / mu[i][j]) - 1);
				}
			}
			return L1;
		}
		// second partial derivative
		private   double partial2Likelihood_I(){
			double L2 = 0;
			for (int i=0;i<x.length;i++){
				for (int j=0;j<x[0].length;j++){
					// The second-derivative-of-mu term is dropped because mu is linear in thetaI.
					L2 -= ((partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]))));
				}
			}
			return L2;
		}
		
		// Partielle Ableitung
		private   double partial1Likelihood_BG(){
			double L1 = 0;
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x[0].length; j++) {
					// The factor d mu / d thetaBG is 1, so it is left out of the sum.
					L1 += ((x[i][j] / mu[i][j]) - 1);
				}
			}
			return L1;
		}
		// second partial derivative
		private   double partial2Likelihood_BG(){
			double L2 = 0;
			for (int i=0;i<x.length;i++){
				for (int j=0;j<x[0].length;j++){
					// mu is linear in background, so only the curvature term remains.
					L2 -= x[i][j]/(mu[i][j]*mu[i][j]);
				}
			}
			return L2;
		}
		
		
		
			// Partielle Ableitung
			public   double partial1Likelihood_z(){
				
				// partial1 must hold the z derivative from computePartial1Mu_z.
				double L1 = 0;
				for (int i = 0; i < x.length; i++) {
					for (int j = 0; j < x[0].length; j++) {
						L1 += partial1[i][j] * ((x[i][j] / mu[i][j]) - 1);
					}
				}
				return L1;
			}
			// second partial derivative
			public   double partial2Likelihood_z(){
				double L2 = 0;
				
				for (int i=0;i<x.length;i++){
					for (int j=0;j<x[0].length;j++){
						// Uses the chain-rule second derivative from partial2Mu_z, which reads the
						// cached width derivatives.
						L2 += partial2Mu_z(i,j)* ((x[i][j]/mu[i][j])-1);
						L2 -= ((partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]))));
					}
				}
				return L2;
			}
		
		/**************************************************************************************************************/
		
		private   double mu_xy(int i, int j)   {
			// Spot counts are the intensity times the x and y pixel integrals, plus background.
			// For example, with thetaI 35000, sigma 1 and the spot centred on the pixel, this
			// gives about 35000 · 0.383 · 0.383 + 300 ≈ 5434.
			return thetaI * deltaEx[i][j] * deltaEy[i][j] + thetaBG;
		}

		// partial x
		private   double partial1Mu_x(int i, int j)   {
			// Derivative of Φ(G3/σ) − Φ(G1/σ) with respect to thetaX, which equals G0/σ · (edge
			// Gaussian at G1 − at G3), times the y integral.
			double truc = thetaI*G0/sigmaX;
			double exp1 = exp(-(G1X[i][j]) * (G1X[i][j]) / (2 * sigmaX *sigmaX));
			double exp2 = exp(-((G3X[i][j])) * (G3X[i][j]) / (2 * sigmaX *sigmaX));
			return truc*(exp1-exp2)*deltaEy[i][j];
		}

		// partial y
		private   double partial1Mu_y(int i, int j)   {
			double truc = thetaI*G0/sigmaY;
			double exp1 = exp(-(G1Y[i][j]) * (G1Y[i][j]) / (2 * sigmaY *sigmaY));
			double exp2 = exp(-((G3Y[i][j])) * (G3Y[i][j]) / (2 * sigmaY *sigmaY));
			return truc*(exp1-exp2)*deltaEx[i][j];
		}

		// partial I
		private   double partial1Mu_I(int i, int j)   {
			return deltaEx[i][j] *deltaEy[i][j];
		}
		
		
		// second partial derivative
		private   double partial2Mu_x(int i, int j)   {
			// Differentiates the first derivative again; each edge exponential gains a factor
			// G/σ², which gives σ³ in the denominator.
			double truc = thetaI*G0/(pow(sigmaX,3));
			double exp1 = G1X[i][j]*exp(-(G1X[i][j]) * (G1X[i][j]) / (2 * sigmaX *sigmaX));
			double exp2 = (G3X[i][j])*exp(-((G3X[i][j])) * (G3X[i][j]) / (2 * sigmaX *sigmaX));
			return truc*(exp1-exp2)*deltaEy[i][j];
		}
		// second partial derivative
		private   double partial2Mu_y(int i, int j)   {
			double truc = thetaI*G0/(pow(sigmaY,3));
			double exp1 = G1Y[i][j]*exp(-(G1Y[i][j]) * (G1Y[i][j]) / (2 * sigmaY *sigmaY));
			double exp2 = (G3Y[i][j])*exp(-((G3Y[i][j])) * (G3Y[i][j]) / (2 * sigmaY *sigmaY));
			return truc*(exp1-exp2)*deltaEx[i][j];
		}
		
		
		private   double Gx(int i, int j,int n,int m)   {
			// Generic edge term G0/σⁿ · (G1^m·G2 − G3^m·G4). With n = 2 and m = 1 it is the
			// derivative of deltaEx with respect to sigmaX.
			double truc = G0/pow(sigmaX,n);
			double exp1 = pow(G1X[i][j],m)*G2X[i][j];
			double exp2 = pow(G3X[i][j],m)*G4X[i][j];
			return truc*(exp1-exp2);
		}
		private   double Gy(int i, int j,int n,int m)   {
			
			double truc = G0/pow(sigmaY,n);
			double exp1 = pow(G1Y[i][j],m)*G2Y[i][j];
			double exp2 = pow(G3Y[i][j],m)*G4Y[i][j];
			return truc*(exp1-exp2);
		}
		
		

		// partial z
		private   double partial1Mu_z(int i, int j)   {
				// Chain rule: z acts on mu only through the two widths.
				return partial1Mu_sigmax(i,j)*partial1sigmax_z+ partial1Mu_sigmay(i,j)*partial1sigmay_z;
		}
		// second partial derivative
		private   double partial2Mu_z(int i, int j)   {
			// Second-order chain rule per width: d²mu/dσ² · (σ')² + d mu/dσ · σ''.
			double X1= partial2Mu_sigmax(i,j)*partial1sigmax_z*partial1sigmax_z ;
			double X2= partial1Mu_sigmax(i,j)*partial2sigmax_z ;
			double Y1= partial2Mu_sigmay(i,j)*partial1sigmay_z*partial1sigmay_z ;
			double Y2= partial1Mu_sigmay(i,j)*partial2sigmay_z ;
				return X1+X2+ Y1+Y2;
		}
		
		

		// partial sigma
		private   double partial1Mu_sigmax(int i, int j)   {
			// Derivative of mu with respect to the x width: the x pixel integral's width
			// derivative scaled by thetaI and the y integral.
			return 	thetaI *deltaEy[i][j]* Gx(i,j,2,1);
		}
		private   double partial1Mu_sigmay(int i, int j)   {
			return 	thetaI *deltaEx[i][j]* Gy(i,j,2,1);
		}
		// second partial derivative
		private   double partial2Mu_sigmax(int i, int j)   {
			// Differentiating Gx(2,1) by sigma gives Gx(5,3) from the exponentials and −2·Gx(3,1)
			// from the 1/σ² factor.
			return 	thetaI *deltaEy[i][j]* (Gx(i,j,5,3)-2*Gx(i,j,3,1));
		}
		private   double partial2Mu_sigmay(int i, int j)   {
			return 	thetaI *deltaEx[i][j]* (Gy(i,j,5,3)-2*Gy(i,j,3,1));
		}

		private   double partial1sigmax_z()   {
			// The calibration fit takes a one-element vector holding z, and the first output is
			// the slope of sigma at that z.
			double[] thetaZ=new double[1];
			thetaZ[0]=this.thetaZ;
			return pfSx.transformPartial1(thetaZ,0)[0];
		}
		private   double partial1sigmay_z()   {
			double[] thetaZ=new double[1];
			thetaZ[0]=this.thetaZ;
			return pfSy.transformPartial1(thetaZ,0)[0];
		}
		// second partial derivative
		private   double partial2sigmax_z()   {
			double[] thetaZ=new double[1];
			thetaZ[0]=this.thetaZ;
			return pfSx.transformPartial2(thetaZ,0)[0];
		}
		private   double partial2sigmay_z()   {
			double[] thetaZ=new double[1];
			thetaZ[0]=this.thetaZ;
			return pfSy.transformPartial2(thetaZ,0)[0];
		}
		
		private   double sigmaX()   {
			// Width along x at the current thetaZ, read as the first output of the calibration
			// fit.
			double[] thetaZ=new double[1];
			thetaZ[0]=this.thetaZ;
			return pfSx.transform(thetaZ)[0];
		}
		private   double sigmaY()   {
			double[] thetaZ=new double[1];
			thetaZ[0]=this.thetaZ;
			return pfSy.transform(thetaZ)[0];
		}
		

		private   double deltaEx(int i, int j)   {
			if(withregistration){
				// Mass of a Gaussian with width sigmaX inside the pixel, expressed as a difference
				// of normal CDFs. For example, a pixel centred on thetaX with sigma 1 gives
				// erf(0.354) ≈ 0.383.
				return 0.5*erf((xyRegistered[0][i][j]-thetaX+0.5)/(sqrt(2)*sigmaX))-0.5*erf((xyRegistered[0][i][j] -thetaX-0.5)/(sqrt(2)*sigmaX));
			}
			return 0.5*erf((i-thetaX+0.5)/(sqrt(2)*sigmaX))-0.5*erf((i-thetaX-0.5)/(sqrt(2)*sigmaX));
		}
		private   double deltaEy(int i, int j)   {
			if(withregistration){
				return 0.5*erf((xyRegistered[1][i][j]-thetaY+0.5)/(sqrt(2)*sigmaY))-0.5*erf((xyRegistered[1][i][j] -thetaY-0.5)/(sqrt(2)*sigmaY));
			}
			return 0.5*erf((j-thetaY+0.5)/(sqrt(2)*sigmaY))-0.5*erf((j-thetaY-0.5)/(sqrt(2)*sigmaY));
		}
		
		
		public   void show(){
			ImageProcessor ip1=null;
			// The first index becomes the image column, so the displayed model has the same
			// orientation as the fitting coordinates.
			ip1= new FloatProcessor(x.length,x[0].length);
			for (int i=0;i<x.length;i++){
				for (int j=0;j<x[0].length;j++){
					ip1.putPixelValue(i, j, mu[i][j]);
				}
			}
			ImagePlus impa=new ImagePlus("Image 1",ip1);
			impa.show();
		}
		
	}
