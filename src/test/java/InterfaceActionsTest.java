import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import classes.DualModelGaussAstigPolyZ;
import classes.DualObjectif;
import classes.FileChoosers;
import classes.FrameParticles;
import classes.ModelPhaseParametersGeneric;
import classes.Particle;
import classes.PolynomialFit;
import classes.StackParticle;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Test;

/**
 * The commands of RT_recons whose input needs no dialog (the current image, files at the fixed
 * paths the commands read, or nothing), each run as the button runs it: new InterfaceActions(label),
 * then joined. With no ImageJ instance, IJ.log prints to System.out, which run() captures.
 */
public class InterfaceActionsTest {

	@After
	public void closeWindows() {
		int[] ids = WindowManager.getIDList();
		if (ids != null) for (int id : ids) {
			ImagePlus imp = WindowManager.getImage(id);
			if (imp != null) { imp.changes = false; imp.close(); }
		}
		for (Window w : Window.getWindows()) w.dispose();
	}

	/** Runs one command to its end and returns what it logged. */
	static String run(String label) throws InterruptedException {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			new InterfaceActions(label).join();
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}

	/** Shows the stack and makes it the current image. */
	static ImagePlus current(String title, ImageStack ims) {
		ImagePlus imp = new ImagePlus(title, ims);
		imp.show();
		WindowManager.setCurrentWindow(imp.getWindow());
		return imp;
	}

	static ImageStack stack(int w, int h, float[]... slices) {
		ImageStack ims = new ImageStack(w, h);
		for (float[] s : slices) ims.addSlice(new FloatProcessor(w, h, s));
		return ims;
	}

	static ImagePlus shown(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		assertNotNull(title + " shown", imp);
		return imp;
	}

	static double number(String log, String regex) {
		Matcher m = Pattern.compile(regex).matcher(log);
		assertTrue(regex + " in " + log, m.find());
		return Double.parseDouble(m.group(1));
	}

	/** A flat-phase PSF stack of the generic model, 64 px, slices zstep apart around focus. */
	static ImagePlus psfStack(int n, double zstep) {
		ModelPhaseParametersGeneric p = new ModelPhaseParametersGeneric(64, 0.11, zstep, 0.64, 1, 1.518, 1.4);
		ImageStack ims = new ImageStack(64, 64);
		for (int k = 0; k < n; k++) {
			double[][] m = p.dataGenerator(new double[64][64], 0, 0, (k - n / 2) * zstep);
			FloatProcessor ip = new FloatProcessor(64, 64);
			for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) ip.setf(x, y, (float) (m[x][y] * 5000 + 20));
			ims.addSlice(ip);
		}
		closeWindowsNow();
		return current("psf", ims);
	}

	static void closeWindowsNow() {
		new InterfaceActionsTest().closeWindows();
	}

	// ---- commands with nothing to read ----

	/** "test": the 3x3 system is solved (m r = b). */
	@Test
	public void testSolvesTheSystem() throws Exception {
		String log = run("test");
		Matcher m = Pattern.compile("m  (\\S+)").matcher(log);
		double[] r = new double[3];
		for (int i = 0; i < 3; i++) { assertTrue(m.find()); r[i] = Double.parseDouble(m.group(1)); }
		assertEquals(5, 19 * r[0] + 5 * r[1] - 15 * r[2], 1e-9);
		assertEquals(-3, -4 * r[0] - 12 * r[1] + 8 * r[2], 1e-9);
		assertEquals(4, 4 * r[0] + 10 * r[1] + 3 * r[2], 1e-9);
	}

	/** "test2" wakes whoever waits on the shared monitor. */
	@Test
	public void test2WakesTheMonitor() throws Exception {
		final long[] woke = { -1 };
		Thread waiter = new Thread() {
			public void run() {
				long t = System.currentTimeMillis();
				synchronized (InterfaceActions.monitor) {
					try { InterfaceActions.monitor.wait(10000); } catch (InterruptedException e) { }
				}
				woke[0] = System.currentTimeMillis() - t;
			}
		};
		waiter.start();
		Thread.sleep(200);
		assertTrue(run("test2").contains("finish 2"));
		waiter.join();
		assertTrue("woken by test2, not by the timeout", woke[0] < 5000);
	}

	/** "testZ" waits on its condition and lets go of the lock meanwhile, so "testY" gets through. */
	@Test
	public void testZWaitsWithoutHoldingTheLock() throws Exception {
		InterfaceActions z = new InterfaceActions("testZ");
		Thread.sleep(300);
		InterfaceActions y = new InterfaceActions("testY");
		y.join(10000);
		assertFalse("testY done", y.isAlive());
		assertTrue("testZ still waiting", z.isAlive());
		z.interrupt();
		z.join(5000);
		assertFalse(z.isAlive());
	}

	/** "testPhaseGaussPupil": the FFT magnitude of the centred Gaussian peaks at frequency 0. */
	@Test
	public void testPhaseGaussPupilPeaksAtZeroFrequency() throws Exception {
		run("testPhaseGaussPupil");
		ImageProcessor mm = shown("mm").getProcessor();
		assertEquals(mm.getStatistics().max, mm.getPixelValue(0, 0), 1e-9);
	}

	/** "Zernike": 15 polynomials on a 128 px grid; the first (piston) is flat inside the disc. */
	@Test
	public void zernikeShowsThePolynomials() throws Exception {
		run("Zernike");
		ImagePlus z = shown("z");
		assertEquals(15, z.getStackSize());
		ImageProcessor piston = z.getStack().getProcessor(1);
		assertEquals(piston.getPixelValue(64, 64), piston.getPixelValue(64 + 20, 64), 1e-6);
		assertTrue(piston.getPixelValue(64, 64) != 0);
	}

	/** "GenericPhaseRetrievalNewTEST": moving a point by 2 px along x turns its spectrum's phase into a ramp along x. */
	@Test
	public void shiftedPointGivesAPhaseRamp() throws Exception {
		run("GenericPhaseRetrievalNewTEST");
		ImageProcessor sub = shown("sub").getProcessor();
		// at frequency 2 the point at the centre has phase 0, away from the +-pi cut
		assertEquals(2 * Math.PI * 2 * 2 / 64, Math.abs(sub.getPixelValue(2, 0)), 1e-4);
		assertEquals(0, sub.getPixelValue(0, 2), 1e-4);
	}

	/** "PSFgenerator": 21 planes from z = -1 to 1; the one in focus is the brightest. */
	@Test
	public void psfGeneratorIsBrightestInFocus() throws Exception {
		run("PSFgenerator");
		ImageStack ims = shown("phase 0.11").getStack();
		assertEquals(21, ims.getSize());
		double focus = ims.getProcessor(11).getStatistics().max;
		assertTrue(focus > ims.getProcessor(1).getStatistics().max);
		assertTrue(focus > ims.getProcessor(21).getStatistics().max);
	}

	/** "interface" and "Mynewinterface" open their settings windows. */
	@Test
	public void interfacesOpen() throws Exception {
		run("interface");
		run("Mynewinterface");
		List<String> titles = new ArrayList<String>();
		for (Frame f : Frame.getFrames()) if (f.isShowing()) titles.add(f.getTitle());
		assertTrue(titles.toString(), titles.contains("Reconstruction"));
		assertTrue(titles.toString(), titles.contains("Acquisition with beads"));
	}

	/** Mynewinterface's titled "QuickPALM parameters" panel holds its fields. */
	@Test
	public void mynewinterfaceShowsTheQuickPalmFields() {
		Mynewinterface w = new Mynewinterface();
		try {
			JComponent box = (JComponent) w.snr.getParent().getParent();
			assertTrue(box.getBorder() instanceof TitledBorder);
			assertEquals("QuickPALM parameters", ((TitledBorder) box.getBorder()).getTitle());
		} finally {
			w.dispose();
		}
	}

	// ---- commands on the current image ----

	/** "fuseConsecutivePSF" and "fuseConsecutivePSF2": each run of 10 slices is summed. */
	@Test
	public void fuseSumsRunsOfTenSlices() throws Exception {
		for (String label : new String[] { "fuseConsecutivePSF", "fuseConsecutivePSF2" }) {
			float[][] s = new float[20][];
			for (int k = 0; k < 20; k++) { s[k] = new float[4]; java.util.Arrays.fill(s[k], k + 1); }
			current("stack", stack(2, 2, s));
			run(label);
			ImageStack psf = shown("PSF").getStack();
			assertEquals(label, 2, psf.getSize());
			assertEquals(label, 55, psf.getProcessor(1).getPixelValue(1, 1), 1e-6);
			assertEquals(label, 155, psf.getProcessor(2).getPixelValue(0, 1), 1e-6);
			closeWindows();
		}
	}

	/** "addPoissonNoise": the image is padded to twice its size, scaled to photons plus background, sampled 100 times. */
	@Test
	public void poissonNoiseOnPaddedImage() throws Exception {
		current("in", stack(2, 2, new float[] { 1, 0, 0, 0 }));
		run("addPoissonNoise");
		ImageStack noisy = shown("imageWnoise").getStack();
		assertEquals(100, noisy.getSize());
		assertEquals(4, noisy.getWidth());
		double spot = 0, border = 0;
		for (int t = 1; t <= 100; t++) {
			spot += noisy.getProcessor(t).getPixelValue(1, 1) / 100.0;
			border += noisy.getProcessor(t).getPixelValue(3, 3) / 100.0;
		}
		assertEquals(3300 + 44, spot, 30);
		assertEquals(44, border, 3);
	}

	/** "shiftImage2D": the current image is swapped in quadrants in place. */
	@Test
	public void shiftImage2DSwapsQuadrants() throws Exception {
		float[] p = new float[16];
		p[0] = 9;
		ImagePlus imp = current("in", stack(4, 4, p));
		run("shiftImage2D");
		assertEquals(9, imp.getProcessor().getPixelValue(2, 2), 0);
		assertEquals(0, imp.getProcessor().getPixelValue(0, 0), 0);
	}

	/** "phaseFiltering": a circular mean, so phases on both sides of +-pi stay near pi rather than averaging to 0. */
	@Test
	public void phaseFilteringAveragesOnTheCircle() throws Exception {
		float[] a = new float[9], b = new float[9];
		for (int i = 0; i < 9; i++) { a[i] = (i % 2 == 0) ? 3.1f : -3.1f; b[i] = -a[i]; }
		current("phase", stack(3, 3, a, b));
		run("phaseFiltering");
		ImageProcessor ip = shown("imageN").getStack().getProcessor(1);
		assertTrue(Math.abs(ip.getPixelValue(1, 1)) > 3.1);
	}

	/** "decompFFT": a cosine of period 8 on 32 px shows in the shifted magnitude 4 px from the centre. */
	@Test
	public void decompFFTFindsTheCosine() throws Exception {
		float[] p = new float[32 * 32];
		for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) p[x + 32 * y] = (float) Math.cos(2 * Math.PI * x / 8);
		current("cos", stack(32, 32, p));
		run("decompFFT");
		ImageProcessor m = shown("magn1").getProcessor();
		assertEquals(m.getStatistics().max, m.getPixelValue(16 + 4, 16), 1e-6);
		assertEquals(m.getPixelValue(16 + 4, 16), m.getPixelValue(16 - 4, 16), 1e-6);
	}

	/** "converToPhotonsCounts": variance = 2 x mean per pixel gives 0.5 photon a count, offset 0. */
	@Test
	public void photonConversionFromMeanAndVariance() throws Exception {
		float[][] s = new float[4][16];
		for (int i = 0; i < 16; i++) {
			double m = 100 + 30 * i;
			for (int k = 0; k < 4; k++) s[k][i] = (float) (m + (k % 2 == 0 ? 1 : -1) * Math.sqrt(2 * m));
		}
		current("gain", stack(4, 4, s));
		String log = run("converToPhotonsCounts");
		assertEquals(0.5, number(log, "photon = (\\S+) count"), 1e-4);
		assertEquals(0, number(log, "count \\+ (\\S+)"), 0.05);
	}

	/** "testtest": mean and variance over the slices at each point of the selection. */
	@Test
	public void testtestMeasuresTheSelectedPoints() throws Exception {
		float[] a = new float[9], b = new float[9];
		a[4] = 1;
		b[4] = 3;
		ImagePlus imp = current("pts", stack(3, 3, a, b));
		imp.setRoi(new PointRoi(1, 1));
		String log = run("testtest");
		assertEquals(2, number(log, "mean (\\S+)"), 1e-9);
		assertEquals(1, number(log, "var (\\S+)"), 1e-9);
	}

	/** "test2p": the composite's second channel is the image flipped left-right. */
	@Test
	public void test2pFlipsTheSecondChannel() throws Exception {
		ShortProcessor ip = new ShortProcessor(4, 2);
		ip.set(0, 0, 200);
		ImageStack ims = new ImageStack(4, 2);
		ims.addSlice(ip);
		current("im", ims);
		run("test2p");
		int[] rgb = shown("totototo").getProcessor().getPixel(3, 0, null);
		assertTrue(rgb[1] > 0);
		assertEquals(0, shown("totototo").getProcessor().getPixel(0, 0, null)[1]);
	}

	/** "START": the watching thread keeps the processor each time the shown slice changes. */
	@Test
	public void startCollectsSliceChanges() throws Exception {
		ImagePlus imp = current("movie", stack(2, 2, new float[4], new float[4], new float[4]));
		InterfaceActions ia = new InterfaceActions("START");
		ia.join();
		Thread.sleep(300);
		imp.setSlice(3);
		for (int i = 0; i < 50 && ia.al.isEmpty(); i++) Thread.sleep(50);
		assertEquals(1, ia.al.size());
	}

	// ---- phase commands on the current image ----

	/** "testPhaseRetrieval": the phase of the old model, its slices labelled name:z as ModelPhaseSelection reads them. */
	@Test
	public void testPhaseRetrievalShowsLabelledPhase() throws Exception {
		psfStack(11, 0.1);
		run("testPhaseRetrieval");
		ImageStack ph = shown("phase").getStack();
		assertTrue(ph.getSliceLabel(1), ph.getSliceLabel(1).split(":").length > 1);
	}

	/** "GenericPhaseRetrievalNew", "GenericPhaseRetrievalZernike", "GenericMagnitudeRetrievalNew": the 5-slice result stack. */
	@Test
	public void genericRetrievalsShowTheirResultStacks() throws Exception {
		String[][] cases = { { "GenericPhaseRetrievalNew", "phase retrieval" }, { "GenericPhaseRetrievalZernike", "phase retrieval Zernike" },
				{ "GenericMagnitudeRetrievalNew", "phase retrieval" } };
		for (String[] c : cases) {
			psfStack(11, 0.1);
			run(c[0]);
			ImagePlus r = shown(c[1]);
			assertEquals(c[0], 5, r.getStackSize());
			// the last slice, kz, is positive inside the pupil
			assertTrue(c[0], r.getStack().getProcessor(5).getPixelValue(32, 32) > 0);
			closeWindows();
		}
	}

	/** "GenericPhaseRetrieval": five passes of retrieval, fit of z on every 10th slice, weights logged. */
	@Test
	public void genericPhaseRetrievalLogsItsWeights() throws Exception {
		psfStack(20, 0.01);
		String log = run("GenericPhaseRetrieval");
		assertEquals(5, log.split("RESULT").length - 1);
		assertTrue(number(log, "autoWeight X (\\S+)") > 0);
	}

	/** "GenericPhaseTEST": slice by slice retrieval, then the model of every slice from the brightest one's phase. */
	@Test
	public void genericPhaseTestModelsEverySlice() throws Exception {
		psfStack(7, 0.1);
		String log = run("GenericPhaseTEST");
		assertEquals(7, shown("imFinalfirst").getStackSize());
		assertEquals(3, (int) number(log, "idMax=(\\d+)"));
	}

	/**
	 * What "dual Obj Separated Images" runs once the images are loaded, on the 30x30 images
	 * "simulateParticleDualobj" makes: each camera's particle comes back at the simulated place.
	 */
	@Test
	public void separatedDetectionOnSimulated30PixelImages() throws Exception {
		double[][] z = new double[1][21], sx = new double[1][21], sy = new double[1][21];
		for (int i = 0; i < 21; i++) {
			z[0][i] = -1 + 0.1 * i;
			sx[0][i] = 1.3 * Math.hypot(1, (z[0][i] - 0.3) / 0.5);
			sy[0][i] = 1.3 * Math.hypot(1, (z[0][i] + 0.3) / 0.5);
		}
		PolynomialFit pfSx = new PolynomialFit(4, sx, z), pfSy = new PolynomialFit(4, sy, z);
		pfSx.run();
		pfSy.run();
		DualModelGaussAstigPolyZ sim = new DualModelGaussAstigPolyZ(new double[30][30], new double[30][30], pfSx, pfSy, pfSx, pfSy);
		sim.initParampeters(4000, 4000, 15.5, 15.2, 0.2, 100, 100);
		double[][] m = sim.mgaA.getMu();
		ImageStack ims = new ImageStack(30, 30);
		for (int s = 0; s < 2; s++) {
			FloatProcessor ip = new FloatProcessor(30, 30);
			for (int x = 0; x < 30; x++) for (int y = 0; y < 30; y++) ip.setf(x, y, (float) m[x][y]);
			ims.addSlice(ip);
		}
		ImagePlus imp = new ImagePlus("im", ims);
		DualObjectif duo = new DualObjectif(imp, imp, 3, 106.0);
		duo.detectParticlesOnSeparatedSources(3, pfSx, pfSy, pfSx, pfSy, null);
		for (StackParticle sp : new StackParticle[] { duo.stackParticle1, duo.stackParticle2 }) {
			assertEquals(2, sp.fp.size());
			for (FrameParticles fp : sp.fp) {
				Particle p = fp.particles.get(0);
				assertEquals(15.5, p.X, 0.01);
				assertEquals(15.2, p.Y, 0.01);
				assertEquals(0.2, p.Z, 0.01);
			}
		}
	}

	// ---- commands reading fixed paths: run only where those folders don't exist, then removed ----

	static File fixedRoot(String path) {
		File f = new File(path);
		assumeTrue("the fixed folder " + path + " is not there already", !f.exists());
		assumeTrue(f.mkdirs());
		return f;
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File g : in) delete(g);
		f.delete();
	}

	static void spot(String path, double sx, double sy) {
		FloatProcessor ip = new FloatProcessor(32, 32);
		for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++)
			ip.setf(x, y, (float) (300 + 100000 / (2 * Math.PI * sx * sy) * Math.exp(-(x - 15.3) * (x - 15.3) / (2 * sx * sx) - (y - 16.2) * (y - 16.2) / (2 * sy * sy))));
		IJ.saveAsTiff(new ImagePlus("spot", ip), path);
	}

	/** "astig 1" and "astig 2" fit the spot of the images at /media/HDD_2To/Data_Test_Astig. */
	@Test
	public void astigFitsTheSpotAtItsFixedPath() throws Exception {
		File root = fixedRoot("/media/HDD_2To");
		try {
			String d = "/media/HDD_2To/Data_Test_Astig/";
			new File(d).mkdirs();
			spot(d + "1blur.tif", 1.6, 2.2);
			spot(d + "2blur.tif", 2.2, 1.6);
			spot(d + "B-1.tif", 1.8, 2.0);
			spot(d + "2noise.tif", 2.0, 1.8);
			for (String label : new String[] { "astig 1", "astig 2" }) {
				String log = run(label);
				String last = log.substring(log.lastIndexOf("thetaX"));
				assertEquals(label, 15.3, number(last, "thetaX (\\S+)"), 0.05);
				assertEquals(label, 16.2, number(last, "thetaY (\\S+)"), 0.05);
			}
		} finally {
			delete(root);
		}
	}

	/** "extractDataSubPart" and "extractDataDriftSubPart" write columns of the tables at /media/HDD_2To/data_19_long. */
	@Test
	public void extractionsWriteTheirColumns() throws Exception {
		File root = fixedRoot("/media/HDD_2To");
		try {
			File d = new File("/media/HDD_2To/data_19_long");
			d.mkdirs();
			PrintWriter w = new PrintWriter(new File(d, "resultTH.csv"));
			w.println("id,x,y");
			w.println("0,12.5,7");
			w.close();
			w = new PrintWriter(new File(d, "ResultsQPnewDrift.xls"));
			w.println("0\t0\t0\t0\t1000\t2000\t0\t0\t0\t0\t0\t0\t0\t0\t0\t2\t-1");
			w.close();
			run("extractDataSubPart");
			run("extractDataDriftSubPart");
			assertEquals("x\ty\n12.5\t7\n", new String(Files.readAllBytes(new File(d, "fwhmTHres").toPath())));
			assertEquals("788.0\t2106.0\n", new String(Files.readAllBytes(new File(d, "fwhmQPnewDriftres").toPath())));
		} finally {
			delete(root);
		}
	}

	static void sequence(String dir, int n, String first, int value) {
		new File(dir).mkdirs();
		for (int j = 0; j < n; j++) {
			ShortProcessor ip = new ShortProcessor(4, 4);
			ip.set(value + 2 * j);
			IJ.saveAsTiff(new ImagePlus("s", ip), dir + "/" + (j == 0 ? first : String.format("img_%09d_Default0_000.tif", 100 + j)));
		}
	}

	/** "myMacro" concatenates the 20 position sequences at its fixed path. */
	@Test
	public void myMacroConcatenatesThePositions() throws Exception {
		File root = fixedRoot("/media/user");
		try {
			for (int t = 0; t < 20; t++)
				sequence("/media/user/Disk3To/data/camData/update-microscope-dualcam-03072017/cam2/stairs/3DbeadsCalibrationDualObjectives_f_1m_500mm_EM_200_500_100ms/Pos" + t, 2,
						"img_000000046_Default0_000.tif", 100 * t);
			run("myMacro");
			ImageStack all = shown("resConcatStack").getStack();
			assertEquals(40, all.getSize());
			assertEquals(1902, all.getProcessor(40).getPixelValue(0, 0), 0);
		} finally {
			delete(root);
		}
	}

	/** "recomputeM" averages the saved A and B particles of every z into the resM files. */
	@Test
	public void recomputeMWritesTheMeanOfAAndB() throws Exception {
		File root = fixedRoot("/media/HDD_2To");
		try {
			String d = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/";
			new File(d).mkdirs();
			String head = "sizeX:30,sizeY:30,sizeZ:2,sizePixel:106.0,withDriftCorrection:false,methodAstigmatism:3\n";
			for (double z = -0.9; z <= 0.9; z += 0.05) {
				// frame 1 of B is empty
				write(d + "resA_" + z, head + "0,0,0,15.0,15.0," + z + ",0,0,4000,100,0,-1,-1,0,0\n1,1,1,15.0,15.0," + z + ",0,0,4000,100,0,-1,-1,0,0\n");
				write(d + "resB_" + z, head + "0,0,0,16.0,14.0," + (z + 0.1) + ",0,0,4000,100,0,-1,-1,0,0\n");
			}
			run("recomputeM");
			String m = new String(Files.readAllBytes(new File(d + "resM_-0.9").toPath()));
			assertTrue(m, m.contains("\n0,0,0,15.5,14.5,-0.85"));
			assertEquals(2, m.split("\n").length);
		} finally {
			delete(root);
		}
	}

	/**
	 * "pairedTableRegistration" (parameters dialog closed: its defaults): camera 2 sees x + 3 + 0.01 y, y - 2 and
	 * 50 - z nm; its table mapped onto camera 1 gives camera 1's positions, Z included.
	 */
	@Test
	public void pairedTablesMapCameraTwoOntoCameraOne() throws Exception {
		File dir = Files.createTempDirectory("paired").toFile();
		StringBuilder a = new StringBuilder(), b = new StringBuilder();
		for (int f = 1; f <= 10; f++)
			for (int k = 0; k < 12; k++) {
				double x = 30 + 38 * k + 3 * Math.sin(f + k), y = 20 + 45 * f + 3 * Math.cos(f * k), z = 400 * Math.sin(7 * f + k);
				a.append(f + "\t" + x + "\t" + y + "\t" + z + "\t5000\n");
				b.append(f + "\t" + (x + 3 + 0.01 * y) + "\t" + (y - 2) + "\t" + (50 - z) + "\t5000\n");
			}
		write(dir + "/cam1.txt", a.toString());
		write(dir + "/cam2.txt", b.toString());
		IJ.save(new ImagePlus("i", new FloatProcessor(2, 2)), dir + "/i.tif");
		FileChoosers.use(new File(dir, "i.tif"));
		InterfaceActions job = new InterfaceActions("pairedTableRegistration");
		for (String name : new String[] { "cam1.txt", "cam2.txt", "param", "res1", "res2" }) FileChoosers.choose(new File(dir, name));
		for (int i = 0; i < 200 && job.isAlive(); i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof java.awt.Dialog && "Parameters".equals(((java.awt.Dialog) w).getTitle())) w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
			Thread.sleep(100);
		}
		job.join();
		String[] in = a.toString().split("\n"), out = new String(Files.readAllBytes(new File(dir, "paramTableLocalization").toPath())).split("\n");
		assertEquals(120, out.length);
		for (int i = 0; i < 120; i++)
			for (int c = 1; c < 4; c++) assertEquals(Double.parseDouble(in[i].split("\t")[c]), Double.parseDouble(out[i].split("\t")[c]), 1e-2);
		delete(dir);
	}

	/** "open" on a folder of one image and four files that are not images: it loads the image and ends. */
	@Test
	public void openEndsOnAFolderOfMostlyNonImages() throws Exception {
		File dir = Files.createTempDirectory("open").toFile();
		FloatProcessor fp = new FloatProcessor(2, 2);
		fp.setf(1, 1, 7);
		IJ.save(new ImagePlus("i", fp), dir + "/i.tif");
		for (String name : new String[] { "a.txt", "b.txt", "c.txt", "d.txt" }) write(dir + "/" + name, "not an image");
		FileChoosers.use(new File(dir, "i.tif"));
		InterfaceActions job = new InterfaceActions("open");
		FileChoosers.choose(new File(dir, "i.tif"));
		job.join(20000);
		assertFalse("still loading", job.isAlive());
		assertEquals(7, shown("image").getStack().getProcessor(1).getf(1, 1), 0);
		delete(dir);
	}

	static void write(String path, String text) throws Exception {
		PrintWriter w = new PrintWriter(path);
		w.print(text);
		w.close();
	}
}
