/*
 * Estimates the Cramér–Rao lower bound on the x, y and z position of an emitter at the origin, at
 * a range of focus depths, using the 3D Airy model. At each depth, run takes a central-difference
 * derivative of the model image along each axis, from two builds shifted by a tiny step. It sums
 * the Fisher information (∂f)²/f over a square window at the image centre and stores 1/sqrt of
 * that sum as a standard deviation. The results are logged, plotted against z and shown as an
 * image stack, and the constructor runs the whole computation.
 */
package classes.PSF;

import classes.ImageShow;
import classes.ModelPhaseParametersGeneric;

import ij.IJ;
import ij.gui.Plot;

import java.awt.Color;

public class ModelCRLB {
	ModelPhaseParametersGeneric param;
    double[][] phase=null;
    int taille;
    double minZ, maxZ;
    double[] xCRLB;
    double[] yCRLB;
    double[] zCRLB;
    double[] sxCRLB;
    double[] syCRLB;
    double zstep, xystep;
    int photons, background;
    Airy psf;
    int size;
    	
    public ModelCRLB(int size, double minZ, double maxZ, double zstep, Airy psf) {
        taille=psf.taille;
        // Keeps the window of size/2*2+1 pixels inside the image, e.g. taille 32 and size 40
        // become 31, a 31-pixel window.
        if(size/2*2+1>taille)size=taille-1;
        this.size=size;
        this.minZ=minZ;
        this.maxZ=maxZ;
        this.photons=photons;
        this.background=background;
        // Sample-plane width of one pixel, the same factor build3DInUm divides by; the x and y
        // steps are scaled by it.
        xystep=psf.pixSize/psf.M;
        this.zstep=zstep;
        this.psf=psf;
        run();
    }
    
    public void run() {
    	// Counts z samples, e.g. minZ 0, maxZ 1 and zstep 0.25 give 4 samples at 0, 0.25, 0.5 and
    	// 0.75. The k<nb test stops floating-point drift in u from adding an extra iteration past
    	// the arrays.
    	int nb=(int)((maxZ-minZ)/zstep);
        double[] x_abs=new double[nb];
        xCRLB=new double[nb];
        yCRLB=new double[nb];
        zCRLB=new double[nb];
        int k=0;
        double[][][] im=new double[nb][][];
        for(double u=minZ; u<maxZ; u+=zstep) {
        	if(k<nb) {
	        	im[k]=computeF(0, 0, u);
	        	// The step is 1e-8 pixel widths for x and y but 1e-10 z units for z; a zero Fisher
	        	// sum stores 0.3 instead of dividing by zero.
	        	double crlb=crlbX(0, 0, u, 1e-8);
	          	if(crlb!=0)
	              	xCRLB[k]=1./crlb;
	          	else
	              	xCRLB[k]=3e-1;
	         	crlb=crlbY(0, 0, u, 1e-8);
	          	if(crlb!=0)
	              	yCRLB[k]=1./crlb;
	          	else
	              	yCRLB[k]=3e-1;
	          	crlb=crlbZ(0, 0, u, 1e-10);
	          	if(crlb!=0)
	              	zCRLB[k]=1./crlb;
	          	else
	          		zCRLB[k]=3e-1;
				x_abs[k]=u;
				IJ.log("crlb   x "+xCRLB[k]+"    y "+yCRLB[k]+"    z "+zCRLB[k]);
				k++;
        	}
        }
        plot(x_abs, xCRLB, "CRLBX", "Z (µm)", "CRLB std (µm)");
        plot(x_abs, yCRLB, "CRLBY", "Z (µm)", "CRLB std (µm)");
        plot(x_abs, zCRLB, "CRLBZ", "Z (µm)", "CRLB std (µm)");
        ImageShow.imshow(im);
    }
    
    double crlbZ(double x, double y, double z, double hdec) {
        // computeF returns a copy, so f2, f1 and f0 stay distinct even though psf reuses one image
        // array.
        double[][] f2=computeF(x, y, z+hdec);
        double[][] f1=computeF(x, y, z);
        double[][] f0=computeF(x, y, z-hdec);
        double res=0;
        double count=0;
        double[][] fgfg=new double[size/2*2+1][size/2*2+1];
        int siz=size/2;
        int yt=0;
        // Covers 2*siz+1 pixels around taille/2, e.g. taille 32 and size 10 give rows and columns
        // 11 to 21.
        for(int i=taille/2-siz; i<=(taille/2+siz); i++) {
            int yyt=0;
            for(int ii=taille/2-siz; ii<=(taille/2+siz); ii++) {
                // Central difference over 2·hdec; each pixel adds its squared derivative divided
                // by the expected count, the Poisson Fisher term.
                double truc=(f2[i][ii]-f0[i][ii])/(2.*Math.abs(hdec));
                res+=(1./f1[i][ii])*truc*truc;
                fgfg[yt][yyt]=f1[i][ii];
                yyt++;
            }
            yt++;
        }
        if(Math.random()<0.2)ImageShow.imshow(fgfg);
        return Math.sqrt(res);// take the global cost function, not just the center one...
    }
    
    double crlbX(double x, double y, double z, double hdec) {
        // x moves by hdec·xystep microns, and the difference is divided by the same amount, so the
        // derivative is per micron.
        double[][] f2=computeF(x+hdec*xystep, y, z);
        double[][] f1=computeF(x, y, z);
        double[][] f0=computeF(x-hdec*xystep, y, z);
        double res=0;
        double count=0;
        int siz=size/2;
        for(int i=taille/2-siz; i<=(taille/2+siz); i++) {
            for(int ii=taille/2-siz; ii<=(taille/2+siz); ii++) {
                double truc=(f2[i][ii]-f0[i][ii])/(2.*Math.abs(hdec*xystep));
                res+=(1./f1[i][ii])*truc*truc;
                count+=1.;
            }
        }
        return Math.sqrt(res);// take the global cost function, not just the center one...
    }

    double crlbY(double x, double y, double z, double hdec) {
        // Same as crlbX, but the shift is on y, which the builders map to the second image index.
        double[][] f2=computeF(x, y+hdec*xystep, z);
        double[][] f1=computeF(x, y, z);
        double[][] f0=computeF(x, y-hdec*xystep, z);
        double res=0;
        double count=0;
        int siz=size/2;
        for(int i=taille/2-siz, j=0; i<=(taille/2+siz); i++, j++) {
            for(int ii=taille/2-siz, jj=0; ii<=(taille/2+siz); ii++, jj++) {
                double truc=(f2[i][ii]-f0[i][ii])/(2.*Math.abs(hdec*xystep));
                res+=(1./f1[i][ii])*truc*truc;
                count+=1.;
            }
        }
        return Math.sqrt(res);
    }
    
    
    double[][] computeF(double x, double y, double z) {
        // build3DInUm converts x and y from microns to pixels; z passes through unchanged.
        psf.build3DInUm(x, y, z);
        return psf.getImage();
    } 
    
    public void plot(double[] x, double[] y, String title, String xlabel, String ylabel) {
        Plot p=new Plot(""+title, xlabel, ylabel);
        for(int ii=0; ii<x.length; ii=ii+1) {
            p.setColor(Color.red);
            p.add("CIRCLE", x, y);
        }
        p.show();
    }
    	
}
