/*
 * Runs particle-file jobs end to end: dual-camera registration, its pairing rules, drift
 * estimation from coordinates, fusion of consecutive detections and ASH rendering. Helpers build a
 * 64 x 64 StackParticle of 100 nm pixels, add particles frame by frame and pass them through a
 * FileVectorLoader save and load in a temporary folder, so each job works on data as read from
 * disk. Registration pairs are read, after each run, from the static sp1 and sp2 of
 * DualObjectiveParticleRegistration, where a particle and its partner share a frame and an index.
 */
package classes;

import static org.junit.Assert.*;

import classes.Temporal.ConsecutiveParticuleDetection;
import classes.drift.MyNewCorrelationDriftEstimator;
import classes.drift.MyNewCrossCorrelationDriftResults;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The commands of InterfaceActions working on particle files: registration, drift, fusion, render. */
public class ParticleFileJobsTest {

	/**
	 * A fresh folder for each test holds the particle files and the saved registration.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 64 x 64 pixels of 100 nm, one empty FrameParticles per frame. */
	static StackParticle stack(int frames) {
		StackParticle sp = new StackParticle(64, 64, frames, 100, false);
		for (int f = 0; f < frames; f++) sp.fp.add(new FrameParticles(f));
		return sp;
	}

	static Particle add(StackParticle sp, int frame, double x, double y, double photons) {
		// The id is the particle's index in its frame list, taken before the add, and z is 0.
		Particle p = new Particle(sp.fp.get(frame).particles.size(), frame, x, y, 0, photons);
		sp.fp.get(frame).particles.add(p);
		return p;
	}

	StackParticle saveAndLoad(StackParticle sp, String name) throws Exception {
		// Loading back makes getSizeX, sizePixel and withDriftCorrection come from the loader, as
		// the jobs get them.
		String path = new File(tmp.getRoot(), name).getPath();
		FileVectorLoader.saveParticlesInFile(path, sp);
		return FileVectorLoader.loadParticlesFromFile(path);
	}

	/** "dual Obj registration (localization)": camera 2 sees every particle shifted by (-0.8, +0.5) px. */
	@Test
	public void registrationOfShiftedFilesRecoversTheShift() throws Exception {
		StackParticle a = stack(10), b = stack(10);
		for (int f = 0; f < 10; f++)
			for (int k = 0; k < 6; k++) {
				// Six particles per frame move by (0.4, 3.7) px each frame; camera 2 sees them
				// 0.94 px, or 94 nm, away from camera 1.
				double x = 6 + 9 * k + 0.4 * f, y = 8 + 5 * k + 3.7 * f;
				add(a, f, x, y, 1000);
				add(b, f, x - 0.8, y + 0.5, 1000);
			}
		StackParticle particle1 = saveAndLoad(a, "camera1"), particle2 = saveAndLoad(b, "camera2");
		String path = new File(tmp.getRoot(), "registration").getPath();

		DualObjectiveParticleRegistration dopr = new DualObjectiveParticleRegistration(particle1, particle2, 300, particle1.getSizeX(), particle1.getSizeY(),
				particle1.getSizeZ(), particle1.withDriftCorrection, particle1.sizePixel, 2, 2, path);
		dopr.run();

		// Reading the fit from path shows that run saved it there; both fits must map camera 2
		// coordinates onto camera 1 by adding 0.8 in x and taking 0.5 off y.
		PolynomialFit saved = new PolynomialFit(path);
		for (PolynomialFit pf : new PolynomialFit[] { dopr.pf, saved }) {
			double[] v = pf.transform(new double[] { 20, 30 });
			assertEquals(20.8, v[0], 1e-6);
			assertEquals(29.5, v[1], 1e-6);
		}
		int pairs = 0;
		for (int f = 0; f < 10; f++) {
			// Equal list sizes in each frame follow from pairing by index; 10 frames of 6 pairs
			// give the 60 below, so every particle found its partner.
			assertEquals(DualObjectiveParticleRegistration.sp1.fp.get(f).particles.size(), DualObjectiveParticleRegistration.sp2.fp.get(f).particles.size());
			pairs += DualObjectiveParticleRegistration.sp1.fp.get(f).particles.size();
		}
		assertEquals(60, pairs);
	}

	/**
	 * Counts the frames where p1 is in sp1 and asserts that p2 sits at the same index of sp2; 0
	 * means p1 stayed unpaired.
	 */
	static int pairedWith(Particle p1, Particle p2) {
		StackParticle s1 = DualObjectiveParticleRegistration.sp1, s2 = DualObjectiveParticleRegistration.sp2;
		int n = 0;
		for (int f = 0; f < s1.fp.size(); f++)
			for (int k = 0; k < s1.fp.get(f).particles.size(); k++)
				if (s1.fp.get(f).particles.get(k) == p1) {
					assertSame(p2, s2.fp.get(f).particles.get(k));
					n++;
				}
		return n;
	}

	/** Pairs are nearest, closer than the threshold, in the same frame, on drift-corrected positions when asked, bright enough. */
	@Test
	public void pairingRules() {
		StackParticle a = stack(2), b = stack(2);
		// The partners lie 0.5 px (50 nm) and 0.9 px from near, 3.5 px (350 nm) from far, and 0.2
		// px from dim, which has 100 photons against 1000.
		Particle near = add(a, 0, 10, 10, 1000), far = add(a, 0, 30, 30, 1000), dim = add(a, 0, 50, 50, 100);
		Particle nearB = add(b, 0, 10.5, 10, 1000);
		add(b, 0, 10.9, 10, 1000);
		Particle farB = add(b, 0, 33.5, 30, 1000); // 350 nm away
		Particle dimB = add(b, 0, 50.2, 50, 1000);
		// Frame 1 of a is empty, so this one has no partner.
		add(b, 1, 30.1, 30.1, 1000); // same place, next frame
		// Drift-corrected positions are copied from the raw ones, so the drift flag in the calls
		// below only matters once one of them is moved.
		for (StackParticle sp : new StackParticle[] { a, b })
			for (FrameParticles fp : sp.fp)
				for (Particle p : fp.particles) { p.X_drift_corrected = p.X; p.Y_drift_corrected = p.Y; }

		// Only near and dim pair: the 0.9 px candidate loses to the nearer one, farB is beyond 300
		// nm, and frame 1 has nothing to pair, so sp2 holds 2 particles in all.
		new DualObjectiveParticleRegistration(a, b, 300, 64, 64, 2, false, 100, 2, 1, null).run();
		assertEquals(1, pairedWith(near, nearB));
		assertEquals(0, pairedWith(far, farB));
		assertEquals(1, pairedWith(dim, dimB));
		assertEquals(2, DualObjectiveParticleRegistration.sp2.fp.get(0).particles.size() + DualObjectiveParticleRegistration.sp2.fp.get(1).particles.size());

		// With the extra 500, the 100-photon dim particle no longer pairs, while the 1000-photon
		// near still does.
		new DualObjectiveParticleRegistration(a, b, 300, 64, 64, 2, false, 100, 2, 1, null, 500).run();
		assertEquals(1, pairedWith(near, nearB));
		assertEquals(0, pairedWith(dim, dimB));

		// This puts far 0.1 px from farB on drift-corrected positions while its raw x stays 3.5 px
		// away, so it pairs only when the flag is true.
		far.X_drift_corrected = 33.4;
		new DualObjectiveParticleRegistration(a, b, 300, 64, 64, 2, true, 100, 2, 1, null).run();
		assertEquals(1, pairedWith(far, farB));
	}

	/** x, y, frame of every particle in frame-list order, as the DriftCorrection command flattens them. */
	static double[][] flatten(StackParticle particle) {
		// A first pass counts the particles to size the arrays, and a second fills x, y and frame
		// in the same order.
		int nbPart = 0;
		for (FrameParticles fp : particle.fp) nbPart += fp.particles.size();
		double[][] c = new double[3][nbPart];
		int id = 0;
		for (FrameParticles fp : particle.fp)
			for (Particle p : fp.particles) {
				c[0][id] = p.X;
				c[1][id] = p.Y;
				c[2][id] = p.frame;
				id++;
			}
		return c;
	}

	/** "DriftCorrection" on a file whose 30 particles drift by (0.02, -0.01) px per frame. */
	@Test
	public void driftCorrectionRemovesALinearDrift() throws Exception {
		StackParticle sp = stack(100);
		for (int f = 0; f < 100; f++)
			for (int k = 0; k < 30; k++)
				if ((k + f) % 3 != 0) add(sp, f, 5 + (k % 6) * 9.3 + 0.02 * f, 6 + (k / 6) * 11.7 - 0.01 * f, 1000);
		StackParticle particle = saveAndLoad(sp, "particles");
		double[][] c = flatten(particle);

		MyNewCrossCorrelationDriftResults dr = MyNewCorrelationDriftEstimator.estimateDriftFromCoords(c[0], c[1], c[2], 5, 5, particle.getSizeX(), particle.getSizeY(), false);

		double err = 0;
		for (FrameParticles fp : particle.fp) {
			// The estimate must follow 0.02 f in x and -0.01 f in y, that is 1.98 and -0.99 px at
			// frame 99, within 0.05 px everywhere.
			err = Math.max(err, Math.abs(dr.getInterpolatedDrift(fp.numFrame).x - 0.02 * fp.numFrame));
			err = Math.max(err, Math.abs(dr.getInterpolatedDrift(fp.numFrame).y + 0.01 * fp.numFrame));
		}
		assertEquals(0, err, 0.05);
	}

	/** The drift exists from the first to the last frame only, and the caller's arrays keep their order. */
	@Test
	public void driftRangeAndCallerArrays() {
		int n = 400;
		double[] x = new double[n], y = new double[n], f = new double[n];
		for (int i = 0; i < n; i++) {
			// Frames come from latest to first and repeat every 40 entries, so the input is not in
			// frame order; x drifts 0.03 px per frame counted from frame 3.
			f[i] = 42 - (i % 40); // frames 3 to 42, latest first
			x[i] = 10 + (i / 40) * 4.1 + 0.03 * (f[i] - 3);
			y[i] = 20 + (i / 40) * 2.3;
		}
		// Copies taken before the call show afterwards that x, y and f were neither reordered nor
		// changed.
		double[] x0 = x.clone(), y0 = y.clone(), f0 = f.clone();

		MyNewCrossCorrelationDriftResults dr = MyNewCorrelationDriftEstimator.estimateDriftFromCoords(x, y, f, 4, 5, 64, 64, false);

		assertArrayEquals(x0, x, 0);
		assertArrayEquals(y0, y, 0);
		assertArrayEquals(f0, f, 0);
		assertEquals(0, dr.getInterpolatedDrift(3).x, 0.02);
		// At frame 42 the drift is 0.03 x 39 = 1.17 px.
		assertEquals(0.03 * 39, dr.getInterpolatedDrift(42).x, 0.05);
		// Frames just outside 3 to 42 must throw IllegalArgumentException.
		for (double outside : new double[] { 2.9, 42.1 }) {
			try {
				dr.getInterpolatedDrift(outside);
				fail("no drift outside the frames: " + outside);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/** "ConsecutiveParticleFusion": one particle seen in frames 0-2 becomes one particle spanning them. */
	@Test
	public void fusionOfAParticleSeenInConsecutiveFrames() throws Exception {
		StackParticle sp = stack(5);
		// Three detections within 0.15 px in frames 0 to 2 should fuse, the one at (40, 40) is
		// alone, and frame 4 follows an empty frame 3.
		add(sp, 0, 20.0, 20.0, 1000);
		add(sp, 1, 20.1, 20.05, 1000);
		add(sp, 2, 19.95, 19.9, 1000);
		add(sp, 1, 40, 40, 1000);
		add(sp, 4, 20, 20, 1000); // after a gap: another particle
		StackParticle particle = saveAndLoad(sp, "particles");

		ConsecutiveParticuleDetection cpd = new ConsecutiveParticuleDetection(particle, 80, particle.getSizeX(), particle.getSizeY(), particle.getSizeZ(), particle.withDriftCorrection, particle.sizePixel);
		cpd.run();

		// The first detection holds the fused track: it ends at frame 2 and keeps (20, 20),
		// whereas the mean of the three x values would be 20.017.
		Particle fused = particle.fp.get(0).particles.get(0);
		assertEquals(2, fused.frameEnd);
		assertEquals(20.0, fused.X, 1e-9);
		assertEquals(20.0, fused.Y, 1e-9);
		// The detections merged into it are marked with id -1.
		assertEquals(-1, particle.fp.get(1).particles.get(0).id);
		assertEquals(-1, particle.fp.get(2).particles.get(0).id);
		// The lone particle is index 1 in frame 1 because it was added after the detection there;
		// it keeps its id and ends in its own frame.
		Particle other = particle.fp.get(1).particles.get(1);
		assertEquals(1, other.frameEnd);
		assertTrue(other.id != -1);
		// The empty frame 3 keeps the frame-4 particle from being merged.
		assertEquals(4, particle.fp.get(4).particles.get(0).frameEnd);
	}

	/** "render": drift-corrected positions where the file has them, raw ones elsewhere, 10 rendered pixels a pixel. */
	@Test
	public void renderOfASmallFile() throws Exception {
		StackParticle sp = stack(2);
		add(sp, 0, 3.25, 4.55, 1000);
		// At 10 render pixels a pixel, (3.25, 4.55) falls in render pixel (32, 45) and the
		// corrected (5.05, 6.05) in (50, 60); the raw (10.05, 20.05) would fall in (100, 200),
		// which must stay 0.
		Particle corrected = add(sp, 1, 10.05, 20.05, 1000);
		corrected.X_drift_corrected = 5.05;
		corrected.Y_drift_corrected = 6.05;
		String path = new File(tmp.getRoot(), "small.csv").getPath();
		FileVectorLoader.saveParticlesInFile(path, sp);
		StackParticle particle = FileVectorLoader.loadParticlesFromFile(path);

		double[][] c = flatten(particle);
		int id = 0;
		for (FrameParticles fp : particle.fp)
			for (Particle p : fp.particles) {
				// -1 stands for no drift-corrected value, as for the first particle, which keeps
				// its raw position.
				if (p.X_drift_corrected != -1) {
					c[0][id] = p.X_drift_corrected;
					c[1][id] = p.Y_drift_corrected;
				}
				id++;
			}
		Rendering.renderASH(c[0], c[1], 10, particle.getSizeX(), particle.getSizeY(), 1, new File(path).getName());

		// The title is render_ followed by the file name; 64 px times 10 gives 640 on each side.
		ImagePlus imp = WindowManager.getImage("render_small.csv");
		assertEquals(640, imp.getWidth());
		assertEquals(640, imp.getHeight());
		assertEquals(1, imp.getProcessor().getPixelValue(32, 45), 0);
		assertEquals(1, imp.getProcessor().getPixelValue(50, 60), 0);
		assertEquals(0, imp.getProcessor().getPixelValue(100, 200), 0);
		// Mean times 640 x 640 is the image sum: 2, one per particle, so each particle lands in a
		// single pixel.
		assertEquals(2, imp.getProcessor().getStatistics().mean * 640 * 640, 1e-6);
		// Clearing changes lets close run without a save prompt.
		imp.changes = false;
		imp.close();
	}
}
