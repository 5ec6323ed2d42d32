/*
 * Fits a pupil phase, held as coefficients in DataPhase, to a measured 3D stack of a point source
 * by lowering a Poisson or Gaussian likelihood computed by Model3DJCudaFastDouble. Construction
 * pads each slice to a square power-of-two size, builds a per-slice signal mask to estimate the
 * amplitude A and background B, and gives each slice a defocus relative to the focus slice. The
 * public drivers then repeat coordinate updates. Each update probes a value, calls compute2DModel
 * for every slice to put the PSF into model3D, scales each slice with addPhotons, and reads the
 * likelihood. The state shared across calls is the phase loaded in dparam.psf, the model3D slots
 * and the arrays A and B.
 */
package classes;

import classes.cudaProcess.DataPhase;
import classes.cudaProcess.GaussianKernel;
import classes.cudaProcess.Model3DJCudaFastDouble;

import ij.IJ;
import ij.gui.Plot;

import java.awt.Color;
import java.util.Arrays;

public class PhaseRetrievalZernike {

	/**
	 * Stack after zero padding to a square power-of-two size; rebuilt in phaseRetrievalZernike and
	 * handed to model3D.
	 */
	double[][][] image;
	/**
	 * Defocus of each slice, (s - center) * zstep, passed to every PSF computation.
	 */
	public double[] deltaZ;
	int w, h;
	double tmp = 0;
	double error = Double.MAX_VALUE;
	/**
	 * Slice index taken as focus; the first constructor uses image.length / 2 with integer
	 * division, so 7 slices give 3.0 and 8 give 4.0.
	 */
	double center;
	/**
	 * Holds one PSF slot per slice and builds from them the stack model whose likelihood every
	 * update compares.
	 */
	public Model3DJCudaFastDouble model3D;
	/**
	 * 0 selects the Poisson likelihood and 1 the Gaussian one; passed unchanged to every
	 * getLikelihood call.
	 */
	int methodLikelihood = 0;
	/**
	 * Per-slice amplitude A and background B passed with each slice to computeModel; set by
	 * initPhotonAndBackgroundNumber, and A may later be refined slice by slice.
	 */
	double[] A, B;
	/**
	 * Lateral source position per slice; only allocated here, so every PSF is computed at 0, 0.
	 */
	double positx[], posity[];

	DataPhase dparam;

	/**
	 * A method string starting with "gaussian" selects the Gaussian likelihood, and any other
	 * string selects Poisson.
	 */
	public PhaseRetrievalZernike(double[][][] image, DataPhase dparam, String method) {
		if (method.startsWith("gaussian")) {
			methodLikelihood = 1;
			IJ.log("gaussian method");
		} else {
			methodLikelihood = 0;
			IJ.log("poisson method");
		}
		
		center = (double) (image.length / 2);
		IJ.log("center is : " + center + "  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		phaseRetrievalZernike(image, dparam);
	}

	/**
	 * Same as the other constructor, but takes the focus slice explicitly, which may be
	 * fractional: 3.5 places the focus between slices 3 and 4.
	 */
	public PhaseRetrievalZernike(double[][][] image, DataPhase dparam, double center, String method) {
		if (method.startsWith("gaussian")) {
			methodLikelihood = 1;
			IJ.log("gaussian method");
		} else {
			methodLikelihood = 0;
			IJ.log("poisson method");
		}
		this.center = center;
		phaseRetrievalZernike(image, dparam);
	}

	/**
	 * Sets the output size to the padded size before model3D and the background estimate are
	 * built, and fills deltaZ last.
	 */
	private void phaseRetrievalZernike(double[][][] image, DataPhase dparam) {
		this.dparam = dparam;
		int size1 = image[0].length;
		int size2 = image[0][0].length;
		int p = Math.max(size1, size2);
		// Smallest power of two at least as large as the larger side: for 60 by 50 slices,
		// log2(60) is about 5.9, which rounds up to 6, giving 64.
		int sizePow = (int) Math.pow(2, (int) Math.ceil(Math.log(p) / Math.log(2)));
		int sizeFinal = sizePow;
		double[][][] imFinal = new double[image.length][sizeFinal][sizeFinal];
		int diffX, diffY;
		// Offsets that center the data: (64 - 60) / 2 = 2 and (64 - 50) / 2 = 7; when the
		// difference is odd, the extra zero row or column falls on the far side.
		diffX = (sizeFinal - size1) / 2;
		diffY = (sizeFinal - size2) / 2;
		for (int i = 0; i < imFinal.length; i++) {
			for (int ii = 0; ii < imFinal[0].length; ii++) {
				for (int iii = 0; iii < imFinal[0][0].length; iii++) {
					imFinal[i][ii][iii] = 0;
				}
			}

			for (int ii = 0, jj = diffX; ii < image[0].length; ii++, jj++) {
				for (int iii = 0, jjj = diffY; iii < image[0][0].length; iii++, jjj++) {
					imFinal[i][jj][jjj] = image[i][ii][iii];
				}
			}
		}
		this.image = imFinal;
		dparam.setSizeoutput(sizeFinal);
		A = new double[imFinal.length];

		model3D = new Model3DJCudaFastDouble(dparam.param, this.image);
		w = sizeFinal;
		h = sizeFinal;
		// Receives the unpadded argument, not this.image, so the mask and estimates use the
		// measured pixels; it reads sizeImage by sizeImage pixels per slice, with sizeImage taken
		// from the first dimension, so slices are expected to be square.
		initPhotonAndBackgroundNumber(image);
		deltaZ = new double[image.length];
		IJ.log("center is : " + center + "  !!!!!!!!!!\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7!!!!!!!");
		for (int s = 0; s < image.length; s++) {
			// With 5 slices, center 2 and zstep 0.1 this gives -0.2, -0.1, 0, 0.1, 0.2.
			deltaZ[s] = (s - center) * dparam.param.zstep;

		}

		positx = new double[image.length];
		posity = new double[image.length];

	}

	/**
	 * Asks for the save path first, shows the stack generated from the starting phase, runs
	 * phase-only iterations, then saves dparam to that path.
	 */
	public void phase_retrieveZernike(int nbIter) {
		String path = FileVectorLoader.chooseSavingPath("Please, select a file to save the data");
		int taille = image.length;
		if (image.length % 2 == 0) {
			taille = image.length - 1;
			IJ.log("PROBLEME IMAGE SIZE. it should already be multiple of 2");
		}
		double sres[][][] = new double[image.length][][];
		for (int s = 0; s < image.length; s++) {
			dparam.psf.computePSF(positx[s], posity[s], deltaZ[s], 0);
			sres[s] = dparam.psf.getPSF();
		}
		ImageShow.imshow(sres, "stack_gen_Init");
		phase_retrieve_zernike(nbIter);
		dparam.save(path);
		
	}

	/**
	 * Same flow, but each iteration updates the phase and then the per-slice amplitudes, with no
	 * display of the starting stack.
	 */
	public void phase_retrieveZernikeRefine(int nbIter) {
		String path = FileVectorLoader.chooseSavingPath("Please, select a file to save the data");
		int taille = image.length;
		if (image.length % 2 == 0) {
			taille = image.length - 1;
			IJ.log("PROBLEME IMAGE SIZE. it should already be multiple of 2");
		}
		phase_retrieve_zernike_refine_phase(nbIter);
		dparam.save(path);
	}

	/**
	 * Marks the signal pixels of each slice, fits a linear background over the slice index, then
	 * sums the signal above it and smooths those sums into A.
	 */
	public void initPhotonAndBackgroundNumber(double[][][] image) {

		double tailleFiltre = 1;

		int sizeImage = image[0].length;
		GaussianKernel gk = new GaussianKernel(sizeImage, tailleFiltre, 0);
		double[][][] tmp = new double[image.length][sizeImage][sizeImage];
		boolean[][][] isPSF = new boolean[image.length][sizeImage][sizeImage];
		double[][][] tmpFilt = new double[image.length][sizeImage][sizeImage];

		double[] photonNumber = new double[image.length];
		// Anscombe transform of each slice, then gaussian filtering
		for (int z = 0; z < image.length; z++) {
			photonNumber[z] = 0;
			for (int i = 0; i < sizeImage; i++) {
				for (int ii = 0; ii < sizeImage; ii++) {
					photonNumber[z] += image[z][i][ii];
					tmp[z][i][ii] = 2 * Math.sqrt(image[z][i][ii] + 3.0 / 8.0);
				}
			}
			// The same kernel filters every slice in turn; getImage writes the result into
			// tmpFilt[z].
			gk.setImage(tmp[z]);
			gk.filter();
			gk.getImage(tmpFilt[z]);
		}

		// mean background computation
		double meanback = 0;
		double count = 0;
		{
			// The four loops visit a two-pixel-wide frame: rows 0 and n-1, columns 0 and n-1, then
			// columns 1 and n-2, then rows 1 and n-2 from column 2. The strides n-1 and n-3 each
			// hit exactly two indices, so for n = 64 they give rows 0 and 63, then 1 and 62.
			for (int i = 0; i < image.length; i++) {
				for (int ii = 0; ii < image[0].length; ii += image[0].length - 1) {
					for (int iii = 0; iii < image[0][0].length; iii++) {
						meanback += tmpFilt[i][ii][iii];
						count++;
					}

				}
				for (int ii = 1; ii < image[0].length - 1; ii++) {
					for (int iii = 0; iii < image[0][0].length; iii += image[0][0].length - 1) {
						meanback += tmpFilt[i][ii][iii];
						count++;
					}

				}

				for (int ii = 1; ii < image[0].length - 1; ii++) {
					for (int iii = 1; iii < image[0][0].length - 1; iii += image[0][0].length - 3) {
						meanback += tmpFilt[i][ii][iii];
						count++;
					}

				}
				for (int ii = 1; ii < image[0].length; ii += image[0].length - 3) {
					for (int iii = 2; iii < image[0][0].length; iii++) {
						meanback += tmpFilt[i][ii][iii];
						count++;
					}

				}

			}
		}
		// Mean of the filtered frame, which serves as the noise reference in the transformed
		// scale.
		meanback = meanback / count;
		// standard deviation computation
		double std = 0;
		{
			for (int i = 0; i < image.length; i++) {

				for (int ii = 0; ii < image[0].length; ii += image[0].length - 1) {
					for (int iii = 0; iii < image[0][0].length; iii++) {
						std += (tmpFilt[i][ii][iii] - meanback) * (tmpFilt[i][ii][iii] - meanback);
					}

				}
				for (int ii = 1; ii < image[0].length - 1; ii++) {
					for (int iii = 0; iii < image[0][0].length; iii += image[0][0].length - 1) {
						std += (tmpFilt[i][ii][iii] - meanback) * (tmpFilt[i][ii][iii] - meanback);
					}

				}

				for (int ii = 1; ii < image[0].length - 1; ii++) {
					for (int iii = 1; iii < image[0][0].length - 1; iii += image[0][0].length - 3) {
						std += (tmpFilt[i][ii][iii] - meanback) * (tmpFilt[i][ii][iii] - meanback);
					}

				}
				for (int ii = 1; ii < image[0].length; ii += image[0].length - 3) {
					for (int iii = 2; iii < image[0][0].length; iii++) {
						std += (tmpFilt[i][ii][iii] - meanback) * (tmpFilt[i][ii][iii] - meanback);
					}

				}

			}
		}
		std = std / count;
		std = Math.sqrt(std);
		// A pixel counts as signal only if it exceeds the frame mean plus two standard deviations.
		meanback = meanback + 2 * std;

		// Window buffer for the erosion: with tailleFiltre 1 the window is (2*1+1)^2 = 9 pixels.
		double[] vect4errode = new double[(2 * (int) Math.ceil(tailleFiltre) + 1) * (2 * (int) Math.ceil(tailleFiltre) + 1)];
		IJ.log("meanBack + stdBack  " + meanback);
		ImageShow.imshow((tmpFilt));

		for (int i = 0; i < tmpFilt.length; i++) {
			for (int ii = 0; ii < tmpFilt[0].length; ii++) {
				for (int iii = 0; iii < tmpFilt[0][0].length; iii++) {
					// tmp is reset to -1 so that pixels the erosion skips can never enter the
					// mask; values at or below the threshold become -1.
					tmp[i][ii][iii] = -1;
					isPSF[i][ii][iii] = false;
					tmpFilt[i][ii][iii] = tmpFilt[i][ii][iii] - meanback;
					if (tmpFilt[i][ii][iii] <= 0) {
						tmpFilt[i][ii][iii] = -1;
					}

				}

			}

			// The same frame used for the statistics is forced to -1 and never enters the mask.
			for (int ii = 0; ii < image[0].length; ii += image[0].length - 1) {
				for (int iii = 0; iii < image[0][0].length; iii++) {
					tmpFilt[i][ii][iii] = -1;
				}

			}
			for (int ii = 1; ii < image[0].length - 1; ii++) {
				for (int iii = 0; iii < image[0][0].length; iii += image[0][0].length - 1) {
					tmpFilt[i][ii][iii] = -1;
				}

			}
			for (int ii = 1; ii < image[0].length - 1; ii++) {
				for (int iii = 1; iii < image[0][0].length - 1; iii += image[0][0].length - 3) {
					tmpFilt[i][ii][iii] = -1;
				}

			}
			for (int ii = 1; ii < image[0].length; ii += image[0].length - 3) {
				for (int iii = 2; iii < image[0][0].length; iii++) {
					tmpFilt[i][ii][iii] = -1;
				}

			}

			int a, aa;
			// erosion: a pixel stays in the PSF only if its whole neighborhood is above background
			for (int ii = 2; ii < tmpFilt[0].length - 2; ii++) {
				for (int iii = 2; iii < tmpFilt[0][0].length - 2; iii++) {
					// After sorting, the first entry is the window minimum, which is positive only
					// if all 9 neighbours exceed the threshold; the bounds 2 to n-3 keep the
					// window inside the slice.
					if (tmpFilt[i][ii][iii] > 0) {
						int k = 0;
						for (a = -(int) Math.ceil(tailleFiltre); a <= (int) Math.ceil(tailleFiltre); a++) {
							for (aa = -(int) Math.ceil(tailleFiltre); aa <= (int) Math.ceil(tailleFiltre); aa++) {
								vect4errode[k] = tmpFilt[i][ii + a][iii + aa];
								k++;

							}

						}
						Arrays.sort(vect4errode);
						tmp[i][ii][iii] = vect4errode[0];
					}

					if (tmp[i][ii][iii] > 0) {
						isPSF[i][ii][iii] = true;
					}
				}
			}
		}

		// The kernel is released only after every slice has been filtered.
		gk.free();

		{// hyp : baseline increases linearly
			// B[0][z] is the mean of the raw pixels outside the mask; a slice whose pixels all lie
			// in the mask leaves countslice at 0 and gets NaN.
			double[][] B = new double[1][image.length];
			double[][] xAxis = new double[1][image.length];
			double newMeanBcg = 0;
			double countnew = 0;
			int sizeneighborhood = 15;
			for (int z = 0; z < image.length; z++) {
				B[0][z] = 0;
				xAxis[0][z] = z;
				double countslice = 0;

				for (int i = 0; i < sizeImage; i++) {
					for (int ii = 0; ii < sizeImage; ii++) {
						if (!isPSF[z][i][ii]) {

							newMeanBcg += image[z][i][ii];
							B[0][z] += image[z][i][ii];
							countslice++;
							countnew++;
						}
					}
				}
				B[0][z] = B[0][z] / countslice;
			}
			newMeanBcg = newMeanBcg / countnew;
			this.B = new double[image.length];
			// The linear fit smooths the slice backgrounds, and this.B[z] takes the fitted value
			// at index z rather than the raw mean.
			PolynomialFit pfB = new PolynomialFit(1, B, xAxis);
			pfB.run();
			double[] v = new double[1];
			for (int z = 0; z < image.length; z++) {
				v[0] = xAxis[0][z];
				v = pfB.transform(v);
				this.B[z] = v[0];
				IJ.write("" + B[0][z] + " " + this.B[z]);
			}
			IJ.write("");

			double[][] A = new double[1][image.length];
			this.A = new double[image.length];
			// The scalar background stored in dparam is the mean over all unmasked pixels of the
			// stack, not the fitted per-slice values.
			dparam.param.B = newMeanBcg;
			IJ.log("mean Back=" + newMeanBcg);
			IJ.log("warning no fit of background : +5 added");
			for (int z = 0; z < image.length; z++) {
				A[0][z] = 0;

				for (int i = 0; i < sizeImage; i++) {
					for (int ii = 0; ii < sizeImage; ii++) {
						// Only the positive excess inside the mask is summed: masked pixels 120
						// and 95 with B 100 add 20 and nothing.
						if ((isPSF[z][i][ii]) && (image[z][i][ii] - this.B[z] > 0)) {
							A[0][z] += image[z][i][ii] - this.B[z];
						}

					}

				}

			}
			// Same fitting with 6 in place of the linear 1; this.A then holds the fitted values,
			// which are what the model uses.
			PolynomialFit pf = new PolynomialFit(6, A, xAxis);
			pf.run();
			for (int z = 0; z < image.length; z++) {
				v[0] = xAxis[0][z];
				v = pf.transform(v);
				this.A[z] = v[0];
				IJ.write("" + A[0][z] + " " + this.A[z]);
			}
		}

	}

	// coarse estimation of the photon number and the background
	@SuppressWarnings("unused")
	private double[] initPhotonAndBackgroundNumberOld(double[][][] image) {
		// Returns {thetaA, thetaB}: the frame mean as background and a per-slice average of the
		// excess photons.
		double thetaA = 1;
		double thetaB = 0;
		// compute background mean and variance
		double meanback = 0;
		double count = 0;
		for (int i = 0; i < image.length; i++) {
			double[][] I = image[i];
			// Border rows, then border columns; the column loop starts at row 0, so the four
			// corners are counted twice.
			for (int ii = 0; ii < I.length; ii += I.length - 1) {
				for (int iii = 0; iii < I[0].length; iii++) {
					meanback += I[ii][iii];
					count++;
				}

			}
			for (int ii = 0; ii < I.length; ii++) {
				for (int iii = 0; iii < I[0].length; iii += I[0].length - 1) {
					meanback += I[ii][iii];
					count++;
				}

			}

		}
		meanback = meanback / count;

		double std = 0;
		for (int i = 0; i < image.length; i++) {
			double[][] I = image[i];
			for (int ii = 0; ii < I.length; ii += I.length - 1) {
				for (int iii = 0; iii < I[0].length; iii++) {
					std += (I[ii][iii] - meanback) * (I[ii][iii] - meanback);
				}

			}
			for (int ii = 0; ii < I.length; ii++) {
				for (int iii = 0; iii < I[0].length; iii += I[0].length - 1) {
					std += (I[ii][iii] - meanback) * (I[ii][iii] - meanback);
				}

			}

		}
		std = std / count;
		std = Math.sqrt(std);
		thetaB = meanback;
		// if the count is too small, recompute it with the mean background only
		double photonCount = 0;
		for (int i = 0; i < image.length; i++) {
			double[][] I = image[i];
			for (int ii = 0; ii < I.length; ii++) {
				for (int iii = 0; iii < I[0].length; iii++) {
					// Excess over mean plus one standard deviation, summed across slices as they
					// are visited.
					photonCount += I[ii][iii] - (meanback + std);
				}

			}

			// When the running total falls below three times the background, it is replaced by
			// this slice's excess over the mean alone.
			if (photonCount < 3 * meanback) {
				photonCount = 0;
				for (int ii = 0; ii < I.length; ii++) {
					for (int iii = 0; iii < I[0].length; iii++) {
						photonCount += I[ii][iii] - (meanback);
					}

				}
			}

		}
		thetaA = photonCount / image.length;

		double[] res = new double[2];
		res[0] = thetaA;
		res[1] = thetaB;
		return res;
	}

	/**
	 * Circular shift by half of each dimension, which swaps quadrants: for w = 4, rows 0, 1, 2, 3
	 * come from rows 2, 3, 0, 1. An odd size is logged and gives null.
	 */
	private double[][] shift2D(double[][] matrix) {
		int w = matrix.length;
		int h = matrix[0].length;
		if (w % 2 == 0 & h % 2 == 0) {
			double[][] res = new double[w][h];
			for (int i = 0; i < w; i++) {
				for (int ii = 0; ii < h; ii++) {
					res[i][ii] = matrix[(i + (w / 2)) % w][(ii + (h / 2)) % h];
				}
			}

			return res;

		} else {
			IJ.log("problem image size has to be even");
			return null;
		}

	}

	/**
	 * Same half-size circular shift applied to every slice of a stack.
	 */
	private double[][][] shift2D(double[][][] matrix) {
		int w = matrix[0].length;
		int h = matrix[0][0].length;
		if (w % 2 == 0 & h % 2 == 0) {
			double[][][] res = new double[matrix.length][w][h];
			for (int u = 0; u < matrix.length; u++) {
				for (int i = 0; i < w; i++) {
					for (int ii = 0; ii < h; ii++) {
						res[u][i][ii] = matrix[u][(i + (w / 2)) % w][(ii + (h / 2)) % h];
					}
				}
			}
			return res;

		} else {
			IJ.log("problem image size has to be even");
			return null;
		}

	}

	/**
	 * Runs the given number of phase-only rounds, logging the likelihood, A and B, and showing
	 * generated stacks along the way and at the end.
	 */
	public void phase_retrieve_zernike(int iterations) {
		double[][][] stack = image;
		int stack_size = stack.length;
		double stack_center = center;
		double[] weight = new double[stack_size];
		for (int s = 0; s < stack_size; s++)
			weight[s] = 1;

		double somstack = 0;
		for (int s = 0; s < stack_size; s++) {
			double somstackt = 0;
			for (int i = 0; i < w; i++) {
				for (int ii = 0; ii < h; ii++) {
					somstackt += stack[s][i][ii];

				}
			}
			somstack += somstackt;
		}
		somstack = somstack / stack_size;

		double epsilon = 0.0001;

		double sres[][][] = new double[stack.length][stack[0].length][stack[0][0].length];
		double lik = Double.MAX_VALUE;

		for (int t = 0; t < iterations; t++) {
			long tim = System.currentTimeMillis();
			// Coefficients whose complexity is below 4 + t are updated, so the first round fits
			// levels below 4 and each later round admits one more.
			int complexityZernike = 4 + t;
			lik = updatePhaseZernike(stack, deltaZ, complexityZernike);

			IJ.log("likelihood/Ph (" + t + ")   =  " + lik);
			IJ.log("A " + dparam.param.A + "  " + dparam.param.B + "  " + dparam.param.weightZ);
			String ss = "A ";
			for (int i = 0; i < A.length; i++) {
				ss = ss + A[i] + " ";
			}
			IJ.log("" + ss);

			// Every 20th round the model3D content is shown, and every 15th round the PSF stack;
			// the first two rounds are always shown.
			if ((t + 1) % 20 == 0) {
				for (int s = 0; s < stack.length; s++) {
					dparam.psf.computePSF(positx[s], posity[s], deltaZ[s], 0);
					sres[s] = dparam.psf.getPSF();
				}
				ImageShow.imshow(model3D.getModel(), "model");
			}
			if ((t + 1) % 15 == 0) {
				for (int s = 0; s < stack.length; s++) {
					dparam.psf.computePSF(positx[s], posity[s], deltaZ[s], 0);
					sres[s] = dparam.psf.getPSF();
				}

				ImageShow.imshow(sres, "stack_gen_" + t);

			}
			if (t < 2) {
				for (int s = 0; s < stack.length; s++) {
					dparam.psf.computePSF(positx[s], posity[s], deltaZ[s], 0);
					sres[s] = dparam.psf.getPSF();
				}
				ImageShow.imshow(sres, "stackgen" + t);
			}

			IJ.log("TIME " + t + "   " + (System.currentTimeMillis() - tim));

		}

		for (int s = 0; s < stack.length; s++) {

			dparam.psf.computePSF(positx[s], posity[s], deltaZ[s], 0);
			sres[s] = dparam.psf.getPSF();
		}
		ImageShow.imshow(sres, "stack_gen");
		ImageShow.imshow(stack, "stack output");

	}

	/**
	 * Alternates, in each round, a phase sweep limited by complexity with a per-slice amplitude
	 * update, logging both likelihoods.
	 */
	public void phase_retrieve_zernike_refine_phase(int iterations) {
		double[][][] stack = image;
		int stack_size = stack.length;
		double stack_center = center;
		double[] weight = new double[stack_size];
		for (int s = 0; s < stack_size; s++)
			weight[s] = 1;

		double somstack = 0;
		for (int s = 0; s < stack_size; s++) {
			double somstackt = 0;
			for (int i = 0; i < w; i++) {
				for (int ii = 0; ii < h; ii++) {
					somstackt += stack[s][i][ii];

				}
			}
			somstack += somstackt;
		}
		somstack = somstack / stack_size;

		double sres[][][] = new double[stack.length][stack[0].length][stack[0][0].length];

		for (int s = 0; s < stack.length; s++) {

			dparam.psf.computePSF(positx[s], posity[s], deltaZ[s], 0);
			sres[s] = dparam.psf.getPSF();
		}

		double epsilon = 0.0001;

		double lik = Double.MAX_VALUE;

		for (int t = 0; t < iterations; t++) {
			long tim = System.currentTimeMillis();
			int complexityZernike = 4 + t;

			int currentorder = complexityZernike;
			// Each iteration admits one more complexity level, as in phase_retrieve_zernike.
			lik = updatePhaseZernike(stack, deltaZ, currentorder);

			IJ.log("likelihood/Ph (" + t + ")   =  " + lik);
			// Runs after the phase sweep, so the amplitudes are fitted to the PSFs just accepted.
			lik = updateAZernike(stack, deltaZ);
			IJ.log("likelihood/A  (" + t + ")   =  " + lik + "     A=" + dparam.param.A);

		}

		for (int s = 0; s < stack.length; s++) {

			dparam.psf.computePSF(positx[s], posity[s], deltaZ[s], 0);
			sres[s] = dparam.psf.getPSF();
		}
		ImageShow.imshow(sres, "stack_gen");

	}

	/**
	 * A limit of -1 lets every coefficient through the complexity test.
	 */
	private double updatePhaseZernike(double[][][] stack, double[] deltaZ) {
		return updatePhaseZernike(stack, deltaZ, -1);

	}

	/**
	 * Coordinate descent over the coefficients, each step computed by a finite-difference Newton
	 * rule and checked by a backtracking line search.
	 */
	@SuppressWarnings("unused")
	private double updatePhaseZernike(double[][][] stack, double[] deltaZ, int complexityZerike) {
		double h = 0.0001;

		double lik1, lik2, lik3;
		double grad, lik;
		boolean found;

		// Stays -1 when no coefficient passes the complexity test.
		double lastLikelihood = -1;

		// for each coefficient: Newton-like step from finite differences, then line search
		for (int p = 0; p < dparam.phaseZer.numCoef; p++) {
			if (dparam.phaseZer.complexity[p] < complexityZerike || complexityZerike < 0) {
				// Each probe loads a phase, recomputes every slice PSF, rescales by A and B, and
				// takes the whole-stack likelihood; the three probes sit at -h, 0 and +h on
				// coefficient p.
				dparam.psf.updatePhase(dparam.phaseZer.computeCombination(p, -h));
				for (int s = 0; s < stack.length; s++) {
					compute2DModel(s, deltaZ[s]);
				}
				addPhotons(A, B);
				lik1 = model3D.getLikelihood(methodLikelihood);

				// The central probe is the reference a trial step must beat, and the value
				// returned when no step is accepted.
				dparam.psf.updatePhase(dparam.phaseZer.computeCombination());
				for (int s = 0; s < stack.length; s++) {
					compute2DModel(s, deltaZ[s]);
				}
				addPhotons(A, B);
				lik2 = model3D.getLikelihood(methodLikelihood);
				lastLikelihood = lik2;

				dparam.psf.updatePhase(dparam.phaseZer.computeCombination(p, h));
				for (int s = 0; s < stack.length; s++) {
					compute2DModel(s, deltaZ[s]);
				}
				addPhotons(A, B);
				lik3 = model3D.getLikelihood(methodLikelihood);

				double save = dparam.phaseZer.getA(p);
				grad = 0;
				// Gradient divided by the absolute curvature, so the step always goes downhill.
				// With likelihoods 10.2, 10, 10.1 at h = 1e-4: slope -500, curvature 3e7, step
				// -1.67e-5, and the coefficient rises by 1.67e-5.
				if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0)
					grad = (lik3 - lik1) / (2 * h);
				else
					grad = ((lik3 - lik1) / (2 * h)) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));

				found = false;
				// gamma takes the values 1 and 0.1 (0.01 fails the test), and each trial starts
				// again from save.
				for (double gamma = 1; gamma > 0.02; gamma /= 10) {
					dparam.phaseZer.setA(p, save - gamma * grad);
					dparam.psf.updatePhase(dparam.phaseZer.computeCombination());
					for (int s = 0; s < stack.length; s++) {
						compute2DModel(s, deltaZ[s]);
					}
					addPhotons(A, B);

					lik = model3D.getLikelihood(methodLikelihood);
					if (lik < lik2) {
						lastLikelihood = lik;
						found = true;
						break;
					} else
						dparam.phaseZer.setA(p, save);

				}
				// A rejected trial leaves its phase loaded in the PSF, so the phase of the
				// restored coefficient is reloaded.
				if (!found) {
					dparam.psf.updatePhase(dparam.phaseZer.computeCombination());
				}
			}
		}
		// Likelihood after the last eligible coefficient, not a sum over coefficients.
		return lastLikelihood;

	}

	/**
	 * Same three-probe Newton step and line search, applied to the single weightZ stored in
	 * dparam.param.
	 */
	double updateWeightZernike(double[][][] stack, double[] deltaZ) {
		double weightZ = dparam.param.getweightZ();
		double h = 0.0001;

		double lik1, lik2, lik3;
		double grad, lik;

		boolean found;

		double lastLikelihood = -1;

		dparam.param.updateweightZ(weightZ - h);

		for (int s = 0; s < stack.length; s++) {

			compute2DModel(s, deltaZ[s]);

		}
		addPhotons(A, B);
		lik1 = model3D.getLikelihood(methodLikelihood);

		dparam.param.updateweightZ(weightZ);
		for (int s = 0; s < stack.length; s++) {

			compute2DModel(s, deltaZ[s]);

		}
		addPhotons(A, B);
		lik2 = model3D.getLikelihood(methodLikelihood);
		lastLikelihood = lik2;
		dparam.param.updateweightZ(weightZ + h);
		for (int s = 0; s < stack.length; s++) {

			compute2DModel(s, deltaZ[s]);

		}
		addPhotons(A, B);
		lik3 = model3D.getLikelihood(methodLikelihood);

		double save = weightZ;
		grad = 0;
		if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0)
			grad = (lik3 - lik1) / (2 * h);
		else
			grad = ((lik3 - lik1) / (2 * h)) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));

		found = false;
		// Each rejected trial resets weightZ to save, so both trials step from the same point.
		for (double gamma = 1; gamma > 0.02; gamma /= 10) {

			weightZ = (weightZ - gamma * grad);
			dparam.param.updateweightZ(weightZ);
			for (int s = 0; s < stack.length; s++) {

				compute2DModel(s, deltaZ[s]);

			}
			addPhotons(A, B);
			lik = model3D.getLikelihood(methodLikelihood);
			if (lik < lik2) {
				lastLikelihood = lik;
				found = true;
				break;
			} else
				weightZ = save;

		}
		if (!found) {
			dparam.param.updateweightZ(save);
		}
		return lastLikelihood;
	}

	/**
	 * Same scheme for weightTMP.
	 */
	double updateWeightTMPZernike(double[][][] stack, double[] deltaZ) {
		double weightTMP = dparam.param.getweightTMP();
		double h = 0.0001;

		double lik1, lik2, lik3;
		double grad, lik;

		boolean found;

		double lastLikelihood = -1;
		dparam.param.updateweightTMP(weightTMP - h);
		for (int s = 0; s < stack.length; s++) {

			compute2DModel(s, deltaZ[s]);

		}
		addPhotons(A, B);
		lik1 = model3D.getLikelihood(methodLikelihood);

		dparam.param.updateweightTMP(weightTMP);
		for (int s = 0; s < stack.length; s++) {

			compute2DModel(s, deltaZ[s]);

		}
		addPhotons(A, B);
		lik2 = model3D.getLikelihood(methodLikelihood);
		lastLikelihood = lik2;
		dparam.param.updateweightTMP(weightTMP + h);
		for (int s = 0; s < stack.length; s++) {

			compute2DModel(s, deltaZ[s]);

		}
		addPhotons(A, B);
		lik3 = model3D.getLikelihood(methodLikelihood);

		double save = weightTMP;
		grad = 0;
		if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0)
			grad = (lik3 - lik1) / (2 * h);
		else
			grad = ((lik3 - lik1) / (2 * h)) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));

		found = false;
		for (double gamma = 1; gamma > 0.02; gamma /= 10) {
			weightTMP = (weightTMP - gamma * grad);
			dparam.param.updateweightTMP(weightTMP);
			for (int s = 0; s < stack.length; s++) {

				compute2DModel(s, deltaZ[s]);

			}
			addPhotons(A, B);
			lik = model3D.getLikelihood(methodLikelihood);
			if (lik < lik2) {
				lastLikelihood = lik;
				found = true;
				break;
			} else
				weightTMP = save;

		}
		if (!found) {
			dparam.param.updateweightTMP(save);
		}
		return lastLikelihood;
	}

	/**
	 * Fits each slice's amplitude separately against that slice's own likelihood, then stores the
	 * mean amplitude in dparam.
	 */
	double updateAZernike(double[][][] stack, double[] deltaZ) {
		double h = 0.0001;
		String resa = "res a ";
		double save, grad, lik, lik1, lik2, lik3;
		boolean ok;
		double som = 0;
		double lastLikelihood = 0;
		for (int s = 0; s < stack.length; s++) {

			// Slot s must hold the current PSF before computeModel is called for slice s.
			compute2DModel(s, deltaZ[s]);

			model3D.computeModel(A[s] - h, s, B[s]);
			lik1 = model3D.getLikelihood(methodLikelihood, s);
			model3D.computeModel(A[s], s, B[s]);
			lik2 = model3D.getLikelihood(methodLikelihood, s);
			model3D.computeModel(A[s] + h, s, B[s]);
			lik3 = model3D.getLikelihood(methodLikelihood, s);

			save = A[s];
			grad = 0;
			if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0)
				grad = (lik3 - lik1) / (2 * h);
			else
				grad = ((lik3 - lik1) / (2 * h)) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));

			ok = false;

			// gamma takes the values 10, 1 and 0.1: three trials, starting larger than in the
			// phase update.
			for (double gamma = 10; gamma > 0.02; gamma /= 10) {

				A[s] = (A[s] - gamma * grad);

				model3D.computeModel(A[s], s, B[s]);
				lik = model3D.getLikelihood(methodLikelihood, s);
				if (lik < lik2) {
					// The result sums the per-slice likelihoods, accepted or unchanged.
					lastLikelihood += lik;

					ok = true;
					break;
				} else {

					A[s] = save;

				}
			}
			if (!ok) {
				lastLikelihood += lik2;
			}

			som += A[s];
			resa += A[s] + "  ";
		}
		dparam.param.A = som / stack.length;

		return lastLikelihood;

	}

	/* constraining A to be single valued*/
	@SuppressWarnings("unused")
	double updateAZernikeUniqueValue(double[][][] stack, double[] deltaZ) {
		double h = 0.0001;
		String resa = "res a ";
		double meanA = 0.0, save, grad, lik, lik1, lik2, lik3;
		boolean ok;

		double lastLikelihood = 0;
		for (int s = 0; s < stack.length; s++)
			meanA += A[s];
		meanA = meanA / (double) stack.length;
		for (int s = 0; s < stack.length; s++) {

			compute2DModel(s, deltaZ[s]);
			model3D.computeModel(meanA - h, s, B[s]);

		}
		lik1 = model3D.getLikelihood(methodLikelihood);

		for (int s = 0; s < stack.length; s++)

			model3D.computeModel(meanA, s, B[s]);

		lik2 = model3D.getLikelihood(methodLikelihood);

		for (int s = 0; s < stack.length; s++)
			model3D.computeModel(meanA + h, s, B[s]);

		lik3 = model3D.getLikelihood(methodLikelihood);

		save = meanA;
		grad = 0;
		if (Math.abs((lik3 + lik1 - 2 * lik2) / (h * h)) == 0)
			grad = (lik3 - lik1) / (2 * h);
		else
			grad = ((lik3 - lik1) / (2 * h)) / Math.abs((lik3 + lik1 - 2 * lik2) / (h * h));

		ok = false;

		// gamma takes the values 100, 10, 1 and 0.1: four trials from the same mean.
		for (double gamma = 100; gamma > 0.02; gamma /= 10) {
			meanA = (meanA - gamma * grad);
			for (int s = 0; s < stack.length; s++)

				model3D.computeModel(meanA, s, B[s]);

			lik = model3D.getLikelihood(methodLikelihood);

			if (lik < lik2) {
				lastLikelihood += lik;
				ok = true;
				break;
			} else {

				meanA = save;

			}
		}
		if (!ok) {
			lastLikelihood += lik2;
		}
		// Every slice gets the shared value, whether or not a step was accepted.
		for (int s = 0; s < stack.length; s++) {
			A[s] = meanA;
		}

		dparam.param.A = meanA;

		return lastLikelihood;

	}

	/**
	 * Returns a new array, PSF * A + B, leaving the input unchanged.
	 */
	double[][] addPhotons(double[][] PSF, double A, double B) {
		double[][] p = new double[PSF.length][PSF[0].length];
		for (int i = 0; i < PSF.length; i++) {
			for (int ii = 0; ii < PSF[0].length; ii++) {
				p[i][ii] = PSF[i][ii] * A + B;
			}
		}
		return p;
	}

	void addPhotons(double[] A, double[] B) {
		// Uses the PSFs already in the slots; the loop runs over A.length, so B needs at least as
		// many entries.
		for (int s = 0; s < A.length; s++) model3D.computeModel(A[s], s, B[s]);
	}

	/**
	 * Computes slice posit's PSF at its position and defocus, then hands the PSF pointer to
	 * model3D slot posit.
	 */
	void compute2DModel(int posit, double z) {
		dparam.psf.computePSF(positx[posit], posity[posit], z, 0);
		model3D.setPSF(dparam.psf.getPointerPSF(), posit);
	}

	/**
	 * Poisson negative log-likelihood without the log(I!) term: M = 2, I = 3 gives 2 - 3 ln 2 ≈
	 * -0.079. M must be positive; M = 0 gives an infinite or NaN term.
	 */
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

	public void free() {
		// Delegates to model3D.free, the resource this object holds directly.
		model3D.free();
	}

	/**
	 * Draws y against x as red circles over the yline curve, then opens the plot window.
	 */
	public void plot(double[] x, double[] y, double[] yline, String title, String xlabel, String ylabel) {
		Plot p = new Plot("" + title, xlabel, ylabel, x, yline);
		for (int ii = 0; ii < x.length; ii++) {
			p.setColor(Color.red);
			p.add("CIRCLE", x, y);

		}
		p.show();
	}

}
