package classes.cudaProcess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DriftEvaluationFromStackTest {

	@Test
	public void peakCentroidGivesSignedSubpixelShiftAcrossTheWrap() {
		int W = 32, H = 32;
		double[] corr = new double[W * H];
		// symmetric peak between -2 and -1 in x (wraps to 30, 31), at +3 in y
		corr[30 * H + 3] = 1;
		corr[31 * H + 3] = 1;
		double[] d = DriftEvaluationFromStack.peakShift(corr, W, H, 2);
		assertEquals(-1.5, d[0], 1e-9);
		assertEquals(3, d[1], 1e-9);
	}
}
