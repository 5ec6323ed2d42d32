/*
 * Merges detections of the same particle across consecutive frames. The constructor sizes a
 * per-frame grid of cells and shares it, through `matrixParticle`, with `createMatrixParticle`,
 * which stores each particle's index in its rounded cell. `fuseConsecutiveParticles` then walks
 * frames in order: for each live particle it looks up neighbouring cells in later frames, absorbs
 * the particle found within the distance threshold, and rewrites its own position and widths to
 * running medians. `run` calls these two steps in that order, since the fusion reads the grid.
 */
package classes.Temporal;

import classes.Particle;
import classes.StackParticle;

import ij.IJ;

import java.util.ArrayList;

public class ConsecutiveParticuleDetection {

    /**
     * The fusion threshold divided by `sizePix`, compared against `planarDistance`; it is separate
     * from the fixed 200-unit cell size of the grid.
     */
    double trueThresholdDistance;
    double magnification;
    int[][][] matrixParticle;
    /**
     * Grid dimensions in cells per axis; they stay 0 until the constructor sets them.
     */
    int tX = 0, tY = 0;
    double sizePix;
    boolean withDriftCorrection;
    /**
     * Static, so each constructor call replaces the stack seen by every instance.
     */
    static StackParticle sp;
    /**
     * Start at 0 and only decrease, so they are never positive; subtracting them in the position
     * methods keeps drift-corrected cell indices from going negative.
     */
    double minDriftX = 0, minDriftY = 0;

    public ConsecutiveParticuleDetection(StackParticle sp, double thresholdDistance, int roiWidth, int roiHeight, int frameNumber, boolean withDriftCorrection, double sizePix) {
        this.sp = sp;
        trueThresholdDistance = thresholdDistance / sizePix;
        // the lookup grid always uses cells of 200 (in sizePix units), whatever the fusion threshold
        thresholdDistance = (double) 200 / sizePix;
        // Cells per unit. For example, sizePix 100 gives 200/100 = 2 units per cell and a
        // magnification of 0.5.
        magnification = (double) 1 / thresholdDistance;
        this.sizePix = sizePix;
        this.withDriftCorrection = withDriftCorrection;
        if (withDriftCorrection) {
            double maxDriftX = 0;
            double maxDriftY = 0;
            // Only the first particle of each non-empty frame supplies that frame's drift values.
            for (int i = 0; i < sp.fp.size(); i++) {
                if (sp.fp.get(i).particles.size() > 0) {
                    Particle p = sp.fp.get(i).particles.get(0);
                    if (p.drift_X < minDriftX) {
                        minDriftX = p.drift_X;
                    }
                    if (p.drift_Y < minDriftY) {
                        minDriftY = p.drift_Y;
                    }

                    if (p.drift_X > maxDriftX) {
                        maxDriftX = p.drift_X;
                    }
                    if (p.drift_Y > maxDriftY) {
                        maxDriftY = p.drift_Y;
                    }
                }



            }
            // Widens the grid by the full drift range. For example, width 512, drift from -3 to 5
            // and magnification 0.5 give ceil(0.5 × 520) + 2 = 262 cells.
            tX = (int) Math.ceil(magnification * (roiWidth + Math.ceil(maxDriftX) - Math.floor(minDriftX))) + 2;
            tY = (int) Math.ceil(magnification * (roiHeight + Math.ceil(maxDriftY) - Math.floor(minDriftY))) + 2;
        } else {
            // The +2 margin covers the +1 offset in the position methods plus one more cell for
            // ceil. For example, width 512 at magnification 0.5 gives 258 cells, and the largest
            // index, ceil(256) + 1 = 257, still fits.
            tX = (int) Math.ceil((double) roiWidth * magnification) + 2;
            tY = (int) Math.ceil((double) roiHeight * magnification) + 2;
        }
        IJ.log("matrix not created " + frameNumber + "  " + tX + "   " + magnification + "   " + roiWidth + "  " + minDriftX);
        matrixParticle = new int[frameNumber][tX][tY];
        IJ.log("matrix init ok");
    }

    public void run() {

        createMatrixParticle();
        IJ.log("matrix created");
        fuseConsecutiveParticles();
    }

    /**
     * Requires `matrixParticle` to have at least `sp.fp.size()` frames. Each frame's cells are
     * reset to -1, meaning empty, before indices are written.
     */
    void createMatrixParticle() {
        for (int i = 0; i < sp.fp.size(); i++) {
            for (int j = 0; j < tX; j++) {
                for (int jj = 0; jj < tY; jj++) {
                    matrixParticle[i][j][jj] = -1;
                }
            }

            for (int ii = 0; ii < sp.fp.get(i).particles.size(); ii++) {
                try {
                    // When two particles round to the same cell, the later index overwrites the
                    // earlier one. A particle whose cell falls outside the grid throws, the
                    // exception is swallowed, and that particle is simply not indexed.
                    matrixParticle[i][getPositionXround(sp.fp.get(i).particles.get(ii))][getPositionYround(sp.fp.get(i).particles.get(ii))] = ii;
                } catch (Exception e) {
                }

            }

        }
    }

    /**
     * Frames are processed from first to last, so a particle absorbed by an earlier track is
     * cleared before its own frame is reached. Particles with id -1 are not used as track starts.
     */
    void fuseConsecutiveParticles() {
        int reject = 0;
        int notreject = 0;
        int nbPart = 0, nbFused = 0;
        l1:
        for (int i = 0; i < sp.fp.size(); i++) {
            nbPart += sp.fp.get(i).particles.size();
            for (int ii = 0; ii < sp.fp.get(i).particles.size(); ii++) {

                Particle p = sp.fp.get(i).particles.get(ii);
                // A particle whose `frameEnd` differs from its `frame` makes the whole pass stop
                // at once, through the labelled break.
                if (p.frame != p.frameEnd) {
                    IJ.log("Oops : are you sure particles have not already been fused ?");
                    break l1;
                }
                if (p.id != -1) {

                    MedianParticle mp = new MedianParticle(p);
                    // follow the particle through the next frames until no close neighbour is found
                    for (int j = i + 1; j < sp.fp.size(); j++) {
                        try {

                            // `prevDist` restarts at its maximum for every frame. The four cells
                            // are tried in a fixed order, and only the first non-empty one is
                            // compared with the threshold.
                            int xposit = -1, yposit = -1;
                            double prevDist = Double.MAX_VALUE;
                            if (matrixParticle[j][getPositionXfloor(p)][getPositionYfloor(p)] != -1) {
                                double dist = p.planarDistance(sp.fp.get(j).particles.get(matrixParticle[j][getPositionXfloor(p)][getPositionYfloor(p)]), withDriftCorrection);
                                if (dist < trueThresholdDistance && dist < prevDist) {
                                    prevDist = dist;
                                    xposit = getPositionXfloor(p);
                                    yposit = getPositionYfloor(p);
                                }
                            } else if (matrixParticle[j][getPositionXfloor(p)][getPositionYceil(p)] != -1) {
                                double dist = p.planarDistance(sp.fp.get(j).particles.get(matrixParticle[j][getPositionXfloor(p)][getPositionYceil(p)]), withDriftCorrection);
                                if (dist < trueThresholdDistance && dist < prevDist) {
                                    prevDist = dist;
                                    xposit = getPositionXfloor(p);
                                    yposit = getPositionYceil(p);
                                }

                            } else if (matrixParticle[j][getPositionXceil(p)][getPositionYfloor(p)] != -1) {
                                double dist = p.planarDistance(sp.fp.get(j).particles.get(matrixParticle[j][getPositionXceil(p)][getPositionYfloor(p)]), withDriftCorrection);
                                if (dist < trueThresholdDistance && dist < prevDist) {
                                    prevDist = dist;
                                    xposit = getPositionXceil(p);
                                    yposit = getPositionYfloor(p);
                                }

                            } else if (matrixParticle[j][getPositionXceil(p)][getPositionYceil(p)] != -1) {
                                double dist = p.planarDistance(sp.fp.get(j).particles.get(matrixParticle[j][getPositionXceil(p)][getPositionYceil(p)]), withDriftCorrection);
                                if (dist < trueThresholdDistance && dist < prevDist) {
                                    prevDist = dist;
                                    xposit = getPositionXceil(p);
                                    yposit = getPositionYceil(p);
                                }
                            }

                            // No candidate within the threshold ends the track, so the frames
                            // after a gap are not searched.
                            if (xposit == -1) {
                                break;
                            }

                            mp.addParticle(sp.fp.get(j).particles.get(matrixParticle[j][xposit][yposit]));
                            nbFused++;
                            // The absorbed particle is cleared in its own frame's list, so it is
                            // not later picked up again as a separate particle.
                            sp.fp.get(j).particles.get(matrixParticle[j][xposit][yposit]).clear();
                        } catch (Exception ex) {
                            // Any exception, such as a cell index outside the grid, is counted
                            // here and the loop moves on to the next frame instead of ending the
                            // track.
                            reject++;
                        }


                        // Moves `p` to the current medians, so the next frame is searched around
                        // the merged position rather than the original one.
                        mp.update(p);
                    }
                    notreject++;
                }

            }
        }
        IJ.log("reject:" + reject + "   not reject:" + notreject + "   " + nbPart);

        IJ.log("" + nbFused + "/" + nbPart + " particle fused");
    }

    /**
     * Cell index before rounding up or down. For example, X = 3.4 at magnification 0.5 gives
     * floor(1.7) + 1 = 2, while the ceil version gives 3. Together they are the two candidate
     * cells along each axis.
     */
    int getPositionXfloor(Particle p) {
        if (withDriftCorrection) {
            return (int) Math.floor((p.X_drift_corrected - minDriftX) * magnification) + 1;
        }
        return (int) Math.floor(p.X * magnification) + 1;
    }

    int getPositionYfloor(Particle p) {
        if (withDriftCorrection) {
            return (int) Math.floor((p.Y_drift_corrected - minDriftY) * magnification) + 1;
        }
        return (int) Math.floor(p.Y * magnification) + 1;
    }

    /**
     * Rounding is used only to store particles in the grid; lookups use floor and ceil. For X =
     * 3.4, round(1.7) + 1 = 3.
     */
    int getPositionXround(Particle p) {
        if (withDriftCorrection) {
            return (int) Math.round((p.X_drift_corrected - minDriftX) * magnification) + 1;
        }
        return (int) Math.round(p.X * magnification) + 1;
    }

    int getPositionYround(Particle p) {
        if (withDriftCorrection) {
            return (int) Math.round((p.Y_drift_corrected - minDriftY) * magnification) + 1;
        }
        return (int) Math.round(p.Y * magnification) + 1;
    }

    int getPositionXceil(Particle p) {
        if (withDriftCorrection) {
            return (int) Math.ceil((p.X_drift_corrected - minDriftX) * magnification) + 1;
        }
        return (int) Math.ceil(p.X * magnification) + 1;
    }

    int getPositionYceil(Particle p) {
        if (withDriftCorrection) {
            return (int) Math.ceil((p.Y_drift_corrected - minDriftY) * magnification) + 1;
        }
        return (int) Math.ceil(p.Y * magnification) + 1;
    }

    /**
     * Keeps every coordinate and width of one track in its own sorted list, so a median is a
     * single index lookup. The constructor's single value per list is already sorted.
     */
    class MedianParticle {

        public ArrayList<Double> X = new ArrayList<Double>();
        public ArrayList<Double> Y = new ArrayList<Double>();
        public ArrayList<Double> Z = new ArrayList<Double>();
        public ArrayList<Double> Sx = new ArrayList<Double>();
        public ArrayList<Double> Sy = new ArrayList<Double>();

        MedianParticle(Particle p) {
            if (withDriftCorrection) {
                X.add(p.X_drift_corrected);
                Y.add(p.Y_drift_corrected);
            } else {
                X.add(p.X);
                Y.add(p.Y);
            }
            Sx.add(p.Sx);
            Sy.add(p.Sy);
        }

        public void addParticle(Particle p) {
            if (withDriftCorrection) {
                addX(p.X_drift_corrected);
                addY(p.Y_drift_corrected);
            } else {
                addX(p.X);
                addY(p.Y);
            }
            addSx(p.Sx);
            addSy(p.Sy);
        }

        public void update(Particle p) {
            if (withDriftCorrection) {
                p.X_drift_corrected = getMedianX();
                p.Y_drift_corrected = getMedianY();
            } else {
                p.X = getMedianX();
                p.Y = getMedianY();
            }
            p.Sx = getMedianSx();
            p.Sy = getMedianSy();
            // Each absorbed particle extends the track by one frame. For example, a start particle
            // plus two absorbed ones gives X.size() = 3, so `frameEnd` = `frame` + 2.
            p.frameEnd = p.frame + X.size() - 1;
        }

        void addX(double x) {
            int index = dichotomicSearch(X, x);

            X.add(index, x);
        }

        void addZ(double z) {
            int index = dichotomicSearch(Z, z);
            Z.add(index, z);
        }

        void addY(double y) {
            int index = dichotomicSearch(Y, y);
            Y.add(index, y);
        }

        void addSx(double sx) {
            int index = dichotomicSearch(Sx, sx);
            Sx.add(index, sx);
        }

        void addSy(double sy) {
            int index = dichotomicSearch(Sy, sy);
            Sy.add(index, sy);
        }

        /**
         * Takes the upper middle element for an even count. For example, [1, 3, 5, 7] gives index
         * 2, which holds 5.
         */
        double getMedianX() {
            return X.get(X.size() / 2);
        }

        double getMedianY() {
            return Y.get(Y.size() / 2);
        }

        double getMedianZ() {
            return Z.get(Z.size() / 2);
        }

        double getMedianSx() {
            return Sx.get(Sx.size() / 2);
        }

        double getMedianSy() {
            return Sy.get(Sy.size() / 2);
        }

        // returns the index at which value must be inserted to keep v sorted
        int dichotomicSearch(ArrayList<Double> v, double value) {
            if (v.size() == 0) {
                return 0;
            }
            if (v.size() >= 1) {
                int idMin = 0;
                int idMax = v.size();
                // The loop runs about log2(n) + 1 times, enough to narrow the range to one slot.
                // For n = 3 it runs up to three times.
                for (int i = 0; i < Math.log(v.size()) / Math.log(2) + 1; i++) {
                    int idnew = (idMax + idMin) / 2;
                    if (idnew == idMin) {
                        if (value < v.get(idMin)) {
                            return idMin;
                        }
                        return idMin + 1;

                    }
                    // Values equal to the probe send the search to the right, so a duplicate goes
                    // after its equals. For example, inserting 3 into [1, 3, 5] gives idnew 1
                    // (move right), then 2 (move left), then idnew equals idMin at 1, and 3 is not
                    // below 3, so the result is 2.
                    if (value >= v.get(idnew)) {
                        idMin = idnew;
                    } else if (value < v.get(idnew)) {
                        idMax = idnew;
                    }
                }
            }
            // Reached only if the loop ends before idnew meets idMin; the -1 it returns would then
            // go to `ArrayList.add`.
            IJ.log("error dichotomie");

            return -1;
        }
    }
}
