package classes;

import ij.plugin.PlugIn;

/**
 * ImageJ start of one Recalage workflow: the plugins.config argument is the mode (1 CT to Fluo3D,
 * 2 CT to PET, 3 MRI to Fluo3D, 4 Fluo3D with thickness over many images).
 */
public class RecalageStart implements PlugIn {
	public void run(String arg) {
		new Recalage(Integer.parseInt(arg.trim()));
	}
}
