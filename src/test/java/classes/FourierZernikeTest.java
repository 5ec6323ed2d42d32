/*
 * Checks FourierTransform against a DFT summed term by term and against its own inverse, then
 * checks that the first 15 Zernike polynomials are orthonormal over the pixels of a disc.
 */
package classes;

import static org.junit.Assert.assertEquals;

import classes.Fourier.FourierTransform;
import java.util.Random;
import org.junit.Test;

public class FourierZernikeTest {

	/** ifft(fft(x)) = x, the forward pass matches the unitary e^(-i) DFT, also for a width that is no power of two. */
	@Test
	public void fftRoundTripIsUnitary() {
		Random r = new Random(1);
		// Width 12 is no power of two, so the transform cannot rely on a radix-2 size.
		int w = 12, h = 8;
		double[][] re = new double[w][h], im = new double[w][h];
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) {
				re[x][y] = r.nextGaussian();
				im[x][y] = r.nextGaussian();
			}
		FourierTransform ft = new FourierTransform(4);
		double[][] fr = new double[w][h], fi = new double[w][h], br = new double[w][h], bi = new double[w][h];
		ft.fft(re, im, fr, fi);
		ft.ifft(fr, fi, br, bi);
		for (int kx = 0; kx < w; kx++)
			for (int ky = 0; ky < h; ky++) {
				double sr = 0, si = 0;
				for (int x = 0; x < w; x++)
					for (int y = 0; y < h; y++) {
						// The angle gives the e^(-iθ) kernel; multiplying (re + i im) by (cos a +
						// i sin a) expands into the two sums below.
						double a = -2 * Math.PI * ((double) kx * x / w + (double) ky * y / h);
						sr += re[x][y] * Math.cos(a) - im[x][y] * Math.sin(a);
						si += re[x][y] * Math.sin(a) + im[x][y] * Math.cos(a);
					}
				// Dividing by sqrt(w * h), sqrt(96) here, is the unitary scaling, so the round
				// trip needs no other factor.
				assertEquals(sr / Math.sqrt(w * h), fr[kx][ky], 1e-9);
				assertEquals(si / Math.sqrt(w * h), fi[kx][ky], 1e-9);
				assertEquals(re[kx][ky], br[kx][ky], 1e-9);
				assertEquals(im[kx][ky], bi[kx][ky], 1e-9);
			}
	}

	/** The 15 first polynomials are orthonormal on the disc (mean over the disc pixels). */
	@Test
	public void zernikeOrthonormalOnDisc() {
		// The disc used below has radius 31, centred at pixel 64 of a 128-pixel grid, for 15
		// polynomials.
		Zernike z = new Zernike(128, 31, 15);
		int count = 0;
		for (int x = 0; x < 128; x++)
			for (int y = 0; y < 128; y++)
				if ((x - 64) * (x - 64) + (y - 64) * (y - 64) <= 31 * 31) count++;
		for (int i = 0; i < 15; i++)
			for (int j = 0; j < 15; j++) {
				double s = 0;
				for (int x = 0; x < 128; x++)
					for (int y = 0; y < 128; y++)
						s += z.Z[i][x][y] * z.Z[j][x][y];
				assertEquals("<Z" + i + ",Z" + j + ">", i == j ? 1 : 0, s / count, 0.05);
			}
		// Pixel (96, 64) lies 32 from the centre, just past radius 31.
		assertEquals(0, z.Z[4][64 + 32][64], 0); // zero outside the disc
	}
}
