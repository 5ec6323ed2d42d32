/*
 * Checks that a zero-weight point adds nothing: only the point at (1.5, 1.5) with weight 2 counts,
 * giving a 2 x 2 image.
 */
package classes;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

public class RenderingTest {
	@Test
	public void pointsOfWeightZeroDoNotWidenTheImage() {
		Rendering.renderASH(new double[] { 1.5, 9.5 }, new double[] { 1.5, 9.5 }, new int[] { 2, 0 }, 1, 0, 0, 1, "weights");
		// The image is found by its window title, "render_" plus the name passed last to
		// renderASH.
		ImagePlus imp = WindowManager.getImage("render_weights");
		assertEquals(2, imp.getWidth());
		assertEquals(2, imp.getHeight());
		assertEquals(2, imp.getProcessor().getf(1, 1), 0);
	}
}
