package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.process.FloatProcessor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DualTracerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 4 x 3 x 2 stack of value left in columns 0 and 1 and right in columns 2 and 3. */
	private String stack(String name, double left, double right) {
		ImageStack st = new ImageStack(4, 3);
		for (int z = 0; z < 2; z++) {
			FloatProcessor fp = new FloatProcessor(4, 3);
			fp.setValue(left);
			fp.fill();
			fp.setValue(right);
			fp.setRoi(2, 0, 2, 3);
			fp.fill();
			st.addSlice(name + "_1.0_1.0_1.0", fp);
		}
		String p = new File(tmp.getRoot(), name + ".tif").getPath();
		IJ.saveAsTiff(new ImagePlus(name, st), p);
		return p;
	}

	/** Presses a DualTracer button whose ImageJ file dialog is answered with the macro option given. */
	private static void press(DualTracer dt, String label, String option) {
		Thread t = Thread.currentThread();
		String name = t.getName();
		t.setName("Run$_dual");
		try {
			Macro.setOptions(t, option);
			dt.actionButtonTumeur.actionPerformed(new ActionEvent(dt, 0, label));
		} finally {
			Macro.setOptions(t, null);
			t.setName(name);
		}
	}

	/** Presses compute_curve, answers its save dialog with csv and returns the rows saved. */
	private static List<String> computeCurve(DualTracer dt, final File csv) throws Exception {
		Thread answer = new Thread() {
			public void run() {
				try { FileChoosers.choose(csv); } catch (Exception e) { }
			}
		};
		answer.start();
		try {
			dt.actionButtonTumeur.actionPerformed(new ActionEvent(dt, 0, "compute_curve"));
		} finally {
			answer.interrupt();
		}
		return Files.readAllLines(csv.toPath());
	}

	/** Tumour and control stacks at times 1 and 2, loaded through the list commands. */
	private DualTracer loadStacks(double[] tumourLeft, double[] tumourRight) throws Exception {
		File tum = tmp.newFile("tum.txt"), ctl = tmp.newFile("ctl.txt");
		Files.write(tum.toPath(), (stack("t1", tumourLeft[0], tumourRight[0]) + "\n" + stack("t2", tumourLeft[1], tumourRight[1]) + "\n").getBytes());
		Files.write(ctl.toPath(), (stack("c1", 3, 3) + "\n" + stack("c2", 5, 5) + "\n").getBytes());
		DualTracer dt = new DualTracer();
		press(dt, "liste_tumeur", "ouvrir=[" + tum + "]");
		press(dt, "liste_controle", "ouvrir=[" + ctl + "]");
		return dt;
	}

	private static void close(DualTracer dt) {
		dt.frame.dispose();
		if (dt.actionButtonTumeur.mask != null) dt.actionButtonTumeur.mask.closeImage();
		for (MonImage m : MesImages.imageControl) m.closeImage();
		MesImages.imageControl.clear();
		new MesImages().destroy();
	}

	/**
	 * compute_curve saves, in the file chosen in its save dialog, the mean concentration of each
	 * image against its time.
	 */
	@Test(timeout = 60000)
	public void curveFromTumourAndControlStacks() throws Exception {
		DualTracer dt = loadStacks(new double[] {10, 20}, new double[] {10, 20});
		List<String> rows;
		try {
			rows = computeCurve(dt, new File(tmp.getRoot(), "curve.csv"));
		} finally {
			close(dt);
		}
		// Num;time;area;volume;tumour concentration;tumour sum;control concentration;control sum
		assertArrayEquals(new String[] {"0", "1.0", "24", "24.0", "10.0", "240.0", "3.0", "72.0"}, rows.get(1).split(";"));
		assertArrayEquals(new String[] {"1", "2.0", "24", "24.0", "20.0", "480.0", "5.0", "120.0"}, rows.get(2).split(";"));
	}

	/**
	 * With a mask the curve is the mean inside it, and the control times that Lammertsma reads
	 * are those of the control rows. The open images keep their values, so a second mask gives
	 * its own curve.
	 */
	@Test(timeout = 60000)
	public void maskedCurvesFollowEachMask() throws Exception {
		DualTracer dt = loadStacks(new double[] {10, 20}, new double[] {30, 40});
		String left = stack("left", 1, 0), right = stack("right", 0, 1);
		List<String> first, second;
		try {
			press(dt, "load_Mask", "import=[" + left + "]");
			first = computeCurve(dt, new File(tmp.getRoot(), "left.csv"));
			assertArrayEquals(new double[] {1, 2}, dt.actionButtonTumeur.timecontrol_, 0);
			dt.actionButtonTumeur.mask.closeImage();
			press(dt, "load_Mask", "import=[" + right + "]");
			second = computeCurve(dt, new File(tmp.getRoot(), "right.csv"));
		} finally {
			close(dt);
		}
		assertEquals("20.0", first.get(2).split(";")[4]);
		assertEquals("40.0", second.get(2).split(";")[4]);
		assertEquals("5.0", second.get(2).split(";")[6]);
	}

	/** Logan plot: a tumour curve twice the control one lies on Y = 2X, so BP = 2 - 1. */
	@Test(timeout = 60000)
	public void loganOfProportionalCurves() {
		double[] time = {1, 2, 3, 4, 5, 6}, control = {1, 2, 4, 3, 2, 1.5}, tumour = new double[6];
		for (int j = 0; j < 6; j++) tumour[j] = 2 * control[j];
		DualTracer dt = new DualTracer();
		try {
			assertEquals(1.0, dt.actionButtonTumeur.logan(time, tumour, time, control, 10.0), 1e-9);
		} finally {
			dt.frame.dispose();
		}
	}

	/**
	 * Lammertsma on curves of the full reference tissue model (R1 1.2, k2 0.3, k3 0.1, k4 0.05, a
	 * sample a minute) finds BP = k3/k4 = 2; a singular matrix in one of its fits used to end it in
	 * a NullPointerException.
	 */
	@Test(timeout = 120000)
	public void lammertsmaOfReferenceTissueCurves() {
		double R1 = 1.2, k2 = 0.3, k3 = 0.1, k4 = 0.05, s = k2 + k3 + k4, p = Math.sqrt(s * s - 4 * k2 * k4);
		double c = (s + p) / 2, d = (s - p) / 2, a = (k3 + k4 - c) * (c - k2 / R1) / p, b = (d - k3 - k4) * (d - k2 / R1) / p;
		double[] time = new double[60], control = new double[60], tumour = new double[60];
		double convC = 0, convD = 0;
		for (int i = 1; i <= 6000; i++) { // control convolved with e^-ct and e^-dt in steps of 0.01 min
			double t = i * 0.01, ref = 50 * t * Math.exp(-t / 4) + 2 * (1 - Math.exp(-t / 10));
			convC = convC * Math.exp(-c * 0.01) + ref * 0.01;
			convD = convD * Math.exp(-d * 0.01) + ref * 0.01;
			if (i % 100 == 0) {
				time[i / 100 - 1] = t;
				control[i / 100 - 1] = ref;
				tumour[i / 100 - 1] = R1 * (ref + a * convC + b * convD);
			}
		}
		DualTracer dt = new DualTracer();
		try {
			assertEquals(2.0, dt.actionButtonTumeur.fullReferenceAlgoGenetique(time, tumour, time, control), 0.2);
		} finally {
			dt.frame.dispose();
		}
	}

	/**
	 * One Gauss-Newton refinement of the full reference fit, on the curve of its discrete model (a
	 * sample every 20 s) for R1 1.2, k2 0.3, k3 0.1, k4 0.05, started 10 % off: it reaches those rates.
	 */
	@Test(timeout = 60000)
	public void fullReferenceRefinementReachesTheModelRates() {
		int n = 120;
		double R1 = 1.2, k2 = 0.3, k3 = 0.1, k4 = 0.05, s = k2 + k3 + k4, p = Math.sqrt(s * s - 4 * k2 * k4);
		double c = (s + p) / 2, d = (s - p) / 2, a = (k3 + k4 - c) * (c - k2 / R1) / p, b = (d - k3 - k4) * (d - k2 / R1) / p;
		double[] time = new double[n], control = new double[n], tumour = new double[n];
		for (int j = 0; j < n; j++) {
			time[j] = j / 3.0;
			control[j] = 50 * time[j] * Math.exp(-time[j] / 4) + 2 * (1 - Math.exp(-time[j] / 10));
			double convC = 0, convD = 0;
			for (int jj = 0; jj <= j; jj++) {
				convC += control[jj] * Math.exp(-c * (j - jj) / 3.0) / 3.0;
				convD += control[jj] * Math.exp(-d * (j - jj) / 3.0) / 3.0;
			}
			tumour[j] = R1 * (control[j] + a * convC + b * convD);
		}
		DualTracer dt = new DualTracer();
		try {
			DualTracer.Fullreferenceestime fit = dt.new Fullreferenceestime(1.1, 0.33, 0.11, 0.055, 30, 20, n, time, control, tumour, new double[n]);
			fit.run();
			assertEquals(1.2, fit.resultat[0], 1e-3);
			assertEquals(0.3, fit.resultat[1], 1e-3);
			assertEquals(2.0, fit.resultat[2] / fit.resultat[3], 1e-2);
		} finally {
			dt.frame.dispose();
		}
	}
}
