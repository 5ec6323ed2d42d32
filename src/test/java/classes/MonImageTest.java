package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import org.junit.Test;

public class MonImageTest {

	/** Resampling to half the width and height and twice the slices keeps the physical extent and the title (Merge Channels finds the image by it). */
	@Test
	public void resizeChangesSizesAndVoxels() {
		ImageStack st = new ImageStack(8, 6);
		st.addSlice("s", new FloatProcessor(8, 6));
		st.addSlice("s", new FloatProcessor(8, 6));
		MonImage mi = new MonImage(new ImagePlus("s", st), new int[] {8, 6, 2}, new double[] {1, 1, 1});
		mi.resize(4, 3, 4);
		assertArrayEquals(new int[] {4, 3, 4}, mi.sizeImage);
		assertArrayEquals(new double[] {2, 2, 0.5}, mi.sizeVoxel, 1e-12);
		assertEquals("s", mi.imp.getTitle());
	}
}
