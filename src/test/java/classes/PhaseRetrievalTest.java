package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import classes.Fourier.FourierTransform;
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhaseRetrievalTest {

	static final FourierTransform FT = new FourierTransform(4);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** RMS of the wrapped difference inside the support, piston taken off. */
	static double rmsError(double[][] a, double[][] b, double[][] support) {
		double sr = 0, si = 0, e = 0, n = 0;
		for (int i = 0; i < a.length; i++)
			for (int ii = 0; ii < a[0].length; ii++)
				if (support[i][ii] > 0) {
					sr += Math.cos(a[i][ii] - b[i][ii]);
					si += Math.sin(a[i][ii] - b[i][ii]);
				}
		for (int i = 0; i < a.length; i++)
			for (int ii = 0; ii < a[0].length; ii++)
				if (support[i][ii] > 0) {
					double d = a[i][ii] - b[i][ii] - Math.atan2(si, sr);
					d = Math.atan2(Math.sin(d), Math.cos(d));
					e += d * d;
					n++;
				}
		return Math.sqrt(e / n);
	}

	static ModelPhaseParametersGeneric generic() {
		return new ModelPhaseParametersGeneric(64, 0.1, 0.2, 0.64, 1, 1.518, 1.4);
	}

	/** Astigmatism + coma of the given size (radians RMS), FFT order, on the model's pupil disc. */
	static double[][] aberration(ModelPhaseParametersGeneric p, double amount) {
		Zernike z = new Zernike(p.w, p.sizeRadiusRing, 9);
		double[][] phase = new double[p.w][p.w];
		for (int i = 0; i < p.w; i++)
			for (int ii = 0; ii < p.w; ii++)
				phase[i][ii] = amount * (z.Z[5][i][ii] + 0.5 * z.Z[7][i][ii]);
		return FT.shift2D(phase);
	}

	static double[][][] stack(ModelPhaseParametersGeneric p, double[][] phase) {
		double[][][] stack = new double[7][][];
		for (int s = 0; s < 7; s++) stack[s] = p.dataGenerator(phase, 0, 0, (s - 3) * p.zstep);
		return stack;
	}

	/** A flat and an aberrated pupil come back from the generic model's stack within 0.05 rad RMS. */
	@Test
	public void genericRetrievalFindsPlantedPhase() {
		ModelPhaseParametersGeneric p = generic();
		for (double amount : new double[] {0, 0.6}) {
			double[][] truth = aberration(p, amount);
			p.initPhase();
			double[][] found = new ModelPhaseRetrievalGeneric(stack(p, truth), p).phase_retrieve();
			assertTrue("amount " + amount, rmsError(found, truth, p.binaryPupilMask) < 0.05);
		}
	}

	/** The Zernike mode finds the planted coefficients. */
	@Test
	public void zernikeRetrievalFindsCoefficients() {
		ModelPhaseParametersGeneric p = generic();
		ModelPhaseRetrievalGeneric r = new ModelPhaseRetrievalGeneric(stack(p, aberration(p, 0.6)), p, true);
		r.phase_retrieveZernike();
		assertEquals(0.6, r.mpz.a[5], 0.05);
		assertEquals(0.3, r.mpz.a[7], 0.05);
		assertEquals(0, r.mpz.a[4], 0.05);
	}

	/** Old model: a stack of ModelPhaseParameters.dataGenerator is retrieved within 0.05 rad RMS. */
	@Test
	public void oldModelRetrievalFindsPlantedPhase() {
		ModelPhaseParameters mpp = new ModelPhaseParameters(48, 0.5, 0.64, 0.5);
		double[][] truth = new double[48][48];
		for (int i = 0; i < 48; i++)
			for (int ii = 0; ii < 48; ii++)
				truth[i][ii] = 0.004 * (mpp.u[i][ii] * mpp.u[i][ii] - mpp.v[i][ii] * mpp.v[i][ii]) + 0.0002 * mpp.u[i][ii] * mpp.parabola[i][ii];
		double[][][] stack = new double[5][][];
		for (int s = 0; s < 5; s++) stack[s] = mpp.dataGenerator(truth, 0, 0, (s - 2) * 0.5);
		ModelPhaseRetrieval r = new ModelPhaseRetrieval(stack, 0.5, 0.64, 0.5);
		double e = rmsError(r.phase, truth, mpp.pupilMask);
		assertTrue("" + e, e < 0.05);
	}

	/** With a flat pupil, the bounds at -z and z are equal. */
	@Test
	public void crlbSymmetricAboutFocus() {
		ModelPhaseCRLB c = new ModelPhaseCRLB(-0.8, 0.8, 0.4);
		assertEquals(5, c.zCRLB.length);
		for (int k = 0; k < 2; k++) {
			assertEquals(c.xCRLB[k], c.xCRLB[4 - k], 1e-6 * c.xCRLB[k]);
			assertEquals(c.yCRLB[k], c.yCRLB[4 - k], 1e-6 * c.yCRLB[k]);
			assertEquals(c.zCRLB[k], c.zCRLB[4 - k], 1e-6 * c.zCRLB[k]);
		}
		assertTrue(c.zCRLB[0] > 0 && c.zCRLB[0] < 0.1);
	}

	/** The default grid holds the defocused spot: the bounds still rise from 1.6 to 3.7 µm (a 64-px grid wrapped it). */
	@Test
	public void crlbRisesWithDefocus() {
		ModelPhaseCRLB c = new ModelPhaseCRLB(1.6, 3.7, 2.1);
		assertTrue(c.xCRLB[1] > 2 * c.xCRLB[0] && c.zCRLB[1] > 2 * c.zCRLB[0]);
	}

	/** The newest image of that title. */
	static ImagePlus latest(String title) {
		ImagePlus found = null;
		for (int id : WindowManager.getIDList()) {
			ImagePlus imp = WindowManager.getImage(id);
			if (imp.getTitle().equals(title) && (found == null || id < found.getID())) found = imp;
		}
		return found;
	}

	/** Runs r as a macro thread, so the loading dialog takes path from the options instead of asking. */
	static void withPath(final String path, final Runnable r) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Macro.setOptions(Thread.currentThread(), "path=[" + path + "]");
				r.run();
			}
		}, "Run$_test");
		t.start();
		t.join();
	}

	/** What the retrievals show, once saved, is what ModelPhaseSelection and ModelPhaseParametersGeneric read. */
	@Test
	public void retrievalResultsLoadBack() throws Exception {
		final ModelPhaseParametersGeneric p = generic();
		double[][] truth = aberration(p, 0.6);
		double[][] found = new ModelPhaseRetrievalGeneric(stack(p, truth), p).phase_retrieve(true);
		assertTrue(rmsError(found, truth, p.binaryPupilMask) < 0.05);
		final String generic = new File(tmp.getRoot(), "generic.tif").getPath();
		IJ.saveAsTiff(latest("phase retrieval"), generic);
		final ModelPhaseParametersGeneric[] loaded = new ModelPhaseParametersGeneric[1];
		withPath(generic, new Runnable() {
			public void run() {
				loaded[0] = new ModelPhaseParametersGeneric();
			}
		});
		assertEquals(found[3][5], loaded[0].phase[3][5], 1e-6);
		assertEquals(p.pupilMask[1][2], loaded[0].pupilMask[1][2], 1e-6);
		assertEquals(p.kz[0][0], loaded[0].kz[0][0], 1e-4);

		ModelPhaseRetrieval r = new ModelPhaseRetrieval(stack(p, found), 0.2, 0.64, 0.5);
		final String old = new File(tmp.getRoot(), "old.tif").getPath();
		IJ.saveAsTiff(latest("phase"), old);
		final ModelPhaseSelection[] mps = new ModelPhaseSelection[1];
		withPath(old, new Runnable() {
			public void run() {
				mps[0] = new ModelPhaseSelection();
			}
		});
		assertEquals(r.phase[2][1], mps[0].phase[2][1], 1e-6);
		assertEquals(0, mps[0].zPosition[0], 0);
	}

	/** PhaseCompute: the misfit vanishes for the pupil size and z weight the stack was made with, not for others. */
	@Test
	public void phaseComputeMisfitPicksTrueParameters() throws InterruptedException {
		int w = 32;
		double zstep = 0.1, c = w / 2 - 1;
		double[][] kz = new double[w][w], mag = new double[w][w];
		double n = 0;
		for (int i = 0; i < w; i++)
			for (int ii = 0; ii < w; ii++) {
				double r2 = (i - c) * (i - c) + (ii - c) * (ii - c);
				kz[i][ii] = -0.05 * r2 / zstep;
				if (Math.sqrt(r2) <= 0.5 * w / 2) n += mag[i][ii] = 1;
			}
		double[][][] amplitudes = new double[5][][];
		for (int o = 0; o < 5; o++) {
			double[][] re = new double[w][w], im = new double[w][w], oRe = new double[w][w], oIm = new double[w][w];
			for (int i = 0; i < w; i++)
				for (int ii = 0; ii < w; ii++) {
					double a = 2 * kz[i][ii] * (o - 2) * zstep;
					re[i][ii] = mag[i][ii] * Math.cos(a) / Math.sqrt(n);
					im[i][ii] = mag[i][ii] * Math.sin(a) / Math.sqrt(n);
				}
			FT.ifft(PhaseCompute.toFFTOrder(re), PhaseCompute.toFFTOrder(im), oRe, oIm);
			amplitudes[o] = FT.shift2D(FT.getMagnitude(oRe, oIm));
		}
		double[] J = new double[3];
		double[][] params = {{0.5, 2}, {0.5, 1}, {0.3, 2}};
		for (int k = 0; k < 3; k++) {
			PhaseCompute pc = new PhaseCompute(amplitudes, new double[w][w], kz, params[k][0], params[k][1], k, 5, zstep);
			pc.start();
			pc.join();
			J[pc.index] = pc.J;
		}
		assertTrue(J[0] < 1e-12 && J[1] > 1e-3 && J[2] > 1e-3);
	}
}
