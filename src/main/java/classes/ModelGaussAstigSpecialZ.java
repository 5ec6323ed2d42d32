/*
 * Fits a single emitter in a small image patch by Poisson maximum likelihood. Each pixel's
 * expected count is the intensity times the pixel-integrated Gaussian in x and y, plus a flat
 * background, and the Gaussian widths in x and y are functions of z (a polynomial under a square
 * root). The constructors store the patch, optionally map every pixel through a PolynomialFit to
 * registered coordinates, and fill shared precomputed arrays. run then cycles one damped Newton
 * step each on intensity, x, y, z and background until the negative log-likelihood stops dropping.
 * Each step first fills the shared partial1 array with the model derivative for one parameter,
 * which the likelihood-derivative and CRLB methods then read, and any parameter change must be
 * followed by the matching updateAfter method and updateAfterAll so that mu and likelihood agree
 * with it.
 */
package classes;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.apache.commons.math3.special.Erf;

/* Astigmatic Gaussian PSF model whose widths in x and y depend on z.
 * The position, intensity and background are computed using the maximum likelihood
 * estimator i.e. likelihood derived from Poisson statistics
 * This estimator requires that we solve 5 non linear equations with 5 unknown.
 * The slope is used to jump in the direction of the solution and
 * the second derivative for x,y,z, intensity and background to divide the slope to have
 * a nice jump for each parameter.
 *
 *
 * This class optionally applies a 2D polynomial registration
 */
public class ModelGaussAstigSpecialZ {

    /**
     * Indexed [i][j], with i running along x (the image column in show) and j along y; only the
     * constructor assigns it.
     */
    double[][] x;// measured image intensities
    /**
     * Expected count per pixel, thetaI times deltaEx times deltaEy plus thetaBG; rebuilt only by
     * updateAfterAll, and getMu hands out this same array.
     */
    public double [][] mu;// current estimate of image intensities
    /**
     * Upper bound on full passes in run; a pass that lowers the negative log-likelihood by less
     * than 0.001 ends it earlier.
     */
    int iterMax = 100;
    /**
     * Latest value from computeLikelihood; each Newton step reads it as the baseline that a trial
     * value must not exceed.
     */
    double likelihood;

    /* Parameters for point spread function
     * sigma0X = psf width in x
     * sigma0Y = psf width in y
     */
    double sigma0X = 2;
    double sigma0Y = 2;
    /**
     * Calibration of the width curves: sigmaX is sigma0X times the square root of 1 + z²/d² +
     * Ax·z³/d² + Bx·z⁴/d² with z = thetaZ - gamma, and sigmaY uses sigma0Y, Ay, By and z = thetaZ
     * + gamma, so the x terms vanish at thetaZ = gamma and the y terms at thetaZ = -gamma.
     */
    double d = 0.7351;
    /**
     * Cached d*d read by sigmaX and sigmaY; only the constructor and setParameters refresh it.
     */
    double dd;
    double Ax = 0.059;
    double Bx = -0.0054;
    double Ay = -0.133;
    double By = -0.0139;
    double gamma =  0.63400000001;
    /**
     * Starting guesses for intensity, position, z and background; the constructor replaces thetaX
     * and thetaY with the patch centre.
     */
    public double thetaI = 35000;
    public double thetaX;
    public double thetaY;
    public double thetaZ = 0;
    public double thetaBG = 300;
// private variable for precomputation
    private double sigmaX;
    private double sigmaY;
    /**
     * Per-pixel fraction of a unit-area Gaussian that falls inside the pixel along x (deltaEx) and
     * along y (deltaEy); their product times thetaI is the signal part of mu.
     */
    private double[][] deltaEx;
    private double[][] deltaEy;
    /**
     * Normalising constant of the unit Gaussian, about 0.3989, shared by all derivative formulas.
     */
    private double G0 = 1 / Math.sqrt(2 * Math.PI);
    /**
     * G1X and G3X hold the pixel coordinate minus thetaX minus or plus 0.5, the signed distances
     * to the pixel's lower and upper edges; G2X and G4X hold exp(-G²/(2·sigmaX²)) at those edges,
     * and the Y arrays do the same along y.
     */
    private double[][] G1X;
    private double[][] G2X;
    private double[][] G3X;
    private double[][] G4X;
    private double[][] G1Y;
    private double[][] G2Y;
    private double[][] G3Y;
    private double[][] G4Y;
    /**
     * First and second z-derivatives of sigmaX and sigmaY at the thetaZ of the last
     * updateBeforeThetaZ call; partial1Mu_z and partial2Mu_z read them.
     */
    private double partial1sigmax_z;
    private double partial1sigmay_z;
    private double partial2sigmax_z;
    private double partial2sigmay_z;
// sensitivity
    private double[][] partial1;
    /* Polynomial registration 
     */
    PolynomialFit pf = null;
    /**
     * Set only when a non-null PolynomialFit is given; xyRegistered then replaces the integer
     * pixel indices in every edge and erf computation.
     */
    boolean withregistration = false;
    
    /* registered location
     * xyRegistered[0][][] registered X
     * xyRegistered[1][][] registered Y
     */
    
    private double[][][] xyRegistered;

    //** constructor without registration
    public ModelGaussAstigSpecialZ(double[][] x) {
        // Without registration the pixel centres are the integer indices i and j.
        constructor(x);
    }

    //** constructor with optional registration
    public ModelGaussAstigSpecialZ(double[][] x, PolynomialFit pf, int originX, int originY) {
        // A null fit leaves registration off, which gives the same result as the one-argument
        // constructor.
        if (pf != null) {
            this.pf = pf;
            this.withregistration = true;
            int dimension = 2;
            xyRegistered = new double[dimension][x.length][x[0].length];
            double[] v = new double[dimension];
            for (int i = 0; i < x.length; i++) {
                for (int ii = 0; ii < x[0].length; ii++) {
                    // The fit works in the full-image frame, so the patch index is shifted by the
                    // origin before transforming and shifted back afterwards, keeping registered
                    // coordinates in patch units.
                    v[0] = (double) i + originX;
                    v[1] = (double) ii + originY;
                    v = pf.transform(v);
                    xyRegistered[0][i][ii] = v[0] - originX;
                    xyRegistered[1][i][ii] = v[1] - originY;
                }
            }
        }
        // Runs after the registration block because constructor builds the edge arrays from
        // xyRegistered when withregistration is set.
        constructor(x);
    }

    //** constructor
    private void constructor(double[][] x) {
        this.x = x;
        // Integer division starts the fit on the centre pixel index; for example, an 11-pixel-wide
        // patch starts at thetaX = 5.
        thetaX = x.length / 2;
        thetaY = x[0].length / 2;


        deltaEx = new double[x.length][x[0].length];
        deltaEy = new double[x.length][x[0].length];

        partial1 = new double[x.length][x[0].length];
        mu = new double[x.length][x[0].length];

        G1X = new double[x.length][x[0].length];
        G2X = new double[x.length][x[0].length];
        G3X = new double[x.length][x[0].length];
        G4X = new double[x.length][x[0].length];

        G1Y = new double[x.length][x[0].length];
        G2Y = new double[x.length][x[0].length];
        G3Y = new double[x.length][x[0].length];
        G4Y = new double[x.length][x[0].length];

        dd = d * d;
        // Order matters: updateAfterThetaZ sets sigmaX and sigmaY, which are still zero before it
        // and are divided by in updateAfterThetaX and updateAfterThetaY, and updateAfterAll needs
        // finished deltaEx and deltaEy to build mu and the likelihood.
        updateAfterThetaZ();
        updateAfterThetaX();
        updateAfterThetaY();
        updateAfterAll();
    }

    //** set the psf parameters
    public void setParameters(double sigma0X,
            double sigma0Y,
            double d,
            double Ax,
            double Bx,
            double Ay,
            double By,
            double gamma) {
        // Only stores the calibration; sigmaX, sigmaY and the arrays keep the old widths until
        // updateAfterThetaZ runs, for example through initParampeters.
        this.sigma0X = sigma0X;
        this.sigma0Y = sigma0Y;
        this.d = d;
        this.dd = d * d;
        this.Ax = Ax;
        this.Bx = Bx;
        this.Ay = Ay;
        this.By = By;
        this.gamma = gamma;
    }

    //** set some initial value for x,y,z,I,bg
    public void initParampeters(double thetaI, double thetaX, double thetaY, double thetaZ, double thetaBG) {
        // Rebuilds every precomputed array in the same dependency order as the constructor, so a
        // fit can start right after.
        this.thetaI = thetaI;
        this.thetaX = thetaX;
        this.thetaY = thetaY;
        this.thetaZ = thetaZ;
        this.thetaBG = thetaBG;
        updateAfterThetaZ();
        updateAfterThetaX();
        updateAfterThetaY();
        updateAfterAll();
    }

    //** compute the new set of parameters which maximize the likelihood
    void run() {
        // Coordinate-wise ascent: each compute method changes one parameter with the others held
        // fixed, and the next method sees the updated values.
        double err = computeLikelihood();
        for (int t = 0; t < iterMax; t++) {
            computeI();
            computeX();
            computeY();
            computeZ();
            computeBG();
            double errn = computeLikelihood();
            // Stops as soon as a pass gains less than 0.001, including a pass with no gain;
            // otherwise the new value becomes the reference.
            if (err - errn < 0.001) {
                break;
            } else {
                err = errn;
            }
        }
    }

    //** set the x position
    public void setX(double thetaX) {
        // Only assigns; deltaEx, the edge arrays, mu and likelihood keep their old values until
        // updateAfterThetaX and updateAfterAll run.
        this.thetaX = thetaX;
    }

    //** set the y position
    public void setY(double thetaY) {
        // Only assigns; updateAfterThetaY and updateAfterAll must follow before the model reflects
        // it.
        this.thetaY = thetaY;
    }

    //** set the z position
    public void setZ(double thetaZ) {
        // Only assigns; the widths and all arrays change only after updateAfterThetaZ and
        // updateAfterAll.
        this.thetaZ = thetaZ;
    }

    //** get the current estimate of the X position
    public double getX() {
        return thetaX;
    }

    //** get the current estimate of the Y position
    public double getY() {
        return thetaY;
    }

    //** get the current estimate of the Z position
    public double getZ() {
        return thetaZ;
    }

    //** get the current estimate of the image intensities
    public double[][] getMu() {
        return mu;
    }

    //** Maximize the log-likelihood relative to the X position

    public void computeX() {
        // Fills partial1 with dmu/dthetaX at the current position; it is not refilled during the
        // retries, so every retry follows the same Newton direction.
        computePartial1Mu_x();

        // Up to three tries, with step scale 1, then 0.1, then 0.01.
        int loop = 3;
        double alpha = 1.0;
        double factor = 0.1;
        double oldtheta = thetaX;
        double previousLikelihood = likelihood;
        boolean ok = false;
        for (int i = 0; i < loop && !ok; i++) {
            // Newton step on the log-likelihood: the first derivative divided by the second,
            // scaled by alpha.
            thetaX -= alpha * partial1Likelihood_x() / partial2Likelihood_x();
            updateAfterThetaX();
            updateAfterAll();
            computeLikelihood();
            // A step is rejected when the negative log-likelihood rises or becomes NaN, for
            // example from a zero or negative mu; the old value and its arrays are restored, so
            // after three rejections thetaX is unchanged.
            if (Double.isNaN(likelihood) || likelihood > previousLikelihood) {
                alpha *= 0.1;
                thetaX = oldtheta;
                updateAfterThetaX();
                updateAfterAll();
            } else {
                ok = true;
            }
        }
    }

    //** compute the CRLB for the X position
    public double computeCRLB_X() {
        // Reads partial1 and mu as they stand, so the bound reflects the current fit.
        computePartial1Mu_x();
        return computeCRLBfisher();
    }

    public void computePartial1Mu_x() {
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                partial1[i][j] = partial1Mu_x(i, j);
            }
        }
    }

    //** Maximize the log-likelihood relative to the Y position
    public void computeY() {
        // Same damped Newton scheme as computeX, applied to thetaY with the y derivatives.
        computePartial1Mu_y();
        int loop = 3;
        double alpha = 1.0;
        double factor = 0.1;
        double oldtheta = thetaY;
        double previousLikelihood = likelihood;
        boolean ok = false;
        for (int i = 0; i < loop && !ok; i++) {
            thetaY -= alpha * partial1Likelihood_y() / partial2Likelihood_y();
            updateAfterThetaY();
            updateAfterAll();
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > previousLikelihood) {
                alpha *= 0.1;
                thetaY = oldtheta;
                updateAfterThetaY();
                updateAfterAll();
            } else {
                ok = true;
            }
        }
    }

    //** compute the CRLB for the Y position
    public double computeCRLB_Y() {
        computePartial1Mu_y();
        return computeCRLBfisher();
    }

    public void computePartial1Mu_y() {
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                partial1[i][j] = partial1Mu_y(i, j);
            }
        }
    }

    //** Maximize the log-likelihood relative to the Z position
    public void computeZ() {
        // The width derivatives must be taken at the current thetaZ before partial1Mu_z uses them;
        // they are not refreshed inside the retry loop.
        updateBeforeThetaZ();
        computePartial1Mu_z();
        int loop = 3;
        double alpha = 1.0;
        double factor = 0.1;
        double oldtheta = thetaZ;
        double previousLikelihood = likelihood;
        boolean ok = false;
        for (int i = 0; i < loop && !ok; i++) {
            thetaZ -= alpha * partial1Likelihood_z() / partial2Likelihood_z();
            // A change in z alters both widths, so the full z rebuild is needed rather than the x
            // or y update.
            updateAfterThetaZ();
            updateAfterAll();
            computeLikelihood();

            if (Double.isNaN(likelihood) || likelihood > previousLikelihood) {
                alpha *= 0.1;
                thetaZ = oldtheta;
                updateAfterThetaZ();
                updateAfterAll();
            } else {
                ok = true;
            }
        }
    }

    //** compute the CRLB for the Z position
    public double computeCRLB_Z() {
        // Refreshes the width derivatives first because thetaZ may have changed since the last
        // computeZ.
        updateBeforeThetaZ();
        computePartial1Mu_z();
        return computeCRLBfisher();
    }

    public void computePartial1Mu_z() {
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                partial1[i][j] = partial1Mu_z(i, j);
            }
        }
    }

    //** Maximize the log-likelihood relative to the amplitude
    public void computeI() {
        // dmu/dthetaI is deltaEx times deltaEy, which does not depend on thetaI, so one fill
        // serves all retries.
        computePartial1Mu_I();
        int loop = 3;
        double alpha = 1.0;
        double factor = 0.1;
        double oldthetaI = thetaI;
        double previousLikelihood = likelihood;
        boolean ok = false;
        for (int i = 0; i < loop && !ok; i++) {
            thetaI -= alpha * partial1Likelihood_I() / partial2Likelihood_I();
            // Intensity does not enter deltaEx or deltaEy, so only mu and the likelihood need
            // rebuilding.
            updateAfterAll();
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > previousLikelihood) {
                alpha *= 0.1;
                thetaI = oldthetaI;
                updateAfterAll();
            } else {
                ok = true;
            }
        }
    }

    //** compute the CRLB for the amplitude
    public double computeCRLB_I() {
        computePartial1Mu_I();
        return computeCRLBfisher();
    }

    public void computePartial1Mu_I() {
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                partial1[i][j] = partial1Mu_I(i, j);
            }
        }
    }

    //** Maximize the log-likelihood relative to the background
    public void computeBG() {
        // dmu/dthetaBG is 1 at every pixel.
        computePartial1Mu_BG();
        int loop = 3;
        double alpha = 1.0;
        double factor = 0.1;
        double oldtheta = thetaBG;
        double previousLikelihood = likelihood;
        boolean ok = false;
        for (int i = 0; i < loop && !ok; i++) {
            // Only mu depends on the background, so updateAfterAll alone is enough.
            thetaBG -= alpha * partial1Likelihood_BG() / partial2Likelihood_BG();
            updateAfterAll();
            computeLikelihood();
            if (Double.isNaN(likelihood) || likelihood > previousLikelihood) {
                alpha *= 0.1;
                thetaBG = oldtheta;
                updateAfterAll();
            } else {
                ok = true;
            }
        }
    }

    //** compute the CRLB for the background level
    public double computeCRLB_BG() {
        computePartial1Mu_BG();
        return computeCRLBfisher();
    }

    public void computePartial1Mu_BG() {
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                partial1[i][j] = 1;
            }
        }
    }

    //** Update precomputation after theta z update is necessary   
    public void updateAfterThetaZ() {
        // The widths must be set before the loop because every entry below divides by them.
        sigmaX = sigmaX();
        sigmaY = sigmaY();

        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                deltaEx[i][j] = deltaEx(i, j);
                deltaEy[i][j] = deltaEy(i, j);

                // Recomputes both axes because a new z changes both widths even when thetaX and
                // thetaY stay put.
                if (withregistration) {
                    G1X[i][j] = xyRegistered[0][i][j] - thetaX - 0.5;
                    G3X[i][j] = xyRegistered[0][i][j] - thetaX + 0.5;

                    G1Y[i][j] = xyRegistered[1][i][j] - thetaY - 0.5;
                    G3Y[i][j] = xyRegistered[1][i][j] - thetaY + 0.5;
                } else {
                    G1X[i][j] = i - thetaX - 0.5;
                    G3X[i][j] = i - thetaX + 0.5;

                    G1Y[i][j] = j - thetaY - 0.5;
                    G3Y[i][j] = j - thetaY + 0.5;

                }

                // Exponentials at the two pixel edges, cached for reuse by Gx and Gy.
                G2X[i][j] = Math.exp(-G1X[i][j] * G1X[i][j] / (2 * sigmaX * sigmaX));
                G4X[i][j] = Math.exp(-G3X[i][j] * G3X[i][j] / (2 * sigmaX * sigmaX));
                G2Y[i][j] = Math.exp(-G1Y[i][j] * G1Y[i][j] / (2 * sigmaY * sigmaY));
                G4Y[i][j] = Math.exp(-G3Y[i][j] * G3Y[i][j] / (2 * sigmaY * sigmaY));
            }
        }
    }

    //** Update precomputation after theta x update is necessary   
    public void updateAfterThetaX() {
        // Rebuilds only the x-dependent arrays, using the sigmaX from the last updateAfterThetaZ.
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                deltaEx[i][j] = deltaEx(i, j);

                if (withregistration) {
                    G1X[i][j] = xyRegistered[0][i][j] - thetaX - 0.5;
                    G3X[i][j] = xyRegistered[0][i][j] - thetaX + 0.5;
                } else {
                    G1X[i][j] = i - thetaX - 0.5;
                    G3X[i][j] = i - thetaX + 0.5;
                }
                G2X[i][j] = Math.exp(-G1X[i][j] * G1X[i][j] / (2 * sigmaX * sigmaX));
                G4X[i][j] = Math.exp(-G3X[i][j] * G3X[i][j] / (2 * sigmaX * sigmaX));
            }
        }
    }

    //** Update precomputation after theta y update is necessary   
    public void updateAfterThetaY() {
        // Rebuilds only the y-dependent arrays, using the sigmaY from the last updateAfterThetaZ.
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                deltaEy[i][j] = deltaEy(i, j);

                if (withregistration) {
                    G1Y[i][j] = xyRegistered[1][i][j] - thetaY - 0.5;
                    G3Y[i][j] = xyRegistered[1][i][j] - thetaY + 0.5;
                } else {
                    G1Y[i][j] = j - thetaY - 0.5;
                    G3Y[i][j] = j - thetaY + 0.5;
                }

                G2Y[i][j] = Math.exp(-G1Y[i][j] * G1Y[i][j] / (2 * sigmaY * sigmaY));
                G4Y[i][j] = Math.exp(-G3Y[i][j] * G3Y[i][j] / (2 * sigmaY * sigmaY));
            }
        }
    }

    //* Update Z - dependent - precomputation;
    public void updateBeforeThetaZ() {


        // Precompute useful values
        partial1sigmax_z = partial1sigmax_z();
        // These values depend only on thetaZ and the calibration, so they are recomputed only when
        // a z derivative is about to be used.
        partial1sigmay_z = partial1sigmay_z();
        partial2sigmax_z = partial2sigmax_z();
        partial2sigmay_z = partial2sigmay_z();
    }

    //** update every precomputed values after any parameter update
    public void updateAfterAll() {
//     Precompute intensity for each pixel
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                mu[i][j] = mu_xy(i, j);
            }
        }
        // Keeps likelihood in step with mu, so every caller of this method gets a current baseline
        // without a separate call.
        computeLikelihood();
    }

    //** Cramer-Rao lower bound from the Fisher information 
    private double computeCRLBfisher() {
        // Sums (dmu/dθ)²/mu over pixels, the Poisson Fisher information for the single parameter
        // held in partial1, and returns its inverse as the variance bound; for example, terms
        // totalling 400 give 0.0025, a standard deviation of 0.05.
        double crlb = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                crlb += (1 / mu[i][j]) * partial1[i][j] * partial1[i][j];
            }
        }
        return 1. / crlb;
    }

    // Compute the negative log-likelihood ratio using Poisson statistics
    public double computeLikelihood() {
        double L1 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                // For x > 0 each pixel adds mu - x + x·ln(x/mu), which is zero when mu equals x
                // and positive otherwise, so smaller means a better fit; pixels with x ≤ 0 skip
                // the x·ln x term, which would be undefined at zero.
                L1 -= x[i][j] * Math.log(mu[i][j]) + -mu[i][j] - (x[i][j] > 0 ? x[i][j] * Math.log(x[i][j]) - x[i][j] : 0);
            }
        }
        likelihood = L1;
        return L1;
    }

    //** first partial derivative of the likelihood relative to the x position
    public double partial1Likelihood_x() {
        double L1 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                // Gradient of the log-likelihood, not of the negative value kept in likelihood:
                // the sum of dmu/dθ times (x/mu - 1), with dmu/dθ taken from partial1.
                L1 += partial1[i][j] * (x[i][j] / mu[i][j] - 1);
            }
        }
        return L1;
    }

    //** second partial derivative of the likelihood relative to the x position
    public double partial2Likelihood_x() {
        double L2 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                // Product rule: the d²mu term times (x/mu - 1), minus (dmu)²·x/mu²; near a good
                // fit the first part is small, so the sum is negative.
                L2 += partial2Mu_x(i, j) * (x[i][j] / mu[i][j] - 1);
                L2 -= partial1[i][j] * partial1[i][j] * (x[i][j] / (mu[i][j] * mu[i][j]));
            }
        }
        return L2;
    }

    //** first partial derivative of the likelihood relative to the y position
    public double partial1Likelihood_y() {
        double L1 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                // Same sum as partial1Likelihood_x; only the contents of partial1 decide which
                // parameter it belongs to.
                L1 += partial1[i][j] * (x[i][j] / mu[i][j] - 1);
            }
        }
        return L1;
    }

    //** second parital derivative of the likelihood relative to the y position
    public double partial2Likelihood_y() {
        double L2 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                L2 += partial2Mu_y(i, j) * (x[i][j] / mu[i][j] - 1);
                L2 -= partial1[i][j] * partial1[i][j] * (x[i][j] / (mu[i][j] * mu[i][j]));
            }
        }
        return L2;
    }

    //** first partial derivative of the likelihood relative to the amplitude
    private double partial1Likelihood_I() {
        double L1 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                L1 += partial1[i][j] * (x[i][j] / mu[i][j] - 1);
            }
        }
        return L1;
    }

    //** second partial derivative of the likelihood relative to the amplitude
    private double partial2Likelihood_I() {
        double L2 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                // mu is linear in thetaI, so its second derivative is zero and only the
                // squared-gradient term remains.
                L2 -= partial1[i][j] * partial1[i][j] * (x[i][j] / (mu[i][j] * mu[i][j]));
            }
        }
        return L2;
    }

    //** first partial derivative of the likelihood relative to the background level
    private double partial1Likelihood_BG() {
        double L1 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                // dmu/dthetaBG is 1, so partial1 is not read here.
                L1 += x[i][j] / mu[i][j] - 1;
            }
        }
        return L1;
    }

    //** second partial derivative of the likelihood relative to the background level
    private double partial2Likelihood_BG() {
        double L2 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                L2 -= x[i][j] / (mu[i][j] * mu[i][j]);
            }
        }
        return L2;
    }

    //** first partial derivative of the likelihood relative to the z position
    public double partial1Likelihood_z() {
        double L1 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                L1 += partial1[i][j] * (x[i][j] / mu[i][j] - 1);
            }
        }
        return L1;
    }

    //** second partial derivative of the likelihood relative to the z position
    public double partial2Likelihood_z() {
        double L2 = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                // Uses partial2Mu_z, which needs the width derivatives from updateBeforeThetaZ.
                L2 += partial2Mu_z(i, j) * (x[i][j] / mu[i][j] - 1);
                L2 -= partial1[i][j] * partial1[i][j] * (x[i][j] / (mu[i][j] * mu[i][j]));
            }
        }
        return L2;
    }

    private double mu_xy(int i, int j) {
        return thetaI * deltaEx[i][j] * deltaEy[i][j] + thetaBG;
    }

    private double partial1Mu_x(int i, int j) {
        // Derivative of the x pixel integral with respect to thetaX: G0/sigmaX times the Gaussian
        // at the lower edge minus the Gaussian at the upper edge, equal to
        // thetaI·Gx(i,j,1,0)·deltaEy.
        double truc = thetaI * G0 / sigmaX;
        double exp1 = Math.exp(-G1X[i][j] * G1X[i][j] / (2 * sigmaX * sigmaX));
        double exp2 = Math.exp(-G3X[i][j] * G3X[i][j] / (2 * sigmaX * sigmaX));
        return truc * (exp1 - exp2) * deltaEy[i][j];
    }

    private double partial1Mu_y(int i, int j) {
        double truc = thetaI * G0 / sigmaY;
        double exp1 = Math.exp(-G1Y[i][j] * G1Y[i][j] / (2 * sigmaY * sigmaY));
        double exp2 = Math.exp(-G3Y[i][j] * G3Y[i][j] / (2 * sigmaY * sigmaY));
        return truc * (exp1 - exp2) * deltaEx[i][j];
    }

    private double partial1Mu_I(int i, int j) {
        return deltaEx[i][j] * deltaEy[i][j];
    }

    private double partial2Mu_x(int i, int j) {
        // Differentiating again with respect to thetaX gives each edge exponential a factor
        // G/sigmaX², hence the sigmaX³ denominator.
        double truc = thetaI * G0 / Math.pow(sigmaX, 3);
        double exp1 = G1X[i][j] * Math.exp(-G1X[i][j] * G1X[i][j] / (2 * sigmaX * sigmaX));
        double exp2 = G3X[i][j] * Math.exp(-G3X[i][j] * G3X[i][j] / (2 * sigmaX * sigmaX));
        return truc * (exp1 - exp2) * deltaEy[i][j];
    }

    private double partial2Mu_y(int i, int j) {
        double truc = thetaI * G0 / Math.pow(sigmaY, 3);
        double exp1 = G1Y[i][j] * Math.exp(-G1Y[i][j] * G1Y[i][j] / (2 * sigmaY * sigmaY));
        double exp2 = G3Y[i][j] * Math.exp(-G3Y[i][j] * G3Y[i][j] / (2 * sigmaY * sigmaY));
        return truc * (exp1 - exp2) * deltaEx[i][j];
    }

    private double Gx(int i, int j, int n, int m) {
        // G0/sigma^n times (G1^m·G2 − G3^m·G4); n and m pick the width derivative, so (2,1) gives
        // d(deltaEx)/d(sigmaX).
        double truc = G0 / Math.pow(sigmaX, n);
        double exp1 = Math.pow(G1X[i][j], m) * G2X[i][j];
        double exp2 = Math.pow(G3X[i][j], m) * G4X[i][j];
        return truc * (exp1 - exp2);
    }

    private double Gy(int i, int j, int n, int m) {
        double truc = G0 / Math.pow(sigmaY, n);
        double exp1 = Math.pow(G1Y[i][j], m) * G2Y[i][j];
        double exp2 = Math.pow(G3Y[i][j], m) * G4Y[i][j];
        return truc * (exp1 - exp2);
    }

    private double partial1Mu_z(int i, int j) {
        // Chain rule: mu depends on z only through the two widths.
        return partial1Mu_sigmax(i, j) * partial1sigmax_z + partial1Mu_sigmay(i, j) * partial1sigmay_z;
    }

    private double partial2Mu_z(int i, int j) {
        // For each width: d²mu/dσ²·(σ')² plus dmu/dσ·σ''.
        double X1 = partial2Mu_sigmax(i, j) * partial1sigmax_z * partial1sigmax_z;
        double X2 = partial1Mu_sigmax(i, j) * partial2sigmax_z;
        double Y1 = partial2Mu_sigmay(i, j) * partial1sigmay_z * partial1sigmay_z;
        double Y2 = partial1Mu_sigmay(i, j) * partial2sigmay_z;
        return X1 + X2 + Y1 + Y2;
    }

    private double partial1Mu_sigmax(int i, int j) {
        return thetaI * deltaEy[i][j] * Gx(i, j, 2, 1);
    }

    private double partial1Mu_sigmay(int i, int j) {
        return thetaI * deltaEx[i][j] * Gy(i, j, 2, 1);
    }

    private double partial2Mu_sigmax(int i, int j) {
        // Per edge, d²(deltaEx)/d(sigmaX)² is G0·(G³·e/σ⁵ − 2·G·e/σ³), which is Gx(5,3) −
        // 2·Gx(3,1).
        return thetaI * deltaEy[i][j] * (Gx(i, j, 5, 3) - 2 * Gx(i, j, 3, 1));
    }

    private double partial2Mu_sigmay(int i, int j) {
        return thetaI * deltaEx[i][j] * (Gy(i, j, 5, 3) - 2 * Gy(i, j, 3, 1));
    }

    private double partial1sigmax_z() {
        // With σ = sigma0X·√f and f the polynomial under the root, dσ/dz = sigma0X·f'/(2√f).
        double z = thetaZ - gamma;
        double dd = d * d;
        double numerateur = sigma0X * (2 * z / dd + Ax * 3 * z * z / dd + Bx * 4 * z * z * z / dd);
        double denominateur = 2 * Math.sqrt(1 + z * z / dd + Ax * z * z * z / dd + Bx * z * z * z * z / dd);
        return numerateur / denominateur;
    }

    private double partial1sigmay_z() {
        double z = thetaZ + gamma;
        double dd = d * d;
        double numerateur = sigma0Y * (2 * z / dd + Ay * 3 * z * z / dd + By * 4 * z * z * z / dd);
        double denominateur = 2 * Math.sqrt(1 + z * z / dd + Ay * z * z * z / dd + By * z * z * z * z / dd);
        return numerateur / denominateur;
    }

    private double partial2sigmax_z() {
        // d²σ/dz² = sigma0X·f''/(2√f) − sigma0X·f'²/(4·f^1.5); numerateur1 is sigma0X·f'' and
        // numerateur2 is f'.
        double z = thetaZ - gamma;
        double dd = d * d;
        double numerateur1 = sigma0X * (2 / dd + Ax * 6 * z / dd + Bx * 12 * z * z / dd);
        double denominateur = 1 + z * z / dd + Ax * z * z * z / dd + Bx * z * z * z * z / dd;
        double numerateur2 = 2 * z / dd + Ax * 3 * z * z / dd + Bx * 4 * z * z * z / dd;
        return numerateur1 / (2 * Math.sqrt(denominateur)) - sigma0X * numerateur2 * numerateur2 / (4 * Math.pow(denominateur, 1.5));
    }

    private double partial2sigmay_z() {
        double z = thetaZ + gamma;
        double dd = d * d;
        double numerateur1 = sigma0Y * (2 / dd + Ay * 6 * z / dd + By * 12 * z * z / dd);
        double denominateur = 1 + z * z / dd + Ay * z * z * z / dd + By * z * z * z * z / dd;
        double numerateur2 = 2 * z / dd + Ay * 3 * z * z / dd + By * 4 * z * z * z / dd;
        return numerateur1 / (2 * Math.sqrt(denominateur)) - sigma0Y * numerateur2 * numerateur2 / (4 * Math.pow(denominateur, 1.5));
    }

    private double sigmaX() {
        // With the default calibration at thetaZ = 0, z ≈ -0.634 and dd ≈ 0.5404, so the root
        // holds about 1 + 0.744 − 0.028 − 0.002 ≈ 1.714, and sigmaX ≈ 2 × 1.309 ≈ 2.62 pixels.
        double z = thetaZ - gamma;
        return sigma0X * Math.sqrt(1 + z * z / dd + Ax * z * z * z / dd + Bx * z * z * z * z / dd);
    }

    private double sigmaY() {
        // The opposite sign of gamma shifts the y curve the other way; at thetaZ = 0 the defaults
        // give about 1 + 0.744 − 0.063 − 0.004 ≈ 1.677, so sigmaY ≈ 2.59.
        double z = thetaZ + gamma;
        return sigma0Y * Math.sqrt(1 + z * z / dd + Ay * z * z * z / dd + By * z * z * z * z / dd);
    }

    private double deltaEx(int i, int j) {
        if (withregistration) {
            // The registered x coordinate takes the place of i.
            return 0.5 * Erf.erf((xyRegistered[0][i][j] - thetaX + 0.5) / (Math.sqrt(2) * sigmaX)) - 0.5 * Erf.erf((xyRegistered[0][i][j] - thetaX - 0.5) / (Math.sqrt(2) * sigmaX));
        } else {
            // Area of a unit Gaussian centred at thetaX between the pixel edges, as an erf
            // difference; a pixel centred on thetaX with sigmaX = 2 gets 0.5·erf(0.177) −
            // 0.5·erf(−0.177) ≈ 0.197.
            return 0.5 * Erf.erf((i - thetaX + 0.5) / (Math.sqrt(2) * sigmaX)) - 0.5 * Erf.erf((i - thetaX - 0.5) / (Math.sqrt(2) * sigmaX));
        }
    }

    private double deltaEy(int i, int j) {
        if (withregistration) {
            return 0.5 * Erf.erf((xyRegistered[1][i][j] - thetaY + 0.5) / (Math.sqrt(2) * sigmaY)) - 0.5 * Erf.erf((xyRegistered[1][i][j] - thetaY - 0.5) / (Math.sqrt(2) * sigmaY));
        } else {
            return 0.5 * Erf.erf((j - thetaY + 0.5) / (Math.sqrt(2) * sigmaY)) - 0.5 * Erf.erf((j - thetaY - 0.5) / (Math.sqrt(2) * sigmaY));
        }
    }

    //** show the current estimate fo the image intensities
    public void show() {
        // The FloatProcessor width is x.length and its height x[0].length, so the first index
        // appears as the image column.
        ImageProcessor ip1 = new FloatProcessor(x.length, x[0].length);
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                ip1.putPixelValue(i, j, mu[i][j]);
            }
        }
        ImagePlus impa = new ImagePlus("Image 1", ip1);
        impa.show();
    }
}
