/*
 * Fits one emitter jointly to two images with ModelGaussAstigSpecialZ models that share x, y and z
 * but keep separate intensity and background. Calibration for each model is set through
 * setParametersA and setParametersB. run cycles I, X, Y, Z and BG updates until the summed
 * likelihood improves by less than 0.001, or for up to 100 rounds. Each coordinate step sums both
 * models' derivatives and pushes the result into both. The z step is a single undamped Newton
 * step.
 */
package classes;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class DualModelGaussAstigSpecialZ {


	
	double[][] a,b;


	public ModelGaussAstigSpecialZ mgaA, mgaB;


	PolynomialFit pf=null;
	
	int iterMax=100;

	public double thetaX=15, thetaY=15, thetaZ=0;
	public double thetaIa=35000,thetaIb=35000, thetaBGa=380, thetaBGb=380;
	
	/**
	 * Only model B receives pf and the origin offsets.
	 */
	public DualModelGaussAstigSpecialZ(double[][] a, double[][] b, PolynomialFit pf, int origineX, int origineY) {
		this.a = a;
		this.b = b;
		mgaA = new ModelGaussAstigSpecialZ(a);
		this.pf =pf;
		mgaB = new ModelGaussAstigSpecialZ(b, pf, origineX, origineY);
	}
	
	public DualModelGaussAstigSpecialZ(double[][] a, double[][] b) {
		this.a = a;
		this.b = b;
		mgaA = new ModelGaussAstigSpecialZ(a);
		mgaB = new ModelGaussAstigSpecialZ(b);

	}
	
	public double getX() {
		return thetaX; 
	}
	
	public double getY() {
		return thetaY;
	}
	
	public double getZ() {
		return thetaZ;
	}
	
	/**
	 * Passes calibration to model A only; setParametersB does the same for B.
	 */
	public void setParametersA(double sigma0X, double sigma0Y, double d, double Ax, double Bx, double Ay, double By, double gamma) {
		mgaA.setParameters(sigma0X, sigma0Y, d, Ax, Bx, Ay, By, gamma);
	}
	
	public void setParametersB(double sigma0X, double sigma0Y, double d, double Ax, double Bx, double Ay, double By, double gamma) {
		mgaB.setParameters(sigma0X, sigma0Y, d, Ax, Bx, Ay, By, gamma);
	}
	
	/**
	 * Intensity and background go only to the models; thetaIa, thetaIb, thetaBGa and thetaBGb here
	 * keep their defaults.
	 */
	public void initParampeters(double thetaIa, double thetaIb, double thetaX, double thetaY, double thetaZ, double thetaBGa, double thetaBGb) {
		mgaA.initParampeters(thetaIa, thetaX, thetaY, thetaZ, thetaBGa);
		mgaB.initParampeters(thetaIb, thetaX, thetaY, thetaZ, thetaBGb);
		this.thetaX = thetaX;
		this.thetaY = thetaY;
		this.thetaZ = thetaZ;
	}
	
	/**
	 * A rise in likelihood makes err-errn negative, which also ends the loop.
	 */
	public void run() {
		
		double err = computeLikelihood();
		for (int t=0 ; t < iterMax ; t++) {
			
			computeI();
			computeX();
			computeY();
			computeZ();
			computeBG();
			double errn=computeLikelihood();

			if ((err-errn)<0.001) break;
			err=errn;
		}

	}
	
	
	
	public void computeX() {
	
		mgaA.computePartial1Mu_x();
		mgaB.computePartial1Mu_x();
		
		double partial1 = mgaA.partial1Likelihood_x()+ mgaB.partial1Likelihood_x();
		
		double partial2 = mgaA.partial2Likelihood_x() + mgaB.partial2Likelihood_x();
		
		// Newton step from both images' summed derivatives.
		thetaX = thetaX - partial1/partial2;
		mgaA.setX(thetaX);
		mgaA.updateAfterThetaX();
		mgaA.updateAfterAll(); 	
		
		mgaB.setX(thetaX);
		mgaB.updateAfterThetaX();
		mgaB.updateAfterAll();

	}
	
	public void computeY() {
		mgaA.computePartial1Mu_y();
		mgaB.computePartial1Mu_y();
		
		
		double partial1 = mgaA.partial1Likelihood_y()+ mgaB.partial1Likelihood_y();
		
		double partial2 = mgaA.partial2Likelihood_y() + mgaB.partial2Likelihood_y();
		
		thetaY = thetaY - partial1/partial2;
		
		
		mgaA.setY(thetaY);
		mgaA.updateAfterThetaY();
		mgaA.updateAfterAll(); 	
		
		mgaB.setY(thetaY);
		mgaB.updateAfterThetaY();
		mgaB.updateAfterAll();

	}
	
	/**
	 * Unlike the line-search version, this takes the full Newton step with no check against the
	 * previous likelihood.
	 */
	public void computeZ() {
		
		mgaA.updateBeforeThetaZ();
		mgaB.updateBeforeThetaZ(); 
		
		
		mgaA.computePartial1Mu_z();
		mgaB.computePartial1Mu_z();
		double partial1 = mgaA.partial1Likelihood_z()+ mgaB.partial1Likelihood_z();
		
		double partial2 = mgaA.partial2Likelihood_z() + mgaB.partial2Likelihood_z();
		
		// Full Newton step on the summed z derivatives.
		thetaZ = thetaZ - partial1/partial2;
		
		
		mgaA.setZ(thetaZ);
		mgaA.updateAfterThetaZ();
		mgaA.updateAfterAll(); 	
		
		mgaB.setZ(thetaZ);
		mgaB.updateAfterThetaZ();
		mgaB.updateAfterAll();
	}
	
	/**
	 * The fitted values stay in the models and are not copied into thetaIa or thetaIb.
	 */
	public void computeI() {
		mgaA.computeI();
		
		mgaB.computeI();
	}
	
	
	public void computeBG() {
		mgaA.computeBG();
		mgaB.computeBG();

	}
	
	/**
	 * Returns the sum without caching it in a field.
	 */
	public double computeLikelihood() {
		double lA =  mgaA.computeLikelihood();
		double lB =  mgaB.computeLikelihood();
		return lA+lB;
	}
	
	
	
	/**
	 * Draws mu of each model with the first index as column.
	 */
	public void show() {
		
		ImageProcessor ip1 = new FloatProcessor(a.length, a[0].length);

		for (int i=0 ; i < a.length ; i++)
			for (int j=0 ; j < a[0].length ; j++) {
				ip1.putPixelValue(i, j, mgaA.mu[i][j]);
			}

		ImagePlus impa = new ImagePlus("Image 1", ip1);
		impa.show();

		ImageProcessor ip2 = new FloatProcessor(b.length, b[0].length);

		for (int i=0 ; i < b.length ; i++)
			for (int j=0 ; j < b[0].length ; j++) {
				ip2.putPixelValue(i, j, mgaB.mu[i][j]);
			}


		ImagePlus impb = new ImagePlus("Image 2", ip2);
		impb.show();
	}
	

}
