/*
 * Fits an astigmatic point-spread model to one image patch by maximum likelihood under Poisson
 * noise. The model has two Gaussian patterns with a shared centre, each integrated exactly over
 * square pixels through erf, plus a flat background. run() sweeps over the parameters one at a
 * time, and each parameter gets a damped Newton step that is kept only if the negative
 * log-likelihood does not rise. Per-pixel caches must be rebuilt in a fixed order after any
 * parameter changes: edge and erf terms first, then mu, then the likelihood. A shared scratch
 * array holds one parameter's derivative of mu, and both the Newton steps and the Cramér-Rao
 * bounds read it.
 */
package classes;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.apache.commons.math3.special.Erf;

/*
 * ModelGaussAstigMixture
 * 
 * Compute the localisation of a particle by the Maximum Likelihood Estimator 
 * method.
 * The fluorescent pattern is modelled by a Gaussian mixture
 *   mu(x,y) = thetaI1* exp(-(x-thetaX)*(x-thetaX)/sigmax1sqr - (y-thetaY)*(y-thetaY)/sigmay1sqr) +
 *   thetaI2 * exp(-(x-thetaX)*(x-thetaX)/sigmax2sqr - (y-thetaY)*(y-thetaY)/sigmay2sqr)
 * Actually the integral on a rectangle pixel is used
 */

public class ModelGaussAstigMixture {
	/**
	 * Observed counts indexed [i][j], where the first index runs along x and the second along y.
	 * Its dimensions set the size of every cache array allocated in constructor().
	 */
	double [][] x;
	public double[][] mu; //Expectation of the data

	/**
	 * Upper bound on the number of full parameter sweeps in run(); a sweep can also end the loop
	 * early through the convergence test.
	 */
	int iterMax = 100;

	/**
	 * Negative log-likelihood at the current parameters. Each Newton routine reads it as the
	 * baseline to beat, so every parameter change must be followed by updateAfterAll(), which
	 * refreshes it.
	 */
	double likelihood;

	public double thetaIa = 35000; // number of photons for pattern 1
	public double thetaIb = 35000; // number of photons for pattern 2
	public double thetaX; // centre de gravite en x
	public double thetaY; // centre de gravite en y
	public double thetaSxa = 0; // equivalent gaussian sigma for pattern 1, direction x
	public double thetaSya = 0; // equivalent gaussian sigma for pattern 1, direction y
	public double thetaSxb = 0; // equivalent gaussian sigma for pattern 2, direction x
	public double thetaSyb = 0; // equivalent gaussian sigma for pattern 2, direction y
	public double thetaBG = 300; // background per pixel

	/**
	 * Per pixel, the fraction of pattern 1's unit-area x profile that falls between the pixel's
	 * two x edges. mu multiplies this by deltaEya and thetaIa to get that pattern's expected
	 * photons in the pixel.
	 */
	private double [][] deltaExa; // function used for the erf of Ex for the first gaussian emitter
	private double [][] deltaEya;
	private double [][] deltaExb; // function used for the erf of Ex for the second gaussian emitter
	private double [][] deltaEyb;
	/**
	 * Normalising factor of the standard normal density, so G0*exp(-z*z/2) is that density at z.
	 */
	private double G0 = 1/Math.sqrt(2*Math.PI);

	// The different functions used to simplify the writing of the derivatives
	private double [][] G1X;	private double [][] G2Xa;	private double [][] G2Xb;
	/**
	 * G1X and G3X hold the offsets of each pixel's lower and upper x edge from thetaX. G2X and G4X
	 * hold exp(-offset^2/(2*sigma^2)) at those edges for the width of pattern a or b, and the Y
	 * arrays mirror this. updateAfterThetaX and updateAfterThetaY fill them.
	 */
	private double [][] G3X;	private double [][] G4Xa;	private double [][] G4Xb;
	private double [][] G1Y;	private double [][] G2Ya;	private double [][] G2Yb;
	private double [][] G3Y;	private double [][] G4Ya;	private double [][] G4Yb;
	private double partial1sigmax_z;
	private double partial1sigmay_z;
	private double partial2sigmax_z;
	private double partial2sigmay_z;
	/**
	 * Scratch array holding d(mu)/d(parameter) for whichever parameter was last passed to a
	 * computePartial1Mu_* method. Each such call overwrites it, so it must be filled for the
	 * intended parameter just before any partial1Likelihood_*, partial2Likelihood_* or
	 * computeCRLBfisher call.
	 */
	private double [][] partial1;

	// variables for image registration of emitter 1
	PolynomialFit pf = null;
	/**
	 * Only one constructor sets each flag. The coordinate code checks withregistration first and
	 * falls back to raw indices when neither flag is set.
	 */
	boolean withregistration = false;
	boolean withdriftcorrection = false;
	/**
	 * Pixel centres after the polynomial transform, expressed in patch coordinates. They replace
	 * the integer indices i and j in every erf and edge-offset formula.
	 */
	private double [][][] xyRegistered; // registered pixel coordinates (dimension, xpixel, ypixel)
	private double [][][] xyDrifted; // drift corrected pixel coordinates (dimension, xpixel, ypixel)
 
	// type of astigmatism model; the widths are only fitted for model 5
	int methodAstigmatism = 0;

	/**
	 * Plain model in which pixel (i, j) is centred at coordinates (i, j).
	 */
	public ModelGaussAstigMixture(double[][] x, int methodAstigmatism) { // no registration constructor
		this.methodAstigmatism = methodAstigmatism;
		constructor(x);
	}
	
	/**
	 * Each pixel centre is shifted by the patch origin into full-image coordinates, passed through
	 * pf.transform, then shifted back. The registered grid therefore stays in patch coordinates. A
	 * null pf leaves both flags false and gives the plain model.
	 */
	public ModelGaussAstigMixture(double[][] x, int methodAstigmatism, PolynomialFit pf, int originX, int originY) {
		// variable providing the registration of the second channel using the first channel
		if (pf!=null){
			this.pf = pf;
			this.withregistration = true;
			int dimension = 2;
			xyRegistered = new double[dimension][x.length] [x[0].length];
			// localisation of emitter 1
			//  first realized the registration
			double [] v = new double [dimension] ;
			for (int i =0 ; i< x.length; i++) {
				for (int ii =0 ; ii< x[0].length; ii++) {
					v[0] = i + originX; // transform is applied in image coordinates
					v[1] = ii + originY;
					v = pf.transform(v);
					xyRegistered[0][i][ii] = v[0] - originX;
					xyRegistered[1][i][ii] = v[1] - originY;
				}
			}
		}
		this.methodAstigmatism = methodAstigmatism;
		constructor(x);
	}
	
	/**
	 * Each pixel centre is moved by minus the drift. For example, driftX = 0.3 puts column i = 4
	 * at x = 3.7, so a fitted thetaX is expressed in the drift-corrected frame.
	 */
	public ModelGaussAstigMixture(double[][] x, int methodAstigmatism, double driftX, double driftY) {
		// variable providing the (x,y) drift correction
		this.withdriftcorrection = true;
		int dimension = 2;
		xyDrifted = new double[dimension][x.length] [x[0].length];
		double [] v = new double [dimension] ;
		for (int i =0 ; i< x.length; i++) {
			for (int ii =0 ; ii< x[0].length; ii++) {
			xyDrifted[0][i][ii] = i - driftX;
			xyDrifted[1][i][ii] = ii - driftY;
			}
		}
		this.methodAstigmatism = methodAstigmatism;
		constructor(x);
	}


	/**
	 * thetaX and thetaY start at the patch centre using integer division, so 7 columns give 3. The
	 * widths are still 0 here, so the erf arguments divide by zero until initParampeters supplies
	 * real widths and rebuilds every cache.
	 */
	private void constructor(double[][] x) {
		this.x = x;
		this.thetaX = x.length/2;
		this.thetaY = x[0].length/2;
		this.deltaExa = new double [x.length] [x[0].length];
		this.deltaEya = new double [x.length] [x[0].length];
		this.deltaExb = new double [x.length] [x[0].length];
		this.deltaEyb = new double [x.length] [x[0].length];
		this.partial1 = new double [x.length] [x[0].length];
		this.mu = new double [x.length] [x[0].length];
		this.G1X = new double [x.length] [x[0].length];
		this.G2Xa = new double [x.length] [x[0].length];
		this.G2Xb = new double [x.length] [x[0].length];
		this.G3X = new double [x.length] [x[0].length];
		this.G4Xa = new double [x.length] [x[0].length];
		this.G4Xb = new double [x.length] [x[0].length];
		this.G1Y = new double [x.length] [x[0].length];
		this.G2Ya = new double [x.length] [x[0].length];
		this.G2Yb = new double [x.length] [x[0].length];
		this.G3Y = new double [x.length] [x[0].length];
		this.G4Ya = new double [x.length] [x[0].length];
		this.G4Yb = new double [x.length] [x[0].length];
		// Both axis caches are built before updateAfterAll because mu_xy reads deltaEx and
		// deltaEy.
		updateAfterThetaX();
		updateAfterThetaY();
		updateAfterAll();
	}

	/* Set the initial parameters and update the model
	 */

	public void initParampeters(double thetaIa, double thetaIb, double thetaX, double thetaY,
									double  thetaSxa, double thetaSya, double  thetaSxb, double thetaSyb, double thetaBG){
		this.thetaIa = thetaIa;
		this.thetaIb = thetaIb;
		this.thetaX = thetaX;
		this.thetaY = thetaY;
		this.thetaSxa = thetaSxa;
		this.thetaSya = thetaSya;
		this.thetaSxb = thetaSxb;
		this.thetaSyb = thetaSyb;
		this.thetaBG = thetaBG;
		// Rebuilds the caches in the required order, so that mu and likelihood match the new
		// parameters before any Newton step reads them.
		updateAfterThetaX();
		updateAfterThetaY();
		updateAfterAll();
	}

	/**
	 *  Do the job, fit the model
	 */
	void run(){
		// Baseline negative log-likelihood that each sweep is measured against.
		double err = computeLikelihood();
		// One sweep takes a single damped Newton update of each parameter in turn, always in this
		// order. Each update sees the values the earlier ones just accepted.
		for (int t = 0; t < this.iterMax; t++) {
			computeIa();
			computeIb();
			computeX();
			computeY();
			// The four widths are refined only when methodAstigmatism is 5. For any other value
			// they keep the values given to initParampeters.
			if (methodAstigmatism ==5)  {
				computeSxa();
				computeSya();
				computeSxb();
				computeSyb();
			}
			computeBG();
			double errn = computeLikelihood();
			// Each update is either kept only if the likelihood did not rise or rolled back, so
			// the difference is normally non-negative. The loop stops once a full sweep gains less
			// than 0.001, for example going from 1200.0005 to 1200.0000.
			if (err -errn < 0.001)
				break;
			err = errn;
		}
	}

	/**
	 * These setters only store the value. deltaE, the G arrays, mu and likelihood stay as they
	 * were until an update method runs.
	 */
	public void setX(double thetaX) {
		this.thetaX =thetaX;
	}

	public void setY(double thetaY) {
		this.thetaY =thetaY;
	}

	public void setSxa(double thetaSx) {
		this.thetaSxa =thetaSx;
	}
	public void setSya(double thetaSy) {
		this.thetaSya =thetaSy;
	}

	public void setSxb(double thetaSx) {
		this.thetaSxb =thetaSx;
	}
	public void setSyb(double thetaSy) {
		this.thetaSyb =thetaSy;
	}

	public double getX() {
		return thetaX;
	}
	public double getY() {
		return thetaY;
	}

	public double getSxa() {
		return thetaSxa;
	}
	public double getSya() {
		return thetaSya;
	}
	public double getIa() {
		return thetaIa;
	}

	public double getSxb() {
		return thetaSxb;
	}
	public double getSyb() {
		return thetaSyb;
	}
	public double getIb() {
		return thetaIb;
	}

	public double getBG() {
		return thetaBG;
	}

	/**
	 * Returns the internal array itself, so later fitting steps change the values the caller
	 * holds.
	 */
	public double[][] getMu() {
		return mu;
	}

	/**
	 * partial1 is filled once, at the starting thetaX. A rejected try restores thetaX, the caches
	 * and the likelihood, so each retry takes the same Newton direction scaled by alpha: first 1,
	 * then 0.1, then 0.01. If all three tries fail, thetaX keeps its old value.
	 */
	public void computeX(){
		computePartial1Mu_x();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldtheta = thetaX; // Vecteur theta
		double previousLikelihood = likelihood; // fval
		boolean ok = false;
		for(int i = 0; i < loop && !ok; i++)
		{
			// Newton step on the log-likelihood gradient: the first derivative divided by the
			// second derivative. partial2Likelihood_x recomputes the second derivative of mu from
			// the G arrays at the restored position.
			thetaX -=  alpha * partial1Likelihood_x()/ partial2Likelihood_x();
			updateAfterThetaX();
			updateAfterAll();
			computeLikelihood();
			// A NaN result, for example from a log of a non-positive mu, counts as a failure just
			// like a higher value. Restoring through updateAfterAll also resets the likelihood
			// field to the baseline.
			if(Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaX = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	/**
	 *  Compute the theoretical Cramer Rao precision on the center of the particle
	 * for the given set of parameters
	 */
	public double computeCRLB_X()
	{
		// The bound for thetaX comes from filling partial1 with d(mu)/d(thetaX) at the current
		// parameters.
		computePartial1Mu_x();
		return computeCRLBfisher();
	}

	public void computePartial1Mu_x(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_x(i,j);
	}

	/**
	 * Same damped Newton scheme as computeX, applied to thetaY with the y edge caches.
	 */
	public void computeY(){
		computePartial1Mu_y();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldtheta = thetaY; // Vecteur theta
		double previousLikelihood = likelihood; // fval
		boolean ok = false;
		for(int i = 0; i < loop && !ok; i++)
		{
			thetaY -=  alpha * partial1Likelihood_y()/ partial2Likelihood_y();
			updateAfterThetaY();
			updateAfterAll();
			computeLikelihood();
			if(Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaY = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	public double computeCRLB_Y()
	{
		computePartial1Mu_y();
		return computeCRLBfisher();
	}

	public void computePartial1Mu_y(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_y(i,j);
	}

	/**
	 * A change in thetaSxa alters deltaExa and G2Xa/G4Xa, so the x caches are rebuilt even though
	 * thetaX is unchanged.
	 */
	public void computeSxa(){
				computePartial1Mu_Sxa();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldtheta = this.thetaSxa; // Vecteur theta
		double previousLikelihood = this.likelihood; // fval
		boolean ok = false;
		for (int i = 0; i < loop && !ok; i++)
		{
			thetaSxa -=  alpha * partial1Likelihood_Sxa()/ partial2Likelihood_Sxa();

			updateAfterThetaX();
			updateAfterAll();
			computeLikelihood();
			if (Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaSxa = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	/**
	 * Pattern 2 counterpart of computeSxa; thetaSxb feeds deltaExb and G2Xb/G4Xb, so the x caches
	 * are rebuilt.
	 */
	public void computeSxb(){
				computePartial1Mu_Sxb();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldtheta = this.thetaSxb; // Vecteur theta
		double previousLikelihood = this.likelihood; // fval
		boolean ok = false;
		for (int i = 0; i < loop && !ok; i++)
		{
			thetaSxb -=  alpha * partial1Likelihood_Sxb()/ partial2Likelihood_Sxb();

			updateAfterThetaX();
			updateAfterAll();
			computeLikelihood();
			if (Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaSxb = oldtheta;
				updateAfterThetaX();
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	/**
	 * thetaSya feeds deltaEya and the G2Ya/G4Ya arrays, so the y caches are rebuilt after each
	 * try.
	 */
	public void computeSya(){
				computePartial1Mu_Sya();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldtheta = this.thetaSya; // Vecteur theta
		double previousLikelihood = this.likelihood; // fval
		boolean ok = false;
		for (int i = 0; i < loop && !ok; i++)
		{
			thetaSya -=  alpha * partial1Likelihood_Sya()/ partial2Likelihood_Sya();

			updateAfterThetaY();
			updateAfterAll();
			computeLikelihood();
			if (Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaSya = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	/**
	 * Pattern 2 counterpart of computeSya.
	 */
	public void computeSyb(){
				computePartial1Mu_Syb();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldtheta = this.thetaSyb; // Vecteur theta
		double previousLikelihood = this.likelihood; // fval
		boolean ok = false;
		for (int i = 0; i < loop && !ok; i++)
		{
			thetaSyb -=  alpha * partial1Likelihood_Syb()/ partial2Likelihood_Syb();

			updateAfterThetaY();
			updateAfterAll();
			computeLikelihood();
			if (Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaSyb = oldtheta;
				updateAfterThetaY();
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	/**
	 * Each width bound refills partial1 with that width's derivative before evaluating the Fisher
	 * sum.
	 */
	public double computeCRLB_Sxa()
	{
		computePartial1Mu_Sxa();
		return computeCRLBfisher();
	}

	public double computeCRLB_Sya()
	{
		computePartial1Mu_Sya();
		return computeCRLBfisher();
	}

	public double computeCRLB_Sxb()
	{
		computePartial1Mu_Sxb();
		return computeCRLBfisher();
	}

	public double computeCRLB_Syb()
	{
		computePartial1Mu_Syb();
		return computeCRLBfisher();
	}

	public void computePartial1Mu_Sxa(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_sigmaxa(i,j);
	}

	public void computePartial1Mu_Sya(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_sigmaya(i,j);
	}

	public void computePartial1Mu_Sxb(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_sigmaxb(i,j);
	}

	public void computePartial1Mu_Syb(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_sigmayb(i,j);
	}

	/**
	 * The intensity enters only mu_xy and no cached erf or edge term, so updateAfterAll alone
	 * refreshes the model.
	 */
	public void computeIa(){
		computePartial1Mu_Ia();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldthetaI = thetaIa; // Vector theta
		double previousLikelihood = likelihood; // fval
		boolean ok = false;
		for(int i = 0; i < loop && !ok; i++)
		{
			thetaIa -=  alpha * partial1Likelihood_Ia()/ partial2Likelihood_Ia();
			updateAfterAll();
			computeLikelihood();
			if(Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaIa = oldthetaI;
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	/**
	 * Same as computeIa for the second pattern's intensity.
	 */
	public void computeIb(){
		computePartial1Mu_Ib();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldthetaI = thetaIb; // Vector theta
		double previousLikelihood = likelihood; // fval
		boolean ok = false;
		for(int i = 0; i < loop && !ok; i++)
		{
			thetaIb -=  alpha * partial1Likelihood_Ib()/ partial2Likelihood_Ib();
			updateAfterAll();
			computeLikelihood();
			if(Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaIb = oldthetaI;
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	public void computePartial1Mu_Ia(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_Ia(i,j);
	}

	public void computePartial1Mu_Ib(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = partial1Mu_Ib(i,j);
	}

	/**
	 * The background also enters only mu_xy, so no axis cache needs rebuilding.
	 */
	public void computeBG(){
		computePartial1Mu_BG();
		int loop = 3;
		double alpha = 1; // Recall Newton Raphson 
		double factor = 0.1; // Facteur couperet 10
		double oldtheta = thetaBG; // Vector theta
		double previousLikelihood = likelihood; // fval
		boolean ok = false;
		for(int i = 0; i < loop && !ok; i++)
		{
			thetaBG -=  alpha * partial1Likelihood_BG()/ partial2Likelihood_BG();
			updateAfterAll();
			computeLikelihood();
			if(Double.isNaN(likelihood) || (likelihood > previousLikelihood))
			{
				alpha *= factor;
				thetaBG = oldtheta;
				updateAfterAll();
			}
			else
				ok = true;
		}
	}

	public double computeCRLB_BG()
	{
		computePartial1Mu_BG( );
		return computeCRLBfisher();
	}

	/**
	 * mu grows one-for-one with thetaBG, so its derivative is 1 in every pixel.
	 */
	public void computePartial1Mu_BG(){
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				partial1[i][j] = 1.0;
	}

	/**
	 * Uses the current thetaX and both x widths. Callers must run updateAfterAll afterwards so
	 * that mu reflects the new terms.
	 */
	public void updateAfterThetaX()
	{ 
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++){
				deltaExa[i][j] = deltaExa(i,j);
				deltaExb[i][j] = deltaExb(i,j);
				if (withregistration) {
					G1X[i][j] = this.xyRegistered[0][i][j] - thetaX - 0.5;
					G3X[i][j] = this.xyRegistered[0][i][j] - thetaX + 0.5;
				} else if (withdriftcorrection) {
					G1X[i][j] = this.xyDrifted[0][i][j] - thetaX - 0.5;
					G3X[i][j] = this.xyDrifted[0][i][j] - thetaX + 0.5;
				} else {
					G1X[i][j] = i - thetaX - 0.5;
					G3X[i][j] = i - thetaX + 0.5;
				}
				// Worked example: with thetaX = 3, i = 3 and thetaSxa = 1, G1X = -0.5, so G2Xa =
				// exp(-0.125) ≈ 0.8825.
				G2Xa[i][j] = Math.exp(-(G1X[i][j]*G1X[i][j])/(2 * thetaSxa * thetaSxa));
				G4Xa[i][j] = Math.exp(-(G3X[i][j]*G3X[i][j])/(2 * thetaSxa * thetaSxa));
				G2Xb[i][j] = Math.exp(-(G1X[i][j]*G1X[i][j])/(2 * thetaSxb * thetaSxb));
				G4Xb[i][j] = Math.exp(-(G3X[i][j]*G3X[i][j])/(2 * thetaSxb * thetaSxb));
			}
	}

	/**
	 * Y counterpart of updateAfterThetaX, using thetaY and both y widths.
	 */
	public void updateAfterThetaY()
	{ 
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++){
				deltaEya[i][j] = deltaEya(i,j);
				deltaEyb[i][j] = deltaEyb(i,j);
				if (withregistration) {
					G1Y[i][j] = this.xyRegistered[1][i][j]- thetaY - 0.5;
					G3Y[i][j] = this.xyRegistered[1][i][j]- thetaY + 0.5;
				} else if (withdriftcorrection) {
					G1Y[i][j] = this.xyDrifted[1][i][j]- thetaY - 0.5;
					G3Y[i][j] = this.xyDrifted[1][i][j]- thetaY + 0.5;
				} else {
					G1Y[i][j] = j - thetaY - 0.5;
					G3Y[i][j] = j - thetaY + 0.5;
				}
				G2Ya[i][j] = Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2 * thetaSya * thetaSya));
				G4Ya[i][j] = Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2 * thetaSya * thetaSya));
				G2Yb[i][j] = Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2 * thetaSyb * thetaSyb));
				G4Yb[i][j] = Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2 * thetaSyb * thetaSyb));
			}
	}

	/**
	 * Recomputes mu from the cached erf terms, then the likelihood, so the likelihood field always
	 * matches mu afterwards.
	 */
	public void updateAfterAll()
	{ 
				for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				mu[i][j] = mu_xy(i,j);
		computeLikelihood();
	}

	/**
	 * Fisher information of independent Poisson pixels for a single parameter is the sum of
	 * d(mu)^2/mu. Only this parameter's own entry is used, and the other parameters are not
	 * included. Example: 4 pixels with mu = 100 and derivative 1 give 0.04, for a bound of 25.
	 */
	private double computeCRLBfisher()
	{
		double crlb =0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				crlb += 1/mu[i][j] *partial1[i][j] *partial1[i][j];
		return 1/crlb;
	}

	/**
	 *  Compute the negative log-likelihood at the current set of parameters
	 */
	public double computeLikelihood()
	{
		// For each pixel this adds mu - x*ln(mu) + x*ln(x) - x, where the x*ln(x) - x term is
		// dropped when x <= 0. A pixel with x = mu = 10 contributes 0. A pixel with x = 0
		// contributes mu.
		double L1=0; //negative log-likelihood
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 -= x[i][j]*Math.log(this.mu[i][j]) -this.mu[i][j] -(x[i][j] > 0 ? x[i][j]*Math.log(x[i][j])-x[i][j] : 0);
		this.likelihood = L1;
		return L1;
	}

	/**
	 * Derivative of the log-likelihood: the sum of d(mu) times (x/mu - 1). Every
	 * partial1Likelihood_* except the background one computes this same sum; they differ only in
	 * which derivative partial1 holds at call time.
	 */
	public double partial1Likelihood_x()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	/**
	 * Observed second derivative: the sum of d2(mu)*(x/mu - 1) - d(mu)^2*x/mu^2. It reuses the
	 * first derivative stored in partial1.
	 */
	public double partial2Likelihood_x()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++) {
				L2 += partial2Mu_x(i,j)*(x[i][j]/this.mu[i][j] -1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(this.mu[i][j]*this.mu[i][j]));
			}
		return L2;
	}

	public double partial1Likelihood_y()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	public double partial2Likelihood_y()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++) {
				L2 += partial2Mu_y(i,j)*(x[i][j]/mu[i][j] -1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}
		return L2;
	}

	private double partial1Likelihood_Ia()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	/**
	 * mu is linear in the intensity, so its second derivative vanishes and only the
	 * -d(mu)^2*x/mu^2 term remains.
	 */
	private double partial2Likelihood_Ia()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(this.mu[i][j]*this.mu[i][j]));
		return L2;
	}

	private double partial1Likelihood_Ib()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	private double partial2Likelihood_Ib()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(this.mu[i][j]*this.mu[i][j]));
		return L2;
	}

	/**
	 * Does not read partial1; the background derivative of 1 is written into the formula directly.
	 */
	private double partial1Likelihood_BG()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += x[i][j]/this.mu[i][j] -1;
		return L1;
	}

	private double partial2Likelihood_BG()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L2 -= x[i][j]/(this.mu[i][j]*this.mu[i][j]);
		return L2;
	}

	public double partial1Likelihood_Sxa()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	public double partial2Likelihood_Sxa()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++) {
				L2 += partial2Mu_sigmaxa(i,j)*(x[i][j]/mu[i][j] -1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}
		return L2;
	}

	public double partial1Likelihood_Sya()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	public double partial2Likelihood_Sya()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++) {
				L2 += partial2Mu_sigmaya(i,j)*(x[i][j]/mu[i][j] -1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}
		return L2;
	}

	public double partial1Likelihood_Sxb()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	public double partial2Likelihood_Sxb()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++) {
				L2 += partial2Mu_sigmaxb(i,j)*(x[i][j]/mu[i][j] -1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}
		return L2;
	}

	public double partial1Likelihood_Syb()
	{
		double L1=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				L1 += partial1[i][j]*(x[i][j]/this.mu[i][j] -1);
		return L1;
	}

	public double partial2Likelihood_Syb()
	{
		double L2=0;
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++) {
				L2 += partial2Mu_sigmayb(i,j)*(x[i][j]/mu[i][j] -1);
				L2 -= partial1[i][j]*partial1[i][j]*(x[i][j]/(mu[i][j]*mu[i][j]));
			}
		return L2;
	}

	/**
	 *  Compute the predicted data (expectation after convolution with a gaussian)
	 */

	private double mu_xy(int i, int j) {
		// Each deltaEx*deltaEy product is the share of a unit-area pattern inside the pixel.
		// Summed over a patch much wider than the widths, it approaches 1, so thetaIa and thetaIb
		// act as total photon counts.
		return thetaIa*deltaExa[i][j]*deltaEya[i][j] +  thetaIb*deltaExb[i][j]*deltaEyb[i][j] + thetaBG;
	}

	

	/**
	 * d(deltaEx)/d(thetaX) = G0/sigma * (exp at the lower edge - exp at the upper edge). These
	 * exponentials equal the cached G2X and G4X values for each pattern.
	 */
	private double partial1Mu_x(int i,int j) {
		// Derivative of mu with respect to theta_X at the pixel (i,j)
		double truca = (thetaIa*G0)/thetaSxa;
		double trucb = (thetaIb*G0)/thetaSxb;
		double exp1a = Math.exp(-(G1X[i][j]*G1X[i][j])/(2 * (thetaSxa * thetaSxa)));
		double exp2a = Math.exp(-(G3X[i][j]*G3X[i][j])/(2 * (thetaSxa * thetaSxa)));
		double exp1b = Math.exp(-(G1X[i][j]*G1X[i][j])/(2 * (thetaSxb * thetaSxb)));
		double exp2b = Math.exp(-(G3X[i][j]*G3X[i][j])/(2 * (thetaSxb * thetaSxb)));
		return truca * (exp1a - exp2a) *deltaEya[i][j] + trucb * (exp1b - exp2b) *deltaEyb[i][j];

	}

	private double partial1Mu_y(int i,int j) {
		// Derivative of mu with respect to theta_Y at the pixel (i,j)
		double truca = (thetaIa*G0)/thetaSya; 
		double exp1a =Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2*(thetaSya*thetaSya))); 
		double exp2a =Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2*(thetaSya*thetaSya)));
		double trucb = (thetaIb*G0)/thetaSyb;
		double exp1b =Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2*(thetaSyb*thetaSyb))); 
		double exp2b =Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2*(thetaSyb*thetaSyb)));
		return truca * (exp1a - exp2a) * deltaExa[i][j] + trucb * (exp1b - exp2b) * deltaExb[i][j];
	}

	private double partial1Mu_Ia(int i,int j) {
		// produit des erf en X et Y (separable)
		return  (deltaExa[i][j]*deltaEya[i][j]);
	}

	private double partial1Mu_Ib(int i,int j) {
		// produit des erf en X et Y (separable)
		return  (deltaExb[i][j]*deltaEyb[i][j]);
	}

	/**
	 * Differentiating the first derivative again: each edge term gains a factor offset/sigma^2,
	 * giving G0/sigma^3 * (G1X*exp1 - G3X*exp2).
	 */
	private double partial2Mu_x(int i,int j) {
		// idem, mais seconde derivee pour X
		double truca = (thetaIa * G0)/ Math.pow(thetaSxa, 3);
		double exp1a = G1X[i][j] *Math.exp(-(G1X[i][j]*G1X[i][j])/(2*(thetaSxa*thetaSxa)));
		double exp2a = G3X[i][j] *Math.exp(-(G3X[i][j]*G3X[i][j])/(2*(thetaSxa*thetaSxa)));
		double trucb = (thetaIb * G0)/ Math.pow(thetaSxb, 3);
		double exp1b = G1X[i][j] *Math.exp(-(G1X[i][j]*G1X[i][j])/(2*(thetaSxb*thetaSxb)));
		double exp2b = G3X[i][j] *Math.exp(-(G3X[i][j]*G3X[i][j])/(2*(thetaSxb*thetaSxb)));
		return truca * (exp1a - exp2a) *deltaEya[i][j] + trucb * (exp1b - exp2b) *deltaEyb[i][j];
	}

	private double partial2Mu_y(int i,int j) {
		// idem, mais seconde derivee pour Y
		double truca = (thetaIa * G0)/ Math.pow(thetaSya, 3);
		double exp1a = G1Y[i][j] *Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2*(thetaSya*thetaSya)));
		double exp2a = G3Y[i][j] *Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2*(thetaSya*thetaSya)));
		double trucb = (thetaIb * G0)/ Math.pow(thetaSyb, 3);
		double exp1b = G1Y[i][j] *Math.exp(-(G1Y[i][j]*G1Y[i][j])/(2*(thetaSyb*thetaSyb)));
		double exp2b = G3Y[i][j] *Math.exp(-(G3Y[i][j]*G3Y[i][j])/(2*(thetaSyb*thetaSyb)));

		return truca * (exp1a - exp2a) *deltaExa[i][j] + trucb * (exp1b - exp2b) *deltaExb[i][j];
	}

	/**
	 * Common form G0/sigma^n * (lowerOffset^m * lowerExp - upperOffset^m * upperExp). The width
	 * derivatives are built from the (n, m) pairs (2,1), (3,1) and (5,3).
	 */
	private double Gxa(int i,int j,int n,int m) {
		double truc = G0 / Math.pow(thetaSxa,n);
		double exp1 = Math.pow(G1X[i][j],m)*G2Xa[i][j];
		double exp2 = Math.pow(G3X[i][j],m)*G4Xa[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gxb(int i,int j,int n,int m) {
		double truc = G0 / Math.pow(thetaSxb,n);
		double exp1 = Math.pow(G1X[i][j],m)*G2Xb[i][j];
		double exp2 = Math.pow(G3X[i][j],m)*G4Xb[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gya(int i,int j,int n,int m) {
		double truc = G0 / Math.pow(thetaSya, n);
		double exp1 = Math.pow(G1Y[i][j], m)*G2Ya[i][j];
		double exp2 = Math.pow(G3Y[i][j], m)*G4Ya[i][j];
		return truc * (exp1 - exp2);
	}

	private double Gyb(int i,int j,int n,int m) {
		double truc = G0 / Math.pow(thetaSyb, n);
		double exp1 = Math.pow(G1Y[i][j], m)*G2Yb[i][j];
		double exp2 = Math.pow(G3Y[i][j], m)*G4Yb[i][j];
		return truc * (exp1 - exp2);
	}


	/**
	 * The derivative of the erf difference with respect to sigma is G0/sigma^2 * (G1X*G2Xa -
	 * G3X*G4Xa), which is Gxa(2,1). The y factor is constant with respect to this width.
	 */
	private double partial1Mu_sigmaxa(int i,int j) {
		// Derivative of mu with respect to sigma_x of pattern 1
		 return thetaIa * deltaEya[i][j] *Gxa(i,j,2,1);
	}

	private double partial1Mu_sigmaya(int i,int j) {
		// Derivative of mu with respect to sigma_y of pattern 1
		return thetaIa * deltaExa[i][j] *Gya(i,j,2,1);
	}

	/**
	 * Differentiating Gxa(2,1) with respect to sigma gives -2*Gxa(3,1) from the sigma^-2
	 * prefactor, plus Gxa(5,3) from the exponents.
	 */
	private double partial2Mu_sigmaxa(int i,int j) {
		// Second derivative of mu with respect to sigma_x of pattern 1
		return thetaIa * deltaEya[i][j] * (Gxa(i,j,5,3)- (2* Gxa(i,j,3,1)));
	}

	private double partial2Mu_sigmaya(int i,int j) {
		// Second derivative of mu with respect to sigma_y of pattern 1
		return thetaIa * deltaExa[i][j] * (Gya(i,j,5,3)- (2* Gya(i,j,3,1)));
	}


	private double partial1Mu_sigmaxb(int i,int j) {
		// Derivative of mu with respect to sigma_x of pattern 2
		 return thetaIb * deltaEyb[i][j] *Gxb(i,j,2,1);
	}

	private double partial1Mu_sigmayb(int i,int j) {
		// Derivative of mu with respect to sigma_y of pattern 2
		return thetaIb * deltaExb[i][j] *Gyb(i,j,2,1);
	}

	private double partial2Mu_sigmaxb(int i,int j) {
		// Second derivative of mu with respect to sigma_x of pattern 2
		return thetaIb * deltaEyb[i][j] * (Gxb(i,j,5,3)- (2* Gxb(i,j,3,1)));
	}

	private double partial2Mu_sigmayb(int i,int j) {
		// Second derivative of mu with respect to sigma_y of pattern 2
		return thetaIb * deltaExb[i][j] * (Gyb(i,j,5,3)- (2* Gyb(i,j,3,1)));
	}

	/**
	 * Uses Phi(upper/sigma) - Phi(lower/sigma), written with erf. Example: thetaX = 3, i = 3 and
	 * sigma = 1 give erf(0.3536) ≈ 0.3829. In the plain case, adjacent pixels share an edge, so
	 * the values telescope across a row.
	 */
	private double deltaExa(int i, int j){
		// fonction utilisee pour l'erf en x de l'integral du pattern 1
		if (withregistration) {
			return 0.5*Erf.erf((xyRegistered[0][i][j]-thetaX+0.5)/(Math.sqrt(2)*thetaSxa)) -
				0.5*Erf.erf((xyRegistered[0][i][j]-thetaX-0.5)/(Math.sqrt(2)*thetaSxa));
		} else if (withdriftcorrection) {
			return 0.5*Erf.erf((xyDrifted[0][i][j]-thetaX+0.5)/(Math.sqrt(2)*thetaSxa)) -
				0.5*Erf.erf((xyDrifted[0][i][j]-thetaX-0.5)/(Math.sqrt(2)*thetaSxa));
		} else{
			return 0.5*Erf.erf((i-thetaX+0.5)/(Math.sqrt(2)*thetaSxa)) -
				0.5*Erf.erf((i-thetaX-0.5)/(Math.sqrt(2)*thetaSxa));
		}
	}

	private double deltaEya(int i, int j){
		// fonction utilisee pour l'erf en y de l'integral du pattern 1
		if (withregistration) {
			return 0.5*Erf.erf((xyRegistered[1][i][j]-thetaY+0.5)/(Math.sqrt(2)*thetaSya)) -
				0.5*Erf.erf((xyRegistered[1][i][j]-thetaY-0.5)/(Math.sqrt(2)*thetaSya));
		} else if (withdriftcorrection) {
			return 0.5*Erf.erf((xyDrifted[1][i][j]-thetaY+0.5)/(Math.sqrt(2)*thetaSya)) -
				0.5*Erf.erf((xyDrifted[1][i][j]-thetaY-0.5)/(Math.sqrt(2)*thetaSya));
		} else {
			return 0.5*Erf.erf((j-thetaY+0.5)/(Math.sqrt(2)*thetaSya)) -
				0.5*Erf.erf((j-thetaY-0.5)/(Math.sqrt(2)*thetaSya));
		}
	}

	private double deltaExb(int i, int j){
		// fonction utilisee pour l'erf en x de l'integral du pattern 2
		if (withregistration) {
			return 0.5*Erf.erf((xyRegistered[0][i][j]-thetaX+0.5)/(Math.sqrt(2)*thetaSxb)) -
				0.5*Erf.erf((xyRegistered[0][i][j]-thetaX-0.5)/(Math.sqrt(2)*thetaSxb));
		} else if (withdriftcorrection) {
			return 0.5*Erf.erf((xyDrifted[0][i][j]-thetaX+0.5)/(Math.sqrt(2)*thetaSxb)) -
				0.5*Erf.erf((xyDrifted[0][i][j]-thetaX-0.5)/(Math.sqrt(2)*thetaSxb));
		} else {
			return 0.5*Erf.erf((i-thetaX+0.5)/(Math.sqrt(2)*thetaSxb)) -
				0.5*Erf.erf((i-thetaX-0.5)/(Math.sqrt(2)*thetaSxb));
		}
	}

	private double deltaEyb(int i, int j){
		// fonction utilisee pour l'erf en y de l'integral du pattern 2
		if (withregistration) {
			return 0.5*Erf.erf((xyRegistered[1][i][j]-thetaY+0.5)/(Math.sqrt(2)*thetaSyb)) -
				0.5*Erf.erf((xyRegistered[1][i][j]-thetaY-0.5)/(Math.sqrt(2)*thetaSyb));
		} else if (withdriftcorrection) {
			return 0.5*Erf.erf((xyDrifted[1][i][j]-thetaY+0.5)/(Math.sqrt(2)*thetaSyb)) -
				0.5*Erf.erf((xyDrifted[1][i][j]-thetaY-0.5)/(Math.sqrt(2)*thetaSyb));
		} else {
			return 0.5*Erf.erf((j-thetaY+0.5)/(Math.sqrt(2)*thetaSyb)) -
				0.5*Erf.erf((j-thetaY-0.5)/(Math.sqrt(2)*thetaSyb));
		}
	}


	/**
	 * Displays the current model expectation as a float image in an ImageJ window.
	 */
	public void show() {

		// The image width is x.length, so the first index i becomes the image column and j the
		// row.
		ImageProcessor ip1 = new FloatProcessor(x.length, x[0].length);
		for (int i =0 ; i< x.length; i++)
			for (int j =0 ; j< x[0].length; j++)
				ip1.putPixelValue(i, j, this.mu[i][j]);
		ImagePlus impa = new ImagePlus("Image 1", ip1);
		impa.show();
	}

}
