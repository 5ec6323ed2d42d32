/*
 * Returns the stack of the image ImageJ currently has selected, through IJ.getImage().
 */
package classes;

import ij.IJ;
import ij.ImageStack;

public class ImageLoader {
	
	public static ImageStack getImage(){
		
		return IJ.getImage().getStack();
	}

}
