package classes;

/**
 * Image processing tools of the segmentation windows. Each hands on to its twin:
 * the Gaussian filter and the wavelet a trous of Deconvolution, the histogram of Utils.
 */
public class Traitement {

	// # Filtre gaussien isotrope d'ecart type sigma (taille physique des voxels), coupe ou sa valeur 1D passe sous seuil.
	public double[][][] makeGaussianFilter(double sigma, double[] voxelSize, double seuil) {
		int[] noClip = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
		return new Deconvolution().makeGaussianFilter(sigma, voxelSize, seuil, noClip);
	}

	// # Wavelet a trou sur scale niveaux, seuil determine automatiquement.
	public double[][][] waveletATrous(double[][][] m, double[][][] filtre, int scale) {
		return new Deconvolution().waveletATrous(m, filtre, scale, -1);
	}

	// # Histogramme des valeurs positives en bin classes, normalise par la classe la plus remplie.
	public double[] imhist(double[][][] img, int bin) {
		return Utils.getHist(img, bin);
	}
}
