package classes.drift;

import ij.ImageStack;

import java.awt.geom.Point2D;

/**
 * Drift (in pixels) measured at the mean frame of each group of frames, linearly interpolated in
 * between. It is defined from the first to the last frame of the localizations and is 0 at the
 * first frame.
 */
public class MyNewCrossCorrelationDriftResults {

    double[] frames;
    double[] driftX;
    double[] driftY;
    double minFrame, maxFrame;
    /** cross-correlation image of each group with the first, when the estimator was asked to keep them; null otherwise */
    ImageStack correlationImages;

    MyNewCrossCorrelationDriftResults(double[] frames, double[] driftX, double[] driftY, double minFrame, double maxFrame, ImageStack correlationImages) {
        this.frames = frames;
        this.driftX = driftX;
        this.driftY = driftY;
        this.minFrame = minFrame;
        this.maxFrame = maxFrame;
        this.correlationImages = correlationImages;
    }

    /**
     * Throws IllegalArgumentException for a frame outside [first frame, last frame].
     */
    public Point2D.Double getInterpolatedDrift(double frame) {
        if (frame < minFrame || frame > maxFrame) {
            throw new IllegalArgumentException("frame " + frame + " outside the drift range [" + minFrame + ", " + maxFrame + "]");
        }
        int k = 0;
        while (k < frames.length - 2 && frame > frames[k + 1]) {
            k++;
        }
        if (frames.length == 1) {
            return new Point2D.Double(driftX[0], driftY[0]);
        }
        // beyond the first and last nodes, the nearest segment is extended
        double t = (frame - frames[k]) / (frames[k + 1] - frames[k]);
        return new Point2D.Double(driftX[k] + t * (driftX[k + 1] - driftX[k]), driftY[k] + t * (driftY[k + 1] - driftY[k]));
    }
}
