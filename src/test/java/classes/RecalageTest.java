package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import ij.WindowManager;
import ij.gui.PointRoi;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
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

	/** Waits for the landmark window ("Marking up <image>") to show. */
	static Frame markingWindow(String image) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().equals("Marking up " + image)) return f;
			Thread.sleep(100);
		}
		throw new AssertionError("no marking window for " + image);
	}

	static void press(Frame f, String label) throws Exception {
		final Button b = FileChoosers.find(f, Button.class, label);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
			}
		});
	}

	/** Places points (x, y, slice from 0) in list order, saves them, and returns the list's lines. */
	static String[] markAndSave(Frame f, String image, double[][] points) throws Exception {
		ImagePlus imp = WindowManager.getImage(image);
		List list = FileChoosers.find(f, List.class, null);
		for (int i = 0; i < points.length; i++) {
			imp.setSlice((int) points[i][2] + 1);
			imp.setRoi(new PointRoi(points[i][0], points[i][1]));
			list.select(i);
			press(f, "Mark");
		}
		press(f, "Save");
		return list.getItems();
	}

	/** Closes the window once Recalage waits on System.out (its temporary file exists), then waits for that wait to end. */
	static void close(final Frame f, File waitFile) throws Exception {
		for (int i = 0; i < 100 && !waitFile.exists(); i++) Thread.sleep(100);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			}
		});
		for (int i = 0; i < 100 && waitFile.exists(); i++) Thread.sleep(100);
	}

	@Test
	public void ctToFluo3dLandmarksAreSavedAndReadBackByTheNextStep() throws Exception {
		File dir = tmp.getRoot();
		File ct = stack(dir, "ct.tif", "CT", 20, 6, 20, new double[] { 1.0, 1.0, 1.0 }, 1);
		// Fluo 3D 10 x 10 x 6 of value 1 + x + 10 y + 100 z, with its .spr, .par and 20 x 20 planar image
		ImageStack s = new ImageStack(10, 10);
		for (int z = 0; z < 6; z++) {
			FloatProcessor fp = new FloatProcessor(10, 10);
			for (int x = 0; x < 10; x++)
				for (int y = 0; y < 10; y++) fp.setf(x, y, 1 + x + 10 * y + 100 * z);
			s.addSlice("FLUO_1.0_1.0_1.0", fp);
		}
		File vol = new File(dir, "vol.tif");
		IJ.save(new ImagePlus("vol", s), vol.getPath());
		PrintWriter spr = new PrintWriter(new File(dir, "vol.spr"));
		for (String l : "3 10 0 0 10 0 0 6 0 0 0 0 0 0 0 0.1 0.1 0.1".split(" ")) spr.println(l);
		spr.close();
		PrintWriter par = new PrintWriter(new File(dir, "vol.par"));
		par.println("G.IMAGE=1.0\nORIGINE.LASER.X=5\nORIGINE.LASER.Y=5\nX.DEPART=0\nX.ARRIVEE=10\nY.DEPART=0\nY.ARRIVEE=10");
		par.close();
		IJ.save(new ImagePlus("blanc", new FloatProcessor(20, 20)), new File(dir, "blanc_vol.tif").getPath());
		File waitFile = new File(ct.getPath() + "TMP.outputtxt");

		FileChoosers.use(ct);
		Recalage r = new Recalage(1);
		FileChoosers.choose(ct);
		// CT markers where the planar ones below land in the Fluo 3D volume: (y, 1.5, x)
		Frame f = markingWindow("ct.tif");
		markAndSave(f, "ct.tif", new double[][] { { 7, 1.5, 6 }, { 7, 1.5, 12 }, { 13, 1.5, 6 }, { 13, 1.5, 12 } });
		String points = new String(Files.readAllBytes(new File(dir, "ct.points").toPath()), "UTF-8");
		assertTrue(points, points.startsWith("Tete Gauche: 7.0 1.5 6.0"));
		close(f, waitFile);

		FileChoosers.choose(vol);
		f = markingWindow("blanc_vol.tif");
		String[] names = markAndSave(f, "blanc_vol.tif", new double[][] { { 6, 7, 0 }, { 12, 7, 0 }, { 6, 13, 0 }, { 12, 13, 0 } });
		assertEquals("Queue Droit : 12.0, 13.0, 0.0", names[3]);
		close(f, waitFile);

		// the Fluo 3D markers Recalage made from the planar ones
		f = markingWindow("vol.tiff");
		assertEquals("Tete Droit : 7.0, 1.5, 12.0", FileChoosers.find(f, List.class, null).getItem(1));
		press(f, "Rigid registration");
		close(f, waitFile);
		r.join(30000);
		ImagePlus out = IJ.openImage(new File(dir, "vol_registered_CT.tif").getPath());
		assertEquals(20, out.getWidth());
		assertEquals(20, out.getStackSize());
		// Fluo voxel (x, y, z) sits at (5 + y, 5 - z, slice 5 + x) of the rebuilt volume
		assertEquals(1 + 2 + 30 + 400, out.getStack().getProcessor(5 + 2 + 1).getf(5 + 3, 5 - 4), 0.05);
		assertEquals(1 + 8 + 10 + 100, out.getStack().getProcessor(5 + 8 + 1).getf(5 + 1, 5 - 1), 0.05);
	}

	/**
	 * A Fluo 3D set (4 x 4 x 20 voxels of 0.5 mm, its .spr and .par, a 20 x 400 planar image of
	 * 0.1 mm pixels) whose contour plants an ellipse around column 10, row 250, up to 60 tenths of
	 * a millimetre thick.
	 */
	static File fluo3dSet(File dir) throws Exception {
		File vol = stack(dir, "vol.tif", "FLUO", 4, 4, 20, new double[] { 0.5, 0.5, 0.5 }, 1);
		Files.write(new File(dir, "vol.spr").toPath(), "3 4 0 0 4 0 0 20 0 0 0 0 0 0 0 0.05 0.05 0.05".replace(' ', '\n').getBytes());
		Files.write(new File(dir, "vol.par").toPath(), "G.IMAGE=0.1\nORIGINE.LASER.X=0\nORIGINE.LASER.Y=175\nX.DEPART=0\nX.ARRIVEE=2\nY.DEPART=0\nY.ARRIVEE=2".getBytes());
		IJ.save(new ImagePlus("blanc", new FloatProcessor(20, 400)), new File(dir, "blanc_vol.tif").getPath());
		FloatProcessor c = new FloatProcessor(20, 400);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 400; y++) {
				double r = (x - 10) * (x - 10) / 64.0 + (y - 250) * (y - 250) / 10000.0;
				if (r < 1) c.setf(x, y, (float) (60 * Math.sqrt(1 - r)));
			}
		IJ.save(new ImagePlus("epaisseur", c), new File(dir, "epaisseur_vol.tif").getPath());
		return vol;
	}

	/**
	 * The thickness channel (2) of the saved composite holds the ellipse at column 10, as symmetric
	 * as it was planted, and nothing at column 0, with no NaN.
	 */
	static void assertThicknessHeld(File composite) {
		ImagePlus imp = IJ.openImage(composite.getPath());
		assertEquals(2, imp.getNChannels());
		double[] sums = new double[imp.getNSlices()];
		for (int z = 1; z <= imp.getNSlices(); z++)
			for (float v : (float[]) imp.getStack().getPixels(imp.getStackIndex(2, z, 1))) {
				assertFalse(Float.isNaN(v));
				sums[z - 1] += v;
			}
		assertTrue(sums[10] > 0);
		assertEquals(0, sums[0], 0);
		for (int k = 1; k < 10; k++) assertEquals("slices " + (10 - k) + " and " + (10 + k), sums[10 - k], sums[10 + k], 0.01);
	}

	/**
	 * Starts ImageJ, the host that the composites need ("Merge Channels..." makes no window
	 * without it), from the folder plugins.dir (set for the tests in the pom), whose luts get the
	 * project's "Rainbow Benoit".
	 */
	static void startHost() throws Exception {
		File dir = new File(System.getProperty("plugins.dir"));
		new File(dir, "plugins").mkdirs();
		new File(dir, "luts").mkdirs();
		Files.copy(new File("src/main/luts/Rainbow Benoit.lut").toPath(), new File(dir, "luts/Rainbow Benoit.lut").toPath(), StandardCopyOption.REPLACE_EXISTING);
		new ImageJ(ImageJ.NO_SHOW);
	}

	/** Quits the host started by startHost, if any, without asking to save the images left open. */
	@After
	public void quitHost() throws Exception {
		ImageJ ij = IJ.getInstance();
		if (ij == null) return;
		int[] ids = WindowManager.getIDList();
		if (ids != null) for (int id : ids) WindowManager.getImage(id).changes = false;
		ij.quit();
		for (int i = 0; i < 100 && IJ.getInstance() != null; i++) Thread.sleep(100);
	}

	@Test(timeout = 120000)
	public void fluo3dThicknessCompositeHoldsThePlantedThickness() throws Exception {
		File vol = fluo3dSet(tmp.getRoot());
		startHost();
		FileChoosers.use(vol);
		Recalage r = new Recalage();
		FileChoosers.choose(vol);
		r.join(100000);
		assertThicknessHeld(new File(tmp.getRoot(), "vol_composite_epaisseur.tif"));
	}

	@Test(timeout = 120000)
	public void fusionThicknessCompositeIsSavedWithThePlantedThickness() throws Exception {
		File vol = fluo3dSet(tmp.getRoot());
		startHost();
		MesImages images = new MesImages();
		images.destroy();
		images.addTIF(vol.getPath());
		try {
			new MLFCMfusion.ActionListenerMLFCM().actionPerformed(new ActionEvent(vol, 0, "FUSIONepaisseur"));
		} finally {
			images.destroy();
		}
		assertThicknessHeld(new File(tmp.getRoot(), "vol_composite_epaisseur.tif"));
	}
}
