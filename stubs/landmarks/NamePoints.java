// Stand-in for landmarks.NamePoints (the "Name Points" landmarks plug-in), which no
// package registry serves. Written from classes/Recalage.java, its caller: useTemplate and
// setDefaultTemplate, plus the "Marking up" window that Name_Points.run opens.
package landmarks;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * The "Marking up" window: a list of named landmarks of one image. "Mark" gives the selected name
 * the position of the image's point selection, "Save" writes the points beside the image (its
 * file name with ".points" for the extension), "Rigid registration" resamples the image onto the
 * template image through the rigid transform that best maps the template's landmarks onto this
 * image's ones of the same names. Closing the window prints "FINISHED! (in stopFineTuneThreads)"
 * on System.out, the line classes.WaitSortieStandard waits for.
 */
public class NamePoints {
	/** line printed on System.out when the window closes */
	static final String FINISHED = "FINISHED! (in stopFineTuneThreads)";
	/** template used by the windows opened after setDefaultTemplate */
	static String defaultTemplate;

	ImagePlus imp;
	NamedPointSet points = new NamedPointSet();
	String pointsFile;
	String template;
	Frame frame;
	List list;

	/** The ".points" file that goes with an image file. */
	static String pointsFileOf(String imagePath) {
		int dot = imagePath.lastIndexOf('.');
		return (dot > imagePath.lastIndexOf(File.separatorChar) ? imagePath.substring(0, dot) : imagePath) + ".points";
	}

	/** Takes the names of the template's points this image lacks; they start unplaced. */
	public void useTemplate(String templatePath) {
		template = templatePath;
		try {
			NamedPointSet t = NamedPointSet.fromFile(pointsFileOf(templatePath));
			for (int i = 0; i < t.size(); i++)
				if (points.get(t.get(i).getName()) == null) points.add(new NamedPointWorld(t.get(i).getName()));
		} catch (Exception e) {
			IJ.log("WARNING : no points file for the template " + templatePath);
		}
		refresh();
	}

	public void setDefaultTemplate(String templatePath) {
		defaultTemplate = templatePath;
	}

	/** Opens the window on imp, with the points saved beside it, else the default template's names. */
	void open(ImagePlus imp) {
		this.imp = imp;
		FileInfo fi = imp.getOriginalFileInfo();
		String path = fi != null && fi.fileName != null && fi.directory != null ? fi.directory + fi.fileName
				: OpenDialog.getDefaultDirectory() + imp.getTitle();
		pointsFile = pointsFileOf(path);
		try {
			points = NamedPointSet.fromFile(pointsFile);
		} catch (Exception e) {
			if (defaultTemplate != null) useTemplate(defaultTemplate);
		}
		frame = new Frame("Marking up " + new File(path).getName());
		list = new List(8);
		Panel buttons = new Panel(new FlowLayout());
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String c = e.getActionCommand();
				if (c.equals("Mark")) mark();
				else if (c.equals("Save")) save();
				else if (c.equals("Rigid registration")) rigidRegistration();
			}
		};
		for (String label : new String[] { "Mark", "Save", "Rigid registration" }) {
			Button b = new Button(label);
			b.addActionListener(listener);
			buttons.add(b);
		}
		frame.add(list, "Center");
		frame.add(buttons, "South");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				frame.dispose();
				System.out.println(FINISHED);
			}
		});
		refresh();
		frame.pack();
		frame.setVisible(true);
	}

	void refresh() {
		if (list == null) return;
		int selected = list.getSelectedIndex();
		list.removeAll();
		for (int i = 0; i < points.size(); i++) {
			NamedPointWorld p = points.get(i);
			list.add(p.getName() + (p.set ? " : " + IJ.d2s(p.x, 1) + ", " + IJ.d2s(p.y, 1) + ", " + IJ.d2s(p.z, 1) : " : not set"));
		}
		if (selected >= 0 && selected < points.size()) list.select(selected);
	}

	/** Gives the selected name the position of the point selection on the image. */
	void mark() {
		int i = list.getSelectedIndex();
		Roi roi = imp.getRoi();
		if (i < 0 || roi == null || roi.getType() != Roi.POINT) {
			IJ.log("Select a name in the list and make a point selection on " + imp.getTitle());
			return;
		}
		points.get(i).set(roi.getFloatPolygon().xpoints[0], roi.getFloatPolygon().ypoints[0], imp.getCurrentSlice() - 1);
		refresh();
	}

	void save() {
		points.savePointsFile(pointsFile);
		IJ.log("points saved : " + pointsFile);
	}

	/**
	 * Resamples this image onto the template image's grid: a template voxel t takes this image's
	 * (trilinear) value at R (t - ct) + ci, where R is the rotation (Kabsch, by SVD) and ct, ci
	 * the centroids of the landmarks placed in both. The result is shown as a new image.
	 */
	void rigidRegistration() {
		if (template == null) {
			IJ.log("ERROR : no template image to register to");
			return;
		}
		NamedPointSet t;
		try {
			t = NamedPointSet.fromFile(pointsFileOf(template));
		} catch (Exception e) {
			IJ.log("ERROR : no points file for the template " + template);
			return;
		}
		java.util.ArrayList<double[]> from = new java.util.ArrayList<double[]>(), to = new java.util.ArrayList<double[]>();
		for (int i = 0; i < t.size(); i++) {
			NamedPointWorld p = points.get(t.get(i).getName());
			if (t.get(i).set && p != null && p.set) {
				from.add(new double[] { t.get(i).x, t.get(i).y, t.get(i).z });
				to.add(new double[] { p.x, p.y, p.z });
			}
		}
		if (from.size() < 3) {
			IJ.log("ERROR : rigid registration needs at least 3 points placed in both images");
			return;
		}
		double[] cf = new double[3], ci = new double[3];
		for (int k = 0; k < from.size(); k++)
			for (int a = 0; a < 3; a++) {
				cf[a] += from.get(k)[a] / from.size();
				ci[a] += to.get(k)[a] / from.size();
			}
		RealMatrix h = new Array2DRowRealMatrix(3, 3);
		for (int k = 0; k < from.size(); k++)
			for (int a = 0; a < 3; a++)
				for (int b = 0; b < 3; b++)
					h.addToEntry(a, b, (from.get(k)[a] - cf[a]) * (to.get(k)[b] - ci[b]));
		SingularValueDecomposition svd = new SingularValueDecomposition(h);
		RealMatrix r = svd.getV().multiply(svd.getUT());
		if (new LUDecomposition(r).getDeterminant() < 0) {
			RealMatrix v = svd.getV().copy();
			v.setColumn(2, v.getColumnVector(2).mapMultiply(-1).toArray());
			r = v.multiply(svd.getUT());
		}
		ImagePlus target = IJ.openImage(template);
		if (target == null) {
			IJ.log("ERROR : cannot open the template image " + template);
			return;
		}
		ImageStack src = imp.getStack();
		ImageStack out = new ImageStack(target.getWidth(), target.getHeight());
		for (int z = 0; z < target.getStackSize(); z++) {
			FloatProcessor fp = new FloatProcessor(target.getWidth(), target.getHeight());
			for (int y = 0; y < target.getHeight(); y++)
				for (int x = 0; x < target.getWidth(); x++) {
					double[] d = { x - cf[0], y - cf[1], z - cf[2] };
					double[] s = new double[3];
					for (int a = 0; a < 3; a++) s[a] = ci[a] + r.getEntry(a, 0) * d[0] + r.getEntry(a, 1) * d[1] + r.getEntry(a, 2) * d[2];
					fp.setf(x, y, (float) sample(src, s[0], s[1], s[2]));
				}
			out.addSlice(src.getSliceLabel(1), fp);
		}
		ImagePlus result = new ImagePlus("Registered " + imp.getTitle(), out);
		result.show();
		IJ.log("rigid registration of " + imp.getTitle() + " onto " + target.getTitle() + " on " + from.size() + " points");
	}

	/** trilinear value of the stack at (x, y, z), 0 outside */
	private static double sample(ImageStack s, double x, double y, double z) {
		if (x < 0 || y < 0 || z < 0 || x > s.getWidth() - 1 || y > s.getHeight() - 1 || z > s.getSize() - 1) return 0;
		int z0 = (int) z, z1 = Math.min(z0 + 1, s.getSize() - 1);
		double f = z - z0;
		ImageProcessor a = s.getProcessor(z0 + 1), b = s.getProcessor(z1 + 1);
		return (1 - f) * a.getInterpolatedValue(x, y) + f * b.getInterpolatedValue(x, y);
	}
}
