/*
 * Drives ImageAnalysis through its buttons. register writes each pixel array as a 32x32 stack,
 * lists the paths in a text file and loads them with the import button, answering its JFileChooser
 * through FileChoosers. The tests then press ica, lma or pca and collect, through shownSince, the
 * images titled "display" that appeared after the press. closeWindows runs after each test and
 * also empties the static MesImages.image list that register counts to know the import is done.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.FloatProcessor;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageAnalysisTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows()) w.dispose();
		// Left filled, the next register would start counting above zero and stop waiting too
		// early.
		MesImages.image.clear();
	}

	/** Registers the images, each of depth slices alike, through the "liste" button: a file listing their paths, and the other lines after the first. */
	ImageAnalysis register(double[][] images, int depth, String... otherLines) throws Exception {
		File list = new File(tmp.getRoot(), "list.txt");
		PrintWriter out = new PrintWriter(list);
		for (int t = 0; t < images.length; t++) {
			ImageStack ims = new ImageStack(32, 32);
			// 1024 values fill one 32x32 plane; the same plane is repeated depth times.
			for (int z = 0; z < depth; z++) ims.addSlice(new FloatProcessor(32, 32, images[t]));
			File f = new File(tmp.getRoot(), "im" + t + ".tif");
			ImagePlus imp = new ImagePlus("im" + t, ims);
			imp.getStack().setSliceLabel("im_1.0_1.0_1.0", 1);
			IJ.save(imp, f.getPath());
			out.println(f.getPath());
			// The extra lines go right after the first path, so they sit between the listed
			// images.
			if (t == 0) for (String line : otherLines) out.println(line);
		}
		out.close();
		// Opening im0.tif first makes ImageJ read its preferences before useJFileChooser is turned
		// on.
		FileChoosers.use(new File(tmp.getRoot(), "im0.tif"));
		ImageAnalysis ia = new ImageAnalysis();
		// Not waited for: choose below has to find and answer the chooser while the click is still
		// being handled.
		press(ia.importI, false);
		FileChoosers.choose(list);
		// Polls up to 100 times 100 ms, 10 seconds, for one entry per image.
		for (int i = 0; i < 100 && MesImages.image.size() < images.length; i++) Thread.sleep(100);
		assertEquals(images.length, MesImages.image.size());
		return ia;
	}

	/** A listed file that is no image adds no row, so each row stays with its image. */
	@Test
	public void listeAddsNoRowForAFileThatIsNoImage() throws Exception {
		File notes = tmp.newFile("notes.txt");
		PrintWriter out = new PrintWriter(notes);
		out.println("not an image");
		out.close();
		ImageAnalysis ia = register(new double[2][1024], 1, notes.getPath());
		// An empty task run with invokeAndWait returns only after every event queued before it has
		// run, so the rows are in place.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// One row per image: the notes file between them adds none.
		assertEquals(2, ia.closetumeur.size());
	}

	static void press(final JButton b, boolean wait) throws Exception {
		Runnable click = new Runnable() {
			public void run() {
				b.doClick();
			}
		};
		// With wait true, press returns only after the click's handlers have finished on the event
		// thread.
		if (wait) EventQueue.invokeAndWait(click);
		else EventQueue.invokeLater(click);
	}

	/** The images titled "display" shown since ids were taken, in the order shown. */
	static ArrayList<float[]> shownSince(int[] before) {
		ArrayList<float[]> res = new ArrayList<float[]>();
		int[] ids = WindowManager.getIDList();
		// Sorted so binarySearch works; a negative result means the id was not open before.
		Arrays.sort(before);
		for (int i = 0; i < ids.length; i++)
			if (Arrays.binarySearch(before, ids[i]) < 0 && WindowManager.getImage(ids[i]).getTitle().equals("display"))
				res.add((float[]) WindowManager.getImage(ids[i]).getProcessor().getPixels());
		return res;
	}

	static int[] ids() {
		int[] ids = WindowManager.getIDList();
		// getIDList returns null when no image is open; the empty array keeps the sort and search
		// in shownSince working.
		return ids == null ? new int[0] : ids;
	}

	/**
	 * Pearson correlation over b.length values.
	 */
	static double correlation(float[] a, double[] b) {
		double ma = 0, mb = 0, sab = 0, saa = 0, sbb = 0;
		for (int i = 0; i < b.length; i++) {
			ma += a[i] / b.length;
			mb += b[i] / b.length;
		}
		for (int i = 0; i < b.length; i++) {
			sab += (a[i] - ma) * (b[i] - mb);
			saa += (a[i] - ma) * (a[i] - ma);
			sbb += (b[i] - mb) * (b[i] - mb);
		}
		return sab / Math.sqrt(saa * sbb);
	}

	/** ica on two images, and LMA ("icatot") on slice 22 of two volumes, unmix two mixed sources. */
	@Test
	public void icaAndLmaGiveBackTwoMixedSources() throws Exception {
		Random r = new Random(3);
		double[] s1 = new double[1024], s2 = new double[1024];
		for (int i = 0; i < 1024; i++) {
			s1[i] = 10 * r.nextDouble();
			// s1 is uniform on 0 to 10 and s2 exponential with mean 3, two non-Gaussian sources.
			s2[i] = -3 * Math.log(r.nextDouble());
		}
		double[][] x = new double[2][1024];
		for (int i = 0; i < 1024; i++) {
			// Mixing matrix rows (1, 0.6) and (0.4, 1) have determinant 0.76, so the mix is
			// invertible; the offset 20 keeps pixels positive.
			x[0][i] = s1[i] + 0.6 * s2[i] + 20;
			x[1][i] = 0.4 * s1[i] + s2[i] + 20;
		}
		ImageAnalysis ia = register(x, 1);
		int[] before = ids();
		press(ia.ica, true);
		assertUnmixed(shownSince(before), s1, s2);
		closeWindows();
		// 23 slices per volume so slice 22, which lma works on, exists.
		ia = register(x, 23);
		before = ids();
		press(ia.lma, true);
		assertUnmixed(shownSince(before), s1, s2);
	}

	static void assertUnmixed(ArrayList<float[]> c, double[] s1, double[] s2) {
		assertEquals(2, c.size());
		double c11 = Math.abs(correlation(c.get(0), s1)), c12 = Math.abs(correlation(c.get(0), s2));
		double c21 = Math.abs(correlation(c.get(1), s1)), c22 = Math.abs(correlation(c.get(1), s2));
		// Unmixing is judged up to order and sign: either pairing must give a product of absolute
		// correlations above 0.99 squared, 0.9801.
		assertTrue(c11 + " " + c12 + " " + c21 + " " + c22, Math.max(c11 * c22, c12 * c21) > 0.99 * 0.99);
	}

	@Test
	public void pcaShowsTheMainComponentFirst() throws Exception {
		Random r = new Random(5);
		double[] s = new double[1024];
		for (int i = 0; i < 1024; i++) s[i] = r.nextGaussian();
		double[][] x = new double[3][1024];
		for (int t = 0; t < 3; t++)
			for (int i = 0; i < 1024; i++) x[t][i] = (t + 1) * s[i] + 50;
		ImageAnalysis ia = register(x, 1);
		int[] before = ids();
		press(ia.pca, true);
		ArrayList<float[]> c = shownSince(before);
		assertEquals(3, c.size());
		// The first shown component matches s up to sign; the other two must be flat at 100.
		assertEquals(1, Math.abs(correlation(c.get(0), s)), 1e-6);
		for (int k = 1; k < 3; k++)
			for (int i = 0; i < 1024; i++) assertEquals(100, c.get(k)[i], 1e-3);
	}
}
