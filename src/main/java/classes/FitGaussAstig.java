/*
 * Fits one spot in an ImageJ image by Poisson maximum likelihood, estimating its x and y centre, a
 * depth z that sets separate Gaussian widths along x and y, its total intensity and a flat
 * background. The constructor copies the pixels into x, then runs 100 rounds of
 * one-parameter-at-a-time Newton steps. Each step sums first and second derivatives of the
 * log-likelihood over every pixel, built from mu_xy and a chain of partial-derivative helpers.
 * Each pixel's model is the intensity times the share of a 2D Gaussian falling inside that pixel,
 * computed with erf, plus background, with widths from sigmaX and sigmaY of z. The theta fields
 * hold the current estimates, are overwritten in place, and give the model image shown at the end.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.apache.commons.math3.special.Erf;

public class FitGaussAstig {
	/**
	 * Pixel values indexed x[column][row], so the first index runs along image x; every likelihood
	 * sum walks all of it.
	 */
	double[][] x;
	/**
	 * Width-versus-depth calibration read by sigmaX, sigmaY and their z derivatives:
	 * sigma0X/sigma0Y are the smallest widths, d scales depth, and gamma puts the x focus at z =
	 * gamma and the y focus at z = -gamma.
	 */
	double sigma0X = 2.0;
	double sigma0Y = 2.0;
	double d = 0.5;
	double Ax = 0.0;             // cubic term of sigmaX(z)
	double Bx = 0.0;
	double Ay = 0.0;             // cubic term of sigmaY(z)
	double By = 0.0;
	double gamma = 0.5;

	/**
	 * Starting guesses, replaced by the fitted values; thetaX and thetaY are in pixel-index units,
	 * pixel i covering [i - 0.5, i + 0.5].
	 */
	double thetaI = 35e3;
	double thetaX = 15.;
	double thetaY = 15.;
	double thetaZ = 0.0;
	double thetaBG = 380.;


	
	/**
	 * Does the whole fit during construction: shows imp, reads its current processor, fits, and
	 * shows the model image, so nothing else needs to be called. x[0].length assumes at least one
	 * column.
	 */
	public FitGaussAstig(ImagePlus imp) {
		imp.show();
		ImageProcessor ip = imp.getProcessor().duplicate();
		
		x = new double[ip.getWidth()][ip.getHeight()];
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				// getPixelValue returns a float for any processor type, so 8-bit, 16-bit and float
				// images fill x the same way.
				x[i][j] = (double) ip.getPixelValue(i, j);
			}
		}
		
		// Newton-Raphson updates, one parameter at a time
		for (int t = 0 ; t < 100 ; t++) {
			// Each later update in a round already uses the values just changed above it, so
			// reordering the five steps changes the fit's path. The logged likelihood is for the
			// values at the start of the round.
			IJ.log("thetaX " + thetaX + "    thetaY " + thetaY + "    thetaZ " + thetaZ + "    thetaI " + thetaI + "    thetaBG " + thetaBG  );
			IJ.log("likelihood : " + likelyhood ( thetaI,  thetaX,  thetaY,  thetaZ,  thetaBG));
			thetaX = thetaX  - partial1Likelihood_x(thetaI, thetaX, thetaY, thetaZ, thetaBG) / partial2Likelihood_x(thetaI, thetaX, thetaY, thetaZ, thetaBG);
			thetaY = thetaY  - partial1Likelihood_y(thetaI, thetaX, thetaY, thetaZ, thetaBG) / partial2Likelihood_y(thetaI, thetaX, thetaY, thetaZ, thetaBG);
						
			thetaZ = thetaZ  - partial1Likelihood_z(thetaI, thetaX, thetaY, thetaZ, thetaBG) / partial2Likelihood_z(thetaI, thetaX, thetaY, thetaZ, thetaBG);
		
			// Intensity and background enter mu linearly, so their steps divide the score by minus
			// a sum of squared weights only.
			thetaI = thetaI  - partial1Likelihood_I(thetaI, thetaX, thetaY, thetaZ, thetaBG) / partial2Likelihood_I(thetaI, thetaX, thetaY, thetaZ, thetaBG);

			thetaBG = thetaBG  - partial1Likelihood_BG(thetaI, thetaX, thetaY, thetaZ, thetaBG) / partial2Likelihood_BG(thetaI, thetaX, thetaY, thetaZ, thetaBG);
		}
	
				
		
		// Same size as the input, holding the expected value mu_xy of each pixel at the fitted
		// parameters for direct comparison with the data.
		ip = new FloatProcessor(x.length, x[0].length);
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				ip.putPixelValue(i, j, mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG));
			}
		}
		ImagePlus impn = new ImagePlus("toto", ip);
		impn.show();
		
		
	}
		
	void run() {
		
	}

	// ================= log likelihood =========

	double likelyhood(double thetaI, double thetaX, double thetaY, double thetaZ, 	double thetaBG) {
		// Sums x·log(x/mu) + mu - x over every pixel: the negated Poisson log-likelihood relative
		// to a perfect fit, 0 when mu equals x everywhere. The x·log x part is 0 for x ≤ 0, its
		// limit at 0. Example: x = 10, mu = 8 gives 10·ln(1.25) + 8 - 10 ≈ 0.231.
		double L1 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
					L1 -= x[i][j] * Math.log(mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG) ) +
							(- mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG)  - 
							( (x[i][j] > 0.0 ? x[i][j] * Math.log(x[i][j]) : 0.0) - x[i][j]) 
							);
			}
		}
		return L1;
	}

	//=============== Derivative of log likelihood =======

	double partial1Likelihood_x(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		// Score for thetaX: the derivative of Σ(x·log mu - mu) is Σ dmu/dθ·(x/mu - 1), so pixels
		// holding more counts than predicted pull the centre toward them. The other
		// partial1Likelihood methods share this form.
		double L1 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
					L1 += partial1Mu_x( i, j, thetaI, thetaX, thetaY, thetaZ)  * (x[i][j] / mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG) - 1.0);
			}
		}
		return L1;
	}

	double partial2Likelihood_x(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		// Second derivative of the same sum: Σ d²mu/dθ²·(x/mu - 1) - Σ (dmu/dθ)²·x/mu². The second
		// part is never positive for x ≥ 0, and the Newton step heads toward a maximum only while
		// the total is negative.
		double L2 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				double monmu = mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG);
				L2 +=   partial2Mu_x(i, j, thetaI, thetaX, thetaY, thetaZ)   * (x[i][j] / monmu - 1.0);
				double partial1 = partial1Mu_x(i, j, thetaI, thetaX, thetaY, thetaZ);
				L2 -= partial1 *  partial1 *  (x[i][j] / (monmu * monmu) );
			}
		}
		return L2;
	}

	/**
	 * Same as the x version, with y derivatives along the row index j.
	 */
	double partial1Likelihood_y(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		double L1 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
					L1 += partial1Mu_y( i, j, thetaI, thetaX, thetaY, thetaZ)  * (x[i][j] / mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG) - 1.0);
			}
		}
		return L1;
	}

	double partial2Likelihood_y(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		double L2 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				double monmu = mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG);
				L2 +=   partial2Mu_y(i, j, thetaI, thetaX, thetaY, thetaZ)   * (x[i][j] / monmu - 1.0);
				double partial1 = partial1Mu_y(i, j, thetaI, thetaX, thetaY, thetaZ);
				L2 -= partial1 *  partial1 *  (x[i][j] / (monmu * monmu) );
			}
		}
		return L2;
	}

	double partial1Likelihood_I(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		double L1 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				L1 += partial1Mu_I( i, j, thetaI, thetaX, thetaY, thetaZ)  * (x[i][j] / mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG) - 1.0);
			}
		}
		return L1;
	}

	/**
	 * partial2Mu_I is 0, so only the squared term remains and the result is ≤ 0 when every pixel
	 * is ≥ 0.
	 */
	double partial2Likelihood_I(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		double L2 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				double monmu = mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG);
				L2 +=   partial2Mu_I()   * (x[i][j] / monmu - 1.0);
				double partial1 = partial1Mu_I(i, j, thetaI, thetaX, thetaY, thetaZ);
				L2 -= partial1 *  partial1 *  (x[i][j] / (monmu * monmu) );
			}
		}
		return L2;
	}


	double partial1Likelihood_BG(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		// dmu/dthetaBG is 1, so the score is just Σ(x/mu - 1).
		double L1 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				L1 += partial1Mu_bg()  * (x[i][j] / mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG) - 1.0);
			}
		}
		return L1;
	}

	double partial2Likelihood_BG(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		// Reduces to -Σ x/mu², since the background derivatives of mu are the constants 1 and 0.
		double L2 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				double monmu = mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG);
				L2 +=   partial2Mu_bg()   * (x[i][j] / monmu - 1.0);
				double partial1 = partial1Mu_bg();
				L2 -= partial1 *  partial1 *  (x[i][j] / (monmu * monmu) );
			}
		}
		return L2;
	}

	/**
	 * z reaches mu only through the two widths; partial1Mu_z and partial2Mu_z apply the chain rule
	 * through them.
	 */
	double partial1Likelihood_z(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		double L1 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
					L1 += partial1Mu_z( i, j, thetaI, thetaX, thetaY, thetaZ)  * (x[i][j] / mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG) - 1.0);
			}
		}
		return L1;
	}

	double partial2Likelihood_z(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		double L2 = 0.0;
		for (int i = 0; i < x.length ; i++) {
			for (int j = 0; j < x[0].length ; j++) {
				double monmu = mu_xy(i, j, thetaI, thetaX, thetaY, thetaZ, thetaBG);
				L2 +=   partial2Mu_z(i, j, thetaI, thetaX, thetaY, thetaZ)   * (x[i][j] / monmu - 1.0);
				double partial1 = partial1Mu_z(i, j, thetaI, thetaX, thetaY, thetaZ);
				L2 -= partial1 *  partial1 *  (x[i][j] / (monmu * monmu) );
			}
		}
		return L2;
	}

	
	//============= mu_xy, and its derivative ===================
	double mu_xy(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
		// Gaussian is separable, so the pixel's share factors into an x share times a y share.
		// Example: thetaI = 35000, both shares 0.5, background 380 gives 35000·0.25 + 380 = 9130.
		return thetaI * deltaEx(i, j, thetaX, sigmaX(thetaZ)) * deltaEy(i, j, thetaY, sigmaY(thetaZ))  + thetaBG;
	}

	//============= first order partial derivative of mu_xy ===========
	double partial1Mu_x(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		// Differentiating each erf(a/(√2σ)) in deltaEx by thetaX gives ±exp(-a²/2σ²)/(√(2π)σ),
		// leaving the Gaussian's difference at the two pixel edges; the y share does not depend on
		// thetaX.
		double sig = sigmaX(thetaZ);
		double truc = thetaI / (Math.sqrt(2.0 * Math.PI) * sig);
		double exp1 = Math.exp(  -(i - thetaX - 0.5) * (i - thetaX - 0.5) / (2.0 * sig * sig)  );
		double exp2 = Math.exp(  -(i - thetaX + 0.5) * (i - thetaX + 0.5) / (2.0 * sig * sig)  );
		return truc * (exp1 - exp2) * deltaEy(i, j, thetaY, sigmaY(thetaZ));
	}

	double partial1Mu_y(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		double sig = sigmaY(thetaZ);
		double truc = thetaI / (Math.sqrt(2.0 * Math.PI) * sig);
		double exp1 = Math.exp(  -(j - thetaY - 0.5) * (j - thetaY - 0.5) / (2.0 * sig * sig)  );
		double exp2 = Math.exp(  -(j - thetaY + 0.5) * (j - thetaY + 0.5) / (2.0 * sig * sig)  );
		return truc * (exp1 - exp2) *  deltaEx(i, j, thetaX, sigmaX(thetaZ));
		}

	double partial1Mu_I(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		// mu is linear in thetaI, so this derivative is the pixel share alone.
		return deltaEx(i, j, thetaX, sigmaX(thetaZ)) *  deltaEy(i, j, thetaY, sigmaY(thetaZ));
	}


	double partial1Mu_bg() {
		return 1.0;
	}

	//============= 2 order partial derivative of mu_xy ===========
	double partial2Mu_x(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		double sig = sigmaX(thetaZ);
		// Differentiating each edge exp term by thetaX multiplies it by (edge offset)/σ², hence σ³
		// in the denominator.
		double truc = thetaI / (Math.sqrt(2.0 * Math.PI)  * Math.pow(sig,3)  );
		double exp1 = (i - thetaX - 0.5) * Math.exp(  -(i - thetaX - 0.5) * (i - thetaX - 0.5) / (2.0 * sig * sig)  );
		double exp2 = (i - thetaX + 0.5) * Math.exp(  -(i - thetaX + 0.5) * (i - thetaX + 0.5) / (2.0 * sig * sig)  );
		return truc * (exp1 - exp2) * deltaEy(i, j, thetaY, sigmaY(thetaZ));
	}

	double partial2Mu_y(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		double sig = sigmaY(thetaZ);
		double truc = thetaI / (Math.sqrt(2.0 * Math.PI)  * Math.pow(sig,3) );
		double exp1 = (j - thetaY - 0.5) * Math.exp(  -(j - thetaY - 0.5) * (j - thetaY - 0.5) / (2.0 * sig * sig)  );
		double exp2 = (j - thetaY + 0.5) * Math.exp(  -(j - thetaY + 0.5) * (j - thetaY + 0.5) / (2.0 * sig * sig)  );
		return truc * (exp1 - exp2) *  deltaEx(i, j, thetaX, sigmaX(thetaZ));
	}

	/**
	 * mu is linear in thetaI and thetaBG, so these second derivatives are 0.
	 */
	double partial2Mu_I() {
		return 0;
	}

	double partial2Mu_bg() {
		return 0;
	}

//====================  Useful Gauss Hermite ========================
	double Gx(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ, int n, int m) {
		// Returns [a₋ᵐ·e(a₋) - a₊ᵐ·e(a₊)]/(√(2π)σⁿ) with a∓ = i - θx ∓ 0.5, e(a) = exp(-a²/2σ²), σ
		// = sigmaX(θz). Gx(1,0) is the θx derivative of deltaEx, Gx(3,1) its second, Gx(2,1) the σ
		// derivative, and Gx(5,3) - 2·Gx(3,1) the second σ derivative.
		double sig = sigmaX(thetaZ);
		double truc = 1.0 / (Math.sqrt(2.0 * Math.PI)  * Math.pow(sig,n)  );
		double exp1 = Math.pow((i - thetaX - 0.5),m) * Math.exp(  -(i - thetaX - 0.5) * (i - thetaX - 0.5) / (2.0 * sig * sig)  );
		double exp2 = Math.pow((i - thetaX + 0.5),m) * Math.exp(  -(i - thetaX + 0.5) * (i - thetaX + 0.5) / (2.0 * sig * sig)  );
		return truc * (exp1 - exp2) ;
	}

	double Gy(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ, int n, int m) {
		// Same along j with sigmaY and thetaY.
		double sig = sigmaY(thetaZ);
		double truc = 1.0 / (Math.sqrt(2.0 * Math.PI)  * Math.pow(sig,n)  );
		double exp1 = Math.pow((j - thetaY - 0.5),m) * Math.exp(  -(j - thetaY - 0.5) * (j - thetaY - 0.5) / (2.0 * sig * sig)  );
		double exp2 = Math.pow((j - thetaY + 0.5),m) * Math.exp(  -(j - thetaY + 0.5) * (j - thetaY + 0.5) / (2.0 * sig * sig)  );
		return truc * (exp1 - exp2) ;
	}


	//===================  Sigmax(z) Sigmay(z) ================
	double sigmaX( double z) {
		// σ0X·√P(u) with u = z - gamma, smallest at z = gamma when Ax and Bx are 0; P below 0
		// gives NaN. Defaults at z = 0: u²/d² = 1, so σx = 2√2 ≈ 2.83.
		z = z - gamma;
		double dd = d * d; 
		return sigma0X * Math.sqrt (1 + z*z/dd + Ax*z*z*z/dd + Bx*z*z*z*z/dd);
	}

	double sigmaY( double z) {
		// Mirror of sigmaX with u = z + gamma, so which axis is narrower tells the sign of z.
		// Defaults at z = 0.5: σx = 2, σy = 2√5 ≈ 4.47.
		z = z + gamma;
		double dd = d * d; 
		return sigma0Y * Math.sqrt (1 + z*z/dd + Ay*z*z*z/dd + By*z*z*z*z/dd);
	}

	//================= pixel-integrated Gaussian along x and y ================
	//ERROR
	double deltaExERROR_ORIGINAL(int i, int j, double thetaX, double sigmaX ) {
		return (0.5 * Erf.erf ((i - thetaX + 0.5) / (2.0 * sigmaX * sigmaX) ) - 0.5 * Erf.erf ((i - thetaX - 0.5) / (2.0 * sigmaX * sigmaX) ) );
	}

	double deltaEyERROR_ORIGINAL(int i, int j, double thetaY, double sigmaY ) {
		return (0.5 * Erf.erf ((j - thetaY + 0.5) / (2.0 * sigmaY * sigmaY) ) - 0.5 * Erf.erf ((j - thetaY - 0.5) / (2.0 * sigmaY * sigmaY) ) );
	}

	double deltaEx(int i, int j, double thetaX, double sigmaX ) {
		// Share of a unit-area Gaussian centred at thetaX that falls in [i - 0.5, i + 0.5], as
		// half the erf difference at the edges scaled by √2·σ. Example: thetaX = i, σ = 0.5 puts
		// the edges at ±1σ, share erf(1/√2) ≈ 0.683.
		return (0.5 * Erf.erf ((i - thetaX + 0.5) / (Math.sqrt(2.0) * sigmaX) ) - 0.5 * Erf.erf ((i - thetaX - 0.5) / (Math.sqrt(2.0) * sigmaX) ) );
	}

	double deltaEy(int i, int j, double thetaY, double sigmaY ) {
		return (0.5 * Erf.erf ((j - thetaY + 0.5) / (Math.sqrt(2.0) * sigmaY) ) - 0.5 * Erf.erf ((j - thetaY - 0.5) / (Math.sqrt(2.0) * sigmaY) ) );
	}

	//============= first order partial derivative of mu_xy as function of Z ===========
	double partial1Mu_z(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		return partial1Mu_sigmax(i, j, thetaI, thetaX, thetaY, thetaZ) * partial1sigmax_z(i, j, thetaI, thetaX, thetaY, thetaZ)
				+ partial1Mu_sigmay(i, j, thetaI, thetaX, thetaY, thetaZ) * partial1sigmay_z(i, j, thetaI, thetaX, thetaY, thetaZ);
	}

	//============= second order partial derivative of mu_xy as function of Z ===========
	double partial2Mu_z(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		// Per axis, ∂²mu/∂σ²·(σ')² + ∂mu/∂σ·σ''; XY is 2·∂²mu/∂σx∂σy·σx'·σy', the mixed derivative
		// being thetaI·Gx(2,1)·Gy(2,1).
		double X1 =  partial2Mu_sigmax(i, j, thetaI, thetaX, thetaY, thetaZ) * partial1sigmax_z(i, j, thetaI, thetaX, thetaY, thetaZ) * partial1sigmax_z(i, j, thetaI, thetaX, thetaY, thetaZ);
		double X2 =  partial1Mu_sigmax(i, j, thetaI, thetaX, thetaY, thetaZ) * partial2sigmax_z(i, j, thetaI, thetaX, thetaY, thetaZ);
		double Y1 =  partial2Mu_sigmay(i, j, thetaI, thetaX, thetaY, thetaZ) * partial1sigmay_z(i, j, thetaI, thetaX, thetaY, thetaZ) * partial1sigmay_z(i, j, thetaI, thetaX, thetaY, thetaZ);
		double Y2 =  partial1Mu_sigmay(i, j, thetaI, thetaX, thetaY, thetaZ) * partial2sigmay_z(i, j, thetaI, thetaX, thetaY, thetaZ);
		double XY = 2.0 * thetaI * Gx( i, j, thetaI, thetaX, thetaY, thetaZ, 2, 1) * Gy( i, j, thetaI, thetaX, thetaY, thetaZ, 2, 1)
				* partial1sigmax_z(i, j, thetaI, thetaX, thetaY, thetaZ) * partial1sigmay_z(i, j, thetaI, thetaX, thetaY, thetaZ);
		return X1 + X2 + Y1 + Y2 + XY;
		}

	double partial1Mu_sigmax(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		// Only the x share depends on σx, and its σ derivative is Gx(2,1).
		return thetaI * deltaEy(i, j, thetaY, sigmaY(thetaZ)) * Gx( i, j, thetaI, thetaX, thetaY, thetaZ, 2, 1);
	}

	double partial1Mu_sigmay(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		return thetaI * deltaEx(i, j, thetaX, sigmaX(thetaZ)) * Gy( i, j, thetaI, thetaX, thetaY, thetaZ, 2, 1);
	}

	double partial2Mu_sigmax(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		// Differentiating a·e(a)/σ² again by σ gives a³e/σ⁵ - 2a·e/σ³, i.e. Gx(5,3) - 2·Gx(3,1).
		return thetaI * deltaEy( i, j, thetaY, sigmaY(thetaZ)) *
				( Gx( i, j, thetaI, thetaX, thetaY, thetaZ, 5, 3) - 2.0 * Gx( i, j, thetaI, thetaX, thetaY, thetaZ, 3, 1) );
	}

	double partial2Mu_sigmay(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
		return thetaI * deltaEx(i, j, thetaX, sigmaX(thetaZ)) *
				( Gy( i, j, thetaI, thetaX, thetaY, thetaZ, 5, 3) - 2.0 * Gy( i, j, thetaI, thetaX, thetaY, thetaZ, 3, 1 )	);
	}



		double partial1sigmax_z(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
			// σ0X·P'(u)/(2√P(u)) with P from sigmaX; any change to that polynomial must be matched
			// here and in partial2sigmax_z. Defaults at z = 0: P' = -4, P = 2, giving ≈ -2.83.
			double z = thetaZ - gamma;
			double dd = d * d;
			double numerateur = sigma0X *   (2 * z/dd + Ax*3*z*z/dd + Bx*4*z*z*z/dd);
			double denominateur = 2 *   Math.sqrt (1 + z*z/dd + Ax*z*z*z/dd + Bx*z*z*z*z/dd);
			return numerateur / denominateur;
		}

		double partial1sigmay_z(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
			double z = thetaZ + gamma;
			double dd = d * d;
			double numerateur = sigma0Y *   (2 * z/dd + Ay*3*z*z/dd + By*4*z*z*z/dd);
			double denominateur = 2 *   Math.sqrt (1 + z*z/dd + Ay*z*z*z/dd + By*z*z*z*z/dd);
			return numerateur / denominateur;
		}

			double partial2sigmax_z(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
				// From differentiating P'/(2√P): σ0X·P''/(2√P) - σ0X·P'²/(4·P^1.5); numerateur2 is
				// P' without σ0X, applied in the return.
				double z = thetaZ - gamma;
				double dd = d * d;
				
				double numerateur1 = sigma0X *   (2 / dd + Ax * 6 * z/dd  + Bx*12*z*z/dd);
				double denominateur =  (1 + z*z/dd + Ax*z*z*z/dd + Bx*z*z*z*z/dd);
				double numerateur2 = 2 * z/dd + 3 * Ax *z*z/dd + 4 * Bx * z*z*z/dd;
				return numerateur1 / (2 *   Math.sqrt (denominateur) )   -   sigma0X *  numerateur2 * numerateur2 /   (4		*    Math.pow(denominateur, 1.5) );
			}

			double partial2sigmay_z(int i, int j, double thetaI, double thetaX, double thetaY, double thetaZ) {
				// Mirror of partial2sigmax_z with u = z + gamma and the y coefficients.
				double z = thetaZ + gamma;
				double dd = d * d;
				
				double numerateur1 = sigma0Y *   (2 / dd + Ay * 6 * z/dd  + By*12*z*z/dd);
				double denominateur =  (1 + z*z/dd + Ay*z*z*z/dd + By*z*z*z*z/dd);
				double numerateur2 = 2 * z/dd + 3 * Ay *z*z/dd + 4 * By * z*z*z/dd;
				return numerateur1 / (2 *   Math.sqrt (denominateur) )   -   sigma0Y *  numerateur2 * numerateur2 /   (4		*    Math.pow(denominateur, 1.5) );
			}

		
}
