package classes.cudaProcess;

import ij.IJ;

/**
 * One detected molecule, placed on the surface of a droplet of the given radius around the center.
 */
class PhaseRetrievalMolecule {

	int xpix = 0; // the X pixel where the molecule was detected
	int ypix = 0; // the Y pixel where the molecule was detected
	int frame; // the frame in the movie where the molecule was detected
	double x = 0, y = 0, z = 0; // the 3D location of the molecule
	double a, b; // scale and offset of the initial gaussian fit
	double signZ = 0;
	double[][] patch = null; // the pixels around the molecule for fitting the molecule
	double[][] psf = null; // after fitting the molecule compute the point spread function
	double[] patchVect = null; // the patch pixels as a flat row-major vector
	double likelihood; // the likelihood after fitting the molecule
	double alpha; // angle in XY around the droplet
	double beta; // angle in the XZ plane around the droplet center
	double radius; // the radius of the droplet
	double centerX; // the X position of the center of the droplet
	double centerY; // the Y position of the center of the droplet
	double focusZ; // the Z position of the focus-plane
	double xystep; // um / pixel
	double score = 0;
	
	void setLikelihood(double lik){
		likelihood = lik;
	}
	
	double getLikelihood(){
		return likelihood;
	}
	
	void setA(double a){
		this.a = a;
	}
	
	double getA(){
		return a;
	}
	
	void setB(double b){
		this.b = b;
	}
	
	double getB(){
		return b;
	}
	
	/**
	 * Precondition: the pixel must be off the center but within radius of it. At the center hyp is
	 * 0 and alpha becomes NaN (0/0). Beyond the radius beta and z become NaN.
	 */
	void init(int xpix, int ypix, int frame, double[][] patch, double a,double b,
			double radius, double centerX, double centerY, double focusZ, double xystep, int patchSize, double score){
		this.frame = frame;
		this.xpix = xpix;
		this.ypix = ypix;
		this.radius = radius;
		this.centerX = centerX;
		this.centerY = centerY;
		this.focusZ = focusZ;
		this.xystep = xystep;
		this.score = score;
		
		setPatch(patch, patchSize);
		// centerX and centerY are in µm here, since they are subtracted from pixel positions
		// scaled by xystep.
		double xPositRelativeUm = xpix*xystep - centerX;
		double yPositRelativeUm = ypix*xystep - centerY;
		double hyp = Math.sqrt(xPositRelativeUm*xPositRelativeUm + yPositRelativeUm*yPositRelativeUm);
		// Folds acos into a signed angle like atan2. Example: xRel=-3, yRel=-4 gives hyp=5 and
		// acos(0.6)=0.927. x<0 makes it π-0.927=2.214, and y<0 makes it -2.214.
		alpha = Math.acos(Math.abs(xPositRelativeUm)/hyp); // alpha = angle in he XY-plane
		if (xPositRelativeUm < 0)
			alpha = Math.PI - alpha;
		if (yPositRelativeUm < 0)
			alpha = -alpha;
		beta= Math.acos(hyp/radius); // beta = angle in the XZ-plane
		// computeXYZ() recomputes z from beta. Since radius*sin(acos(hyp/radius)) equals
		// sqrt(radius²-hyp²), it gives the same value.
		z = -Math.sqrt(radius*radius - hyp*hyp) + focusZ; // computation of the z position to account for "defocalisation"
		this.a= a;
		this.b= b;
		computeXYZ();
	}
	
	
	
	
	// Getter and setter
	double getAlpha(){
		return alpha;
	}
	
	double getBeta(){
		return beta;
	}
	
	void setAlpha(double alpha){
		this.alpha = alpha;
		computeXYZ();
	}
	
	void setBeta(double beta){
		this.beta = beta;
		computeXYZ();
	}
	
	void setCenterX(double cx){
		centerX = cx;
		computeXYZ();
	}
	
	void setCenterY(double cy){
		centerY = cy;
		computeXYZ();
	}
	
	void setFocusZ(double fz){
		focusZ = fz;
		computeXYZ();
	}
	
	/**
	 * x and y are µm offsets of the sphere point from the pixel position, negated. Right after
	 * init() they come out 0, and only change once alpha, beta or the center are set.
	 */
	private void computeXYZ(){
		double relativeXum = radius*Math.cos(beta)*Math.cos(alpha); // x
		double relativeYum = radius*Math.cos(beta)*Math.sin(alpha); // y
		z = -radius*Math.sin(beta) + focusZ; // z
		x = relativeXum + centerX - xpix * xystep;
		y = relativeYum + centerY - ypix * xystep;
		x = - x;
		y = - y;	
	}
	
	double getXpix(){
		return xpix;
	}
	
	double getYpix(){
		return ypix;
	}
	
	double getX(){
		return x;
	}
	
	double getY(){
		return y;
	}
	
	double getZ(){
		return z;
	}
	
	/**
	 * Copies the top-left patchSize×patchSize block, so the source must be at least that large.
	 * patchVect is row-major; for patchSize 5, [2][3] lands at index 13.
	 */
	void setPatch(double[][] patch, int patchSize){
		this.patch = new double[patchSize][];
		this.patchVect = new double[patchSize*patchSize];
		for (int i=0; i<patchSize; i++){
			this.patch[i] = new double[patchSize];
			for (int ii=0; ii<patchSize; ii++) {
				this.patch[i][ii] = patch[i][ii];
				this.patchVect[i*patchSize+ii] = patch[i][ii];
			}
		}
	}
	
	/**
	 * Returns the internal array, so changes made by the caller also change this molecule.
	 */
	double[][] getPatch() {
		return this.patch;
	}
	
	double[] getPatchVect() {
		return this.patchVect;
	}
	
	/**
	 * Requires setPatch() first, since the patch's shape sets the PSF's shape. psf is read
	 * row-major and must hold at least rows×columns values.
	 */
	void setPSF(double[] psf ){
		this.psf = new double[this.patch.length][];
		for (int i=0; i<(this.patch.length); i++){
			this.psf[i] = new double[this.patch[i].length];
			for (int ii=0; ii<(this.patch[i].length); ii++) {
				this.psf[i][ii] = psf[i*this.patch[i].length+ii];
			}
		}
	}
	
	double[][] getPSF(){
		return this.psf;
	}

	public void log() {
		IJ.log("x:" + x + "  y:" + y + "  z:" + z + "  a:" + a + "  b:" + b + "  alpha:" + alpha + "  beta:" + beta);
	}
	

}
