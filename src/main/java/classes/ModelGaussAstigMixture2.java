/*
 * Fits a model image to a 2D array of counts by maximum likelihood under Poisson noise. The model
 * is four pixel-integrated Gaussian spots plus a constant background: one pair is split along x by
 * ±deltaX with weight thetaW, the other is split along y by ±deltaY with weight 1-thetaW, and each
 * spot has its own x and y width. Pixel coordinates are the array indices, or the indices mapped
 * through a PolynomialFit, or the indices shifted by a fixed drift. run() improves one parameter
 * at a time with a damped Newton step, and undoes the step if the cost (half the Poisson deviance)
 * rises. Every step depends on shared per-pixel caches, which must be refreshed in order after a
 * parameter changes: x caches, then y caches, then mu and the cost. One scratch array, partial1,
 * carries ∂mu for whichever parameter is being handled, and the per-parameter variance bounds
 * reuse it.
 */
package classes;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.apache.commons.math3.special.Erf;

/**
 * Each instance is bound to the data array given at construction, and every method reads and
 * writes the same cached fields. Calls on one instance therefore depend on what earlier calls left
 * behind.
 */
public class ModelGaussAstigMixture2 {
	/**
	 * Observed counts. x[i][j] is the pixel at first coordinate i and second coordinate j, and
	 * every per-pixel array below has this same shape.
	 */
	double[][] x;
	/**
	 * Model counts per pixel, the same shape as x, rewritten by updateAfterAll.
	 */
	public double[][] mu;
	/**
	 * Upper limit on the number of passes run() makes.
	 */
	int iterMax = 100;
	/**
	 * Cost from the latest computeLikelihood call (lower is better). Each line search reads it as
	 * its baseline, so it must match the current parameters when a compute<Parameter> method
	 * starts.
	 */
	double likelihood;

	/**
	 * Share of the intensity given to the x-split pair of spots; the y-split pair gets 1 - thetaW.
	 */
	public double thetaW = 0.5;
	/**
	 * Starting values only; initParampeters replaces thetaI, thetaBG and the other parameters
	 * except thetaW.
	 */
	public double thetaI = 35000;
	/**
	 * Half-separations. Spots 1a and 1b sit at thetaX + deltaX and thetaX - deltaX on x; spots 2a
	 * and 2b sit at thetaY + deltaY and thetaY - deltaY on y. At 0, each pair falls onto one
	 * position.
	 */
	public double deltaX = 0;
	public double deltaY = 0;
	/**
	 * Centre of the whole pattern; the shared constructor sets it to half the array size.
	 */
	public double thetaX;
	public double thetaY;

	/**
	 * Widths per spot and axis. They start at 0, and every deltaE and G formula divides by them,
	 * so nonzero widths have to be set before fitting: either with initParampeters, or with the
	 * setters followed by a cache refresh.
	 */
	public double thetaSx1a = 0;
	public double thetaSy1a = 0;
	public double thetaSx1b = 0;
	public double thetaSy1b = 0;
	public double thetaSx2a = 0;
	public double thetaSy2a = 0;
	public double thetaSx2b = 0;
	public double thetaSy2b = 0;
	public double thetaBG = 300;

	/**
	 * Fraction of each unit spot that falls inside the pixel, along x (deltaEx*) or y (deltaEy*).
	 * mu multiplies each spot's x and y fractions. These arrays are filled by updateAfterThetaX
	 * and updateAfterThetaY.
	 */
	private double[][] deltaEx1a, deltaEy1a, deltaEx1b, deltaEy1b, deltaEx2a, deltaEy2a, deltaEx2b, deltaEy2b;
	/**
	 * Standard normal density at zero, 1/sqrt(2π) ≈ 0.3989, the common factor in every derivative
	 * of a pixel-integrated Gaussian.
	 */
	private double G0 = 1/ Math.sqrt(2*Math.PI);
	/**
	 * X caches per pixel. G1* is the offset of the pixel's lower edge from a spot's x centre, and
	 * G3* is the offset of its upper edge. G2* and G4* are exp(-offset²/2σ²) at those two edges.
	 * Spots 2a and 2b share one x centre, so G1X2 and G3X2 serve both, while their exponentials
	 * differ by width.
	 */
	private double[][] G1X1a, G1X1b, G1X2, G2X1a, G2X1b, G2X2a, G2X2b, G3X1a, G3X1b, G3X2, G4X1a, G4X1b, G4X2a, G4X2b;
	/**
	 * Y caches with the same meaning. Here spots 1a and 1b share the y centre, so G1Y1 and G3Y1
	 * serve both.
	 */
	private double[][] G1Y1,  G1Y2a,  G1Y2b,  G2Y1a,  G2Y1b,  G2Y2a,  G2Y2b,  G3Y1,  G3Y2a,  G3Y2b,  G4Y1a,  G4Y1b,  G4Y2a,  G4Y2b;

	private double partial1sigmax_z;
	private double partial1sigmay_z;
	private double partial2sigmax_z;
	private double partial2sigmay_z;
	/**
	 * Scratch array holding ∂mu/∂θ per pixel for one parameter. Each computePartial1Mu_*
	 * overwrites it. The partial*Likelihood_* methods (other than the BG pair) and
	 * computeCRLBfisher read whatever was written last, so the matching fill must come first.
	 */
	private double[][] partial1;
	/**
	 * Coordinate transform used by the registration constructor; it is stored only when non-null.
	 */
	PolynomialFit pf=null;
	
	/**
	 * These flags choose the pixel coordinates used everywhere: registration is checked first,
	 * then drift, otherwise the raw indices. Each flag is set only by its own constructor.
	 */
	boolean withregistration=false;
	boolean withdriftcorrection=false;
	/**
	 * Index [0] holds the x coordinate and [1] the y coordinate of pixel [i][j]. Each array is
	 * allocated only by its matching constructor.
	 */
	private double[][][] xyRegistered;
	private double[][][] xyDrifted;


	/**
	 * Only the value 5 is tested (in run), and in that case the eight widths are fitted too.
	 */
	int methodAstigmatism=0;
	
	/**
	 * Uses the raw indices as coordinates: pixel (i, j) is centred at (i, j) and spans ±0.5 on
	 * each axis.
	 */
	public ModelGaussAstigMixture2(double[][] x, int methodAstigmatism){	
		this.methodAstigmatism=methodAstigmatism;
		constructor(x);
	}
		
		/**
		 * Maps each pixel through pf. With pf null, the coordinate arrays stay unset and it
		 * behaves like the two-argument constructor.
		 */
		public ModelGaussAstigMixture2(double[][] x, int methodAstigmatism, PolynomialFit pf, int originX, int originY){
			if(pf!=null){
				this.pf=pf;
				withregistration=true;
				
				int dimension=2;
				xyRegistered = new double[dimension][x.length][x[0].length];
				double[] v = new double[dimension];
				
				for (int i = 0; i < x.length; i++) {
					for (int ii = 0; ii < x[0].length; ii++) {
						// pf works in whole-image coordinates, so the patch origin is added before
						// transforming and removed after, leaving coordinates local to the patch.
						// Example: with originX 100 and i 3, a transformed 103.4 is stored as 3.4.
						v[0]=i+originX;
						v[1]=ii+originY;
						v=pf.transform(v);
						xyRegistered[0][i][ii] = v[0]-originX;
						xyRegistered[1][i][ii] = v[1]-originY;
					}}
			}
			this.methodAstigmatism=methodAstigmatism;
			constructor(x);
		}
		
		/**
		 * Shifts every pixel coordinate by a fixed drift, so a fitted thetaX corresponds to raw
		 * index thetaX + driftX.
		 */
		public ModelGaussAstigMixture2(double[][] x, int methodAstigmatism, double driftX, double driftY){
				withdriftcorrection=true;
			
				int dimension=2;
				xyDrifted = new double[dimension][x.length][x[0].length];
				double[] v = new double[dimension];
				
				for (int i = 0; i < x.length; i++) {
					for (int ii = 0; ii < x[0].length; ii++) {
						// Example: driftX 0.3 puts pixel 5 at coordinate 4.7.
						xyDrifted[0][i][ii] = i-driftX;
						xyDrifted[1][i][ii] = ii-driftY;
					}}
			
			this.methodAstigmatism=methodAstigmatism;
			constructor(x);
		}
		
	
	/**
	 * Setup shared by every constructor. It must run after the coordinate arrays exist, because
	 * the cache refresh at its end reads them. It sizes every array from x.length and x[0].length,
	 * so x must be non-empty and rectangular.
	 */
	private void constructor(double[][] x){
		this.x=x;
		// The integer division happens before widening to double: 7 columns give 3.0, the centre
		// of the middle pixel, and 8 columns give 4.0.
		thetaX = x.length/2;
		thetaY = x[0].length/2;
		deltaEx1a = new double[x.length][x[0].length];
		deltaEy1a = new double[x.length][x[0].length];
		deltaEx1b = new double[x.length][x[0].length];
		deltaEy1b = new double[x.length][x[0].length];
		deltaEx2a = new double[x.length][x[0].length];
		deltaEy2a = new double[x.length][x[0].length];
		deltaEx2b = new double[x.length][x[0].length];
		deltaEy2b = new double[x.length][x[0].length];
		partial1 = new double[x.length][x[0].length];
		mu = new double[x.length][x[0].length];
		G1X1a = new double[x.length][x[0].length];
		G1X1b = new double[x.length][x[0].length];
		G1X2 = new double[x.length][x[0].length];
		G2X1a = new double[x.length][x[0].length];
		G2X1b = new double[x.length][x[0].length];
		G2X2a = new double[x.length][x[0].length];
		G2X2b = new double[x.length][x[0].length];
		G3X1a = new double[x.length][x[0].length];
		G3X1b = new double[x.length][x[0].length];
		G3X2 = new double[x.length][x[0].length];
		G4X1a = new double[x.length][x[0].length];
		G4X1b = new double[x.length][x[0].length];
		G4X2a = new double[x.length][x[0].length];
		G4X2b = new double[x.length][x[0].length];
		G1Y1 =  new double[x.length][x[0].length];
		G1Y2a =   new double[x.length][x[0].length];
		G1Y2b =  new double[x.length][x[0].length];
		G2Y1a =  new double[x.length][x[0].length];
		G2Y1b = new double[x.length][x[0].length];
		G2Y2a = new double[x.length][x[0].length];
		G2Y2b = new double[x.length][x[0].length];
		G3Y1 = new double[x.length][x[0].length];
		G3Y2a =  new double[x.length][x[0].length];
		G3Y2b =  new double[x.length][x[0].length];
		G4Y1a = new double[x.length][x[0].length];
		G4Y1b = new double[x.length][x[0].length];
		G4Y2a =  new double[x.length][x[0].length];
		G4Y2b =  new double[x.length][x[0].length];

			// The X and Y caches come first because updateAfterAll builds mu from the deltaE
			// arrays they fill. The widths are still 0 at this point, so the caches are rebuilt
			// once initParampeters sets them.
			updateAfterThetaX();
			updateAfterThetaY();
			updateAfterAll();
		
	}

	/**
	 * Sets the parameters in one call: one delta for both pairs, one width for all eight width
	 * fields, and thetaW left as it is. It then rebuilds every cache and the cost, so run() starts
	 * from a consistent state.
	 */
	public void initParampeters(double thetaIa, double thetaX, double thetaY,
			double thetaS, double delta, double thetaBG) {
		// Both separations start equal; the separate delta searches can then move them apart.
		this.deltaX=delta;
		this.deltaY=delta;
		this.thetaI = thetaIa;
		this.thetaX = thetaX;
		this.thetaY = thetaY;
		this.thetaSx1a = thetaS;
		this.thetaSy1a = thetaS;
		this.thetaSx1b = thetaS;
		this.thetaSy1b = thetaS;
		this.thetaSx2a = thetaS;
		this.thetaSy2a = thetaS;
		this.thetaSx2b = thetaS;
		this.thetaSy2b = thetaS;
		this.thetaBG = thetaBG;

		updateAfterThetaX();
		updateAfterThetaY();
		updateAfterAll();
	}

	/**
	 * Block coordinate descent on the cost. Each pass updates one parameter after another, each
	 * with its own line search, and each search starts from the model the previous one left.
	 */
	void run() {
		// This call also sets the likelihood field that the first line search uses as its
		// baseline.
		double err = computeLikelihood();

		for (int t = 0; t < iterMax; t++) {

			double errn;
			
			
			// Order per pass: intensity and weight, then centres and separations, then the widths
			// (method 5 only), then the background.
			computeI();
			computeW();
			computeX();
			computeY();
			computeDX();
			computeDY();
			
			// With any other method value, the widths stay at whatever was set, and only the other
			// parameters move.
			if(methodAstigmatism==5)
			{

				computeSx1a();
				computeSy1a();
				computeSx1b();
				computeSy1b();
				computeSx2a();
				computeSy2a();
				computeSx2b();
				computeSy2b();
				
			
			}
			computeBG();

			errn = computeLikelihood();

			// Stops once a whole pass lowers the cost by less than 0.001; otherwise at most
			// iterMax passes run.
			if (err - errn < 0.001) {
				break;
			}

			// The new cost becomes the reference for measuring the next pass's gain.
			err = errn;

		}

	}

	/**
	 * The setters only store the value. mu, the caches and likelihood still reflect the old value
	 * until updateAfterThetaX or updateAfterThetaY, and then updateAfterAll, are called.
	 */
	public void setX(double thetaX) {
		this.thetaX = thetaX;
	}

	public void setY(double thetaY) {
		this.thetaY = thetaY;
	}

	public void setSx1a(double thetaSx){
		this.thetaSx1a = thetaSx;
	}
	public void setSy1a(double thetaSy){
		this.thetaSy1a = thetaSy;
	}

	public void setSx1b(double thetaSx){
		this.thetaSx1b = thetaSx;
	}
	public void setSy1b(double thetaSy){
		this.thetaSy1b = thetaSy;
	}

	public void setSx2a(double thetaSx){
		this.thetaSx2a = thetaSx;
	}
	public void setSy2a(double thetaSy){
		this.thetaSy2a = thetaSy;
	}

	public void setSx2b(double thetaSx){
		this.thetaSx2b = thetaSx;
	}
	public void setSy2b(double thetaSy){
		this.thetaSy2b = thetaSy;
	}


	public double getX() {
		return thetaX;
	}

	public double getY() {
		return thetaY;
	}

	public double getSx1a() {
		return thetaSx1a;
	}
	public double getSy1a() {
		return thetaSy1a;
	}

	public double getSx2a() {
		return thetaSx2a;
	}
	public double getSy2a() {
		return thetaSy2a;
	}

	public double getI() {
		return thetaI;
	}

	public double getW() {
		return thetaW;
	}

	public double getSx1b() {
		return thetaSx1b;
	}
	public double getSy1b() {
		return thetaSy1b;
	}

	public double getSx2b() {
		return thetaSx2b;
	}
	public double getSy2b() {
		return thetaSy2b;
	}

	public double getBG() {
		return thetaBG;
	}

	/**
	 * Returns the live array that updateAfterAll rewrites, not a snapshot.
	 */
	public double[][] getMu(){
		return mu;
	}
	
	
	/**
	 * One damped Newton step on thetaX. The step is -alpha·g/h, where g and h are the first and
	 * second derivatives of the log-likelihood, tried with alpha 1, then 0.1, then 0.01. The first
	 * try giving a non-NaN cost no higher than before is kept; if all three fail, thetaX is
	 * restored. Every compute<Parameter> method below repeats this pattern.
	 */
	public void computeX(){
		// Filled once, at the starting thetaX. A rejected try restores mu and the caches, so the
		// retry reuses the same gradient with a smaller alpha.
		computePartial1Mu_x();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaX;
		// The baseline is read from the field, so this relies on the preceding step having left
		// likelihood current.
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			// With a concave log-likelihood h < 0, so -g/h moves uphill in likelihood and downhill
			// in cost. Example: g = 4 and h = -8 move thetaX by +0.5 at alpha 1 and by +0.05 at
			// alpha 0.1.
			thetaX -= alpha * partial1Likelihood_x() / partial2Likelihood_x();
			// thetaX enters the x edge offsets and x fractions, so the X caches must be rebuilt
			// before mu.
			updateAfterThetaX();
			updateAfterAll();

			computeLikelihood();
			// A NaN cost, which can come from taking the log of a zero or negative mu, counts as a
			// failure just like a rise.
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				// Restoring rebuilds the caches and resets the likelihood field to the old cost,
				// so the next parameter starts from a valid baseline.
				thetaX = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}
		}

	}
	
	/**
	 * The same search for the x split: a larger deltaX moves spot 1a towards +x and spot 1b
	 * towards -x, leaving the y-split pair untouched.
	 */
	public void computeDX(){
		computePartial1Mu_dx();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = deltaX;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			deltaX -= alpha * partial1Likelihood_dx() / partial2Likelihood_dx();
			// deltaX lives in the X caches, so they are refreshed exactly as for thetaX.
			updateAfterThetaX();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				deltaX = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}
		}

	}

	/**
	 * Variance bound for thetaX taken alone, at the current parameters; it overwrites partial1.
	 */
	public double computeCRLB_X(){
		computePartial1Mu_x();
		return computeCRLBfisher();
	}

	/**
	 * Fills partial1 with ∂mu/∂thetaX at every pixel; it needs current X and Y caches.
	 */
	public void computePartial1Mu_x(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_x(i,j);
			}}
	}
	
	/**
	 * The same fill for ∂mu/∂deltaX, which is non-zero only through spots 1a and 1b.
	 */
	public void computePartial1Mu_dx(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_dx(i,j);
			}}
	}

	/**
	 * Mirror of computeX for the y centre, using the Y caches.
	 */
	public void computeY(){
		computePartial1Mu_y();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaY;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaY -= alpha * partial1Likelihood_y() / partial2Likelihood_y();
			updateAfterThetaY();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaY = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}
		}
	}
	
/**
 * Mirror of computeDX for the y split: a larger deltaY moves spot 2a towards +y and spot 2b
 * towards -y.
 */
public void computeDY(){
		
		computePartial1Mu_dy();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = deltaY;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			deltaY -= alpha * partial1Likelihood_dy() / partial2Likelihood_dy();
			updateAfterThetaY();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				deltaY = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}
		}

	}

	/**
	 * Variance bound for thetaY taken alone; it overwrites partial1.
	 */
	public double computeCRLB_Y(){
		computePartial1Mu_y();
		return computeCRLBfisher();
	}

	public void computePartial1Mu_y(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_y(i,j);
			}}
	}
	
	public void computePartial1Mu_dy(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_dy(i,j);
			}}
	}


	/**
	 * The width updates use the same search; run calls them only for methodAstigmatism 5.
	 */
	public void computeSx1a(){
		computePartial1Mu_Sx1a();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSx1a;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSx1a -= alpha * partial1Likelihood_Sx1a() / partial2Likelihood_Sx1a();
			// A width change alters the fractions and edge exponentials on its own axis. So the
			// x-width steps refresh the X caches, and the y-width steps refresh the Y caches.
			updateAfterThetaX();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSx1a = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}
		}
	}

	/**
	 * The same search for the x width of spot 1b.
	 */
	public void computeSx1b(){
		computePartial1Mu_Sx1b();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSx1b;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSx1b -= alpha * partial1Likelihood_Sx1b() / partial2Likelihood_Sx1b();
			updateAfterThetaX();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSx1b = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}			
		}
	}


	/**
	 * The same search for the y width of spot 1a, refreshing the Y caches.
	 */
	public void computeSy1a(){
		computePartial1Mu_Sy1a();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSy1a;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSy1a -= alpha * partial1Likelihood_Sy1a() / partial2Likelihood_Sy1a();
			updateAfterThetaY();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSy1a = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}
		}
	}

	public void computeSy1b(){
		computePartial1Mu_Sy1b();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSy1b;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSy1b -= alpha * partial1Likelihood_Sy1b() / partial2Likelihood_Sy1b();
			updateAfterThetaY();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSy1b = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}			
		}
	}

	/**
	 * The same search for the x width of spot 2a, whose fractions carry weight 1 - thetaW.
	 */
	public void computeSx2a(){
		computePartial1Mu_Sx2a();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSx2a;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSx2a -= alpha * partial1Likelihood_Sx2a() / partial2Likelihood_Sx2a();
			updateAfterThetaX();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSx2a = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}
		}
	}

	public void computeSx2b(){
		computePartial1Mu_Sx2b();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSx2b;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSx2b -= alpha * partial1Likelihood_Sx2b() / partial2Likelihood_Sx2b();
			updateAfterThetaX();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSx2b = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}else{
				ok=true;
			}			
		}
	}


	public void computeSy2a(){
		computePartial1Mu_Sy2a();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSy2a;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSy2a -= alpha * partial1Likelihood_Sy2a() / partial2Likelihood_Sy2a();
			updateAfterThetaY();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSy2a = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}
		}
	}

	public void computeSy2b(){
		computePartial1Mu_Sy2b();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaSy2b;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaSy2b -= alpha * partial1Likelihood_Sy2b() / partial2Likelihood_Sy2b();
			updateAfterThetaY();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaSy2b = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}else{
				ok=true;
			}			
		}
	}


	/**
	 * Variance bounds for each width taken alone; each one overwrites partial1 first.
	 */
	public double computeCRLB_Sx1a(){
		computePartial1Mu_Sx1a();
		return computeCRLBfisher();
	}
	public double computeCRLB_Sy1a(){
		computePartial1Mu_Sy1a();
		return computeCRLBfisher();
	}
	public double computeCRLB_Sx1b(){
		computePartial1Mu_Sx1b();
		return computeCRLBfisher();
	}
	public double computeCRLB_Sy1b(){
		computePartial1Mu_Sy1b();
		return computeCRLBfisher();
	}

	/**
	 * Each filler writes ∂mu/∂σ for one spot and one axis into partial1. Only that spot depends on
	 * the width, so the other three contribute nothing.
	 */
	public void computePartial1Mu_Sx1a(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmax1a(i,j);
			}}
	}
	public void computePartial1Mu_Sy1a(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmay1a(i,j);
			}}
	}
	public void computePartial1Mu_Sx1b(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmax1b(i,j);
			}}
	}
	public void computePartial1Mu_Sy1b(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmay1b(i,j);
			}}
	}

	public double computeCRLB_Sx2a(){
		computePartial1Mu_Sx2a();
		return computeCRLBfisher();
	}
	public double computeCRLB_Sy2a(){
		computePartial1Mu_Sy2a();
		return computeCRLBfisher();
	}
	public double computeCRLB_Sx2b(){
		computePartial1Mu_Sx2b();
		return computeCRLBfisher();
	}
	public double computeCRLB_Sy2b(){
		computePartial1Mu_Sy2b();
		return computeCRLBfisher();
	}

	public void computePartial1Mu_Sx2a(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmax2a(i,j);
			}}
	}
	public void computePartial1Mu_Sy2a(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmay2a(i,j);
			}}
	}
	public void computePartial1Mu_Sx2b(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmax2b(i,j);
			}}
	}
	public void computePartial1Mu_Sy2b(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_sigmay2b(i,j);
			}}
	}


	/**
	 * Intensity step. mu is linear in thetaI, so ∂²mu/∂I² is zero, and partial2Likelihood_I keeps
	 * only the -Σ(∂mu)²·x/mu² term.
	 */
	public void computeI(){
		computePartial1Mu_I();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldthetaI = thetaI;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaI -= alpha * partial1Likelihood_I() / partial2Likelihood_I();	
			// thetaI appears in no cache, so only mu and the cost need rebuilding.
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaI = oldthetaI;
				updateAfterAll();
			}else{
				ok=true;
			}
		}

	}

	/**
	 * Weight step. mu is linear in thetaW as well, so only mu and the cost are rebuilt.
	 */
	public void computeW(){
		computePartial1Mu_W();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldthetaW = thetaW;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaW -= alpha * partial1Likelihood_W() / partial2Likelihood_W();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaW = oldthetaW;
				updateAfterAll();
			}else{
				ok=true;
			}
		}



	}

	public void computePartial1Mu_I(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_I(i,j);
			}}
	}

	/**
	 * ∂mu/∂W is thetaI times the x-split pair minus the y-split pair.
	 */
	public void computePartial1Mu_W(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=partial1Mu_W(i,j);
			}}
	}



	/**
	 * Background step. mu is thetaBG plus a term free of thetaBG, so ∂mu/∂BG = 1, and the two BG
	 * likelihood derivatives use that constant directly.
	 */
	public void computeBG(){
		computePartial1Mu_BG();
		int loop = 3;
		double alpha = 1;
		double factor = 0.1;
		double oldtheta = thetaBG;
		double previousLikelihood = likelihood;
		boolean ok=false;
		for (int i = 0; i < loop&&!ok; i++) {
			thetaBG -= alpha * partial1Likelihood_BG() / partial2Likelihood_BG();
			updateAfterAll();

			computeLikelihood();
			if(Double.isNaN(likelihood)||likelihood > previousLikelihood) {
				alpha *= factor;
				thetaBG = oldtheta;
				updateAfterAll();
			}else{
				ok=true;
			}
		}



	}

	/**
	 * Variance bound for the background alone. With every derivative equal to 1, it is 1/Σ(1/mu);
	 * for example, 100 pixels at mu 300 give 3.
	 */
	public double computeCRLB_BG(){
		computePartial1Mu_BG();
		return computeCRLBfisher();
	}

	/**
	 * Only computeCRLB_BG reads this all-ones fill; computeBG's derivatives use the constant 1
	 * directly.
	 */
	public void computePartial1Mu_BG(){
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				partial1[i][j]=1;
			}}
	}
	/**
	 * Rebuilds every x-dependent cache from thetaX, deltaX and the four x widths. Call it after
	 * any of those change, and before updateAfterAll.
	 */
	public void updateAfterThetaX() {
		
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				// The four x fractions are computed from the parameters directly, not from the
				// offsets filled below.
				deltaEx1a[i][j] = deltaEx1a(i, j);
				deltaEx1b[i][j] = deltaEx1b(i, j);
				deltaEx2a[i][j] = deltaEx2a(i, j);
				deltaEx2b[i][j] = deltaEx2b(i, j);
				
				
				
				
				// Lower (G1) and upper (G3) pixel edges relative to each spot's x centre: spot 1a
				// at thetaX + deltaX, spot 1b at thetaX - deltaX, and spots 2a and 2b both at
				// thetaX.
				if(withregistration){
					G1X1a[i][j] = xyRegistered[0][i][j] - thetaX - deltaX - 0.5;
					G3X1a[i][j] = xyRegistered[0][i][j] - thetaX - deltaX + 0.5;
					G1X1b[i][j] = xyRegistered[0][i][j] - thetaX + deltaX - 0.5;
					G3X1b[i][j] = xyRegistered[0][i][j] - thetaX + deltaX + 0.5;
					G1X2[i][j] = xyRegistered[0][i][j] - thetaX - 0.5;
					G3X2[i][j] = xyRegistered[0][i][j] - thetaX + 0.5;
				}else if (withdriftcorrection){
					G1X1a[i][j] = xyDrifted[0][i][j] - thetaX - deltaX - 0.5;
					G3X1a[i][j] = xyDrifted[0][i][j] - thetaX - deltaX + 0.5;
					G1X1b[i][j] = xyDrifted[0][i][j] - thetaX + deltaX - 0.5;
					G3X1b[i][j] = xyDrifted[0][i][j] - thetaX + deltaX + 0.5;
					G1X2[i][j] = xyDrifted[0][i][j] - thetaX - 0.5;
					G3X2[i][j] = xyDrifted[0][i][j] - thetaX + 0.5;
					
				}else{
				// Example: i 5, thetaX 3.5 and deltaX 0.25 give edges 0.75 and 1.75 for spot 1a,
				// and 1.25 and 2.25 for spot 1b.
				G1X1a[i][j] = i - thetaX - deltaX - 0.5;
				G3X1a[i][j] = i - thetaX - deltaX + 0.5;
				G1X1b[i][j] = i - thetaX + deltaX - 0.5;
				G3X1b[i][j] = i - thetaX + deltaX + 0.5;
				G1X2[i][j] = i - thetaX - 0.5;
				G3X2[i][j] = i - thetaX + 0.5;
				}

				// Gaussian factor at each edge, using that spot's own width. The G(x) helpers
				// reuse these instead of calling exp again.
				G2X1a[i][j] = Math.exp(-(G1X1a[i][j] * G1X1a[i][j]) / (2 * thetaSx1a * thetaSx1a));
				G4X1a[i][j] = Math.exp(-(G3X1a[i][j] * G3X1a[i][j]) / (2 * thetaSx1a * thetaSx1a));
				G2X1b[i][j] = Math.exp(-(G1X1b[i][j] * G1X1b[i][j]) / (2 * thetaSx1b * thetaSx1b));
				G4X1b[i][j] = Math.exp(-(G3X1b[i][j] * G3X1b[i][j]) / (2 * thetaSx1b * thetaSx1b));
				G2X2a[i][j] = Math.exp(-(G1X2[i][j] * G1X2[i][j]) / (2 * thetaSx2a * thetaSx2a));
				G4X2a[i][j] = Math.exp(-(G3X2[i][j] * G3X2[i][j]) / (2 * thetaSx2a * thetaSx2a));
				G2X2b[i][j] = Math.exp(-(G1X2[i][j] * G1X2[i][j]) / (2 * thetaSx2b * thetaSx2b));
				G4X2b[i][j] = Math.exp(-(G3X2[i][j] * G3X2[i][j]) / (2 * thetaSx2b * thetaSx2b));
			}}

	}

	/**
	 * Rebuilds the y-dependent caches from thetaY, deltaY and the four y widths. The roles swap
	 * here: spots 1a and 1b share the y centre thetaY, spot 2a sits at thetaY + deltaY and spot 2b
	 * at thetaY - deltaY.
	 */
	public void updateAfterThetaY() {
		for(int i = 0 ; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				deltaEy1a[i][j] = deltaEy1a(i,j);
				deltaEy1b[i][j] = deltaEy1b(i, j);
				deltaEy2a[i][j] = deltaEy2a(i, j);
				deltaEy2b[i][j] = deltaEy2b(i, j);
				
				if(withregistration){
				
					G1Y1[i][j] = xyRegistered[1][i][j]-thetaY -  0.5;
						G3Y1[i][j] = xyRegistered[1][i][j]-thetaY + 0.5;
						G1Y2a[i][j] = xyRegistered[1][i][j]-thetaY - deltaY - 0.5;
						G3Y2a[i][j] = xyRegistered[1][i][j]-thetaY - deltaY + 0.5;
						G1Y2b[i][j] = xyRegistered[1][i][j]-thetaY + deltaY - 0.5;
						G3Y2b[i][j] = xyRegistered[1][i][j]-thetaY + deltaY + 0.5;
					
				}else if(withdriftcorrection){
					G1Y1[i][j] = xyDrifted[1][i][j]-thetaY -  0.5;
					G3Y1[i][j] = xyDrifted[1][i][j]-thetaY + 0.5;
					G1Y2a[i][j] = xyDrifted[1][i][j]-thetaY - deltaY - 0.5;
					G3Y2a[i][j] = xyDrifted[1][i][j]-thetaY - deltaY + 0.5;
					G1Y2b[i][j] = xyDrifted[1][i][j]-thetaY + deltaY - 0.5;
					G3Y2b[i][j] = xyDrifted[1][i][j]-thetaY + deltaY + 0.5;
				}else{

				G1Y1[i][j] = j-thetaY -  0.5;
				G3Y1[i][j] = j-thetaY + 0.5;
				G1Y2a[i][j] = j-thetaY - deltaY - 0.5;
				G3Y2a[i][j] = j-thetaY - deltaY + 0.5;
				G1Y2b[i][j] = j-thetaY + deltaY - 0.5;
				G3Y2b[i][j] = j-thetaY + deltaY + 0.5;
				
				
				}
				

				// Spots 1a and 1b use the same edges, G1Y1 and G3Y1, but each has its own width.
				G2Y1a[i][j] = Math.exp(-(G1Y1[i][j] * G1Y1[i][j]) / (2 * thetaSy1a * thetaSy1a));
				G4Y1a[i][j] = Math.exp(-(G3Y1[i][j] * G3Y1[i][j]) / (2 * thetaSy1a * thetaSy1a));
				G2Y1b[i][j] = Math.exp(-(G1Y1[i][j] * G1Y1[i][j]) / (2 * thetaSy1b * thetaSy1b));
				G4Y1b[i][j] = Math.exp(-(G3Y1[i][j] * G3Y1[i][j]) / (2 * thetaSy1b * thetaSy1b));
				G2Y2a[i][j] = Math.exp(-(G1Y2a[i][j] * G1Y2a[i][j]) / (2 * thetaSy2a * thetaSy2a));
				G4Y2a[i][j] = Math.exp(-(G3Y2a[i][j] * G3Y2a[i][j]) / (2 * thetaSy2a * thetaSy2a));
				G2Y2b[i][j] = Math.exp(-(G1Y2b[i][j] * G1Y2b[i][j]) / (2 * thetaSy2b * thetaSy2b));
				G4Y2b[i][j] = Math.exp(-(G3Y2b[i][j] * G3Y2b[i][j]) / (2 * thetaSy2b * thetaSy2b));

			}}}


	/**
	 * Recomputes mu at every pixel from the cached fraction arrays, then recomputes the cost. It
	 * reads caches only, so both axis refreshes must already be done.
	 */
	public void updateAfterAll() {

		for(int i = 0 ; i < x.length; i++) 
			for(int j = 0 ; j < x[0].length; j++)
				mu[i][j] = mu_xy(i,j);
		computeLikelihood();
	}


	/**
	 * Single-parameter Cramér–Rao bound under Poisson noise. The Fisher information is
	 * Σ(∂mu/∂θ)²/mu, and the bound is its inverse, a variance, with every other parameter treated
	 * as known. Example: two pixels with ∂mu 1 and mu 100 give information 0.02 and a bound of 50.
	 */
	private double computeCRLBfisher(){
		double crlb=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++) {
				crlb+=1/mu[i][j]*partial1[i][j]*partial1[i][j];
			}}
		// If partial1 is zero at every pixel, the sum is 0 and the division yields Infinity.
		return 1/crlb;
	}

	/**
	 * Cost to minimise: Σ[mu - x·ln mu + x·ln x - x], which is half the Poisson deviance. It is 0
	 * when mu equals x everywhere. The value is stored in the likelihood field as well as
	 * returned.
	 */
	public double computeLikelihood(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				// The x·ln x - x term is skipped for x ≤ 0 to avoid ln 0. Example: x 0 with mu 2
				// adds 2; x 10 with mu 10 adds 0.
				L1 -= (x[i][j]*Math.log(mu[i][j])+ -mu[i][j] - (x[i][j] > 0 ? x[i][j]*Math.log(x[i][j]) - x[i][j] : 0));
			}}
		likelihood = L1;
		return L1;
	}

	/**
	 * g = Σ ∂mu·(x/mu - 1), the derivative of the Poisson log-likelihood. The other
	 * partial1Likelihood_* methods except BG compute the same sum, so their meaning comes from
	 * whichever partial1 fill preceded them.
	 */
	public double partial1Likelihood_x(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	/**
	 * h = Σ ∂²mu·(x/mu - 1) - Σ(∂mu)²·x/mu², the exact second derivative. The first sum takes
	 * ∂²mu/∂thetaX² from the current caches.
	 */
	public double partial2Likelihood_x(){
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_x(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]* partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	
	/**
	 * The same sum as partial1Likelihood_x; it is meaningful only after computePartial1Mu_dx.
	 */
	public double partial1Likelihood_dx(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	/**
	 * F accumulates minus Σ(∂mu)²/mu, the negated Fisher information. It is negative whenever any
	 * pixel has a non-zero derivative and a positive mu.
	 */
	public double partial2Likelihood_dx(){
		double L2=0, F=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_dx(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]* partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
				F -= partial1[i][j]*partial1[i][j]/mu[i][j];
			}}
		// Near delta 0 the mirrored pair makes a maximum: where the curvature is not negative,
		// the Newton step would go downhill, so the Fisher curvature is taken instead.
		return L2 < 0 ? L2 : F;
	}
	/**
	 * Gradient for thetaY, valid after computePartial1Mu_y.
	 */
	public double partial1Likelihood_y(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	/**
	 * Mirror of partial2Likelihood_x, using ∂²mu/∂thetaY².
	 */
	public double partial2Likelihood_y() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_y(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	
	public double partial1Likelihood_dy(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_dy() {
		double L2=0, F=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_dy(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
				F -= partial1[i][j]*partial1[i][j]/mu[i][j];
			}}
		// Near delta 0 the mirrored pair makes a maximum: where the curvature is not negative,
		// the Newton step would go downhill, so the Fisher curvature is taken instead.
		return L2 < 0 ? L2 : F;
	}

	private double partial1Likelihood_I(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}
	/**
	 * There is no ∂²mu term because mu is linear in thetaI. For non-negative counts the result is
	 * never positive.
	 */
	private double partial2Likelihood_I(){
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}

	private double partial1Likelihood_W(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}
	private double partial2Likelihood_W(){
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}

	/**
	 * Since ∂mu/∂BG is 1, the gradient is Σ(x/mu - 1). Example: one pixel with x 12 and mu 10
	 * gives g = 0.2.
	 */
	private double partial1Likelihood_BG(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += (x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}
	/**
	 * Continuing that example, h = -12/100 = -0.12, so at alpha 1 thetaBG rises by 0.2/0.12 ≈
	 * 1.67.
	 */
	private double partial2Likelihood_BG(){
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 -= x[i][j]/(mu[i][j]*mu[i][j]);
			}}
		return L2;
	}

	/**
	 * The width gradients use the same sum. Each one is paired with its own partial2Mu_sigma* term
	 * in the matching second-derivative method.
	 */
	public double partial1Likelihood_Sx1a(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sx1a() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmax1a(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	public double partial1Likelihood_Sy1a(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sy1a() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmay1a(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	public double partial1Likelihood_Sx1b(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sx1b() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmax1b(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	public double partial1Likelihood_Sy1b(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sy1b() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmay1b(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}

	public double partial1Likelihood_Sx2a(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sx2a() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmax2a(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	public double partial1Likelihood_Sy2a(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sy2a() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmay2a(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	public double partial1Likelihood_Sx2b(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sx2b() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmax2b(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}
	public double partial1Likelihood_Sy2b(){
		double L1=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L1 += partial1[i][j]*(x[i][j]/mu[i][j]-1);
			}}
		return L1;
	}

	public double partial2Likelihood_Sy2b() {
		double L2=0;
		for(int i = 0 ; i < x.length; i++){
			for(int j = 0 ; j < x[0].length; j++){
				L2 += partial2Mu_sigmay2b(i,j)*(x[i][j]/mu[i][j]-1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}}
		return L2;
	}


	////////////////////////////////////////////////////////////////////////////
	//---------------------------mu-------------------------------------------//
	////////////////////////////////////////////////////////////////////////////

	private double mu_xy(int i, int j) {
		
			// mu = thetaI·[W·(Ex1a·Ey1a + Ex1b·Ey1b) + (1 - W)·(Ex2a·Ey2a + Ex2b·Ey2b)] + BG. Each
			// product is a unit Gaussian integrated over the pixel, so over an unbounded plane the
			// spots total 2·thetaI for any W. Example: with all four spots centred on the pixel at
			// width 1, each fraction is ≈ 0.383, each product ≈ 0.147, and mu ≈ 0.293·thetaI + BG.
			return thetaI*(thetaW*(deltaEx1a[i][j]*deltaEy1a[i][j]+deltaEx1b[i][j]*deltaEy1b[i][j])  +  (1-thetaW)*(deltaEx2a[i][j]*deltaEy2a[i][j] +deltaEx2b[i][j]*deltaEy2b[i][j]))+thetaBG;
		
	}


	////////////////////////////////////////////////////////////////////////////
	//---------------------------Partial 1 X----------------------------------//
	////////////////////////////////////////////////////////////////////////////


	private double partial1Mu_x(int i, int j) {
		// ∂mu/∂thetaX: moving a centre by +1 shifts both pixel edges by -1. Each x fraction
		// therefore changes by G0/σ·(e_lower - e_upper), multiplied by that spot's unchanged y
		// fraction.
		double truc1a = thetaI * thetaW * G0 / thetaSx1a;
		double truc1b = thetaI * thetaW * G0 / thetaSx1b;

		// These exponentials equal the cached G2 and G4 values.
		double exp11a = Math.exp(-((G1X1a[i][j]) * (G1X1a[i][j])) / (2 * thetaSx1a * thetaSx1a));
		double exp21a = Math.exp(-((G3X1a[i][j]) * (G3X1a[i][j])) / (2 * thetaSx1a * thetaSx1a));
		double exp11b = Math.exp(-((G1X1b[i][j]) * (G1X1b[i][j])) / (2 * thetaSx1b * thetaSx1b));
		double exp21b = Math.exp(-((G3X1b[i][j]) * (G3X1b[i][j])) / (2 * thetaSx1b * thetaSx1b));

		double truc2a = thetaI * (1 - thetaW) * G0 / thetaSx2a;
		double truc2b = thetaI * (1 - thetaW) * G0 / thetaSx2b;

		double exp12a = Math.exp(-((G1X2[i][j]) * (G1X2[i][j])) / (2 * thetaSx2a * thetaSx2a));
		double exp22a = Math.exp(-((G3X2[i][j]) * (G3X2[i][j])) / (2 * thetaSx2a * thetaSx2a));
		double exp12b = Math.exp(-((G1X2[i][j]) * (G1X2[i][j])) / (2 * thetaSx2b * thetaSx2b));
		double exp22b = Math.exp(-((G3X2[i][j]) * (G3X2[i][j])) / (2 * thetaSx2b * thetaSx2b));

			return truc1a * (exp11a - exp21a) * deltaEy1a[i][j] + truc1b * (exp11b - exp21b) * deltaEy1b[i][j] + truc2a * (exp12a - exp22a) * deltaEy2a[i][j] + truc2b * (exp12b - exp22b) * deltaEy2b[i][j];
		
	}

	private double partial1Mu_dx(int i, int j) {
		//positive
		double truc1a = thetaI * thetaW * G0 / thetaSx1a;
		//negative
		double truc1b = - ((thetaI * thetaW * G0) / thetaSx1b);

		// Spot 1b's centre is thetaX - deltaX, so its term enters with a negated coefficient.
		// Spots 2a and 2b do not depend on deltaX and are left out.
		double exp11a = Math.exp(-((G1X1a[i][j]) * (G1X1a[i][j])) / (2 * thetaSx1a * thetaSx1a));
		double exp21a = Math.exp(-((G3X1a[i][j]) * (G3X1a[i][j])) / (2 * thetaSx1a * thetaSx1a));
		double exp11b = Math.exp(-((G1X1b[i][j]) * (G1X1b[i][j])) / (2 * thetaSx1b * thetaSx1b));
		double exp21b = Math.exp(-((G3X1b[i][j]) * (G3X1b[i][j])) / (2 * thetaSx1b * thetaSx1b));


		return truc1a * (exp11a - exp21a) * deltaEy1a[i][j] + truc1b * (exp11b - exp21b) * deltaEy1b[i][j] ;
		
	}


	////////////////////////////////////////////////////////////////////////////
	//---------------------------Partial 1 Y----------------------------------//
	////////////////////////////////////////////////////////////////////////////

	private double partial1Mu_y(int i, int j) {
		// ∂mu/∂thetaY: the same rule applied to the y edges, with each term multiplied by the
		// spot's x fraction.
		double truc1a = thetaI * thetaW * G0 / thetaSy1a;
		double exp11a = Math.exp(-((G1Y1[i][j]) * (G1Y1[i][j])) / (2 * thetaSy1a * thetaSy1a));
		double exp21a = Math.exp(-((G3Y1[i][j]) * (G3Y1[i][j])) / (2 * thetaSy1a * thetaSy1a));
		double truc1b = thetaI * thetaW * G0 / thetaSy1b;
		double exp11b = Math.exp(-((G1Y1[i][j]) * (G1Y1[i][j])) / (2 * thetaSy1b * thetaSy1b));
		double exp21b = Math.exp(-((G3Y1[i][j]) * (G3Y1[i][j])) / (2 * thetaSy1b * thetaSy1b));

		double truc2a = thetaI * (1 - thetaW) * G0 / thetaSy2a;
		double exp12a = Math.exp(-((G1Y2a[i][j]) * (G1Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a));
		double exp22a = Math.exp(-((G3Y2a[i][j]) * (G3Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a));
		double truc2b = thetaI * (1 - thetaW) * G0 / thetaSy2b;
		double exp12b = Math.exp(-((G1Y2b[i][j]) * (G1Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b));
		double exp22b = Math.exp(-((G3Y2b[i][j]) * (G3Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b));

			return truc1a * (exp11a - exp21a) * deltaEx1a[i][j] + truc1b * (exp11b - exp21b) * deltaEx1b[i][j] + truc2a * (exp12a - exp22a) * deltaEx2a[i][j] + truc2b * (exp12b - exp22b) * deltaEx2b[i][j];

	}

	private double partial1Mu_dy(int i, int j) {
		//second positive
		double truc2a = thetaI * (1 - thetaW) * G0 / thetaSy2a;
		// Only spot 2a (at +deltaY) and spot 2b (at -deltaY) depend on deltaY, hence the negated
		// coefficient for 2b.
		double exp12a = Math.exp(-((G1Y2a[i][j]) * (G1Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a));
		double exp22a = Math.exp(-((G3Y2a[i][j]) * (G3Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a));
		//second negative
		double truc2b = - ((thetaI * (1 - thetaW) * G0) / thetaSy2b);
		double exp12b = Math.exp(-((G1Y2b[i][j]) * (G1Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b));
		double exp22b = Math.exp(-((G3Y2b[i][j]) * (G3Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b));

			return truc2a * (exp12a - exp22a) * deltaEx2a[i][j] + truc2b * (exp12b - exp22b) * deltaEx2b[i][j];

	}


	////////////////////////////////////////////////////////////////////////////
	//---------------------------Partial 1 I,W--------------------------------//
	////////////////////////////////////////////////////////////////////////////
	private double partial1Mu_I(int i, int j) {
		// mu is linear in I, so this is the mixture without the thetaI factor and the background.
		return thetaW*(deltaEx1a[i][j]*deltaEy1a[i][j]+deltaEx1b[i][j]*deltaEy1b[i][j])+(1-thetaW)*(deltaEx2a[i][j]*deltaEy2a[i][j]+deltaEx2b[i][j]*deltaEy2b[i][j]);
	}

	private double partial1Mu_W(int i, int j) {
		// mu is linear in W: the W and 1 - W factors differentiate to +pair 1 and -pair 2.
		return thetaI*((deltaEx1a[i][j]*deltaEy1a[i][j]+deltaEx1b[i][j]*deltaEy1b[i][j])-(deltaEx2a[i][j]*deltaEy2a[i][j]+deltaEx2b[i][j]*deltaEy2b[i][j]));
	}


	////////////////////////////////////////////////////////////////////////////
	//---------------------------Partial 2 X,Y--------------------------------//
	////////////////////////////////////////////////////////////////////////////

	private double partial2Mu_x(int i, int j) {

		// ∂²mu/∂thetaX²: differentiating e^(-u²/2σ²) once more with respect to the centre gives
		// u·e^(-u²/2σ²)/σ². Hence the G0/σ³ factor times (lower·e_lower - upper·e_upper).
		double truc1a = thetaI * thetaW * G0 / Math.pow(thetaSx1a, 3);
		double exp11a = (G1X1a[i][j]) * (Math.exp(-((G1X1a[i][j]) * (G1X1a[i][j])) / (2 * thetaSx1a * thetaSx1a))); // exponentiel sans erf
		double exp21a = (G3X1a[i][j]) * (Math.exp(-((G3X1a[i][j]) * (G3X1a[i][j])) / (2 * thetaSx1a * thetaSx1a)));

		double truc1b = thetaI * thetaW * G0 / Math.pow(thetaSx1b, 3);
		double exp11b = (G1X1b[i][j]) * (Math.exp(-((G1X1b[i][j]) * (G1X1b[i][j])) / (2 * thetaSx1b * thetaSx1b)));
		double exp21b = (G3X1b[i][j]) * (Math.exp(-((G3X1b[i][j]) * (G3X1b[i][j])) / (2 * thetaSx1b * thetaSx1b)));

		double truc2a = thetaI * (1 - thetaW) * G0 / Math.pow(thetaSx2a, 3);
		double exp12a = (G1X2[i][j]) * (Math.exp(-((G1X2[i][j]) * (G1X2[i][j])) / (2 * thetaSx2a * thetaSx2a))); // exponentiel sans erf
		double exp22a = (G3X2[i][j]) * (Math.exp(-((G3X2[i][j]) * (G3X2[i][j])) / (2 * thetaSx2a * thetaSx2a)));

		double truc2b = thetaI * (1 - thetaW) * G0 / Math.pow(thetaSx2b, 3);
		double exp12b = (G1X2[i][j]) * (Math.exp(-((G1X2[i][j]) * (G1X2[i][j])) / (2 * thetaSx2b * thetaSx2b)));
		double exp22b = (G3X2[i][j]) * (Math.exp(-((G3X2[i][j]) * (G3X2[i][j])) / (2 * thetaSx2b * thetaSx2b)));

			return truc1a * (exp11a - exp21a) * deltaEy1a[i][j] + truc1b * (exp11b - exp21b) * deltaEy1b[i][j] + truc2a * (exp12a - exp22a) * deltaEy2a[i][j] + truc2b * (exp12b - exp22b) * deltaEy2b[i][j];
		

	}

	private double partial2Mu_dx(int i, int j) {

		//positive dx
		double truc1a = thetaI * thetaW * G0 / Math.pow(thetaSx1a, 3);
		// For deltaX, spot 1b's sign of centre dependence appears twice and cancels, so both
		// coefficients stay positive.
		double exp11a = (G1X1a[i][j]) * (Math.exp(-((G1X1a[i][j]) * (G1X1a[i][j])) / (2 * thetaSx1a * thetaSx1a))); // exponentiel sans erf
		double exp21a = (G3X1a[i][j]) * (Math.exp(-((G3X1a[i][j]) * (G3X1a[i][j])) / (2 * thetaSx1a * thetaSx1a)));

		//negative dx
		double truc1b = thetaI * thetaW * G0 / Math.pow(thetaSx1b, 3);
		double exp11b = (G1X1b[i][j]) * (Math.exp(-((G1X1b[i][j]) * (G1X1b[i][j])) / (2 * thetaSx1b * thetaSx1b)));
		double exp21b = (G3X1b[i][j]) * (Math.exp(-((G3X1b[i][j]) * (G3X1b[i][j])) / (2 * thetaSx1b * thetaSx1b)));

		return truc1a * (exp11a - exp21a) * deltaEy1a[i][j] + truc1b * (exp11b - exp21b) * deltaEy1b[i][j] ;

	}


	private double partial2Mu_y(int i, int j) {

		// Mirror of partial2Mu_x on the y edges, with each term multiplied by the spot's x
		// fraction.
		double truc1a = thetaI * thetaW * G0 / Math.pow(thetaSy1a, 3);
		double exp11a = (G1Y1[i][j]) * (Math.exp(-((G1Y1[i][j]) * (G1Y1[i][j])) / (2 * thetaSy1a * thetaSy1a))); // exponentiel sans erf
		double exp21a = (G3Y1[i][j]) * (Math.exp(-((G3Y1[i][j]) * (G3Y1[i][j])) / (2 * thetaSy1a * thetaSy1a)));

		double truc1b = thetaI * thetaW * G0 / Math.pow(thetaSy1b, 3);
		double exp11b = (G1Y1[i][j]) * (Math.exp(-((G1Y1[i][j]) * (G1Y1[i][j])) / (2 * thetaSy1b * thetaSy1b)));
		double exp21b = (G3Y1[i][j]) * (Math.exp(-((G3Y1[i][j]) * (G3Y1[i][j])) / (2 * thetaSy1b * thetaSy1b)));

		double truc2a = thetaI * (1 - thetaW) * G0 / Math.pow(thetaSy2a, 3);
		double exp12a = (G1Y2a[i][j]) * (Math.exp(-((G1Y2a[i][j]) * (G1Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a))); // exponentiel sans erf
		double exp22a = (G3Y2a[i][j]) * (Math.exp(-((G3Y2a[i][j]) * (G3Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a)));

		double truc2b = thetaI * (1 - thetaW) * G0 / Math.pow(thetaSy2b, 3);
		double exp12b = (G1Y2b[i][j]) * (Math.exp(-((G1Y2b[i][j]) * (G1Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b)));
		double exp22b = (G3Y2b[i][j]) * (Math.exp(-((G3Y2b[i][j]) * (G3Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b)));

			return truc1a * (exp11a - exp21a) * deltaEx1a[i][j] + truc1b * (exp11b - exp21b) * deltaEx1b[i][j] + truc2a * (exp12a - exp22a) * deltaEx2a[i][j] + truc2b * (exp12b - exp22b) * deltaEx2b[i][j];

	}
	
	private double partial2Mu_dy(int i, int j) {
		
		//positive dy
		double truc2a = thetaI * (1 - thetaW) * G0 / Math.pow(thetaSy2a, 3);
		// As with deltaX, both spots carry positive coefficients in the second derivative.
		double exp12a = (G1Y2a[i][j]) * (Math.exp(-((G1Y2a[i][j]) * (G1Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a))); // exponentiel sans erf
		double exp22a = (G3Y2a[i][j]) * (Math.exp(-((G3Y2a[i][j]) * (G3Y2a[i][j])) / (2 * thetaSy2a * thetaSy2a)));
		//negative dy
		double truc2b = thetaI * (1 - thetaW) * G0 / Math.pow(thetaSy2b, 3);
		double exp12b = (G1Y2b[i][j]) * (Math.exp(-((G1Y2b[i][j]) * (G1Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b)));
		double exp22b = (G3Y2b[i][j]) * (Math.exp(-((G3Y2b[i][j]) * (G3Y2b[i][j])) / (2 * thetaSy2b * thetaSy2b)));

		return truc2a * (exp12a - exp22a) * deltaEx2a[i][j] + truc2b * (exp12b - exp22b) * deltaEx2b[i][j] ;

	}


	////////////////////////////////////////////////////////////////////////////
	//--------------------------------G(x)------------------------------------//
	////////////////////////////////////////////////////////////////////////////

	private double Gx1a(int i, int j, int n, int m) {

		// Shared form G0/σⁿ·(lowerᵐ·e_lower - upperᵐ·e_upper), built from the cached edges and
		// exponentials. (n, m) = (2, 1) gives ∂E/∂σ, and (5, 3) - 2·(3, 1) gives ∂²E/∂σ².
		double truc = G0 / Math.pow(thetaSx1a, n);
		double exp1 = (Math.pow(G1X1a[i][j], m)) * G2X1a[i][j];
		double exp2 = (Math.pow(G3X1a[i][j], m)) * G4X1a[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gx1b(int i, int j, int n, int m) {

		double truc = G0 / Math.pow(thetaSx1b, n);
		double exp1 = (Math.pow(G1X1b[i][j], m)) * G2X1b[i][j];
		double exp2 = (Math.pow(G3X1b[i][j], m)) * G4X1b[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gy1a(int i, int j, int n, int m) {

		double truc = G0 / Math.pow(thetaSy1a, n);
		double exp1 = (Math.pow(G1Y1[i][j], m)) * G2Y1a[i][j];
		double exp2 = (Math.pow(G3Y1[i][j], m)) * G4Y1a[i][j];
		return truc * (exp1 - exp2);
	}
	
	private double Gy1b(int i, int j, int n, int m) {

		double truc = G0 / Math.pow(thetaSy1b, n);
		double exp1 = (Math.pow(G1Y1[i][j], m)) * G2Y1b[i][j];
		double exp2 = (Math.pow(G3Y1[i][j], m)) * G4Y1b[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gx2a(int i, int j, int n, int m) {

		double truc = G0 / Math.pow(thetaSx2a, n);
		double exp1 = (Math.pow(G1X2[i][j], m)) * G2X2a[i][j];
		double exp2 = (Math.pow(G3X2[i][j], m)) * G4X2a[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gx2b(int i, int j, int n, int m) {

		double truc = G0 / Math.pow(thetaSx2b, n);
		double exp1 = (Math.pow(G1X2[i][j], m)) * G2X2b[i][j];
		double exp2 = (Math.pow(G3X2[i][j], m)) * G4X2b[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gy2a(int i, int j, int n, int m) {

		double truc = G0 / Math.pow(thetaSy2a, n);
		double exp1 = (Math.pow(G1Y2a[i][j], m)) * G2Y2a[i][j];
		double exp2 = (Math.pow(G3Y2a[i][j], m)) * G4Y2a[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gy2b(int i, int j, int n, int m) {

		double truc = G0 / Math.pow(thetaSy2b, n);
		double exp1 = (Math.pow(G1Y2b[i][j], m)) * G2Y2b[i][j];
		double exp2 = (Math.pow(G3Y2b[i][j], m)) * G4Y2b[i][j];
		return truc * (exp1 - exp2);
	}



	////////////////////////////////////////////////////////////////////////////
	//---------------------------Partial 1 Sx,Sy------------------------------//
	////////////////////////////////////////////////////////////////////////////
	private double partial1Mu_sigmax1a(int i, int j) {

		// ∂mu/∂σx1a: only spot 1a's x fraction depends on this width, scaled by the spot's weight
		// and its y fraction.
		return thetaI*thetaW*deltaEy1a[i][j] * Gx1a(i,j,2,1);


	}
	private double partial1Mu_sigmay1a(int i, int j) {

		return thetaI*thetaW*deltaEx1a[i][j] * Gy1a(i,j,2,1);
	}
	private double partial2Mu_sigmax1a(int i, int j){
		// Differentiating G0/σ²·(lower·e - upper·e) with respect to σ gives G0/σ⁵·(lower³·e -
		// upper³·e) - 2·G0/σ³·(lower·e - upper·e).
		return thetaI*thetaW*deltaEy1a[i][j] * (Gx1a(i,j,5,3)-2*Gx1a(i,j,3,1));
	}
	private double partial2Mu_sigmay1a(int i, int j){
		return thetaI*thetaW*deltaEx1a[i][j] * (Gy1a(i,j,5,3)-2*Gy1a(i,j,3,1));
	}

	private double partial1Mu_sigmax1b(int i, int j) {

		return thetaI*thetaW*deltaEy1b[i][j] * Gx1b(i,j,2,1);


	}
	private double partial1Mu_sigmay1b(int i, int j) {

		return thetaI*thetaW*deltaEx1b[i][j] * Gy1b(i,j,2,1);
	}
	private double partial2Mu_sigmax1b(int i, int j){
		return thetaI*thetaW*deltaEy1b[i][j] * (Gx1b(i,j,5,3)-2*Gx1b(i,j,3,1));
	}
	private double partial2Mu_sigmay1b(int i, int j){
		return thetaI*thetaW*deltaEx1b[i][j] * (Gy1b(i,j,5,3)-2*Gy1b(i,j,3,1));
	}



	private double partial1Mu_sigmax2a(int i, int j) {	
		// The y-split spots carry weight 1 - thetaW instead of thetaW.
		return thetaI*(1-thetaW)*deltaEy2a[i][j] * Gx2a(i,j,2,1);
	}
	private double partial1Mu_sigmay2a(int i, int j) {

		return thetaI*(1-thetaW)*deltaEx2a[i][j] * Gy2a(i,j,2,1);
	}
	private double partial2Mu_sigmax2a(int i, int j){
		return thetaI*(1-thetaW)*deltaEy2a[i][j] * (Gx2a(i,j,5,3)-2*Gx2a(i,j,3,1));
	}
	private double partial2Mu_sigmay2a(int i, int j){
		return thetaI*(1-thetaW)*deltaEx2a[i][j] * (Gy2a(i,j,5,3)-2*Gy2a(i,j,3,1));
	}

	private double partial1Mu_sigmax2b(int i, int j) {


		return thetaI*(1-thetaW)*deltaEy2b[i][j] * Gx2b(i,j,2,1);

	}
	private double partial1Mu_sigmay2b(int i, int j) {

		return thetaI*(1-thetaW)*deltaEx2b[i][j] * Gy2b(i,j,2,1);
	}
	private double partial2Mu_sigmax2b(int i, int j){
		return thetaI*(1-thetaW)*deltaEy2b[i][j] * (Gx2b(i,j,5,3)-2*Gx2b(i,j,3,1));
	}
	private double partial2Mu_sigmay2b(int i, int j){
		return thetaI*(1-thetaW)*deltaEx2b[i][j] * (Gy2b(i,j,5,3)-2*Gy2b(i,j,3,1));
	}

	////////////////////////////////////////////////////////////////////////////
	//------------------------------DeltaE------------------------------------//
	////////////////////////////////////////////////////////////////////////////

	private double deltaEx1a(int i, int j) {
		if(withregistration){
		// Fraction of a unit normal of width σx1a lying between the pixel's edges, Φ(upper/σ) -
		// Φ(lower/σ) written with erf. Spot 1a is centred at thetaX + deltaX. Example: for a
		// centred pixel with σ 1, erf(0.354) ≈ 0.383.
		return (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX -  deltaX + 0.5) / (Math.sqrt(2) * thetaSx1a)))) - (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX -  deltaX - 0.5) / (Math.sqrt(2) * thetaSx1a)))) ;
		}else if (withdriftcorrection){
			return (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX - deltaX + 0.5) / (Math.sqrt(2) * thetaSx1a)))) - (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX -  deltaX - 0.5) / (Math.sqrt(2) * thetaSx1a)))) ;
		}else return (0.5 * Erf.erf(((i-thetaX - deltaX + 0.5) / (Math.sqrt(2) * thetaSx1a)))) - (0.5 * Erf.erf(((i-thetaX -  deltaX - 0.5) / (Math.sqrt(2) * thetaSx1a)))) ;
	}

	private double deltaEy1a(int i, int j) {
		// Spots 1a and 1b both sit at thetaY on y and differ only in width.
		if(withregistration)
		return (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY + 0.5) / (Math.sqrt(2) * thetaSy1a)))) - (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY -  0.5) / (Math.sqrt(2) * thetaSy1a)))) ;
	else if (withdriftcorrection)
		return (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY + 0.5) / (Math.sqrt(2) * thetaSy1a)))) - (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY -  0.5) / (Math.sqrt(2) * thetaSy1a)))) ;
		else return (0.5 * Erf.erf(((j-thetaY + 0.5) / (Math.sqrt(2) * thetaSy1a)))) - (0.5 * Erf.erf(((j-thetaY -  0.5) / (Math.sqrt(2) * thetaSy1a)))) ;
	}

	private double deltaEx1b(int i, int j) {
		// Spot 1b sits at thetaX - deltaX, the mirror of spot 1a.
		if(withregistration)
		return (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX +  deltaX + 0.5) / (Math.sqrt(2) * thetaSx1b)))) - (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX +  deltaX - 0.5) / (Math.sqrt(2) * thetaSx1b)))) ;
	else if (withdriftcorrection)
		return (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX + deltaX + 0.5) / (Math.sqrt(2) * thetaSx1b)))) - (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX +  deltaX - 0.5) / (Math.sqrt(2) * thetaSx1b)))) ;
		else return (0.5 * Erf.erf(((i-thetaX + deltaX + 0.5) / (Math.sqrt(2) * thetaSx1b)))) - (0.5 * Erf.erf(((i-thetaX +  deltaX - 0.5) / (Math.sqrt(2) * thetaSx1b)))) ;
	}

	private double deltaEy1b(int i, int j) {
		if(withregistration)
		return (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY + 0.5) / (Math.sqrt(2) * thetaSy1b)))) - (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY -  0.5) / (Math.sqrt(2) * thetaSy1b)))) ;
		else if (withdriftcorrection)
		return (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY + 0.5) / (Math.sqrt(2) * thetaSy1b)))) - (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY -  0.5) / (Math.sqrt(2) * thetaSy1b)))) ;
		else return (0.5 * Erf.erf(((j-thetaY + 0.5) / (Math.sqrt(2) * thetaSy1b)))) - (0.5 * Erf.erf(((j-thetaY -  0.5) / (Math.sqrt(2) * thetaSy1b)))) ;
	}

	private double deltaEx2a(int i, int j) {
		// Spots 2a and 2b both sit at thetaX on x and differ only in width.
		if(withregistration)
		return (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX + 0.5) / (Math.sqrt(2) * thetaSx2a)))) - (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX -  0.5) / (Math.sqrt(2) * thetaSx2a)))) ;
		else if (withdriftcorrection)
	return (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX + 0.5) / (Math.sqrt(2) * thetaSx2a)))) - (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX -  0.5) / (Math.sqrt(2) * thetaSx2a)))) ;
	else return (0.5 * Erf.erf(((i-thetaX + 0.5) / (Math.sqrt(2) * thetaSx2a)))) - (0.5 * Erf.erf(((i-thetaX -  0.5) / (Math.sqrt(2) * thetaSx2a)))) ;
	}

	private double deltaEy2a(int i, int j) {
		// Spot 2a sits at thetaY + deltaY; spot 2b, below, sits at thetaY - deltaY.
		if(withregistration)
		return (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY -  deltaY + 0.5) / (Math.sqrt(2) * thetaSy2a)))) - (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY -  deltaY - 0.5) / (Math.sqrt(2) * thetaSy2a)))) ;
	else if (withdriftcorrection)
		return (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY -  deltaY + 0.5) / (Math.sqrt(2) * thetaSy2a)))) - (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY -  deltaY - 0.5) / (Math.sqrt(2) * thetaSy2a)))) ;
		else return (0.5 * Erf.erf(((j-thetaY -  deltaY + 0.5) / (Math.sqrt(2) * thetaSy2a)))) - (0.5 * Erf.erf(((j-thetaY -  deltaY - 0.5) / (Math.sqrt(2) * thetaSy2a)))) ;
		}

	private double deltaEx2b(int i, int j) {
		if(withregistration)
		return (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX +  0.5) / (Math.sqrt(2) * thetaSx2b)))) - (0.5 * Erf.erf(((xyRegistered[0][i][j]-thetaX -  0.5) / (Math.sqrt(2) * thetaSx2b)))) ;
		else if (withdriftcorrection)
		return (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX + 0.5) / (Math.sqrt(2) * thetaSx2b)))) - (0.5 * Erf.erf(((xyDrifted[0][i][j]-thetaX -  0.5) / (Math.sqrt(2) * thetaSx2b)))) ;
		else return (0.5 * Erf.erf(((i-thetaX + 0.5) / (Math.sqrt(2) * thetaSx2b)))) - (0.5 * Erf.erf(((i-thetaX -  0.5) / (Math.sqrt(2) * thetaSx2b)))) ;
	}

	private double deltaEy2b(int i, int j) {
		if(withregistration)
		return (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY + deltaY + 0.5) / (Math.sqrt(2) * thetaSy2b)))) - (0.5 * Erf.erf(((xyRegistered[1][i][j]-thetaY + deltaY - 0.5) / (Math.sqrt(2) * thetaSy2b)))) ;
	else if (withdriftcorrection)
		return (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY + deltaY + 0.5) / (Math.sqrt(2) * thetaSy2b)))) - (0.5 * Erf.erf(((xyDrifted[1][i][j]-thetaY + deltaY - 0.5) / (Math.sqrt(2) * thetaSy2b)))) ;
		else return (0.5 * Erf.erf(((j-thetaY + deltaY + 0.5) / (Math.sqrt(2) * thetaSy2b)))) - (0.5 * Erf.erf(((j-thetaY + deltaY - 0.5) / (Math.sqrt(2) * thetaSy2b)))) ;

	}

	public void show() {

		// Opens the current mu as a 32-bit ImageJ image titled Image 1. The first array index
		// becomes the image column and the second the row.
		ImageProcessor ip1 = new FloatProcessor(x.length, x[0].length);
		for (int i = 0; i < x.length; i++) {
			for (int j = 0; j < x[0].length; j++) {
				ip1.putPixelValue(i, j, mu[i][j]);
			}}
		ImagePlus impa = new ImagePlus("Image 1", ip1);
		impa.show();


	}


}
