/*
 * Builds frequency grids for a square grid of side specifiedSize, then turns the input stack into
 * square, background-subtracted slices that each sum to 1. The slices are padded to that size when
 * the power-of-two bound of the slice dimensions fits in it. run needs the constructor to have run
 * first, because it reads image, kz and zstep. It draws a random weightZ and sizeFactor for each
 * individual and takes square roots of an odd number of slices. It then starts one PhaseCompute
 * thread per individual, keeping at most 16 alive, and stores each thread's J at that individual's
 * index.
 */
package classes;

import classes.Fourier.FourierTransform;

import ij.IJ;
import ij.plugin.filter.GaussianBlur;

import java.util.ArrayList;

public class ModelPhaseGeneticAlgorithm {
	/**
	 * Normalized stack indexed (slice, row, column); after construction it holds the padded slices
	 * that run reads.
	 */
	double[][][] image;
	
	int sizePop;
	double minweightZ;
	double maxweightZ;
	
	double minsizeRing;
	double maxsizeRing;
	double stdsizeRing;

	
	/**
	 * Angular frequency grids of side specifiedSize; kz is shared by every PhaseCompute thread
	 * started in run.
	 */
	double[][] kx;
	double[][] ky;
	double[][] kz;
	double xystep;
	double zstep;
	int w;
	int h;
	double tmp=0;
		
	FourierTransform ft=new FourierTransform(4) ;
	
	public ModelPhaseGeneticAlgorithm(double[][][] image, int specifiedSize, double xystep, double zstep, double wavelength, double weightSizePupil, double n, int sizePop, double minweightZ, double maxweightZ) {
		//input stack (z,x,y)
		this.sizePop=sizePop;
		w=specifiedSize;
		h=specifiedSize;
		this.zstep=zstep;
		this.xystep=xystep;
		double k=n/wavelength;
		kx=new double[w][h];
		ky=new double[w][h];
		double maxuv=0;
		kz=new double[w][h];
		// With w = 128, center is 63, so kx runs from -π/xystep at i = 0 to 64π/(63·xystep) at i =
		// 127, not symmetric about zero.
		double center=w/2 - 1;
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				kx[i][ii]=(i-center) * Math.PI / (xystep*center);
				ky[i][ii]=(ii-center) * Math.PI / (xystep*center);
			}
		}
		
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				// Unlike kx and ky, kxx and kyy omit xystep, so kz depends on the pixel only
				// through (i-center)·π/center.
				double kxx=(i-center) * Math.PI / (center) * ((i-center) * Math.PI / (center));
				double kyy=(ii-center) * Math.PI / (center) * ((ii-center) * Math.PI / (center));
				// Where kxx + kyy exceeds 4π²k², the argument is negative and Math.sqrt returns
				// NaN, so those kz entries hold NaN.
				try {
					kz[i][ii]=-Math.sqrt(Math.PI * Math.PI * 4 * k * k 
							- (kxx+kyy)) / zstep;
				} catch (Exception e) {	}
			}
		}
		
		this.minweightZ=minweightZ;
		this.maxweightZ=maxweightZ;
		double stdweightZ=(maxweightZ - minweightZ) * 0.01;
		

		double[][][] imageBlur=new double[image.length][image[0].length][image[0][0].length];
		GaussianBlur gb=new GaussianBlur();

		for (int kk=0;kk<image.length;kk++) {
			for (int i=0;i<image[0].length;i++) {
				for (int ii=0;ii<image[0][0].length;ii++) {
					imageBlur[kk][i][ii]=0;
					double som=0;
					for (int a=-1;a<=1;a++) {
						for (int aa=-1;aa<=1;aa++) {
							try {
								imageBlur[kk][i][ii]+=image[kk][i+a][ii+aa];
								som+=1;
							} catch (Exception e) {}
						}
					}
					imageBlur[kk][i][ii]=image[kk][i][ii];

				}
			}
		}
		

				
		//sizePow=the least power of 2 not less than the image size
		int size1=Math.round(imageBlur[0].length);
		int size2=Math.round(imageBlur[0][0].length);
		int sizePow;
		int p=Math.max(size1, size2);
		
		// For 100x100 slices p is 100, so sizePow doubles up to 128.
		sizePow=1;
		while (sizePow < p) sizePow*=2;
		
		//subtract background (mean + 2*std of the borders) and normalize each slice to unit sum
		this.image=normalize(imageBlur);
		
		
		// sizeFinal starts at specifiedSize and ends as the grid side stored in w and h.
		int sizeFinal=specifiedSize;
		double[][][] imFinal=new double[this.image.length][sizeFinal][sizeFinal];
		
		// The slices are centered in the larger grid. With sizeFinal 128 and 100x100 slices, diff is
		// 14.
		if (sizePow <= sizeFinal) {
			int diff=(sizeFinal-this.image[0].length)/2;
			for (int i=0;i<imFinal.length;i++) {
				for (int ii=0;ii<imFinal[0].length;ii++) {
					for (int iii=0;iii<imFinal[0][0].length;iii++) {
						imFinal[i][ii][iii]=0;
					}
				}
				for (int ii=0,jj=diff;ii<this.image[0].length;ii++,jj++) {
					for (int iii=0,jjj=diff;iii<this.image[0][0].length;iii++,jjj++) {
						imFinal[i][jj][jjj]=this.image[i][ii][iii];
					}
				}
			}
			this.image=imFinal;
			
		} else {
			// When the power-of-two bound exceeds specifiedSize, the normalized stack keeps its
			// own size and only w and h change.
			sizeFinal=sizePow;
			
		}
		
		ImageShow.imshow(this.image, "imageNormalized");
		// kx, ky and kz were sized from specifiedSize earlier, so after the else branch w and h
		// can differ from their dimensions.
		w=sizeFinal;
		h=sizeFinal;
		
	}
	/**
	 * Output slices are square, with the side equal to the larger of the row and column counts,
	 * rounded up to an even number.
	 */
	public double[][][] normalize(double[][][] image) {
		double[][][] im=new double[image.length][image[0].length][image[0][0].length];
		
		// This side is not a power of two: a 5x7 slice gives 7, rounded up to 8.
		int sizePow=Math.max(image[0].length, image[0][0].length);
		sizePow+=sizePow%2;
		

		im=new double[image.length][sizePow][sizePow];

		for (int k=0;k<image.length;k++) {
			for (int i=0;i<image[0].length;i++) {
				for (int ii=0;ii<image[0][0].length;ii++) {
					// For 5 rows and side 6 the offset is 6/2 - 5/2 = 1, so rows land at 1..5 and
					// row 0 stays empty until the next block.
					im[k][sizePow/2-image[0].length/2 + i][sizePow/2-image[0][0].length/2 + ii]=image[k][i][ii];
				}
			}
			// An odd row count leaves one border row unfilled by centering; it receives a copy of
			// the first input row, so the border statistics below read image values there instead
			// of zeros.
			if (image[0].length % 2 ==1) {
				int i=sizePow/2-image[0].length/2 - 1;
				for (int ii=0;ii<image[0][0].length;ii++) {
					im[k][i][sizePow/2-image[0][0].length/2 + ii]=image[k][0][ii];
				}
			}
			if (image[0][0].length % 2 ==1) {
				int ii=sizePow/2-image[0][0].length/2 - 1;
				for (int i=0;i<image[0].length;i++) {
					im[k][sizePow/2-image[0].length/2 + i][ii]=image[k][i][0];
				}
			}
			// The corner left empty by two odd dimensions takes the first input pixel.
			if (image[0].length % 2 ==1 && image[0][0].length % 2 ==1) {
				int i=sizePow/2-image[0].length/2 - 1;
				int ii=sizePow/2-image[0][0].length/2 - 1;
				im[k][i][ii]=image[k][0][0];
			}
		}
		
		for (int i=0;i<im.length;i++) {
			//background
			double meanback=0;
			double count=0;
			// Stepping by length-1 visits only the first and last rows, and the next loop only the
			// first and last columns, so the four corners count twice in both mean and std.
			for (int ii=0;ii<im[0].length;ii+=im[0].length-1) {
				for (int iii=0;iii<im[0][0].length;iii++) {
					meanback+=im[i][ii][iii];
					count++;
				}
			}
			for (int ii=0;ii<im[0].length;ii++) {
				for (int iii=0;iii<im[0][0].length;iii+=im[0][0].length-1) {
					meanback+=im[i][ii][iii];
					count++;
				}
			}
			meanback/=count;
			double std=0;
			for (int ii=0;ii<im[0].length;ii+=im[0].length-1) {
				for (int iii=0;iii<im[0][0].length;iii++) {
					std+=(im[i][ii][iii] - meanback) * (im[i][ii][iii] - meanback);
				}
			}
			for (int ii=0;ii<im[0].length;ii++) {
				for (int iii=0;iii<im[0][0].length;iii+=im[0][0].length-1) {
					std+=(im[i][ii][iii] - meanback) * (im[i][ii][iii] - meanback);

				}
			}

			std/=count;
			std=Math.sqrt(std);
			// The threshold is mean + 2·std of the border; a border mean of 10 and std of 3 give
			// 16, so a pixel of 20 becomes 4 and one of 12 becomes 0.
			meanback+=2*std;
			for (int ii=0;ii<im[0].length;ii++) {
				for (int iii=0;iii<im[0][0].length;iii++) {
					im[i][ii][iii]-=meanback;
					if (im[i][ii][iii]<0) im[i][ii][iii]=0;
				}
			}
		}
		
		// A slice with nothing above the threshold sums to 0, and 0/0 turns its pixels into NaN.
		for (int i=0;i<im.length;i++) {
			double som=0;
			for (int ii=0;ii<im[0].length;ii++) {
				for (int iii=0;iii<im[0][0].length;iii++) {
					som+=im[i][ii][iii];
				}
			}
			for (int ii=0;ii<im[0].length;ii++) {
				for (int iii=0;iii<im[0][0].length;iii++) {
					im[i][ii][iii]/=som;
				}
			}
		}
		return im;
		
	}
	/**
	 * Returns a fresh zero phase the size of one slice, so each PhaseCompute thread gets its own
	 * array.
	 */
	public double[][] initPhase() {
		double[][] phase=new double[image[0].length][image[0][0].length];
		for (int uu=0;uu<image[0].length;uu++) {
			for (int uuu=0;uuu<image[0][0].length;uuu++) {
				phase[uu][uuu]=0;
			}
		}
		return phase;
	}
	
	void run() {
		double bestweightZ=Double.MAX_VALUE;
		double bestsizeFactor=Double.MAX_VALUE;
		double bestJ=Double.MAX_VALUE;

		
		double[] weightZ=initWeights();		
		double[] sizeFactor=initsizeFactors();
		double J[]=new double[sizePop];
		
		
		//images
		
		int taille=image.length;
		// An even slice count drops the last slice so that d+u spans 0..2d; 6 slices give taille
		// 5, d 2, and slices 0 to 4 are used.
		if (image.length%2==0) {
			taille=image.length - 1;
		}
		
		int d=taille / 2;
		double[][][] im=new double[taille][image[0].length][image[0][0].length];
		
		for (int u=-d, o=0;u<=d;u++, o++) {
			for (int uu=0;uu<image[0].length;uu++) {
				for (int uuu=0;uuu<image[0][0].length;uuu++) {
					// The square root turns normalized intensities into amplitudes; o counts from
					// 0 while u runs from -d to d.
					im[o][uu][uuu]=Math.sqrt(image[d+u][uu][uuu]);
				}
			}
		}
		
		
int nbIteration=500;
int threadNumber=16;

ArrayList<PhaseCompute> pc=new ArrayList<PhaseCompute>();
PhaseCompute pcc=null;
// i advances only when a thread starts. With 16 alive, the oldest is joined, its J is stored at
// its own index and it is removed, so results land by individual.
for (int i=0;i<sizePop;) {
	if (pc.size()==threadNumber) {
		try {
			
			pc.get(0).join();
			J[pc.get(0).index]=pc.get(0).J;
			
			pc.remove(0);
		} catch (Exception e) {
			IJ.log("problem join thread "+e);
		}
	}

	if (pc.size()<threadNumber) {
		pcc=null;
		// Each thread shares im and kz, gets its own zero phase and uses individual i's sizeFactor
		// and weightZ.
		pcc=new PhaseCompute(im,initPhase(),kz,sizeFactor[i],weightZ[i],i,nbIteration,zstep);
		pcc.start();
		pc.add(pcc);
		i++;
	} else {
		IJ.log("bizarre !! ");
	}
}
// Threads still alive after the last start are joined in start order, filling the rest of J.
int tailleDP=pc.size();
for (int y=0;y<tailleDP;y++) {
	try {
		
		pc.get(0).join();
		J[pc.get(0).index]=pc.get(0).J;
		
		pc.remove(0);
	} catch (Exception e) {
		IJ.log("problem join thread "+e);
	}
	
}

	}
	/**
	 * Each weight is drawn uniformly from [minweightZ, maxweightZ).
	 */
	double[] initWeights() {
		double[] w=new double[sizePop];
		for (int i=0;i<sizePop;i++) {
			double rand=minweightZ + (Math.random()) * (maxweightZ-minweightZ);
			w[i]=rand;
		}
		return w;
	}
	/**
	 * Size factors are drawn uniformly from [0, 1).
	 */
	double[] initsizeFactors() {
		double[] w=new double[sizePop];
		for (int i=0;i<sizePop;i++) {
			double rand=Math.random();
			w[i]=rand;
		}
		return w;
	}
	
}
