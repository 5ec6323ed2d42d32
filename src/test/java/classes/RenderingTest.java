package classes;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

public class RenderingTest {
	@Test
	public void averagedShiftedHistogramOfTwoPoints() {
		Rendering.renderASH(new double[] { 1.5, 2.2 }, new double[] { 1.5, 1.9 }, 1, 4, 4, 2, "ash");
		ImagePlus imp = WindowManager.getImage("render_ash");
		assertEquals(4, imp.getWidth());
		// pixels (1,1) and (2,1), each spreading (2-|i|)(2-|j|) around it
		assertEquals(6, imp.getProcessor().getf(1, 1), 0);
		assertEquals(6, imp.getProcessor().getf(2, 1), 0);
		assertEquals(1, imp.getProcessor().getf(0, 0), 0);
		assertEquals(2, imp.getProcessor().getf(3, 1), 0);
		assertEquals(0, imp.getProcessor().getf(0, 3), 0);
	}

	@Test
	public void pointsOfWeightZeroDoNotWidenTheImage() {
		Rendering.renderASH(new double[] { 1.5, 9.5 }, new double[] { 1.5, 9.5 }, new int[] { 2, 0 }, 1, 0, 0, 1, "weights");
		ImagePlus imp = WindowManager.getImage("render_weights");
		assertEquals(2, imp.getWidth());
		assertEquals(2, imp.getHeight());
		assertEquals(2, imp.getProcessor().getf(1, 1), 0);
	}
}
