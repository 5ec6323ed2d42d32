/*
 * Fits one shared spot position across a stack of images, each with its own intensity and
 * background, by driving one ModelGaussAstig per image. When methodAstigmatism is 2, the shared x
 * and y widths are fitted too. initParampeters pushes one set of starting values into every
 * per-image model. run then repeats closed-form per-image intensity updates and pooled Newton
 * steps on x and y, then the widths if enabled, then per-image background. It stops once the
 * summed value of computeLikelihood drops by less than 0.001, or after iterMax passes.
 */
package classes;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class MultiModelGaussAstig {

	// Data
	double[][][] m;
	/**
	 * Entry n models image m[n] and uses drift entry n; shared parameters are pushed into every
	 * entry after each update.
	 */
	public ModelGaussAstig[] mga = null;
	
	PolynomialFit pf = null;
	int iterMax = 100;
	
	
	// Common parameters for the different model 
	public double thetaX = 15; // sub-pixelic coordinate of the center of the PSF
	public double thetaY = 15;
	public double thetaSx = 15;
	public double thetaSy = 15; // standard deviations of the Gaussian function
	
	// Parameters only for this model
	public double[] thetaI; // intensity
	public double[] thetaBG; // background
	public double thetaIsum; 
	public double thetaBGmean;

	/**
	 * Per-image offsets, stored only by the four-argument constructor and null otherwise.
	 */
	double[] driftX;
	double[] driftY;
	
	int size;
	
	/**
	 * Only the value 2 enables the width updates in run; the value is also passed to each
	 * per-image model.
	 */
	int methodAstigmatism = 0;
	
	/**
	 * driftX and driftY need at least m.length entries, one per image.
	 */
	public  MultiModelGaussAstig(double[][][] m, int methodAstigmatism, double[] driftX, double[] driftY) {
		this.methodAstigmatism = methodAstigmatism;
		this.m=m;
		size = m.length;
		
		mga = new ModelGaussAstig[size];
		thetaI = new double[size];
		thetaBG = new double[size];
		
		
		for(int i=0;i<m.length;i++) {
			mga[i] = new ModelGaussAstig(m[i], methodAstigmatism, driftX[i], driftY[i]);
		}
		this.driftX = driftX;
		this.driftY = driftY;
	}
	
	public  MultiModelGaussAstig(double[][][] m, int methodAstigmatism) {
		this.m=m;
		this.methodAstigmatism = methodAstigmatism;
		size = m.length;
		
		mga = new ModelGaussAstig[size];
		thetaI = new double[size];
		thetaBG = new double[size];
		
		for(int i=0;i<m.length;i++) {
			mga[i] = new ModelGaussAstig(m[i], methodAstigmatism);
		}
	}
	
	public double getX() {
		return thetaX;
	}
	
	public double getY() {
		return thetaY;
	}
	
	public double getSx() {
		return thetaSx;
	}
	
	public double getSy() {
		return thetaSy;
	}
	
	/**
	 * Every image starts from the same intensity and background; position and widths are shared.
	 */
	public void initParampeters(double thetaI, double thetaX, double thetaY, double thetaSx, double thetaSy, double thetaBG) {
		this.thetaX = thetaX;
		this.thetaY = thetaY;
		this.thetaSx = thetaSx;
		this.thetaSy = thetaSy;
		
		for(int i=0;i<size;i++) {
			this.thetaI[i] = thetaI;
			this.thetaBG[i] = thetaBG;
			mga[i].initParampeters(this.thetaI[i], thetaX, thetaY, thetaSx, thetaSy, this.thetaBG[i]);
		}
		
	}
	
	
	
	public void run() {
		
		double err = computeLikelihood();
	
		for(int t=0;t<iterMax;t++) {
			computeI();
			computeX();
			computeY();
			if(methodAstigmatism==2) {
			computeSx();
			computeSy();
			}
			computeBG();
			double errn = computeLikelihood();
			
			// The summed value is treated as something to minimise: an increase, or a drop such as
			// 10.0 to 9.9995, ends the loop.
			if(err-errn<0.001) break;
			err = errn;
		}
	}
	
	/**
	 * Newton step pooled over images. Each model's first derivatives of mu must be refreshed first
	 * so the partial-likelihood sums use the current x. For example, summed first derivatives of 2
	 * and summed second derivatives of 4 move thetaX down by 0.5.
	 */
	public void computeX() {
		for(int n=0;n<size;n++) mga[n].computePartial1Mu_x();
		
		double partial1 = 0;
		double partial2 = 0;

		for(int n=0;n<size;n++) {
			partial1+=mga[n].partial1Likelihood_x();
			partial2+=mga[n].partial2Likelihood_x();
		}
		thetaX-=partial1/partial2;
		
		// Update
		
		for(int n=0;n<size;n++) {
			// The setter recomputes each model's dependent terms from the new value.
			mga[n].setX(thetaX);
		}
		
	}

	/**
	 * Same pooled Newton step as computeX, applied to y.
	 */
	public void computeY() {
		for(int n=0;n<size;n++) mga[n].computePartial1Mu_y();
			
		double partial1 = 0;
		double partial2 = 0;

		for(int n=0;n<size;n++) {
			partial1+=mga[n].partial1Likelihood_y();
			partial2+=mga[n].partial2Likelihood_y();
		}
		thetaY-=partial1/partial2;
		
		// Update
		
		for(int n=0;n<size;n++) {
			mga[n].setY(thetaY);
		}

	}
	
	/**
	 * Same pooled Newton step for the x width; run calls it only when methodAstigmatism is 2.
	 */
	public void computeSx() {
		for(int n=0;n<size;n++) mga[n].computePartial1Mu_Sx();
		
		double partial1 = 0;
		double partial2 = 0;

		for(int n=0;n<size;n++) {
			partial1+=mga[n].partial1Likelihood_Sx();
			partial2+=mga[n].partial2Likelihood_Sx();
		}
		thetaSx-=partial1/partial2;
		
		// Update
		
		for(int n=0;n<size;n++) {
			mga[n].setSx(thetaSx);
		}
		
	}
	
	
	/**
	 * Same pooled Newton step for the y width, again only when methodAstigmatism is 2.
	 */
	public void computeSy() {
		for(int n=0;n<size;n++) mga[n].computePartial1Mu_Sy();
		
		double partial1 = 0;
		double partial2 = 0;

		for(int n=0;n<size;n++) {
			partial1+=mga[n].partial1Likelihood_Sy();
			partial2+=mga[n].partial2Likelihood_Sy();
		}
		
		thetaSy-=partial1/partial2;
		
		// Update
		
		for(int n=0;n<size;n++) {
			mga[n].setSy(thetaSy);
		}
		
	}
	
	// separable equation
	public void computeI() {
		// Each image's intensity is solved on its own; thetaIsum collects their total.
		thetaIsum = 0;
		for(int n=0;n<size;n++) {
			mga[n].computeI();
			thetaI[n] = mga[n].getI();
			thetaIsum += thetaI[n];
		}
	}
	
	// separable equation
	public void computeBG() {
		// thetaBGmean is the average per-image background; with zero images the 0.0/0 division
		// gives NaN.
		thetaBGmean = 0;
		for(int n=0;n<size;n++) {
			mga[n].computeBG();
			thetaBG[n] =  mga[n].getBG();
			thetaBGmean += thetaBG[n];
		}
		thetaBGmean/=size;
	}
	
	/**
	 * Sum of the per-image values; run compares successive sums to decide when to stop.
	 */
	public double computeLikelihood() {
		double lik = 0;
		for(int n=0;n<size;n++) {
			lik += mga[n].computeLikelihood();
		}
		return lik;
	}
	
	/**
	 * Displays only the first image's model mu as a float image.
	 */
	public void show() {
		ImageProcessor ip1 = new FloatProcessor(m[0].length,m[0][0].length);
			for(int i=0;i<m[0].length;i++) {
				for(int j=0;j<m[0][0].length;j++) {
						ip1.putPixelValue(i,j,mga[0].mu[i][j]);
				}
			}					
			ImagePlus impa = new ImagePlus("Image 1", ip1);
			impa.show();
	}
}
