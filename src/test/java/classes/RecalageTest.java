package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecalageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A stack w x h x d whose slices carry the label "name_vx_vy_vz" MonImage reads voxel sizes from. */
	static File stack(File dir, String file, String name, int w, int h, int d, double[] voxel, float value) {
		ImageStack s = new ImageStack(w, h);
		for (int z = 0; z < d; z++) {
			FloatProcessor fp = new FloatProcessor(w, h);
			fp.setValue(value * (z + 1));
			fp.fill();
			s.addSlice(name + "_" + voxel[0] + "_" + voxel[1] + "_" + voxel[2], fp);
		}
		File f = new File(dir, file);
		IJ.save(new ImagePlus(name, s), f.getPath());
		return f;
	}

	@Test
	public void ctToPetWritesThePetOnTheCtGrid() throws Exception {
		File dir = tmp.getRoot();
		File ct = stack(dir, "ct.tif", "CT", 16, 12, 6, new double[] { 0.5, 0.5, 1.0 }, 1);
		File pet = stack(dir, "pet.tif", "PET", 8, 6, 3, new double[] { 1.0, 1.0, 2.0 }, 100);
		FileChoosers.use(ct);
		Recalage r = new Recalage(2);
		FileChoosers.choose(ct);
		FileChoosers.choose(pet);
		r.join(30000);
		ImagePlus out = IJ.openImage(new File(dir, "petregistered_CT.tif").getPath());
		assertEquals(16, out.getWidth());
		assertEquals(12, out.getHeight());
		assertEquals(6, out.getStackSize());
		assertEquals("PET_0.5_0.5_1.0", out.getStack().getSliceLabel(1));
		assertTrue(out.getStack().getProcessor(6).getf(8, 6) > out.getStack().getProcessor(1).getf(8, 6));
	}
}
