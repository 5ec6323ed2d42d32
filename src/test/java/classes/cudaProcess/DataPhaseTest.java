/*
 * Checks the host-side parts of the phase model against the CPU code. The index tables and pupil
 * frequencies must rebuild ModelPhaseParametersGeneric's PSF. The Zernike combination must be
 * linear in its coefficients. A DataPhase save then read must keep optics and coefficients while
 * changing the FFT size. The kernel source must be readable from the class path.
 */
package classes.cudaProcess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import classes.ModelPhaseParametersGeneric;
import classes.Fourier.FourierTransform;
import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pure-Java parts of the GPU phase model (no device here). */
public class DataPhaseTest {

	/**
	 * Gives each test fresh files that are removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new object per call, so the fields phaseFileRoundTrip changes do not reach other tests.
	 */
	static PhaseRetrievalParametersDouble param() {
		return new PhaseRetrievalParametersDouble(32, 16, 0, 0.1, 0.05, 0.6, 1.518, 1.4, 1, 1.0);
	}

	/**
	 * The GPU pipeline's pupil points, frequencies, FFT-order scatter and centred crop, run on the
	 * host, give ModelPhaseParametersGeneric.dataGenerator's PSF.
	 */
	@Test
	public void psfPipelineMatchesCpuForwardModel() {
		PhaseRetrievalParametersDouble p = param();
		ZernikePhaseDouble z = new ZernikePhaseDouble(p, 15, 15);
		z.setA(4, 0.8);
		z.setA(7, -0.5);
		double[] ph = z.computeCombination();
		int[][] t = PSFPhaseJCudaDouble.indexTables(p, 1);
		double x = 0.05, y = -0.03, dz = 0.4;
		int w = p.size;
		double[][] re = new double[w][w], im = new double[w][w], ore = new double[w][w], oim = new double[w][w];
		double[][] phFFT = new double[w][w];
		for (int j = 0; j < p.sizeDisk; j++) {
			double[] k = p.frequencies(j);
			// Pupil phase plus the linear phase of the shift (x, y, dz) against the point's
			// frequencies k.
			double a = ph[j] + x * k[0] + y * k[1] + dz * k[2];
			// The tables hold offsets into an interleaved real/imaginary buffer, so offset / 2
			// gives the complex element, split into row and column by w.
			re[t[0][j] / 2 / w][t[0][j] / 2 % w] = Math.cos(a);
			im[t[1][j] / 2 / w][t[1][j] / 2 % w] = Math.sin(a);
			// Adding w / 2 modulo w moves the disk coordinate to FFT order: with w = 32, 20 goes
			// to 4.
			phFFT[(p.disk2D[j][0] + w / 2) % w][(p.disk2D[j][1] + w / 2) % w] = ph[j];
		}
		new FourierTransform(4).ifft(re, im, ore, oim);
		int so = p.sizeoutput;
		double[] psf = new double[so * so];
		double sum = 0;
		for (int q = 0; q < psf.length; q++) {
			// Real entries are even offsets and imaginary ones odd, hence /2 and (offset - 1) / 2
			// for the same element.
			int r = t[2][q] / 2, i = (t[3][q] - 1) / 2;
			psf[q] = ore[r / w][r % w] * ore[r / w][r % w] + oim[i / w][i % w] * oim[i / w][i % w];
			sum += psf[q];
		}
		ModelPhaseParametersGeneric cpu = new ModelPhaseParametersGeneric(w, p.xystep, p.zstep, p.wavelength, p.weightSizePupil, p.n, p.NA);
		int pupil = 0;
		for (double[] row : cpu.binaryPupilMask)
			for (double v : row)
				pupil += (int) v;
		// Both models must use the same number of pupil points.
		assertEquals(pupil, p.sizeDisk);
		// (w - so) / 2 centres the crop: with w = 32 and so = 16 it starts at 8. The GPU PSF is
		// divided by its sum before comparison.
		double[][] ref = cpu.dataGenerator(phFFT, x, y, dz, (w - so) / 2, (w - so) / 2, so);
		for (int u = 0; u < so; u++)
			for (int v = 0; v < so; v++)
				assertEquals(ref[u][v], psf[u * so + v] / sum, 1e-12);
	}

	/** A shifted combination moves one coefficient only, leaves the coefficients alone; complexity is the radial order. */
	@Test
	public void zernikeCombination() {
		ZernikePhaseDouble z = new ZernikePhaseDouble(param(), 15, 10);
		assertEquals(10, z.numCoef);
		assertArrayEquals(new int[] { 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4 }, z.complexity);
		z.setA(3, 0.2);
		z.setA(5, -1.0);
		// Raises coefficient 5 by 0.25 for this result only: -1.0 + 0.25 = -0.75, the value set
		// just after.
		double[] shifted = z.computeCombination(5, 0.25);
		assertEquals(-1.0, z.getA(5), 0);
		z.setA(5, -0.75);
		assertArrayEquals(z.computeCombination(), shifted, 1e-12);
		// A shift on an index past the coefficients (40) must change nothing.
		assertArrayEquals(z.computeCombination(), z.computeCombination(40, 1.0), 0);
		int j = 7;
		// Only coefficients 3 and 5 are non-zero, so point j is their weighted sum of basis
		// values.
		assertEquals(0.2 * z.Z[3][j] - 0.75 * z.Z[5][j], shifted[j], 1e-12);
	}

	/** save, then the load path, on another FFT size: same optics, fitted values and coefficients. */
	@Test
	public void phaseFileRoundTrip() throws Exception {
		PhaseRetrievalParametersDouble p = param();
		ZernikePhaseDouble z = new ZernikePhaseDouble(p, 15, 12);
		z.setA(6, 0.3);
		p.weightZ = 1.25;
		p.sigmaGaussianKernel = 0.7;
		p.B = 12.5;
		String path = tmp.newFile("phase.txt").getPath();
		new DataPhase(p, z).save(path);

		// Read back with FFT size 64, which sets both the size and the output size.
		DataPhase d = DataPhase.read(path, 64);
		assertEquals(64, d.param.size);
		assertEquals(64, d.param.sizeoutput);
		// The ring radius in pixels is expected to double with the new FFT size.
		assertEquals(p.sizeRadiusRingPixel * 2, d.param.sizeRadiusRingPixel, 1e-12);
		assertEquals(1.25, d.param.weightZ, 0);
		assertEquals(0.7, d.param.sigmaGaussianKernel, 0);
		assertEquals(12.5, d.param.B, 0);
		assertEquals(12, d.phaseZer.numCoef);
		assertEquals(0.3, d.phaseZer.getA(6), 0);
		// A coefficient never set reads back as 0.
		assertEquals(0, d.phaseZer.getA(5), 0);

		// A file with xystep alone lacks zstep; read must throw IllegalArgumentException naming
		// the missing key.
		File bad = tmp.newFile("bad.txt");
		FileWriter fw = new FileWriter(bad);
		fw.write("xystep=0.1\n");
		fw.close();
		try {
			DataPhase.read(bad.getPath(), 64);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("zstep"));
		}
	}

	/** The kernel source ships next to the classes, with float and double forms of every operation. */
	@Test
	public void kernelSourceIsOnTheClassPath() {
		// Both checks look for the double and the float forms the kernels are built from.
		String src = MyDefaultVecKernels.readSource();
		assertTrue(src.contains("vec_computePoissonLikelihood, double"));
		assertTrue(src.contains("K(vec_##fname##f, float)") && src.contains("UNARY(sqrt)"));
	}
}
