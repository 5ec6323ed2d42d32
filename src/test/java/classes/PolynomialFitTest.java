/*
 * Checks PolynomialFit on exact polynomial data: the order of the coefficients, accuracy at order
 * 4 on coordinates up to 255, first and second partial derivatives, save and reload of single and
 * multiple fits, and a null coefficient array when no fit can be made.
 */
package classes;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolynomialFitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two outputs of two variables, order 2: the exact coefficients, constant then linear terms. */
	@Test
	public void fitRecoversCoefficientsInTheirOrder() {
		int n = 40;
		double[][] var = new double[2][n], val = new double[2][n];
		for (int i = 0; i < n; i++) {
			// x cycles from 0 to 6 while y runs from 0 to 5, so both vary independently enough for
			// the x y and y² terms to be found.
			double x = i % 7, y = i / 7;
			var[0][i] = x; var[1][i] = y;
			val[0][i] = 3 + 2 * x - 5 * y + 0.5 * x * y;
			val[1][i] = -1 + 0.25 * x + 4 * y - y * y;
		}
		PolynomialFit pf = new PolynomialFit(2, val, var);
		pf.run();
		assertEquals(2, pf.dimensionFit);
		assertEquals(2, pf.dimensionRef);
		// a is indexed by output, then term: 0 the constant, 1 and 2 the x and y terms; the higher
		// terms are not read.
		assertEquals(3, pf.a[0][0], 1e-9);
		assertEquals(2, pf.a[0][1], 1e-9);
		assertEquals(-5, pf.a[0][2], 1e-9);
		assertEquals(-1, pf.a[1][0], 1e-9);
		assertEquals(0.25, pf.a[1][1], 1e-9);
		assertEquals(4, pf.a[1][2], 1e-9);
		double[] v = pf.transform(new double[] { 10, -3 });
		// At (10, -3) the first output is 3 + 20 + 15 - 15 = 23, the x y term giving -15; the
		// second is -1 + 2.5 - 12 - 9 = -19.5.
		assertEquals(3 + 20 + 15 - 15, v[0], 1e-8);
		assertEquals(-1 + 2.5 - 12 - 9, v[1], 1e-8);
	}

	/** Order 4 on the pixel coordinates of a 256 x 256 image (the testFitAA command). */
	@Test
	public void order4OnPixelCoordinatesStaysAccurate() {
		int w = 256, n = w * w;
		double[][] var = new double[2][n], val = new double[1][n];
		for (int k = 0; k < n; k++) {
			// x is the row k / 256 and y the column, so terms such as x⁴ reach 255⁴, about 4.2e9.
			double x = k / w, y = k % w;
			var[0][k] = x; var[1][k] = y;
			val[0][k] = f4(x, y);
		}
		PolynomialFit pf = new PolynomialFit(4, val, var);
		pf.run();
		for (double[] p : new double[][] { { 0, 0 }, { 255, 3 }, { 128, 200 }, { 17, 255 } })
			assertEquals(f4(p[0], p[1]), pf.transform(p)[0], 1e-6 * Math.abs(f4(p[0], p[1])) + 1e-6);
	}

	static double f4(double x, double y) {
		return 1000 + 3 * x - 2 * y + 0.01 * x * y - 1e-4 * x * x * x + 2e-7 * x * x * y * y - 3e-8 * y * y * y * y;
	}

	/** First and second derivatives along each variable. */
	@Test
	public void derivativesAlongEachVariable() {
		int n = 30;
		double[][] var = new double[2][n], val = new double[1][n];
		for (int i = 0; i < n; i++) {
			// x runs from -2 to 3 and y from -1 to 3.
			double x = i % 6 - 2, y = i / 6 - 1;
			var[0][i] = x; var[1][i] = y;
			val[0][i] = 1 + x * x * x - 2 * x * y + 3 * y * y;
		}
		PolynomialFit pf = new PolynomialFit(3, val, var);
		pf.run();
		double[] v = { 1.5, -0.5 };
		// For x³ - 2 x y + 3 y² at (1.5, -0.5): the x derivative is 6.75 + 1 = 7.75, the y
		// derivative is -3 - 3 = -6, and the second derivatives are 9 and 6.
		assertEquals(3 * 1.5 * 1.5 + 1, pf.transformPartial1(v, 0)[0], 1e-8);
		assertEquals(-3 + 6 * -0.5, pf.transformPartial1(v, 1)[0], 1e-8);
		assertEquals(6 * 1.5, pf.transformPartial2(v, 0)[0], 1e-8);
		assertEquals(6, pf.transformPartial2(v, 1)[0], 1e-8);
	}

	/** What save writes, PolynomialFit(path) reads; MultiPolynomialFit keeps each fit in its place. */
	@Test
	public void saveAndLoadKeepEveryFit() {
		double[][] z = { { -2, -1, 0, 1, 2, 3 } };
		double[][] s1 = new double[1][6], s2 = new double[1][6];
		// s1 = 1 + z²/3 needs order 2, while s2 = 2 - z/7 is exact at the order 1 the multiple fit
		// uses.
		for (int i = 0; i < 6; i++) { s1[0][i] = 1 + z[0][i] * z[0][i] / 3.0; s2[0][i] = 2 - z[0][i] / 7.0; }
		PolynomialFit pf = new PolynomialFit(2, s1, z);
		pf.run();
		String path = new File(tmp.getRoot(), "pf").getPath();
		pf.save(path);
		PolynomialFit back = new PolynomialFit(path);
		assertEquals(pf.dimensionFit, back.dimensionFit);
		assertArrayEquals(pf.a[0], back.a[0], 0);
		assertEquals(pf.transform(new double[] { 0.7 })[0], back.transform(new double[] { 0.7 })[0], 0);

		// s2 is passed first, so after reload pf[0] must hold its coefficients 2 and -1/7.
		MultiPolynomialFit mpf = new MultiPolynomialFit(1, new double[][][] { s2, s1 }, new double[][][] { z, z });
		mpf.run();
		String mpath = new File(tmp.getRoot(), "mpf").getPath();
		mpf.save(mpath);
		MultiPolynomialFit mback = new MultiPolynomialFit(mpath);
		assertEquals(2, mback.pf.length);
		assertEquals(2, mback.pf[0].a[0][0], 1e-12);
		assertEquals(-1 / 7.0, mback.pf[0].a[0][1], 1e-12);
		assertArrayEquals(mpf.pf[1].a[0], mback.pf[1].a[0], 0);
	}

	/** Too few samples, or samples on one point: no fit, a stays null. */
	@Test
	public void failedFitLeavesANull() {
		// Three samples cannot fix the four coefficients of a cubic in one variable.
		PolynomialFit few = new PolynomialFit(3, new double[][] { { 1, 2, 3 } }, new double[][] { { 0, 1, 2 } });
		few.run();
		assertNull(few.a);
		// With every sample at 5, the slope is left undetermined.
		PolynomialFit flat = new PolynomialFit(1, new double[][] { { 1, 2, 3, 4 } }, new double[][] { { 5, 5, 5, 5 } });
		flat.run();
		assertNull(flat.a);
	}
}
