package classes;

import ij.IJ;

/**
 * Progress indicator of the long loops; ImageJ's progress bar shows it.
 */
public class Bar {

	// # fraction dans [0,1]; 1 termine la barre.
	public void setValue(float fraction) {
		IJ.showProgress(fraction);
	}
}
