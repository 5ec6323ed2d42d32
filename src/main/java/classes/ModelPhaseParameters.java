/*
 * Simulates normalized intensity images from a pupil phase by adding defocus and lateral tilt
 * terms, then inverse-transforming through FourierTransform. The constructor derives weightZ and
 * weightXY from the wavelength and fixed optical constants, and builds the grids u, v, parabola
 * and a binary disk pupilMask. It passes all of them through ft.shift2D so they stay aligned. The
 * dataGenerator forms square the transformed magnitude and scale it to sum 1. The generate methods
 * stack those images over ranges of defocus or shift and show them. optimizationX and
 * optimizationY bisect the lateral shift factor against an intensity barycentre.
 */
package classes;

import classes.Fourier.FourierTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class ModelPhaseParameters {
	double[] z;
	double[][] u;
	double[][] v;
	double weightXY;
	
	/**
	 * Fixed multipliers applied to weightZ and weightXY once they are derived.
	 */
	double weight_factor_Z=0.774 ;
	double weight_factor_XY=1.1246374265598336;
	/**
	 * Unit of lateral shift in generateAllX and both optimization methods.
	 */
	double pixSize=0.16;
	double[][] parabola;
	double[][] pupilMask;
	double[][] phaseGaussFFT;
	double weightZ;
	/**
	 * M, f4F and pupilSize enter only the weightZ and weightXY formulas.
	 */
	double M=80;
	double f4F=266000;
	double pupilSize=12000;
	int w;
	int h;
	FourierTransform ft=new FourierTransform(16) ;
	double zstep;
	public ModelPhaseParameters(int size, double zstep, double wavelength, double weightSizePupil) {
		w=size;
		h=size;
		this.zstep=zstep;
		z=z;
				

		// weightZ = π/λ · M² · pupilSize² / (f4F² · size²) scales the squared radius in parabola
		// per unit deltaZ; weightXY is the matching linear factor for u and v.
		weightZ=Math.PI / wavelength * M * M * pupilSize * pupilSize / (f4F*f4F*size*size);
		IJ.log("weightZ "+weightZ);
		weightXY=2*Math.PI/wavelength *  M * pupilSize / (f4F * size);
		
		weightZ*=weight_factor_Z;
		weightXY*=weight_factor_XY;
		
		IJ.log("wx "+weightXY + "  wz "+weightZ);
		u=new double[w][h];
		v=new double[w][h];
		double maxuv=0;
		parabola=new double[w][h];
		double maxParabola=0;
		// For w = 128, center is 63, so u and v run from -63 to 64 and the largest squared radius
		// is 2·64² = 8192 at the last corner, making maxParabola about 90.5.
		double center=w/2 - 1;
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				u[i][ii]=i-center;
				v[i][ii]=ii-center;
				parabola[i][ii]=(i-center) * (i-center) + (ii-center) * (ii-center);
				if (parabola[i][ii]>maxParabola) maxParabola=parabola[i][ii];
			}
		}
		maxParabola=Math.sqrt(maxParabola);

		pupilMask=new double[w][h];
		
		// w = 128 with weightSizePupil 0.5 gives ringsize 32; the loop clamps it to [1,
		// maxParabola].
		double ringsize=w/2.0 * weightSizePupil;
		IJ.log("ring size : "+ringsize);
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				if (ringsize>maxParabola) {
					ringsize=maxParabola;
					IJ.log("WARNING ring size in pupil mask > image size");
				} else if (ringsize<1) {
					ringsize=1;
					IJ.log("WARNING ring size in pupil mask <1");
				}

				// The mask falls linearly from 1 at the center to 0 at radius ringsize, and a
				// pixel exactly at ringsize gets 0, so after binarization the disk covers only
				// radii below ringsize.
				pupilMask[i][ii]=Math.sqrt(parabola[i][ii]);
				if (pupilMask[i][ii]>ringsize) pupilMask[i][ii]=0;
				else pupilMask[i][ii]=(ringsize-Math.sqrt(parabola[i][ii]))/ringsize;
			}
		}
		double[][] gauss=new double[w][h];
		double sigma=0.01;
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				gauss[i][ii]=Math.exp(-parabola[i][ii]/(sigma*sigma)) * pupilMask[i][ii];

			}
		}
		pupilMask=ft.shift2D(pupilMask);
		parabola=ft.shift2D(parabola);
		u=ft.shift2D(u);
		v=ft.shift2D(v);
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				// Any positive value becomes 1, discarding the linear falloff.
				if (pupilMask[i][ii]>0) pupilMask[i][ii]=1;
			}
		}
		// These windows are display only; the stored grids keep the shifted layout.
		ImageShow.imshow(ft.shift2D(u), "u");
		ImageShow.imshow(ft.shift2D(v), "v");
		ImageShow.imshow(ft.shift2D(parabola), "par");
		ImageShow.imshow(ft.shift2D(pupilMask), "pupM");
		
		
	}
	
	/**
	 * Subtracts deltaZ·parabola·weightZ from phaseF and combines the result with magnF via
	 * ft.getReal and ft.getImag. It then applies ft.ifft and shift2D and returns the squared
	 * magnitude scaled to sum 1; magnF and phaseF must be w by h.
	 */
	public double[][] dataGenerator(double[][] magnF, double[][] phaseF, double deltaZ) {

		double[][] phase=new double[w][h];
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				phase[i][ii]=phaseF[i][ii] - deltaZ * parabola[i][ii] * weightZ;
				
			}
		}
		
		FourierTransform ft=new FourierTransform(16) ;
		double[][] realF=ft.getReal(magnF, phase);
		double[][] imagF=ft.getImag(magnF, phase);
		
		
		double[][] real=new double[phase.length][phase[0].length];
		double[][] imag=new double[phase.length][phase[0].length];
		
		ft.ifft(realF, imagF, real, imag);
		
		real=ft.shift2D(real);
		imag=ft.shift2D(imag);
		
		double[][] magn=ft.getMagnitude(real, imag);
		ft.getPhase(real, imag);
		
		double som=0;
		for (int i=0;i<magn.length;i++) {
			for (int ii=0;ii<magn[0].length;ii++) {
				// An all-zero field sums to 0, and the division then yields NaN.
				magn[i][ii]=magn[i][ii] * magn[i][ii];
				som+=magn[i][ii];
			}
		}
		for (int i=0;i<magn.length;i++) {
			for (int ii=0;ii<magn[0].length;ii++) {
				magn[i][ii]/=som;
			}
		}
		
		
		
		return magn;
		
		
	}
	
	/**
	 * Copies m element by element; the inner length comes from row 0.
	 */
	public double[][] duplicate(double[][] m) {
		double[][] v=new double[m.length][m[0].length];
		for (int i=0;i<m.length;i++) {
			for (int ii=0;ii<m[0].length;ii++) {
				v[i][ii]=m[i][ii];
			}
		}
		return v;
	}
	/**
	 * Same pipeline as the three-argument form, but uses pupilMask as magnitude and also adds the
	 * tilt (deltaX·u + deltaY·v)·weightXY.
	 */
	public  double[][] dataGenerator(double[][] phase, double deltaX, double deltaY, double deltaZ) {

		
		FourierTransform ft=new FourierTransform(16) ;
		double[][] phas=new double[phase.length][phase[0].length];
		for (int i=0;i<phase.length;i++) {
			for (int ii=0;ii<phase[0].length;ii++) {
				phas[i][ii]=phase[i][ii] +  (deltaX*u[i][ii] + deltaY * v[i][ii]) * weightXY - deltaZ * parabola[i][ii] * weightZ;
				
			}
		}
		double[][] realF=ft.getReal(pupilMask, phas);
		double[][] imagF=ft.getImag(pupilMask, phas);
		
		
		double[][] real=new double[phase.length][phase[0].length];
		double[][] imag=new double[phase.length][phase[0].length];
		
		ft.ifft(realF, imagF, real, imag);
		
		real=ft.shift2D(real);
		imag=ft.shift2D(imag);
		
		double[][] magn=ft.getMagnitude(real, imag);
		
		double[][] resSplit=new double[w][h];
		double som=0;
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				resSplit[i][ii]=magn[i][ii] * magn[i][ii];
				som+=resSplit[i][ii];
			}
		}
		for (int i=0;i<w;i++) {
			for (int ii=0;ii<h;ii++) {
				resSplit[i][ii]/=som;
			}
		}
		
		
		
		return resSplit;
		
		
	}
	
	public void generateAllConcatenated(double[][][] phase) {
		// This local zstep shadows the field; u steps by 0.0125 from -0.05 to below 0.05, about
		// eight planes per phase[k].
		double zstep=0.1;
		ImageStack ims=new ImageStack(phase[0].length, phase[0][0].length);
		for (int k=0;k<phase.length;k++) {
			for (double u=-zstep/2;u<zstep / 2 ;u+=0.0125) {
				// putPixelValue takes x first, so the array's first index becomes the image
				// column, matching the stack width phase[0].length.
				ImageProcessor ip=new FloatProcessor(phase[0].length, phase[0][0].length);
				double[][] imp=dataGenerator(pupilMask, phase[k],u);
				for (int i=0;i<imp.length;i++) {
					for (int ii=0;ii<imp[0].length;ii++) {
						ip.putPixelValue(i, ii, (float) imp[i][ii]);
					}
				}

				ims.addSlice(ip);
			}
		}
		ImagePlus imp=new ImagePlus("SimulatedImage", ims);
		imp.show();
	}
	public void generateAllZ(double[][] phase) {
		ImageStack ims=new ImageStack(phase.length, phase[0].length);
		// Uses the field zstep; with zstep 0.1 the range is -3 to 3 in steps of 0.1, about 61
		// planes.
		for (double u=-30*zstep; u<=zstep * 30;u+=0.1) {
			ImageProcessor ip=new FloatProcessor(phase.length, phase[0].length);
			double[][] imp=dataGenerator(pupilMask, phase, u);
			for (int i=0;i<imp.length;i++) {
				for (int ii=0;ii<imp[0].length;ii++) {
					ip.putPixelValue(i, ii, (float) imp[i][ii]);
				}
			}

			ims.addSlice(ip);
		}
		ImagePlus imp=new ImagePlus("SimulatedImage", ims);
		imp.show();
	}
	
	public void generateAllX(double[][] phase) {
		
		ImageStack ims=new ImageStack(phase.length, phase[0].length);
		// Axial step 0.3 over ±30·zstep, and lateral shift 0 to 3·pixSize in pixSize/10 steps,
		// about 31 shifts per z; slices follow this nested order.
		for (double u=-30*zstep; u<=zstep * 30;u+=0.3) {
			for (double uu=0;uu<=pixSize * 3;uu+=pixSize / 10) {
				ImageProcessor ip=new FloatProcessor(phase.length, phase[0].length);
				double[][] imp=dataGenerator(phase,uu,0, u);
				for (int i=0;i<imp.length;i++) {
					for (int ii=0;ii<imp[0].length;ii++) {
						ip.putPixelValue(i, ii, (float) imp[i][ii]);
					}
				}
				ims.addSlice(ip);
			}
		}
		
		ImagePlus imp=new ImagePlus("SimulatedImage", ims);
		imp.show();
	}
	
	public void optimizationX(double[][] phase) {
		double[][] imageRef=dataGenerator(phase,0,0, 0);
		

		double factor=0;
		double barycentreRef=0;
		// dataGenerator output sums to 1, so this sum is the mean row index of the intensity.
		for (int i=0;i<imageRef.length;i++) {
			for (int ii=0;ii<imageRef[0].length;ii++) {
				barycentreRef+=imageRef[i][ii] * i;
			}
		}
		ImageShow.imshow(imageRef);

		IJ.log("bary ref "+barycentreRef);
		double weightMin=0;
		double weightMax=10;
		double medium=weightMax/2;
		
		
		// Bisection over [0, 10] starting at 5: a barycentre more than one row below the reference
		// lowers the upper bound, otherwise the lower bound rises. The interval shrinks toward the
		// factor where the barycentre sits one row below the reference.
		for (int t=0;t<100;t++) {
			double[][] imageTest=dataGenerator(phase,pixSize * medium,0, 0);
			double barycentreTest=0;
			for (int i=0;i<imageTest.length;i++) {
				for (int ii=0;ii<imageTest[0].length;ii++) {
					barycentreTest+=imageTest[i][ii] * i;
				}
			}
			IJ.log("bary test "+barycentreTest + "   "+medium);
			if (barycentreTest+1<barycentreRef) weightMax=medium;
			else weightMin=medium;
			medium=(weightMax+weightMin)/2;
		}
		
		// The bisected factor times pixSize becomes deltaX for the final image.
		double[][] imageFinal=dataGenerator(phase,pixSize * medium,0, 0);

		ImageShow.imshow(imageFinal);
	}
	/**
	 * Same bisection as optimizationX, on the column index and deltaY.
	 */
	public void optimizationY(double[][] phase) {
		double[][] imageRef=dataGenerator(phase,0,0, 0);
		

		double factor=0;
		double barycentreRef=0;
		for (int i=0;i<imageRef.length;i++) {
			for (int ii=0;ii<imageRef[0].length;ii++) {
				barycentreRef+=imageRef[i][ii] * ii;
			}
		}
		ImageShow.imshow(imageRef);

		IJ.log("bary ref "+barycentreRef);
		double weightMin=0;
		double weightMax=10;
		double medium=weightMax/2;
		
		
		for (int t=0;t<100;t++) {
			double[][] imageTest=dataGenerator(phase,0,pixSize * medium, 0);
			double barycentreTest=0;
			for (int i=0;i<imageTest.length;i++) {
				for (int ii=0;ii<imageTest[0].length;ii++) {
					barycentreTest+=imageTest[i][ii] * ii;
				}
			}
			IJ.log("bary test "+barycentreTest + "   "+medium);
			if (barycentreTest+1<barycentreRef) weightMax=medium;
			else weightMin=medium;
			medium=(weightMax+weightMin)/2;
		}
		
		double[][] imageFinal=dataGenerator(phase,0,pixSize * medium, 0);

		ImageShow.imshow(imageFinal);
	}
	
	
	
}
