/*
 * Fits one emitter jointly to two images, a and b. Two single-image models share x, y and z, while
 * each keeps its own intensity and background. run alternates per-parameter updates (I, X, Y, Z,
 * BG) until the summed likelihood stops dropping by at least 0.001, or for up to 100 rounds. Each
 * coordinate update adds the first and second derivatives of both models and takes a Newton step.
 * It then pushes the new value into both models and calls their update hooks, so their mu images
 * match the shared estimate.
 */
package classes;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class DualModelGaussAstigPolyZ {



	/**
	 * Holds the last sum from computeLikelihood and starts at the largest double; computeZ reads
	 * this field after calling computeLikelihood, so that method must keep storing it.
	 */
	double likelihood=Double.MAX_VALUE;
	
	double[][] a,b;


	public ModelGaussAstigPolyZ mgaA, mgaB;


	PolynomialFit pf=null;
	
	int iterMax=100;

	/**
	 * Shared estimates copied into both models; these defaults stand until initParampeters is
	 * called.
	 */
	public double thetaX=15, thetaY=15, thetaZ=0;
	public double thetaIa=35000,thetaIb=35000, thetaBGa=380, thetaBGb=380;
	
	/**
	 * Only model B receives pf and the origin; model A is built from its own width polynomials
	 * alone.
	 */
	public DualModelGaussAstigPolyZ(double[][] a, double[][] b, PolynomialFit pf, int origineX, int origineY, PolynomialFit pfSxA, PolynomialFit pfSyA, PolynomialFit pfSxB, PolynomialFit pfSyB) {
		this.a = a;
		this.b = b;
		mgaA = new ModelGaussAstigPolyZ(a, pfSxA, pfSyA);
		this.pf =pf;
		mgaB = new ModelGaussAstigPolyZ(b, pf, origineX, origineY, pfSxB, pfSyB);
	}
	
	public DualModelGaussAstigPolyZ(double[][] a, double[][] b, PolynomialFit pfSxA, PolynomialFit pfSyA, PolynomialFit pfSxB, PolynomialFit pfSyB) {
		this.a = a;
		this.b = b;

		mgaA = new ModelGaussAstigPolyZ(a, pfSxA, pfSyA);
		mgaB = new ModelGaussAstigPolyZ(b, pfSxB, pfSyB);
		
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
	 * The two models get the same x, y and z but their own intensity and background.
	 */
	public void initParampeters(double thetaIa, double thetaIb, double thetaX, double thetaY, double thetaZ, double thetaBGa, double thetaBGb) {
		this.thetaIa = thetaIa;
		this.thetaIb = thetaIb;
		
		this.thetaBGa = thetaBGa; 
		this.thetaBGb = thetaBGb;
		mgaA.initParampeters(thetaIa, thetaX, thetaY, thetaZ, thetaBGa);
		mgaB.initParampeters(thetaIb, thetaX, thetaY, thetaZ, thetaBGb);
		this.thetaX = thetaX;
		this.thetaY = thetaY;
		this.thetaZ = thetaZ;
	}
	
	/**
	 * The break also fires when the likelihood rises, since err-errn is then negative; e.g. err
	 * 100.0 and errn 99.9995 give 0.0005, which stops the loop.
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
		
		// Newton step on the summed derivatives of both images.
		thetaX = thetaX - partial1/partial2;
		// Each model needs setX, then updateAfterThetaX, then updateAfterAll so its state reflects
		// the new x before the next derivative is taken.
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
	
	public void computeZ() {
		
		// Prepares both models for z derivatives; it runs once, before the trial loop.
		mgaA.updateBeforeThetaZ();
		mgaB.updateBeforeThetaZ(); 
		
		
		mgaA.computePartial1Mu_z();
		mgaB.computePartial1Mu_z();
		
		boolean ok=false;
		int loop=4;
		double alpha=1.0;
		int i=0;
		double oldtheta = thetaZ;
		// Baseline that any accepted trial step must not exceed.
		double previousLikelihood = computeLikelihood();
		
		// damped Newton step on z, reverted and shrunk while the likelihood gets worse
		while (ok==false && i<loop) {	
			double partial1 = mgaA.partial1Likelihood_z()+ mgaB.partial1Likelihood_z();
			
			double partial2 = mgaA.partial2Likelihood_z()+ mgaB.partial2Likelihood_z();
			
			// Caps a large step once per trial; e.g. partial1/partial2 = 3 with alpha 1 becomes
			// alpha 0.5 and a step of 1.5.
			if (Math.abs(alpha*partial1/partial2)>2.)
				alpha *= 0.5;
			
			thetaZ = thetaZ - alpha*partial1/partial2;
	
			mgaA.setZ(thetaZ);
			mgaA.updateAfterThetaZ();
			mgaA.updateAfterAll(); 	
			
			mgaB.setZ(thetaZ);
			mgaB.updateAfterThetaZ();
			mgaB.updateAfterAll();
			
			computeLikelihood();
			// Rejects NaN or a worse likelihood: alpha shrinks tenfold and both models go back to
			// oldtheta. After four failed trials z stays at oldtheta.
			if (Double.isNaN(likelihood) || likelihood > previousLikelihood) {
				alpha *= 0.1;
				thetaZ = oldtheta;
				mgaA.setZ(thetaZ);
				mgaA.updateAfterThetaZ();
				mgaA.updateAfterAll(); 	
				
				mgaB.setZ(thetaZ);
				mgaB.updateAfterThetaZ();
				mgaB.updateAfterAll();
			} else {
				
				
				ok=true;
			}
			i++;
				
		}
		
		// Reapplies the final z to both models whether the last trial was kept or reverted.
		mgaA.setZ(thetaZ);
		mgaA.updateAfterThetaZ();
		mgaA.updateAfterAll(); 	
		
		mgaB.setZ(thetaZ);
		mgaB.updateAfterThetaZ();
		mgaB.updateAfterAll();
	}
	
	/**
	 * Copies each model's new intensity back into the shared fields.
	 */
	public void computeI() {
		mgaA.computeI();
		thetaIa = mgaA.thetaI;
		
		mgaB.computeI();
		thetaIb = mgaB.thetaI;
	}
	
	
	public void computeBG() {
		mgaA.computeBG();
		thetaBGa = mgaA.thetaBG;
		mgaB.computeBG();
		thetaBGb = mgaB.thetaBG;

	}
	
	/**
	 * Adds the two image likelihoods and caches the sum in likelihood.
	 */
	public double computeLikelihood() {
		double lA =  mgaA.computeLikelihood();
		double lB =  mgaB.computeLikelihood();
		likelihood = lA+lB;
		return lA+lB;
	}
	

	
	/**
	 * Adds the two models' standard errors.
	 */
	public double computeStdError() {
		double lA =  mgaA.computeStdError();
		double lB =  mgaB.computeStdError();
		return lA+lB;
	}
	
	
	
	/**
	 * Shows both model images; FloatProcessor width is the first array index, so mu[i][j] is drawn
	 * at column i, row j.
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
