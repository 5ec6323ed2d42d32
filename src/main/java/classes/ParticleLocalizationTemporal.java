/*
 * Finds spots in each frame of the stack that was active when the object was built, and refits
 * each one over several frames using an earlier result, spinit. detectParticles starts one
 * DetectParticle thread per frame, with at most 12 running, and joins them in start order so that
 * frame results are appended in order. Each thread band-passes its frame with a difference of
 * Gaussians and ranks the strict local maxima. It then grows a region around each bright seed,
 * finds a particle of spinit inside that region, and fits that region's pixels across the
 * particle's frames with MultiModelGaussAstig. A boolean mask for each frame is shared by the seed
 * picker, the region growing and the fit, so that pixels already claimed are skipped. The other
 * helpers read numbers from slice labels and compute patches, extrema and background statistics.
 */
package classes;

import ij.IJ;
import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ParticleLocalizationTemporal {

	double FWHM=3;
	
	/**
	 * Multiplier on the robust DoG background deviation that a seed pixel must exceed in
	 * preDetection; with a deviation of 0.5, a seed needs a DoG value above 5.
	 */
	double zscore=10;
	/**
	 * Caps how many ranked local maxima each frame examines.
	 */
	int nbMaxParticle = 100;
	/**
	 * A field initialiser, so this is the stack of the image active when the object is built, not
	 * when detectParticles runs.
	 */
	ImageStack ims = IJ.getImage().getImageStack();
	int methodAstigmatism;
	
	boolean withDriftCorrection;
	/**
	 * Earlier result whose per-frame particle lists, drift arrays and flags decide which frames
	 * are processed and how each region is fitted.
	 */
	StackParticle spinit;
	
	public ParticleLocalizationTemporal(StackParticle spinit){	
		this.spinit=spinit;
		IJ.log("taille sp :"+spinit.fp.size());
		if(spinit.withDriftCorrection==false)IJ.log("Problem : the method prefers working with drift corrected data");
		
		// Only the two flags are copied here; every thread reads the particle lists and drift
		// arrays directly from spinit.
		this.withDriftCorrection=spinit.withDriftCorrection;
		this.methodAstigmatism=spinit.methodAstigmatism;
	}
	
	/**
	 * Builds sp from spinit, then adds one FrameParticles per slice in slice order. The order
	 * holds because each thread is joined in the order it was started.
	 */
	public StackParticle detectParticles(){	
		StackParticle sp = new StackParticle(spinit);
		int threadNumber=12;
		ArrayList<DetectParticle> dp = new ArrayList<DetectParticle>();
		for(int i=1;i<=ims.size();i++){
			IJ.log("processing "+i+"th image");
			
			// A label without this key, or a null label, makes getInfoLabelDouble return -1, and
			// the 1-based slice number is then used instead.
			Double slicePosition = getInfoLabelDouble(ims.getSliceLabel(i), "\"SlicePosition\":");
			if(slicePosition==-1)slicePosition=(double)i;
			
			// When 12 threads are in flight, waits for the oldest before starting another, which
			// bounds concurrency and keeps the appended results in frame order.
			if(dp.size()==threadNumber){
				try{
					dp.get(0).join();
					sp.fp.add(dp.get(0).fp);
					dp.remove(0);				
				}catch(Exception e){IJ.log("problem join thread "+e);}
				
			}
			if(dp.size()<threadNumber){
				// Frames are passed 0-based; run() adds one back for ImageStack.getProcessor.
				DetectParticle ddp = new DetectParticle(ims,i-1,slicePosition);
				ddp.start();
				dp.add(ddp);
			}else IJ.log("bizarre !! ");
			
		}
		// The size is taken once because each pass removes the head of dp.
		int tailleDP=dp.size();
		for(int y=0;y<tailleDP;y++){
			try{		
				dp.get(0).join();
				sp.fp.add(dp.get(0).fp);
				dp.remove(0);			
			}catch(Exception e){IJ.log("problem join thread "+e);}	
		}
		
		return sp;
	}

	
	/**
	 * Detects and refits the spots of one frame on its own thread, collecting them in fp. It reads
	 * the outer object's spinit and settings without writing them.
	 */
	class DetectParticle extends Thread {

		ImageStack ims;
		Double slicePosition;
		int numFrame;
		public FrameParticles fp;
		DetectParticle(ImageStack ims, int numFrame, Double slicePosition){
			this.ims=ims;
			this.slicePosition=slicePosition;
			this.numFrame=numFrame;
			fp=new FrameParticles(numFrame);
		}
		
		@Override
		public void run(){
			
			// Canvas into which detectOneParticle writes the fitted model of each spot.
			ImageProcessor iptest =  new FloatProcessor(ims.getWidth(), ims.getHeight());
			// With stdLow=2 and stdHigh=1, the wider blur is subtracted from the narrower one, so
			// spots about the size of the PSF come out positive.
			ImageProcessor ipDoG = getDoG(ims.getProcessor(numFrame+1),2,1);
			
			int[][] vect = getVectLocalMax(ipDoG);
			// Despite its name, this sorts candidates by column 0 in descending order, so the
			// brightest maxima are tried first.
			unsort(vect);
			boolean[][] mask = new boolean[ims.getWidth()][ims.getHeight()];
			for(int j=0;j<ims.getWidth();j++)for(int jj=0;jj<ims.getHeight();jj++)mask[j][jj]=false;
			
			// Robust noise level of the DoG, used as the unit for the zscore threshold.
			double stdBack=stdBackgroundDoG(ipDoG);
			
			// The returned value is used as an index into spinit.fp; -1 or an index past the end
			// skips the whole frame.
			int positNumFrameSPINIT = spinit.get(numFrame);
			if(positNumFrameSPINIT>=spinit.fp.size()||positNumFrameSPINIT==-1)
				IJ.log("frame "+numFrame+" not processed... is there any particle on it after temporal fusion ?");
			else {
				// n is both the loop count and the start index for the search, so at most
				// nbMaxParticle seeds are tried.
				for(int n=0;n<vect.length && n<nbMaxParticle;n++){
	
					// Returns the first candidate at index n or later whose pixel is not yet
					// masked; if all are masked it returns zeros, so pixel (0,0) becomes the seed.
					int[] maxs = myGetMaxPositions(vect, mask,n);
					
					// The result holds offsets from the seed, [startX, endX, startY, endY], with
					// the ends exclusive; null means the seed failed the threshold or the region
					// was too small or too large.
					int[] position = preDetection(ipDoG, stdBack, mask, maxs[1], maxs[2]);
					
					if(position!=null){
						// Searches this frame's fused particles for the first one whose X,Y lies
						// inside the grown region, bounds included. If none does, the candidate is
						// skipped; an empty list throws on get(0) and lands in the catch, which
						// also skips it.
						int idParticle=0;
						try{
							// look for the fused particle lying inside the detected region
							while(spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).X<(maxs[1]+position[0]) || spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).X>(maxs[1]+position[1]) || spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).Y<(maxs[2]+position[2]) || spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).Y>(maxs[2]+position[3])){
								idParticle++;
							if(idParticle==spinit.fp.get(positNumFrameSPINIT).particles.size())break;}
							if(idParticle==spinit.fp.get(positNumFrameSPINIT).particles.size())continue;
						}catch(Exception tyyt){
							IJ.log("BEUG 1 "+idParticle+"  "+spinit.fp.get(positNumFrameSPINIT).particles.size());
							IJ.log("BEUG 2 "+numFrame+"  "+spinit.fp.size());
							IJ.log("BEUG 3 "+position.length+"  "+maxs.length);
							continue;
						}
						// Copies the region from every frame from the matched particle's frame to
						// its frameEnd inclusive, giving an array of [frame][x][y].
						double[][][] m = extractPatch(ims,maxs[1]+position[0],maxs[1]+position[1],maxs[2]+position[2],maxs[2]+position[3],spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).frame,spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).frameEnd+1);
					
						double X;
						double Y;
						if(withDriftCorrection){
							X = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).X_drift_corrected;
							Y = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).Y_drift_corrected;
						}
						else{
							X = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).X;
							Y = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).Y;
						}
						double Sx = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).Sx;
						double Sy = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).Sy;
						double I = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).I;
						double BG = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).BG;
					
						// Number of frames the fused particle spans; frame 10 to frameEnd 14 gives
						// 5.
						int nbStack = spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).frameEnd+1-spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle).frame;					
				
						// Spans of 200 or more frames, or a single frame, are not refitted: the
						// fused particle is added unchanged, and its slicePosition is not set
						// here.
						if(nbStack>=200 || nbStack<=1){
							fp.particles.add(spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle));						
						}else{ 
							
							double[] driftX = null;
							double[] driftY = null;
							if(withDriftCorrection){
								driftX = new double[nbStack];
								driftY = new double[nbStack];
								// Takes nbStack consecutive drift values starting at this thread's
								// frame index.
								for(int it=0;it<nbStack;it++){
									driftX[it]=spinit.driftX[numFrame+it];
									driftY[it]=spinit.driftY[numFrame+it];
								}
							}
							// Seeds the fit with the fused particle's values; a null result adds
							// nothing.
							Particle p = detectOneParticle(m,maxs[1],maxs[2],X,Y,Sx,Sy,I,BG,position[0],position[2],mask,iptest,numFrame,n,driftX,driftY,spinit.fp.get(positNumFrameSPINIT).particles.get(idParticle));
							if(p!=null){
								p.slicePosition=slicePosition;
								fp.particles.add(p);
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Sorts in place by column 0, largest first, and changes the order of the rows in vect.
	 */
	void unsort(int[][] vect){
		Arrays.sort(vect, new Comparator<int[]>() {
		    @Override
		    public int compare(int[] o1, int[] o2) {
		    	return Integer.valueOf(o2[0]).compareTo(Integer.valueOf(o1[0]));
		    }
		});
				
	}
	/**
	 * Returns a new float image equal to the image blurred with stdHigh minus the image blurred
	 * with stdLow; the input is not changed because both blurs work on duplicates.
	 */
	public ImageProcessor getDoG(ImageProcessor ip, double stdLow,double stdHigh){
		ImageProcessor ipGauss = new FloatProcessor(ip.getWidth(), ip.getHeight());
		ImageProcessor spip = ip.duplicate();
		ImageProcessor lpip = ip.duplicate();
		GaussianBlur gblur = new GaussianBlur();
		// 0.02 is the kernel accuracy argument of ImageJ's GaussianBlur.
		gblur.blurGaussian(spip,stdHigh,stdHigh,0.02);
		gblur.blurGaussian(lpip,stdLow,stdLow,0.02);
		
		for(int j=0;j<ipGauss.getWidth();j++)for(int jj=0;jj<ipGauss.getHeight();jj++){
			float s=spip.getPixelValue(j, jj)-lpip.getPixelValue(j, jj);
			ipGauss.putPixelValue(j, jj,s);
		}
		
		return ipGauss;
	}
	
	/**
	 * Fits the patch stack m, places the fitted position back in image coordinates, and rewrites
	 * the frame's mask over the patch from the fitted model. x and y are the seed, and debutX and
	 * debutY are the region's start offsets, which are zero or negative.
	 */
	public Particle detectOneParticle(double[][][] m, int x, int y, double X, double Y, double Sx, double Sy, double I, double BG, int debutX, int debutY, boolean[][] mask,ImageProcessor result, int frame, int id, double[] driftX, double[] driftY, Particle pPrevious){
		
		Particle p = null;
		PolynomialFit pf = null; //gérer après 
		MultiModelGaussAstig mgab = null;
		if(withDriftCorrection){
			mgab = new MultiModelGaussAstig(m,methodAstigmatism,driftX,driftY);
		}
		else mgab = new MultiModelGaussAstig(m,methodAstigmatism);
		// The start position is given relative to the patch origin; with X=52.3, x=50 and
		// debutX=-3, the fit starts at 5.3.
		mgab.initParampeters(I, (X-x-debutX), (Y-y-debutY), Sx, Sy, BG);
		mgab.run();
	
		if(pf==null){
			// With drift correction, the previous particle's X and Y are kept in the main slots
			// and the fitted image position is passed as an extra pair with the previous drift.
			if(withDriftCorrection)p = new Particle(id, frame,pPrevious.frameEnd, pPrevious.X, pPrevious.Y, mgab.getSx(), mgab.getSy(), mgab.thetaIsum, mgab.thetaBGmean, (x+debutX)+mgab.getX(), (y+debutY)+mgab.getY(),pPrevious.drift_X,pPrevious.drift_Y);
			else p = new Particle(id, frame,pPrevious.frameEnd, (x+debutX)+mgab.getX(), (y+debutY)+mgab.getY(), mgab.getSx(), mgab.getSy(), mgab.thetaIsum, mgab.thetaBGmean);
		}else{
			IJ.log("to be implemented");
		}
		
		// mu is read from the first model only and is assumed to have the same width and height as
		// the patch, since it is written back at offset x+debutX, y+debutY.
		double mu[][]=mgab.mga[0].getMu();
		double maxi = getMax(mu);
		double mini = getMin(mu);
		
		
		for(int i=0,j=x+debutX;i<mu.length;i++,j++)for(int ii=0,jj=y+debutY;ii<mu[0].length;ii++,jj++){
			// Keeps pixels above exp(-2), about 13.5 percent of the model's range above its
			// minimum. For a Gaussian on a flat floor this is the contour at two standard
			// deviations. Pixels below it are cleared, which can undo marks made by preDetection.
			if(mu[i][ii]-mini>Math.exp(-2)*(maxi-mini)){
				mask[j][jj]=true;
			}else mask[j][jj]=false;
		}
		
		// Writes the model into result only where it is above the same contour, keeping the larger
		// value where spots overlap.
		for(int i=0,j=x+debutX;i<mu.length;i++,j++)for(int ii=0,jj=y+debutY;ii<mu[0].length;ii++,jj++){
			if(mu[i][ii]-mini>Math.exp(-2)*(maxi-mini)){
				result.putPixelValue(j, jj,Math.max(result.getPixelValue(j, jj),mu[i][ii]));	
			}
			
		}
		return p;
	}
	
	/**
	 * Returns a clipped RMS: first the RMS of all pixels, then the RMS of only those pixels whose
	 * magnitude is below twice that value. This removes bright spots from the noise estimate.
	 * Neither pass subtracts a mean, so the DoG is treated as being centred on zero.
	 */
	double stdBackgroundDoG(ImageProcessor ip){

		double count=0;
		
		double std1=0;
		for(int i=0;i<ip.getWidth();i++)for(int ii=0;ii<ip.getHeight();ii++){
			std1+=ip.getPixelValue(i, ii)*ip.getPixelValue(i, ii);
			count++;
		}
		std1/=count;
		std1 = Math.sqrt(std1);
		
		count=0;
		double std2=0;
		for(int i=0;i<ip.getWidth();i++)for(int ii=0;ii<ip.getHeight();ii++){
			if(Math.abs(ip.getPixelValue(i, ii))<2*std1){
				std2+=ip.getPixelValue(i, ii)*ip.getPixelValue(i, ii);
				count++;
			}
		}
		// If no pixel passes, which happens when the first RMS is 0, this returns NaN, and the
		// zscore comparison in preDetection then rejects every seed.
		std2/=count;
		std2 = Math.sqrt(std2);
		return std2;
	}
	
	
	/**
	 * Grows a rectangle around the seed (x,y). Each round tries to add the next row or column on
	 * each of the four sides, plus the four diagonal corners. Every pixel accepted is marked in
	 * mask, and these marks stay there even when null is returned.
	 */
	int[] preDetection(ImageProcessor ip,double stdBackground, boolean[][] mask,int x, int y){
		// grows a region from the seed pixel while the values keep decreasing away from it
		
		
		int stepXm=-1;
		int stepXp=1;
		int stepYm=-1;
		int stepYp=1;
		
		boolean stopPlusY=false;
		boolean stopPlusX=false;
		boolean stopMinusY=false;
		boolean stopMinusX=false;
		boolean ok=true;
		
		// Only a seed above zscore times the background deviation starts growth, and only such a
		// seed is masked.
		if(ip.getPixelValue(x, y)>stdBackground*zscore){
			mask[x][y]=true;
			while(ok){
			//détection pixel suivant la ligne :
				boolean okminusY=false;
				// The candidate row is tested over the inner columns only; a pixel is accepted
				// when it is no brighter than its brightest masked neighbour in the row below it,
				// so growth follows values that do not rise.
				if(!stopMinusY)for(int i=stepXm+1;i<=stepXp-1;i++){
					if(x+i>=0 && y+stepYm>=0 && x+i<ip.getWidth() && y+stepYm<ip.getHeight()){
						if(mask[x+i][y+stepYm]){
							stopMinusY=true;
						}else{
							double maxiNeighbor=0;
							// maxiNeighbor starts at 0, so a pixel at or below zero is always
							// accepted, even with no masked neighbour.
							for(int j=-1;j<2;j++)if(x+i+j>=0 && y+stepYm+1>=0 && x+i+j<ip.getWidth() && y+stepYm+1<ip.getHeight() && mask[x+i+j][y+stepYm+1] && ip.getPixelValue(x+i+j, y+stepYm+1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+i+j, y+stepYm+1);
							if(ip.getPixelValue(x+i, y+stepYm)<=maxiNeighbor){
								okminusY=true;
								mask[x+i][y+stepYm]=true;
							}else stopMinusY=true;
						}
					}
				}
				boolean okplusY=false;
				if(!stopPlusY)for(int i=stepXm+1;i<=stepXp-1;i++){
					if(x+i>=0 && y+stepYp>=0 && x+i<ip.getWidth() && y+stepYp<ip.getHeight())
					{
						if(mask[x+i][y+stepYp])stopPlusY=true;
						double maxiNeighbor=0;
						for(int j=-1;j<2;j++)if(x+i+j>=0 && y+stepYp-1>=0 && x+i+j<ip.getWidth() && y+stepYp-1<ip.getHeight() && mask[x+i+j][y+stepYp-1] && ip.getPixelValue(x+i+j, y+stepYp-1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+i+j, y+stepYp-1);
						if(ip.getPixelValue(x+i, y+stepYp)<=maxiNeighbor){
							okplusY=true;
							mask[x+i][y+stepYp]=true;
						}else stopPlusY=true;
					}
				}
				boolean okminusX=false;
				if(!stopMinusX)for(int i=stepYm+1;i<=stepYp-1;i++){
					if(x+stepXm>=0 && y+i>=0 && x+stepXm<ip.getWidth() && y+i<ip.getHeight())
					{
						double maxiNeighbor=0;
						if(mask[x+stepXm][y+i])stopMinusX=true;
						for(int j=-1;j<2;j++)if(x+stepXm+1>=0 && y+i+j>=0 && x+stepXm+1<ip.getWidth() && y+i+j<ip.getHeight() && mask[x+stepXm+1][y+i+j] && ip.getPixelValue(x+stepXm+1, y+i+j)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+i+j);
						if(ip.getPixelValue(x+stepXm, y+i)<=maxiNeighbor){
							okminusX=true;
							mask[x+stepXm][y+i]=true;
						}else stopMinusX=true;
					}
				}
				boolean okplusX=false;
				if(!stopPlusX)for(int i=stepYm+1;i<=stepYp-1;i++){
					if(x+stepXp>=0 && y+i>=0 && x+stepXp<ip.getWidth() && y+i<ip.getHeight()){
						double maxiNeighbor=0;
						if(mask[x+stepXp][y+i])stopPlusX=true;
						for(int j=-1;j<2;j++)if(x+stepXp-1>=0 && y+i+j>=0 && x+stepXp-1<ip.getWidth() && y+i+j<ip.getHeight() && mask[x+stepXp-1][y+i+j] && ip.getPixelValue(x+stepXp-1, y+i+j)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+i+j); 

						if(ip.getPixelValue(x+stepXp, y+i)<=maxiNeighbor){
							okplusX=true;
							mask[x+stepXp][y+i]=true;
						}else stopPlusX=true;
					
					}						
				}
				
				// Like the other three corners, only a brighter corner pixel stops both the -X and -Y sides.
				if(!stopMinusX && !stopMinusY && y+stepYm>=0 && x+stepXm>=0 && !mask[x+stepXm][y+stepYm]){
					//pixel coin -1 -1
					double maxiNeighbor = 0;
					if(mask[x+stepXm+1][y+stepYm] && ip.getPixelValue(x+stepXm+1, y+stepYm)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+stepYm);
					if(mask[x+stepXm+1][y+stepYm+1] && ip.getPixelValue(x+stepXm+1, y+stepYm+1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+stepYm+1);
					if(mask[x+stepXm][y+stepYm+1] && ip.getPixelValue(x+stepXm, y+stepYm+1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXm, y+stepYm+1);
					if(ip.getPixelValue(x+stepXm, y+stepYm)<=maxiNeighbor){
						okminusX=true;
						okminusY=true;
						mask[x+stepXm][y+stepYm]=true;
					}else {stopMinusX=true;stopMinusY=true;}
				}
				if(!stopMinusX && !stopPlusY && x+stepXm>=0 && y+stepYp<ip.getHeight() && !mask[x+stepXm][y+stepYp]){
					//pixel coin -1 1
					double maxiNeighbor = 0;
					if(mask[x+stepXm+1][y+stepYp] && ip.getPixelValue(x+stepXm+1, y+stepYp)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+stepYp);
					if(mask[x+stepXm+1][y+stepYp-1] && ip.getPixelValue(x+stepXm+1, y+stepYp-1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXm+1, y+stepYp-1);
					if(mask[x+stepXm][y+stepYp-1] && ip.getPixelValue(x+stepXm, y+stepYp-1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXm, y+stepYp-1);
					
					if(ip.getPixelValue(x+stepXm, y+stepYp)<=maxiNeighbor){
						okminusX=true;
						okplusY=true;
						mask[x+stepXm][y+stepYp]=true;
					}else {stopMinusX=true;stopPlusY=true;}
				}
				if(!stopPlusX && !stopMinusY && y+stepYm>=0 && x+stepXp<ip.getWidth() && !mask[x+stepXp][y+stepYm]){
					//pixel coin 1 -1
					double maxiNeighbor = 0;
					if(mask[x+stepXp-1][y+stepYm] && ip.getPixelValue(x+stepXp-1, y+stepYm)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+stepYm);
					if(mask[x+stepXp-1][y+stepYm+1] && ip.getPixelValue(x+stepXp-1, y+stepYm+1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+stepYm+1);
					if(mask[x+stepXp][y+stepYm+1] && ip.getPixelValue(x+stepXp, y+stepYm+1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXp, y+stepYm+1);
					
					if(ip.getPixelValue(x+stepXp, y+stepYm)<=maxiNeighbor){
						okplusX=true;
						okminusY=true;
						mask[x+stepXp][y+stepYm]=true;
					}else {stopPlusX=true;stopMinusY=true;}
				}
				if(!stopPlusX && !stopPlusY && x+stepXp<ip.getWidth() && y+stepYp<ip.getHeight() && !mask[x+stepXp][y+stepYp]){
					//pixel coin 1 1
					double maxiNeighbor = 0;
					if(mask[x+stepXp-1][y+stepYp] && ip.getPixelValue(x+stepXp-1, y+stepYp)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+stepYp);
					if(mask[x+stepXp-1][y+stepYp-1] && ip.getPixelValue(x+stepXp-1, y+stepYp-1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXp-1, y+stepYp-1);
					if(mask[x+stepXp][y+stepYp-1] && ip.getPixelValue(x+stepXp, y+stepYp-1)>maxiNeighbor)maxiNeighbor=ip.getPixelValue(x+stepXp, y+stepYp-1);
					
					if(ip.getPixelValue(x+stepXp, y+stepYp)<=maxiNeighbor){
						okplusX=true;
						okplusY=true;
						mask[x+stepXp][y+stepYp]=true;
					}else {stopPlusX=true;stopPlusY=true;}
				}
				// A side moves outward only if it accepted a pixel and was not stopped. A side at
				// the image border tests nothing, so it simply stops moving without being flagged.
				if(okminusY && !stopMinusY)stepYm--;
				if(okminusX && !stopMinusX)stepXm--;
				if(okplusY && !stopPlusY)stepYp++;
				if(okplusX && !stopPlusX)stepXp++;
				
				// Growth ends when a round adds nothing or all four sides are stopped.
				if(!okminusY && !okplusY && !okminusX && !okplusX)ok=false;
				if(stopMinusY && stopMinusX && stopPlusY && stopPlusX)ok=false;
			}
			
			// Each step points at the first row or column that was not kept, so the kept range is
			// step+1 to step, exclusive. For example, stepXm=-4 and stepXp=4 give debutX=-3 and
			// finX=4, which means columns -3 to 3.
			int debutX=stepXm+1;
			int finX=stepXp;
			int debutY=stepYm+1;
			int finY=stepYp;
			// The region must reach at least 2 pixels on every side of the seed, so it is at least
			// 5 by 5.
			if(-debutX<2 || finX<3 || -debutY<2 || finY<3){
				return null;
			} 
			// The region may reach at most 25 pixels on every side, so it is at most 51 by 51.
			if(-debutX>25 || finX>26 || -debutY>25 || finY>26)return null; 
			else {
				int[] res = new int[4];
				res[0]=debutX;
				res[1]=finX;
				res[2]=debutY;
				res[3]=finY;
				return res;
			}
			
			
		}else return null;
		
	}
	
	
	/**
	 * Flattens every pixel into {value, x, y}, with the rows in column-major order at index
	 * x*height+y.
	 */
	int[][] getVect(ImageProcessor ip){
		int[][] vect = new int[ip.getWidth()*ip.getHeight()][3];
		int H=ip.getHeight();
		for(int i=0,W=ip.getWidth();i<W;i++)for(int j=0;j<ip.getHeight();j++){
			vect[i*H+j][0]=ip.get(i,j);
			vect[i*H+j][1]=i;
			vect[i*H+j][2]=j;
		}
		return vect;
	}
	
	/**
	 * Collects {value, x, y} for every pixel, away from the outer one-pixel border, that is
	 * strictly greater than all 48 other pixels of its 7 by 7 neighbourhood; ties mean the pixel
	 * is not a maximum.
	 */
	int[][] getVectLocalMax(ImageProcessor ip){
		int decalFilter=3;
		ArrayList<int[]> al = new ArrayList<int[]>();
		int ny=0;
		for(int i=1,W=ip.getWidth();i<W-1;i++){
			
			for(int j=1;j<ip.getHeight()-1;j++){
				boolean ok=true;
				BreakOutOfLoops:
				for(int a=-decalFilter;a<=decalFilter;a++){				
					for(int aa=-decalFilter;aa<=decalFilter;aa++){
						if(a==0 && aa==0)continue;
						if(ip.getPixelValue(i, j)>ip.getPixelValue(i+a, j+aa)){}
						else{ok=false;break BreakOutOfLoops;}
						
					}
				}
				if(ok){ // local max
					int[] candidate = new int[3];
					candidate[0]=ip.get(i,j);
					candidate[1]=i;
					candidate[2]=j;
					al.add(candidate);
				}else ny++;
			}
		}
		int[][] vect = new int[al.size()][3];
		for(int i=0;i<al.size();i++){
			vect[i]=al.get(i);
		}
		return vect;
	}
	
	/**
	 * Mirror of getVectLocalMax: keeps pixels strictly smaller than every other pixel of their 7
	 * by 7 neighbourhood.
	 */
	int[][] getVectLocalMin(ImageProcessor ip){
		int decalFilter=3;
		ArrayList<int[]> al = new ArrayList<int[]>();
		int ny=0;
		for(int i=1,W=ip.getWidth();i<W-1;i++){
			
			for(int j=1;j<ip.getHeight()-1;j++){
				boolean ok=true;
				BreakOutOfLoops:
				for(int a=-decalFilter;a<=decalFilter;a++){				
					for(int aa=-decalFilter;aa<=decalFilter;aa++){
						if(a==0 && aa==0)continue;
						if(ip.getPixelValue(i, j)<ip.getPixelValue(i+a, j+aa)){}
						else{ok=false;break BreakOutOfLoops;}
						
					}
				}
				if(ok){ // local min
					int[] candidate = new int[3];
					candidate[0]=ip.get(i,j);
					candidate[1]=i;
					candidate[2]=j;
					al.add(candidate);
				}else ny++;
			}
		}
		int[][] vect = new int[al.size()][3];
		for(int i=0;i<al.size();i++){
			vect[i]=al.get(i);
		}
		return vect;
	}
	
	
	/**
	 * Copies the half-open rectangle [debutX,finX) by [debutY,finY) into an array indexed [x][y].
	 */
	double[][] extractPatch(ImageProcessor ip, int debutX, int finX, int debutY, int finY){
		double[][] x = new double[finX-debutX][finY-debutY];
		for(int i=debutX,ii=0;i<finX;i++,ii++)for(int j=debutY,jj=0;j<finY;j++,jj++){
			x[ii][jj]=ip.getPixelValue(i, j);
		}
		return x;
	}
	
	/**
	 * Same rectangle taken from the 0-based frames debutZ to finZ-1; each frame k is read from the
	 * stack's 1-based slice k+1.
	 */
	double[][][] extractPatch(ImageStack ims,int debutX, int finX, int debutY, int finY, int debutZ,int finZ){
		double[][][] x = new double[finZ-debutZ][finX-debutX][finY-debutY];
		for(int k=debutZ,kk=0;k<finZ;k++,kk++){
			ImageProcessor ip = ims.getProcessor(k+1);
			for(int i=debutX,ii=0;i<finX;i++,ii++){
				for(int j=debutY,jj=0;j<finY;j++,jj++){
					x[kk][ii][jj]=ip.getPixelValue(i, j);
				}
			}
		}
		return x;
	}
	
	/**
	 * Writes x back into the same half-open rectangle. It silently does nothing when the sizes
	 * differ, and it requires x to have at least one row.
	 */
	void setPatch(ImageProcessor ip, int debutX, int finX, int debutY, int finY, double[][] x){
		if(x.length!=(finX-debutX) || x[0].length!=(finY-debutY)){
			return;
		}
		for(int i=debutX,ii=0;i<finX;i++,ii++)for(int j=debutY,jj=0;j<finY;j++,jj++){
			ip.putPixelValue(i, j, x[ii][jj]);
		}
	}
	
	/**
	 * Returns {mean, population std} over the 7 by 7 neighbourhoods of the last 50 entries of v.
	 * On a list sorted in descending order these are the weakest candidates. Pixels outside the
	 * image are skipped, and an empty v gives NaN.
	 */
	double[] meanBackground(ImageProcessor ip, int[][] v){
		double mean=0;
		int nbBack=50;
		double count=0; 
		for(int i=v.length-1,k=0;k<nbBack&&i>=0;i--,k++){
			for(int a=-3;a<=3;a++){
				for(int aa=-3;aa<=3;aa++){
					if(v[i][1]+a>=0 && v[i][2]+aa>=0 && v[i][1]+a<ip.getWidth() && v[i][2]+aa<ip.getHeight()){
						mean+=ip.getPixelValue(v[i][1]+a, v[i][2]+aa);
						count++;
					}
				}
			}
		}
		double std=0;
		mean/=count;
		for(int i=v.length-1,k=0;k<nbBack&&i>=0;i--,k++){
			for(int a=-3;a<=3;a++){
				for(int aa=-3;aa<=3;aa++){
					if(v[i][1]+a>=0 && v[i][2]+aa>=0 && v[i][1]+a<ip.getWidth() && v[i][2]+aa<ip.getHeight())
						std+=(ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean)*(ip.getPixelValue(v[i][1]+a, v[i][2]+aa)-mean);
				}
			}
		}
		std/=count;
		std=Math.sqrt(std);
		double[] r = new double[2];
		r[0]=mean;
		r[1]=std;
		return r;
	}
	
	/**
	 * Both extrema scans require x to be non-empty and rectangular, since they start from x[0][0]
	 * and use x[0].length for every row.
	 */
	double getMax(double[][] x){
		double m = x[0][0];
		for(int i=0;i<x.length;i++)for(int ii=0;ii<x[0].length;ii++)if(x[i][ii]>m)m=x[i][ii];
		return m;
	}
	
	double getMin(double[][] x){
		double m = x[0][0];
		for(int i=0;i<x.length;i++)for(int ii=0;ii<x[0].length;ii++)if(x[i][ii]<m)m=x[i][ii];
		return m;
	}
	
	/**
	 * Returns {value, x, y} of the first entry from fromN onward whose pixel is not masked, or
	 * three zeros if there is none.
	 */
	public int[] myGetMaxPositions(int[][] v, boolean[][] mask,int fromN){
		int[] results = new int[3];
		results[0]=0;
		results[1]=0;
		results[2]=0;
		for(int i=fromN;i<v.length;i++){
			if(!mask[v[i][1]][v[i][2]]){
				results[0]=v[i][0];
				results[1]=v[i][1];
				results[2]=v[i][2];
				break;
			}
		}	
		return results;
		
	}
	/**
	 * Same search, but the pixel must be clear in both masks.
	 */
	public int[] myGetMaxPositions(int[][] v, boolean[][] mask1, boolean[][] mask2, int fromN){
		int[] results = new int[3];
		results[0]=0;
		results[1]=0;
		results[2]=0;
		for(int i=fromN;i<v.length;i++){
			if(!mask1[v[i][1]][v[i][2]] && !mask2[v[i][1]][v[i][2]]){
				results[0]=v[i][0];
				results[1]=v[i][1];
				results[2]=v[i][2];
				break;
			}
		}	
		return results;
		
	}
	
	
	/**
	 * Finds label in info, keeps the rest of that line, and parses the first run of digits. A
	 * minus sign is not a digit, so negatives lose their sign. A missing newline returns -1. A
	 * missing label, or a number that runs to the end of the line, throws, because nothing here is
	 * caught.
	 */
	int getInfoLabelInt(String info, String label){
		int idlabel = info.indexOf(label);
		int idendofline = info.indexOf("\n",idlabel);
		if(idendofline==-1)return -1;
		String line = info.substring(idlabel,idendofline);
		line = line.replaceFirst(label+"","");
		int debutEntier=-1;
		int finEntier=-1;
		for(int i=0;i<line.length();i++){
			if(isInteger(line.substring(i, i+1)) && debutEntier==-1)debutEntier=i;
			else if(!isInteger(line.substring(i, i+1)) && finEntier==-1 && debutEntier!=-1)finEntier=i;
		}
		return Integer.parseInt(line.substring(debutEntier, finEntier));
	}
	
	/**
	 * Called with a single character, so it tests whether that character is a digit.
	 */
	public boolean isInteger( String input ){
	    try{
	      Integer.parseInt( input );
	      return true;
	    }
	    catch( Exception e ){
	      return false;
	    }
	  }
	
	/**
	 * Finds label in info, keeps the rest of that line, and parses the first run of characters
	 * accepted by isDouble. For the line "SlicePosition": 12.5, the rest is " 12.5,". The space is
	 * accepted because parseDouble ignores surrounding blanks, the comma ends the run, and 12.5 is
	 * returned. Any failure returns -1.0.
	 */
	double getInfoLabelDouble(String info, String label){
		try{
			int idlabel = info.indexOf(label);
			int idendofline = info.indexOf("\n",idlabel);
			if(idendofline==-1)return -1;
			String line = info.substring(idlabel,idendofline);
			line = line.replaceFirst(label+"","");
			int debutEntier=-1;
			int finEntier=-1;
			for(int i=0;i<line.length();i++){
				if(isDouble(line.substring(i, i+1)) && debutEntier==-1)debutEntier=i;
				else if(!isDouble(line.substring(i, i+1)) && finEntier==-1 && debutEntier!=-1)finEntier=i;
			}
			return Double.parseDouble(line.substring(debutEntier, finEntier));
		}catch(Exception e){return -1.0;}
	}
	
	/**
	 * The leading "0" lets a lone "." parse, so a decimal point counts as part of a number.
	 */
	public boolean isDouble( String input ){
	    try{
	      Double.parseDouble( "0"+input );
	      return true;
	    }
	    catch( Exception e ){
	      return false;
	    }
	  }
	

	
}
