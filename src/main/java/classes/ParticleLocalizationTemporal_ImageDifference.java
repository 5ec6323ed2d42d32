/*
 * Finds bright spots in an image stack and fits each one with an astigmatic Gaussian model. Each
 * frame is filtered by a difference of Gaussians, and its strict local maxima are ranked by
 * descending value. Within a frame, one boolean mask stops any candidate from being claimed twice.
 * preDetection grows a rectangle around a maximum until intensity rises again, and
 * detectOneParticle fits the raw pixels in that rectangle and marks the fitted footprint in the
 * mask. The constructor, through the inner ConstructImages, builds a DoG stack and a stack of
 * frame-to-frame changes in a per-pixel detection probability, then runs the same grow step on
 * those changes for display, while detectParticles returns the fitted StackParticle.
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

import org.apache.commons.math3.special.Erf;

/**
 * Holds the detection thresholds and the stacks built at construction; masks used by its methods
 * are indexed [x][y].
 */
public class ParticleLocalizationTemporal_ImageDifference {
	double FWHM=3;
	/**
	 * Multiplier on the robust background std: a seed pixel must exceed zscore*std, and
	 * ConstructImages centres its normal CDF at that same level.
	 */
	double zscore=5;
	/**
	 * Caps how many iterations each image's candidate loop makes; n is an index into the sorted
	 * list, so masked candidates skipped on the way also count.
	 */
	int nbMaxParticle=300;
	/**
	 * Stack of the image active in ImageJ when the object is built; ConstructImages reads it and
	 * detectParticles sizes its result from it.
	 */
	ImageStack ims;
	/**
	 * Filled by ConstructImages.run: one DoG slice per input slice.
	 */
	ImageStack imsDoG;
	/**
	 * Filled by ConstructImages.run: one change slice per input slice, plus one final slice.
	 */
	ImageStack imsDifference ;
	double sizePix;
	

	/**
	 * Needs an open image in ImageJ, because IJ.getImage is queried. ci.run is called directly,
	 * not through start, so it runs on this thread and both stacks exist before preDetection reads
	 * them.
	 */
	public ParticleLocalizationTemporal_ImageDifference(double sizePix){
		this.sizePix=sizePix;
		ims=ij.IJ.getImage().getImageStack();
		
		
		
		/*Compute the Difference Of Gaussians and the difference images*/
		ConstructImages ci=new ConstructImages();
		ci.run();
		

		preDetection();
	}
	
	
	
	
	/**
	 * For each change slice, runs the grow step twice: once on a copy for rising probability and
	 * once on a negated copy for falling probability. Accepted rectangles are painted with 1000 in
	 * the copies, which are then shown; nothing is returned or stored.
	 */
	void preDetection(){
		
		

		ImagePlus imp=new ImagePlus("dog",this.imsDoG);
		ImagePlus impp=new ImagePlus("diff",this.imsDifference);
		imp.show();
		impp.show();
		
		for(int i=1;i<=imsDifference.getSize();i++){
			
			// Two copies, so painting does not alter imsDifference and the negated copy starts
			// from the original values.
			ImageProcessor ipDiff=imsDifference.getProcessor(i).duplicate();
			ImageProcessor ipDiffreverse=imsDifference.getProcessor(i).duplicate();
			inverse(ipDiffreverse);
			
			// Candidates are sorted by descending first column, so the strongest maxima are tried
			// first.
			int[][] vect=getVectLocalMax(ipDiff);
			unsort(vect);
			boolean[][] mask=new boolean[ipDiff.getWidth()][ipDiff.getHeight()];
			for(int j=0;j<ipDiff.getWidth();j++){
				for(int jj=0;jj<ipDiff.getHeight();jj++){
					mask[j][jj]=false;
				}
			}
			// Base level for the seed test in preDetection(ip,...).
			double stdBack=stdBackgroundDoG(ipDiff);
			IJ.log("vect.length "+vect.length+"  "+nbMaxParticle);
			for(int n=0;n<vect.length&&n<nbMaxParticle ;n++){
				// Returns the first unmasked candidate at or after index n; when all remaining
				// ones are masked it returns position (0,0).
				int[] maxs=myGetMaxPositions(vect, mask, n);
			
				int[] position=preDetection(ipDiff, stdBack, mask, maxs[1], maxs[2]);
				if(position!=null){
					// position holds offsets from the maximum as {startX, endX, startY, endY},
					// with exclusive ends, so adding them to maxs[1] and maxs[2] gives image
					// bounds.
					double[][] m=extractPatch(ipDiff, maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);
					for(int j=0;j<m.length;j++){
						for(int jj=0;jj<m[0].length;jj++){
							m[j][jj]=1000;
						}
					}
					setPatch(ipDiff, maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3],m);
				}
			}
			ImagePlus oo=new ImagePlus("toto1",ipDiff);
			oo.show();
			
			int[][] vect1=getVectLocalMax(ipDiffreverse);
			unsort(vect1);
			boolean[][] mask1=new boolean[ipDiffreverse.getWidth()][ipDiffreverse.getHeight()];
			for(int j=0;j<ipDiffreverse.getWidth();j++){
				for(int jj=0;jj<ipDiffreverse.getHeight();jj++){
					mask1[j][jj]=false;
				}
			}
			double stdBack1=stdBackgroundDoG(ipDiffreverse);
			IJ.log("vect.length "+vect1.length+"  "+nbMaxParticle);
			for(int n=0;n<vect1.length&&n<nbMaxParticle ;n++){
				int[] maxs=myGetMaxPositions(vect1, mask1, n);
			
				int[] position=preDetection(ipDiffreverse, stdBack1, mask1, maxs[1], maxs[2]);
				if(position!=null){
					double[][] m=extractPatch(ipDiffreverse, maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);
					for(int j=0;j<m.length;j++){
						for(int jj=0;jj<m[0].length;jj++){
							m[j][jj]=1000;
						}
					}
					setPatch(ipDiffreverse, maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3],m);
				}
			}
			ImagePlus oo1=new ImagePlus("toto2",ipDiffreverse);
			oo1.show();
	
		}
		
	
		
	}
	
	/**
	 * Negates every pixel in place, so minima become maxima and the maximum-based search can be
	 * reused.
	 */
	void inverse(ImageProcessor ip){
		for(int j=0;j<ip.getWidth();j++){
			for(int jj=0;jj<ip.getHeight();jj++){
				ip.putPixelValue(j, jj, -ip.getPixelValue(j, jj));
			}
		}
		
	}
	

	/**
	 * For each slice of imp: DoG, ranked maxima, grow on the DoG, then a fit on the raw pixels of
	 * the grown rectangle. Frames are numbered from 0 in FrameParticles and Particle. The result
	 * is sized from ims, captured in the constructor, not from imp.
	 */
	public StackParticle detectParticles(ImagePlus imp,int methodAstigmatism){
		StackParticle stackParticles=new StackParticle(this.ims.getWidth(),this.ims.getHeight(),ims.getSize(),this.sizePix,false,methodAstigmatism);
		
		
		for(int i=1;i<=imp.getNSlices();i++){
			imp.setSlice(i);
			FrameParticles fp=new FrameParticles(i-1);
			
			
			
			// After setSlice, getProcessor returns the processor of the current slice.
			final ImageProcessor ip=imp.getProcessor();


			
			// Reads the number after the label in the slice label; when that fails
			// getInfoLabelDouble returns -1, and the 1-based slice index is used instead.
			Double slicePosition=this.getInfoLabelDouble(imp.getImageStack().getSliceLabel(i), "\"SlicePosition\":");
			if(slicePosition==-1){
				slicePosition=(double)i;
			}
				
				// Collects the fitted model footprints for display; where footprints overlap, a
				// pixel keeps the larger value.
				ImageProcessor iptest=new FloatProcessor(ip.getWidth(),ip.getHeight());
				
				// The sigma-1 blur minus the sigma-2 blur, as computed in getDoG.
				ImageProcessor ipDoG=getDoG(ip,2,1);
				
				
				/*get a vector with the local maxima*/
				int[][] vect=getVectLocalMax(ipDoG);
				unsort(vect);
				// Shared by preDetection and detectOneParticle within this slice: grown pixels and
				// fitted footprints are set here, so later candidates inside them are skipped.
				boolean[][] mask=new boolean[ip.getWidth()][ip.getHeight()];
				for(int j=0;j<ip.getWidth();j++){
					for(int jj=0;jj<ip.getHeight();jj++){
						mask[j][jj]=false;
					}
				}
				double stdBack=stdBackgroundDoG(ipDoG);
				IJ.log("vect.length "+vect.length+"  "+nbMaxParticle);
				for(int n=0;n<vect.length&&n<nbMaxParticle ;n++){
					int[] maxs=myGetMaxPositions(vect, mask, n);
				
					// The grow runs on the DoG, but the fit below uses the unfiltered ip.
					int[] position=preDetection(ipDoG, stdBack, mask, maxs[1], maxs[2]);
					if(position!=null){
						double[][] m=extractPatch(ip, maxs[1]+position[0], maxs[1]+position[1], maxs[2]+position[2], maxs[2]+position[3]);
						// Passes the maximum's coordinates together with the rectangle's start
						// offsets; detectOneParticle adds them back to map the fit into image
						// coordinates.
						Particle p=detectOneParticle(m, maxs[1], maxs[2], position[0], position[2], mask, iptest,i-1,n,methodAstigmatism);
						if(p!=null){
							p.slicePosition=slicePosition;
							fp.particles.add(p);
						}
					}
				}
				IJ.log("image");
				stackParticles.fp.add(fp);
				ImagePlus oo=new ImagePlus("toto",iptest);
				oo.show();
		}
		return stackParticles;
	}
	
	
	/**
	 * Sorts in place by element 0 in descending order. compareTo avoids the overflow that
	 * subtracting two ints could cause. Arrays.sort on objects is stable, so ties keep their scan
	 * order.
	 */
	void unsort(int[][] vect){
		Arrays.sort(vect, new Comparator<int[]>() {
            @Override
            public int compare(final int[] o1, final int[] o2) {
                return Integer.valueOf(o2[0]).compareTo(o1[0]);
            }
        });
	}
	
	/**
	 * Returns a new float image: blur(stdHigh) minus blur(stdLow). With the callers' (2,1) this is
	 * the sigma-1 blur minus the sigma-2 blur, which is positive on spots a few pixels wide and
	 * near zero on smooth background. The input is duplicated, so it is left unchanged.
	 */
	public ImageProcessor getDoG(ImageProcessor ip, double stdLow,double stdHigh){
		ImageProcessor ipGauss=new FloatProcessor(ip.getWidth(),ip.getHeight());
		
		final ImageProcessor spip=ip.duplicate();
		final ImageProcessor lpip=ip.duplicate();
		GaussianBlur gblur=new GaussianBlur();
		
		// The accuracy 0.02 sets where GaussianBlur truncates its kernel.
		gblur.blurGaussian(spip, stdHigh, stdHigh, 0.02);
		gblur.blurGaussian(lpip, stdLow, stdLow,  0.02);
		for(int j=0;j<ipGauss.getWidth();j++){
			for(int jj=0;jj<ipGauss.getHeight();jj++){
				float s=spip.getPixelValue(j,jj) - lpip.getPixelValue(j,jj);
				ipGauss.putPixelValue(j, jj,s);
				
			}
		}
		return ipGauss;
	}
	
	/**
	 * Fits the patch m, whose origin is at image position (x+debutX, y+debutY). debutX and debutY
	 * are the negative start offsets from preDetection, so (-debutX, -debutY) is the maximum's
	 * position inside m. Returns the particle, overwrites mask over the patch with the fitted
	 * footprint, and paints that footprint into result.
	 */
	public Particle detectOneParticle(final double[][] m,int x,int y,int debutX,int debutY,boolean[][] mask,final ImageProcessor result,final int frame,final int id,int methodAstigmatism){
		/*fit gauss asigmatique*/
				double maxim=getMax(m);

				double minim=getMin(m);
				
				double somIntensity=0;
				double meanBackground=0;
				double count=0;
				
				for(int i=0;i<m.length;i++){
					for(int ii=0;ii<m[0].length;ii++){
						// Starting guesses come from the patch's own range: pixels in the top
						// quarter of max-min are summed as intensity, and those in the bottom
						// quarter are averaged as background. Example: with min 10 and max 110,
						// pixels above 85 count as signal and pixels below 35 as background. A
						// flat patch fills neither group, so count is 0 and meanBackground becomes
						// NaN.
						if((m[i][ii]-minim)>(maxim-minim)*0.75){
							somIntensity=somIntensity+m[i][ii];
						}else if((m[i][ii]-minim)<(maxim-minim)*0.25){
							meanBackground=meanBackground+m[i][ii];
							count=count+1;
						}
					
					}
				}
				meanBackground=meanBackground/count;
				
				final ModelGaussAstig mgab=new ModelGaussAstig(m, methodAstigmatism);
				// The centre starts at the local maximum inside the patch, and both widths start
				// at 1 pixel.
				mgab.initParampeters(somIntensity, -debutX, -debutY, (double)1, (double)1, meanBackground);
				mgab.run();
				Particle p;
				PolynomialFit pf=null;
				if(pf==null){
					// The patch-relative fit position plus the patch origin gives image
					// coordinates.
					p=new Particle(id, frame, (double)x+debutX+mgab.getX(),(double) y+debutY+mgab.getY(),mgab.getSx(),mgab.getSy(),mgab.thetaI,mgab.thetaBG);
				}else{
					/* correction of aberrations*/
					double[] v=new double[pf.dimensionFit];
					v[0]=(double)x+debutX+mgab.getX();
					v[1]=(double) y+debutY+mgab.getY();
					
					v=pf.transform(v);
					
					p=new Particle(id, frame, v[0],v[1],mgab.getSx(),mgab.getSy(),mgab.thetaI,mgab.thetaBG);
				}
				// mu is read as a 2-D array indexed like m and is walked with image coordinates
				// starting at the patch origin.
				final double[][] mu=mgab.getMu();
				final double maxi=getMax(mu);
				final double mini=getMin(mu);
				
				int i=0;
				int j=x+debutX;
				while(i<mu.length){
					int ii=0;
					int jj=y+debutY;
					while(ii<mu[0].length){
						// Keeps model pixels more than exp(-2), about 0.135, of the model's range
						// above its minimum; for a Gaussian profile that is within 2 sigma of the
						// centre. Other pixels are set false, so this can clear mask pixels set
						// earlier inside the patch, including those set by preDetection.
						if((mu[i][ii]-mini)>Math.exp(-2)*(maxi-mini)){
							mask[j][jj]=true;
						}else{
							mask[j][jj]=false;
						}
						ii++;
						jj++;
					}
					i++;
					j++;
				}
				i=0;
				j=x+debutX;
				while(i<mu.length){
					int ii=0;
					int jj=y+debutY;
					while(ii<mu[0].length){
						if((mu[i][ii]-mini)>Math.exp(-2)*(maxi-mini)){
							// Taking the max keeps the brighter value where the footprints of
							// neighbouring particles overlap.
							result.putPixelValue(j, jj, Math.max(result.getPixelValue(j, jj),mu[i][ii]));
						}
						ii++;
						jj++;
					}
					i++;
					j++;
				}	
				return p;
	}
	
	/**
	 * Robust spread of a near-zero-mean image. It first takes the RMS over all pixels, then the
	 * RMS of only those pixels whose magnitude is below twice that, so bright spots drop out.
	 * Example: 96 pixels at ±1 and 4 at 20 give a first RMS of about 4.1, a cutoff of 8.2, and a
	 * second RMS of 1. The RMS is taken about zero, not about the mean. If no pixel passes the
	 * cutoff, as in an all-zero image, count is 0 and the result is NaN.
	 */
	double stdBackgroundDoG(final ImageProcessor ip){
			double count=0;
			double std1=0;
			
			for(int i=0;i<ip.getWidth();i++){
				for(int ii=0;ii<ip.getHeight();ii++){
					std1+=ip.getPixelValue(i, ii)*ip.getPixelValue(i, ii);
					count++;
				}
			}
			std1=std1/count;
			std1=Math.sqrt(std1);
			
			count=0;
			double std2=0;
			
			for(int i=0;i<ip.getWidth();i++){
				for(int ii=0;ii<ip.getHeight();ii++){
					
					if(Math.abs(ip.getPixelValue(i, ii))<std1*2.0){
						std2+=ip.getPixelValue(i, ii)*ip.getPixelValue(i, ii);
						count++;
					}
				}
			}
			std2=std2/count;
			std2=Math.sqrt(std2);
			return std2;
		}
	
	/**
	 * Grows a rectangle outward from the maximum at (x,y) for as long as intensity keeps falling,
	 * setting every accepted pixel in mask. Returns null unless the seed exceeds
	 * zscore*stdBackground and the rectangle reaches 2 to 25 pixels on each side; otherwise
	 * returns {startX, endX, startY, endY} offsets with exclusive ends.
	 */
	int[] preDetection(final ImageProcessor ip,double stdBackground, boolean[][] mask, int x,int y){
		// The step values are the offsets of the next ring to test; the area already grown spans
		// stepXm+1..stepXp-1 and stepYm+1..stepYp-1.
		int stepXm=-1;
		int stepXp=1;
		
		int stepYm=-1;
		int stepYp=1;
		
		// A stop flag freezes one side for the rest of the grow; the ok flags record whether a
		// side accepted anything in the current round.
		boolean stopPlusY=false;
		boolean stopPlusX=false;
		boolean stopMinusY=false;
		boolean stopMinusX=false;
		boolean ok=true;
		
		// Seed test: with zscore 5 and stdBackground 2, the pixel must exceed 10.
		if(ip.getPixelValue(x, y)>(stdBackground)*this.zscore){
			mask[x][y]=true;
			
			/* rectangle extraction around the particle*/
			while(ok){
				boolean okminusY=false;
				if(!stopMinusY){
					// Tests the new row above across the current width. A pixel is accepted if it
					// is no brighter than the brightest masked pixel among the three next to it in
					// the row inside. Because maxiNeighbor starts at 0, any pixel at or below 0
					// passes, so growth continues through background until values rise again. A
					// rise, or an already masked pixel, stops this side.
					for(int i=stepXm+1;i<=stepXp-1;i++){
						if(x+i>=0 && y+stepYm >=0 &&  x+i<ip.getWidth() && y+stepYm<ip.getHeight()){
							if(mask[x+i][y+stepYm]){
								stopMinusY=true;
							}else{
								double maxiNeighbor=0;
								for(int j=-1;j<2;j++){
									if(x+i+j>=0 && y+stepYm+1 >=0 &&  x+i+j<ip.getWidth() && y+stepYm+1<ip.getHeight()){
										if(mask[x+i+j][y+stepYm+1] && ip.getPixelValue(x+i+j,y+stepYm+1)>(maxiNeighbor)){
											maxiNeighbor=ip.getPixelValue(x+i+j, y+stepYm+1);
										}
									}
								}
								if(ip.getPixelValue(x+i, y+stepYm)<=(maxiNeighbor)){
									okminusY=true;
									mask[x+i][y+stepYm]=true;
								}else{
									
									stopMinusY=true;
								}
							}
						}
					}
				}
				
				boolean okplusY=false;
				
				if(!stopPlusY){
					// Same rule for the row below, compared with the row at stepYp-1.
					for(int i=stepXm+1;i<=stepXp-1;i++){
						if(x+i>=0 && y+stepYp >=0 &&  x+i<ip.getWidth() && y+stepYp<ip.getHeight()){
							if(mask[x+i][y+stepYp]){
								stopPlusY=true;
							}
							double maxiNeighbor=0;
							for(int j=-1;j<2;j++){
								if(x+i+j>=0 && y+stepYp-1 >=0 &&  x+i+j<ip.getWidth() && y+stepYp-1<ip.getHeight()){
									if(mask[x+i+j][y+stepYp-1] && ip.getPixelValue(x+i+j,y+stepYp-1)>(maxiNeighbor)){
										maxiNeighbor=ip.getPixelValue(x+i+j, y+stepYp-1);
									}
								}
							}
							if(ip.getPixelValue(x+i, y+stepYp)<=(maxiNeighbor)){
								okplusY=true;
								mask[x+i][y+stepYp]=true;
							}else{
								stopPlusY=true;
								
							}
						}
					}
				}
				boolean okminusX=false;
				if(!stopMinusX){
					// Same rule for the column to the left, compared with the column at stepXm+1.
					for(int i=stepYm+1;i<=stepYp-1;i++){
						if(x+stepXm>=0 && y+i >=0 &&  x+stepXm<ip.getWidth() && y+i<ip.getHeight()){
							double maxiNeighbor=0;
							if(mask[x+stepXm][y+i]){
								stopMinusX=true;
							}
							for(int j=-1;j<2;j++){
								if(x+stepXm+1>=0 && y+i+j >=0 &&  x+stepXm+1<ip.getWidth() && y+i+j<ip.getHeight()){
									if(mask[x+stepXm+1][y+i+j] && ip.getPixelValue(x+stepXm+1, y+i+j)>maxiNeighbor){
										maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+i+j);
									}
								}
							}
							
							if(ip.getPixelValue(x+stepXm, y+i)<=(maxiNeighbor)){
								okminusX=true;
								mask[x+stepXm][y+i]=true;
							}else{
								stopMinusX=true;
							}
						}
					}
				}
				
				
				boolean okplusX=false;
				if(!stopPlusX){
					// Same rule for the column to the right, compared with the column at stepXp-1.
					for(int i=stepYm+1;i<=stepYp-1;i++){
						if(x+stepXp>=0 && y+i >=0 &&  x+stepXp<ip.getWidth() && y+i<ip.getHeight()){
							double maxiNeighbor=0;
							if(mask[x+stepXp][y+i]){
								stopPlusX=true;
							}
							for(int j=-1;j<2;j++){
								if(x+stepXp-1>=0 && y+i+j >=0 &&  x+stepXp-1<ip.getWidth() && y+i+j<ip.getHeight()){
									if(mask[x+stepXp-1][y+i+j] && ip.getPixelValue(x+stepXp-1, y+i+j)>maxiNeighbor){
										maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+i+j);
									}
								}
							}
							if(ip.getPixelValue(x+stepXp, y+i)<=(maxiNeighbor)){
								okplusX=true;
								mask[x+stepXp][y+i]=true;
							}else{
								stopPlusX=true;
							}
						}
					}
				}
				// Like the other three corners: only a brighter corner pixel stops both minus sides.
				if(!stopMinusX && !stopMinusY){
				// The diagonal pixel is compared with its three inner neighbours; accepting it
				// lets both adjacent sides count as having grown this round.
				if(y+stepYm >=0 && x+stepXm>=0 && !mask[x+stepXm][y+stepYm]){
					double maxiNeighbor=0;
					if( mask[x+stepXm+1][y+stepYm] && ip.getPixelValue(x+stepXm+1, y+stepYm)>(maxiNeighbor))
						maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+stepYm);
					if( mask[x+stepXm+1][y+stepYm+1] && ip.getPixelValue(x+stepXm+1,y+stepYm+1)>(maxiNeighbor))
						maxiNeighbor=ip.getPixelValue(x+stepXm+1,y+stepYm+1);
					if( mask[x+stepXm][y+stepYm+1] && ip.getPixelValue(x+stepXm,y+stepYm+1)>(maxiNeighbor))
						maxiNeighbor=ip.getPixelValue(x+stepXm,y+stepYm+1);
					if(ip.getPixelValue(x+stepXm, y+stepYm)<=(maxiNeighbor)){
						okminusX=true;
						okminusY=true;
						mask[x+stepXm][y+stepYm]=true;
					}else{
						stopMinusX=true;
						stopMinusY=true;
					}
				}
				}
				if(!stopMinusX && !stopPlusY){
					if(x+stepXm >=0 && y+stepYp<ip.getHeight() && !mask[x+stepXm][y+stepYp]){
						double maxiNeighbor=0;
						if( mask[x+stepXm+1][y+stepYp] && ip.getPixelValue(x+stepXm+1, y+stepYp)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+stepYp);
						if( mask[x+stepXm+1][y+stepYp-1] && ip.getPixelValue(x+stepXm+1,y+stepYp-1)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXm+1,y+stepYp-1);
						if( mask[x+stepXm][y+stepYp-1] && ip.getPixelValue(x+stepXm,y+stepYp-1)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXm,y+stepYp-1);
						if(ip.getPixelValue(x+stepXm, y+stepYp)<=(maxiNeighbor)){
							okminusX=true;
							okplusY=true;
							mask[x+stepXm][y+stepYp]=true;
						}else{
							stopMinusX=true;
							stopPlusY=true;
						}
					}
				}
				if(!stopPlusX && !stopMinusY){
					if(y+stepYm >=0 && x+stepXp<ip.getWidth() && !mask[x+stepXp][y+stepYm]){
						double maxiNeighbor=0;
						if( mask[x+stepXp-1][y+stepYm] && ip.getPixelValue(x+stepXp-1, y+stepYm)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+stepYm);
						if( mask[x+stepXp-1][y+stepYm+1] && ip.getPixelValue(x+stepXp-1,y+stepYm+1)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXp-1,y+stepYm+1);
						if( mask[x+stepXp][y+stepYm+1] && ip.getPixelValue(x+stepXp,y+stepYm+1)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXp,y+stepYm+1);
						if(ip.getPixelValue(x+stepXp, y+stepYm)<=(maxiNeighbor)){
							okplusX=true;
							okminusY=true;
							mask[x+stepXp][y+stepYm]=true;
						}else{
							stopPlusX=true;
							stopMinusY=true;
						}
					}
				}
				if(!stopPlusX && !stopPlusY){
					if(x+stepXp <ip.getWidth() && y+stepYp<ip.getHeight() && !mask[x+stepXp][y+stepYp]){
						double maxiNeighbor=0;
						if( mask[x+stepXp-1][y+stepYp] && ip.getPixelValue(x+stepXp-1, y+stepYp)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+stepYp);
						if( mask[x+stepXp-1][y+stepYp-1] && ip.getPixelValue(x+stepXp-1,y+stepYp-1)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXp-1,y+stepYp-1);
						if( mask[x+stepXp][y+stepYp-1] && ip.getPixelValue(x+stepXp,y+stepYp-1)>(maxiNeighbor))
							maxiNeighbor=ip.getPixelValue(x+stepXp,y+stepYp-1);
						if(ip.getPixelValue(x+stepXp, y+stepYp)<=(maxiNeighbor)){
							okplusX=true;
							okplusY=true;
							mask[x+stepXp][y+stepYp]=true;
						}else{
							stopPlusX=true;
							stopPlusY=true;
						}
					}
				}
				
				
				
				
				// A side moves one step outward only if it accepted a pixel this round and has not
				// been stopped.
				if(okminusY && !stopMinusY){
					stepYm=stepYm-1;
				}
				if(okminusX && !stopMinusX){
					stepXm=stepXm-1;
				}
				if(okplusY && !stopPlusY){
					stepYp=stepYp+1;
				}
				if(okplusX && !stopPlusX){
					stepXp=stepXp+1;
				}
				
				// The grow ends when no side grew in a round or when all four sides are stopped.
				if(!okminusY && !okplusY && !okminusX && !okplusX){
					ok=false;
				}
				if(stopMinusY==true && stopMinusX==true && stopPlusY==true && stopPlusX==true){
					ok=false;
				}
				
				
			}
			// Converts ring offsets to rectangle bounds: start offsets are inclusive and end
			// offsets exclusive. Example: stepXm -3 and stepXp 3 give debutX -2 and finX 3, which
			// covers columns x-2 to x+2.
			int debutX=stepXm+1;
			int finX=stepXp;
			int debutY=stepYm+1;
			int finY=stepYp;
			// Requires at least 2 and at most 25 pixels on each side of the seed, so rectangles
			// run from 5x5 to 51x51; anything else returns null.
			if(-debutX>=2 && finX>=3 && -debutY>=2 && finY>=3){
				if(-debutX<=25 && finX<=26 && -debutY<=25 && finY<=26){
					int[] res=new int[4];
					res[0]=debutX;
					res[1]=finX;
					res[2]=debutY;
					res[3]=finY;
					return res;
				}else{
					return null;
				}
			}
			return null;
		}
		return null;
	}
	
	



/**
 * An inner class, so it reads and writes the enclosing object's stacks and zscore.
 */
public class ConstructImages extends Thread{
	
	
	ConstructImages(){
	
	}
	
	
	/**
	 * For each input slice, stores its DoG and maps each DoG pixel v to Phi((v - zscore*std)/std),
	 * the standard normal CDF, with std taken from stdBackgroundDoG. Each difference slice is this
	 * frame's value minus the previous frame's. Example with zscore 5: v = 5*std gives 0.5, and v
	 * = 7*std gives about 0.977.
	 */
	@Override
	public void run(){
		imsDoG=new ImageStack(ims.getWidth(),ims.getHeight());
		imsDifference=new ImageStack(ims.getWidth(),ims.getHeight());
		// Holds the previous frame's probabilities. A new FloatProcessor starts at zero, so the
		// first difference slice equals the first frame's values.
		ImageProcessor ipGaussPrevious=new FloatProcessor(ims.getWidth(),ims.getHeight());
		
		
		for(int i=1;i<=ims.size();i++){
			FrameParticles fp=new FrameParticles(i-1);
			
			
			
			final ImageProcessor ip=ims.getProcessor(i);

			ImageProcessor ipGauss=getDoG(ip, 2, 1);
			imsDoG.addSlice(ipGauss);
			ImageProcessor ipGaussDifference=new FloatProcessor(ip.getWidth(),ip.getHeight());
			
			
			
			
			/* each DoG pixel is mapped to a normal CDF value centred on zscore*std */
			if(ipGaussPrevious!=null){
				// std is recomputed for every frame.
				double std=stdBackgroundDoG(ipGauss);
				for(int j=0;j<ipGauss.getWidth();j++){
					for(int jj=0;jj<ipGauss.getHeight();jj++){
						double val=0.5*(1+Erf.erf(((ipGauss.getPixelValue(j, jj)-std*zscore)/(std*Math.sqrt(2)))));
						// Positive where the probability rose since the previous frame, negative
						// where it fell.
						double s=val-ipGaussPrevious.getPixelValue(j, jj);
						ipGaussDifference.putPixelValue(j, jj,(float) s);
						if(j==126 && jj==19){
							IJ.log("jjj "+val+"  "+ipGaussPrevious.getPixelValue(j, jj)+"  "+s);
						}
						// Overwritten only after use, so each pixel's difference uses the prior
						// frame's value.
						ipGaussPrevious.putPixelValue(j, jj,(float) val);
					}
				}
				
			}else{
				double std=stdBackgroundDoG(ipGauss);
				IJ.log("std"+std);
				for(int j=0;j<ipGauss.getWidth();j++){
					for(int jj=0;jj<ipGauss.getHeight();jj++){
						double val=0.5*(1+Erf.erf(((ipGauss.getPixelValue(j, jj)-std*zscore)/(std*Math.sqrt(2)))));
						if(j==126 && jj==19)
							IJ.log("val "+val);
						ipGaussPrevious.putPixelValue(j, jj,(float) val);
						ipGaussDifference.putPixelValue(j, jj,(float) val);
					}
				}
				
			}
			imsDifference.addSlice(ipGaussDifference);
			// After the last frame, one slice of negated probabilities is added, the change
			// towards an empty next frame, so imsDifference ends with one more slice than ims.
			if(i==ims.size()){
				final ImageProcessor lastGauss=ipGauss.duplicate();
				double std=stdBackgroundDoG(ipGauss);
				for(int j=0;j<ipGauss.getWidth();j++){
					for(int jj=0;jj<ipGauss.getHeight();jj++){
						double val=-0.5*(1+Erf.erf(((ipGauss.getPixelValue(j, jj)-std*zscore)/(std*Math.sqrt(2)))));
						lastGauss.putPixelValue(j, jj,(float) val);
					}
				}
				imsDifference.addSlice(lastGauss);
			}
			
		}
		
		
	}
}
	


	/*------------------ Functions to list every pixel with its position -----*/
	int[][] getVect(final ImageProcessor ip){
		// Lists every pixel as {get value, x, y} at index x*H+y, that is, column by column.
		int[][] vect=new int[ip.getWidth()*ip.getHeight()][3];
		int W=ip.getWidth();
		int H=ip.getHeight();
		for(int i=0;i<W;i++){
			for(int j=0;j<ip.getHeight();j++){
				vect[i*H+j][0]=ip.get(i,j);
				vect[i*H+j][1]=i;
				vect[i*H+j][2]=j;
			}
		}
		return vect;
	}
	/*------------------ Functions to tag local max intensity -----*/
	int[][] getVectLocalMax(final ImageProcessor ip){
		// A pixel qualifies only if it is strictly greater than every other pixel in the 7x7
		// window around it, so a plateau of equal values yields no maximum. The outer one-pixel
		// border is skipped; windows 1 or 2 pixels from the edge reach outside the image and read
		// getPixelValue's out-of-range value there.
		int decalFilter=3;
		ArrayList<int[]> al=new ArrayList<int[]>();
		int ny=0;
		int W=ip.getWidth();
		for(int i=1;i<W-1;i++){
			for(int j=1;j<ip.getHeight()-1;j++){
				boolean ok=true;
				for(int a=-decalFilter;a<=decalFilter && ok==true;a++){
					for(int aa=-decalFilter;aa<=decalFilter && ok==true;aa++){
						if((a!=0 || aa!=0) && ip.getPixelValue(i,j)<=ip.getPixelValue(i+a,j+aa)){
							ok=false;
							
						}
					}
				}
				if(ok){
					int[] candidate=new int[3];
					// Stores get(i,j), the value that unsort ranks by, together with the position.
					candidate[0]=ip.get(i,j);
					candidate[1]=i;
					candidate[2]=j;
					al.add(candidate);
				}else{
					ny=ny+1;
				}
			}
		}
		int[][] vect=new int[al.size()][3];
		for(int i=0;i<al.size();i++){
			vect[i]=al.get(i);
		}
		
		return vect;
	}
	
	/*------------------ Functions to tag local min intensity -----*/
	int[][] getVectLocalMin(final ImageProcessor ip){
		// Mirror of getVectLocalMax: a pixel must be strictly smaller than every other pixel in
		// its 7x7 window.
		int decalFilter=3;
		ArrayList<int[]> al=new ArrayList<int[]>();
		int ny=0;
		int W=ip.getWidth();
		for(int i=1;i<W-1;i++){
			for(int j=1;j<ip.getHeight()-1;j++){
				boolean ok=true;
				for(int a=-decalFilter;a<=decalFilter && ok==true;a++){
					for(int aa=-decalFilter;aa<=decalFilter && ok==true;aa++){
						if((a!=0 || aa!=0) && ip.getPixelValue(i,j)>=ip.getPixelValue(i+a,j+aa)){
							ok=false;
							
						}
					}
				}
				if(ok){
					int[] candidate=new int[3];
					candidate[0]=ip.get(i,j);
					candidate[1]=i;
					candidate[2]=j;
					al.add(candidate);
				}else{
					ny=ny+1;
				}
			}
		}
		int[][] vect=new int[al.size()][3];
		for(int i=0;i<al.size();i++){
			vect[i]=al.get(i);
		}

		return vect;
	}
	
	
	/*------------------ Functions to copy a rectangle out of the image -----*/
	double[][] extractPatch(final ImageProcessor ip,int debutX,int finX,int debutY,int finY){
		
		// Copies columns debutX..finX-1 and rows debutY..finY-1 into an array indexed [x][y]; the
		// range must be non-empty.
		double[][] x=new double[finX-debutX][finY-debutY];
		int i=debutX;
		int ii=0;
		
		while(i<finX){
			int j=debutY;
			int jj=0;
			while(j<finY){
				x[ii][jj]=ip.getPixelValue(i, j);
				j=j+1;
				jj=jj+1;
			}
			i=i+1;
			ii=ii+1;
		}
		
		
		return x;
	}
	
	/*------------------ Functions to write a rectangle back into the image -----*/
	void setPatch(final ImageProcessor ip,int debutX,int finX,int debutY,int finY,double[][] x){
		// Writes only when the array size matches the rectangle; otherwise the image is left
		// unchanged and no error is raised.
		if(x.length==finX-debutX && x[0].length==finY-debutY){
			int i=debutX;
			int ii=0;
			
			while(i<finX){
				int j=debutY;
				int jj=0;
				while(j<finY){
					ip.putPixelValue(i, j, x[ii][jj]);
					j=j+1;
					jj=jj+1;
				}
				i=i+1;
				ii=ii+1;
			}
		}
		
	}
	
	/**
	 * Uses the last 50 entries of v, which after the descending sort are the weakest candidates,
	 * pools their 7x7 neighbourhoods, and returns {mean, std}. Pixels off the image are left out
	 * of both the sums and count. An empty v gives count 0 and NaN.
	 */
	double[] meanBackground(final ImageProcessor ip,int[][] v){
		double mean=0;
		
		int nbBack=50;
		double count=0;
		for(int i=v.length-1,k=0;k<nbBack && i>=0;i--,k++){
			for(int a=-3;a<=3;a++){
				for(int aa=-3;aa<=3;aa++){
					if(v[i][1]+a >=0 && v[i][2]+aa>=0 && v[i][1]+a<ip.getWidth() && v[i][2]+aa<ip.getHeight()){
						mean=mean+ip.getPixelValue(v[i][1]+a, v[i][2]+aa);
						count=count+1;
					}
					
				}
			}
		}
		double std=0;
		mean=mean/count;
		for(int i=v.length-1,k=0;k<nbBack && i>=0 ;i--,k++){
			for(int a=-3;a<=3;a++){
				for(int aa=-3;aa<=3;aa++){
					if(v[i][1]+a >=0 && v[i][2]+aa >=0 &&  v[i][1]+a<ip.getWidth() && v[i][2]+aa<ip.getHeight()){
						std=std+(ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean)*(ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean);
					}
				}
			}
			
		}
		std=std/count;
		std=Math.sqrt(std);
		double[] r=new double[2];
		r[0]=mean;
		r[1]=std;
		return r;
		
	}
	
	/**
	 * Needs a non-empty rectangular array; starts from x[0][0] and scans every cell.
	 */
	double getMax(double[][] x){
		double m=x[0][0];
		for(int i=0;i<x.length;i++){
			for(int ii=0;ii<x[0].length;ii++){
				if(x[i][ii]>m)
					m=x[i][ii];
			}
		}
		return m;
	}
	
	double getMin(double[][] x){
		double m=x[0][0];
		for(int i=0;i<x.length;i++){
			for(int ii=0;ii<x[0].length;ii++){
				if(x[i][ii]<m)
					m=x[i][ii];
			}
		}
		return m;
	}
	
	
	/*------------------ Functions to get the first unmasked local maximum from index fromN -----*/
	public int[] myGetMaxPositions(int[][] v,boolean[][] mask,int fromN){
		
		
		// The result is {value, x, y}; it stays {0,0,0} when every entry from fromN on is masked,
		// so the caller then tests pixel (0,0).
		int[] results=new int[3];
		results[0]=0;
		results[1] =0;
		results[2] =0;
			for(int i=fromN;i<v.length   ;i++){
				if(!mask[v[i][1]][v[i][2]]){
					results[0]=v[i][0];
					results[1] =v[i][1];
					results[2] =v[i][2];
					break;
				}
			}
		return results;
	}
	/*------------------ Functions to get the first local maximum unmasked in both masks from index fromN -----*/
	public int[] myGetMaxPositions(int[][] v,boolean[][] mask1,boolean[][] mask2,int fromN){
		
		
		// Same search, but the position must be clear in both masks.
		int[] results=new int[3];
		results[0]=0;
		results[1] =0;
		results[2] =0;
			for(int i=fromN;i<v.length   ;i++){
				if(!mask1[v[i][1]][v[i][2]] && !mask2[v[i][1]][v[i][2]]){
					results[0]=v[i][0];
					results[1] =v[i][1];
					results[2] =v[i][2];
					break;
				}
			}
		return results;
	}
	
	/*------------------ Functions to get information -----*/
	int getInfoLabelInt(String info,String label){
		// Takes the text from label to the next newline, removes the label (replaceFirst reads it
		// as a regular expression), and parses the first run of digits. Example: label "n=" in
		// "n=42;" followed by a newline leaves "42;" and returns 42. A minus sign is not a digit,
		// so the sign is lost. With no newline after the label it returns -1; other failures can
		// throw from substring.
		int idlabel=info.indexOf(label);
		int idendofline=info.indexOf("\n", idlabel);
		if(idendofline==-1){
			return -1;
		}else{
			String line=info.substring(idlabel, idendofline);
			line=line.replaceFirst(label+"", "");
			/*replace first to get a substring that begin with a number*/
			int debutEntier=-1;
			int finEntier=-1;
			for(int i=0;i<line.length();i++){
				if(isInteger(line.substring(i, i+1)) && debutEntier==-1){
					debutEntier=i;
				}else if(!isInteger(line.substring(i, i+1)) && finEntier==-1 && debutEntier!=-1){
					finEntier=i;
				}
			}
			return Integer.parseInt(line.substring(debutEntier,finEntier));
			
		}
		
	}
	
	/*------------------ Functions to get information -----*/
	public boolean isInteger( String input )  
	{  
	   // Callers pass one character at a time; "-" alone does not parse, so it counts as a
	   // non-digit.
	   try  
	   {  
	      Integer.parseInt( input );  
	      return true;  
	   }  
	   catch( Exception e)  
	   {  
	      return false;  
	   }  
	}
	
	/*------------------ Functions to get information -----*/
	double getInfoLabelDouble(String info,String label){
		// Same scan as getInfoLabelInt, but for a decimal, and any exception, including a null
		// info, returns -1.0, which detectParticles treats as absent. Example: with the
		// SlicePosition label followed by "12.5," the remaining text is "12.5,"; digits and the
		// dot pass isDouble, the comma ends the run, and the result is 12.5.
		try{
			int idlabel=info.indexOf(label);
			int idendofline=info.indexOf("\n", idlabel);
			if(idendofline==-1){
				return -1;
			}else{
				String line=info.substring(idlabel, idendofline);
				line=line.replaceFirst(label+"", "");
				/*replace first to get a substring that begin with a number*/
				int debutEntier=-1;
				int finEntier=-1;
				for(int i=0;i<line.length();i++){
					if(isDouble(line.substring(i, i+1)) && debutEntier==-1){
						debutEntier=i;
					}else if(!isDouble(line.substring(i, i+1)) && finEntier==-1 && debutEntier!=-1){
						finEntier=i;
					}
				}
				return Double.parseDouble(line.substring(debutEntier,finEntier));
			}
		}catch(Exception e){
			return -1.0;
		}
	}
	
	/*------------------ Functions to get information -----*/
	public boolean isDouble( String input )  
	{  
	   try  
	   {  
	      // Prefixing "0" lets a lone "." parse as "0.", so decimal points stay in the number,
	      // while "-" and "," still fail.
	      Double.parseDouble("0"+input );  
	      return true;  
	   }  
	   catch( Exception e)  
	   {  
	      return false;  
	   }  
	}
	

}
