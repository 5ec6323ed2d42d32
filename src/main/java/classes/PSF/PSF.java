package classes.PSF;

/**
 * Base class holding a square taille×taille image, a photon count and a background level.
 */
public class PSF {
	double pixSize;
	// will have to deal better with image dimensions in functions, should be (x, y, z).
	double[][] image;
	int taille;
	int photons, background;
	
	public PSF(int windowsSizeX, int windowsSizeY, double pixSize, int photons, int background) {
		this.pixSize=pixSize;
		taille=Math.max(windowsSizeX, windowsSizeY);// so if one dimension is smaller than the other, will do a psf with the bigger one, could do better with 3d arrays...
		image=new double[taille][taille];
		this.photons=photons;
		this.background=background;
	}
	// naming convention : all the image computing functions will be named "buildXD" with X the dimension of the output image, units in input are microns, and pixels.

	public double[][] getImage() {
		// Deep copy, so a returned image stays unchanged when the build methods overwrite image.
		double[][] I=new double[image.length][image[0].length];
		for(int i=0; i<image.length; i++) {
			for(int ii=0; ii<image[i].length; ii++) {
				I[i][ii]=image[i][ii];
			}
		}
		return I;
	}

	public void addPoissonNoise() {
	}
	
	
}
