/*
 * Finds and fits single fluorescent spots in every slice of one image stack, or of two paired
 * stacks, and gathers the fits into a StackParticle. detectParticles hands each slice to a
 * DetectParticle thread, at most six at once, and collects their per-frame results in slice order.
 * Each thread filters its slice with a difference of Gaussians and ranks the local maxima. It
 * grows a region around the brightest unmasked one with preDetection, then fits a model twice with
 * detectOneParticle: first on a blurred copy, then on the raw pixels starting from the blurred
 * fit. Calibrations, registration, sigma and model choice are fields set once by a constructor and
 * only read by the threads, while each thread keeps its own mask and result image.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ParticleLocalization  {

	/**
	 * Width from which the blur sigma of the first fitting pass is derived as FWHM/2.5, so 3 gives
	 * a sigma of 1.2 pixels.
	 */
	double FWHM = 3;
	/**
	 * A region is grown only from a seed whose DoG value exceeds this many times the background
	 * level handed to preDetection.
	 */
	double zscore = 5;
	/**
	 * Caps how many candidates each frame tries; with 1, only the best unmasked local maximum of a
	 * frame is examined.
	 */
	int nbMaxParticle = 1;
	/**
	 * ims is the primary stack; a non-null ims2 switches every frame to the two-channel path and
	 * is read with the same slice index as ims.
	 */
	ImageStack ims;	
	ImageStack ims2 = null;
	/**
	 * Selects the fitting model in detectOneParticle: below 3 an astigmatic Gaussian with free
	 * widths, 3 the model given pfSx/pfSy, 5 the mixture model.
	 */
	int methodAstigmatism;
	/**
	 * Starting value for both widths of the model used when methodAstigmatism is below 3.
	 */
	double initialSigma;
	/**
	 * Passed as a starting parameter to the mixture model (method 5).
	 */
	double deltaX = 1;
	double deltaY = 1;
	/**
	 * Only forwarded to the StackParticle built by detectParticles.
	 */
	double pixelSize;
	
	/**
	 * Optional registration applied to fitted x,y for method 3 and handed to the two-channel
	 * fitter; null leaves coordinates as fitted.
	 */
	PolynomialFit pfRegistration;
	/**
	 * pfSx/pfSy go to the z fitters for the first channel; pfSx2/pfSy2 serve the second channel
	 * and are set only by the two-stack constructor.
	 */
	PolynomialFit pfSx;
	PolynomialFit pfSy;
	PolynomialFit pfSx2;
	PolynomialFit pfSy2;
	

	
	/**
	 * Takes the stack of the image active in ImageJ at construction time; all calibration and
	 * registration fields stay null.
	 */
	public ParticleLocalization(double initialSigma, int methodAstigmatism, double pixelSize) {
		
		this.pixelSize = pixelSize;
		ims = IJ.getImage().getImageStack();
		this.methodAstigmatism = methodAstigmatism;
		this.initialSigma = initialSigma;
		
		
	}
	
	/**
	 * Same stack source as above, with the two calibrations but no registration.
	 */
	public ParticleLocalization(double initialSigma, int methodAstigmatism, PolynomialFit pfSx, PolynomialFit pfSy, double pixelSize) {
		this.pixelSize = pixelSize;
		ims = IJ.getImage().getImageStack();
		this.pfSx = pfSx;
		this.pfSy = pfSy;
		this.initialSigma = initialSigma;
		this.methodAstigmatism = methodAstigmatism;
		
	}
	
	public ParticleLocalization(double initialSigma, int methodAstigmatism, PolynomialFit pfSx, PolynomialFit pfSy, PolynomialFit pfRegistration, double pixelSize) {
		
		this.pixelSize = pixelSize;
		ims = IJ.getImage().getImageStack();
		this.pfSx = pfSx;
		this.pfSy = pfSy;
		this.pfRegistration = pfRegistration;
		this.initialSigma = initialSigma;
		this.methodAstigmatism = methodAstigmatism;
		
		
	}
	
	
	/**
	 * Uses the given stack instead of the active image.
	 */
	public ParticleLocalization(ImageStack ims, double initialSigma, int methodAstigmatism, PolynomialFit pfSx, PolynomialFit pfSy, double pixelSize) {
		this.pixelSize = pixelSize;
		this.ims = ims;
		this.pfSx = pfSx;
		this.pfSy = pfSy;
		this.initialSigma = initialSigma;
		this.methodAstigmatism = methodAstigmatism;
		
	}
	
	public ParticleLocalization(ImageStack ims, double initialSigma, int methodAstigmatism, PolynomialFit pfSx, PolynomialFit pfSy, PolynomialFit pfRegistration, double pixelSize) {
		
		this.pixelSize = pixelSize;
		this.ims = ims;
		this.pfSx = pfSx;
		this.pfSy = pfSy;
		this.pfRegistration = pfRegistration;
		this.initialSigma = initialSigma;
		this.methodAstigmatism = methodAstigmatism;
		
		
	}
	
	/**
	 * Two-channel form: slice i of ims1 and of ims2 are processed together and fitted jointly with
	 * both calibration pairs and the registration.
	 */
	public ParticleLocalization(ImageStack ims1, ImageStack ims2, double initialSigma, int methodAstigmatism, PolynomialFit pfSxA, PolynomialFit pfSyA, PolynomialFit pfSxB, PolynomialFit pfSyB, PolynomialFit pfRegistration, double pixelSize) {
		
		this.pixelSize = pixelSize;
		this.ims = ims1;
		this.ims2 = ims2;
		this.pfSx = pfSxA;
		this.pfSy = pfSyA;
		this.pfSx2 = pfSxB;
		this.pfSy2 = pfSyB;
		this.pfRegistration = pfRegistration;
		this.initialSigma = initialSigma;
		this.methodAstigmatism = methodAstigmatism;
		
		
	}
	
	/**
	 * Returns one FrameParticles per processed slice, added in slice order, because threads are
	 * always joined from the head of the list, oldest first, even when a later one finishes
	 * sooner.
	 */
	public StackParticle detectParticles()
	{
			StackParticle sp = new StackParticle(ims.getWidth(),ims.getHeight(), ims.getSize(), pixelSize, false, methodAstigmatism);
			int threadNumber = 6;
			ArrayList<DetectParticle> dp = new ArrayList<DetectParticle>();
			// ImageStack slices are 1-based, while the frame number given to DetectParticle is
			// i-1.
			for (int i = 1; i <= ims.size();i++)
			{
				
				IJ.log("processing "+i+"th image");
				ImageProcessor ip = ims.getProcessor(i);
				ImageProcessor ip2 = null;
				if (ims2 != null)
				 ip2 = ims2.getProcessor(i);
				// A slice label holding "SlicePosition": followed by a number supplies the
				// position; otherwise getInfoLabelDouble returns -1 and the 1-based slice index is
				// used.
				double slicePosition = getInfoLabelDouble(ims.getSliceLabel(i),"\"SlicePosition\":");
				if (slicePosition == -1.0) slicePosition = i;
				 // wait for the oldest thread once the pool is full
				 if (dp.size() == threadNumber)
				 {
					 try
					 {
						// Blocks until the oldest thread ends, then moves its frame result into
						// the stack result and frees the slot.
						dp.get(0).join(); 
						
						sp.fp.add(dp.get(0).fp);
					
						
						dp.remove(0);
					 }
					 catch (Exception e) { IJ.log("problem join thread "+e);}
				 }
				 // After a successful join the pool has room; the else branch is reached only if
				 // the join block threw before removing the thread, and this slice is then not
				 // processed.
				 if (dp.size() < threadNumber)
				 {
					 DetectParticle ddp = null;
					 // A second processor sends the thread down the two-channel path (run2).
					 if (ip2 == null)
						 ddp = new DetectParticle(ip,i-1,slicePosition);
					 else ddp = new DetectParticle(ip,ip2,i-1,slicePosition);
					 ddp.start();
					dp.add(ddp);
					
				 }
				 else
				 {
					 IJ.log("bizarre !! ");
				 }

			}
			// Drains the threads still running, again oldest first, so the frame order is kept.
			int tailleDP = dp.size();
			for (int y = 0; y < tailleDP;y++)
			 {
				 try
				 {
					dp.get(0).join(); 
					sp.fp.add(dp.get(0).fp);
					dp.remove(0);
				 }
				 catch (Exception e) { IJ.log("problem join thread "+e);}
			 }
			
			return sp;
	}
	
	
	/**
	 * Worker for one frame: it writes only its own fp and the images and mask it creates, and
	 * reads the outer instance's fields.
	 */
	class DetectParticle extends Thread
	{
		ImageProcessor ip = null;
		ImageProcessor ip1 = null;
		ImageProcessor ip2 = null;
		Double slicePosition;
		int numFrame;
		/**
		 * Filled by run and read by detectParticles only after join, which makes the thread's
		 * writes visible to the caller.
		 */
		public FrameParticles fp; 
		
		DetectParticle(ImageProcessor ip, int numFrame, Double slicePosition)
		{
			this.ip =ip; 
			this.slicePosition = slicePosition;
			this.numFrame = numFrame;
			fp = new FrameParticles(numFrame);
		}
		DetectParticle(ImageProcessor ip1,ImageProcessor ip2, int numFrame,Double slicePosition)
		{
			this.ip1 =ip1;
			this.ip2 = ip2;
			this.slicePosition = slicePosition;
			this.numFrame = numFrame;
			fp = new FrameParticles(numFrame);
		}
		/**
		 * ip is set by the single-channel constructor, ip1 by the two-channel one.
		 */
		public void run()
		{

			if (ip!=null) 
				run1();
			else if (ip1 != null)
				run2();
		}

		/**
		 * Single-channel pass: the DoG locates candidates and bounds the patch, the blurred image
		 * gives a first fit, and the raw image gives the final one.
		 */
		public void run1()
		{
		
			// Collects the fitted model footprints of this frame for display at the end.
			ImageProcessor iptest = new FloatProcessor(ip.getWidth(), ip.getHeight());
			// getDoG(ip,15,13) subtracts the sigma-15 blur from the sigma-13 blur, keeping
			// structures of that scale and removing slow background.
			ImageProcessor ipDoG = getDoG(ip,15.0,13.0);
			ImageProcessor ipBlur = getBlur(ip,FWHM/2.5d);
		// Each frame opens a window showing its blurred slice.
		ImagePlus impdog = new ImagePlus("dogblur",ipBlur);
		impdog.show();
			
			// Candidates are pixels strictly above every other pixel of their 7x7 window, then
			// ordered by decreasing value so index n walks from brightest to dimmer.
			int[][] vect = getVectLocalMax(ipDoG);
			unsort(vect);
			// Marks pixels already claimed by a grown region or a fitted footprint;
			// myGetMaxPositions skips candidates lying on them.
			boolean[][] mask = new boolean[ip.getWidth()][ip.getHeight()];
			for (int j = 0; j < ip.getWidth();j++)
				for (int jj = 0; jj <  ip.getHeight();jj++)
					mask[j][jj] = false;
			double stdBack = 0;
			// Iterative background level: the first pass with th=MAX_VALUE takes the RMS of all
			// pixels, later passes only pixels below twice the previous value, until the integer
			// parts match; for DoG values below 1 this stops after two passes, as both truncate to
			// 0.
			for (double thPrev = Double.MAX_VALUE;(int) thPrev != (int) (stdBack = stdBackgroundDoG(ipDoG, thPrev));)
			{
				thPrev = stdBack;
			} 
			// The estimate above is replaced by a fixed level, so seeds must exceed 0.02*zscore =
			// 0.1 in the DoG image.
			stdBack = .02;
			IJ.log("WARNING : stdbackground set to .02");
			IJ.log("stdBackground "+stdBack);
			for (int n = 0; n < vect.length && n < nbMaxParticle; n++)	// remplir mask
			{
				// Returns {value, x, y} of the first unmasked candidate at or after index n.
				int[] maxs = myGetMaxPositions(vect, mask, n);
				
				// Offsets of the grown box relative to the seed, or null when the seed is too weak
				// or the box is too small or too large.
				int[] position = preDetection(ipDoG, stdBack, mask, maxs[1], maxs[2]);
				if (position != null)
				{
					// The patch spans x+position[0] to x+position[1]-1 and likewise in y; e.g.
					// seed (50,40) with offsets {-3,4,-2,5} gives columns 47..53 and rows 38..44,
					// and the seed sits at local (3,2), the start position -position[0],
					// -position[2].
					double[][] mG = extractPatch(ipBlur,maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);					
					// First fit on the blurred patch, starting at the seed with z=0; the returned
					// X, Y include the patch origin.
					Particle[] rG = detectOneParticle(mG,maxs[1], maxs[2], -position[0], -position[2], 0,position[0], position[2], mask, iptest, numFrame, n);
					Particle pG = rG == null ? null : rG[0];
					if (pG != null)
					{
					double[][] m = extractPatch(ip,maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);					
					// Second fit on raw pixels starts from the first fit, brought back to patch
					// coordinates by subtracting the patch origin, and from its z.
					Particle[] r = detectOneParticle(m,maxs[1], maxs[2], pG.X-(maxs[1]+position[0]), pG.Y-(maxs[2]+position[2]), pG.Z,position[0], position[2], mask, iptest, numFrame, n);
					Particle p = r == null ? null : r[0];
					if (p != null)
					{
						// Tags the particle with the position read from the slice label.
						p.slicePosition = slicePosition;
						
						fp.particles.add(p);
					}
					}
				}
			}
			// Shows this frame's footprint image in a new window.
			ImagePlus oo = new ImagePlus("toto "+numFrame,iptest);
			oo.show();

		}
		
		/**
		 * Two-channel pass: the DoGs of both channels are summed, so a spot in either drives
		 * detection, and both patches are fitted jointly, blurred first, then raw.
		 */
		public void run2()
		{
		
			ImageProcessor iptest = new FloatProcessor(ip1.getWidth(), ip1.getHeight());
			// Smaller scales than run1: the sigma-8 blur is subtracted from the sigma-6 blur.
			ImageProcessor ipDoG = getDoG(ip1,8.0,6.0);
			ImageProcessor ipDoG2 = getDoG(ip2,8.0,6.0);
			ImageProcessor ipBlur = getBlur(ip1,FWHM/2.5d);
			ImageProcessor ipBlur2 = getBlur(ip2,FWHM/2.5d);
			// Adds the second channel's DoG into the first pixel by pixel, so both channels share
			// one candidate list, mask and box.
			for (int j = 0; j < ip1.getWidth();j++)
				for (int jj = 0; jj <  ip1.getHeight();jj++)
					ipDoG.putPixelValue(j, jj, ipDoG.getPixelValue(j, jj) + ipDoG2.getPixelValue(j, jj));
			
			int[][] vect = getVectLocalMax(ipDoG);
			unsort(vect);
			boolean[][] mask = new boolean[ip1.getWidth()][ip1.getHeight()];
			for (int j = 0; j < ip1.getWidth();j++)
				for (int jj = 0; jj <  ip1.getHeight();jj++)
					mask[j][jj] = false;
			
			double stdBack = 0;
			// Unlike run1, the iterated background of the summed DoG is kept as the seed
			// threshold.
			for (double thPrev = Double.MAX_VALUE;(int) thPrev != (int) (stdBack = stdBackgroundDoG(ipDoG, thPrev));)
				thPrev = stdBack;
			
			for (int n = 0; n < vect.length && n < nbMaxParticle; n++)	// remplir mask
			{
				int[] maxs = myGetMaxPositions(vect, mask, n);
				int[] position = preDetection(ipDoG, stdBack, mask, maxs[1], maxs[2]);
				if (position != null)
				{
					// The same box is cut from both blurred channels, so the two patches have
					// identical size.
					double[][] mG1 = extractPatch(ipBlur,maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);				
					double[][] mG2 = extractPatch(ipBlur2,maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);

				
					Particle pG = detectOneParticle(mG1,mG2,maxs[1], maxs[2], -position[0], -position[2], 0, position[0], position[2], mask, iptest, numFrame, n);
					if (pG != null)
					{
					double[][] m1 = extractPatch(ip1,maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);

					double[][] m2 = extractPatch(ip2,maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);
					// Refit on raw pixels of both channels from the blurred fit's position and z.
					Particle p = detectOneParticle(m1,m2,maxs[1], maxs[2], pG.X-(maxs[1]+position[0]), pG.Y-(maxs[2]+position[2]), pG.Z,position[0], position[2], mask, iptest, numFrame, n);
					
					if (p != null)
					{
						p.slicePosition = slicePosition;
						
						fp.particles.add(p);
					}
					}
				}
			}
			
		}

	}

	
	/**
	 * Sorts rows in place by element 0, largest first; Integer.compareTo avoids the overflow that
	 * subtracting ints could cause.
	 */
	void unsort(int[][] vect)
	{
		Arrays.sort(vect, new Comparator<int[]>() {
		    @Override
		    public int compare(int[] o1, int[] o2)
		    {
		        return Integer.valueOf(o2[0]).compareTo(o1[0]);
		    }
		});
	}

	/**
	 * Returns blur(stdHigh) minus blur(stdLow) as a new float image; with stdLow larger, as both
	 * callers pass, a compact bright spot gives a positive peak. The input is duplicated, so it is
	 * left unchanged; .02 is the kernel accuracy handed to GaussianBlur.
	 */
	public ImageProcessor getDoG(ImageProcessor ip, double stdLow, double stdHigh)
	{
		ImageProcessor ipGauss = new FloatProcessor(ip.getWidth(),ip.getHeight());
		ImageProcessor spip = ip.duplicate().convertToFloat();
		ImageProcessor lpip = ip.duplicate().convertToFloat();
		GaussianBlur gblur = new GaussianBlur();
		gblur.blurGaussian(spip, stdHigh, stdHigh, .02);
		gblur.blurGaussian(lpip, stdLow, stdLow, .02);
		for (int j = 0; j < ipGauss.getWidth();j++)
			for (int jj = 0; jj <  ipGauss.getHeight();jj++)
			{
				float s = spip.getPixelValue(j,jj) - lpip.getPixelValue(j, jj);
				ipGauss.putPixelValue(j, jj, s);
			}
		return ipGauss;
		
	}
	
	/**
	 * Returns a blurred float copy of ip, leaving ip itself unchanged.
	 */
	public ImageProcessor getBlur(ImageProcessor ip, double std)
	{
		ImageProcessor ipGauss = new FloatProcessor(ip.getWidth(),ip.getHeight());
		ImageProcessor spip = ip.duplicate().convertToFloat();
		GaussianBlur gblur = new GaussianBlur();
		gblur.blurGaussian(spip, std, std, .02);
		for (int j = 0; j < ipGauss.getWidth();j++)
			for (int jj = 0; jj <  ipGauss.getHeight();jj++)
			{
				float s = spip.getPixelValue(j,jj);
				ipGauss.putPixelValue(j, jj, s);
			}
		return ipGauss;
		
	}


	/**
	 * Fits one spot in patch m and returns a one-element array, or null when the centre is NaN or,
	 * for method 3, z or the error is out of range. x,y is the seed and debutX,debutY the patch
	 * offset from it, so image coordinates are x+debutX plus the fitted local position. As a side
	 * effect it rewrites mask over the patch with the model footprint and raises result to the
	 * model values there.
	 */
	public Particle[] detectOneParticle(double[][] m, int x, int y, double truex, double truey, double truez, int debutX, int debutY, boolean[][] mask, ImageProcessor result, int frame, int id)
	{
		double maxim = getMax(m);
		double minim = getMin(m);
		double somIntensity = 0;

		// Background is the mean of pixels in the lowest quarter of the patch range; e.g. min 10
		// and max 110 average the pixels below 35.
		double meanBackground = 0;
		double count = 0;
		for (int i = 0; i < m.length;i++)
			for (int ii = 0; ii < m[0].length; ii++)
				if (m[i][ii]-minim < (maxim - minim)*.25)
				{
					meanBackground += m[i][ii];
					count++;
				}
		// A flat patch (max equal to min) selects no pixel, so count is 0 and the background
		// becomes NaN.
		meanBackground /= count;
		// Starting intensity sums, minus background, the pixels more than halfway from background
		// to peak; e.g. background 20 and peak 110 keep pixels above 65.
		for (int i = 0; i < m.length;i++)
			for (int ii = 0; ii < m[0].length; ii++)
				if (m[i][ii] - meanBackground > (maxim-meanBackground)*.5)
					somIntensity += m[i][ii]-meanBackground;

		Particle[] p = null;
		double[][] mu = null;
		if (methodAstigmatism < 3)
		{
			p = new Particle[1];
			ModelGaussAstig mgab = new ModelGaussAstig(m, methodAstigmatism);
			mgab.initParampeters(somIntensity, truex, truey, initialSigma, initialSigma, meanBackground);
			mgab.run();
			PolynomialFit pf = null;
		// A fit whose centre ends as NaN yields no particle.
		if (Double.isNaN(mgab.getX())) return null;
		if (Double.isNaN(mgab.getY())) return null;
			if (pf == null)
				p[0] = new Particle(id, frame, (double)x+(double)debutX+mgab.getX(), (double)y+(double)debutY+mgab.getY(),mgab.getSx(),mgab.getSy(),mgab.getI(),mgab.getBG());
			else
			{
				double[] v = new double[pf.dimensionFit];
				v[0] = (double)x+(double)debutX+mgab.getX(); v[1] =(double)y+(double)debutY+mgab.getY();
				v  = pf.transform(v) ;
				p[0] = new Particle(id, frame, v[0], v[1],mgab.getSx(),mgab.getSy(),mgab.getI(),mgab.getBG());
				
			}
			mu = mgab.getMu();
		}
		else if (methodAstigmatism == 3)
		{p = new Particle[1];
			// The z model receives the calibrations and starts from the supplied z (0 in the first
			// pass).
			ModelGaussAstigPolyZ mgab = new ModelGaussAstigPolyZ(m, pfSx, pfSy);
			mgab.initParampeters(somIntensity, truex, truey, truez, meanBackground);
			mgab.run();
			PolynomialFit pf = pfRegistration;

			if (Double.isNaN(mgab.getX())) return null;
			if (Double.isNaN(mgab.getY())) return null;
			if (Double.isNaN(mgab.getZ())) return null;
			// Only z within [-1, 1] and a standard error of at most 250, as computed by the
			// fitter, are kept.
			if (mgab.getZ() > 1) return null;
			if (mgab.getZ() < -1) return null;
			if (mgab.computeStdError() > 250) return null;


			// Without registration the position is seed plus patch offset plus fitted local
			// position; with it, that pair goes through pfRegistration.transform in a vector sized
			// by its dimensionFit.
			if (pf == null)
				p[0] = new Particle(id, frame, (double)x+(double)debutX+mgab.getX(), (double)y+(double)debutY+mgab.getY(), mgab.getZ(),mgab.getI(),mgab.getBG());
			else
			{
				double[] v = new double[pf.dimensionFit];
				v[0] = (double)x+(double)debutX+mgab.getX(); v[1] =(double)y+(double)debutY+mgab.getY();
				v  = pf.transform(v) ;
				p[0] = new Particle(id, frame, v[0], v[1],mgab.getZ(),mgab.getI(),mgab.getBG());
				
			}
			mu = mgab.getMu();
		}
		else if (methodAstigmatism == 5)
		{p = new Particle[1];
			ModelGaussAstigMixture2 mgam = new ModelGaussAstigMixture2(m, methodAstigmatism);
			// The mixture starts from the values 1.5 and deltaX besides intensity, position and
			// background.
			mgam.initParampeters(somIntensity, truex, truey, 1.5d, deltaX, meanBackground);
			mgam.run();
			PolynomialFit pf = null;

		if (Double.isNaN(mgam.getX())) return null;
		if (Double.isNaN(mgam.getY())) return null;
			// no particle is stored for this method
			if (pf != null)
			{
				double[] v = new double[pf.dimensionFit];
				v[0] = (double)x+(double)debutX+mgam.getX(); v[1] =(double)y+(double)debutY+mgam.getY();
				v  = pf.transform(v) ;
			}
			mu = mgam.getMu();
		}
		
		// Footprint: pixels whose model value lies more than e^-2 (about 0.135) of the model range
		// above its minimum are set in mask and all others of the patch are cleared; e.g. a range
		// 0..200 marks values above about 27.
		double maxi = getMax(mu);
		double mini = getMin(mu);
		for (int i = 0, j = x+debutX; i < mu.length;i++,j++)
			for (int ii = 0, jj = y+debutY; ii < mu[0].length; ii++,jj++)
				if (mu[i][ii] - mini > Math.exp(-2)*(maxi-mini))
					mask[j][jj] = true;
				else
					mask[j][jj]  = false;
		// result keeps, per pixel, the largest model value from any fit of this frame.
		for (int i = 0, j = x+debutX; i < mu.length;i++,j++)
			for (int ii = 0, jj = y+debutY; ii < mu[0].length; ii++,jj++)
				if (mu[i][ii] - mini > Math.exp(-2)*(maxi-mini))
					result.putPixelValue(j, jj,Math.max(result.getPixelValue(j, jj),mu[i][ii]));
		
	
		return p;
	}
	
	/**
	 * Two-channel fit: background and starting intensity are estimated per channel as in the
	 * single-channel method, then one DualModelGaussAstigPolyZ fit uses both patches, the
	 * registration and both calibration pairs. Returns the particle, or null under the same NaN, z
	 * and error rules.
	 */
	public Particle detectOneParticle(double[][] m1, double[][] m2, int x, int y, double truex, double truey, double truez, int debutX, int debutY, boolean[][] mask, ImageProcessor result, int frame, int id)
	{
		double maxim = getMax(m1);
		double minim = getMin(m1);
		double somIntensity1 = 0;

		double meanBackground1 = 0;
		double count = 0;
		for (int i = 0; i < m1.length;i++)
			for (int ii = 0; ii < m1[0].length; ii++)
				if (m1[i][ii]-minim < (maxim - minim)*.25)
				{
					meanBackground1 += m1[i][ii];
					count++;
				}
		meanBackground1 /= count;
		for (int i = 0; i < m1.length;i++)
			for (int ii = 0; ii < m1[0].length; ii++)
				if (m1[i][ii] - meanBackground1 > (maxim-meanBackground1)*.5)
					somIntensity1 += m1[i][ii]-meanBackground1;
		
		// maxim, minim and count are reused for the second channel.
		maxim = getMax(m2);
		minim = getMin(m2);
		double somIntensity2 = 0;

		double meanBackground2 = 0;
		count = 0;
		for (int i = 0; i < m2.length;i++)
			for (int ii = 0; ii < m2[0].length; ii++)
				if (m2[i][ii]-minim < (maxim - minim)*.25)
				{
					meanBackground2 += m2[i][ii];
					count++;
				}
		meanBackground2 /= count;
		for (int i = 0; i < m2.length;i++)
			for (int ii = 0; ii < m2[0].length; ii++)
				if (m2[i][ii] - meanBackground2 > (maxim-meanBackground2)*.5)
					somIntensity2 += m2[i][ii]-meanBackground2;
		
			// The fitter receives the patch's image origin, x+debutX and y+debutY, along with the
			// registration.
			DualModelGaussAstigPolyZ mga = new DualModelGaussAstigPolyZ(m1, m2 , pfRegistration, x+debutX,y+debutY,pfSx, pfSy, pfSx2, pfSy2);
			mga.initParampeters(somIntensity1, somIntensity2,truex, truey, truez,meanBackground1, meanBackground2);
			mga.run();
		if (Double.isNaN(mga.getX())) return null;
		if (Double.isNaN(mga.getY())) return null;
		if (Double.isNaN(mga.getZ())) return null;
		if (mga.getZ() > 1) return null;
		if (mga.getZ() < -1) return null;
		if (mga.computeStdError() > 250) return null;
		// The stored position is the seed plus offset plus fitted local position, and intensity
		// and background come from the fitter's thetaIa and thetaBGa.
		Particle p = new Particle(id, frame, (double)x+(double)debutX+mga.getX(), (double)y+(double)debutY+mga.getY(), mga.getZ(),mga.thetaIa,mga.thetaBGa);
		double[][] mu1 = mga.mgaA.getMu();
		double[][] mu2 = mga.mgaB.getMu();
		double maxi1 = getMax(mu1);
		double mini1 = getMin(mu1);
		double maxi2 = getMax(mu2);
		double mini2 = getMin(mu2);

		// A pixel belongs to the footprint when either channel's model passes the e^-2 level; mu2
		// is read with mu1's bounds, so both models share the patch size.
		for (int i = 0, j = x+debutX; i < mu1.length;i++,j++)
			for (int ii = 0, jj = y+debutY; ii < mu1[0].length; ii++,jj++)
				if (mu1[i][ii] - mini1 > Math.exp(-2)*(maxi1-mini1) || mu2[i][ii]-mini2 > Math.exp(-2)*(maxi2-mini2))
					mask[j][jj] = true;
				else
					mask[j][jj]  = false;
		for (int i = 0, j = x+debutX; i < mu1.length;i++,j++)
			for (int ii = 0, jj = y+debutY; ii < mu1[0].length; ii++,jj++)
				if (mu1[i][ii] - mini1 > Math.exp(-2)*(maxi1-mini1) || mu2[i][ii]-mini2 > Math.exp(-2)*(maxi2-mini2))
					result.putPixelValue(j, jj,Math.max(result.getPixelValue(j, jj),Math.max(mu1[i][ii],mu2[i][ii])));
				
		
	
		return p;
	}
	
	
	/**
	 * Returns the root mean square about zero of pixels whose magnitude is below 2*th; when fewer
	 * than 30% of pixels qualify it returns th unchanged, which also ends the caller's iteration.
	 */
	double stdBackgroundDoG(ImageProcessor ip, double th)
	{
		double count = 0;
		double std1 = 0;
		for (int i = 0; i < ip.getWidth();i++)
			for (int ii = 0; ii < ip.getHeight(); ii++)
				
				if (Math.abs(ip.getPixelValue(i, ii)) < 2*th)
				{
					std1 += ip.getPixelValue(i, ii)*ip.getPixelValue(i, ii);
					count++;
					
					
				}
		
		// With no qualifying pixel count is 0 and std1 becomes NaN, but the 30% test then returns
		// th.
		std1 /= count;
		std1 = Math.sqrt(std1);
		if (count < .3*ip.getWidth()*ip.getHeight())
		{
			return th;
		}
		return std1;
	
	}
	
	
	/**
	 * Grows a rectangle outward from seed (x,y) in the DoG image, marking its pixels in mask, and
	 * returns its bounds as offsets from the seed: {first x, end x exclusive, first y, end y
	 * exclusive}. Returns null when the seed is not above stdBackground*zscore or the box reaches
	 * fewer than 2 or more than 100 pixels from the seed on any side.
	 */
	int[]  preDetection(ImageProcessor ip,double stdBackground, boolean[][] mask, int x, int y)
	{
		// Each step value is the next column or row to try on its side; the box grown so far spans
		// stepXm+1..stepXp-1 by stepYm+1..stepYp-1.
		int stepXm = -1;
		int stepXp = 1;
		int stepYm = -1;
		int stepYp = 1;

		// A side stops for good once it meets a masked pixel or one brighter than its inner
		// neighbours.
		boolean stopPlusY = false;
		boolean stopPlusX = false;
		boolean stopMinusY = false;
		boolean stopMinusX = false;
		boolean ok = true;
		if (ip.getPixelValue(x, y) > stdBackground*zscore)
		{
			mask[x][y] = true;
		// Each round tries one new row or column on every open side, then the four corners.
		while (ok)
		{
			 boolean okminusY = false ;
			if (!stopMinusY)
			{
			// A new pixel joins only if it does not exceed the brightest masked pixel among its
			// three inner neighbours, so values must not rise outward; maxiNeighbor starts at 0,
			// so a value of 0 or less joins even with no masked neighbour.
			for (int i = stepXm+1; i <= stepXp-1;i++)
			{
				// Pixels outside the image are skipped without stopping the side.
				if (x+i >= 0 && y+stepYm >= 0 && x+i < ip.getWidth() && y+stepYm < ip.getHeight())
				{
				if (mask[x+i][y+stepYm]) {stopMinusY = true;}
				else
				{
					double maxiNeighbor = (double) 0;
					for (int j = -1; j < 2; j++)
						if (x+i+j >= 0 && y+stepYm+1 >= 0 && x+i+j < ip.getWidth() && y+stepYm+1 < ip.getHeight() && mask[x+i+j][y+stepYm+1])
							if (ip.getPixelValue(x+i+j, y+stepYm+1) > maxiNeighbor)
								maxiNeighbor = ip.getPixelValue(x+i+j, y+stepYm+1);
					if (ip.getPixelValue(x+i, y+stepYm) <= maxiNeighbor )
					{okminusY = true; mask[x+i][y+stepYm] = true;}
					else stopMinusY = true;
				}
				}
			}}
			 boolean okplusY = false ;
			if (!stopPlusY)
			{
			for (int i = stepXm+1; i <= stepXp-1;i++)
			{
				if (x+i >= 0 && y+stepYp >= 0 && x+i < ip.getWidth() && y+stepYp < ip.getHeight())
				{
				if (mask[x+i][y+stepYp]) {stopPlusY = true;}
				{
					double maxiNeighbor = (double) 0;
					for (int j = -1; j < 2; j++)
						if (x+i+j >= 0 && y+stepYp-1 >= 0 && x+i+j < ip.getWidth() && y+stepYp-1 < ip.getHeight() && mask[x+i+j][y+stepYp-1])
							if (ip.getPixelValue(x+i+j, y+stepYp-1) > maxiNeighbor)
								maxiNeighbor = ip.getPixelValue(x+i+j, y+stepYp-1);
					if (ip.getPixelValue(x+i, y+stepYp) <= maxiNeighbor )
					{okplusY = true;mask[x+i][y+stepYp] = true;}
					else stopPlusY = true;
					
				}}
			}}
			 boolean okminusX = false ;
			if (!stopMinusX)
			{
			for (int i = stepYm+1; i <= stepYp-1;i++)
			{
				if (x+stepXm >= 0 && y+i >= 0 && x+stepXm < ip.getWidth() && y+i < ip.getHeight())
				{
				double maxiNeighbor = (double) 0;
				if (mask[x+stepXm][y+i]) {stopMinusX = true;}
				{
					for (int j = -1; j < 2; j++)
						if (x+stepXm+1 >= 0 && y+i+j >= 0 && x+stepXm+1 < ip.getWidth() && y+i+j < ip.getHeight() && mask[x+stepXm+1][y+i+j])
							if (ip.getPixelValue(x+stepXm+1, y+i+j) > maxiNeighbor)
								maxiNeighbor = ip.getPixelValue(x+stepXm+1, y+i+j);
					if (ip.getPixelValue(x+stepXm, y+i) <= maxiNeighbor )
					{okminusX = true; mask[x+stepXm][y+i] = true;}
					else stopMinusX = true;
					
				}}
			}}
			 boolean okplusX = false ;
			if (!stopPlusX)
			{
			for (int i = stepYm+1; i <= stepYp-1;i++)
			{
				if (x+stepXp >= 0 && y+i >= 0 && x+stepXp < ip.getWidth() && y+i < ip.getHeight())
				{
				double maxiNeighbor = (double) 0;
				if (mask[x+stepXp][y+i]) {stopPlusX = true;}
				{for (int j = -1; j < 2; j++)
						if (x+stepXp-1 >= 0 && y+i+j >= 0 && x+stepXp-1 < ip.getWidth() && y+i+j < ip.getHeight() && mask[x+stepXp-1][y+i+j])
							if (ip.getPixelValue(x+stepXp-1, y+i+j) > maxiNeighbor)
								maxiNeighbor = ip.getPixelValue(x+stepXp-1, y+i+j);
					if (ip.getPixelValue(x+stepXp, y+i) <= maxiNeighbor )
					{okplusX = true;mask[x+stepXp][y+i] = true;}
					else stopPlusX = true;
				}
				}}
			}
			// coins
			
			if (!stopMinusX && !stopMinusY && y+stepYm >= 0 && x+stepXm>=0 &&  !mask[x+stepXm][y+stepYm])
			{
				// A corner needs both adjacent sides open and is compared with its three inner
				// neighbours; failing the test stops both sides.
				double maxiNeighbor = (double)0;
				if (mask[x+stepXm+1][y+stepYm] && ip.getPixelValue(x+stepXm+1,y+stepYm)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXm+1,y+stepYm);
				if (mask[x+stepXm+1][y+stepYm+1] && ip.getPixelValue(x+stepXm+1,y+stepYm+1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXm+1,y+stepYm+1);
				if (mask[x+stepXm][y+stepYm+1] && ip.getPixelValue(x+stepXm,y+stepYm+1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXm,y+stepYm+1);
				if (ip.getPixelValue(x+stepXm, y+stepYm) <= maxiNeighbor )
				{okminusX = true;okminusY = true; mask[x+stepXm][y+stepYm] = true;}
				else {stopMinusX = true; stopMinusY = true;}
			}
			
			if (!stopMinusX && !stopPlusY && x+stepXm >= 0 && y+stepYp < ip.getHeight() && !mask[x+stepXm][y+stepYp])
			{
				double maxiNeighbor = (double)0;
				if (mask[x+stepXm+1][y+stepYp] && ip.getPixelValue(x+stepXm+1,y+stepYp)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXm+1,y+stepYp);
				if (mask[x+stepXm+1][y+stepYp-1] && ip.getPixelValue(x+stepXm+1,y+stepYp-1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXm+1,y+stepYp-1);
				if (mask[x+stepXm][y+stepYp-1] && ip.getPixelValue(x+stepXm,y+stepYp-1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXm,y+stepYp-1);
				if (ip.getPixelValue(x+stepXm, y+stepYp) <= maxiNeighbor )
				{okminusX = true;okplusY = true; mask[x+stepXm][y+stepYp] = true;}
				else {stopMinusX = true; stopPlusY = true;}
			}
			
			if (!stopPlusX && !stopMinusY && y+stepYm >= 0 && x+stepXp < ip.getWidth() && !mask[x+stepXp][y+stepYm])
			{
				double maxiNeighbor = (double)0;
				if (mask[x+stepXp-1][y+stepYm] && ip.getPixelValue(x+stepXp-1,y+stepYm)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXp-1,y+stepYm);
				if (mask[x+stepXp-1][y+stepYm+1] && ip.getPixelValue(x+stepXp-1,y+stepYm+1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXp-1,y+stepYm+1);
				if (mask[x+stepXp][y+stepYm+1] && ip.getPixelValue(x+stepXp,y+stepYm+1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXp,y+stepYm+1);
				if (ip.getPixelValue(x+stepXp, y+stepYm) <= maxiNeighbor )
				{okplusX = true;okminusY = true; mask[x+stepXp][y+stepYm] = true;}
				else {stopPlusX = true; stopMinusY = true;}
			}
			
			if (!stopPlusX && !stopPlusY && x+stepXp < ip.getWidth() && y+stepYp < ip.getHeight() && !mask[x+stepXp][y+stepYp])
			{
				double maxiNeighbor = (double)0;
				if (mask[x+stepXp-1][y+stepYp] && ip.getPixelValue(x+stepXp-1,y+stepYp)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXp-1,y+stepYp);
				if (mask[x+stepXp-1][y+stepYp-1] && ip.getPixelValue(x+stepXp-1,y+stepYp-1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXp-1,y+stepYp-1);
				if (mask[x+stepXp][y+stepYp-1] && ip.getPixelValue(x+stepXp,y+stepYp-1)>maxiNeighbor) maxiNeighbor = ip.getPixelValue(x+stepXp,y+stepYp-1);
				if (ip.getPixelValue(x+stepXp, y+stepYp) <= maxiNeighbor )
				{okplusX = true;okplusY = true; mask[x+stepXp][y+stepYp] = true;}
				else {stopPlusX = true; stopPlusY = true;}
			}
			// A side advances only if a pixel joined on it and it was not stopped this round.
			if (okminusY && !stopMinusY)
			stepYm--;
			if (okminusX && !stopMinusX)
			stepXm--;
			if (okplusY && !stopPlusY)
			stepYp++;
			if (okplusX && !stopPlusX)
			stepXp++;

			// Growth ends when no side gained a pixel or all four sides are stopped.
			if (!okminusY && !okplusY && !okminusX && !okplusX)
			ok = false;
			if (stopMinusY && stopMinusX && stopPlusY && stopPlusX)
				ok=false;
		}
			// Converts steps to box offsets; e.g. stepXm=-4 and stepXp=3 give columns x-3 to x+2,
			// which passes both size tests.
			int debutX = stepXm+1;
			int finX = stepXp;
			int debutY = stepYm+1;
			int finY= stepYp;
			
			if (-debutX < 2 || finX < 3 ||  -debutY < 2 || finY < 3) return null;
			if (-debutX > 100 || finX > 101 ||  -debutY > 100 || finY > 101) return null;
	
		int[] res = new int[4];
		res[0] = debutX;
		res[1] = finX;
		res[2] = debutY;
		res[3] = finY;
		return res;
		}
		else return null;
	
		
	
	}
	
	/**
	 * Flattens every pixel into {value, x, y} rows, column by column, at index x*height+y.
	 */
	int[][] getVect(ImageProcessor ip)
	{
		int[][] vect = new int[ip.getWidth()*ip.getHeight()][3];
		int W = ip.getWidth();
		int H = ip.getHeight();
		for (int i = 0; i < W; i++)
		{
			for (int j = 0; j < ip.getHeight(); j++)
			{
				vect[i*H+j][0] = ip.get(i, j);
				vect[i*H+j][1] =i;
				vect[i*H+j][2] =j;
			}
		}
		
		return vect;
	}

	/**
	 * Lists, as {value from ip.get, x, y}, pixels strictly above every other pixel of the 7x7
	 * window around them (decalFilter 3), skipping a one-pixel border; a tie with any neighbour
	 * disqualifies the pixel.
	 */
	int[][] getVectLocalMax(ImageProcessor ip)
	{
		int decalFilter = 3;
		ArrayList<int[]> al = new ArrayList<int[]>();
		int ny = 0;
		int W = ip.getWidth();
		for (int i = 1; i < W-1; i++)
		{
			for (int j = 1; j < ip.getHeight()-1; j++)
			{
				boolean ok = true;
				
				l1:
				for (int a = -decalFilter; a <= decalFilter; a++)
					for (int aa = -decalFilter; aa <= decalFilter; aa++)
						if (a != 0 || aa != 0)
							if (ip.getPixelValue(i, j) <= ip.getPixelValue(i+a, j+aa))
							{ok = false; 
							break l1;}
				
				if (ok)
				{
					int[] candidate= new int[3];
					candidate[0] = ip.get(i, j);candidate[1] =i;candidate[2] =j;
					al.add(candidate);
				}
				else ny++;
				
			}
			
		}
		int[][] vect = new int[al.size()][3];
		for (int i = 0; i < al.size(); i++)
		{
			vect[i] = al.get(i);
		}
		
		return vect;
	}


	/**
	 * Mirror of getVectLocalMax for strict 7x7 minima.
	 */
	int[][] getVectLocalMin(ImageProcessor ip)
	{
		int decalFilter = 3;
		ArrayList<int[]> al = new ArrayList<int[]>();
		int ny = 0;
		int W = ip.getWidth();
		for (int i = 1; i < W-1; i++)
		{
			for (int j = 1; j < ip.getHeight()-1; j++)
			{
				boolean ok = true;
				
				l1:
				for (int a = -decalFilter; a <= decalFilter; a++)
					for (int aa = -decalFilter; aa <= decalFilter; aa++)
						if (a != 0 || aa != 0)
							if (ip.getPixelValue(i, j) >= ip.getPixelValue(i+a, j+aa))
							{ok = false; 
							break l1;}
				
				if (ok)
				{
					int[] candidate= new int[3];
					candidate[0] = ip.get(i, j);candidate[1] =i;candidate[2] =j;
					al.add(candidate);
				}
				else ny++;
				
			}
			
		}
		int[][] vect = new int[al.size()][3];
		for (int i = 0; i < al.size(); i++)
		{
			vect[i] = al.get(i);
		}
		
		return vect;
	}
	
	/**
	 * Copies columns debutX..finX-1 and rows debutY..finY-1 into a [column][row] array, so the
	 * first index is x.
	 */
	double[][] extractPatch(ImageProcessor ip,int debutX, int finX, int debutY, int finY)
	{
		double[][] x = new double[finX-debutX][finY-debutY];
		for (int i = debutX, ii=0; i < finX;i++,ii++)
			for (int j = debutY,jj=0; j < finY;j++,jj++)
				x[ii][jj] = ip.getPixelValue(i, j);
		return x;
	}
	
	/**
	 * Writes x back over the same box only when its dimensions match; otherwise does nothing.
	 */
	void setPatch(ImageProcessor ip,int debutX, int finX, int debutY, int finY, double[][] x)
	{
		if (x.length == finX-debutX && x[0].length == finY-debutY)
		for (int i = debutX, ii=0; i < finX;i++,ii++)
			for (int j = debutY,jj=0; j < finY;j++,jj++)
				ip.putPixelValue(i, j, x[ii][jj]);
	}
	
	
	/**
	 * Mean and population standard deviation of pixel values in 7x7 windows around the last 50
	 * entries of v (the dimmest when v is sorted brightest first); out-of-image pixels are skipped
	 * and pixels shared by overlapping windows count more than once.
	 */
	double[] meanBackground(ImageProcessor ip, int[][] v)
	{
		double mean = 0;
		int nbBack = 50;
		double count = 0;
		for (int i = v.length-1, k=0; k < nbBack&& i >= 0;i--,k++)
			for (int a = -3; a <=3; a++)
				for (int aa = -3; aa <=3; aa++)
					if (v[i][1]+a >= 0 && v[i][2]+aa >= 0 &&v[i][1]+a < ip.getWidth() && v[i][2]+aa < ip.getHeight())
						{
							mean += (double) ip.getPixelValue(v[i][1]+a, v[i][2]+aa);
							count++;
						}
		double std = 0;
		mean /= count;
		for (int i = v.length-1, k=0; k < nbBack&& i >= 0;i--,k++)
			for (int a = -3; a <=3; a++)
				for (int aa = -3; aa <=3; aa++)
					if (v[i][1]+a >= 0 && v[i][2]+aa >= 0 &&v[i][1]+a < ip.getWidth() && v[i][2]+aa < ip.getHeight())
						{
						std += (ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean)*(ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean);

						}
		std /= count;
		std = Math.sqrt(std);
		double r[] = new double[2];
		r[0] = mean;
		r[1] = std;
		return r;
	}
	
	/**
	 * Scans every row to the length of row 0, so x must be non-empty and rectangular.
	 */
	double getMax(double[][] x)
	{
		double m = x[0][0];
		for (int i = 0; i < x.length;i++)
			for (int ii = 0; ii < x[0].length; ii++)
				if (x[i][ii] > m)
					m = x[i][ii];
		return m;
	}
	
	double getMin(double[][] x)
	{
		double m = x[0][0];
		for (int i = 0; i < x.length;i++)
			for (int ii = 0; ii < x[0].length; ii++)
				if (x[i][ii] < m)
					m = x[i][ii];
		return m;
	}
	
	/**
	 * Scans v from index fromN and returns {value, x, y} of the first entry not in mask; if all
	 * are masked it returns {0,0,0}, which points at pixel (0,0).
	 */
	public int[] myGetMaxPositions(int[][] v, boolean[][] mask, int fromN)
	{
		int[] results = new int[3];
		results[0] = 0; results[1] = 0;results[2] = 0; 
		for (int i = fromN; i < v.length; i++)
			if (!mask[v[i][1]][v[i][2]])
			{
				results[0] = v[i][0];results[1] = v[i][1];results[2] = v[i][2]; 
				break;
			}
		
		return results;
	}
	
	/**
	 * Same, but the entry must be free in both masks.
	 */
	public int[] myGetMaxPositions(int[][] v, boolean[][] mask1, boolean[][] mask2, int fromN)
	{
		int[] results = new int[3];
		results[0] = 0; results[1] = 0;results[2] = 0; 
		for (int i = fromN; i < v.length; i++)
			if (!mask1[v[i][1]][v[i][2]] && !mask2[v[i][1]][v[i][2]])
			{
				results[0] = v[i][0];results[1] = v[i][1];results[2] = v[i][2]; 
				break;
			}
		
		return results;
	}

	/**
	 * Reads the first run of digits after label on its line. If no newline follows the label it
	 * returns -1; otherwise a missing label, no digits or digits running to the line end throw,
	 * since nothing is caught.
	 */
	int getInfoLabelInt(String info, String label)
	{ 
		int idlabel = info.indexOf(label);
		int idendofline = info.indexOf("\n",idlabel);
		if (idendofline == -1) return -1;
		String line = info.substring(idlabel,idendofline);
		line = line.replaceFirst(label+"", "");
		// ce qui reste: un nombre !
		
		int debutEntier = -1;
		int finEntier = -1;
		for (int i = 0; i <  line.length();i++)
		{
			if (isInteger(line.substring(i,i+1)) && debutEntier == -1)
				debutEntier = i ;
			else if (!isInteger(line.substring(i,i+1)) && finEntier == -1 && debutEntier != -1)
				finEntier = i;
			
		}
		return Integer.parseInt(line.substring(debutEntier,finEntier));
	}
	
	/**
	 * For the single characters passed here, true only for digits, as Integer.parseInt rejects a
	 * lone sign.
	 */
	public boolean isInteger(String input)
	   {
	      	try
	      	{
	         	Integer.parseInt(input);
	         	return true;
	      	}
	      	catch(Exception e) 
	      	{
	         	return false;
	      	}
	   }
	
	/**
	 * Takes the rest of label's line and parses the span from the first character isDouble accepts
	 * to the first it rejects; any failure, including a missing label or a number reaching the
	 * line end, gives -1. E.g. " 2.5," yields the span " 2.5", which parseDouble trims to 2.5.
	 */
	double getInfoLabelDouble(String info, String label)
	{ 
		try
		{
		int idlabel = info.indexOf(label);
		int idendofline = info.indexOf("\n",idlabel);
		if (idendofline == -1) return -1;
		String line = info.substring(idlabel,idendofline);
		line = line.replaceFirst(label+"", "");
		// ce qui reste: un nombre !
		
		int debutEntier = -1;
		int finEntier = -1;
		for (int i = 0; i <  line.length();i++)
		{
			if (isDouble(line.substring(i,i+1)) && debutEntier == -1)
				debutEntier = i ;
			else if (!isDouble(line.substring(i,i+1)) && finEntier == -1 && debutEntier != -1)
				finEntier = i;
			
		}
		return Double.parseDouble(line.substring(debutEntier,finEntier));
		}
		catch (Exception e)
		{
			return -1d;
		}
	}
	
	/**
	 * The "0" prefix makes a lone digit or "." parse, so both count as part of a number;
	 * whitespace and Java type suffixes such as d or f also parse, while a sign or an exponent
	 * letter does not.
	 */
	public boolean isDouble(String input)
	   {
	      	try
	      	{
	         	Double.parseDouble("0"+input);
	        return true;
	      	}
	      	catch(Exception e) 
	      	{
	         	return false;
	      	}
	   }

}
