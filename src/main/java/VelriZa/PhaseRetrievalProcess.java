package VelriZa;

import classes.FileVectorLoader;
import classes.ImageShow;
import classes.cudaProcess.DataPhase;
import classes.cudaProcess.Model3DJCudaFastDouble;

import ij.IJ;

/**
 * class used to compute the minimisation of a 3D volume of pictures through
 * phase retrieval method
 *
 */
public class PhaseRetrievalProcess {

    double[] deltaZ;          // distance used to evaluate the different planes
    double[][][] image;       // initial stack
    int methodLikelihood = 0; // select the method used to evaluate the likelihood between two images
    int center;               // center of the stack
    InitBackgroundAndPhotonNumber paramImage; // class enable to determine the B and A field of the given stack
    DataPhase dparam;         // data and function for evaluating the phase and asbtract terms
    public Model3DJCudaFastDouble model3D; // used to compute the model

    //**************************************************************************//
    //***************************init computation*******************************//
    //**************************************************************************//
    /**
     * this constructor enable to initialise the algorithm process
     *
     * @param sizeFFT is the size of the psf kernel
     * @param xystep is the xystep between 2 consecutive pixel on the image
     * @param zstep is the zstep between 2 consecutive image on the stack
     * @param wavelength is the wavelength used on the experience
     * @param noil is the refractive index mediai
     * @param na numerical aperture
     * @param zernikeCoefNumber total number of zernike coefficient to
     * calculates
     * @param paramImage holds the initial stack with its background and amplitude
     */
    public PhaseRetrievalProcess(int sizeFFT, double xystep, double zstep, double wavelength, double noil, double na, int zernikeCoefNumber, InitBackgroundAndPhotonNumber paramImage) {

        this.image = paramImage.image;
        // Only the row count of the first slice is passed as the image size.
        dparam = new DataPhase(sizeFFT, image[0].length, 0, xystep, zstep, wavelength, noil, na, 1.0, zernikeCoefNumber);
        this.paramImage = paramImage;
        // Integer division. With 5 slices center is 2, and a zstep of 100 gives deltaZ of -200,
        // -100, 0, 100, 200. With 4 slices center is also 2, and the offsets are -200, -100, 0,
        // 100.
        center = image.length / 2;
        deltaZ = new double[image.length];
        for (int s = 0; s < image.length; s++) {
            deltaZ[s] = ((double) s - (double) center) * dparam.param.zstep;
        }
        // The model needs dparam.param, so it is built after dparam. The amplitude A is set once
        // here and is never changed by the fit below.
        model3D = new Model3DJCudaFastDouble(dparam.param, image);
        model3D.setAmplitude(paramImage.A);
    }

    //**************************************************************************//
    //*************************Processing computation***************************//
    //**************************************************************************//
    /**
     * this method enable to launch and show the result of the computation
     *
     * @param nbIter is the number of iterations
     */
    public void run(int nbIter) {
        // The save path is asked for before the fit so the user is not prompted after a long run.
        // The fitted values are written only after phase_retrieve_zernike returns.
        String path = FileVectorLoader.chooseSavingPath("Please, select a file to save the data");
        phase_retrieve_zernike(nbIter);
        dparam.save(path);
    }

    /**
     * core method: iteratively fits the Zernike phase, then the Gaussian
     * kernel sigma and the z weight, and shows the resulting PSF model
     *
     * @param iterations is the total number of iterations
     */
    private void phase_retrieve_zernike(int iterations) {
        double[][][] stack = image;
        int stack_size = stack.length;
        double stack_center = center;
        double epsilon = 1e-4;

        double[][][] sres = new double[stack.length][stack[0].length][stack[0][0].length];

        int maxorder = 1;
        double lik = Double.MAX_VALUE;
        for (int t = 0; t < iterations; t++) {
            IJ.log("remaining iterations: " + (iterations - t));
            long start = System.currentTimeMillis();

            //update coefficient
            lik = updatePhaseZernike(stack, deltaZ);

            //update parameters
            if (t > iterations / 2) {
                lik = updateSigmaGaussianKernel(stack, deltaZ);
                lik = updateWeightZ(stack, deltaZ);
            }
            IJ.log("sig " + dparam.param.sigmaGaussianKernel + "   wz " + dparam.param.getweightZ());
        }

        // Rebuilds the PSF at each slice's z with the final parameters. This result is shown, not
        // saved.
        for (int s = 0; s < stack.length; s++) {
            dparam.psf.computePSF(0, 0, deltaZ[s], 0);
            sres[s] = dparam.psf.getPSF();
        }

        ImageShow.imshow(sres, "PSF_model");
    }

    /**
     * updates every Zernike coefficient of the phase
     *
     * @param stack is the imaging stack reference
     * @param deltaZ is the z correspondance for each image
     */
    private double updatePhaseZernike(double[][][] stack, double[] deltaZ) {
        // A negative level selects every Zernike coefficient.
        return updatePhaseZernike(stack, deltaZ, -1);
    }

    //**************************************************************************//
    //*******************************others methods*****************************//
    //**************************************************************************//
    /**
     * updates the Zernike coefficients of the phase with a finite-difference
     * Newton step followed by a line search
     *
     * @param stack is the imaging stack reference
     * @param deltaZ is the z correspondance for each image
     * @param complexityZerike is the level of zernike polynomial which complexy
     * is below (negative for all)
     */
    private double updatePhaseZernike(double[][][] stack, double[] deltaZ, int complexityZerike) {

        double h = 0.001;
        double lastLikelihood = -1;
        // run through each zernike order
        for (int p = 0; p < dparam.phaseZer.numCoef; p++) {

            // check whether the polynomial is superversed
            if ((dparam.phaseZer.complexity[p] < complexityZerike) || (complexityZerike < 0)) {

                // gradient x-h
                dparam.psf.updatePhase(dparam.phaseZer.computeCombination(p, -h));
                // Each likelihood read follows a full rebuild: a PSF for every slice, then the
                // model with background B, so it reflects the phase just set.
                for (int s = 0; s < stack.length; s++) {
                    compute2DModel(s, deltaZ[s]);
                }
                addPhotons(paramImage.B);
                double lik1 = model3D.getLikelihood(methodLikelihood);

                // gradient x
                dparam.psf.updatePhase(dparam.phaseZer.computeCombination());
                for (int s = 0; s < stack.length; s++) {
                    compute2DModel(s, deltaZ[s]);
                }
                addPhotons(paramImage.B);
                double lik2 = model3D.getLikelihood(methodLikelihood);
                lastLikelihood = lik2;

                // gradient x+h
                dparam.psf.updatePhase(dparam.phaseZer.computeCombination(p, +h));
                for (int s = 0; s < stack.length; s++) {
                    compute2DModel(s, deltaZ[s]);
                }
                addPhotons(paramImage.B);
                double lik3 = model3D.getLikelihood(methodLikelihood);

                // compute the new phase
                double save = dparam.phaseZer.getA(p);
                double grad = 0;
                // Step = first derivative / |second derivative|, both from central differences.
                // The absolute value keeps the step downhill where curvature is negative, and
                // exactly zero curvature falls back to the plain gradient. For example, with h
                // 0.001, lik1 10.2, lik2 10 and lik3 10.1, the derivative is -50 and the curvature
                // 300000. The step is about -1.7e-4, so the coefficient rises by about 1.7e-4 at
                // gamma 1.
                if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0) {
                    grad = (lik3 - lik1) / (2 * h);
                } else {
                    grad = (lik3 - lik1) / (2 * h) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));
                }
                boolean found = false;
                // gamma takes only the values 1 and 0.1; 0.01 already fails the 0.02 bound.
                for (double gamma = 1.; gamma > 0.02; gamma /= 10.) {
                    dparam.phaseZer.setA(p, save - gamma * grad);
                    dparam.psf.updatePhase(dparam.phaseZer.computeCombination());
                    for (int s = 0; s < stack.length; s++) {
                        compute2DModel(s, deltaZ[s]);
                    }
                    addPhotons(paramImage.B);
                    double lik = model3D.getLikelihood(methodLikelihood);

                    // A step is kept only if it strictly lowers the likelihood below the value at
                    // the unchanged coefficient; otherwise the coefficient is restored.
                    if (lik < lik2) {
                        lastLikelihood = lik;
                        found = true;
                        break;
                    } else {
                        dparam.phaseZer.setA(p, save);
                    }
                }
                // After a rejected step the PSF still holds the rejected phase, so the restored
                // coefficients are applied again.
                if (!found) {
                    dparam.psf.updatePhase(dparam.phaseZer.computeCombination());
                }
            }
        }
        // Returns the likelihood of the last coefficient processed, or -1 when none was selected.
        return lastLikelihood;
    }

    /**
     * Same probe, Newton step and line search as for the Zernike coefficients, applied to sigma.
     * The probes hand sigma plus or minus h to the PSF without assigning
     * dparam.param.sigmaGaussianKernel.
     */
    private double updateSigmaGaussianKernel(double[][][] stack, double[] deltaZ) {
        double h = 0.001;
        double lastLikelihood = -1;

        // gradient x-h
        dparam.psf.updateSigmaGaussianKernel(dparam.param.sigmaGaussianKernel - h);
        for (int s = 0; s < stack.length; s++) {
            compute2DModel(s, deltaZ[s]);
        }
        addPhotons(paramImage.B);
        double lik1 = model3D.getLikelihood(methodLikelihood);

        // gradient x
        dparam.psf.updateSigmaGaussianKernel(dparam.param.sigmaGaussianKernel);
        for (int s = 0; s < stack.length; s++) {
            compute2DModel(s, deltaZ[s]);
        }
        addPhotons(paramImage.B);
        double lik2 = model3D.getLikelihood(methodLikelihood);
        lastLikelihood = lik2;

        // gradient x+h
        dparam.psf.updateSigmaGaussianKernel(dparam.param.sigmaGaussianKernel + h);
        for (int s = 0; s < stack.length; s++) {
            compute2DModel(s, deltaZ[s]);
        }
        addPhotons(paramImage.B);
        double lik3 = model3D.getLikelihood(methodLikelihood);

        // compute the new sigma
        double save = dparam.param.sigmaGaussianKernel;
        double grad = 0;
        if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0) {
            grad = (lik3 - lik1) / (2 * h);
        } else {
            grad = (lik3 - lik1) / (2 * h) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));
        }
        boolean found = false;
        for (double gamma = 1.; gamma > 0.02; gamma /= 10.) {
            // The field and the PSF are set together so the field matches the model being scored.
            dparam.param.sigmaGaussianKernel = save - gamma * grad;
            dparam.psf.updateSigmaGaussianKernel(dparam.param.sigmaGaussianKernel);
            for (int s = 0; s < stack.length; s++) {
                compute2DModel(s, deltaZ[s]);
            }
            addPhotons(paramImage.B);
            double lik = model3D.getLikelihood(methodLikelihood);

            if (lik < lik2) {
                lastLikelihood = lik;
                found = true;
                break;
            } else {
                dparam.param.sigmaGaussianKernel = save;
            }
        }
        if (!found) {
            // Reapplies the restored sigma, because the PSF still holds the last rejected one.
            dparam.psf.updateSigmaGaussianKernel(dparam.param.sigmaGaussianKernel);
        }
        return lastLikelihood;
    }

    /**
     * Same scheme for the z weight, which is held in dparam.param. wSave is taken before probing
     * so the probes can be undone.
     */
    private double updateWeightZ(double[][][] stack, double[] deltaZ) {
        double h = 0.001;
        double lastLikelihood = -1;
        double wSave = dparam.param.getweightZ();

        // gradient x-h
        dparam.param.updateweightZ(wSave - h);
        for (int s = 0; s < stack.length; s++) {
            compute2DModel(s, deltaZ[s]);
        }
        addPhotons(paramImage.B);
        double lik1 = model3D.getLikelihood(methodLikelihood);

        // gradient x
        dparam.param.updateweightZ(wSave);
        for (int s = 0; s < stack.length; s++) {
            compute2DModel(s, deltaZ[s]);
        }
        addPhotons(paramImage.B);
        double lik2 = model3D.getLikelihood(methodLikelihood);
        lastLikelihood = lik2;

        // gradient x+h
        dparam.param.updateweightZ(wSave + h);
        for (int s = 0; s < stack.length; s++) {
            compute2DModel(s, deltaZ[s]);
        }
        addPhotons(paramImage.B);
        double lik3 = model3D.getLikelihood(methodLikelihood);

        // compute the new weight
        double save = wSave;
        double grad = 0;
        if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0) {
            grad = (lik3 - lik1) / (2 * h);
        } else {
            grad = (lik3 - lik1) / (2 * h) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));
        }
        boolean found = false;
        for (double gamma = 1.; gamma > 0.02; gamma /= 10.) {
            dparam.param.updateweightZ(save - gamma * grad);
            for (int s = 0; s < stack.length; s++) {
                compute2DModel(s, deltaZ[s]);
            }
            addPhotons(paramImage.B);
            double lik = model3D.getLikelihood(methodLikelihood);

            if (lik < lik2) {
                lastLikelihood = lik;
                found = true;
                break;
            } else {
                dparam.param.updateweightZ(save);
            }
        }
        if (!found) {
            // Restores the starting weight after both steps were rejected.
            dparam.param.updateweightZ(wSave);
        }
        return lastLikelihood;
    }

    /**
     * Only z differs between slices; the other PSF arguments stay 0. The result goes into slice
     * posit of the model.
     */
    void compute2DModel(int posit, double z) {
        dparam.psf.computePSF(0, 0, z, 0);
        model3D.setPSF(dparam.psf.getPointerPSF(), posit);
    }

    double computeLikelihoodPoisson(double[][][] I, double[][][] M) {
        double som = 0;
        for (int i = 0; i < I[0].length; i++) {
            for (int ii = 0; ii < I[0][0].length; ii++) {
                for (int z = 0; z < I.length; z++) {
                    som += M[z][i][ii] - I[z][i][ii] * Math.log(M[z][i][ii]);
                }
            }
        }
        return som;
    }

    /**
     * Builds the full model from the per-slice PSFs plus background B. It is called after every
     * set of compute2DModel calls and before each likelihood read.
     */
    void addPhotons(double B) {
        model3D.computeModel(B);
    }

}
