package classes;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * Resamples an image stack: in x and y (resize) or in its slice count (zScale).
 * ImageJ's own ij.plugin.Resizer does the work, bilinear in both cases.
 */
public class Resizer {

	// # Chaque coupe est reechantillonnee en (w, h); le nombre de coupes reste le meme.
	public ImagePlus resize(ImagePlus imp, int w, int h) {
		ImagePlus out = imp.resize(w, h, "bilinear");
		out.setTitle(imp.getTitle());
		return out;
	}

	// # Le nombre de coupes devient depth.
	public ImagePlus zScale(ImagePlus imp, int depth) {
		return new ij.plugin.Resizer().zScale(imp, depth, ImageProcessor.BILINEAR);
	}
}
