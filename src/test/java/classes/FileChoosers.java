package classes;

import ij.IJ;
import ij.Prefs;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/** Answers the JFileChooser dialogs ImageJ opens (with Prefs.useJFileChooser), as a user would, and finds the components of test windows. */
public class FileChoosers {
	/**
	 * Makes ImageJ ask through JFileChooser. ImageJ reads its preferences (which reset that choice)
	 * when it first opens a file, so an image file is opened first.
	 */
	public static void use(File anImage) {
		IJ.openImage(anImage.getPath());
		Prefs.useJFileChooser = true;
	}

	/** Waits for a visible file chooser, selects f in it and approves. */
	public static void choose(final File f) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				final JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class, null) : null;
				if (fc != null) {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							fc.setSelectedFile(f);
							fc.approveSelection();
						}
					});
					while (w.isShowing() && System.currentTimeMillis() < end) Thread.sleep(50);
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file chooser opened for " + f);
	}

	/** The first component of that type (a Button of that label, when one is given) inside c. */
	static <T> T find(Container c, Class<T> type, String label) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (label == null || ((Button) child).getLabel().equals(label))) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, label);
				if (t != null) return t;
			}
		}
		return null;
	}
}
