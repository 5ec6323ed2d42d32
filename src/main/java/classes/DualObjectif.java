/*
 * Loads or receives two image stacks from two sources, detects particles in each, and compares or
 * registers the results. The constructors fill imp1, imp2, ims1 and ims2, either from ImageJ open
 * dialogs or from passed images, and create empty StackParticle holders. The detection methods
 * read those stacks and replace stackParticle1 and stackParticle2, which getMean2StackParticles
 * and the getStd methods then read. computePolynomialRegistration needs both images set and a
 * point selection on exactly one of them.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DualObjectif {
	/**
	 * The image pair and their stacks are set only by the image-taking constructors or the
	 * getImage methods; detection, landmark selection and registration read them.
	 */
	ImagePlus imp1, imp2;
	ImageStack ims1, ims2;
	public StackParticle stackParticle1, stackParticle2;
	/**
	 * Passed unchanged to every StackParticle and detector built here.
	 */
	double sizePix;
	/**
	 * Leaves imp1 and imp2 null, so getSelectedPoint and computePolynomialRegistration dereference
	 * null after this constructor.
	 */
	public DualObjectif(StackParticle sp1, StackParticle sp2, double sizePix){
		this.stackParticle1 = sp1;
		this.stackParticle2 = sp2;
		this.sizePix = sizePix;
	}
	/**
	 * getImages builds both sources from one opened sequence; both holders take their dimensions
	 * from imp1 only.
	 */
	public DualObjectif(int astigmatismMethod, double sizePix){
		this.getImages();
		stackParticle1 = new StackParticle(imp1.getWidth(), imp1.getHeight(), imp1.getNSlices(), sizePix, false, astigmatismMethod);
		stackParticle2 = new StackParticle(imp1.getWidth(), imp1.getHeight(), imp1.getNSlices(), sizePix, false, astigmatismMethod);
		this.sizePix = sizePix;
	}
	/**
	 * The boolean is never read; it only selects this overload, which opens the two sources with
	 * two separate dialogs.
	 */
	public DualObjectif(int astigmatismMethod, double sizePix, boolean x){
		this.getImageA();
		this.getImageB();
		stackParticle1 = new StackParticle(imp1.getWidth(), imp1.getHeight(), imp1.getNSlices(), sizePix, false, astigmatismMethod);
		stackParticle2 = new StackParticle(imp1.getWidth(), imp1.getHeight(), imp1.getNSlices(), sizePix, false, astigmatismMethod);
		this.sizePix = sizePix;
	}
	public DualObjectif(ImagePlus imp1, ImagePlus imp2, int astigmatismMethod, double sizePix){
		this.imp1 = imp1;
		this.ims1 = imp1.getImageStack();
		this.imp2 = imp2;
		this.ims2 = imp2.getImageStack();
		stackParticle1 = new StackParticle(imp1.getWidth(), imp1.getHeight(), imp1.getNSlices(), sizePix, false, astigmatismMethod);
		stackParticle2 = new StackParticle(imp1.getWidth(), imp1.getHeight(), imp1.getNSlices(), sizePix, false, astigmatismMethod);
		this.sizePix = sizePix;
	}
	
	public StackParticle getMean2StackParticles(){
		StackParticle stackParticle = new StackParticle(stackParticle1);
		int p2;
		int id=0;
		for (int i=0;i<stackParticle1.fp.size();i++){
			if (stackParticle1.fp.get(i).particles.size()>=1){
			int frame1 = stackParticle1.fp.get(i).particles.get(0).frame;
			boolean found = false;
			// Reset per frame so an index from the previous search is never reused.
			p2=0;
			for (int ii=0;ii<stackParticle2.fp.size();ii++){
				// Frames of source 2 where nothing was found are passed over.
				if (stackParticle2.fp.get(ii).particles.isEmpty()) continue;
				int frame2 = stackParticle2.fp.get(ii).particles.get(0).frame;
				if (frame2==frame1){
					p2 = ii;
					found=true;
					break;
				}
			}
			FrameParticles fp = new FrameParticles(stackParticle1.fp.get(i).numFrame);
			if (found){
				if (stackParticle2.fp.get(p2).particles.size()>=1){
					double x =(stackParticle1.fp.get(i).particles.get(0).X+ stackParticle2.fp.get(p2).particles.get(0).X)/2.0;
					double y =(stackParticle1.fp.get(i).particles.get(0).Y+ stackParticle2.fp.get(p2).particles.get(0).Y)/2.0;
					double z =(stackParticle1.fp.get(i).particles.get(0).Z+ stackParticle2.fp.get(p2).particles.get(0).Z)/2.0;
					Particle p = new Particle(stackParticle1.fp.get(i).particles.get(0).id, frame1, x, y, z, stackParticle1.fp.get(i).particles.get(0).I, stackParticle1.fp.get(i).particles.get(0).BG);
					fp.particles.add(p);
				}
			} 
			stackParticle.fp.add(fp);
			}
		}
		return stackParticle;
	}
	
	
	/**
	 * Root of the squared deviations of each non-empty frame's first X from trueVal, not from
	 * their mean, divided by count-1; fewer than three values returns -1. Values 1, 2, 3 with
	 * trueVal 2 give sqrt(2/2) = 1.
	 */
	public double getStdX(StackParticle sp, double trueVal){
		double std=0; double val; double count=0;
		for (int i=0;i<sp.fp.size();i++){
			if (sp.fp.get(i).particles.size()>=1){
				val = sp.fp.get(i).particles.get(0).X;
				std += (val-trueVal)*(val-trueVal);
				count++;
			}
		}
		if (count>2){
			std =std/(count-1);
			std=Math.sqrt(std);
		}else std=-1;
		return std;
	}

	/**
	 * Same computation as getStdX on the Y coordinate.
	 */
	public double getStdY(StackParticle sp, double trueVal){
		double std=0; double val; double count=0;
		for (int i=0;i<sp.fp.size();i++){
			if (sp.fp.get(i).particles.size()>=1){
				val = sp.fp.get(i).particles.get(0).Y;
				std += (val-trueVal)*(val-trueVal);
				count++;
			}
		}
		if (count>2){
			std =std/(count-1);
			std=Math.sqrt(std);
		}else std=-1;
		return std;
	}

	/**
	 * Unlike getStdX and getStdY, the sum is divided by count: Z values 1, 2, 3 with trueVal 2
	 * give sqrt(2/3), about 0.816. Fewer than three values returns -1.
	 */
	public double getStdZ(StackParticle sp, double trueVal){
		double std=0; double val; double count=0;
		for (int i=0;i<sp.fp.size();i++){
			if (sp.fp.get(i).particles.size()>=1){
				val = sp.fp.get(i).particles.get(0).Z;
				std += (val-trueVal)*(val-trueVal);
				count++;
			}
		}
		if (count>2){
			std =std/(count);
			std=Math.sqrt(std);
		}else std=-1;
		return std;
	}

	/**
	 * Source 1 is always detected without pf; source 2 uses a detector built with pf when it is
	 * non-null, otherwise the same detector as source 1.
	 */
	public void detectParticlesOnSeparatedSources(int astigmatismMethod, PolynomialFit pf, ModelGaussAstigSpecialZParamLearning parameters){
		ParticleDetection pd = new ParticleDetection(parameters, this.sizePix);
		stackParticle1 = pd.detectParticles(this.imp1, astigmatismMethod);
		if (pf != null){
			ParticleDetection pdpf = new ParticleDetection(parameters,pf, this.sizePix);
			stackParticle2 = pdpf.detectParticles(this.imp2, astigmatismMethod);
		}
		else this.stackParticle2 = pd.detectParticles(this.imp2, astigmatismMethod);
	}
	/**
	 * Both images go to a single detector and the result lands only in stackParticle1;
	 * stackParticle2 keeps whatever it held. Any method other than 4 only logs a warning and still
	 * runs.
	 */
	public void detectParticlesOnCompoundSources(int astigmatismMethod, PolynomialFit pf, ModelGaussAstigSpecialZParamLearning parameters){
		if (astigmatismMethod!=4) IJ.log("oops : are you sure it is the good method here ?");
		ParticleDetection pd = new ParticleDetection(parameters,pf, this.sizePix);
		stackParticle1 = pd.detectParticles(this.imp1, imp2, astigmatismMethod);
	}
	/**
	 * Source 1 always uses the A fits; pfReg, when non-null, is passed only to the source-2
	 * localizer along with the B fits.
	 */
	public void detectParticlesOnSeparatedSources(int astigmatismMethod, PolynomialFit pfSxA, PolynomialFit pfSyA, PolynomialFit pfSxB, PolynomialFit pfSyB, PolynomialFit pfReg){
		ParticleLocalization pl= new ParticleLocalization(ims1,1.5, astigmatismMethod,pfSxA,pfSyA,this.sizePix);
		if (astigmatismMethod!=3) IJ.log("oops : are you sure it is the good method here ?");
		stackParticle1 = pl.detectParticles();
		if (pfReg != null){
			ParticleLocalization plpf = new ParticleLocalization(ims2,1.5,astigmatismMethod,pfSxB,pfSyB,pfReg,this.sizePix);
			stackParticle2 = plpf.detectParticles();
		}
		else{
			pl= new ParticleLocalization(ims2,1.5, astigmatismMethod,pfSxB,pfSyB,this.sizePix);
			stackParticle2 = pl.detectParticles();
		}
	}
	/**
	 * The two stacks and all fits go to one localizer, whose result replaces only stackParticle1.
	 */
	public void detectParticlesOnCompoundSources(int astigmatismMethod, PolynomialFit pfSxA, PolynomialFit pfSyA, PolynomialFit pfSxB, PolynomialFit pfSyB, PolynomialFit pfReg){
		if (astigmatismMethod!=3) IJ.log("oops : are you sure it is the good method here ?");
		IJ.log("pfSxA "+pfSxA+" ; "+pfSyA+" ; "+pfSxB+" ; "+pfSyB);
		ParticleLocalization pl= new ParticleLocalization(this.ims1,this.ims2, 1.5, astigmatismMethod,pfSxA,pfSyA,pfSxB,pfSyB,pfReg,this.sizePix);
		stackParticle1 = pl.detectParticles();
	}
	
	/**
	 * Sums each image over its slices, detects particles on both sums from the same selected
	 * points, pairs them by equal id, then fits a PolynomialFit of the given order mapping
	 * source-1 coordinates to source-2 coordinates. The fit is saved only when path is non-null;
	 * nothing happens when no valid selection exists.
	 */
	public void computePolynomialRegistration (String path, int dimension, int order){
		FloatPolygon p= this.getSelectedPoint();
		if (p!=null){
			ParticleDetection pd = new ParticleDetection();
			ImagePlus imp1 = this.sumStack(this.imp1); 
			imp1.show();
			StackParticle sp1 = pd.detectParticlesFromSeeds(imp1, p, 4);
			for (int i=0;i<sp1.fp.size();i++)
				for (int ii=0;ii<sp1.fp.get(i).particles.size();ii++)
					sp1.fp.get(i).particles.get(ii).log();
			
			ImagePlus imp2 = this.sumStack(this.imp2); 
			imp2.show();
			StackParticle sp2 = pd.detectParticlesFromSeeds(imp2, p, 4);
			for (int i=0;i<sp2.fp.size();i++)
				for (int ii=0;ii<sp2.fp.get(i).particles.size();ii++)
					sp2.fp.get(i).particles.get(ii).log();
			
			
			int nbParticleInBothImage=0;
			// Indexed by a particle's position within a frame and sized from frame 0 of sp1; each
			// entry holds the index of the same-id particle in sp2, or -1.
			int[] idOtherImage= new int[sp1.fp.get(0).particles.size()];
			Arrays.fill(idOtherImage, -1);
			for (int i=0;i<sp1.fp.size();i++){
				for (int ii=0;ii<sp1.fp.get(i).particles.size();ii++){
					int id1 = sp1.fp.get(i).particles.get(ii).id;
						search :for (int j=0;j<sp2.fp.size();j++){
							for (int jj=0;jj<sp2.fp.get(j).particles.size();jj++){
							int id2 = sp2.fp.get(j).particles.get(jj).id;
							if (id1==id2){
								nbParticleInBothImage++;
								idOtherImage[ii]=jj;
								break search;
							}else idOtherImage[ii]=-1;
							}
						}
				}
			}
			IJ.log("nbParticle right detected in BothImage "+nbParticleInBothImage);
			
			// One row per coordinate and one column per matched pair; X holds source-1 positions
			// and Y the matching source-2 positions, both read from frame i.
			double [][] X=new double[dimension][nbParticleInBothImage];
			double [][] Y=new double[dimension][nbParticleInBothImage];
			if (dimension==2){
				for (int i=0;i<sp1.fp.size();i++){
					// Reset per frame, so pairs from several frames would write over the same
					// columns.
					int t=0;
					for (int ii=0;ii<sp1.fp.get(i).particles.size();ii++){	
						if (idOtherImage[ii]!=-1){
							X[0][t]=sp1.fp.get(i).particles.get(ii).X;
							X[1][t]=sp1.fp.get(i).particles.get(ii).Y;
							Y[0][t]=sp2.fp.get(i).particles.get(idOtherImage[ii]).X;
							Y[1][t]=sp2.fp.get(i).particles.get(idOtherImage[ii]).Y;
							t++;
						}
					}
				}
			}else if (dimension==3){
				for (int i=0;i<sp1.fp.size();i++){
					int t=0;
					for (int ii=0;ii<sp1.fp.get(i).particles.size();ii++){	
						if (idOtherImage[ii]!=-1){
							X[0][t]=sp1.fp.get(i).particles.get(ii).X;
							X[1][t]=sp1.fp.get(i).particles.get(ii).Y;
							X[2][t]=sp1.fp.get(i).particles.get(ii).Z;
							Y[0][t]=sp2.fp.get(i).particles.get(idOtherImage[ii]).X;
							Y[1][t]=sp2.fp.get(i).particles.get(idOtherImage[ii]).Y;
							Y[2][t]=sp2.fp.get(i).particles.get(idOtherImage[ii]).Z;
							t++;
						}
					}
				}
			}
			IJ.log(" ");
			for (int ii=0;ii<X[0].length;ii++){	
				
							IJ.log(" "+X[0][ii]+" "+ X[1][ii]);

					}IJ.log(" ");
			
			for (int ii=0;ii<X[0].length;ii++){

							IJ.log(" "+Y[0][ii]+" "+ Y[1][ii]);
								
							
					}IJ.log(" ");
			
			// X is the input point set and Y the target set; each of the two logged coefficient
			// rows belongs to one output coordinate.
			PolynomialFit pf = new PolynomialFit(order, X, Y);
			pf.run();
			double[][] a = pf.a;

			for (int ii=0;ii<a[0].length;ii++){	
							IJ.log(" "+a[0][ii]+" "+ a[1][ii]);

					}IJ.log(" ");
			
			pf.log();
			if (path!=null) pf.save(path);
			
			// Transforms the fixed point (10, 20) and logs the result as a check of the fitted
			// mapping.
			double[] v = new double[2];
			v[0]=10; v[1]=20;
			v = pf.transform(v);
			IJ.log("v : "+v[0]+"  "+v[1]);
			
		}
	}
	
	
	
	/**
	 * Adds every slice into one float image using each slice's raw pixel value; a pixel of 3 in
	 * slice 1 and 5 in slice 2 sums to 8. The source is left on its last slice, and the result has
	 * one slice titled with "_sum".
	 */
	ImagePlus sumStack(ImagePlus imp){
		
		imp.setSlice(1);
		ImageProcessor ip = new FloatProcessor(imp.getWidth(),imp.getHeight());
		for (int i=1; i<=imp.getNSlices();i++){
			imp.setSlice(i);
			ImageProcessor ip2 = imp.getProcessor();
			for (int j=0; j<ip.getWidth(); j++){
				for (int jj=0; jj<ip.getHeight(); jj++){
					ip.putPixelValue(j, jj, ip.getPixelValue(j, jj)+ip2.get(j,jj));
				}
			}
			
		}
		return new ImagePlus(""+imp.getTitle()+"_sum", ip);
	}
	
	/**
	 * Exactly one of the two images must carry a selection; its vertices come back as a
	 * FloatPolygon. No selection on either logs the first message, selections on both log the last
	 * one, and both cases return null.
	 */
	public FloatPolygon getSelectedPoint(){
		ImagePlus imp = null;
		if (imp1.getRoi() != null && imp2.getRoi()==null) {
			imp = imp1;
		} else if (imp2.getRoi() != null && imp1.getRoi()==null){
			imp = imp2;
		} else if (imp1.getRoi() == null) {
			IJ.log("Please select landmarks on one image");
			return null;
		} else if (imp2.getRoi() == null) {
			IJ.log("Please select landmarks on one image");
			return null;
		} 
		else{
			IJ.log("Please select landmarks on only one image");
			return null;
		}
		return imp.getRoi().getFloatPolygon();
	}
	
	/**
	 * Opens one sequence, reads each slice's elapsed time from its label, sorts slices by time and
	 * finds the smallest and largest gap between neighbours. A gap nearer the smallest marks a
	 * pair whose earlier slice goes to stack A and later slice, mirrored, to stack B. Times 0, 10,
	 * 100, 110 give gaps 10, 90, 10, so slices (0, 10) and (100, 110) form the two pairs.
	 */
	void getImages(){
		IJ.log("open Andor images");
		IJ.run("Image Sequence...");//importe la sequence d'images
		ImagePlus imp1 = IJ.getImage();//recup l'image stack ouverte
		IJ.log("open Andor-1 images");
		ImageStack ims1= imp1.getImageStack();
		double[][] position = new double[imp1.getNSlices()][3];
		
		//recup position
		for (int i=1; i<= imp1.getNSlices(); i++){
			String label = ims1.getSliceLabel(i);
			String[] lsplit=label.split("\"ElapsedTime-ms\":");
			// Each label must contain the key; otherwise lsplit[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] lsplitsplit=lsplit[1].split(",");
			// Column 0 is a source tag, always 1 here, column 1 the original slice number, and
			// column 2 the elapsed time used for sorting.
			position[i-1][0]=1;
			position[i-1][1]=i;
			position[i-1][2]=Double.parseDouble(lsplitsplit[0]);
		}
		
		//sort les positions
		Arrays.sort(position,new Comparator<double[]>() {
			@Override
			public int compare(double[] o1, double[] o2) {
				return Double.valueOf(o1[2]).compareTo(Double.valueOf(o2[2]));
			}
		});
		
		//calcul le min et max des ecarts entre poses
		double minDistPosition=Double.MAX_VALUE;
		double maxDistPosition=0;
		for (int i=1;i<position.length;i++){
			if ((position[i][2]-position[i-1][2])>maxDistPosition){
				maxDistPosition= (position[i][2]-position[i-1][2]);
			} 
			if ((position[i][2]-position[i-1][2])<minDistPosition){
				minDistPosition= (position[i][2]-position[i-1][2]);
			}
		}
		ImageStack imsA=new ImageStack(imp1.getWidth(), imp1.getHeight());
		ImageStack imsB=new ImageStack(imp1.getWidth(), imp1.getHeight());
		
		//creer les deux images stack avec definition
		for (int i=1;i<position.length;i++){
			// Ties, where a gap is equally far from both extremes, are not treated as a pair.
			if (Math.abs((position[i][2]-position[i-1][2]-minDistPosition) ) <  Math.abs((position[i][2]-position[i-1][2]-maxDistPosition))   ){
				if ((int) Math.round(position[i-1][0])==1) {
					imp1.setSlice((int) Math.round(position[i-1][1]));
					imsA.addSlice(imp1.getImageStack().getSliceLabel((int) Math.round( position[i-1][1]) ) ,   imp1.getProcessor()  ) ;
				}
				else if ((int) Math.round(position[i-1][0])==2){
					imp1.setSlice((int) Math.round(position[i-1][1]));
					imsA.addSlice(imp1.getImageStack().getSliceLabel((int) Math.round( position[i-1][1])) ,   imp1.getProcessor()  ) ;
				}else IJ.log("problem slice selection unknown !?");
				
				if ((int) Math.round(position[i][0])==1) {
					imp1.setSlice((int) Math.round(position[i][1]));
					// The processor is mirrored horizontally before it is added to B.
					imp1.getProcessor().flipHorizontal();
					imsB.addSlice(imp1.getImageStack().getSliceLabel((int) Math.round( position[i][1]) ) ,   imp1.getProcessor()  ) ;
				}
				else if ((int) Math.round(position[i][0])==2){
					imp1.setSlice((int) Math.round(position[i-1][1]));
					imp1.getProcessor().flipHorizontal();
					imsB.addSlice(imp1.getImageStack().getSliceLabel((int) Math.round( position[i][1]) ) ,   imp1.getProcessor()  ) ;
				}else IJ.log("problem slice selection unknown !?");
				
				// Steps past the second slice of the pair so it is not taken as the start of
				// another pair.
				i++;
			}
		}
		// The raw stack is closed, and the built stacks replace imp1, imp2, ims1 and ims2.
		imp1.close(); //close the raw image
		this.imp1 = new ImagePlus("A",imsA);
		imp2 = new ImagePlus("B",imsB);
		this.imp1.show();
		imp2.show();
		this.ims1 = imsA;
		this.ims2 = imsB;
	}
	
	/**
	 * Shows an ImageJ sequence dialog and takes whatever image is then active as source 1.
	 */
	void getImageA(){
		IJ.log("open first Andor images");
		IJ.run("Image Sequence...");//importe la sequence d'images
		imp1 = IJ.getImage();//recup l'image stack ouverte
		ims1 = imp1.getImageStack();
		
	}
	/**
	 * Same as getImageA, filling source 2.
	 */
	void getImageB(){
		IJ.log("open second Andor images");
		IJ.run("Image Sequence...");//importe la sequence d'images
		imp2 = IJ.getImage();//recup l'image stack ouverte
		ims2 = imp2.getImageStack();
	}
	
	
	/**
	 * Pairs frames by list position, so p2 must be at least as long as p1, and only logs: for each
	 * particle of a frame with equal numFrame in both lists, it logs that particle and, when one
	 * is within threshold, its nearest partner. Nothing is returned or stored.
	 */
	void computeMinDistance ( ArrayList<FrameParticles> p1, ArrayList<FrameParticles> p2, double threshold){
		 ArrayList<FrameParticles> particlesCoupled= new ArrayList<FrameParticles>();
		 int id=0;
			for (int i=0;i<p1.size();i++){
				if (p1.get(i).numFrame==p2.get(i).numFrame){
					
					for (int p=0; p< p1.get(i).particles.size(); p++){
						p1.get(i).particles.get(p).log();
						int pp= searchMinDistance(p1.get(i).particles.get(p), p2.get(i), threshold);
						if (pp!=-1){
							IJ.log("particle on frame "+p1.get(i).numFrame);
							p2.get(i).particles.get(pp).log();
							IJ.log("distance");
						}
					}
				}
				else IJ.log("problem number frame different "+p1.get(i).numFrame+"   "+p2.get(i).numFrame);
			}
	}
	
	
	/**
	 * Returns the index of the planar-nearest particle in p2, or -1 when even that one is not
	 * closer than threshold; an empty frame leaves distMin at Double.MAX_VALUE and so returns -1.
	 */
	int searchMinDistance(Particle p, FrameParticles p2, double threshold){
		double distMin =Double.MAX_VALUE;
		double d;
		int id=0;
		for (int i=0;i<p2.particles.size();i++){
			if ((d=p.planarDistance(p2.particles.get(i), false))<distMin){
				distMin = d;
				id = i;
			}
		}
		if (distMin<threshold) return id;
		else return -1;
	}
	
	/**
	 * Builds a 100-bin histogram of the window's pixel values and logs a score for each threshold
	 * from 2 to 97; it returns nothing. The min and max scan includes finX and finY but the
	 * histogram loop stops before them, and out-of-image pixels are skipped in both.
	 */
	public void otsu (ImageProcessor ip, int debutX, int finX, int debutY, int finY){
		int bin = 100;
		double[] hist = new double[bin];
		double min=Double.MAX_VALUE, max=0;
		for (int i=debutX; i<=finX; i++){
			for (int j=debutY; j<=finY; j++){
				if (i>=0 && j>=0 && i<ip.getWidth() && j<ip.getHeight()){
				if (ip.getPixelValue(i, j)>max) max = ip.getPixelValue(i, j);
				if (ip.getPixelValue(i, j)<min) min = ip.getPixelValue(i, j);
				}
			}
		}
		double somhist=0;
		for (int i=debutX; i<finX; i++){
			for (int j=debutY; j<finY; j++){
				if (i>=0 && j>=0 && i<ip.getWidth() && j<ip.getHeight()){
					// The +1 in the divisor keeps the bin index below 100: with min 0 and max 99,
					// a value of 99 maps to 99/100*100 = 99.
					hist[(int) ((ip.getPixelValue(i, j)-min)/(max+1-min)*bin)]++;
					somhist++;
				}
			}
		}
		
		// Normalised so the bins sum to 1 and w0 + w1 is 1 for every threshold.
		for (int i=0; i<hist.length; i++) hist[i]/=somhist;

		for (int th=2; th<hist.length-2; th++){

			double w0 =0;
			double mu0 =0;
			double sigma0=0;
			for (int i=0; i<th; i++) w0+=hist[i];
			for (int i=0; i<th; i++) mu0+=i*hist[i];
			// When every pixel falls at or above th, w0 is 0 and mu0 becomes NaN.
			mu0/=w0;
			
			double w1 =0;
			double mu1 =0;
			double sigma1=0;
			for (int i=th; i<hist.length; i++) w1+=hist[i];
			for (int i=th; i<hist.length; i++) mu1+=i*hist[i];
			mu1/=w1;
			

			IJ.log("threshold : "+th+" that maximize "+(w0*w1)*(mu0*mu1)*(mu0*mu1));
			
		}
		
	}
	
	 /**
	  * Entry m[j][k] becomes pixel (j, k), so the width is m.length; the display range runs from 0
	  * to the largest entry, or 0 when no entry is positive.
	  */
	 public ImagePlus display(double[][] m){
		 int nb_slices=1;
		 double maxi=0;
		 ImageStack ims = new ImageStack(m.length, m[0].length);
		 for(int i=1; i<=nb_slices; i++){
			 ImageProcessor ip = new FloatProcessor(m.length, m[0].length);
			 for(int j = 0; j<m.length; j++){
				 for(int k=0; k<m[0].length; k++){
					 if (m[j][k] > maxi) maxi = m[j][k];
					 ip.putPixelValue(j, k, m[j][k]);
				 }
			 }
			 ims.addSlice(ip);
		 }
		 ImagePlus imp = new ImagePlus( "display", ims);
		 imp.show();
		 imp.setDisplayRange(0, maxi);
		 if (imp.isVisible()){
			 double tXY =  Math.max(imp.getWidth(), imp.getHeight());
			 // Zoom is 256 divided by the larger side, truncated and times 100: 128 gives 200,
			 // while any side over 256 gives 0.
			 tXY = (double) (int) ((1.0/tXY)*256*1)/1.0*100;
			 IJ.run("Set... ", "zoom="+(int) tXY);
		}
		 return imp;
	 }


}
