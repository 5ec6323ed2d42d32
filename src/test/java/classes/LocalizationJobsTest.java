package classes;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.File;
import java.util.Random;

import org.apache.commons.math3.distribution.PoissonDistribution;
import org.apache.commons.math3.random.Well19937c;
import org.apache.commons.math3.special.Erf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The localization commands of InterfaceActions, run through the classes they join. */
public class LocalizationJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Adds a pixel-integrated Gaussian spot of I photons to im[x][y]. */
	static void spot(double[][] im, double x, double y, double sx, double sy, double I) {
		for (int i = 0; i < im.length; i++)
			for (int j = 0; j < im[0].length; j++) {
				double ex = 0.5 * (Erf.erf((i + 0.5 - x) / (Math.sqrt(2) * sx)) - Erf.erf((i - 0.5 - x) / (Math.sqrt(2) * sx)));
				double ey = 0.5 * (Erf.erf((j + 0.5 - y) / (Math.sqrt(2) * sy)) - Erf.erf((j - 0.5 - y) / (Math.sqrt(2) * sy)));
				im[i][j] += I * ex * ey;
			}
	}

	static FloatProcessor noisy(double[][] im, Random r) {
		FloatProcessor fp = new FloatProcessor(im.length, im[0].length);
		for (int i = 0; i < im.length; i++)
			for (int j = 0; j < im[0].length; j++) fp.putPixelValue(i, j, im[i][j] + Math.sqrt(im[i][j]) * r.nextGaussian());
		return fp;
	}

	/** The particle of the frame closest to p. */
	static Particle nearest(FrameParticles frame, double[] p) {
		Particle best = null;
		for (Particle q : frame.particles) if (best == null || Math.hypot(q.X - p[0], q.Y - p[1]) < Math.hypot(best.X - p[0], best.Y - p[1])) best = q;
		return best;
	}

	/** "detecte Particles Basic method": the spots are found in every frame with their widths and stage position (the file it saves: FileVectorLoaderTest). */
	@Test
	public void detectedSpotsFoundInEveryFrame() throws Exception {
		double[][] pos = { { 12.3, 14.6 }, { 40.5, 20.2 }, { 25.7, 45.1 } };
		Random r = new Random(1);
		ImageStack ims = new ImageStack(64, 64);
		for (int s = 0; s < 2; s++) {
			double[][] im = new double[64][64];
			for (double[] row : im) java.util.Arrays.fill(row, 100);
			for (double[] p : pos) spot(im, p[0], p[1], 1.6 + 0.8 * s, 2.4 - 0.8 * s, 20000);
			ims.addSlice("{\"SlicePosition\":" + (2.5 + s) + ",\n}", noisy(im, r));
		}
		// the command's method 3 fits the widths too (the calibration reads them)
		StackParticle sp = new ParticleDetection().detectParticles(new ImagePlus("spots", ims), 3);

		assertEquals(2, sp.fp.size());
		for (int s = 0; s < 2; s++) {
			assertEquals(3, sp.fp.get(s).particles.size());
			for (double[] p : pos) {
				Particle best = nearest(sp.fp.get(s), p);
				assertEquals(p[0], best.X, 0.15);
				assertEquals(p[1], best.Y, 0.15);
				assertEquals(1.6 + 0.8 * s, best.Sx, 0.3);
				assertEquals(2.4 - 0.8 * s, best.Sy, 0.3);
				assertEquals(s, best.frame);
				assertEquals(2.5 + s, best.slicePosition, 0);
			}
		}
	}

	/** A photon-counting frame of 1 count background, so many pixels count 0: the fits still move from the seed pixel to the spots. */
	@Test
	public void detectedSpotsOnZeroCountBackground() throws Exception {
		double[][] pos = { { 12.3, 14.6 }, { 40.5, 20.2 } };
		double[][] im = new double[64][64];
		for (double[] row : im) java.util.Arrays.fill(row, 1);
		for (double[] p : pos) spot(im, p[0], p[1], 1.6, 2.4, 20000);
		Well19937c rng = new Well19937c(1);
		FloatProcessor fp = new FloatProcessor(64, 64);
		for (int i = 0; i < 64; i++) for (int j = 0; j < 64; j++) fp.putPixelValue(i, j, new PoissonDistribution(rng, im[i][j], PoissonDistribution.DEFAULT_EPSILON, PoissonDistribution.DEFAULT_MAX_ITERATIONS).sample());
		StackParticle sp = new ParticleDetection().detectParticles(new ImagePlus("zeros", fp), 3);

		assertEquals(2, sp.fp.get(0).particles.size());
		for (double[] p : pos) {
			Particle best = nearest(sp.fp.get(0), p);
			assertEquals(p[0], best.X, 0.1);
			assertEquals(p[1], best.Y, 0.1);
		}
	}

	/** ParticleLocalizationTemporal_ImageDifference.detectParticles on the current stack: each frame holds its fitted spots. */
	@Test
	public void imageDifferenceDetectionKeepsTheFittedSpots() throws Exception {
		double[][] pos = { { 12.3, 14.6 }, { 40.5, 20.2 } };
		Random r = new Random(6);
		ImageStack ims = new ImageStack(64, 64);
		for (int s = 0; s < 2; s++) {
			double[][] im = new double[64][64];
			for (double[] row : im) java.util.Arrays.fill(row, 100);
			for (double[] p : pos) spot(im, p[0], p[1], 1.6, 2.4, 20000);
			ims.addSlice(noisy(im, r));
		}
		ImagePlus imp = new ImagePlus("spots", ims);
		imp.show();
		try {
			StackParticle sp = new ParticleLocalizationTemporal_ImageDifference(106).detectParticles(imp, 3);
			for (int s = 0; s < 2; s++) {
				assertEquals(2, sp.fp.get(s).particles.size());
				for (double[] p : pos) {
					Particle best = nearest(sp.fp.get(s), p);
					assertEquals(p[0], best.X, 0.15);
					assertEquals(p[1], best.Y, 0.15);
				}
			}
		} finally {
			for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
		}
	}

	static double width(double s0, double focus, double z) {
		double u = (z - focus) / 0.5;
		return s0 * Math.sqrt(1 + u * u);
	}

	/**
	 * "dual Obj fit Parameters from Basic method" (calibration -> polynomial file), then
	 * "simulateParticleDualobj" and "dual Obj Compound Images": the compound fit gives back z.
	 */
	@Test
	public void learnedDualCalibrationGivesBackSimulatedZ() throws Exception {
		// stage positions 10 +- 0.8; camera B sees the stage z reversed (opposite astigmatism)
		int n = 33;
		double[] z = new double[n], sxA = new double[n], syA = new double[n], sxB = new double[n], syB = new double[n];
		for (int i = 0; i < n; i++) {
			z[i] = 10 - 0.8 + 0.05 * i;
			double u = z[i] - 10;
			sxA[i] = width(1.3, 0.3, u); syA[i] = width(1.3, -0.3, u);
			sxB[i] = width(1.4, -0.25, u); syB[i] = width(1.4, 0.25, u);
		}
		String path = new File(tmp.getRoot(), "astigmatism").getPath();
		DualModelGaussAstigParamLearning learning = new DualModelGaussAstigParamLearning(5, sxA, syA, z, sxB, syB, z);
		learning.run();
		learning.save(path);

		MultiPolynomialFit parameters = new MultiPolynomialFit(path);
		PolynomialFit pfSxA = parameters.pf[0], pfSyA = parameters.pf[1], pfSxB = parameters.pf[2], pfSyB = parameters.pf[3];
		assertEquals(width(1.4, -0.25, 0.4), pfSxB.transform(new double[] { 0.4 })[0], 0.01);

		double zTrue = 0.35;
		int w = 30, h = 30;
		DualModelGaussAstigPolyZ sim = new DualModelGaussAstigPolyZ(new double[w][h], new double[w][h], pfSxA, pfSyA, pfSxB, pfSyB);
		sim.initParampeters(4000, 4000, 15.5, 15.2, zTrue, 100, 100);
		double[][] m1 = sim.mgaA.getMu(), m2 = sim.mgaB.getMu();
		Random r = new Random(2);
		ImageStack ims1 = new ImageStack(w, h), ims2 = new ImageStack(w, h);
		for (int s = 0; s < 3; s++) {
			ims1.addSlice(noisy(m1, r));
			ims2.addSlice(noisy(m2, r));
		}
		DualObjectif duo = new DualObjectif(new ImagePlus("imA", ims1), new ImagePlus("imB", ims2), 3, 106.0);
		duo.detectParticlesOnCompoundSources(3, pfSxA, pfSyA, pfSxB, pfSyB, null);

		assertEquals(3, duo.stackParticle1.fp.size());
		for (FrameParticles fp : duo.stackParticle1.fp) {
			assertEquals(1, fp.particles.size());
			Particle p = fp.particles.get(0);
			assertEquals(zTrue, p.Z, 0.05);
			assertEquals(15.5, p.X, 0.1);
			assertEquals(15.2, p.Y, 0.1);
		}
	}

	/** The width's z polynomial (order 4) of width(1.3, focus, z) over -1..1. */
	static PolynomialFit calibration(double focus) {
		double[][] z = new double[1][21], w = new double[1][21];
		for (int i = 0; i < 21; i++) {
			z[0][i] = -1 + 0.1 * i;
			w[0][i] = width(1.3, focus, z[0][i]);
		}
		PolynomialFit pf = new PolynomialFit(4, w, z);
		pf.run();
		return pf;
	}

	/** A ModelGaussAstigPolyZ built from its counts alone takes its width fits afterwards, then fits the spot. */
	@Test
	public void polyZModelTakesItsWidthFitsAfterConstruction() {
		double[][] im = new double[20][20];
		for (double[] row : im) java.util.Arrays.fill(row, 100);
		spot(im, 10.3, 9.6, width(1.3, 0.3, 0.2), width(1.3, -0.3, 0.2), 4000);
		ModelGaussAstigPolyZ model = new ModelGaussAstigPolyZ(im);
		model.setParameters(calibration(0.3), calibration(-0.3));
		model.initParampeters(4000, 10, 10, 0, 100);
		model.run();
		assertEquals(10.3, model.getX(), 0.01);
		assertEquals(9.6, model.getY(), 0.01);
		assertEquals(0.2, model.getZ(), 0.05);
	}

	/** "dual Obj Separated Images" with a registration file: camera B's particles are mapped onto camera A. */
	@Test
	public void separatedImagesApplyTheRegistration() throws Exception {
		PolynomialFit pfSx = calibration(0.3), pfSy = calibration(-0.3);
		// registration: camera 1 = camera 2 shifted by (+0.4, -0.3); the shift stays under a pixel
		// as the fit of the blurred patch, registered too, seeds the fit of the raw patch
		double[][] b = new double[2][9], a = new double[2][9];
		for (int i = 0; i < 9; i++) {
			b[0][i] = 10 * (i % 3); b[1][i] = 10 * (i / 3);
			a[0][i] = b[0][i] + 0.4; a[1][i] = b[1][i] - 0.3;
		}
		PolynomialFit reg = new PolynomialFit(1, a, b);
		reg.run();
		String path = new File(tmp.getRoot(), "registration").getPath();
		reg.save(path);

		Random r = new Random(3);
		ImageStack ims = new ImageStack(34, 34);
		double[][] im = new double[34][34];
		for (double[] row : im) java.util.Arrays.fill(row, 100);
		spot(im, 16.3, 15.8, width(1.3, 0.3, 0.2), width(1.3, -0.3, 0.2), 4000);
		ims.addSlice(noisy(im, r));
		ImagePlus imp = new ImagePlus("im", ims);
		DualObjectif duo = new DualObjectif(imp, imp, 3, 106.0);
		duo.detectParticlesOnSeparatedSources(3, pfSx, pfSy, pfSx, pfSy, new PolynomialFit(path));

		Particle pa = duo.stackParticle1.fp.get(0).particles.get(0), pb = duo.stackParticle2.fp.get(0).particles.get(0);
		assertEquals(16.3, pa.X, 0.1);
		assertEquals(15.8, pa.Y, 0.1);
		assertEquals(0.2, pa.Z, 0.05);
		assertEquals(pa.X + 0.4, pb.X, 1e-6);
		assertEquals(pa.Y - 0.3, pb.Y, 1e-6);
	}

	/** "dual Obj Separated Images" on 16-bit frames, Micro-Manager's format: the spot is found in every frame. */
	@Test
	public void separatedImagesFindTheSpotIn16BitFrames() throws Exception {
		PolynomialFit pfSx = calibration(0.3), pfSy = calibration(-0.3);
		Random r = new Random(4);
		ImageStack ims = new ImageStack(30, 30);
		for (int s = 0; s < 3; s++) {
			double[][] im = new double[30][30];
			for (double[] row : im) java.util.Arrays.fill(row, 100);
			spot(im, 15.5, 15.2, width(1.3, 0.3, 0.2), width(1.3, -0.3, 0.2), 4000);
			ims.addSlice(noisy(im, r).convertToShort(false));
		}
		ImagePlus imp = new ImagePlus("im16", ims);
		DualObjectif duo = new DualObjectif(imp, imp, 3, 106.0);
		duo.detectParticlesOnSeparatedSources(3, pfSx, pfSy, pfSx, pfSy, null);

		assertEquals(3, duo.stackParticle1.fp.size());
		for (FrameParticles fp : duo.stackParticle1.fp) {
			assertEquals(1, fp.particles.size());
			assertEquals(15.5, fp.particles.get(0).X, 0.2);
			assertEquals(15.2, fp.particles.get(0).Y, 0.2);
		}
	}

	/** "dual Obj Separated Images" and "dual Obj Compound Images" on 64x64 frames: the spot is fitted where it is found, away from the frames' first 30 pixels. */
	@Test
	public void separatedAndCompoundImagesFindASpotAwayFromTheCorner() throws Exception {
		PolynomialFit pfSx = calibration(0.3), pfSy = calibration(-0.3);
		DualModelGaussAstigPolyZ sim = new DualModelGaussAstigPolyZ(new double[64][64], new double[64][64], pfSx, pfSy, pfSy, pfSx);
		sim.initParampeters(4000, 4000, 45.5, 40.2, 0.2, 100, 100);
		Random r = new Random(7);
		ImageStack ims1 = new ImageStack(64, 64), ims2 = new ImageStack(64, 64);
		ims1.addSlice(noisy(sim.mgaA.getMu(), r));
		ims2.addSlice(noisy(sim.mgaB.getMu(), r));
		ImagePlus imA = new ImagePlus("imA", ims1);
		DualObjectif duo = new DualObjectif(imA, imA, 3, 106.0);
		duo.detectParticlesOnSeparatedSources(3, pfSx, pfSy, pfSx, pfSy, null);
		Particle p = duo.stackParticle1.fp.get(0).particles.get(0);
		assertEquals(45.5, p.X, 0.2);
		assertEquals(40.2, p.Y, 0.2);

		duo = new DualObjectif(imA, new ImagePlus("imB", ims2), 3, 106.0);
		duo.detectParticlesOnCompoundSources(3, pfSx, pfSy, pfSy, pfSx, null);
		p = duo.stackParticle1.fp.get(0).particles.get(0);
		assertEquals(45.5, p.X, 0.1);
		assertEquals(40.2, p.Y, 0.1);
		assertEquals(0.2, p.Z, 0.05);
	}
}
