/*
 * Finds bright spots in each slice of an ImageJ stack, fits a model to each spot and gathers the
 * fitted positions into a StackParticle. Each slice is band-pass filtered as the difference of a
 * small and a large Gaussian blur, with negatives clipped to zero. Strict 7x7 local maxima of that
 * filtered image become candidates, tried strongest first. The weakest maxima give a background
 * mean and standard deviation that set the detection threshold. Each candidate grows a box outward
 * while its border still holds pixels above the threshold; a box within the size limits is cut out
 * and fitted. Pixels the fitted model covers are then masked so later candidates skip them.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Within this class the fields are assigned only in the constructors; masks, thresholds and
 * patches are rebuilt as locals for every slice.
 */
public class ParticleDetection {

	/**
	 * Upper bound on candidate-loop iterations per slice in both detectParticles methods;
	 * detectParticlesFromSeeds is not limited by it.
	 */
	int nbMaxParticle = 300;
	/**
	 * The threshold is mean + zscore * std of the background; for example, mean 100 and std 10
	 * give 130, and a pixel must be strictly above it.
	 */
	double zscore = 3.0;
	/**
	 * When non-null, detectOneParticle maps the fitted (x,y) through pf.transform; the dual path
	 * passes pf into the dual model instead.
	 */
	PolynomialFit pf=null;
	/**
	 * Only forwarded to each StackParticle built here.
	 */
	double sizePix;
	/**
	 * Read only when methodAstigmatism is 4; if null, the models keep their own settings.
	 */
	ModelGaussAstigSpecialZParamLearning parameters = null;



	/**
	 * Leaves pf and parameters null and sizePix at 0.
	 */
	public ParticleDetection(){

	}

	public ParticleDetection(ModelGaussAstigSpecialZParamLearning parameters, double sizePix){
		this.parameters = parameters;
		this.sizePix = sizePix;
	}

	public ParticleDetection(ModelGaussAstigSpecialZParamLearning parameters, PolynomialFit pf, double sizePix){
		this.pf = pf;
		this.parameters = parameters;
		this.sizePix = sizePix;
	}

	 /**
	  * Dual-image detection: candidates come from imp1's filtered image only, but a particle is
	  * kept only if the seed pixel clears the threshold in both images. Both images are then
	  * fitted together over one shared box.
	  */
	 public StackParticle detectParticles(ImagePlus imp1, ImagePlus imp2, int methodAstigmatism){
		StackParticle sp = new StackParticle(imp1.getWidth(),imp1.getHeight(), imp1.getNSlices(), sizePix, false, methodAstigmatism);
		// Only logs a mismatch; the loop still runs over imp1's slice count.
		if (imp1.getNSlices() != imp2.getNSlices()){
			IJ.log("error : number of slices is different in imp1 and imp2");
		}
		for (int i=1; i<=imp1.getNSlices(); i++){
			imp1.setSlice(i);
			imp2.setSlice(i);
			FrameParticles fp = new FrameParticles(i-1);
			// If the label is null, lacks the key, or cannot be parsed, getInfoLabelDouble returns
			// -1, and the 1-based slice index is used instead.
			Double slicePosition = getInfoLabelDouble(imp1.getImageStack().getSliceLabel(i),"\"SlicePosition\":");
			if (slicePosition == -1.0){slicePosition=(double)i;}

			// Detection for image 1
			double fwhmW = 1.0;
			// Here fwhmW is 1.0, so the sigmas are 0.5 and 2.0. Clipping the difference at zero
			// keeps the values that are sorted and compared non-negative.
			GaussianBlur gblur = new GaussianBlur();
			ImageProcessor ip1 = imp1.getProcessor();
			ImageProcessor iptest1 = new FloatProcessor(ip1.getWidth(), ip1.getHeight());
			ImageProcessor ipGauss1 = new FloatProcessor(ip1.getWidth(), ip1.getHeight());
			ImageProcessor spip1 = ip1.duplicate();
			ImageProcessor lpip1 = ip1.duplicate();
			gblur.blurGaussian(spip1, fwhmW*0.5, fwhmW*0.5, 0.02);
			gblur.blurGaussian(lpip1, fwhmW*2.0, fwhmW*2.0, 0.02);
			for (int j=0; j<ipGauss1.getWidth(); j++){
				for (int jj=0; jj<ipGauss1.getHeight(); jj++){
					float s = (spip1.getPixelValue(j, jj)-lpip1.getPixelValue(j, jj));
					if (s>0){
						ipGauss1.putPixelValue(j, jj, s);
					}
					else{
						ipGauss1.putPixelValue(j, jj, 0.0);
					}

				}
			}
			int[][] vect1 = getVectLocalMax(ipGauss1);
			// sorting
			Arrays.sort(vect1, new Comparator<int[]>() {
				public int compare(final int[] o1, final int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
				}
			});
			// local maxima used for the background estimation
			int[][] vectMin1 = getVectLocalMax(ipGauss1);
			// sorting
			Arrays.sort(vectMin1, new Comparator<int[]>() {
				public int compare(final int[] o1, final int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
				}
			});

			// Statistics come from the raw image around the weakest maxima, not from the filtered
			// image.
			double[] meanBackground1 = meanBackground(ip1, vectMin1);
			ipGauss1 = null;

			// Detection for image 2
			ImageProcessor ip2 = imp2.getProcessor();
			// Both accumulators and both masks take ip1's dimensions, so imp2 is expected to match
			// imp1 in size.
			ImageProcessor iptest2 = new FloatProcessor(ip1.getWidth(), ip1.getHeight());
			ImageProcessor ipGauss2 = new FloatProcessor(ip2.getWidth(), ip2.getHeight());
			ImageProcessor spip2 = ip2.duplicate();
			ImageProcessor lpip2 = ip2.duplicate();
			gblur.blurGaussian(spip2, 0.5, 0.5, 0.02);
			gblur.blurGaussian(lpip2, fwhmW*2.0, fwhmW*2.0, 0.02);
			for (int j=0; j<ipGauss2.getWidth(); j++){
				for (int jj=0; jj<ipGauss2.getHeight(); jj++){
					float s = (spip2.getPixelValue(j, jj)-lpip2.getPixelValue(j, jj));
					if (s>0){
						ipGauss2.putPixelValue(j, jj, s);
					}
					else{
						ipGauss2.putPixelValue(j, jj, 0.0);
					}

				}
			}
			int[][] vect2 = getVectLocalMax(ipGauss2);
			// sorting
			Arrays.sort(vect2, new Comparator<int[]>() {
				public int compare(final int[] o1, final int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
				}
			});
			// local maxima used for the background estimation
			int[][] vectMin2 = getVectLocalMax(ipGauss2);
			// sorting
			Arrays.sort(vectMin2, new Comparator<int[]>() {
				public int compare(final int[] o1, final int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
				}
			});

			double[] meanBackground2 = meanBackground(ip2, vectMin2);
			ipGauss2 = null;



			// initialize boolean array for the detection to prevent detecting the same particle twice
			boolean[][] mask1= new boolean[ip1.getWidth()][ip1.getHeight()];
			for (int j=0; j<ip1.getWidth(); j++){
				for (int jj=0; jj<ip1.getHeight(); jj++){
					mask1[j][jj]=false;
				}
			}
			boolean[][] mask2= new boolean[ip1.getWidth()][ip1.getHeight()];
			for (int j=0; j<ip1.getWidth(); j++){
				for (int jj=0; jj<ip1.getHeight(); jj++){
					mask2[j][jj]=false;
				}
			}

			for (int n=0; n<vect1.length && n<nbMaxParticle; n++){
				// Returns the first candidate at index n or later that neither mask covers. If
				// there is none, it returns (0,0), which then fails the seed test unless that
				// pixel is bright.
				int[] maxs = myGetMaxPositions(vect1,mask1,mask2, n);
				Particle p  = detectOneParticleFromDualObjectif(ip1,meanBackground1,ip2,meanBackground2,mask1,mask2 ,maxs[1],maxs[2] , iptest1, iptest2, i-1, n, methodAstigmatism);
				if (p!=null){
					p.slicePosition = slicePosition;
					fp.particles.add(p);
				}
			}

			sp.fp.add(fp);
			// Two windows per slice show the per-pixel maximum of every fitted model image.
			ImagePlus oo = new ImagePlus("AA",iptest1);
			oo.show();
			ImagePlus ooo = new ImagePlus("BB",iptest2);
			ooo.show();
		}

		return sp;
	}

	/**
	 * Single-image version of the same pipeline. The large blur here uses sigma fwhmW*2.0, which
	 * is about 4.71 because fwhmW is about 2.3548.
	 */
	public StackParticle detectParticles(ImagePlus imp, int methodAstigmatism){
		StackParticle sp = new StackParticle(imp.getWidth(),imp.getHeight(), imp.getNSlices(), sizePix, false, methodAstigmatism);
		for (int i=1; i<=imp.getNSlices(); i++){
			imp.setSlice(i);
			FrameParticles fp = new FrameParticles(i-1);
			ImageProcessor ip = imp.getProcessor();
			Double slicePosition = getInfoLabelDouble(imp.getImageStack().getSliceLabel(i),"\"SlicePosition\":");
			if (slicePosition == -1.0){slicePosition=(double)i;}
			ImageProcessor iptest = new FloatProcessor(ip.getWidth(), ip.getHeight());


			// Spot detection
			ImageProcessor ipGauss = new FloatProcessor(ip.getWidth(), ip.getHeight());
			ImageProcessor spip = ip.duplicate(); // small psf
			ImageProcessor lpip = ip.duplicate(); // large psf
			double fwhmW = 2.0*Math.sqrt(2.0*Math.log(2));
			GaussianBlur gblur = new GaussianBlur();
			gblur.blurGaussian(spip, 0.5, 0.5, 0.02);
			gblur.blurGaussian(lpip, fwhmW*2.0, fwhmW*2.0, 0.02);
			for (int j=0; j<ipGauss.getWidth(); j++){
				for (int jj=0; jj<ipGauss.getHeight(); jj++){
					float s = (spip.getPixelValue(j, jj)-lpip.getPixelValue(j, jj));
					if (s>0){
						ipGauss.putPixelValue(j, jj, s);
					}
					else{
						ipGauss.putPixelValue(j, jj, 0.0);
					}

				}
			}
			int[][] vect = getVectLocalMax(ipGauss);
			// sorting
			Arrays.sort(vect, new Comparator<int[]>() {
				public int compare(final int[] o1, final int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
				}
			});
			// local maxima used for the background estimation
			int[][] vectMin = getVectLocalMax(ipGauss);
			// sorting
			Arrays.sort(vectMin, new Comparator<int[]>() {
				public int compare(final int[] o1, final int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
				}
			});

			// initialize boolean array for the detection to prevent detecting the same particle twice
			boolean[][] mask = new boolean[ip.getWidth()][ip.getHeight()];
			for (int j=0; j<ipGauss.getWidth(); j++){
				for (int jj=0; jj<ipGauss.getHeight(); jj++){
					mask[j][jj]=false;
				}
			}
			ipGauss = null;

			double[] meanBackground = meanBackground(ip, vectMin);

			// The loop runs at most min(vect.length, nbMaxParticle) times; each pass picks the
			// next unmasked maximum at or after n.
			for (int n=0; n<vect.length && n<nbMaxParticle; n++){
				int[] maxs = myGetMaxPositions(vect,mask, n);
				Particle p  = detectOneParticle(ip,meanBackground,mask ,maxs[1],maxs[2] , iptest, i-1, n, methodAstigmatism);
				if (p!=null){
					p.slicePosition = slicePosition;
					fp.particles.add(p);
				}
			}

			sp.fp.add(fp);
			// Shows the accumulated model images of this slice in a new window.
			ImagePlus oo = new ImagePlus("toto",iptest);
			oo.show();
		}

		return sp;
	}



	/**
	 * Fits at given positions instead of detected maxima. Background statistics still come from
	 * the filtered image's weakest maxima. Particles from this path keep their default
	 * slicePosition.
	 */
	public StackParticle detectParticlesFromSeeds(ImagePlus imp, FloatPolygon poly, int methodAstigmatism){
		StackParticle sp = new StackParticle(imp.getWidth(),imp.getHeight(), imp.getNSlices(), sizePix, false, methodAstigmatism);
		for (int i=1; i<=imp.getNSlices(); i++){
			imp.setSlice(i);
			FrameParticles fp = new FrameParticles(i-1);
			ImageProcessor ip = imp.getProcessor();
			ImageProcessor iptest = new FloatProcessor(ip.getWidth(), ip.getHeight());

			ImageProcessor ipGauss = new FloatProcessor(ip.getWidth(), ip.getHeight());
			ImageProcessor spip = ip.duplicate(); // small psf
			ImageProcessor lpip = ip.duplicate(); // large psf
			double fwhmW = 2.0*Math.sqrt(2.0*Math.log(2));
			GaussianBlur gblur = new GaussianBlur();
			gblur.blurGaussian(spip, 0.5, 0.5, 0.02);
			gblur.blurGaussian(lpip, fwhmW*2.0, fwhmW*2.0, 0.02);
			for (int j=0; j<ipGauss.getWidth(); j++){
				for (int jj=0; jj<ipGauss.getHeight(); jj++){
					float s = (spip.getPixelValue(j, jj)-lpip.getPixelValue(j, jj));
					if (s>0){
						ipGauss.putPixelValue(j, jj, s);
					}
					else{
						ipGauss.putPixelValue(j, jj, 0.0);
					}

				}
			}
			int[][] vectMin = getVectLocalMax(ipGauss);
			// sorting
			Arrays.sort(vectMin, new Comparator<int[]>() {
				public int compare(final int[] o1, final int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
				}
			});
			// initialize boolean array for the detection to prevent detecting the same particle twice
			boolean[][] mask = new boolean[ip.getWidth()][ip.getHeight()];
			for (int j=0; j<ipGauss.getWidth(); j++){
				for (int jj=0; jj<ipGauss.getHeight(); jj++){
					mask[j][jj]=false;
				}
			}
			ipGauss = null;

			double[] meanBackground = meanBackground(ip, vectMin);
			// Seed coordinates are truncated to int, and every polygon point is tried.
			// detectOneParticle writes the mask but does not read it, so two seeds on the same
			// spot are each fitted.
			for (int n=0; n<poly.npoints; n++){
				Particle p  = detectOneParticle(ip,meanBackground,mask ,(int)poly.xpoints[n]  ,(int)poly.ypoints[n] , iptest, i-1, n, methodAstigmatism);
				if (p!=null){
					fp.particles.add(p);
				}

			}

			sp.fp.add(fp);

		}

		return sp;
	}


	/**
	 * Returns null unless the seed pixel is above threshold and the grown box has 2 to 25 pixels
	 * of margin on each side of the seed. Otherwise it fits the patch, masks the pixels the model
	 * covers and paints the model into result.
	 */
	public Particle detectOneParticle(ImageProcessor ip, double[] meanBackground, boolean[][] mask , int x, int y, ImageProcessor result, int frame, int id, int methodAstigmatism ){
		int stepXm=-1; // mX stands for minus X
		int stepXp=1;
		int stepYm=-1;
		int stepYp=1;
		double somIntensity=0;
		boolean ok = true;
		if ( ip.getPixelValue(x, y) > meanBackground[0]+zscore*meanBackground[1]){
			// The seed is masked even if the box is later rejected, so it will not be picked as a
			// candidate again.
			mask[x][y]=true;
			// Each pass checks the row or column just outside the current box on all four sides
			// and pushes out every side that has at least one pixel above threshold. The loop ends
			// when no side moves.
			while(ok){
				boolean okminusY=false;
				for (int i=stepXm; i<=stepXp;i++){
					// Pixels outside the image never count, so growth stops at the edges and the
					// final box stays inside the image.
					if (x+i>=0 && y+stepYm>=0 && x+i<ip.getWidth() && y+stepYm<ip.getHeight()){
						if ( ip.getPixelValue(x+i, y+stepYm) > meanBackground[0]+zscore*meanBackground[1]){
							okminusY=true;
						}
					}
				}
				boolean okplusY=false;
				for (int i=stepXm; i<=stepXp;i++){
					if (x+i>=0 && y+stepYp>=0 && x+i<ip.getWidth() && y+stepYp<ip.getHeight()){
						if ( ip.getPixelValue(x+i, y+stepYp) > meanBackground[0]+zscore*meanBackground[1]){
							okplusY=true;
						}
					}
				}
				boolean okminusX=false;
				for (int i=stepYm; i<=stepYp;i++){
					if (x+stepXm>=0 && y+i>=0 && x+stepXm<ip.getWidth() && y+i<ip.getHeight()){
						if ( ip.getPixelValue(x+stepXm, y+i) > meanBackground[0]+zscore*meanBackground[1]){
							okminusX=true;
						}
					}
				}
				boolean okplusX=false;
				for (int i=stepYm; i<=stepYp;i++){
					if (x+stepXp>=0 && y+i>=0 && x+stepXp<ip.getWidth() && y+i<ip.getHeight()){
						if ( ip.getPixelValue(x+stepXp, y+i) > meanBackground[0]+zscore*meanBackground[1]){
							okplusX=true;
						}
					}
				}
				if (okminusY){stepYm--;}
				if (okminusX){stepXm--;}
				if (okplusY){stepYp++;}
				if (okplusX){stepXp++;}
				if (!okminusY && !okplusY && !okminusX && !okplusX){ok=false;}
			}

			// Each step ends on the first empty line, so the box keeps only lines that had signal.
			// For example, stepXm=-3 and stepXp=3 give debutX=-2 and finX=3, which is columns x-2
			// to x+2 because finX is exclusive.
			int debutX = stepXm+1;
			int finX = stepXp;
			int debutY = stepYm+1;
			int finY = stepYp;

			// At least 2 pixels and at most 25 pixels on each side of the seed, so the patch is 5
			// to 51 pixels wide and tall.
			if (-debutX>=2 && finX>=3 && -debutY>=2 && finY>=3){
				if (-debutX<=25 && finX<=26 && -debutY<=25 && finY<=26){
					double[][] m = extractPatch(ip,x+debutX,x+finX, y+debutY, y+finY  );
					double ma = getMax(m);
					// Sums the 5x5 block centred on the seed, which sits at patch index (-debutX,
					// -debutY). The size check guarantees this block lies inside the patch.
					for (int i=0, j=x+debutX; i<m.length; i++,j++){
						for (int ii=0, jj=y+debutY; ii<m[0].length; ii++,jj++){
							if (i>=-debutX-2 && i<=-debutX+2 && ii>=-debutY-2 && ii<=-debutY+2){
								somIntensity+=m[i][ii];
							}
						}
					}

					Particle p=null;
					double[][] mu = null;
					if (methodAstigmatism==4){
						ModelGaussAstigSpecialZ mga = new ModelGaussAstigSpecialZ(m);
						if (this.parameters != null){
							mga.setParameters(parameters.S0x,parameters.S0y, parameters.d,parameters.Ax,parameters.Bx,parameters.Ay,parameters.By, parameters.gamma);
						}
						// The starting position is the seed in patch coordinates, with z at 0 and
						// background at the measured mean.
						mga.initParampeters(somIntensity,(-debutX), (-debutY), 0,meanBackground[0]);
						mga.run();
						if (pf==null){
							// Adding the patch origin turns the fitted patch coordinates back into
							// image coordinates.
							p  = new  Particle(id,frame,(x+debutX)+mga.getX(), (y+debutY)+mga.getY(), mga.getZ());
						}
						else{
							double[] v = new double[pf.dimensionFit];
							v[0]=(x+debutX)+mga.getX();
							v[1]=(y+debutY)+mga.getY();
							v=pf.transform(v);
							p  = new  Particle(id,frame,v[0], v[1], mga.getZ());
						}
						mu = mga.getMu();

					}
					else{
						ModelGaussAstig mgab = new ModelGaussAstig(m, methodAstigmatism);
						// Both starting widths are 2.5 pixels.
						mgab.initParampeters(somIntensity,(-debutX), (-debutY), 2.5,2.5,meanBackground[0]);
						mgab.run();
						if (pf==null){
							p  = new  Particle(id,frame,(x+debutX)+mgab.getX(), (y+debutY)+mgab.getY(),mgab.getSx(),mgab.getSy(), mgab.getI() , mgab.getBG());
						}
						else{
							double[] v = new double[pf.dimensionFit];
							v[0]=(x+debutX)+mgab.getX();
							v[1]=(y+debutY)+mgab.getY();
							v=pf.transform(v);
							p  = new  Particle(id,frame,v[0], v[1], mgab.getSx(),mgab.getSy(), mgab.getI() , mgab.getBG());
						}
						mu = mgab.getMu();
					}


					// Masks only the pixels where the model exceeds 10% of its peak; for example,
					// a peak of 200 masks values above 20. getMax never returns below 0.
					double maxi = getMax(mu);
					for (int i=0, j=x+debutX; i<mu.length; i++,j++){
						for (int ii=0, jj=y+debutY; ii<mu[0].length; ii++,jj++){
							if (mu[i][ii]>0.1*maxi){
								mask[j][jj]=true;
							}
						}
					}
					// The per-pixel maximum keeps overlapping models from erasing one another in
					// the display image.
					for (int i=0, j=x+debutX; i<mu.length; i++,j++){
						for (int ii=0, jj=y+debutY; ii<mu[0].length; ii++,jj++){
							result.putPixelValue(j, jj, Math.max(result.getPixelValue(j, jj), mu[i][ii]));
						}
					}

					return p;
				}
				else{return null;}
			}
			else{return null;}


		}
		else{return null;}
	}


	/**
	 * Both seed tests must pass. Each image grows its own box against its own threshold, and the
	 * union of the two boxes is cut from both images and fitted jointly.
	 */
	public Particle detectOneParticleFromDualObjectif(ImageProcessor ip1, double[] meanBackground1,ImageProcessor ip2, double[] meanBackground2, boolean[][] mask1, boolean[][] mask2, int x, int y, ImageProcessor result1, ImageProcessor result2,  int frame, int id, int methodAstigmatism ){
		int stepXm1=-1; // mX stands for minus X
		int stepXp1=1;
		int stepYm1=-1;
		int stepYp1=1;
		double somIntensity1=0;
		double somIntensity2=0;
		boolean ok = true;

		if ( ip1.getPixelValue(x, y) > meanBackground1[0]+zscore*meanBackground1[1]){
			// mask1 is set even if ip2 then fails its test, so this seed is not retried.
			mask1[x][y]=true;
			if ( ip2.getPixelValue(x, y) > meanBackground2[0]+zscore*meanBackground2[1]){
				mask2[x][y]=true;
				while(ok){
					boolean okminusY=false;
					for (int i=stepXm1; i<=stepXp1;i++){
						if (x+i>=0 && y+stepYm1>=0 && x+i<ip1.getWidth() && y+stepYm1<ip1.getHeight()){
							if ( ip1.getPixelValue(x+i, y+stepYm1) > meanBackground1[0]+zscore*meanBackground1[1]){
								okminusY=true;
							}
						}
					}
					boolean okplusY=false;
					for (int i=stepXm1; i<=stepXp1;i++){
						if (x+i>=0 && y+stepYp1>=0 && x+i<ip1.getWidth() && y+stepYp1<ip1.getHeight()){
							if ( ip1.getPixelValue(x+i, y+stepYp1) > meanBackground1[0]+zscore*meanBackground1[1]){
								okplusY=true;
							}
						}
					}
					boolean okminusX=false;
					for (int i=stepYm1; i<=stepYp1;i++){
						if (x+stepXm1>=0 && y+i>=0 && x+stepXm1<ip1.getWidth() && y+i<ip1.getHeight()){
							if ( ip1.getPixelValue(x+stepXm1, y+i) > meanBackground1[0]+zscore*meanBackground1[1]){
								okminusX=true;
							}
						}
					}
					boolean okplusX=false;
					for (int i=stepYm1; i<=stepYp1;i++){
						if (x+stepXp1>=0 && y+i>=0 && x+stepXp1<ip1.getWidth() && y+i<ip1.getHeight()){
							if ( ip1.getPixelValue(x+stepXp1, y+i) > meanBackground1[0]+zscore*meanBackground1[1]){
								okplusX=true;
							}
						}
					}
					if (okminusY){stepYm1--;}
					if (okminusX){stepXm1--;}
					if (okplusY){stepYp1++;}
					if (okplusX){stepXp1++;}
					if (!okminusY && !okplusY && !okminusX && !okplusX){ok=false;}
				}
				// repeat the same step for image 2
				int stepXm2=-1; // mX stands for minus X
				int stepXp2=1;
				int stepYm2=-1;
				int stepYp2=1;
				// Must be reset to true, because the first growth loop left it false.
				ok = true;
				while(ok){
					boolean okminusY=false;
					for (int i=stepXm2; i<=stepXp2;i++){
						if (x+i>=0 && y+stepYm2>=0 && x+i<ip2.getWidth() && y+stepYm2<ip2.getHeight()){
							if ( ip2.getPixelValue(x+i, y+stepYm2) > meanBackground2[0]+zscore*meanBackground2[1]){
								okminusY=true;
							}
						}
					}
					boolean okplusY=false;
					for (int i=stepXm2; i<=stepXp2;i++){
						if (x+i>=0 && y+stepYp2>=0 && x+i<ip2.getWidth() && y+stepYp2<ip2.getHeight()){
							if ( ip2.getPixelValue(x+i, y+stepYp2) > meanBackground2[0]+zscore*meanBackground2[1]){
								okplusY=true;
							}
						}
					}
					boolean okminusX=false;
					for (int i=stepYm2; i<=stepYp2;i++){
						if (x+stepXm2>=0 && y+i>=0 && x+stepXm2<ip2.getWidth() && y+i<ip2.getHeight()){
							if ( ip2.getPixelValue(x+stepXm2, y+i) > meanBackground2[0]+zscore*meanBackground2[1]){
								okminusX=true;
							}
						}
					}
					boolean okplusX=false;
					for (int i=stepYm2; i<=stepYp2;i++){
						if (x+stepXp2>=0 && y+i>=0 && x+stepXp2<ip2.getWidth() && y+i<ip2.getHeight()){
							if ( ip2.getPixelValue(x+stepXp2, y+i) > meanBackground2[0]+zscore*meanBackground2[1]){
								okplusX=true;
							}
						}
					}
					if (okminusY){stepYm2--;}
					if (okminusX){stepXm2--;}
					if (okplusY){stepYp2++;}
					if (okplusX){stepXp2++;}
					if (!okminusY && !okplusY && !okminusX && !okplusX){ok=false;}
				}
				// we take the max of all direction (asymetric selection)
				int debutX=Math.min(stepXm1+1, stepXm2+1);
				int finX=Math.max(stepXp1, stepXp2);
				int debutY=Math.min(stepYm1+1, stepYm2+1);
				int finY=Math.max(stepYp1, stepYp2);


				// Requires 3 to 50 pixels on each side of the seed, so the shared patch is 7 to
				// 101 pixels wide and tall.
				if (-debutX>=3 && finX>=4 && -debutY>=3 && finY>=4){
					if (-debutX<=50 && finX<=51 && -debutY<=50 && finY<=51){
						// section to extract a sub zone of the entire image.
						double[][] m1 = extractPatch(ip1,x+debutX,x+finX, y+debutY, y+finY  );
						double ma1 = getMax(m1);
						for (int i=0, j=x+debutX; i<m1.length; i++,j++){
							for (int ii=0, jj=y+debutY; ii<m1[0].length; ii++,jj++){
								if (i>=-debutX-2 && i<=-debutX+2 && ii>=-debutY-2 && ii<=-debutY+2){
									somIntensity1+=m1[i][ii];
								}
							}
						}
						// Uses the same box as m1, so the two patches line up pixel for pixel.
						double[][] m2 = extractPatch(ip2,x+debutX,x+finX, y+debutY, y+finY  );
						double ma2 = getMax(m2);
						for (int i=0, j=x+debutX; i<m2.length; i++,j++){
							for (int ii=0, jj=y+debutY; ii<m2[0].length; ii++,jj++){
								if (i>=-debutX-2 && i<=-debutX+2 && ii>=-debutY-2 && ii<=-debutY+2){
									somIntensity2+=m2[i][ii];
								}
							}
						}

						// Section to launch the particle localisation
						Particle p=null;
						double[][] mu1 = null;
						double[][] mu2 = null;
						if (methodAstigmatism==4){
							// Receives pf and the patch origin; unlike the single-image path, the
							// Particle position here is not passed through pf.transform.
							DualModelGaussAstigSpecialZ mga = new DualModelGaussAstigSpecialZ(m1,m2, pf, x+debutX,y+debutY);
							if (this.parameters != null){
								mga.setParametersA(parameters.S0x,parameters.S0y, parameters.d,parameters.Ax,parameters.Bx,parameters.Ay,parameters.By, parameters.gamma);
								// The second model gets the same calibration with gamma negated.
								mga.setParametersB(parameters.S0x,parameters.S0y, parameters.d,parameters.Ax,parameters.Bx,parameters.Ay,parameters.By, -parameters.gamma);
							}
							mga.initParampeters(somIntensity1, somIntensity2 ,(-debutX), (-debutY), 0,meanBackground1[0], meanBackground2[0]);
							mga.run();
							p  = new  Particle(id,frame,(x+debutX)+mga.getX(), (y+debutY)+mga.getY(), mga.getZ());
							mu1 = mga.mgaA.getMu();
							mu2 = mga.mgaB.getMu();
							// Each image is masked from its own model, at 10% of that model's
							// peak.
							double maxi1 = getMax(mu1);
							for (int i=0, j=x+debutX; i<mu1.length; i++,j++){
								for (int ii=0, jj=y+debutY; ii<mu1[0].length; ii++,jj++){
									if (mu1[i][ii]>0.1*maxi1){
										mask1[j][jj]=true;
									}
								}
							}
							double maxi2 = getMax(mu2);
							for (int i=0, j=x+debutX; i<mu2.length; i++,j++){
								for (int ii=0, jj=y+debutY; ii<mu2[0].length; ii++,jj++){
									if (mu2[i][ii]>0.1*maxi2){
										mask2[j][jj]=true;
									}
								}
							}
							for (int i=0, j=x+debutX; i<mu1.length; i++,j++){
								for (int ii=0, jj=y+debutY; ii<mu1[0].length; ii++,jj++){
									result1.putPixelValue(j, jj, Math.max(result1.getPixelValue(j, jj), mu1[i][ii]));
								}
							}
							for (int i=0, j=x+debutX; i<mu2.length; i++,j++){
								for (int ii=0, jj=y+debutY; ii<mu2[0].length; ii++,jj++){
									result2.putPixelValue(j, jj, Math.max(result2.getPixelValue(j, jj), mu2[i][ii]));
								}
							}
							return p;

						}
						else{
							IJ.log("basic method (with standard deviation estimation) not implemented");
							return null;
						}


					}
					else{return null;}
				}
				else{return null;}
			}
			else{return null;}
		}
		else{return null;}
	}




	//get vector of the image (vect[i][0] contains intensity of the pixel ; vect[i][1] contains X of the pixel ; vect[i][2] contains Y of the pixel )
	int[][] getVect(ImageProcessor ip){
		// Flattened in column-major order: with H=3, pixel (2,1) goes to index 2*3+1=7.
		int[][] vect = new int[ip.getWidth()*ip.getHeight()][3];
		int W = ip.getWidth();
		int H = ip.getHeight();
		for (int i=0; i<W; i++){
			for (int j=0; j<ip.getHeight(); j++){
				vect[(i*H)+j][0] = ip.get(i, j);
				vect[(i*H)+j][1] = i;
				vect[(i*H)+j][2] = j;
			}
		}
		return vect;
	}

	/**
	 * Returns pixels strictly greater than all 48 others in their 7x7 neighbourhood, skipping the
	 * outermost row and column. Equal neighbours disqualify, so a flat plateau yields no
	 * candidate.
	 */
	int[][] getVectLocalMax(ImageProcessor ip){
		int decalFilter=3;
		ArrayList<int[]> al = new ArrayList<int[]>();
		int ny=0;
		int W = ip.getWidth();
		for (int i=1; i<W-1; i++){
			for (int j=1; j<ip.getHeight()-1; j++){
				boolean ok = true;
				l1:for (int a=-decalFilter; a<=decalFilter; a++){
					for (int aa=-decalFilter; aa<=decalFilter; aa++){
						if (a != 0 || aa != 0){
							if (ip.getPixelValue(i, j) <= ip.getPixelValue(i+a, j+aa)){
								ok=false; break l1;
							}
						}
					}
				}
				if (ok){
					int[] candidate = new int[3];
					// Stores ip.get, not getPixelValue. In the shown callers this value serves
					// only as the sort key.
					candidate[0] = ip.get(i, j);;
					candidate[1] = i;
					candidate[2] = j;
					al.add(candidate);
				}
				else{ny++;}
			}
		}
		int[][] vect = new int[al.size()][3];
		for (int i=0; i<al.size(); i++){
			vect[i] = al.get(i);
		}
		return vect;
	}

	/**
	 * Mirror of getVectLocalMax: returns pixels strictly below every other pixel in their 7x7
	 * neighbourhood.
	 */
	int[][] getVectLocalMin(ImageProcessor ip){
		int decalFilter=3;
		ArrayList<int[]> al = new ArrayList<int[]>();
		int ny=0;
		int W = ip.getWidth();
		for (int i=1; i<W-1; i++){
			for (int j=1; j<ip.getHeight()-1; j++){
				boolean ok = true;
				l1:for (int a=-decalFilter; a<=decalFilter; a++){
					for (int aa=-decalFilter; aa<=decalFilter; aa++){
						if (a != 0 || aa != 0){
							if (ip.getPixelValue(i, j) >= ip.getPixelValue(i+a, j+aa)){
								ok=false; break l1;
							}
						}
					}
				}
				if (ok){
					int[] candidate = new int[3];
					candidate[0] = ip.get(i, j);;
					candidate[1] = i;
					candidate[2] = j;
					al.add(candidate);
				}
				else{ny++;}
			}
		}
		int[][] vect = new int[al.size()][3];
		for (int i=0; i<al.size(); i++){
			vect[i] = al.get(i);
		}
		return vect;
	}

	/**
	 * Start indices are inclusive and end indices exclusive. The result is indexed [x][y], so
	 * extractPatch(ip,10,15,20,23) is 5 by 3.
	 */
	double[][] extractPatch(ImageProcessor ip, int debutX, int finX, int debutY, int finY  ){
		double[][] x = new double[finX-debutX][finY-debutY];
		for (int i=debutX, ii=0; i<finX; i++,ii++){
			for (int j=debutY, jj=0; j<finY; j++,jj++){
				x[ii][jj] = ip.getPixelValue(i,j);
			}
		}
		return x;
	}

	/**
	 * Returns {mean, std} of raw pixels in 7x7 windows around up to 50 entries taken from the end
	 * of v, which are the weakest in sorted input. Windows may overlap, so a pixel can count more
	 * than once.
	 */
	double[] meanBackground(ImageProcessor ip, int[][] v){
		double mean = 0;
		int nbBack = 50;
		double count = 0;
		for (int i=v.length-1, k=0; k<nbBack && i>=0; i--,k++){
			for (int a=-3; a<=3; a++){
				for (int aa=-3; aa<=3; aa++){
					if (v[i][1]+a>=0 && v[i][2]+aa>=0 && v[i][1]+a <ip.getWidth() && v[i][2]+aa <ip.getHeight()){
						mean += (double)ip.getPixelValue(v[i][1]+a, v[i][2]+aa);
						count++;

					}
				}
			}
		}
		double std = 0;
		// If v is empty, count is 0 and the mean becomes NaN. Every later threshold test is then
		// false, so nothing is detected.
		mean /= count;
		for (int i=v.length-1, k=0; k<nbBack && i>=0; i--,k++){
			for (int a=-3; a<=3; a++){
				for (int aa=-3; aa<=3; aa++){
					if (v[i][1]+a>=0 && v[i][2]+aa>=0 && v[i][1]+a <ip.getWidth() && v[i][2]+aa <ip.getHeight()){
						std += (  (double)ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean ) *  (  (double)ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean );
					}
				}
			}
		}
		// Divides by count, not count-1, giving the population standard deviation.
		std /= count;
		std=Math.sqrt(std);
		double[] r = new double[2];
		r[0] = mean;
		r[1] = std;
		return r;
	}

	/**
	 * Starts at 0, so an array with no positive value returns 0.
	 */
	double getMax(double[][] x){
		double m = 0;
		for (int i=0; i<x.length; i++){
			for (int ii=0; ii<x[0].length; ii++){
				if (x[i][ii]>m){m = x[i][ii];}
			}
		}
		return m;
	}



	/**
	 * Scans from fromN and returns {value, x, y} of the first unmasked entry, or {0,0,0} if every
	 * remaining entry is masked.
	 */
	public int[] myGetMaxPositions(int[][] v, boolean[][] mask, int fromN){
		int[] results = new int[3];
		results[0]=0;
		results[1]=0;
		results[2]=0;

		for (int i=fromN; i<v.length; i++){
			if (!mask[v[i][1]][v[i][2]]){
				results[0]=v[i][0];;
				results[1]=v[i][1];
				results[2]=v[i][2];
				break;
			}
		}

		return results;
	}

	/**
	 * Same as the single-mask version, but the entry must be clear in both masks.
	 */
	public int[] myGetMaxPositions(int[][] v, boolean[][] mask1,boolean[][] mask2, int fromN){
		int[] results = new int[3];
		results[0]=0;
		results[1]=0;
		results[2]=0;

		for (int i=fromN; i<v.length; i++){
			if (!mask1[v[i][1]][v[i][2]] && !mask2[v[i][1]][v[i][2]]){
				results[0]=v[i][0];;
				results[1]=v[i][1];
				results[2]=v[i][2];
				break;
			}
		}

		return results;
	}



	/**
	 * Reads the first run of digits after label on the label's line. If the label is absent,
	 * indexOf returns -1, and substring(-1, ...) throws here because nothing catches it.
	 */
	int getInfoLabelInt(String info, String label){
		int idlabel = info.indexOf(label);
		int idendofline = info.indexOf("\n", idlabel);
		if (idendofline==-1){return -1;}
		String line = info.substring(idlabel, idendofline);
		// replaceFirst treats label as a regular expression.
		line = line.replaceFirst(label+"", "");
		int debutEntier=-1;
		int finEntier=-1;
		for (int i=0; i<line.length(); i++){
			if (isInteger(line.substring(i, i+1)) && debutEntier==-1){debutEntier = i;}
			else{
				if (!isInteger(line.substring(i, i+1)) && finEntier==-1 && debutEntier!=-1){
					finEntier = i;
				}
			}
		}
		// Throws if no digit follows the label, or if the digits run to the end of the line, since
		// finEntier then stays -1. A minus sign is never included.
		return Integer.parseInt(line.substring(debutEntier,finEntier));
	}

	/**
	 * Called on single characters, so only digits pass.
	 */
	public boolean isInteger(String input) {
		try {
			Integer.parseInt( input );
			return true;
		}
		catch( Exception e ) {
			return false;
		}
	}

	/**
	 * Same scan as getInfoLabelInt, but any failure, including a null info, is caught and returns
	 * -1.
	 */
	double getInfoLabelDouble(String info, String label){
		try{
			int idlabel = info.indexOf(label);
			int idendofline = info.indexOf("\n", idlabel);
			if (idendofline==-1){return -1;}
			String line = info.substring(idlabel, idendofline);
			line = line.replaceFirst(label+"", "");
			int debutEntier=-1;
			int finEntier=-1;
			for (int i=0; i<line.length(); i++){
				if (isDouble(line.substring(i, i+1)) && debutEntier==-1){debutEntier = i;}
				else{
					if (!isDouble(line.substring(i, i+1)) && finEntier==-1 && debutEntier!=-1){
						finEntier = i;
					}
				}
			}
			// For the line "SlicePosition":12.5, the run is 12.5, ending at the comma, and the
			// result is 12.5.
			return Double.parseDouble(line.substring(debutEntier,finEntier));
		}
		catch(Exception e){
			return -1;
		}
	}

	public boolean isDouble(String input) {
		try {
			// The "0" prefix lets a lone "." pass, since "0." parses, while "-" fails, since "0-"
			// does not.
			Double.parseDouble( "0" + input );
			return true;
		}
		catch( Exception e ) {
			return false;
		}
	}



}
