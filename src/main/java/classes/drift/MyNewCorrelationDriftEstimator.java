package classes.drift;

import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FHT;
import ij.process.FloatProcessor;

/**
 * Drift from the localizations themselves: the frames are split into groups, each group is
 * rendered as a histogram image, and the shift of each image against the first one is the peak
 * of their cross-correlation.
 */
public class MyNewCorrelationDriftEstimator {

    /**
     * x, y in pixels, one frame per localization; the arrays are only read. steps groups of
     * equal frame spans are rendered with magnification rendered pixels per pixel over the
     * roiWidth x roiHeight field. The drift of each group is measured at the mean frame of its
     * localizations, relative to the first group, then set to 0 at the first frame.
     */
    public static MyNewCrossCorrelationDriftResults estimateDriftFromCoords(double[] x, double[] y, double[] frame, int steps, double magnification, int roiWidth, int roiHeight, boolean keepCorrelationImages) {
        double minFrame = Double.MAX_VALUE;
        double maxFrame = -Double.MAX_VALUE;
        for (int i = 0; i < frame.length; i++) {
            minFrame = Math.min(minFrame, frame[i]);
            maxFrame = Math.max(maxFrame, frame[i]);
        }
        int width = (int) Math.ceil(roiWidth * magnification);
        int height = (int) Math.ceil(roiHeight * magnification);
        // FHT needs a square power-of-2 image
        int size = 2;
        while (size < Math.max(width, height)) {
            size *= 2;
        }
        // With 100 frames and 5 steps, frames 0-19 go to group 0, 20-39 to group 1...
        double span = (maxFrame - minFrame + 1) / steps;
        int[] group = new int[frame.length];
        double[] sumFrame = new double[steps];
        int[] count = new int[steps];
        for (int i = 0; i < frame.length; i++) {
            group[i] = Math.min(steps - 1, (int) ((frame[i] - minFrame) / span));
            sumFrame[group[i]] += frame[i];
            count[group[i]]++;
        }
        int nbGroup = 0;
        for (int k = 0; k < steps; k++) {
            if (count[k] > 0) {
                nbGroup++;
            }
        }
        double[] frames = new double[nbGroup];
        double[] driftX = new double[nbGroup];
        double[] driftY = new double[nbGroup];
        ImageStack correlationImages = keepCorrelationImages ? new ImageStack(size, size) : null;
        FHT first = null;
        int n = 0;
        for (int k = 0; k < steps; k++) {
            if (count[k] == 0) {
                continue;
            }
            FHT image = new FHT(render(x, y, group, k, magnification, width, height, size));
            image.transform();
            frames[n] = sumFrame[k] / count[k];
            if (first == null) {
                first = image;
            } else {
                FHT correlation = image.conjugateMultiply(first);
                correlation.inverseTransform();
                correlation.swapQuadrants();
                new GaussianBlur().blurGaussian(correlation, 1, 1, 0.01);
                double[] peak = subPixelPeak(correlation);
                driftX[n] = (peak[0] - size / 2) / magnification;
                driftY[n] = (peak[1] - size / 2) / magnification;
                if (keepCorrelationImages) {
                    correlationImages.addSlice("frame " + frames[n], correlation);
                }
            }
            n++;
        }
        MyNewCrossCorrelationDriftResults results = new MyNewCrossCorrelationDriftResults(frames, driftX, driftY, minFrame, maxFrame, correlationImages);
        java.awt.geom.Point2D.Double origin = results.getInterpolatedDrift(minFrame);
        for (int k = 0; k < nbGroup; k++) {
            driftX[k] -= origin.x;
            driftY[k] -= origin.y;
        }
        return results;
    }

    /** histogram of the localizations of group k; those outside the field are left out */
    static FloatProcessor render(double[] x, double[] y, int[] group, int k, double magnification, int width, int height, int size) {
        FloatProcessor fp = new FloatProcessor(size, size);
        float[] pixels = (float[]) fp.getPixels();
        for (int i = 0; i < x.length; i++) {
            if (group[i] == k) {
                int px = (int) Math.floor(x[i] * magnification);
                int py = (int) Math.floor(y[i] * magnification);
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    pixels[py * size + px]++;
                }
            }
        }
        return fp;
    }

    /**
     * Position of the maximum, refined on each axis by the vertex of the parabola through the log
     * of the three values around it (exact for a Gaussian peak); plain values where one is not
     * positive.
     */
    static double[] subPixelPeak(FloatProcessor fp) {
        int w = fp.getWidth();
        int h = fp.getHeight();
        int mx = 0, my = 0;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (fp.getf(i, j) > fp.getf(mx, my)) {
                    mx = i;
                    my = j;
                }
            }
        }
        double[] peak = new double[]{mx, my};
        if (mx > 0 && mx < w - 1) {
            peak[0] += vertex(fp.getf(mx - 1, my), fp.getf(mx, my), fp.getf(mx + 1, my));
        }
        if (my > 0 && my < h - 1) {
            peak[1] += vertex(fp.getf(mx, my - 1), fp.getf(mx, my), fp.getf(mx, my + 1));
        }
        return peak;
    }

    static double vertex(double a, double b, double c) {
        if (a > 0 && b > 0 && c > 0) {
            a = Math.log(a);
            b = Math.log(b);
            c = Math.log(c);
        }
        double d = a - 2 * b + c;
        return d == 0 ? 0 : 0.5 * (a - c) / d;
    }
}
