/*
 * Checks GS.amplitudes: over a background of 10, excesses 3 and 1 give amplitudes √(3/4) and
 * √(1/4), so the energy sums to 1.
 */
package classes.cudaProcess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GSTest {

	@Test
	public void measuredAmplitudesAreCentredAtIndexZeroWithUnitEnergy() {
		double[][][] stack = new double[1][5][5];
		for (double[] row : stack[0]) {
			java.util.Arrays.fill(row, 10);
		}
		stack[0][2][2] = 13;
		stack[0][2][3] = 11;
		double[] a = GS.amplitudes(stack, 8);
		// background 10 removed; the slice centre (2,2) goes to the grid centre (4,4), then to 0
		assertEquals(Math.sqrt(0.75), a[0], 1e-12);
		assertEquals(Math.sqrt(0.25), a[1], 1e-12);
		double energy = 0;
		for (double v : a) {
			energy += v * v;
		}
		assertEquals(1, energy, 1e-12);
	}
}
