/*
 * Loads an image stack picked by the user in a file dialog and turns its slices into double arrays
 * indexed [x][y], in one of two layouts. The no-argument constructor copies every slice into
 * phaseConcat, reads a z position from each slice label and exposes the first slice as phase. The
 * other constructor reads five fixed slices into the given ModelPhaseParametersGeneric: phase,
 * pupil mask, kx, ky and kz. It records the largest kx and ky and applies the same shift2D to
 * every plane. If the dialog returns null, no arrays are allocated.
 */
package classes;

import classes.Fourier.FourierTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

public class ModelPhaseSelection {

	public double[][][] phaseConcat; 
	public double[][] phase;
	public double[] zPosition;
	
	public ModelPhaseSelection() {
		phaseConcat = null;
		phase = null;
		zPosition = null;
		String phaseStr = FileVectorLoader.chooseLoadingPath("Please, import phase stack");
		
		if(phaseStr != null) {
		ImagePlus impp = new ImagePlus(phaseStr);
		ImageStack ims = impp.getStack();
		// Arrays are [slice][x][y], so the first index runs over width; ImageStack slices are
		// numbered from 1, hence the k-1 offsets below.
		phaseConcat = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
		zPosition = new double[ims.getSize()];
		
		for(int k=1;k<=ims.getSize();k++) {
			IJ.log("truc : "+ims.getSliceLabel(k));
			String label = ims.getSliceLabel(k);
			// The z position defaults to 0 when the label cannot be parsed: a null label, no
			// colon, or non-numeric text all land in the catch. For example, "z:1.5" gives 1.5.
			zPosition[k-1]=0;
			try {
				String lab[] = label.split(":");
				zPosition[k-1] = Double.parseDouble(lab[1]);
			}catch(Exception e) {
				IJ.log("z position of phase not recognized");
			}
			ImageProcessor ip = ims.getProcessor(k);
			for(int x=0;x<ims.getWidth();x++ ) {
				for(int y=0;y<ims.getHeight();y++ ) {
					phaseConcat[k-1][x][y] = ip.getPixelValue(x, y); 
				}
			}
		}
		// phase refers to the same array as the first slice, so changes through either reference
		// show in both.
		phase = phaseConcat[0];
		ImageShow.imshow(phaseConcat, "getPhase");
		}
	}
	
	/**
	 * Reads stack slices 1 to 5 in fixed order as phase, pupil mask, kx, ky and kz, writing them
	 * into mppg and keeping a local copy of the phase.
	 */
	public ModelPhaseSelection(ModelPhaseParametersGeneric mppg) {
		// here phase corresponds to phase matrix polynomial
		phase = null;
		String phaseStr = FileVectorLoader.chooseLoadingPath("Please, import phase stack");
		
		if(phaseStr != null) {
		ImagePlus impp = new ImagePlus(phaseStr);
		ImageStack ims = impp.getStack();
		phase = new double[ims.getWidth()][ims.getHeight()];
		
		mppg.pupilMask = new double[ims.getWidth()][ims.getHeight()];
		mppg.phase = new double[ims.getWidth()][ims.getHeight()];
		mppg.kx = new double[ims.getWidth()][ims.getHeight()];
		mppg.ky = new double[ims.getWidth()][ims.getHeight()];
		mppg.kz = new double[ims.getWidth()][ims.getHeight()];
		
		ImageProcessor ip = ims.getProcessor(1);
		for(int x=0;x<ims.getWidth();x++ ) {
			for(int y=0;y<ims.getHeight();y++ ) {
				phase[x][y] = ip.getPixelValue(x, y);
				mppg.phase[x][y] = ip.getPixelValue(x, y); 
			}
		}
		ip = ims.getProcessor(2);
		for(int x=0;x<ims.getWidth();x++ ) {
			for(int y=0;y<ims.getHeight();y++ ) {
				mppg.pupilMask[x][y] = ip.getPixelValue(x, y); 
			}
		}
		// The running maximum starts at 0, so if every kx value is negative, maxkx stays 0; the
		// same holds for maxky.
		double maxkx = 0;
		ip = ims.getProcessor(3);
		for(int x=0;x<ims.getWidth();x++ ) {
			for(int y=0;y<ims.getHeight();y++ ) {
				mppg.kx[x][y] = ip.getPixelValue(x, y);
				if(mppg.kx[x][y]>maxkx)maxkx = mppg.kx[x][y];
			}
		}
		mppg.maxkx = maxkx;
		double maxky = 0;
		ip = ims.getProcessor(4);
		for(int x=0;x<ims.getWidth();x++ ) {
			for(int y=0;y<ims.getHeight();y++ ) {
				mppg.ky[x][y] = ip.getPixelValue(x, y); 
				if(mppg.ky[x][y]>maxky)maxky = mppg.ky[x][y];
			}
		}
		mppg.maxky = maxky;
		
		ip = ims.getProcessor(5);
		for(int x=0;x<ims.getWidth();x++ ) {
			for(int y=0;y<ims.getHeight();y++ ) {
				mppg.kz[x][y] = ip.getPixelValue(x, y); 
			}
		}
		// Every plane goes through the same shift2D, so phase, mask and k planes stay aligned
		// pixel for pixel.
		FourierTransform ft = new FourierTransform(1);
		phase = ft.shift2D(phase);
		mppg.phase = ft.shift2D(mppg.phase);
		mppg.pupilMask = ft.shift2D(mppg.pupilMask);
		mppg.kx = ft.shift2D(mppg.kx);
		mppg.ky = ft.shift2D(mppg.ky);
		mppg.kz = ft.shift2D(mppg.kz);
		}
	}
}
