package classes;

import classes.cudaProcess.DataPhase;
import classes.cudaProcess.Localization;
import classes.cudaProcess.Predetection;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Single-molecule localization of a movie on the GPU with the retrieved phase of dp: each frame is
 * cut into square tiles of the phase's FFT size, correlated with the PSF dictionary over
 * [minZ, maxZ) (Predetection), the local maxima of the best correlation over z are the candidates,
 * and each candidate is fitted (Localization: x, y, z, photons, background) on a windowSize x
 * windowSize sub-window. A fit is kept when it ends with more than photonThreshold photons inside
 * its window. Positions are in pixels, z in nm.
 */
public class LocalizationPipeline {

	DataPhase dp;
	double minZ, maxZ, stepZ;
	int photonThreshold;
	int nbStream;
	int windowSize;
	int iterMax = 20;
	/** candidates below median + thresholdSigma * robust std of the correlation map are dropped */
	double thresholdSigma = 3;
	public StackParticle sp;

	public LocalizationPipeline(DataPhase dp, double minZ, double maxZ, double stepZ, int photonThreshold, int nbStream, int windowSize) {
		this.dp = dp;
		this.minZ = minZ;
		this.maxZ = maxZ;
		this.stepZ = stepZ;
		this.photonThreshold = photonThreshold;
		this.nbStream = nbStream;
		this.windowSize = windowSize;
	}

	public StackParticle detectParticles(ImagePlus imp) {
		ImageStack ims = imp.getStack();
		int width = imp.getWidth();
		int height = imp.getHeight();
		int tile = dp.param.size;
		if (width < windowSize || height < windowSize || tile < windowSize) {
			IJ.log("image and phase size should be at least the window size " + windowSize);
			return null;
		}
		double xystep = dp.param.xystep;

		Predetection pred = new Predetection(tile, dp, minZ, maxZ, stepZ);
		dp.setSizeoutput(windowSize);
		Localization loc = new Localization(1, dp, iterMax, minZ, maxZ);
		loc.setMinimumPhotonNumber(photonThreshold);

		int[] startX = tileStarts(width, tile, windowSize);
		int[] startY = tileStarts(height, tile, windowSize);
		sp = new StackParticle(width, height, ims.getSize(), xystep * 1000, false);
		ResultsTable rt = new ResultsTable();
		double[] window = new double[windowSize * windowSize];
		double[][] tileImage = new double[tile][tile];
		int id = 0;
		long time = System.currentTimeMillis();
		for (int f = 0; f < ims.getSize(); f++) {
			IJ.showProgress(f, ims.getSize());
			ImageProcessor ip = ims.getProcessor(f + 1);
			double[][] image = new double[width][height];
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					image[x][y] = ip.getPixelValue(x, y);
				}
			}
			double fill = median(image);
			FrameParticles fp = new FrameParticles(f);
			for (int tx = 0; tx < startX.length; tx++) {
				for (int ty = 0; ty < startY.length; ty++) {
					// tile (smaller images are filled with the frame's median)
					for (int i = 0; i < tile; i++) {
						for (int ii = 0; ii < tile; ii++) {
							int x = startX[tx] + i, y = startY[ty] + ii;
							tileImage[i][ii] = (x < width && y < height) ? image[x][y] : fill;
						}
					}
					pred.setImage(tileImage);
					double[][] corr = pred.convolveInFourierDomain();
					// each pixel belongs to the core of exactly one tile
					int coreX0 = (tx == 0) ? 0 : startX[tx] + windowSize / 2;
					int coreX1 = (tx == startX.length - 1) ? width : startX[tx + 1] + windowSize / 2;
					int coreY0 = (ty == 0) ? 0 : startY[ty] + windowSize / 2;
					int coreY1 = (ty == startY.length - 1) ? height : startY[ty + 1] + windowSize / 2;
					ArrayList<int[]> candidates = candidates(corr, tile, windowSize / 4, thresholdSigma);
					for (int[] c : candidates) {
						int cx = startX[tx] + c[0], cy = startY[ty] + c[1];
						if (cx < coreX0 || cx >= coreX1 || cy < coreY0 || cy >= coreY1) {
							continue;
						}
						double z0 = pred.range[c[2]];
						int ox = Math.min(Math.max(cx - windowSize / 2, 0), width - windowSize);
						int oy = Math.min(Math.max(cy - windowSize / 2, 0), height - windowSize);
						double sum = 0;
						for (int i = 0, k = 0; i < windowSize; i++) {
							for (int ii = 0; ii < windowSize; ii++, k++) {
								window[k] = image[ox + i][oy + ii];
								sum += window[k];
							}
						}
						double bg = borderMedian(window, windowSize);
						double a = Math.max(sum - bg * windowSize * windowSize, 1);
						loc.setSubWindow(window);
						// the PSF of position (x, y) is centred on window pixel windowSize/2 - (x, y)/xystep
						loc.init(a, bg, (windowSize / 2 - (cx - ox)) * xystep, (windowSize / 2 - (cy - oy)) * xystep, z0);
						if (!loc.localize()) {
							continue;
						}
						double x = ox + windowSize / 2 - loc.getX() / xystep;
						double y = oy + windowSize / 2 - loc.getY() / xystep;
						double photons = loc.getA()[0][0];
						if (x < ox || y < oy || x >= ox + windowSize || y >= oy + windowSize || photons <= photonThreshold) {
							continue;
						}
						Particle p = new Particle(id++, f, x, y, loc.getZ() * 1000, photons, loc.getB()[0]);
						fp.particles.add(p);
						rt.incrementCounter();
						rt.addValue("frame", f);
						rt.addValue("X (pixel)", x);
						rt.addValue("Y (pixel)", y);
						rt.addValue("Z (nm)", p.Z);
						rt.addValue("photons", photons);
						rt.addValue("background", p.BG);
					}
				}
			}
			sp.fp.add(fp);
		}
		IJ.showProgress(1.0);
		IJ.log("localization GPU: " + id + " particles in " + (System.currentTimeMillis() - time) + " ms");
		loc.free();
		pred.free();
		rt.show("Particles GPU");
		String path = FileVectorLoader.chooseSavingPath("Select the file for saving the particles");
		if (path != null) {
			FileVectorLoader.saveParticlesInFile(path, sp);
		}
		return sp;
	}

	/**
	 * Starts of tiles of size tile covering [0, size), overlapping by windowSize, or by tile - 1 when
	 * the tile is not larger than the window (one start when the image is not larger than a tile).
	 */
	static int[] tileStarts(int size, int tile, int windowSize) {
		if (size <= tile) {
			return new int[] { 0 };
		}
		int stride = Math.max(tile - windowSize, 1);
		int nb = (int) Math.ceil((size - tile) / (double) stride) + 1;
		int[] s = new int[nb];
		for (int i = 0; i < nb; i++) {
			s[i] = Math.min(i * stride, size - tile);
		}
		return s;
	}

	/**
	 * Candidates {x, y, index of z} of a tile from the correlation with each z of the dictionary
	 * (corr[z][x*tile+y]): local maxima, within radius, of the best correlation over z that exceed
	 * the map's median by thresholdSigma robust standard deviations (1.4826 * median absolute
	 * deviation).
	 */
	static ArrayList<int[]> candidates(double[][] corr, int tile, int radius, double thresholdSigma) {
		double[] best = new double[tile * tile];
		int[] bestZ = new int[tile * tile];
		Arrays.fill(best, Double.NEGATIVE_INFINITY);
		for (int z = 0; z < corr.length; z++) {
			for (int k = 0; k < best.length; k++) {
				if (corr[z][k] > best[k]) {
					best[k] = corr[z][k];
					bestZ[k] = z;
				}
			}
		}
		double[] sorted = best.clone();
		Arrays.sort(sorted);
		double med = sorted[sorted.length / 2];
		for (int k = 0; k < sorted.length; k++) {
			sorted[k] = Math.abs(best[k] - med);
		}
		Arrays.sort(sorted);
		double threshold = med + thresholdSigma * 1.4826 * sorted[sorted.length / 2];
		ArrayList<int[]> res = new ArrayList<int[]>();
		for (int x = 0; x < tile; x++) {
			for (int y = 0; y < tile; y++) {
				double v = best[x * tile + y];
				if (!(v > threshold)) {
					continue;
				}
				boolean isMax = true;
				for (int a = Math.max(x - radius, 0); a <= Math.min(x + radius, tile - 1) && isMax; a++) {
					for (int b = Math.max(y - radius, 0); b <= Math.min(y + radius, tile - 1); b++) {
						double u = best[a * tile + b];
						// ties go to the first pixel in scan order
						if (u > v || (u == v && a * tile + b < x * tile + y)) {
							isMax = false;
							break;
						}
					}
				}
				if (isMax) {
					res.add(new int[] { x, y, bestZ[x * tile + y] });
				}
			}
		}
		return res;
	}

	static double median(double[][] image) {
		double[] v = new double[image.length * image[0].length];
		int k = 0;
		for (double[] row : image) {
			for (double d : row) {
				v[k++] = d;
			}
		}
		Arrays.sort(v);
		return v[v.length / 2];
	}

	/**
	 * Median of the outer ring of a size x size window stored row by row.
	 */
	static double borderMedian(double[] window, int size) {
		double[] v = new double[4 * size - 4];
		int k = 0;
		for (int i = 0; i < size; i++) {
			for (int ii = 0; ii < size; ii++) {
				if (i == 0 || ii == 0 || i == size - 1 || ii == size - 1) {
					v[k++] = window[i * size + ii];
				}
			}
		}
		Arrays.sort(v);
		return v[v.length / 2];
	}
}
