/*
 * Estimates a shared pupil phase (Zernike coefficients held by dpmodel), a sphere center and a
 * focus depth from a stack of frames of emitters lying on a sphere of known radius. run fits a
 * smooth background, takes an intensity-weighted center, detects candidate spots frame by frame
 * with a difference of Gaussians, then refits score-ranked subsets of growing size. Every
 * parameter is refined the same way: three total-likelihood evaluations give a curvature-scaled
 * finite-difference step, and a step is kept only if the total drops. Totals come from
 * computeModel, which feeds molecules to a pool of worker threads that share freePositT and
 * totNumberComputed under monitorT, so workers must be started before the first evaluation and
 * killed at the end.
 */
package classes.cudaProcess;

import classes.ImageShow;
import classes.PolynomialFit;

import ij.IJ;
import ij.plugin.filter.GaussianBlur;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PhaseRetrievalSphere {

	
	/**
	 * Count of jobs finished by workers during the current computeModel call; reset at its start
	 * and incremented only under monitorT.
	 */
	int totNumberComputed=0;
	/**
	 * Lock and wait/notify channel between computeModel and the workers; it guards freePositT and
	 * totNumberComputed.
	 */
	private Object              monitorT; 	
	
	/**
	 * A pixel can become a candidate only if its difference-of-Gaussians value exceeds this.
	 */
	double thresholdDOG = 2;
	double thresholdPhotonCount = 0;
	/**
	 * The first sigma is narrower, so blur(3) minus blur(4) is positive on compact bright spots.
	 */
	double[] dogBlurParam = new double[]{3,4};
	int iterMaxLocalization = 10;
	
	
	double radius;
	double xystep;

	double[][][] image;
	int width;
	int height;
	int frame;
	double centerX;
	double centerY;
	/**
	 * Shared focus depth copied into every selected molecule; only initFocusZ and updateFocus
	 * change it.
	 */
	double focusZ=0;
	
	DataPhase dp;
	int patchSize;	
	double[][] background;
	
	
	ArrayList<PhaseRetrievalMolecule> mol = new ArrayList<PhaseRetrievalMolecule>();//selected subset of the molecules
	ArrayList<PhaseRetrievalMolecule> molFull = new ArrayList<PhaseRetrievalMolecule>();//full set of the molecules
	
	LocalizationSphereMany[] loc;
	ComputeT[] compT;
	/**
	 * Slot indices of idle workers: computeModel takes from the front, a worker appends its own id
	 * when done.
	 */
	ArrayList<Integer> freePositT=new ArrayList<Integer>();
	DataPhase dpmodel;
	/**
	 * Number of worker threads and localizers, and so the most molecules in flight at once.
	 */
	int many = 100;
	
	
	
	/**
	 * dpmodel is the same object as dp, so setSizeoutput and setMany change the caller's instance;
	 * one localizer with z bounds radius±0.3 and one worker are built per slot, but threads are
	 * not started here.
	 */
	public PhaseRetrievalSphere(double[][][] image, DataPhase dp, double radius) {
		
		dpmodel = dp;
		
		dpmodel.setSizeoutput(dp.param.sizeoutput);
		dpmodel.setMany(many);
		
		loc = new LocalizationSphereMany[many];
		monitorT            = new Object(); 
		compT = new ComputeT[many];
		for(int up=0; up<many;up++)
		{
			loc[up] = new LocalizationSphereMany(1, dpmodel, iterMaxLocalization, -radius-0.3, radius+0.3);
			compT[up]   = new ComputeT(up);
		}
		
		this.radius = radius;
		
		this.dp = dp;
		patchSize = dp.param.sizeoutput;
		
		this.image = image;
		frame = image.length;
		width = image[0].length;
		height = image[0][0].length;
		xystep = dp.param.xystep;
    }

	public void run() {

		// Order matters: initCenter and predetection both read background, and predetection stores
		// the center in each molecule.
		computeBackground();
		initCenter();
		
		predetection();

		// Workers must run before initFocusZ, whose first likelihood call waits on them.
		for(int up=0; up<many;up++)
		{
			compT[up].start();
		}
		
		manageMolecules(25);
		initFocusZ();
		
		
		// Stages at 25, 50, 75 and 100 percent; reselecting resets every chosen molecule to the
		// current shared center and focus. updatePhaseZernike(6,4) fits only coefficients 3 and 5,
		// (10,4) fits 3 to 9 except 4, and the final (15) fits every index from 3 up to 14 or
		// numCoef-1, whichever is smaller.
		for(int m=25; m<=100; m+=25)
		{
			manageMolecules(m);
			
			for(int t=0;t<10;t++)
			{
				updateFocus();
				updatePhaseZernike(6,4);
			}
			
			for(int t=0;t<10;t++)
			{
				updateCenter();
				updateFocus();
				updateLocalization();
				updatePhaseZernike(6,4);
			}
			
			for(int t=0;t<10;t++)
			{
				updateCenter();
				updateFocus();
				updateLocalization();
				updatePhaseZernike(10,4);
			}
			
			show();
		}

		
		for(int t=0;t<10;t++)
		{
			updateCenter();
			updateFocus();
			updateLocalization();
			updatePhaseZernike(15);
		}
		show();

	
		// kill then join each worker, so run returns only after all threads have left their loops.
		for(int up=0; up<many;up++)
		{
			compT[up].kill();
			
			try{
				compT[up].join();
			} catch(Exception tyty){IJ.log("join impossible!!! "+tyty);}
		}
	
	}

	

	
	/**
	 * Sorts by score scaled by 1000 and truncated, so scores closer than 0.001 tie, in descending
	 * order, and keeps round(n·percentage/100) of them; e.g. 37 molecules at 25 gives
	 * round(9.25)=9. Chosen objects are shared with molFull, not copied.
	 */
	void manageMolecules(double percentage)
	{
		if(molFull.isEmpty()){IJ.log("oops, no molecule found");return;}
		
		int[][] v = new int[molFull.size()][2];
		
		mol.clear();
		
		for(int i=0;i<molFull.size();i++){v[i][1]=i;v[i][0]=(int)(molFull.get(i).score*1000);}

		Arrays.sort(v, new Comparator<int[]>() {
			@Override
			public int compare(int[] o1, int[] o2) {
				return Integer.valueOf(o2[0]).compareTo(o1[0]);
			}});
		
		for(int i=0;i<Math.round(molFull.size()*percentage/100);i++){PhaseRetrievalMolecule pm = molFull.get(v[i][1]);pm.setCenterX(centerX);pm.setCenterY(centerY);pm.setFocusZ(focusZ);mol.add(pm);}
	}
	
	
	
	
	
	
	
	

	/**
	 * Each pixel's background is first its temporal median (the upper median for even counts: 4
	 * sorted frames give index 2), then a second-order polynomial in (x,y) is fitted to those
	 * medians so background is smooth.
	 */
	public void computeBackground()
	{
		background = new double[width][height];
		
		double[][] vectIndex=new double[2][width*height];
		double[][] vectMedian=new double[2][width*height];
		
		double[] array = new double[frame];

		
		for(int i=0;i<width;i++)
		for(int ii=0;ii<height;ii++)
		{
			for(int f=0;f<frame;f++)array[f] = image[f][i][ii];	
			
			Arrays.sort(array);
					
			vectMedian[0][i*(height)+ii] = array[frame/2];
			// Both output rows carry the same median; only the first output of transform is read
			// back.
			vectMedian[1][i*(height)+ii] = array[frame/2];
			
			vectIndex[0][i*(height)+ii] = i;
			vectIndex[1][i*(height)+ii] = ii;
		}
		
		int backgroundFitOrder = 2;

		PolynomialFit pf = new PolynomialFit(backgroundFitOrder, vectMedian ,vectIndex);
		pf.run();
		double[] v= new double[2];
		
		for(int i=0;i<width;i++)
		for(int ii=0;ii<height;ii++)
		{
			v[0]=i;v[1]=ii;
			v = pf.transform(v);
			background[i][ii]=v[0];
		}
		
	}
	
	/**
	 * Centroid of pixels whose excess over background, less 1 per frame, summed over frames,
	 * exceeds 3·sqrt(max(background,1)); the result is scaled by xystep. If no pixel passes, the
	 * 0/0 division gives NaN.
	 */
	public void initCenter()
	{
		
		centerX=0;
		centerY=0;
		
		double sumOfSum=0;
		
		for(int i=0; i<width; i++)
		for(int ii=0; ii<height; ii++)
		{
			double sum=0;
			for(int f=0; f<frame; f++)sum+=(image[f][i][ii]- background[i][ii]-1);
			
			if(sum>3*Math.sqrt((Math.max(background[i][ii],1))))//TODO CHECK IF CORRECT
			{
				centerX+=i*sum;
				centerY+=ii*sum;
				sumOfSum+=sum;
			}
		}
		
		centerX/=sumOfSum;
		centerY/=sumOfSum;
		
		centerX*=xystep;
		centerY*=xystep;
	}
	

	/**
	 * Per frame: DoG, a separable 5x5 local-maximum test, a photon-count test, then greedy
	 * suppression in decreasing DoG order so a weaker peak closer than patchSize/2 to a kept one
	 * is dropped. E.g. patchSize 16 takes offsets -8..7 and suppresses within distance 8.
	 */
	void predetection(){
		
		int minSizeNeighbor = patchSize/2;


		double[][] tmp   = new double[width][height];
		double[][] tmp2  = new double[width][height];
		
		double[][] patch = new double[patchSize][patchSize];
		
		ArrayList<Molecule> candidates = new ArrayList<Molecule>();

		int sizeNeighbor=2;
		


		boolean[][] molIsOK = new boolean[image[0].length][image[0][0].length];
		
		
		for(int f=0; f<frame; f++)
		{		
			double[][] imblur1  = blur(image[f], dogBlurParam[0]);
			double[][] imblur2  = blur(image[f], dogBlurParam[1]);
			double[][] dog      = new double[width][height];


			for(int i=0; i<width;  i++)
			for(int ii=0; ii<height; ii++)
			{
				dog[i][ii] = imblur1[i][ii] - imblur2[i][ii];
			}

			ArrayList<int[]> al = new ArrayList<int[]>();

			for(int i=0;i<width;i++)
				for(int ii=sizeNeighbor;ii<height-sizeNeighbor;ii++)
				{
					// Column pass: holds the max of dog over ±2 rows, only for pixels above
					// threshold; others are negative infinity.
					tmp[i][ii]=Double.NEGATIVE_INFINITY;if(dog[i][ii]>thresholdDOG){for(int a=-sizeNeighbor;a<=sizeNeighbor;a++)tmp[i][ii]=Math.max(dog[i][ii+a],tmp[i][ii]);}
				}

			for(int ii=0;ii<height;ii++)
				for(int i=sizeNeighbor;i<width-sizeNeighbor;i++)
				{
					// Equality with tmp means the pixel is the maximum of its column window; the
					// next check makes it the maximum of the 5x5 window.
					if(dog[i][ii]>thresholdDOG && dog[i][ii]==tmp[i][ii])
					{
						double max=Double.NEGATIVE_INFINITY;
						for(int a=-sizeNeighbor;a<=sizeNeighbor;a++)max=Math.max(tmp[i+a][ii],max);

						if(dog[i][ii]==max)
						{
							double bckg=0, nnnnn=0, photonCount=0;
							
							
							
							for(int ui=0,uj=-patchSize/2; ui<patchSize; ui++,uj++)
							for(int uii=0,ujj=-patchSize/2; uii<patchSize; uii++,ujj++)
							{
								if(i+uj>=0 && ii+ujj>=0 &&  i+uj<image[0].length && ii+ujj<image[0][0].length)
								{
									photonCount+=image[f][i+uj][ii+ujj]-background[i+uj][ii+ujj];
									bckg+=     background[i+uj][ii+ujj];
									nnnnn++;
								}
							}
							
							// Mean background over the patch pixels that lie inside the image.
							bckg/=nnnnn;
							
							
							
							
							if(photonCount>thresholdPhotonCount)
							{
								// Stored as ints scaled by 1000 (DoG, x, y, mean background,
								// photon count); divided by 1000 again at init.
								int[] v=new int[5];v[0] = (int)(dog[i][ii]*1000); v[1] = i;v[2] = ii;v[3] = (int)(bckg*1000);v[4] = (int)(photonCount*1000);
								al.add(v);
							}
						}
					}
				}

			int[][] vect = new int[al.size()][];
			for(int i=0;i<al.size();i++){vect[i] = al.get(i);}
			al.clear();

			Arrays.sort(vect, new Comparator<int[]>() {
				@Override
				public int compare(int[] o1, int[] o2) {
					return Integer.valueOf(o2[0]).compareTo(o1[0]);
				}});//sort in decreasing order


			// Reset per frame, so suppression acts only among spots of the same frame.
			for(int i=0;i<molIsOK.length;i++)
			for(int ii=0;ii<molIsOK[i].length;ii++)
			{
				molIsOK[i][ii]=true;
			}

			for(int v=0; v<vect.length; v++)
			{
				if(molIsOK[vect[v][1]][vect[v][2]])
				{

					PhaseRetrievalMolecule mol = new PhaseRetrievalMolecule();
					
					
					for(int ui=0,uj=-patchSize/2; ui<patchSize; ui++,uj++)
					for(int uii=0,ujj=-patchSize/2; uii<patchSize; uii++,ujj++)
					{
						if((vect[v][1]+uj>=0) && (vect[v][2]+ujj>=0) && (vect[v][1]+uj<image[0].length) && (vect[v][2]+ujj<image[0][0].length)){
							patch[ui][uii] = image[f][vect[v][1]+uj][vect[v][2]+ujj];
							
							double d = Math.sqrt(uj*uj+ujj*ujj);
							
							if(d<minSizeNeighbor)	molIsOK[vect[v][1]+uj][vect[v][2]+ujj]=false;							
						}
						else{
							// Patch pixels outside the image take the background at the spot's
							// center pixel.
							patch[ui][uii] = background[vect[v][1]][vect[v][2]];
						}		
					}
					
					mol.init(vect[v][1], vect[v][2], f, patch, vect[v][4]/1000.0, vect[v][3]/1000.0, radius, centerX, centerY, focusZ, xystep, patchSize, dog[vect[v][1]][vect[v][2]]);
					
					IJ.write(""+(vect[v][0]/1000.0));
					molFull.add(mol);
				}
			}
		}
	}


	

	


	
	
	/**
	 * Maps a pixel position to sphere angles around the outer centerX, centerY and radius, and
	 * back.
	 */
	class Molecule
	{

		int  xpix=0 , ypix=0;
		double  x=0,y=0, z=0,signZ=0;
		double[][] patch = null;
		double alpha,beta;
		
		void init(int xpix, int ypix, double[][] patch)
		{
			setPatch(patch);
			
			double xPositRelativeUm    = (xpix*xystep - centerX);
			double yPositRelativeUm    = (ypix*xystep - centerY);
			
			double hyp = Math.sqrt(xPositRelativeUm*xPositRelativeUm + yPositRelativeUm*yPositRelativeUm);
			
			// Azimuth in (-π, π]: acos of |x|/hyp lies in [0, π/2] and is mirrored by sign; e.g.
			// x=-1, y=-1 gives π/4, then 3π/4, then -3π/4. hyp of 0 gives NaN.
			alpha = Math.acos( Math.abs(xPositRelativeUm) / hyp);
			if(xPositRelativeUm<0) alpha=Math.PI - alpha;
			if(yPositRelativeUm<0) alpha=-alpha;
			
			// Elevation: cos(beta)=hyp/radius, so radius·sin(beta) equals the z below; NaN when
			// hyp exceeds radius.
			beta  = Math.acos( hyp / radius);//TODO CHECK CORRECT
			
			
			z = Math.sqrt(radius*radius - hyp*hyp);
		}
		
		
		
		
		
		
		double getAlpha()
		{
			return alpha;
		}
		
		double getBeta()
		{
			return beta;
		}
		
		
		void setAlpha(double alpha)
		{
			this.alpha = alpha;
		}
		
		void setBeta(double beta)
		{
			this.beta = beta;
		}
		
	
		/**
		 * Inverse of init: the sphere point from alpha and beta, expressed as pixel position minus
		 * that point after the sign flip.
		 */
		private void computeXYZ()
		{
			
			double relativeXum    = radius* Math.cos(beta)*Math.cos(alpha);
			double relativeYum    = radius* Math.cos(beta)*Math.sin(alpha);			
			z = radius* Math.sin(beta);
			
			x = relativeXum   + centerX - xpix*xystep;
			y = relativeYum   + centerY - ypix*xystep;
			
			x = -x;
			y = -y;			
		}
		
		
		double getXpix()
		{
			return xpix;
		}
		
		double getYpix()
		{
			return ypix;
		}
		
		double getX()
		{
			return x;
		}
		
		double getY()
		{
			return y;
		}
		
		double getZ()
		{
			return z;
		}
		
		
		/**
		 * Deep copy of a patchSize square, so later writes to the caller's buffer do not reach
		 * this molecule.
		 */
		void setPatch(double[][] patch)
		{
			this.patch = new double[patchSize][];
			
			for(int i=0;i<patchSize;i++){this.patch[i] = new double[patchSize];for(int ii=0;ii<patchSize;ii++){this.patch[i][ii] = patch[i][ii];}}
			
		}
		
		double[][] getPatch()
		{
			return patch;
		}
		
	}
	

	/**
	 * Separable Gaussian: rows along the second index, then along the first. The kernel is read
	 * one-sided, indexed by |a|, hence the half size is its length minus 1. Dividing by the
	 * in-bounds weight sum keeps edge pixels from darkening.
	 */
	double[][] blur(double[][] m, double sigma)
	{
		int width = m.length;
		int height = m[0].length;
		
		double[][] imBlur = new double[width][height];
		double[][] imBlur2 = new double[width][height];
		
		GaussianBlur gb = new GaussianBlur();
		float[][] filt = gb.makeGaussianKernel(sigma, 0.00001, (int)Math.ceil(3*sigma));

		double sumFilt=0;
		for(int ii=0;ii<filt[0].length;ii++)sumFilt+=filt[0][ii];
		for(int ii=0;ii<filt[0].length;ii++)filt[0][ii]/=sumFilt;

		int halfSizeFilt = filt[0].length-1;

		for(int i=0;i<width;i++)
		for(int ii=0;ii<height;ii++)
		{
			imBlur[i][ii] = 0;
			double sum = 0;
			
			for(int a=-halfSizeFilt;a<=halfSizeFilt;a++){if((ii+a>=0) && (ii+a<height)){imBlur[i][ii] += filt[0][Math.abs(a)]*m[i][ii+a]; sum+=filt[0][Math.abs(a)];}}
			imBlur[i][ii]/=sum;
		}

		for(int ii=0;ii<height;ii++)
		for(int i=0;i<width;i++)
		{
			imBlur2[i][ii] = 0;
			double sum = 0;
			
			for(int a=-halfSizeFilt;a<=halfSizeFilt;a++){if((i+a>=0) && (i+a<width)){imBlur2[i][ii] += filt[0][Math.abs(a)]*imBlur[i+a][ii]; sum+=filt[0][Math.abs(a)];}}
			imBlur2[i][ii]/=sum;
		}

		return(imBlur2);
	}

	
	/**
	 * Same dispatch as updateLocalization but workers only evaluate the likelihood and do not move
	 * molecules.
	 */
	double computeLikelihood()
	{
		if(mol.isEmpty())return(0);
		
		return(computeModel(false));
	}
	
	double updateLocalization()
	{
		if(mol.isEmpty())return(0);
		
		return(computeModel(true));
	}

	
	
	/**
	 * Slots beyond mol.size() are removed from the model's compute count up front. Free workers
	 * get the next molecules until all are launched; then slots freed by returning workers are
	 * dropped from the count too, and once computed equals launched the per-molecule likelihoods
	 * are summed. E.g. 130 molecules: 100 start, the last 30 go to workers as they free up.
	 */
	double computeModel(boolean localize)
	{
		if(mol.isEmpty())return(0);
		
		freePositT.clear();
		dpmodel.modelMany.resetNumberPSFToCompute();
		
		for(int i=0; i<Math.min(mol.size(),many); i++)freePositT.add(i);
		for(int i=Math.min(mol.size(),many); i<many; i++)dpmodel.modelMany.decrementNumberPSFToCompute();
		

		int i = 0;
		
		System.out.println("");
		totNumberComputed=0;
		int totNumberLaunched=0;
		int remain=0;
		while(true)
		{

			synchronized(monitorT)
			{
				if(freePositT.size()==0)
				{
					try{monitorT.wait();}catch(Exception eeee){IJ.log("error wait "+eeee);}
				}
			}
			
			
			// Exits only by return, after every launched job has reported back.
			while(totNumberLaunched==mol.size())
			{
				synchronized(monitorT)
				{
					if(freePositT.size()>0)
					{
						freePositT.remove(0);
						dpmodel.modelMany.decrementNumberPSFToCompute();
					}
					
					if(totNumberComputed!=totNumberLaunched)
					{
						if(freePositT.size()==0){try{monitorT.wait();}catch(Exception e){}}
						continue;
					}
				}
				
				double lik = 0;
				for(int i1=0; i1<mol.size(); i1++)
				{
					lik+=(mol.get(i1).getLikelihood());
				}
				
				return(lik);
			}
			
			int numb = freePositT.size();
			for(int j=0; j<numb & i<mol.size(); j++,i++)
			{

				int posit = freePositT.get(0);

				synchronized(monitorT)
				{
					compT[posit].set(localize, posit, mol.get(i).getPatchVect(), mol.get(i), i);
					totNumberLaunched++;
					freePositT.remove(0);
				}
				// Called outside monitorT, so the lock order stays worker monitor then monitorT.
				compT[posit].restart();
			}
		}
	}


	/**
	 * Worker that sleeps on its own monitor, runs one molecule through the localizer of its slot,
	 * then hands its id back and notifies computeModel.
	 */
	class ComputeT extends Thread
	{
		boolean killer=false;
		private Object monitor = new Object();
		double[] patch;
		
		PhaseRetrievalMolecule mol;
		
		boolean restarted=false;
		boolean localize=true;
		int id;
		int idmolecule;
		int idT;

		ComputeT(int id)
		{
			this.id=id;
		}
		
		public void set(boolean localize, int idT, double[] patch, PhaseRetrievalMolecule mol, int idmolecule)
		{
			this.localize=localize;
			this.patch=patch;
			this.mol=mol;
			this.idT=idT;
			this.idmolecule=idmolecule;
		}

		public void restart()
		{			
			synchronized(monitor){restarted=true;monitor.notify();}	
		}

		public void kill(){synchronized(monitor){killer=true;monitor.notify();}}
	
		public void run()
		{
			while(true)
			{
				synchronized(monitor)
				{
					// The restarted flag keeps a restart that arrives before the wait from being
					// lost; kill is checked after each wake.
					if(!restarted){try{monitor.wait();}catch(Exception ee){IJ.log("error wait function thread"+ee);}}
					if(killer)return;
	
					if(localize)
					{
						loc[idT].setSubWindow(patch);
						loc[idT].init(mol);
						loc[idT].localize();
					}
					else
					{
						loc[idT].setSubWindow(patch);
						loc[idT].init(mol);
						loc[idT].computeLikelihood();
					}
					
					
					
					// Restarted is cleared before the id is re-queued, so the next restart cannot
					// be wiped out by this job.
					synchronized(monitorT)
					{				
						restarted=false;
						
						freePositT.add(id);
						totNumberComputed++;
						monitorT.notify();
					}
				}
			}	
		}
	}		
	
	
	
	
	
	

	
	/**
	 * Grid search from -radius in steps of radius/50, about 100 trials (radius 5 gives -5, -4.9,
	 * …); the final call refreshes molecule state at the chosen depth.
	 */
	void initFocusZ()
	{
		
		if(mol.isEmpty())return;
		
		double minLik = Double.MAX_VALUE;
		double saveZposit = -radius;
		
		for(double truc = -radius ;truc<radius; truc+=radius/50)
		{
			for(int i=0;i<mol.size();i++)
			{
				mol.get(i).setFocusZ(truc);
			}
			
			double lik = computeLikelihood();
			
			if(minLik>lik)
			{
				minLik=lik;
				saveZposit = truc;
			}
		}
		
		
		focusZ = saveZposit;
		
		for(int i=0;i<mol.size();i++)
		{
			mol.get(i).setFocusZ(saveZposit);
		}
		computeLikelihood();
	}
	
	
	
	/**
	 * Max-projects each molecule's PSF into its frame, centered on its pixel, so overlapping spots
	 * keep the brighter value.
	 */
	void show()
	{
		if(mol.isEmpty())return;
		
		double[][][] PSF = new double[image.length][image[0].length][image[0][0].length];
		double[][]   p;

		for(int i=0; i<mol.size(); i++)
		{
			p = mol.get(i).getPSF();

			for(int u=0, v=mol.get(i).xpix-p.length/2;u<p.length; u++,v++)
				for(int uu=0, vv=mol.get(i).ypix-p[0].length/2;uu<p[0].length; uu++,vv++)
				{
					if(v>=0 && vv>=0 && v<image[0].length && vv<image[0][0].length)
					{PSF[mol.get(i).frame][v][vv] = Math.max(PSF[mol.get(i).frame][v][vv],p[u][uu]);}
				}
		}
		ImageShow.imshow(PSF,  "PSF");
		ImageShow.imshow(dpmodel.psf_fMany.getPhase(),  "Phase");
	}
	
	private void updatePhaseZernike()
	{
		updatePhaseZernike(-1);
	}
	
	private void updatePhaseZernike(int coefNumber)
	{
		updatePhaseZernike(coefNumber,-1);
	}
	
	
	private void updatePhaseZernike(int coefNumber, int exception)
	{
		
		if(mol.isEmpty())return;
		
		// Values below 3 or above numCoef mean every coefficient; indices 0 to 2 are never
		// changed.
		if(coefNumber<3)coefNumber=(dpmodel.phaseZer.numCoef);
		if(coefNumber>dpmodel.phaseZer.numCoef)coefNumber=(dpmodel.phaseZer.numCoef);
		
		
		double save;
		double lik1,lik2,lik3;
		double h = .01;
		double gamma;
		double grad;
		
		double lastLikelihood = -1;

		for(int p=3; p<coefNumber; p++)
		{
			if(p!=exception)
			{
				save  = dpmodel.phaseZer.getA(p);
				
				
				dpmodel.psf_fMany.updatePhase(dpmodel.phaseZer.computeCombination(p,-h));
				lik1 = computeLikelihood();
				dpmodel.psf_fMany.updatePhase(dpmodel.phaseZer.computeCombination());
				lik2 = computeLikelihood();
				dpmodel.psf_fMany.updatePhase(dpmodel.phaseZer.computeCombination(p, h));
				lik3 = computeLikelihood();
						
				// Step is the central gradient divided by |second difference|. E.g. lik1=10.2,
				// lik2=10, lik3=10.1, h=0.01: gradient -5, curvature 3000, step ≈ +0.0017.
				if(Math.abs((lik3 + lik1 - 2*lik2)/(h*h))==0){grad = (lik3-lik1)/(2*h);}
				else{grad = (lik3-lik1)/(2*h)/Math.abs((lik3 + lik1 - 2*lik2)/(h*h));}
							
				// Tries gamma 1 and 0.1 only; if neither lowers the total, the coefficient is
				// restored.
				for(gamma = 1; gamma>0.02;gamma/=10)
				{					
					dpmodel.phaseZer.setA(p, save - gamma*grad);
					dpmodel.psf_fMany.updatePhase(dpmodel.phaseZer.computeCombination());
					double lik = computeLikelihood();

					if(lik<lik2)
					{
						lik2=lik;					
						break;
					}
					else
					dpmodel.phaseZer.setA(p, save);
				}
				// Rebuilds the phase from the stored coefficients so the model matches whatever
				// was kept.
				dpmodel.psf_fMany.updatePhase(dpmodel.phaseZer.computeCombination());
			}
		}	
	}
	
	
	//TODO OPTIMIZE in parrallel function activate
	
	void updateFocus()
	{
		
		if(mol.isEmpty())return;
		
		double h=.01;
		double c1 = focusZ - h;
		double c3 = focusZ + h;
		double gamma;
		double grad;
		double lik;

		double save = focusZ;
		
		
		for(int i=0;i<mol.size();i++)
		{
			mol.get(i).setFocusZ(c1);
		}
		double lik1 = computeLikelihood();
		
		
		
		for(int i=0;i<mol.size();i++)
		{
			mol.get(i).setFocusZ(focusZ);
		}
		double lik2 = computeLikelihood();
		
		
		for(int i=0;i<mol.size();i++)
		{
			mol.get(i).setFocusZ(c3);
		}
		double lik3 = computeLikelihood();
		
		
		if(Math.abs((lik3 + lik1 - 2*lik2)/(h*h))==0){grad = (lik3-lik1)/(2*h);}
		else{grad = (lik3-lik1)/(2*h)/Math.abs((lik3 + lik1 - 2*lik2)/(h*h));}
		
		
		for(gamma = 1; gamma>0.02;gamma/=10)
		{
			
			for(int i=0;i<mol.size();i++)
			{
				mol.get(i).setFocusZ(focusZ - gamma*grad);
			}
			lik = computeLikelihood();
			
			if(lik<lik2)
			{
				focusZ=focusZ - gamma*grad;
				lik2=lik;
				break;
			}
			else
			{
				// A rejected step puts every molecule back at the unchanged focusZ before the next
				// try.
				for(int i=0;i<mol.size();i++)
				{
					mol.get(i).setFocusZ(focusZ);
				}
			}
		}
		IJ.log("focus "+focusZ);
	}
	
	
	
	//TODO OPTIMIZE in parrallel function activate
	
	void updateCenter()
	{
		
		if(mol.isEmpty())return;
		
		double h=.01;
		double c1 = centerX - h;
		double c3 = centerX + h;
		double gamma;
		double grad;
		double lik;


		
		for(int i=0;i<mol.size();i++){mol.get(i).setCenterX(c1);}
		double lik1 = computeLikelihood();
		
		for(int i=0;i<mol.size();i++){mol.get(i).setCenterX(centerX);}
		double lik2 = computeLikelihood();
		
		for(int i=0;i<mol.size();i++){mol.get(i).setCenterX(c3);}
		double lik3 = computeLikelihood();
		
		if(Math.abs((lik3 + lik1 - 2*lik2)/(h*h))==0){grad = (lik3-lik1)/(2*h);}
		else{grad = (lik3-lik1)/(2*h)/Math.abs((lik3 + lik1 - 2*lik2)/(h*h));}

		for(gamma = 1; gamma>0.02;gamma/=10)
		{
			for(int i=0;i<mol.size();i++){mol.get(i).setCenterX(centerX - gamma*grad);}
			lik = computeLikelihood();
			
			if(lik<lik2){lik2=lik;centerX=centerX - gamma*grad;break;}
			else{for(int i=0;i<mol.size();i++){mol.get(i).setCenterX(centerX);}}
		}
		
		
		
		
		// The y pass skips a middle evaluation: lik2 already holds the total at the current
		// center, whether the x step was kept or not.
		c1 = centerY - h;
		c3 = centerY + h;
		double save = centerY;
		for(int i=0;i<mol.size();i++)
		{
			mol.get(i).setCenterY(c1);
		}
		lik1 = computeLikelihood();
		
		
		for(int i=0;i<mol.size();i++)
		{
			mol.get(i).setCenterY(c3);
		}
		lik3 = computeLikelihood();
		
		
		if(Math.abs((lik3 + lik1 - 2*lik2)/(h*h))==0){grad = (lik3-lik1)/(2*h);}
		else{grad = (lik3-lik1)/(2*h)/Math.abs((lik3 + lik1 - 2*lik2)/(h*h));}
		
		for(gamma = 1; gamma>0.02;gamma/=10)
		{
			for(int i=0;i<mol.size();i++)
			{
				mol.get(i).setCenterY(centerY - gamma*grad);
			}
			lik = computeLikelihood();
			
			if(lik<lik2)
			{
				lik2=lik;
				centerY=centerY - gamma*grad;
				break;
			}
			else
			{
				for(int i=0;i<mol.size();i++)
				{
					mol.get(i).setCenterY(centerY);
				}
			}
		}
		
		IJ.log("center "+centerX+"  "+centerY);
	}


}
