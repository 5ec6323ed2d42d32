// Stand-in for landmarks.Name_Points (the "Name Points" landmarks plug-in), which no
// package registry serves. Written from classes/Recalage.java, its caller.
package landmarks;

import ij.IJ;
import ij.plugin.PlugIn;

/** The plug-in: opens the "Marking up" window on the active image and returns. */
public class Name_Points extends NamePoints implements PlugIn {
	public void run(String arg) {
		open(IJ.getImage());
	}
}
