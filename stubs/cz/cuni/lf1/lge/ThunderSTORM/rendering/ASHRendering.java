// Stand-in for cz.cuni.lf1.lge.ThunderSTORM.rendering.ASHRendering (ThunderSTORM), which no
// package registry serves. Written from classes/Rendering.java, its caller: the Builder with
// roi, resolution, shifts and build, and getRenderedImage.
package cz.cuni.lf1.lge.ThunderSTORM.rendering;

import ij.ImagePlus;
import ij.process.FloatProcessor;

/**
 * Averaged shifted histogram: an image of floor((xmax-xmin)/r) x floor((ymax-ymin)/r) pixels of
 * side r; each point in the ROI adds the weight (n-|i|)(n-|j|) to the pixel (u+i, v+j) for
 * |i|,|j| < n, (u, v) being its own pixel and n the number of shifts. n = 1 is a plain
 * histogram. Builder sets no z range, so z, dx and dz are ignored.
 */
public class ASHRendering implements RenderingMethod {
	private final double xmin, ymin, resolution;
	private final int width, height, shifts;

	private ASHRendering(Builder b) {
		xmin = b.xmin;
		ymin = b.ymin;
		resolution = b.resolution;
		shifts = b.shifts;
		width = (int) Math.floor((b.xmax - b.xmin) / b.resolution);
		height = (int) Math.floor((b.ymax - b.ymin) / b.resolution);
	}

	public ImagePlus getRenderedImage(double[] x, double[] y, double[] z, double[] dx, double[] dz) {
		FloatProcessor fp = new FloatProcessor(width, height);
		float[] pixels = (float[]) fp.getPixels();
		for (int p = 0; p < x.length; p++) {
			int u = (int) Math.floor((x[p] - xmin) / resolution);
			int v = (int) Math.floor((y[p] - ymin) / resolution);
			if (u < 0 || u >= width || v < 0 || v >= height) continue;
			for (int i = 1 - shifts; i < shifts; i++) {
				for (int j = 1 - shifts; j < shifts; j++) {
					int uu = u + i, vv = v + j;
					if (uu >= 0 && uu < width && vv >= 0 && vv < height)
						pixels[vv * width + uu] += (shifts - Math.abs(i)) * (shifts - Math.abs(j));
				}
			}
		}
		return new ImagePlus("ASH", fp);
	}

	public static class Builder {
		private double xmin, xmax, ymin, ymax, resolution = 1;
		private int shifts = 1;

		public Builder roi(double xmin, double xmax, double ymin, double ymax) {
			this.xmin = xmin;
			this.xmax = xmax;
			this.ymin = ymin;
			this.ymax = ymax;
			return this;
		}

		/** pixel side, in the units of the coordinates */
		public Builder resolution(double resolution) {
			this.resolution = resolution;
			return this;
		}

		/** number of shifted histograms per axis */
		public Builder shifts(int shifts) {
			this.shifts = shifts;
			return this;
		}

		public ASHRendering build() {
			return new ASHRendering(this);
		}
	}
}
