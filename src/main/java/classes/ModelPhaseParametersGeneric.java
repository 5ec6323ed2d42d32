/*
 * Simulates normalized intensity images from a pupil function and fits phase models to measured
 * pupil phases. Data flows from the frequency grids kx, ky and kz and from pupilMask, which a
 * constructor must fill, into the dataGenerator variants: they add shift ramps to a phase, apply
 * the mask, inverse-transform, square the magnitude, crop and normalize. optimizationX and
 * optimizationY call dataGenerator repeatedly inside a bisection. The three parabola fitting
 * methods estimate a scalar weight on kz from a stack of measured phases, and two of them call
 * unwrapMedian, which unwraps rings growing outward from the grid center. unwrap drives a second,
 * gradient-based unwrapping with positionExists, moveClosest2PIvalue, sepConnexCompos and unsort.
 */
package classes;

import classes.Fourier.FourierTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * All grids share one index order, the one produced by ft.shift2D, so element [i][ii] of phase,
 * pupilMask, kx, ky and kz describes the same frequency sample; the methods combine them element
 * by element and rely on that.
 */
public class ModelPhaseParametersGeneric {
	/**
	 * Pupil phase in radians that dataGenerator adds to the shift ramps; it is zero after the
	 * parameter constructor and after initPhase.
	 */
	public double[][] phase;
	double[] z;	
	/**
	 * Angular spatial frequency along the first index, 2π(i−center)/(xystep·w), held in shifted
	 * order after construction.
	 */
	public double[][] kx;
	public double[][] ky;
	/**
	 * Largest kx and ky before shifting, reached at index w−1, i.e. (w/2−1)·2π/(xystep·w).
	 */
	public double maxkx, maxky;
	/**
	 * Axial frequency: −2π√(k²−fx²−fy²) where that root is real, then multiplied by −pupilMask
	 * while the mask is still 0 or 1, so it is positive inside the pupil disk and zero outside it.
	 */
	public double[][] kz;
	/**
	 * kzReal and kzImag split the same root into its propagating part and its evanescent part;
	 * unlike kz, neither is multiplied by the mask.
	 */
	public double[][] kzReal; 
	public double[][] kzImag;
	/**
	 * Amplitude weights of the pupil: 1/√N on the N disk pixels after the parameter constructor,
	 * or a cone whose values sum to 1 after updatePupilMask.
	 */
	public double[][] pupilMask;
	public double[][] binaryPupilMask;
	double[][] phaseGaussFFT;
	/**
	 * Square grid size; the parameter constructor sets a power of two, while the stack constructor
	 * takes the image width and height.
	 */
	public int w, h;
	/**
	 * Refractive index over wavelength, in cycles per unit length and without the 2π factor, which
	 * is why kz adds 2π explicitly and relearnKxyz uses 4π²k².
	 */
	public double k;
	/**
	 * Shared transform helper; the mask and unwrapping methods use it for shift2D.
	 */
	FourierTransform ft = new FourierTransform(4);
	public double zstep;
	public double xystep; // pixel size
	public double wavelength;
	/**
	 * Scales the pupil radius: it multiplies the squared cutoff in the constructor, but is a
	 * fraction of the half width in updatePupilMask.
	 */
	public double weightSizePupil;
	/**
	 * Pupil radius in pixels: the cutoff frequency na/wavelength times the grid extent w·xystep.
	 */
	public double sizeRadiusRing;
	
	//classical parameters
	public ModelPhaseParametersGeneric(int Originalsize, double xystep, double zstep, double wavelength, double weightSizePupil, double n, double na) {
		// Rounds the requested size up to a power of two: 100 gives log2 ≈ 6.64, ceil 7, size 128,
		// and 128 stays 128. Width and height are both set to this size.
		int size = (int) Math.pow( 2, (int) Math.ceil(Math.log(Originalsize) / Math.log(2)));
		this.weightSizePupil = weightSizePupil;
		w = size;
		h = size;		
		this.zstep = zstep; this.xystep = xystep;
		double[][] kx2 = new double[w][h];
		double[][] ky2 = new double[w][h];
		k = n/wavelength;
		this.wavelength = wavelength;			

		kx = new double[w][h];
		ky = new double[w][h];
		kz = new double[w][h];
		kzReal = new double[w][h];
		kzImag = new double[w][h];

		// compute diag -> distance
		double center = w/2;
		// The maxima start at 0, so they can only take positive grid values.
		maxkx = 0;
		maxky = 0;
		// The first index drives kx and the second drives ky, both with spacing 2π/(xystep·w); for
		// example w=128 and xystep=0.1 give a spacing of about 0.491, and index 0 maps to
		// −64·0.491 ≈ −31.4.
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {					
				kx[i][ii] = (i-center)*2*Math.PI/(xystep*w);                  
				ky[i][ii] = (ii-center)*2*Math.PI/(xystep*w);
				if(ky[i][ii] > maxky)
					maxky = ky[i][ii];
				if(kx[i][ii] > maxkx)
					maxkx = kx[i][ii];
			}
		}

		double som = 0;
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				// kxx and kyy are squared frequencies in cycles, with no 2π, so they can be
				// compared directly with k²; kx2 and ky2 below are locals of this constructor
				// only.
				double kxx = (i-center)*(1.0/(xystep*w))*((i-center)*(1.0/(xystep*w)));
				double kyy = (ii-center)*(1.0/(xystep*w))*((ii-center)*(1.0/(xystep*w)));
				kx2[i][ii] = (i-center)*(1.0);                  
				ky2[i][ii] = (i-center)*(1.0/(xystep*w));
				double left = k*k;
				double right = kxx+kyy;

				// Chooses between propagating and evanescent samples. With n=1.5 and λ=0.5, k=3
				// and k²=9; the frequency (4,0) gives 16 > 9, so kz is 0 there and kzImag = −2π√7.
				if (left >= right) {
					kz[i][ii] = -2 * Math.PI * Math.sqrt(left - right);
					kzReal[i][ii] = -2 * Math.PI * Math.sqrt(left - right);
					kzImag[i][ii] = 0;
				} else {
					kz[i][ii] = 0;
					kzReal[i][ii] = 0;
					kzImag[i][ii] = -2 * Math.PI * Math.sqrt(right - left);
				}
			}
		}
		IJ.log("noil : "+n);
		IJ.log("na : "+na);
		IJ.log("xystep : "+xystep);
		IJ.log("zstep : "+zstep);
		IJ.log("lambda : "+wavelength);
		IJ.log("v : "+weightSizePupil);
		IJ.log("k: " + k);
		IJ.log("w: " + w);
		IJ.log("center: " + center);

		pupilMask = new double[w][h];
		binaryPupilMask = new double[w][h];
		// ringsize is the squared cutoff (NA/λ)², so the disk test compares squared radii and
		// needs no square root. For example, na=1.4, λ=0.5, w=128 and xystep=0.1 give
		// sizeRadiusRing = 2.8·12.8 = 35.84 pixels.
		double ringsize = (na/wavelength)*(na/wavelength);
		sizeRadiusRing =  Math.sqrt(ringsize)*(w*xystep);
		IJ.log("ring size : "+ringsize);
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				double disk = (i-center)/(w*xystep)*((i-center)/(w*xystep))+(ii-center)/(w*xystep)*((ii-center)/(w*xystep));
				// Because weightSizePupil multiplies the squared cutoff, the radius scales with
				// its square root: a weight of 0.25 halves the radius.
				if( disk > ringsize*weightSizePupil ) {
					pupilMask[i][ii] = 0; binaryPupilMask[i][ii] = 0;
				}
				else {
						// som counts the pixels inside the disk; the renormalisation below needs
						// it.
						som += 1.0; binaryPupilMask[i][ii] = 1;
						pupilMask[i][ii] = 1;
				}
				// Flips the sign of kz inside the disk and zeroes it outside, so a deltaZ term in
				// dataGenerator changes only pupil pixels.
				kz[i][ii] = kz[i][ii]*(-pupilMask[i][ii]);
			}
		}
		
		// renormalisation pupil mask
		for(int i=0;i<w;i++) {
			// Gives every inside pixel the value 1/√som, so the squared mask values add up to 1;
			// with som=400 each becomes 0.05. If no pixel lies inside, nothing is assigned here.
			for(int ii=0;ii<h;ii++) {
				double disk = (i-center)/(w*xystep)*((i-center)/(w*xystep))+(ii-center)/(w*xystep)*((ii-center)/(w*xystep));
				if( disk > ringsize*weightSizePupil ) {
				}
				else {					
					pupilMask[i][ii] = 1/Math.sqrt(som);
				}
			}
		}
		
		
		IJ.log("val pup "+(1/Math.sqrt(som)));
		ImageShow.imshow(pupilMask);
		// Every grid passes through the same shift2D, so index pairs stay aligned across them;
		// leaving one unshifted would pair a phase with the wrong frequency in dataGenerator.
		pupilMask = ft.shift2D(pupilMask);
		binaryPupilMask = ft.shift2D(binaryPupilMask);
		kx = ft.shift2D(kx);
		ky = ft.shift2D(ky);
		kz = ft.shift2D(kz);
		
		kzReal = ft.shift2D(kzReal);
		kzImag = ft.shift2D(kzImag);

		phase = new double[pupilMask.length][pupilMask[0].length];
		
		for(int uu=0;uu<pupilMask.length;uu++)
			for(int uuu=0;uuu<pupilMask[0].length;uuu++)
				phase[uu][uuu] = 0;
	}
	
	
	/**
	 * Resets phase to zeros sized like pupilMask, so pupilMask must already be set.
	 */
	public void initPhase(){
		phase = new double[pupilMask.length][pupilMask[0].length];
		for(int uu=0;uu<pupilMask.length;uu++)
			for(int uuu=0;uuu<pupilMask[0].length;uuu++)
				phase[uu][uuu] = 0;
	}
	
	/**
	 * Loads a five-slice stack (phase, pupil magnitude, kx, ky, kz) chosen by the user. If the
	 * path is null, every array stays null and w and h stay 0. Fields such as k, xystep,
	 * binaryPupilMask, kzReal and kzImag are not set here.
	 */
	public ModelPhaseParametersGeneric() {////// read phase, pupil mask, kx, ky, kz from a stack
		String f = FileVectorLoader.chooseLoadingPath("Please, import phase stack");
		if(f != null) {
			ImagePlus impp = new ImagePlus(f);
			ImageStack ims = impp.getStack();
	
			w=ims.getWidth();
			h=ims.getHeight();
			phase = new double[ims.getWidth()][ims.getHeight()];
			pupilMask = new double[ims.getWidth()][ims.getHeight()];
			kx = new double[w][h];
			ky = new double[w][h];
			kz = new double[w][h];
			// getPixelValue(x, y) puts the image x coordinate on the first array index, matching
			// how the grids are indexed elsewhere.
			try {
				ImageProcessor ip = ims.getProcessor(1);		
			    for(int ii=0;ii<ims.getWidth();ii++) 
			    	for(int iii=0;iii<ims.getHeight();iii++) 
			    		phase[ii][iii] = ip.getPixelValue(ii,iii);
				ip = ims.getProcessor(2);
				for(int ii=0;ii<ims.getWidth();ii++) 
			    	for(int iii=0;iii<ims.getHeight();iii++) 
			    		pupilMask [ii][iii] = ip.getPixelValue(ii,iii);				
				ip = ims.getProcessor(3);
				for(int ii=0;ii<ims.getWidth();ii++) 
			    	for(int iii=0;iii<ims.getHeight();iii++) 
			    		kx [ii][iii] = ip.getPixelValue(ii,iii);
				ip = ims.getProcessor(4);
				for(int ii=0;ii<ims.getWidth();ii++) 
			    	for(int iii=0;iii<ims.getHeight();iii++) 
			    		ky [ii][iii] = ip.getPixelValue(ii,iii);
				ip = ims.getProcessor(5);
				for(int ii=0;ii<ims.getWidth();ii++) 
			    	for(int iii=0;iii<ims.getHeight();iii++) 
			    		kz [ii][iii] = ip.getPixelValue(ii,iii);	
				// This local transform helper shadows the field of the same name. After reading,
				// each slice is shifted the same way the parameter constructor shifts its grids.
				FourierTransform ft = new FourierTransform(4);
				phase = ft.shift2D(phase);
				pupilMask = ft.shift2D(pupilMask);
				kx = ft.shift2D(kx);
				ky = ft.shift2D(ky);
				kz = ft.shift2D(kz);
			} catch(Exception ee) { 
				// If a slice is missing or unreadable, the exception lands here and all five
				// arrays are set to null, so later calls that use them cannot proceed.
				IJ.log("error : "+ee);
				IJ.log("Are you sure it is a stack of 5 images : [phase, magn, kx, ky, kz]");
				phase = null;
				pupilMask = null;
				kx = null;
				ky = null;
				kz = null;
			}
		}
	}

	//////modified pupil mask
	public void dilatePupilMask( ) {
		// Grows the updatePupilMask radius (w/2)·weightSizePupil by one pixel per call: for w=128
		// the step is 1/64 of the half width. The weight is clamped to the range from one pixel up
		// to the full half width.
		pupilMask = new double[w][h];
		binaryPupilMask = new double[w][h];
		weightSizePupil += 1.0/(w/2.0);
		if(weightSizePupil > 1)weightSizePupil = 1;
		else if(weightSizePupil < (1.0/(w/2.0)))weightSizePupil = (1.0/(w/2.0));
		updatePupilMask();
	}
	
	/**
	 * Shrinks the radius by one pixel per call, with the same clamping, so the radius never drops
	 * below one pixel.
	 */
	public void erodePupilMask( ) {
		pupilMask = new double[w][h];
		binaryPupilMask = new double[w][h];
		weightSizePupil -= 1.0/(w/2.0);
		if(weightSizePupil > 1)weightSizePupil = 1;
		else if(weightSizePupil < (1.0/(w/2.0)))weightSizePupil = (1.0/(w/2.0));
		updatePupilMask();
	}

	
	/**
	 * Rebuilds the mask as a cone (ringsize−d)/ringsize, where the radius is ringsize =
	 * (w/2)·weightSizePupil. For w=128 and weight 0.5, ringsize is 32; the center gets 1 and d=16
	 * gets 0.5. The cone is then scaled to sum 1 and shifted. A pixel exactly on the rim is set in
	 * binaryPupilMask but gets weight 0.
	 */
	public void updatePupilMask() {	
		pupilMask = new double[w][h];
		binaryPupilMask = new double[w][h];
		double ringsize = (w/2.0)*weightSizePupil;
		double center = w/2;
		
		IJ.log("ring size : "+ringsize);
		for(int i=0;i<w;i++) 
			for(int ii=0;ii<h;ii++) {
				double disk = Math.sqrt((i-center)*(i-center)+(ii-center)*(ii-center));
				if( disk > ringsize ) pupilMask[i][ii] = 0;
				else {
					pupilMask[i][ii] = 1;
					binaryPupilMask[i][ii] = 1;
					pupilMask[i][ii] = (ringsize-disk)/ringsize;
				}
			}		
		double newSom=0;
		for(int i=0;i<w;i++) 
			for(int ii=0;ii<h;ii++) {
				newSom += pupilMask[i][ii];
			}
		// newSom2 accumulates the normalized total, which comes to 1 when any weight is non-zero.
		double newSom2=0;
		for(int i=0;i<w;i++) 
			for(int ii=0;ii<h;ii++) {
				///////avec normalisation pour avoir une intensite totale constante
				pupilMask[i][ii] /= newSom;
				newSom2 += pupilMask[i][ii];
			}
		pupilMask = ft.shift2D(pupilMask);
		binaryPupilMask = ft.shift2D(binaryPupilMask);
	}

	// modification of kz
	public void updateKz(double weight) {
		// Scales kz in place, so repeated calls compound: two calls with 0.5 scale it by 0.25.
		for(int i=0;i<kz.length;i++)
			for(int ii=0;ii<kz[i].length;ii++)
				kz[i][ii] *= weight;
	}

	// modification of kx
	public void updateKx(double weight) {
		for(int i=0;i<kx.length;i++)
			for(int ii=0;ii<kx[i].length;ii++)
				kx[i][ii] *= weight;
	}

	// modification of ky
	public void updateKy(double weight) {
		for(int i=0;i<ky.length;i++)
			for(int ii=0;ii<ky[i].length;ii++)
				ky[i][ii] *= weight;
	}

	// modification of kxy...
	public void relearnKxyz(double weight) {
		// Scales the angular kx and ky, then rebuilds kz from the ellipse relation with 2πk. This
		// gives negative values wherever the root is real, NaN where kx²+ky² exceeds 4π²k², and no
		// pupil masking.
		IJ.log("k value : "+k);
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				kx[i][ii] *= weight;
				ky[i][ii] *= weight;
				kz[i][ii] = -Math.sqrt(4*Math.PI*Math.PI*k*k-kx[i][ii]*kx[i][ii]-ky[i][ii]*ky[i][ii]);
			}
		}
	}

	
	/**
	 * Copies a rectangular array element by element; the row length is taken from the first row.
	 */
	public double[][] duplicate(double[][] m){
		double[][] v = new double[m.length][m[0].length];
		for(int i=0;i<m.length;i++)
			for(int ii=0;ii<m[0].length;ii++)
				v[i][ii] = m[i][ii];
		return v;
	}

	/**
	 * Each overload below fills in defaults: the phase field when no phase is given, no offset,
	 * the full width w and no display. Every one reaches the eight-argument version.
	 */
	public double[][] dataGenerator(double deltaX, double deltaY, double deltaZ) {

		return dataGenerator(phase, deltaX, deltaY, deltaZ, 0, 0, w);

	}

	public double[][] dataGenerator(double deltaX, double deltaY, double deltaZ, boolean print) {

		return dataGenerator(phase, deltaX, deltaY, deltaZ, 0, 0, w, print);

	}

	public double[][] dataGenerator(double[][] phase, double deltaX, double deltaY, double deltaZ) {

		return dataGenerator(phase, deltaX, deltaY, deltaZ, 0, 0, w);

	}

	public double[][] dataGenerator(double[][] phase, double deltaX, double deltaY, double deltaZ, boolean print) {

		return dataGenerator(phase, deltaX, deltaY, deltaZ, 0, 0, w, print);

	}

	// sub image
	public double[][] dataGenerator(double[][] phase, double deltaX, double deltaY, double deltaZ, int decalX, int decalY, int newsize) {

		return dataGenerator(phase, deltaX, deltaY, deltaZ, decalX, decalY, newsize, false);

	}

	/**
	 * Adds the ramps deltaX·kx + deltaY·ky + deltaZ·kz to the phase, builds the complex pupil from
	 * pupilMask and that phase, inverse-transforms it, shifts and takes the magnitude. It then
	 * crops newsize×newsize from (decalX, decalY). Since kx·xystep = 2π(i−center)/w, deltaX =
	 * xystep moves the image by one pixel. The crop window must lie inside the grid.
	 */
	public double[][] dataGenerator(double[][] phase, double deltaX, double deltaY, double deltaZ, int decalX, int decalY, int newsize, boolean print) {
		FourierTransform ft = new FourierTransform(4);
		
		double[][] phas = new double[phase.length][phase[0].length];

		if(print) ImageShow.imshow(phase, "phase"+deltaZ);
		for(int i=0;i<phase.length;i++)
			for(int ii=0;ii<phase[0].length;ii++) {
				phas[i][ii] = phase[i][ii]+(deltaX*kx[i][ii]+deltaY*ky[i][ii])+deltaZ*kz[i][ii];
			} 
		double[][] realF = ft.getReal(pupilMask, phas);                          
		double[][] imagF = ft.getImag(pupilMask, phas);
		if(print) {
			ImageShow.imshow(phas, "phas"+deltaZ);
			ImageShow.imshow(pupilMask, "pupilMask"+deltaZ);
		}

		double[][] real = new double[phase.length][phase[0].length];
		double[][] imag = new double[phase.length][phase[0].length];
		classes.cudaProcess.FourierTransform.ifft(realF, imagF, real, imag);
		real = ft.shift2D(real);
		imag = ft.shift2D(imag);	
		double[][] magn = ft.getMagnitude(real, imag);
		
		if(print) {
			ImageShow.imshow(real, "realcuda"+deltaZ);
			ImageShow.imshow(imag, "imagcuda"+deltaZ);
			ImageShow.imshow(magn, "magncuda"+deltaZ);
		}
		double[][] resSplit = new double[newsize][newsize];
		double som = 0;
		
		for(int i=0;i<newsize;i++) 
				for(int ii=0;ii<newsize;ii++) {
					// Squaring the magnitude gives intensity, and som accumulates its total over
					// the crop.
					resSplit[i][ii] =  magn[i+decalX][ii+decalY]*magn[i+decalX][ii+decalY];
					som += resSplit[i][ii];
				}
		
		// Normalizes the crop to unit sum so images at different deltaZ compare by shape; a crop
		// with all zeros gives NaN here.
		for(int i=0;i<newsize;i++) 
				for(int ii=0;ii<newsize;ii++)
					resSplit[i][ii] /= som;
		return resSplit;	

		}


	public double[][] dataGeneratorComplexe(double[][] phase, double deltaX, double deltaY, double deltaZ) {

		return dataGeneratorComplexe(phase, deltaX, deltaY, deltaZ, 0, 0, w);

	}
	
	
	// sub image
	public double[][] dataGeneratorComplexe(double[][] phase, double deltaX, double deltaY, double deltaZ, int decalX, int decalY, int newsize) {
		FourierTransform ft = new FourierTransform(4);

		double[][] phas = new double[phase.length][phase[0].length];

		double[][] realF = new double[phase.length][phase[0].length];                          
		double[][] imagF = new double[phase.length][phase[0].length];
		for(int i=0;i<phase.length;i++)
			for(int ii=0;ii<phase[0].length;ii++) {
				phas[i][ii] = phase[i][ii]+(deltaX*kx[i][ii]+deltaY*ky[i][ii])+deltaZ*kzReal[i][ii];
				realF[i][ii] = Math.abs(pupilMask[i][ii]) * Math.cos(phas[i][ii]) * Math.exp(-kzImag[i][ii]);                          
				imagF[i][ii] = Math.abs(pupilMask[i][ii]) * Math.sin(phas[i][ii]) * Math.exp(-kzImag[i][ii]);
			} 

		double[][] real = new double[phase.length][phase[0].length];
		double[][] imag = new double[phase.length][phase[0].length];
		ft.ifft(realF, imagF, real, imag);
		real = ft.shift2D(real);
		imag = ft.shift2D(imag);	
		double[][] magn = ft.getMagnitude(real, imag);
		double[][] resSplit = new double[newsize][newsize];
		double som = 0;

		for(int i=0;i<newsize;i++) 
			for(int ii=0;ii<newsize;ii++) {
				resSplit[i][ii] =  magn[i+decalX][ii+decalY]*magn[i+decalX][ii+decalY];
				som += resSplit[i][ii];
			}

		for(int i=0;i<newsize;i++) 
			for(int ii=0;ii<newsize;ii++)
				resSplit[i][ii] /= som;
		return resSplit;	

	}
	

	/**
	 * Bisects a lateral shift weight on [0, 2π]. The reference image is normalized, so
	 * barycentreRef is its mean first index. Each trial shifts by medium·xystep; when the trial
	 * mean lies more than one pixel below the reference, the upper bound drops, otherwise the
	 * lower bound rises. Starting at π, the next trial is π/2 or 3π/2. There are 100 halvings,
	 * each needing a full transform.
	 */
	public double optimizationX(double[][] phase) {///// calcul de la position de la gaussienne, sert a recentrer l'image
		double[][] imageRef = dataGenerator(phase, 0, 0, 0);	

		double factor = 0;
		double barycentreRef = 0;
		for(int i=0;i<imageRef.length;i++)
			for(int ii=0;ii<imageRef[0].length;ii++) {
				barycentreRef += imageRef[i][ii]*i;
			}

		double weightMin = 0;
		double weightMax = 2*Math.PI;

		double medium = weightMax/2;

		for(int t=0;t<100;t++) {

			double[][] imageTest = dataGenerator(phase, medium*xystep, 0, 0);
			double barycentreTest = 0;
			for(int i=0;i<imageTest.length;i++)
				for(int ii=0;ii<imageTest[0].length;ii++)
					barycentreTest += imageTest[i][ii]*i;

			if(barycentreTest+1 < barycentreRef){
				weightMax = medium;
			} else {
				weightMin = medium;
			}
			medium = (weightMax+weightMin)/2;
		}

		// This last image is not kept; the method returns the final midpoint.
		dataGenerator(phase, medium*xystep, 0, 0);
		return medium;
	}

	/**
	 * Same bisection as optimizationX, applied along the second index through deltaY.
	 */
	public double optimizationY(double[][] phase) {///// calcul de la position de la gaussienne, sert a recentrer l'image
		double[][] imageRef = dataGenerator(phase, 0, 0, 0);		

		double factor = 0;
		double barycentreRef = 0;		
		for(int i=0;i<imageRef.length;i++)
			for(int ii=0;ii<imageRef[0].length;ii++) {
				barycentreRef += imageRef[i][ii]*ii;
			}

		double weightMin = 0;
		double weightMax = 2*Math.PI;
		double medium = weightMax/2;

		for(int t=0;t<100;t++) {

			double[][] imageTest = dataGenerator(phase, 0, medium*xystep, 0);
			double barycentreTest = 0;
			for(int i=0;i<imageTest.length;i++)
				for(int ii=0;ii<imageTest[0].length;ii++)
					barycentreTest += imageTest[i][ii]*ii;

			if(barycentreTest+1 < barycentreRef){
				weightMax = medium;
			} else {
				weightMin = medium;
			}
			medium = (weightMax+weightMin)/2;
		}

		dataGenerator(phase, 0, medium*xystep, 0);
		return medium;
	}



	//OPTIMISATION ERROR FUNCTION WITH A FIT PARABOLA SHAPE JUST TO ROUGH FITTING OF PHASE CURVATURE
	public double parabolaFitting(double[][][] phase, double[][] phaseref, double[][] magnitude, double[]deltaZ, double initWeight, int indexreject) {
		// phase is indexed [slice][row][column], so xsize counts slices. The method scans integer
		// weights from −250 to 249 (t=0 gives −250, t=499 gives 249). Each weight is scored by the
		// magnitude-weighted squared gaps between cos and sin of the measured differences and of
		// the model −kz·deltaZ[i]·weight. Slice indexreject and pixels with zero magnitude are
		// skipped. The first weight with the lowest score is returned, since ties do not replace
		// it.
		int  xsize = phase.length;
		int  ysize = phase[0].length;
		int  zsize = phase[0][0].length;
		double[] x = new double[500];
		double[][][] parabolaWeighted = new double[xsize][ysize][zsize];
		double[][][] toBeFitted = new double[xsize][ysize][zsize];
		double[] parabolaFitted = new double[xsize];
		double paramWeight = initWeight;
		double [][] cos = new double[ysize][zsize];
		double [][][] phisin = new double[xsize][ysize][zsize];
		double [][] sin = new double[ysize][zsize];
		double [][][] phicos = new double[xsize][ysize][zsize];
		
		
		for(int i=0;i<xsize;i++)
			for(int ii=0;ii<ysize;ii++)
				for(int iii=0;iii<zsize;iii++) {
					// The cos and sin of the difference from phaseref are computed once, outside
					// the scan, because they do not depend on the weight.
					phicos[i][ii][iii] = Math.cos(phase[i][ii][iii]-phaseref[ii][iii]);
					phisin[i][ii][iii] = Math.sin(phase[i][ii][iii]-phaseref[ii][iii]);
					toBeFitted[i][ii][iii] = phase[i][ii][iii]-phaseref[ii][iii];
				}
		int maxIter = 500;
		double miniposit = -250;
		double minivalue = Double.MAX_VALUE;
		for(int t=0;t<maxIter;t++) {
			paramWeight = -250+t;
			double Jcos = 0;
			double Jsin = 0;
			double sumpartial1=0; double sumpartial2=0;
			double J = 0;
			for(int i=0;i<xsize;i++)
				for(int ii=0;ii<ysize;ii++){
					for(int iii=0;iii<zsize;iii++) {
						if(magnitude[ii][iii]>0 && indexreject != i){
						parabolaWeighted[i][ii][iii] = -kz[ii][iii]*deltaZ[i]*paramWeight;
						cos[ii][iii] = Math.cos(parabolaWeighted[i][ii][iii]);
						sin[ii][iii] = Math.sin(parabolaWeighted[i][ii][iii]);
						double cc = Math.cos(parabolaWeighted[i][ii][iii]);
						double ss = Math.sin(parabolaWeighted[i][ii][iii]);
						double pp = kz[ii][iii]*deltaZ[i];
						double partial1cos = 2*cc*(-ss)*(pp) + 2*ss*pp*phicos[i][ii][iii];
						double partial1sin = 2*(ss*cc)*(pp) - 2*cc*pp*phisin[i][ii][iii];
						double partial2cos = 2*(-ss)*(-ss)*(pp)*(pp) + 2*cc*(-cc)*(pp)*(pp) + 2*cc*(pp)*(pp)*phicos[i][ii][iii];
						double partial2sin = 2*(cc)*(cc)*(pp)*(pp) + 2*ss*(-ss)*(pp)*(pp) - 2*(-ss)*pp*pp*phisin[i][ii][iii];
						sumpartial2 += partial2sin+partial2cos;
						sumpartial1 += partial1cos+partial1sin;
						
						J += phicos[i][ii][iii];
						Jcos += magnitude[ii][iii]*((phicos[i][ii][iii]-cc)*(phicos[i][ii][iii]-cc));
						Jsin += magnitude[ii][iii]*((phisin[i][ii][iii]-ss)*(phisin[i][ii][iii]-ss));
					}
					else {
						parabolaWeighted[i][ii][iii] = 0;
						cos[ii][iii] = 0;
						sin[ii][iii] = 0;
					}
					}
				}
			// Intermediate images are shown only on the last scan step, so they show weight 249
			// and not the chosen one.
			if(t== maxIter-1) {
				ImageShow.imshow(parabolaWeighted, "parabolaWeighted");
				ImageShow.imshow(cos, "cos");
				ImageShow.imshow(sin, "sin");
				ImageShow.imshow(phicos, "phicos");
				ImageShow.imshow(phisin, "phisin");
			}
			IJ.log(" paramWeight "+paramWeight+"     "+Jcos+"  "+Jsin+"  "+(Jcos+Jsin));
			IJ.write("  "+paramWeight+"     "+Jcos+"  "+Jsin+"  "+(Jcos+Jsin));
			if(minivalue>Jcos+Jsin) {
				minivalue=Jcos+Jsin;
				miniposit = paramWeight;
			}
		}
		return miniposit;
	}

	//OPTIMISATION ERROR FUNCTION WITH A FIT PARABOLA SHAPE JUST TO ROUGH FITTING OF PHASE CURVATURE
	public double parabolaFittingCosinus(double[][][] phase, double[][] phaseref, double[][] magnitude, double[]deltaZ, double initWeight, int indexreject) {
		// Divides each slice's phase difference by deltaZ[i]·10, so a slice with deltaZ 0 gives
		// infinite or NaN values. It averages cos and sin across slices, then scans weights from
		// −0.5 in steps of 1/500. Each weight is scored against cos and sin of −kz·weight, with
		// magnitude as the pixel weight. Data pixels are chosen by pupilMask, but scored pixels
		// are chosen by magnitude.
		int  xsize = phase.length;
		int  ysize = phase[0].length;
		int  zsize = phase[0][0].length;
		double paramWeight = initWeight;

		double[][][] test = new double[xsize][ysize][zsize];
		double[][][] testc = new double[xsize][ysize][zsize];
		double[][][] tests = new double[xsize][ysize][zsize];
		double[][] testcm = new double[ysize][zsize];
		double[][] testsm = new double[ysize][zsize];
		double[][] testm = new double[ysize][zsize];

		double [][] cos = new double[ysize][zsize];
		double [][] sin = new double[ysize][zsize];
		
		
		double sum = 0;
		for(int i=0;i<xsize;i++) {
			IJ.log("deltaZ1 "+deltaZ[i]);
			for(int ii=0;ii<ysize;ii++) {
				for(int iii=0;iii<zsize;iii++) {
					if(pupilMask[ii][iii]>0 && indexreject != i) {
						test[i][ii][iii] = -(phase[i][ii][iii]-phaseref[ii][iii])/(deltaZ[i]*10);
						testc[i][ii][iii] = Math.cos(test[i][ii][iii]);
						tests[i][ii][iii] = Math.sin(test[i][ii][iii]);

						testcm[ii][iii] += testc[i][ii][iii];
						testsm[ii][iii] += tests[i][ii][iii];
						sum++;
					}
					else {
						test[i][ii][iii] = 0;
						testc[i][ii][iii] = 0;
						tests[i][ii][iii] = 0;
					}
				}
			}
		}
		test = unwrapMedian(test);

		for(int ii=0;ii<ysize;ii++) {
			for(int iii=0;iii<zsize;iii++) {
				// Divides by xsize−1, which is the count of kept slices when exactly one slice in
				// range is rejected: 5 slices with one rejected give a sum of 4 values over 4.
				testcm[ii][iii] /= (double)(xsize-1);
				testsm[ii][iii] /= (double)(xsize-1);
				testm[ii][iii] = Math.atan2(testsm[ii][iii], testcm[ii][iii]);
			}
		}
		
		for(int i=0;i<xsize;i++) {
			test[i] = ft.shift2D(test[i]);
			testc[i] = ft.shift2D(testc[i]);
			tests[i] = ft.shift2D(tests[i]);
		}

		for(int i=0;i<xsize;i++) {
			test[i] = ft.shift2D(test[i]);
			testc[i] = ft.shift2D(testc[i]);
			tests[i] = ft.shift2D(tests[i]);
		}

		
		int maxIter = 500;

		
		
		double[][] parabolaWeighted = new double[ysize][zsize];
		double begin = -0.5;
		double miniposit = begin;
		double minivalue = Double.MAX_VALUE;
		// t=250 gives weight 0.0 and t=499 gives 0.498, so the scan covers roughly [−0.5, 0.5).
		for(int t=0;t<maxIter;t++) {
			paramWeight = begin+t/500.0;
			double Jcos = 0;
			double Jsin = 0;
			double sumpartial1=0; double sumpartial2=0;
			double J = 0;
			for(int ii=0;ii<ysize;ii++){
				for(int iii=0;iii<zsize;iii++) {
					if(magnitude[ii][iii]>0){
						parabolaWeighted[ii][iii] = -kz[ii][iii]*paramWeight;
						double cc = Math.cos(parabolaWeighted[ii][iii]);
						double ss = Math.sin(parabolaWeighted[ii][iii]);
						cos[ii][iii] = cc;
						sin[ii][iii] = ss;
						double pp = kz[ii][iii];
						double partial1cos = 2*cc*(-ss)*(pp) + 2*ss*pp*(testcm[ii][iii]);
						double partial1sin  = 2*(ss*cc)*(pp) - 2*cc*pp*(testsm[ii][iii]);
						double partial2cos = 2*(-ss)*(-ss)*(pp)*(pp) + 2*cc*(-cc)*(pp)*(pp) + 2*cc*(pp)*(pp)*(testcm[ii][iii]);
						double partial2sin = 2*(cc)*(cc)*(pp)*(pp) + 2*ss*(-ss)*(pp)*(pp) - 2*(-ss)*(pp)*(pp)*(testsm[ii][iii]);
						sumpartial2 += partial2sin+partial2cos;
						sumpartial1 += partial1cos+partial1sin;
						
						Jcos += magnitude[ii][iii]*((testcm[ii][iii]-cc)*(testcm[ii][iii]-cc));
						Jsin += magnitude[ii][iii]*((testsm[ii][iii]-ss)*(testsm[ii][iii]-ss));
					}
					else {
						parabolaWeighted[ii][iii] = 0;
					}
				}
			}
			IJ.write("  "+paramWeight+"     "+Jcos+"  "+Jsin+"  "+(Jcos+Jsin));
			if(minivalue>Jcos+Jsin) {
				minivalue=Jcos+Jsin;
				miniposit = paramWeight;
			}
		}

		// Rebuilds the model images at the chosen weight; the method returns only the weight
		// itself.
		for(int ii=0;ii<ysize;ii++){
			for(int iii=0;iii<zsize;iii++) {
				if(magnitude[ii][iii]>0){
					parabolaWeighted[ii][iii] = -kz[ii][iii]*miniposit;
					double cc = Math.cos(parabolaWeighted[ii][iii]);
					double ss = Math.sin(parabolaWeighted[ii][iii]);
					cos[ii][iii] = cc;
					sin[ii][iii] = ss;
				}
				else {
					parabolaWeighted[ii][iii] = 0;
				}
			}
		}
		

		for(int ii=0;ii<ysize;ii++){
			for(int iii=0;iii<zsize;iii++) {
				if(magnitude[ii][iii]>0){
					parabolaWeighted[ii][iii] = -kz[ii][iii]*miniposit;
					double cc = Math.cos(parabolaWeighted[ii][iii]);
					double ss = Math.sin(parabolaWeighted[ii][iii]);
					cos[ii][iii] = cc;
					sin[ii][iii] = ss;
				}
				else {
					parabolaWeighted[ii][iii] = 0;
				}
			}
		}
		
		return miniposit;
	}

	
 
	/**
	 * Wraps each slice's difference over deltaZ into (−π, π] with atan2, unwraps it with
	 * unwrapMedian, rewraps, and unwraps again. It pairs each kept pixel's unwrapped value with
	 * the model −kz·initWeight, repeating the pair pup times. A first-order fit then gives value ≈
	 * b + a·model. Since the model already contains initWeight, the kz coefficient of the data is
	 * a·initWeight: initWeight 2 and a 0.5 mean the data follow −kz·1.
	 */
	public double parabolaFittingNew(double[][][] phase, double[][] phaseref, double[][] magnitude, double[]deltaZ, double initWeight, int indexreject) {
		int  xsize = phase.length;
		int  ysize = phase[0].length;
		int  zsize = phase[0][0].length;
		double paramWeight = initWeight;

		double[][][] test = new double[xsize][ysize][zsize];
		double[][][] testc = new double[xsize][ysize][zsize];
		double[][][] tests = new double[xsize][ysize][zsize];
		double[][] testcm = new double[ysize][zsize];
		double[][] testsm = new double[ysize][zsize];
		double[][] testm = new double[ysize][zsize];
		
		

		//////create matrix pupille mask propotional to the one built for data acquired for fitting
		int[][] pup = new int[ysize][zsize];
		double maxPUP = 0;
		for(int ii=0;ii<ysize;ii++)
		for(int iii=0;iii<zsize;iii++)
			if(pupilMask[ii][iii]>maxPUP)maxPUP=pupilMask[ii][iii];
		for(int ii=0;ii<ysize;ii++)
			for(int iii=0;iii<zsize;iii++) {
				// Integer repetition count in proportion to the pupil weight, truncated: with a
				// maximum of 0.05 and ysize 128, a pixel of 0.05 is repeated 128 times and one of
				// 0.025 is repeated 64 times. The input slices must share the pupil's size and
				// index order.
				pup[ii][iii] = (int)((pupilMask[ii][iii])*(double)ysize/maxPUP);
			}

		double weight =1;
		for(int i=0;i<xsize;i++) {
			IJ.log("deltaZ1 "+deltaZ[i]);
			for(int ii=0;ii<ysize;ii++) {
				for(int iii=0;iii<zsize;iii++) {
					if(pupilMask[ii][iii]>0 && indexreject != i) {
						test[i][ii][iii] = -(phase[i][ii][iii]-phaseref[ii][iii])/(deltaZ[i]*weight);
						testc[i][ii][iii] = Math.cos(test[i][ii][iii]);
						tests[i][ii][iii] = Math.sin(test[i][ii][iii]);
						// atan2 of sin and cos maps any value back into (−π, π], which is the
						// wrapped form that unwrapMedian expects.
						test[i][ii][iii] = Math.atan2(tests[i][ii][iii], testc[i][ii][iii]);
					}
					else {
						test[i][ii][iii] = 0;
						testc[i][ii][iii] = 0;
						tests[i][ii][iii] = 0;
					}
				}
			}
		}
		test = unwrapMedian(test);

		for(int i=0;i<xsize;i++) {
			for(int ii=0;ii<ysize;ii++) {
				for(int iii=0;iii<zsize;iii++) {
					if(pupilMask[ii][iii]>0 && indexreject != i) {
						testc[i][ii][iii] = Math.cos(test[i][ii][iii]);
						tests[i][ii][iii] = Math.sin(test[i][ii][iii]);
						test[i][ii][iii] = Math.atan2(tests[i][ii][iii], testc[i][ii][iii]);
						
						testcm[ii][iii] += testc[i][ii][iii];
						testsm[ii][iii] += tests[i][ii][iii];
					}
					else {
						test[i][ii][iii] = 0;
						testc[i][ii][iii] = 0;
						tests[i][ii][iii] = 0;
					}
				}
			}
		}
		test = unwrapMedian(test);

		for(int ii=0;ii<ysize;ii++) {
			for(int iii=0;iii<zsize;iii++) {
				// The averages use the same xsize−1 divisor as parabolaFittingCosinus.
				testcm[ii][iii] /= (double)(xsize-1);
				testsm[ii][iii] /= (double)(xsize-1);
				testm[ii][iii] = Math.atan2(testsm[ii][iii], testcm[ii][iii]);
			}
		}		
		


		double[][] parabolaWeighted = new double[ysize][zsize];
		double J = 0;
		
		/////////create data points
			int nb=0;
			for(int ii=0;ii<ysize;ii++){
				for(int iii=0;iii<zsize;iii++) {
					if(magnitude[ii][iii]>0){
						parabolaWeighted[ii][iii] = -kz[ii][iii]*paramWeight;
					}
					else {
						parabolaWeighted[ii][iii] = 0;
					}
				}
			}
			
			for(int i=0;i<xsize;i++)
			for(int ii=0;ii<ysize;ii++){
				for(int iii=0;iii<zsize;iii++) {
					if(magnitude[ii][iii]>0 && indexreject != i){
						nb+=pup[ii][iii];
					}
				}
			}
			double[][] v1 = new double[1][nb];
			double[][] v2 = new double[1][nb];
		
			// This local k shadows the field k and serves only as the write position into v1 and
			// v2.
			int k=0;
			for(int i=0;i<xsize;i++)
				for(int ii=0;ii<ysize;ii++){
					for(int iii=0;iii<zsize;iii++) {
					if(magnitude[ii][iii]>0 && indexreject != i){
						for(int t=0;t<pup[ii][iii];t++) {
							v1[0][k] = parabolaWeighted[ii][iii];
							v2[0][k] = test[i][ii][iii];
							k++;
						}
					}
					}
				}
			
			
		PolynomialFit pf = new PolynomialFit(1, v2, v1);
		pf.run();                               
		pf.log();
		// The first coefficient is read as the intercept b and the second as the slope a.
		double b = pf.a[0][0];
		double a = pf.a[0][1];

		IJ.log("a "+a+"   "+b);
		
		for(int ii=0;ii<ysize;ii++){
			for(int iii=0;iii<zsize;iii++)
				if(magnitude[ii][iii]>0){
					double[] v = new double[1];
					v[0] = parabolaWeighted[ii][iii];
					parabolaWeighted[ii][iii] = pf.transform(v)[0];
				}
		}

		ImageShow.imshow(ft.shift2D(parabolaWeighted), "parabolaWeighted");

			ImageShow.imshow(testm, "testm");
		ImageShow.imshow(test, "test");

		return a*weight;
	}

	
	/**
	 * Works on centered copies of each slice. A disk grows from radius 2 in steps of 0.5, and a
	 * second-order surface in (i, ii) is fitted to the pixels inside it. Each pupil pixel in the
	 * next half-pixel ring moves by the 2πp, with p in [−10, 10], that brings it closest to the
	 * surface. As soon as the scan finds a disk pixel outside the pupil, break l1 ends the work on
	 * that slice and the next slice begins. The result is shifted back.
	 */
	double[][][] unwrapWithFitParabola(double[][][] im, double[][] magnitude){
		double[][][] unwrap = new double[im.length][][];
		double[][][] unwrapOUT = new double[im.length][][];
		double[][][] unwrapTMP = new double[im.length][][];
		double[][] pup = ft.shift2D(pupilMask);
		double[][] imtmp = new double[w][h];
		
		for(int t=0;t<im.length;t++) {
			unwrap[t] = ft.shift2D(im[t]);
			unwrapTMP[t] = ft.shift2D(im[t]);
		}
		
		ImageShow.imshow(unwrapTMP, "wrap");
		double ringsizeBegin = 2;
		double stepsize = 0.5;
		double center = w/2;
		boolean[][] mask = new boolean[w][h];
		boolean[][] mask2 = new boolean[w][h];

		for(int t=0;t<im.length;t++) {
			// Pixels corrected in one ring fall inside the next, larger disk, so the next fit uses
			// them.
			l1: for(double step = ringsizeBegin;step<w/2;step+=stepsize) {
				int nb = 0;
					for(int i=0;i<w;i++) 
						for(int ii=0;ii<h;ii++) {					
							if( Math.sqrt((i-center)*(i-center)+(ii-center)*(ii-center)) >= step ) {
								mask[i][ii] = false;
							}
							else {
								mask[i][ii] = true;
								nb++;
								if(pup[i][ii] == 0) {
									IJ.log("break at distance = "+step);
									break l1;
								}
							}
						}
					IJ.log("image "+t+"    "+nb);
					
					///unfold those pixels in the selected mask if belong to the borders of the mask
					///in the mask, data points for fit (easyer)
					
					double vectPositionXY[][] = new double[2][nb];
					double vectValuesToFit[][] = new double[1][nb];
					int k=0;
					for(int i=0;i<w;i++) 
						for(int ii=0;ii<h;ii++) {
							if(mask[i][ii]) {
								vectPositionXY[0][k] = i; vectPositionXY[1][k] = ii;
								vectValuesToFit[0][k] = unwrap[t][i][ii];
								k++;
							}
						}
					
					PolynomialFit pf = new PolynomialFit(2, vectValuesToFit, vectPositionXY);
					pf.run();                               
					pf.log();
					imtmp = new double[w][h];
					////////create fit value for the whole wf image ////////////
					for(int i=0;i<w;i++) 
						for(int ii=0;ii<h;ii++) {
							double test[] = new double[2];
							test[0] = (double)i;
							test[1] = (double)ii;
							double[] res = pf.transform(test);
							imtmp[i][ii] = res[0];
						}
					//////////////unwrap remaining pixels///////////////////
					if(pf.a != null){
						for(int i=0;i<w;i++) 
							for(int ii=0;ii<h;ii++) {
								if( Math.sqrt((i-center)*(i-center)+(ii-center)*(ii-center)) < (step+stepsize)
										&& pup[i][ii] > 0) {
									if(!mask[i][ii]) {
										double test[] = new double[2];
										test[0] = (double)i;
										test[1] = (double)ii;
										double[] res = pf.transform(test);

										//version trouver l'ajout de p* 2pi qui minimise l'écart au fit
										double miniDist = Double.MAX_VALUE;
										int prange = -10;
										int pmini = prange;
										for(int p=prange;p<=-prange;p++) {
											// Picks p by smallest distance, keeping the lowest p
											// on ties. For example, a fit of 7.0 and a value of
											// 0.8 give p=1 (7.083, off by 0.083), while p=0 is off
											// by 6.2.
											if((Math.abs((p*2*Math.PI)+unwrap[t][i][ii]-res[0])) < miniDist) {
												miniDist = (Math.abs((p*2*Math.PI)+unwrap[t][i][ii]-res[0]));
												pmini = p;
											}
										}
										unwrap[t][i][ii] += pmini*2*Math.PI;
									}
								}
							}
					}
			}
		}	
		

	
		ImageShow.imshow(unwrap, "unwrap");
		for(int t=0;t<im.length;t++) {
			unwrapOUT[t] = ft.shift2D(unwrap[t]);
		}
		return unwrapOUT;
	}
	
	
	/**
	 * Same outward ring growth as unwrapWithFitParabola, starting at radius 4. Here each ring
	 * pixel gets its own first-order plane, fitted to the pixels already inside the disk within
	 * its 7×7 patch (sizePatch 3), and is then moved by the nearest 2πp with p in [−10, 10]. When
	 * the fit yields no coefficients, the pixel is left as it is and the neighbour count is
	 * logged.
	 */
	double[][][] unwrapFitParabolaSubWindows(double[][][] im, double[][] magnitude){
		double[][][] unwrap = new double[im.length][][];
		double[][][] unwrapOUT = new double[im.length][][];
		double[][][] unwrapTMP = new double[im.length][][];
		double[][] pup = ft.shift2D(pupilMask);
		double[][] imtmp = new double[w][h];
		
		for(int t=0;t<im.length;t++) {
			unwrap[t] = ft.shift2D(im[t]);
			unwrapTMP[t] = ft.shift2D(im[t]);
		}

		
//////consider the border of the mask		
		ImageShow.imshow(unwrapTMP, "wrap");
		
		double ringsizeBegin = 4;
		double stepsize = 0.5;
		double center = w/2;
		boolean[][] mask = new boolean[w][h];
		boolean[][] mask2 = new boolean[w][h];

		for(int t=0;t<im.length;t++) {

			IJ.log(""+(im.length-t));
			l1: for(double step = ringsizeBegin;step<w/2;step+=stepsize) {
					for(int i=0;i<w;i++) 
						for(int ii=0;ii<h;ii++) {					
							if( Math.sqrt((i-center)*(i-center)+(ii-center)*(ii-center)) >= step ) {
								mask[i][ii] = false;
							}
							else {
								mask[i][ii] = true;
								if(pup[i][ii] == 0) {
									IJ.log("break at distance = "+step);
									break l1;
								}
							}
						}
					
					///unfold those pixels in the selected mask if belong to the borders of the mask
					///in the mask, data points for fit (easyer)
					
					for(int i=0;i<w;i++) 
						for(int ii=0;ii<h;ii++) 
							if( Math.sqrt((i-center)*(i-center)+(ii-center)*(ii-center)) < (step+stepsize)
									&& pup[i][ii] > 0)
								if(!mask[i][ii]) {

									////// consider only a small neighboor, close to be equivalent to a subwindow, could be some 'thumbprint' due to this small neighborood
									int nb=0;
									int sizePatch = 3;
									for(int a=-sizePatch;a<=sizePatch;a++)
										for(int aa=-sizePatch;aa<=sizePatch;aa++) {
											if(a+i>=0 && a+i<w && aa+ii>=0 && aa+ii<h)
												if(mask[i+a][ii+aa]) {
													nb++;
												}
										}
									
									double vectPositionXY[][] = new double[2][nb];
									double vectValuesToFit[][] = new double[1][nb];
									int k=0;
									
									for(int a=-sizePatch;a<=sizePatch;a++)
										for(int aa=-sizePatch;aa<=sizePatch;aa++) {
											if(a+i>=0 && a+i<w && aa+ii>=0 && aa+ii<h)
												if(mask[i+a][ii+aa]) {
													vectPositionXY[0][k] = i+a; vectPositionXY[1][k] = ii+aa;
													vectValuesToFit[0][k] = unwrap[t][i+a][ii+aa];
													k++;
												}
										}
									PolynomialFit pf = new PolynomialFit(1, vectValuesToFit, vectPositionXY);//first order
									pf.run();
									if(pf.a != null){
										double test[] = new double[2];
										test[0] = (double)i;
										test[1] = (double)ii;
										double[] res = pf.transform(test);
													
										//version trouver l'ajout de p* 2pi qui minimise l'écart au fit
										double miniDist = Double.MAX_VALUE;
										int prange = -10;
										int pmini = prange;
										for(int p=prange;p<=-prange;p++) {
											if((Math.abs((p*2*Math.PI)+unwrap[t][i][ii]-res[0])) < miniDist) {
												miniDist = (Math.abs((p*2*Math.PI)+unwrap[t][i][ii]-res[0]));
												pmini = p;
											}
										}
										unwrap[t][i][ii] += pmini*2*Math.PI;
									}
									else
										IJ.log("num neigh : "+nb);
								}
			}
		}	
		
		ImageShow.imshow(unwrap, "unwrap");
		for(int t=0;t<im.length;t++) {
			unwrapOUT[t] = ft.shift2D(unwrap[t]);
		}
		return unwrapOUT;
	}
	
	
/**
 * Centers each slice with shift2D, then grows a disk from radius 0.1 in steps of 0.5. At the first
 * step only the center pixel is inside; at the next, its four neighbours at distance 1 sit in the
 * ring. Each pupil pixel in the ring moves by the 2πp, with p in [−200, 200], closest to the
 * median of the already covered pixels in its 3×3 neighbourhood. The result is shifted back to the
 * input order.
 */
public double[][][] unwrapMedian(double[][][] im){
		double[][][] unwrap = new double[im.length][][];
		double[][][] unwrapOUT = new double[im.length][][];
		double[][][] unwrapTMP = new double[im.length][][];
		double[][] pup = ft.shift2D(pupilMask);
		double[][] imtmp = new double[w][h];
		
		for(int t=0;t<im.length;t++) {
			unwrap[t] = ft.shift2D(im[t]);
			unwrapTMP[t] = ft.shift2D(im[t]);
		}
		
		ImageShow.imshow(unwrapTMP, "wrap");
		double ringsizeBegin = 0.1;
		double stepsize = 0.5;
		double center = w/2;
		boolean[][] mask = new boolean[w][h];
		boolean[][] mask2 = new boolean[w][h];
		for(int t=0;t<im.length;t++) {
					IJ.log(""+(im.length-t));
					for(double step = ringsizeBegin;step<w/2;step+=stepsize) {
						double sompup = 0;
						for(int i=0;i<w;i++) 
							for(int ii=0;ii<h;ii++) {					
								if( Math.sqrt((i-center)*(i-center)+(ii-center)*(ii-center)) >= step ) {
									mask[i][ii] = false;
								}
								else {
									sompup += pup[i][ii];
									mask[i][ii] = true;
								}
							}
						
						// Stops the slice once the disk holds no pupil weight; if the center
						// pixel's weight is 0, this happens at the first step and the slice stays
						// wrapped.
						if(sompup == 0) {
							IJ.log("break at distance = "+step);
							break;
						}
					
					
					
					///unfold those pixels in the selected mask if belong to the borders of the mask
					///using the median of the already unwrapped neighbours
					for(int i=0;i<w;i++) 
						for(int ii=0;ii<h;ii++) 
							if( Math.sqrt((i-center)*(i-center)+(ii-center)*(ii-center)) < (step+stepsize)
									&& pup[i][ii] > 0)
								if(!mask[i][ii]) {


									int nb=0;
									int sizePatch = 1;
									for(int a=-sizePatch;a<=sizePatch;a++)
										for(int aa=-sizePatch;aa<=sizePatch;aa++) {
											if(a+i>=0 && a+i<w && aa+ii>=0 && aa+ii<h)
												if(mask[i+a][ii+aa]) {
													nb++;
												}
										}
									
									int k=0;
									double[] array = new double[nb];
									for(int a=-sizePatch;a<=sizePatch;a++)
										for(int aa=-sizePatch;aa<=sizePatch;aa++) {
											if(a+i>=0 && a+i<w && aa+ii>=0 && aa+ii<h)
												if(mask[i+a][ii+aa]) {
													array[k++] = unwrap[t][i+a][ii+aa];
												}
										}
									// For an even count, the index length/2 takes the upper of the
									// two middle values: [0.1, 0.3, 0.5, 6.0] gives 0.5, and three
									// values [0.1, 0.3, 6.0] give 0.3. A ring pixel with no
									// covered neighbour would leave the array empty and make this
									// read throw.
									Arrays.sort(array);
									double median = array[array.length/2];
									
									double miniDist = Double.MAX_VALUE;
									int prange = -200;
									int pmini = prange;
									for(int p=prange;p<=-prange;p++) {
										if((Math.abs((p*2*Math.PI)+unwrap[t][i][ii]-median)) < miniDist) {
											miniDist = (Math.abs((p*2*Math.PI)+unwrap[t][i][ii]-median));
											pmini = p;
										}
									}
									unwrap[t][i][ii] += pmini*2*Math.PI;		
								}
					}
		}	
		
		ImageShow.imshow(unwrap, "unwrap");
		for(int t=0;t<im.length;t++) {
			unwrapOUT[t] = ft.shift2D(unwrap[t]);
		}
		return unwrapOUT;
	}

	/**
	 * phase[0] holds the wrapped phase and phase[1] the amplitude; pixels with amplitude above
	 * 1e−7 count as valid. Each valid pixel's gradient is the largest absolute step to a valid 3×3
	 * neighbour. Rows [gradient, i, ii, value] are sorted with the largest gradient first. Fifty
	 * times, one of the first ten rows is chosen at random and moved by a multiple of 2π toward
	 * its lowest-gradient neighbour; its gradient is then recomputed and the rows are sorted
	 * again. At least ten valid pixels are needed for those picks.
	 */
	public double[][] unwrap(double[][][] phase){
		double[][] wrap = phase[0]; // phase wrapped from -pi to pi 
		int  w= wrap.length;
		int  h= wrap[0].length;
		
		double modulo=2*Math.PI;
		double[][] pupil = phase[1]; // amplitude
		double[][] unwrap = new double[wrap.length][wrap[0].length]; // unwrapped phase value 
		double[][] grad = new double[wrap.length][wrap[0].length];
		double[][] gradin = new double[wrap.length][wrap[0].length];
		int[][] seg = new int[wrap.length][wrap[0].length];
		double thresholdpupil = 0.0000001; // threshold value to discard a pixel 
		int count=0;
		for(int i=0;i<w;i++)
			for(int ii=0;ii<h;ii++) {
				unwrap[i][ii] = wrap[i][ii];
				if(pupil[i][ii]>thresholdpupil)count++;

			}

		double[][] gradVector = new double[count][4];
		
		int t=0;
		double maxdiff;
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				if(pupil[i][ii]>thresholdpupil){

					maxdiff=0;
					for(int a=-1;a<=1;a++) {
						for(int aa=-1;aa<=1;aa++)
							if(positionExists(i+a, ii+aa, pupil, thresholdpupil))
								maxdiff=Math.max(maxdiff, Math.abs(wrap[i+a][ii+aa]-wrap[i][ii]));
					}
					
					grad[i][ii] = maxdiff;
					gradin[i][ii] = maxdiff;
					// seg marks pixels whose largest neighbour step is below π, i.e. pixels with
					// no apparent wrap.
					if(grad[i][ii]<modulo/2.0)
						seg[i][ii]=1;
					
					gradVector[t][0] = maxdiff; gradVector[t][1] = i; gradVector[t][2] = ii;
					gradVector[t][3] = unwrap[i][ii];
					t++;
				}
				else {
					//if pupil is not valid
					grad[i][ii] = 0;
					seg[i][ii]=0;
					gradin[i][ii] = 0;
				}
			}

		}
		
		ImageShow.imshow(seg, "seg");
		//start segmentation to take biggest zone
		sepConnexCompos(seg);
		
		ImageShow.imshow(gradin, "gradBefore");
		unsort(gradVector);
		for(int i=0;i<50;i++) {
			int posit = (int)(Math.random()*10);
			IJ.log("");IJ.log("");IJ.log("");IJ.log("");
			IJ.log("1f   "+gradVector[posit][0]+"   "+gradVector[posit][1]+"   "+gradVector[posit][2]+"   "+gradVector[posit][3]+"   ");
			double miniGrad = gradVector[posit][0];
			// If no neighbour has a smaller gradient, the offsets stay 0 and the pixel is compared
			// with itself, so its value is unchanged.
			int posXmingrad = 0;
			int posYmingrad = 0;

			for(int a=-1;a<=1;a++) {
				for(int aa=-1;aa<=1;aa++)
					if(positionExists((int)gradVector[posit][1]+a, (int)gradVector[posit][2]+aa, pupil, thresholdpupil))
						if(grad[(int)gradVector[posit][1]+a][(int)gradVector[posit][2]+aa] < miniGrad) {
							posXmingrad = a;
							posYmingrad = aa;
							miniGrad = grad[(int)gradVector[posit][1]+a][(int)gradVector[posit][2]+aa];
						}
			}
			
			double newValue = moveClosest2PIvalue(unwrap[(int)gradVector[posit][1]][(int)gradVector[posit][2]],
					unwrap[(int)gradVector[posit][1]+ posXmingrad][(int)gradVector[posit][2]+ posYmingrad], modulo);
			IJ.log("posmin   "+posXmingrad+"   "+posYmingrad+"   mingrad"+miniGrad+"      old:"+unwrap[(int)gradVector[posit][1]][(int)gradVector[posit][2]]
					+"   to:"+ unwrap[(int)gradVector[posit][1]+ posXmingrad][(int)gradVector[posit][2]+ posYmingrad]+"   res:"+newValue);
			unwrap[(int)gradVector[posit][1]][(int)gradVector[posit][2]] = newValue;
			gradVector[posit][3] = newValue;
			maxdiff=0;
			for(int a=-1;a<=1;a++) {
				for(int aa=-1;aa<=1;aa++)
					if(positionExists((int)gradVector[posit][1]+a, (int)gradVector[posit][2]+aa, pupil, thresholdpupil))
						maxdiff=Math.max(maxdiff, Math.abs(unwrap[(int)gradVector[posit][1]+a][(int)gradVector[posit][2]+aa]-unwrap[(int)gradVector[posit][1]][(int)gradVector[posit][2]]));
					
			}
			grad[(int)gradVector[posit][1]][(int)gradVector[posit][2]] = maxdiff;
			gradVector[posit][0] = maxdiff;
			IJ.log("2f   "+gradVector[posit][0]+"   "+gradVector[posit][1]+"   "+gradVector[posit][2]+"   "+gradVector[posit][3]+"   "+maxdiff );
			unsort(gradVector);
		}

		ImageShow.imshow(grad, "gradAfter");
		ImageShow.imshow(unwrap, "unwrap");
		return unwrap;
	}
	
	

	/**
	 * True for an in-bounds pixel whose mask value is not below the threshold; a NaN mask value
	 * also passes, since the comparison with NaN is false.
	 */
	boolean positionExists(int x, int y, double[][] pupilmask, double threshold) {
		if(x >= 0 && y >= 0 && x < pupilmask.length && y < pupilmask[0].length)
			if(!(pupilmask[x][y] < threshold))
				return true;
		
		return false;
	}
	
	/**
	 * Removes the whole number of periods nearest to value−reference: value 5 and reference 0 give
	 * round(0.796)=1, so the result is 5−2π ≈ −1.283. Math.round rounds a half up, so a gap of
	 * exactly π subtracts one period.
	 */
	double moveClosest2PIvalue(double value, double reference, double modulo) {
		double diff = Math.round((value-reference)/modulo);
		value -= diff*modulo;
		return value;
	}
	
	
	//////////////connected components segmentation
	int[][] sepConnexCompos(int[][] s) {
		int w = s.length;
		int h = s[0].length;
		int[][] r = new int[w][h];

		int id=1;
		List<Posit> posList = new ArrayList<Posit>();
		List<Integer> id2Merge = new ArrayList<Integer>();

		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				r[i][ii] = 0;
				if(s[i][ii]==1) {
					
					// segmentation
					if(i-1>=0 && s[i-1][ii]==1){
						r[i][ii]=r[i-1][ii];
					}
					
					// When both the upper and the left neighbour are labelled, the pixel takes the
					// left label and the two labels are merged so the region keeps a single label.
					if(ii-1>=0 && s[i][ii-1]==1){
						if(r[i][ii]==0){
							r[i][ii]=r[i][ii-1];
						} else {
							r[i][ii]=r[i][ii-1];
							merge(r[i][ii-1], r[i-1][ii],i,ii,r);							
						}
					}

					if(r[i][ii]==0){
						r[i][ii]=id;
						id++;
					}
					
				}
			}
		}
		
		// find the biggest component
		int[] num = new int[id];
		for(int i=0;i<id;i++)
			num[i]=0;
		
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				num[r[i][ii]]+=1;
			}
		}
		int maxPos=1;
		for(int i=2;i<id;i++) {
			if(num[i]>num[maxPos])
				maxPos=i;
		}

		
		IJ.log("maxPos "+maxPos);
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				if(r[i][ii]!=maxPos) {
					r[i][ii]=0;
				}
				else
					r[i][ii]=1;
			}
		}
		
		ImageShow.imshow(r, "massConn");
		
		return r;
	}

	
	
	/**
	 * Plain pair of integer grid coordinates.
	 */
	class Posit{
		 int x,y;
		   Posit(int x, int y){
		    this.x=x;
		    this.y=y;
		   }
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
	}

	/**
	 * Relabels the smaller label as the larger one, but only for pixels up to (positX, positY) in
	 * raster order, since later pixels are not labelled yet. Equal labels need no merge.
	 */
	void merge(int a, int b, int positX, int positY, int[][] r) {
		if(a==b) return;
		int aa = Math.min(a, b);
		int bb = Math.max(a, b);
		a=aa; b=bb;
		int w = r.length;
		int h = r[0].length;
		for(int i=0;i<w;i++) {
			for(int ii=0;ii<h;ii++) {
				if(r[i][ii]==a) {
					r[i][ii] = b;
				}
				if(i==positX && ii==positY)
					return;
			}
		}
	}
	
	
	/**
	 * Sorts rows in descending order of their first element; for example, first elements 1, 3, 2
	 * come out as 3, 2, 1. The sort is stable, so rows with equal keys keep their order.
	 */
	void unsort(int[][] vect) {
		Arrays.sort(vect, new Comparator<int[]>() {  
			@Override
			public int compare(int[]  o1, int[] o2) {
				return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
			}  
		});
	}
	
	/**
	 * Same descending sort for double rows; in unwrap this puts the largest gradients first, which
	 * is where the random picks are taken from.
	 */
	void unsort(double[][] vect) {
		Arrays.sort(vect, new Comparator<double[]>() {  
			@Override
			public int compare(double[]  o1, double[] o2) {
				return Double.valueOf(o2[0]).compareTo(Double.valueOf(o1[0]));
			}  
		});
	}

}
