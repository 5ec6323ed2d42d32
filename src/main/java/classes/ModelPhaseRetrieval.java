package classes;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Retrieves the pupil phase of the ModelPhaseParameters model from a defocused stack: slice s is
 * taken at deltaZ = (s - length/2)*zstep, so that mpp.dataGenerator(phase, 0, 0, deltaZ) reproduces
 * it. Slices are padded (centred) to a square and normalised as in ModelPhaseRetrievalGeneric. The
 * phase, in FFT order, is shown as a slice labelled "phase:0" (its z). A saved single-slice file
 * keeps no slice label, so ModelPhaseSelection() reads no z from it and takes its default, 0, the
 * z meant.
 */
public class ModelPhaseRetrieval {

	double[][] phase;
	int nbIteration = 100;

	public ModelPhaseRetrieval(double[][][] stack, double zstep, double wavelength, double weightSizePupil) {
		int size = Math.max(stack[0].length, stack[0][0].length);
		double[][][] amplitudes = ModelPhaseRetrievalGeneric.amplitudes(ModelPhaseRetrievalGeneric.normalize(ModelPhaseRetrievalGeneric.pad(stack, size)));
		ModelPhaseParameters mpp = new ModelPhaseParameters(size, zstep, wavelength, weightSizePupil);
		double[] deltaZ = ModelPhaseRetrievalGeneric.deltaZ(stack.length, zstep);
		double[][][] defocus = new double[stack.length][size][size];
		for (int s = 0; s < stack.length; s++)
			for (int i = 0; i < size; i++)
				for (int ii = 0; ii < size; ii++)
					defocus[s][i][ii] = -deltaZ[s] * mpp.parabola[i][ii] * mpp.weightZ;
		phase = new double[size][size];
		PhaseCompute.gerchbergSaxton(amplitudes, mpp.duplicate(mpp.pupilMask), phase, defocus, nbIteration, false);

		ImageStack ims = new ImageStack(size, size);
		ims.addSlice("phase:0", ImageShow.toProcessor(phase));
		new ImagePlus("phase", ims).show();
	}
}
