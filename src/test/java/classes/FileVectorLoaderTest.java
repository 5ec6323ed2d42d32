/*
 * Saves a StackParticle with particles in frames 0, 2 and 4 to a temporary file, reads single
 * columns back with getColumnFromFile, then reloads the whole stack with loadParticlesFromFile. It
 * checks the header values, the drift arrays, the frame lists with their gaps, and every particle
 * field. fields flattens a particle so a saved and a reloaded one compare in one exact array
 * assertion.
 */
package classes;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileVectorLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The readers of "fit Parameters..." take Sx, Sy and the stage z from columns 6, 7 and 10,
	 * skipping the header and drift lines; loading rebuilds one frame list per frame, empty ones
	 * included, and grows it for a frame past sizeZ.
	 */
	@Test
	public void particleFileColumnsFramesAndDrift() throws Exception {
		// The asserts on the reloaded stack tie 32 to sizeX, the first 3 to sizeZ, true to drift
		// correction and the last 3 to methodAstigmatism.
		StackParticle sp = new StackParticle(32, 16, 3, 106.0, true, 3);
		// One drift value per z position, three entries matching sizeZ 3.
		sp.setDriftX(new double[] { 0, 0.5, 1 });
		sp.setDriftY(new double[] { 0, -0.5, -1 });
		// Frames 1 and 3 stay empty, and frame 4 lies past sizeZ 3, so the reload must both keep
		// empty lists and grow past the stated size.
		FrameParticles f0 = new FrameParticles(0), f2 = new FrameParticles(2), f4 = new FrameParticles(4);
		Particle a = new Particle(7, 0, 1.5, 2.5, 1.1, 1.2, 300, 10);
		// Column 10 of the file carries slicePosition; c never sets it, so its column value reads
		// 0.
		a.slicePosition = 4.25;
		// Column 5 carries Z, so it reads 0.3 for a and 0 for the other two.
		a.Z = 0.3;
		// b's longer constructor supplies the frame end 3 and the values that come back as
		// Y_drift_corrected 7.0 and drift_Y -0.5.
		Particle b = new Particle(8, 2, 3, 5.5, 6.5, 1.3, 1.4, 400, 20, 5.0, 7.0, 0.5, -0.5);
		b.slicePosition = 4.5;
		Particle c = new Particle(9, 4, 1, 1, 1.6, 1.7, 500, 30);
		f0.particles.add(a); f2.particles.add(b); f4.particles.add(c);
		sp.fp.add(f0); sp.fp.add(f2); sp.fp.add(f4);
		String path = new File(tmp.getRoot(), "p").getPath();
		FileVectorLoader.saveParticlesInFile(path, sp);

		// Header and drift lines are skipped, so each column yields exactly three values in saving
		// order: Sx from column 6, Sy from column 7.
		assertArrayEquals(new double[] { 1.1, 1.3, 1.6 }, FileVectorLoader.getColumnFromFile(path, 6, ","), 0);
		assertArrayEquals(new double[] { 1.2, 1.4, 1.7 }, FileVectorLoader.getColumnFromFile(path, 7, ","), 0);
		assertArrayEquals(new double[] { 4.25, 4.5, 0 }, FileVectorLoader.getColumnFromFile(path, 10, ","), 0);
		assertArrayEquals(new double[] { 0.3, 0, 0 }, FileVectorLoader.getColumnFromFile(path, 5, ","), 0);

		StackParticle back = FileVectorLoader.loadParticlesFromFile(path);
		assertEquals(32, back.getSizeX());
		assertEquals(3, back.getSizeZ());
		assertEquals(3, back.methodAstigmatism);
		assertTrue(back.withDriftCorrection);
		assertArrayEquals(new double[] { 0, 0.5, 1 }, back.driftX, 0);
		assertArrayEquals(new double[] { 0, -0.5, -1 }, back.driftY, 0);
		// Five lists, numbered 0 to 4, for the three saved frames: the gaps at 1 and 3 are filled
		// with empty lists.
		assertEquals(5, back.fp.size());
		int[] sizes = { 1, 0, 1, 0, 1 };
		for (int i = 0; i < 5; i++) {
			assertEquals(i, back.fp.get(i).numFrame);
			assertEquals(sizes[i], back.fp.get(i).particles.size());
		}
		Particle a2 = back.fp.get(0).particles.get(0), b2 = back.fp.get(2).particles.get(0);
		// a, built by the eight-argument constructor, reloads with X_drift_corrected -1 and
		// frameEnd 0.
		assertEquals(-1, a2.X_drift_corrected, 0);
		assertEquals(0, a2.frameEnd);
		assertEquals(3, b2.frameEnd);
		assertEquals(7.0, b2.Y_drift_corrected, 0);
		assertEquals(-0.5, b2.drift_Y, 0);
		Particle[] saved = { a, b, c };
		// With one particle in each of frames 0, 2 and 4, saved particle i sits at list index 2 *
		// i; all fields compare with delta 0.
		for (int i = 0; i < 3; i++) assertArrayEquals(fields(saved[i]), fields(back.fp.get(2 * i).particles.get(0)), 0);
	}

	/**
	 * Both sides use this same order, so any field the file drops or garbles shows up as an array
	 * mismatch.
	 */
	static double[] fields(Particle p) {
		return new double[] { p.id, p.frame, p.frameEnd, p.X, p.Y, p.Z, p.Sx, p.Sy, p.I, p.BG, p.slicePosition, p.X_drift_corrected, p.Y_drift_corrected, p.drift_X, p.drift_Y };
	}
}
