package classes;

import ij.IJ;
import ij.plugin.PlugIn;

/** ImageJ start of FitGaussAstig on the active image. */
public class FitGaussAstigStart implements PlugIn {
	public void run(String arg) {
		new FitGaussAstig(IJ.getImage());
	}
}
