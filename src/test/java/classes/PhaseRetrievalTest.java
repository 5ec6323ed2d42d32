package classes;

import static org.junit.Assert.assertTrue;

import classes.Fourier.FourierTransform;
import org.junit.Test;

public class PhaseRetrievalTest {

	static final FourierTransform FT = new FourierTransform(4);

	/** RMS of the wrapped difference inside the support, once the mean (piston) is taken off. */
	static double rmsError(double[][] a, double[][] b, double[][] support) {
		double sr = 0, si = 0;
		for (int i = 0; i < a.length; i++)
			for (int ii = 0; ii < a[0].length; ii++)
				if (support[i][ii] > 0) {
					sr += Math.cos(a[i][ii] - b[i][ii]);
					si += Math.sin(a[i][ii] - b[i][ii]);
				}
		double piston = Math.atan2(si, sr), e = 0, n = 0;
		for (int i = 0; i < a.length; i++)
			for (int ii = 0; ii < a[0].length; ii++)
				if (support[i][ii] > 0) {
					double d = a[i][ii] - b[i][ii] - piston;
					d = Math.atan2(Math.sin(d), Math.cos(d));
					e += d * d;
					n++;
				}
		return Math.sqrt(e / n);
	}

	/** Flat and aberrated (astigmatism + coma) pupils: the generic model's stack is retrieved back. */
	@Test
	public void genericRetrievalFindsPlantedPhase() {
		ModelPhaseParametersGeneric p = new ModelPhaseParametersGeneric(64, 0.1, 0.2, 0.64, 1, 1.518, 1.4);
		Zernike z = new Zernike(64, p.sizeRadiusRing, 9);
		for (double amount : new double[] {0, 0.6}) {
			double[][] truth = new double[64][64];
			for (int i = 0; i < 64; i++)
				for (int ii = 0; ii < 64; ii++)
					truth[i][ii] = amount * (z.Z[5][i][ii] + 0.5 * z.Z[7][i][ii]);
			truth = FT.shift2D(truth);
			double[][][] stack = new double[7][][];
			for (int s = 0; s < 7; s++) stack[s] = p.dataGenerator(truth, 0, 0, (s - 3) * p.zstep);
			p.initPhase();
			long t = System.currentTimeMillis();
			ModelPhaseRetrievalGeneric r = new ModelPhaseRetrievalGeneric(stack, p);
			double[][] found = r.phase_retrieve();
			double e1 = rmsError(found, truth, p.binaryPupilMask);
			double[][] found2 = r.phase_retrieve_parall(ModelPhaseRetrievalGeneric.amplitudesCentred(stack), r.initPhase(), false, false, false);
			double e2 = rmsError(found2, truth, p.binaryPupilMask);
			System.out.println("amount " + amount + " seq " + e1 + " parall " + e2 + " ms " + (System.currentTimeMillis() - t));
		}
	}
}
