/*
 * Fits a model image to a region of interest by minimizing a Poisson negative log-likelihood over
 * five parameters: the shifts thetaX and thetaY, thetaZ, the amplitude thetaA and the background
 * thetaB. computeF builds the model from param.dataGenerator on the phase array, scales it by A
 * and adds B. Each minimizeX/Y/Z/A/B method runs a backtracking line search along the Newton step
 * from its matching partial method, and minimization cycles through them until the X/Y/Z move is
 * below epsilon. The fields f and likelihood are shared state: computeLikelihood refreshes both,
 * and every partial method also overwrites them as a side effect.
 */
package classes;

import classes.Fourier.FourierTransform;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class ModelPhaseFittingGeneric {

    double thetaX = 0;
    double thetaY = 0;
    double thetaZ = 0;
    /**
     * Starting amplitude and background; init, setPhotons, setBackground or
     * initPhotonAndBackgroundNumber replace them before fitting.
     */
    double thetaA = 20000;
    double thetaB = 13.5;
    double likelihood = 0;
    /**
     * Current model image, w by h at construction and replaced by whatever dataGenerator returns
     * on each computeF.
     */
    double[][] f;
    double[][] I;
    /**
     * ROI size rounded down to even; all sums run only over w by h, so an odd-sized ROI loses its
     * last row or column from the fit.
     */
    int w, h;
    double[][] phase;
    /**
     * Stop threshold, used on the X/Y/Z move in minimization and on the likelihood change in
     * minimizationZ.
     */
    double epsilon = 0.0001;
    /**
     * Offset that centers the even-sized ROI inside the larger phase array, passed on to
     * dataGenerator.
     */
    int decalX, decalY;
    ModelPhaseParametersGeneric param;
    double[][] logI;

    public ModelPhaseFittingGeneric(double[][] I, double[][] phase, ModelPhaseParametersGeneric mppg) {

        logI = new double[I.length][I[0].length];

        // log(I!) per pixel, truncated after one term for very bright pixels
        for (int p = 0; p < I.length; p++) {
            for (int q = 0; q < I[0].length; q++) {
                logI[p][q] = 0;

                // Sums log(u) for u = 2, 3, … while u < I; for I = 5 this gives log 2 + log 3 +
                // log 4, and pixels with I = 1 or below keep 0.
                for (double u = 2; u < I[p][q]; u++) {
                    logI[p][q] += Math.log(u);
                    // Above 5000 counts the loop stops after the first term, so such pixels hold
                    // only log 2.
                    if (I[p][q] > 500 * 10.) {
                        break;
                    }
                }
            }
        }

        // Only logs a warning; construction continues with the smaller phase array.
        if (phase.length < I.length || phase[0].length < I[0].length) {
            IJ.log("WARNING : phase should have a higher size than the ROI");
        }
        // Odd sizes drop one: a 21-pixel side gives w = 20.
        if (I.length % 2 == 1) {
            this.w = I.length - 1;
        } else {
            this.w = I.length;
        }
        if (I[0].length % 2 == 1) {
            this.h = I[0].length - 1;
        } else {
            this.h = I[0].length;
        }

        // Example: a 64-wide phase and w = 20 give decalX = 22.
        this.decalX = (phase.length - w) / 2;
        this.decalY = (phase[0].length - h) / 2;

        this.phase = phase;
        this.I = I;
        f = new double[w][h];
        double maxuv = 0;
        new FourierTransform(16);
        param = mppg;

    }

    public void modifyimage(double[][] I) {
        this.I = I;
    }

    public void init(double a, double b, double x, double y, double z) {
        this.thetaA = a;
        this.thetaB = b;
        this.thetaX = x;
        this.thetaY = y;
        this.thetaZ = z;

    }

    public void setBackground(double v) {
        this.thetaB = v;
    }

    public void setPhotons(double v) {
        this.thetaA = v;

    }

    /**
     * Needs at least two rows and two columns, since the border loops step by length minus one and
     * a step of zero would never advance.
     */
    public void initPhotonAndBackgroundNumber() {

        // background estimated from the border pixels of the ROI
        double meanback = 0, count = 0;
        // Stepping by I.length - 1 visits only the first and last rows; the next loop adds the
        // first and last columns, so the four corners count twice.
        for (int p = 0; p < I.length; p += I.length - 1) {
            for (int q = 0; q < I[0].length; q++) {
                meanback += I[p][q];
                count++;
            }
        }
        for (int p = 0; p < I.length; p++) {
            for (int q = 0; q < I[0].length; q += I[0].length - 1) {
                meanback += I[p][q];
                count++;
            }
        }

        meanback /= count;
        double std = 0;
        for (int p = 0; p < I.length; p += I.length - 1) {
            for (int q = 0; q < I[0].length; q++) {
                std += (I[p][q] - meanback) * (I[p][q] - meanback);
            }
        }
        for (int p = 0; p < I.length; p++) {
            for (int q = 0; q < I[0].length; q += I[0].length - 1) {
                std += (I[p][q] - meanback) * (I[p][q] - meanback);
            }
        }
        std /= count;

        std = Math.sqrt(std);

        thetaB = meanback;

        // Sums every pixel's excess over mean plus one standard deviation; e.g. 100 pixels
        // totalling 2000 with mean 10 and std 2 give 2000 - 1200 = 800.
        double photonCount = 0;
        for (int p = 0; p < I.length; p++) {
            for (int q = 0; q < I[0].length; q++) {
                photonCount += I[p][q] - (meanback + std);
            }
        }
        // When that excess is under three times the background, the sum is redone against the mean
        // alone, which yields a larger count.
        if (photonCount < 3 * meanback) {
            photonCount = 0;
            for (int p = 0; p < I.length; p++) {
                for (int q = 0; q < I[0].length; q++) {
                    photonCount += I[p][q] - (meanback);
                }
            }
        }
        thetaA = photonCount;
    }

    /**
     * Each pass refines Z, X, Y, A then B in that order, each with a single line search; the old
     * values start at Double.MAX_VALUE so the first pass can never stop.
     */
    public void minimization(int iterMax) {
        double oldX = Double.MAX_VALUE;
        double oldY = Double.MAX_VALUE;
        double oldZ = Double.MAX_VALUE;
        double distance = Double.MAX_VALUE;
        double prevLik = 0;
        computeF();

        int nbIterDone = 0;

        for (int i = 0; i < iterMax; i++) {

            IJ.log("likelihood:" + likelihood + "    X:" + thetaX + "    Y:" + thetaY + "    Z:" + thetaZ + "    A:" + thetaA + "    B:" + thetaB);
            minimizeZ(1, 10, 10, 0.0001);
            minimizeX(1, 10, 10, 0.0001);

            minimizeY(1, 10, 10, 0.0001);

            // Amplitude starts with a step of 10 rather than 1 because photon counts are on a much
            // larger scale than positions.
            minimizeA(10, 10, 10, 0.0001);

            minimizeB(1, 10, 8, 0.001);
            // Convergence is judged on position only; A and B changes are not checked.
            distance = Math.sqrt((thetaX - oldX) * (thetaX - oldX) + (thetaY - oldY) * (thetaY - oldY) + (thetaZ - oldZ) * (thetaZ - oldZ));
            if (distance < epsilon) {
                nbIterDone = i;
                break;
            }

            oldX = thetaX;
            oldY = thetaY;
            oldZ = thetaZ;

        }

    }

    /**
     * Fits Z alone, keeping Z within [-5, 5] after each step; prevLik starts at 0, so the first
     * pass stops only if the likelihood itself is under epsilon.
     */
    public void minimizationZ(int iterMax) {
        double prevLik = 0;
        computeF();
        for (int i = 0; i < iterMax; i++) {
            IJ.log("minZ " + thetaZ+"  "+likelihood);
            minimizeZ(1, 100, 8, 0.001);
            if(thetaZ<-5)thetaZ=-5;
            if(thetaZ>5)thetaZ=5;
            if (Math.abs(likelihood - prevLik) < this.epsilon) {
                break;
            }
            prevLik = likelihood;
        }
    }

    /**
     * Coarse grid scan of Z from -3 to 3 in steps of 0.1, keeping the lowest non-NaN likelihood.
     */
    public void initZ() {
        double lik = Double.MAX_VALUE;
        double best = 0;
        for (double u = -3; u <= 3; u += 0.1) {
            thetaZ = u;
            computeLikelihood();

            if (Double.isNaN(likelihood) == false && likelihood < lik) {
                lik = likelihood;
                best = u;
            }

            IJ.log("li " + u + "  " + likelihood);
        }
        thetaZ = best;
        // A minimum at the edge of the grid gives no interior estimate, so Z falls back to 0.
        if (thetaZ == -3 || thetaZ == 3) {
            thetaZ = 0;
        }
        // Leaves f and likelihood consistent with the chosen Z.
        computeLikelihood();

    }

    /**
     * Finer scan of ±0.2 around the current Z in 0.01 steps, printing each value with IJ.write.
     */
    public void testZ() {
        double myZ = thetaZ;

        double lik = Double.MAX_VALUE;
        double best = 0;
        for (double u = myZ - 0.2; u <= myZ + 0.2; u += 0.01) {
            thetaZ = u;
            computeLikelihood();

            if (Double.isNaN(likelihood) == false && likelihood < lik) {
                lik = likelihood;
                best = u;
            }

            IJ.write(" " + u + "  " + likelihood);
        }
        thetaZ = best;
        if (thetaZ == -3 || thetaZ == 3) {
            thetaZ = 0;
        }
        computeLikelihood();

    }

   

    /**
     * For each Z from -1 to just under 1 in 0.05 steps, refits only the amplitude with five line
     * searches and stores a copy of the model, then shows the stack.
     */
    public void compAll(int iterMax) {
        double saveZ = thetaZ;
        double saveX = thetaX;
        double saveY = thetaY;
        double saveA = thetaA;
        ArrayList<double[][]> im = new ArrayList<>();
        int k = 1;
        for (double z = -1; z < 1; z += 0.05) {
            thetaZ = z;
            computeLikelihood();
            for (int j = 0; j < 5; j++) {
                // thetaA carries over from one Z to the next and is not restored after the loop.
                minimizeA(1000, 10, 8, 0.001);
            }
            im.add(param.duplicate(f));

            double likZ = likelihood;
            // Z is restored each time, but X, Y and A saved above are not written back.
            thetaZ = saveZ;
            IJ.write("" + z + "      " + likZ + "    " + (k++) + "   " + thetaA);
        }
        ImageShow.imshow(im, "imageZ");

    }

    public double getA() {
        return thetaA;

    }

    public double getB() {
        return thetaB;

    }

    public double getX() {
        return thetaX;

    }

    public double getY() {
        return thetaY;

    }

    public double getZ() {
        return thetaZ;

    }

    /**
     * Recomputes first, so the value always matches the current parameters.
     */
    public double getLikelihood() {
        computeLikelihood();
        return likelihood;

    }

    // negative Poisson log-likelihood, without the constant log(I!) term
    void computeLikelihood() {
        computeF();
        likelihood = 0;
        
        for (int p = 0; p < w; p++) {
            for (int q = 0; q < h; q++) {

                // computeF floors the model at 1e-9, so the log stays finite even where the model
                // would be zero or negative.
                likelihood += (f[p][q] - I[p][q] * Math.log(f[p][q]));

            }
        }
        
        
    }

    /**
     * Uses the single value returned by partialX for every pixel, so the sum is that value squared
     * times the sum of 1/f, and the result is its reciprocal.
     */
    private double computeCRLB_X() {
        double crlb = 0;
        // partialX calls computeLikelihood, so f is current for the loop that follows.
        double p = partialX(0.001);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                crlb += 1 / f[i][j] * p * p;
            }
        }
        return 1 / crlb;
    }

    private double computeCRLB_Y() {
        double crlb = 0;
        double p = partialY(0.001);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                crlb += 1 / f[i][j] * p * p;
            }
        }
        return 1 / crlb;
    }

    private double computeCRLB_Z() {
        double crlb = 0;
        double p = partialZ(0.001);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                crlb += 1 / f[i][j] * p * p;
            }
        }
        return 1 / crlb;
    }

    /**
     * Sum of squared residuals over the even-sized area, on a freshly computed model.
     */
    double computeErr() {
        computeF();
        double err = 0;
        for (int p = 0; p < w; p++) {
            for (int q = 0; q < h; q++) {

                err += (f[p][q] - I[p][q]) * (f[p][q] - I[p][q]);

            }
        }
        return err;
    }

    /**
     * Same likelihood as computeLikelihood() but on a given model, leaving the fields untouched.
     */
    double computeLikelihood(double[][] f) {
        double likelihood = 0;
        for (int p = 0; p < w; p++) {
            for (int q = 0; q < h; q++) {

                likelihood += f[p][q] - I[p][q] * Math.log(f[p][q]);
            }
        }
        return likelihood;
    }

    /**
     * Same search as minimizeX but without wrapping the result.
     */
    void minimizeXold(double gammaInit, double gammaStep, int iter, double hdec) {

        computeLikelihood();
        double lik = likelihood;
        double old = thetaX;
        double gamma = gammaInit;
        for (double t = 0; t < iter; t++) {
            thetaX = thetaX - gamma * partialX(hdec);
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > lik) {
                likelihood = lik;
                thetaX = old;
                gamma /= gammaStep;
            } else {
                break;
            }
        }
    }

    /**
     * Each failed step restores X and divides gamma by gammaStep; with 1, 10 and 10 tries the
     * steps are 1, 0.1, … 1e-9. The first step that does not raise the likelihood is kept, and if
     * all fail X is unchanged.
     */
    void minimizeX(double gammaInit, double gammaStep, int iter, double hdec) {
        computeLikelihood();
        double lik = likelihood;
        double old = thetaX;
        double gamma = gammaInit;
        for (double t = 0; t < iter; t++) {
            thetaX = thetaX - gamma * partialX(hdec);
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > lik) {
                likelihood = lik;
                thetaX = old;
                gamma /= gammaStep;
            } else {
                break;
            }
        }

        // wrap the shift back into the periodic range
        if (thetaX < -param.maxkx / 4.) {
            thetaX = thetaX + param.maxkx / 2.;
            thetaX %= param.maxkx / 2.;
        } else {
            if (thetaX > param.maxkx / 4.) {
                thetaX = (thetaX + param.maxkx / 4.) % (param.maxkx / 2.) - param.maxkx / 4.;
            }
        }

    }

    void minimizeY(double gammaInit, double gammaStep, int iter, double hdec) {
        computeLikelihood();
        double lik = likelihood;

        double old = thetaY;
        double gamma = gammaInit;
        for (double t = 0; t < iter; t++) {
            thetaY = thetaY - gamma * partialY(hdec);
            computeLikelihood();

            if (Double.isNaN(likelihood) || likelihood > lik) {
                likelihood = lik;
                thetaY = old;
                gamma /= gammaStep;
            } else {
                break;
            }

        }

        // Same wrapping on Y with maxky.
        if (thetaY < -param.maxky / 4.) {
            thetaY = thetaY + param.maxky / 2.;
            thetaY %= param.maxky / 2.;

        } else {
            if (thetaY > param.maxky / 4.) {
                thetaY = (thetaY + param.maxky / 4.) % (param.maxky / 2.) - param.maxky / 4.;

            }
        }
    }

    /**
     * No wrapping or bounds on Z here; only minimizationZ clamps it.
     */
    void minimizeZ(double gammaInit, double gammaStep, int iter, double hdec) {
        computeLikelihood();
        double lik = likelihood;
        double old = thetaZ;
        double gamma = gammaInit;
        for (double t = 0; t < iter; t++) {
            thetaZ = thetaZ - gamma * partialZ(hdec);
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > lik) {
                likelihood = lik;
                thetaZ = old;
                gamma /= gammaStep;
            } else {
                break;
            }
        }
    }

    void minimizeA(double gammaInit, double gammaStep, int iter, double hdec) {
        computeLikelihood();
        double lik = likelihood;
        double old = thetaA;
        double gamma = gammaInit;
        for (double t = 0; t < iter; t++) {
            thetaA = thetaA - gamma * partialA(hdec);
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > lik) {
                likelihood = lik;
                thetaA = old;
                gamma /= gammaStep;
            } else {
                break;
            }
        }
    }

    void minimizeB(double gammaInit, double gammaStep, int iter, double hdec) {
        computeLikelihood();
        double lik = likelihood;
        double old = thetaB;
        double gamma = gammaInit;
        for (double t = 0; t < iter; t++) {
            thetaB = thetaB - gamma * partialB(hdec);
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > lik) {
                likelihood = lik;
                thetaB = old;
                gamma /= gammaStep;
            } else {
                break;
            }
        }
    }

    /**
     * Divides by the signed curvature, so where the likelihood curves downward the step points
     * uphill.
     */
    double partialXold(double hdec) {
        double[][] f1 = computeF(thetaX + hdec, thetaY, thetaZ, thetaA, thetaB);
        double[][] f2 = computeF(thetaX - hdec, thetaY, thetaZ, thetaA, thetaB);
        computeLikelihood();
        double lik1 = computeLikelihood(f1);
        double lik2 = computeLikelihood(f2);
        double partial1 = (lik1 - lik2) / (2 * Math.abs(hdec));
        double partial2 = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
        return partial1 / partial2;
    }

    // Newton step: first derivative over |second derivative|, by central differences
    double partialX(double hdec) {
        double[][] f1 = computeF(thetaX + hdec, thetaY, thetaZ, thetaA, thetaB);
        double[][] f2 = computeF(thetaX - hdec, thetaY, thetaZ, thetaA, thetaB);
        // Refreshes f and likelihood at the current parameters for the center term of the second
        // difference.
        computeLikelihood();
        double lik1 = computeLikelihood(f1);
        double lik2 = computeLikelihood(f2);
        double partial1 = (lik1 - lik2) / (2 * Math.abs(hdec));
        double partial2 = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
        // Example: lik1 = 10.2, lik2 = 9.8, center 9.9, hdec = 0.1 gives a slope of 2, a curvature
        // of 20 and a step of 0.1; the absolute value keeps the step downhill where curvature is
        // negative.
        return partial1 / Math.abs(partial2);
    }

    double partialY(double hdec) {
        double[][] f1 = computeF(thetaX, thetaY + hdec, thetaZ, thetaA, thetaB);
        double[][] f2 = computeF(thetaX, thetaY - hdec, thetaZ, thetaA, thetaB);
        computeLikelihood();
        double lik1 = computeLikelihood(f1);
        double lik2 = computeLikelihood(f2);
        double partial1 = (lik1 - lik2) / (2 * Math.abs(hdec));
        double partial2 = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
        return partial1 / Math.abs(partial2);
    }

    double partialZ(double hdec) {
        double[][] f1 = computeF(thetaX, thetaY, thetaZ + hdec, thetaA, thetaB);
        double[][] f2 = computeF(thetaX, thetaY, thetaZ - hdec, thetaA, thetaB);
        computeLikelihood();
        double lik1 = computeLikelihood(f1);
        double lik2 = computeLikelihood(f2);
        double partial1 = (lik1 - lik2) / (2 * Math.abs(hdec));
        double partial2 = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
        return partial1 / Math.abs(partial2);
    }

    /**
     * Same Newton step for the amplitude, with the caller's hdec used as an absolute offset in
     * photons.
     */
    double partialA(double hdec) {
        double[][] f1 = computeF(thetaX, thetaY, thetaZ, thetaA + hdec, thetaB);
        double[][] f2 = computeF(thetaX, thetaY, thetaZ, thetaA - hdec, thetaB);
        computeLikelihood();
        double lik1 = computeLikelihood(f1);
        double lik2 = computeLikelihood(f2);
        double partial1 = (lik1 - lik2) / (2 * Math.abs(hdec));
        double partial2 = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
        return partial1 / Math.abs(partial2);
    }

    double partialB(double hdec) {

        double[][] f1 = computeF(thetaX, thetaY, thetaZ, thetaA, thetaB + hdec);
        double[][] f2 = computeF(thetaX, thetaY, thetaZ, thetaA, thetaB - hdec);
        computeLikelihood();
        double lik1 = computeLikelihood(f1);
        double lik2 = computeLikelihood(f2);
        double partial1 = (lik1 - lik2) / (2 * Math.abs(hdec));
        double partial2 = (lik1 + lik2 - 2 * likelihood) / (hdec * hdec);
        return partial1 / Math.abs(partial2);
    }

    /**
     * dataGenerator gets the full ROI size I.length, but only the even w by h part is scaled,
     * offset and floored.
     */
    void computeF() {
        f = param.dataGenerator(phase, thetaX, thetaY, thetaZ, decalX, decalY, I.length);
        for (int p = 0; p < w; p++) {
            for (int q = 0; q < h; q++) {
                f[p][q] *= thetaA;
                f[p][q] += thetaB;
                // A tiny positive floor keeps Math.log defined in the likelihood.
                if (f[p][q] < 0) {
                    f[p][q] = 0.000000001;
                }
            }
        }
    }

    /**
     * Same model as computeF() for given parameters, returned without touching the f field, so the
     * partial methods can probe nearby values.
     */
    double[][] computeF(double x, double y, double z, double a, double b) {

        double[][] f = param.dataGenerator(phase, x, y, z, decalX, decalY, I.length);
        for (int p = 0; p < w; p++) {
            for (int q = 0; q < h; q++) {
                f[p][q] *= a;
                f[p][q] += b;
                if (f[p][q] < 0) {
                    f[p][q] = 0.000000001;
                }
            }
        }
        return f;
    }

    /**
     * The first index is used as x, so the image is im.length wide and im[0].length high.
     */
    void imshow(double[][] im, String title) {
        ImageProcessor ip = new FloatProcessor(im.length, im[0].length);
        for (int p = 0; p < im.length; p++) {
            for (int q = 0; q < im[0].length; q++) {

                ip.putPixelValue(p, q, (float) im[p][q]);
            }
        }
        ImagePlus imp = new ImagePlus("" + title, ip);
        imp.show();

    }

}
