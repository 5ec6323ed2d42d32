package classes;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.FloatProcessor;

import org.junit.After;
import org.junit.Test;

public class OrganSegmentationTest {

	@After
	public void close() {
		new MesImages().destroy();
	}

	/** k-means (2 classes) on an image of two levels, 180 (background) and 680, inside a ROI. */
	@Test(timeout = 60000)
	public void kmeansSeparatesTwoLevels() {
		FloatProcessor fp = new FloatProcessor(10, 6);
		for (int x = 0; x < 10; x++) for (int y = 0; y < 6; y++) fp.putPixelValue(x, y, x < 4 ? 180 : 680);
		ImagePlus imp = new ImagePlus("twolevels", fp);
		MonImage mi = new MonImage(imp, new int[] {10, 6, 1}, new double[] {1, 1, 1});
		imp.show();
		imp.setRoi(new Roi(0, 0, 10, 6));
		MesImages.image.add(mi);

		new OrganSegmentation();
		OrganSegmentation.organ.get(2).doClick();
		OrganSegmentation.buttonkmeans.doClick();

		String[] r = OrganSegmentation.measure.get(2).split(";");
		// numero;organ; then area, mean, std of the background class and of class 1
		assertEquals("Lung", r[1]);
		assertEquals(24, Integer.parseInt(r[2]));
		assertEquals(0.0, Double.parseDouble(r[3]), 1e-9);
		assertEquals(36, Integer.parseInt(r[5]));
		assertEquals(0.5, Double.parseDouble(r[6]), 1e-9);
		assertEquals(680.0, imp.getProcessor().getPixelValue(7, 3), 1e-3);
		assertEquals(180.0, imp.getProcessor().getPixelValue(1, 3), 1e-3);
		OrganSegmentation.frame.dispose();
	}

	/**
	 * The two-image measure, with the organ class (50) met before the background class (10) in the
	 * segmentation: the organ's pixel (100) is reported as the organ, in class 1's columns.
	 */
	@Test(timeout = 60000)
	public void twoImageMeasureReportsTheOrganMetFirst() {
		double[][][] seg = { { { 50 } }, { { 10 } }, { { 10 } }, { { 10 } } };
		new OrganMouseSegmentation();
		new OrganMouseSegmentation.ActionButton().measureMeanSTD(new double[][][] { { { 100 } }, { { 1 } }, { { 2 } }, { { 3 } } }, seg, 2, 1);
		String[] r = OrganMouseSegmentation.measure.get(1).split(";");
		assertEquals("1", r[2]);
		assertEquals(100.0, Double.parseDouble(r[3]), 1e-9);
		OrganMouseSegmentation.frame.dispose();

		new OrganSegmentation();
		new OrganSegmentation.ActionButton().measureMeanSTD(new double[][][] { { { 100 } }, { { 1 } }, { { 2 } }, { { 3 } } }, seg, 2, 1);
		r = OrganSegmentation.measure.get(1).split(";");
		assertEquals("3", r[2]);
		assertEquals("1", r[5]);
		assertEquals(100.0, Double.parseDouble(r[6]), 1e-9);
		OrganSegmentation.frame.dispose();
	}
}
