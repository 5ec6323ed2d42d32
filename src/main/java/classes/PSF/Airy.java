/*
 * Computes a simulated point-spread-function image of one point source on the square grid held by
 * PSF. It can build a squared Airy pattern in 2D, or in 3D the squared modulus of a
 * focus-dependent integral. The InUm entry points turn a micron offset into pixels and call the
 * pixel builders, which fill image. The builders then scale image so its pixels sum to photons and
 * add background to every pixel. Each build overwrites image, so a caller must copy it through
 * getImage before building again.
 */
package classes.PSF;

import ij.IJ;

import org.apache.commons.math3.special.BesselJ;

public class Airy extends PSF {
	double na;
	double M;
	double lambda;
	/**
	 * Radial scale 2π·na/(lambda·M); times the square root of distance(), which is in camera
	 * pixSize units, it gives the Bessel argument in sample-plane units.
	 */
	double a;
	/**
	 * Radial scale used by the 3D integrands; both constructors set it equal to a.
	 */
	double a3D;
	/**
	 * Focus coefficient π·na²/(lambda·noil); the 3D integrands use aW·z·rho² as their phase.
	 */
	double aW;
	double noil;
	
	public Airy(int windowsSizeX, int windowsSizeY, double pixSize, int photons, int background, double lambda, double na, double M, double noil) {
		super(windowsSizeX, windowsSizeY, pixSize, photons, background);
		this.na=na;
		this.lambda=lambda;
		a=2*Math.PI*na/(lambda*M);
		this.M=M;
		this.noil=noil;
		aW=Math.PI*na*na/(lambda*noil);
		a3D=a;
		IJ.log("a "+a+"   "+a3D);
	}
	
	/**
	 * Copies the optical parameters, recomputes a, aW and a3D from them, and starts from a new
	 * zero image of the same size.
	 */
	public Airy(Airy psf) {
		super(psf.image.length, psf.image[0].length, psf.pixSize, psf.photons, psf.background);
		this.na=psf.na;
		this.lambda=psf.lambda;
		this.M=psf.M;
		this.noil=psf.noil;
		a=2*Math.PI*na/(lambda*psf.M);
		aW=Math.PI*na*na/(lambda*psf.noil);
		a3D=a;
		IJ.log("a "+a+"   "+a3D);
	}
	
	//***********************************************************will compute the 2d image normalized
	public void build2DInUm(double x, double y) {// x and y in microns, not in pixels
		// pixSize/M is the sample-plane width of one pixel, e.g. pixSize 6.5 and M 100 give 0.065,
		// so x 0.13 becomes 2 pixels.
		x=x/(pixSize/M);
		y=y/(pixSize/M);
		build2D(x, y);
	}
	
	public void build2D(double x, double y) {
		// Mirrors the offset about the grid centre, e.g. a 32-pixel grid and x 2 put the centre at
		// index 14.
		x=image.length/2.-x;
		y=image.length/2.-y;
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[i].length; ii++) {
				double j=(double)i;
				double jj=(double)ii;
				// rr0 is the squared distance scaled by pixSize², which is why its square root is
				// taken below.
				double rr0=distance(j, jj, x, y);
				// J1(u)/u with u=a·r; squaring it on the next line gives the Airy intensity.
				if(rr0!=0)image[i][ii]=BesselJ.value(1, a*Math.sqrt(rr0))/(a*Math.sqrt(rr0));
				else image[i][ii]=0;
				image[i][ii]*=image[i][ii];
			}
		}
		// After dividing by som the signal sums to photons; background is then added per pixel, so
		// on a 32×32 grid the total is photons+1024·background.
		double som=0;
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[0].length; ii++) {
				som+=image[i][ii];
			}
		}
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[0].length; ii++) {
				image[i][ii]=image[i][ii]/som;
				image[i][ii]=image[i][ii]*((double)photons);
				image[i][ii]+=background;
			}
		}
	}
	
	double distance(double x, double y, double centreX, double centreY) {
		double d=(x-centreX)*(x-centreX)*pixSize*pixSize+(y-centreY)*(y-centreY)*pixSize*pixSize;
		// An exact hit on the centre is replaced by 1e-11, so the later division by the Bessel
		// argument is not a division by zero.
		if(d==0)return 1e-11;
		return d;
	}
	
	//**********************************3d with integration, long to compute
	public void build3DInUm(double x, double y, double z) {// x and y in microns, not in pixels
		x=x/(pixSize/M);
		y=y/(pixSize/M);
		build3D(x, y, z);
	}
	
	public void build3D(double x, double y, double z) {// each pixel sums the centre and 8 sub-pixel offsets
		// Sub-pixel offset, in pixels, of the eight extra samples around each pixel centre.
		double dec=0.4;
		x=image.length/2.-x;
		y=image.length/2.-y;
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[i].length; ii++) {
				double j=(double)i;
				double jj=(double)ii;
				double rr0=distance(j, jj, x, y);
				// Each sample is |∫₀¹ J0(a3D·r·ρ)·ρ·e^{i·aW·z·ρ²} dρ|², computed as real and
				// imaginary parts with 50 Simpson intervals each.
				double real=integralF3Dreal(0, 1, 50, rr0, z);
				double imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]=(real*real+imag*imag);
				rr0=distance(j-dec, jj, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
				rr0=distance(j, jj-dec, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
				rr0=distance(j+dec, jj, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
				rr0=distance(j, jj+dec, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
				rr0=distance(j-dec, jj-dec, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
				rr0=distance(j+dec, jj+dec, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
				rr0=distance(j-dec, jj+dec, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
				rr0=distance(j+dec, jj-dec, x, y);
				real=integralF3Dreal(0, 1, 50, rr0, z);
				imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]+=(real*real+imag*imag);
			}
		}
		double som=0;
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[0].length; ii++) {
				som+=image[i][ii];
			}
		}
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[0].length; ii++) {
				image[i][ii]=image[i][ii]/som;
				image[i][ii]=image[i][ii]*((double)photons);
				image[i][ii]+=background;
			}
		}
	}
	// lighter version of build3D: one sample per pixel, no sub-pixel offsets
	public void build3DlowPrecision(double x, double y, double z) {
		// Same centre mapping as build2D; z is used as given.
		x=image.length/2.-x;
		y=image.length/2.-y;
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[i].length; ii++) {
				double j=(double)i;
				double jj=(double)ii;
				double rr0=distance(j, jj, x, y);
				double real=integralF3Dreal(0, 1, 50, rr0, z);
				double imag=integralF3Dimag(0, 1, 50, rr0, z);
				image[i][ii]=(real*real+imag*imag);
			}
		}
		double som=0;
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[0].length; ii++) {
				som+=image[i][ii];
			}
		}
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[0].length; ii++) {
				image[i][ii]=image[i][ii]/som;
				image[i][ii]=image[i][ii]*((double)photons);
				image[i][ii]+=background;
			}
		}
	}
	
	/**
	 * Real part of the integrand at pupil radius rho: J0(a3D·r·rho)·rho·cos(aW·z·rho²). f3Dimag is
	 * the same with sin.
	 */
	double f3Dreal(double rr0, double rho, double z) {
		double res=1;
		if(rr0!=0)res=BesselJ.value(0, a3D*Math.sqrt(rr0)*rho)*rho*Math.cos(aW*z*rho*rho);
		return res;
	}
	
	double f3Dimag(double rr0, double rho, double z) {
		double res=1;
		if(rr0!=0)res=BesselJ.value(0, a3D*Math.sqrt(rr0)*rho)*rho*Math.sin(aW*z*rho*rho);
		return res;
	}
	
	// Simpson's rule over [begin, end] with n intervals
	double integralF3Dreal(double begin, double end, double n,  double rr0, double z) {
		// With begin 0, end 1 and n 50, h is 0.02. The even nodes 0.04 to 0.96 get weight 2, the
		// odd nodes 0.02 to 0.98 get weight 4 and the two ends get weight 1, and the sum is scaled
		// by h/3. n must be even so that the odd nodes reach the last interval.
		double h=(end-begin)/(n);
		double res=0;
		double x0=begin;
		res+=f3Dreal(rr0, x0, z);
		double som=0;
		for(int j=1; j<=((n/2.)-1); j++) {
			double x=begin+(2*j)*h;
			som+=f3Dreal(rr0, x, z);
		}
		som*=2.;
		res+=som;
		som=0;
		for(int j=1; j<=((n/2.)); j++) {
			double x=begin+(2*j-1)*h;
			som+=f3Dreal(rr0, x, z);
		}
		som*=4.;
		res+=som;
		res+=f3Dreal(rr0, begin+n*h, z);
		return (res*h/3.);
	}
	
	/**
	 * Same Simpson nodes as integralF3Dreal, so the real and imaginary parts of each sample pair
	 * up.
	 */
	double integralF3Dimag(double begin, double end, double n,  double rr0, double z) {
		double h=(end-begin)/(n);
		double res=0;
		double x0=begin;
		res+=f3Dimag(rr0, x0, z);
		double som=0;
		for(int j=1; j<=((n/2.)-1); j++) {
			double x=begin+(2*j)*h;
			som+=f3Dimag(rr0, x, z);
		}
		som*=2.;
		res+=som;
		som=0;
		for(int j=1; j<=((n/2.)); j++) {
			double x=begin+(2*j-1)*h;
			som+=f3Dimag(rr0, x, z);
		}
		som*=4.;
		res+=som;
		res+=f3Dimag(rr0, begin+n*h, z);
		return (res*h/3.);
	}
	
}
