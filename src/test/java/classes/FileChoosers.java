package classes;

import ij.IJ;
import ij.Prefs;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/** Answers the JFileChooser dialogs ImageJ opens (with Prefs.useJFileChooser), as a user would. */
class FileChoosers {
	/**
	 * Makes ImageJ ask through JFileChooser. ImageJ reads its preferences (which reset that choice)
	 * when it first opens a file, so an image file is opened first.
	 */
	static void use(File anImage) {
		IJ.openImage(anImage.getPath());
		Prefs.useJFileChooser = true;
	}

	/** Waits for a visible file chooser, selects f in it and approves. */
	static void choose(final File f) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				final JFileChooser fc = w.isShowing() ? find(w) : null;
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

	private static JFileChooser find(Component c) {
		if (c instanceof JFileChooser) return (JFileChooser) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JFileChooser fc = find(child);
				if (fc != null) return fc;
			}
		return null;
	}
}
