/*
 * Writes two small FDOT stacks plus the .spr, .par and blank files beside them into a temporary
 * folder, then runs FusionFDOT with its Import dialogs answered through ImageJ macro options.
 * stack builds a 6x5 float stack of 3 slices, constant on the left half and on the right; lines
 * writes text lines. The raw float file the run saves is then read back and compared with the
 * voxel-wise maximum.
 */
package classes;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.process.FloatProcessor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FusionFDOTTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void stack(File f, String name, double left, double right) {
		ImageStack st = new ImageStack(6, 5);
		for (int z = 0; z < 3; z++) {
			FloatProcessor fp = new FloatProcessor(6, 5);
			for (int x = 0; x < 6; x++) for (int y = 0; y < 5; y++) fp.putPixelValue(x, y, x < 3 ? left : right);
			st.addSlice(name + "_1.0_1.0_1.0", fp);
		}
		IJ.saveAsTiff(new ImagePlus(name, st), f.getPath());
	}

	private static void lines(File f, String... l) throws Exception {
		PrintWriter w = new PrintWriter(f);
		for (String s : l) w.println(s);
		w.close();
	}

	/**
	 * Two FDOT 3D images are chosen in the Import dialog (answered through ImageJ's macro options,
	 * switched each time the tool logs its next request), then an unreadable choice ends the
	 * list; the raw file saved in Fusion_Multiple_FDOT holds the voxel-wise maximum.
	 */
	@Test(timeout = 60000)
	public void fusionKeepsTheMaximum() throws Exception {
		File data = tmp.newFolder("fdot", "data");
		stack(new File(data, "a.tif"), "a", 10, 1);
		stack(new File(data, "b.tif"), "b", 2, 20);
		String[] spr = new String[18];
		java.util.Arrays.fill(spr, "0");
		spr[0] = "3"; spr[1] = "6"; spr[4] = "5"; spr[7] = "3"; spr[15] = spr[16] = spr[17] = "0.1";
		lines(new File(data, "a.spr"), spr);
		lines(new File(data, "x.par"), "G.IMAGE = 1", "ORIGINE.LASER.X = 0", "ORIGINE.LASER.Y = 0",
				"X.DEPART = 0", "X.ARRIVEE = 6", "Y.DEPART = 0", "Y.ARRIVEE = 5");
		IJ.saveAsTiff(new ImagePlus("blanc", new FloatProcessor(6, 5)), new File(data, "blanc_1.tif").getPath());

		// Macro options are stored per thread, so the answers are set for this thread, the one
		// that runs the tool.
		final Thread t = Thread.currentThread();
		final String[] answers = {"import=[" + new File(data, "b.tif") + "]", "import=[" + tmp.getRoot() + "/none/c.tif]"};
		String name = t.getName();
		PrintStream out = System.out;
		// ImageJ passes macro options only to threads named as macro runs; the old name is put
		// back in finally.
		t.setName("Run$_fusion");
		// Each "Ouvrir une autre image" prompt logged on this thread sets the next answer: b.tif
		// first, then the missing none/c.tif for every later prompt, because Math.min keeps the
		// index at 1, and that unreadable file ends the list.
		System.setOut(new PrintStream(out) {
			int n = 0;
			public void println(String s) {
				if (s.startsWith("Ouvrir une autre image") && Thread.currentThread() == t) Macro.setOptions(t, answers[Math.min(n++, 1)]);
				super.println(s);
			}
		});
		try {
			// The first answer, a.tif, has to be in place before run, since the first Import
			// dialog reads it.
			Macro.setOptions(t, "import=[" + new File(data, "a.tif") + "]");
			// start does nothing here, so run below executes on this thread, the one holding the
			// options.
			new FusionFDOT() {
				public synchronized void start() {}
			}.run();
		} finally {
			// Restored even when the run throws, so later tests see the normal output, no options
			// and the original thread name.
			System.setOut(out);
			Macro.setOptions(t, null);
			t.setName(name);
		}

		// saved as raw 32-bit floats under the first image's name, 28 planes
		File raw = new File(tmp.getRoot(), "fdot/Fusion_Multiple_FDOT/a.tif");
		// 6 * 5 pixels * 28 planes * 4 bytes is 3360 bytes; only the first 3 planes are read back.
		assertEquals(6 * 5 * 28 * 4, raw.length());
		DataInputStream in = new DataInputStream(new FileInputStream(raw));
		for (int z = 0; z < 3; z++) for (int y = 0; y < 5; y++) for (int x = 0; x < 6; x++)
			assertEquals(x < 3 ? 10 : 20, in.readFloat(), 1e-3);
		in.close();
	}
}
