/*
 * Smooths 3D volumes stored as double[i][j][k] arrays by explicit diffusion. gradient3D and its
 * two variants build six per-voxel arrays of one-sided neighbour differences or sums. diffCoef
 * turns a magnitude array into a coefficient that falls as the magnitude grows. adf,
 * adfInverseTest and adfBelhassen each copy the input and repeatedly add to it the flux built from
 * these arrays. adfBelhassen also rescales its input by the maximum, pre-smooths each iteration
 * with a caller-supplied weight cube and weights each axis by voxel spacing. The bar field gets
 * the fraction of iterations done and finally 1.
 */
package classes;

import ij.IJ;

public class Filtrage {
	/**
	 * Horizontal Sobel kernel filled by the constructor: rows 0 and 2 are -1, 0, 1 and the middle
	 * row is -2, 0, 2.
	 */
	private double[][] sobel = new double[3][3];

	/**
	 * Receives t/Tmax from each diffusion loop, then 1.0 when the loop ends.
	 */
	Bar bar;
	ImageStacks im;
	public double[] somme;
	private double moyenneGradient;

	public Filtrage() {
		sobel[0][0] = -1.0D;
		sobel[0][1] = 0.0D;
		sobel[0][2] = 1.0D;
		sobel[2][0] = -1.0D;
		sobel[2][2] = 1.0D;
		sobel[1][1] = 0.0D;
		sobel[2][1] = 0.0D;
		sobel[1][0] = -2.0D;
		sobel[1][2] = 2.0D;
		this.im = new ImageStacks();
		this.bar = new Bar();
	}

	/**
	 * Returns six arrays shaped like the image. Slots 0 and 1 hold the forward and backward
	 * differences along the first index, 2 and 3 along the second, and 4 and 5 along the third.
	 * Any difference needing a voxel outside the array throws and is stored as 0, so no flux
	 * crosses the border.
	 */
	public double[][][][] gradient3D(double[][][] image) {
		double[][][][] grad = new double[6][image.length][image[0].length][image[0][0].length];
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++)
				for (int k = 0; k < image[0][0].length; k++) { // z
					// With values 2, 5, 9 along k: k=1 gives forward 4 and backward 3, while k=2
					// gives forward 0 (k+1 is out of range) and backward 4.
					try {
						grad[4][i][j][k] = image[i][j][k + 1] - image[i][j][k];
					} catch (Exception e) {
						grad[4][i][j][k] = 0.0D;
					}
					try {
						grad[5][i][j][k] = image[i][j][k] - image[i][j][k - 1];
					} catch (Exception e) {
						grad[5][i][j][k] = 0.0D;
					}
				}
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) { // y
					try {
						// The read at i+1 past the last slice, or at i-1 before the first, throws
						// and yields 0.
						grad[0][i][j][k] = image[i + 1][j][k] - image[i][j][k];
					} catch (Exception e) {
						grad[0][i][j][k] = 0.0D;
					}
					try {
						grad[1][i][j][k] = image[i][j][k] - image[i - 1][j][k];
					} catch (Exception e) {
						grad[1][i][j][k] = 0.0D;
					}
				}
			}
		this.moyenneGradient = 0.0D;
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) { // x
					try {
						// The second index fills slots 2 and 3 by the same rule.
						grad[2][i][j][k] = image[i][j + 1][k] - image[i][j][k];
					} catch (Exception e) {
						grad[2][i][j][k] = 0.0D;
					}
					try {
						grad[3][i][j][k] = image[i][j][k] - image[i][j - 1][k];
					} catch (Exception e) {
						grad[3][i][j][k] = 0.0D;
					}
				}
			}
		return grad;
	}

	/**
	 * Each entry is the negation of the matching entry from gradient3D, with the same zeros at the
	 * border.
	 */
	public double[][][][] inverseGradient3Dtest(double[][][] image) {
		double[][][][] grad = new double[6][image.length][image[0].length][image[0][0].length];
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++)
				for (int k = 0; k < image[0][0].length; k++) { // z
					try {
						grad[4][i][j][k] = -image[i][j][k + 1] + image[i][j][k];
					} catch (Exception e) {
						grad[4][i][j][k] = 0.0D;
					}
					try {
						grad[5][i][j][k] = -image[i][j][k] + image[i][j][k - 1];
					} catch (Exception e) {
						grad[5][i][j][k] = 0.0D;
					}
				}
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) { // y
					try {
						grad[0][i][j][k] = -image[i + 1][j][k] + image[i][j][k];
					} catch (Exception e) {
						grad[0][i][j][k] = 0.0D;
					}
					try {
						grad[1][i][j][k] = -image[i][j][k] + image[i - 1][j][k];
					} catch (Exception e) {
						grad[1][i][j][k] = 0.0D;
					}
				}
			}
		this.moyenneGradient = 0.0D;
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) { // x
					try {
						grad[2][i][j][k] = -image[i][j + 1][k] + image[i][j][k];
					} catch (Exception e) {
						grad[2][i][j][k] = 0.0D;
					}
					try {
						grad[3][i][j][k] = -image[i][j][k] + image[i][j - 1][k];
					} catch (Exception e) {
						grad[3][i][j][k] = 0.0D;
					}
				}
			}
		return grad;
	}

	/**
	 * Stores sums of the voxel and its neighbour instead of differences. adfBelhassen uses half of
	 * each sum as the coefficient on the face between the two voxels. Out-of-range neighbours
	 * again give 0.
	 */
	public double[][][][] inverseGradient3D(double[][][] image) {
		double[][][][] grad = new double[6][image.length][image[0].length][image[0][0].length];
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++)
				for (int k = 0; k < image[0][0].length; k++) { // z
					try {
						grad[4][i][j][k] = image[i][j][k + 1] + image[i][j][k];
					} catch (Exception e) {
						grad[4][i][j][k] = 0.0D;
					}
					try {
						grad[5][i][j][k] = image[i][j][k] + image[i][j][k - 1];
					} catch (Exception e) {
						grad[5][i][j][k] = 0.0D;
					}
				}
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) { // y
					try {
						grad[0][i][j][k] = image[i + 1][j][k] + image[i][j][k];
					} catch (Exception e) {
						grad[0][i][j][k] = 0.0D;
					}
					try {
						grad[1][i][j][k] = image[i][j][k] + image[i - 1][j][k];
					} catch (Exception e) {
						grad[1][i][j][k] = 0.0D;
					}
				}
			}
		this.moyenneGradient = 0.0D;
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) { // x
					try {
						grad[2][i][j][k] = image[i][j + 1][k] + image[i][j][k];
					} catch (Exception e) {
						grad[2][i][j][k] = 0.0D;
					}
					try {
						grad[3][i][j][k] = image[i][j][k] + image[i][j - 1][k];
					} catch (Exception e) {
						grad[3][i][j][k] = 0.0D;
					}
				}
			}
		return grad;
	}

	/**
	 * The result equals the sum over all 26 neighbours of (centre minus neighbour), so a constant
	 * volume gives 0. A lone 1 in a zero volume gives 26 at that voxel and -1 at each interior
	 * neighbour.
	 */
	public double[][][] laplacian(double[][][] image) { // laplacien
		double[][][] lap = new double[image.length][image[0].length][image[0][0].length];
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++)
				for (int k = 0; k < image[0][0].length; k++) {
					lap[i][j][k] = 0.0D;
					try {
						// Weight 26 on the centre and -1 on each of the 26 neighbours. If a
						// neighbour falls outside the array, the voxel's own value stands in
						// for it, so no flux crosses the border.
						for (int x = -1; x < 2; x++) { // -1,0,1
							for (int y = -1; y < 2; y++)
								for (int z = -1; z < 2; z++) {
									if (x == 0 && y == 0 && z == 0) {
										lap[i][j][k] = lap[i][j][k] + 26D * image[i + x][j + y][k + z];
									} else if (testDebordePas(image, i + x, j + y, k + z)) {
										lap[i][j][k] = lap[i][j][k] - image[i + x][j + y][k + z];
									} else {
										lap[i][j][k] = lap[i][j][k] - image[i][j][k];
									}
								}
						}
					} catch (Exception exception) {
					}
				}
		double maxi = 0.0D;
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) {
					if (lap[i][j][k] > maxi)
						maxi = lap[i][j][k];
				}
			}
		for (int i = 0; i < image.length; i++) {
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) {
				}
			}
		}
		return lap;
	}

	/**
	 * Uses the explicit update res += 0.1 * (forward flux minus backward flux) on each axis. The
	 * coefficients come from diffCoef with eq 0 applied to each one-sided difference.
	 */
	public double[][][] adf(double[][][] image, int Tmax) { // equation basique
		double[][][] res = new double[image.length][image[0].length][image[0][0].length];
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) {
					res[i][j][k] = image[i][j][k];
				}
			}
		laplacian(image);
		// The loop runs Tmax-1 times because t starts at 1. Tmax=10 gives 9 steps, and Tmax of 1
		// or less returns an unchanged copy.
		for (int t = 1; t < Tmax; t++) {
			this.bar.setValue((float) t / Tmax);
			// Gradients are taken from res before any writes in this step, so updating res in
			// place below does not feed into the same step.
			double[][][][] grad = gradient3D(res);
			double[][][][] c = new double[grad.length][][][];
			for (int r = 0; r < 6; r++) {
				// Each direction gets its own coefficient from its signed difference. The squaring
				// in eq 0 makes the sign irrelevant.
				c[r] = diffCoef(grad[r], 0);
			}
			for (int i = 0; i < image.length; i++)
				for (int j = 0; j < image[0].length; j++) {
					for (int k = 0; k < image[0][0].length; k++) {
						// Along k with values 1, 3, 7 and c=1, the middle voxel gains
						// 0.1*(4-2)=0.2. A smaller coefficient on one side shrinks that side's
						// share.
						res[i][j][k] = res[i][j][k] + 0.1D * (c[4][i][j][k] * grad[4][i][j][k]
								- c[5][i][j][k] * grad[5][i][j][k]);// z
						res[i][j][k] = res[i][j][k] + 0.1D * (c[2][i][j][k] * grad[2][i][j][k]
								- c[3][i][j][k] * grad[3][i][j][k]);// x
						res[i][j][k] = res[i][j][k] + 0.1D * (c[0][i][j][k] * grad[0][i][j][k]
								- c[1][i][j][k] * grad[1][i][j][k]);// y
					}
				}
		}
		this.bar.setValue(1.0F);

		return res;
	}

	/**
	 * Runs the same loop as adf, but the update below ignores c.
	 */
	public double[][][] adfInverseTest(double[][][] image, int Tmax) { // equation basique
		double[][][] res = new double[image.length][image[0].length][image[0][0].length];
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) {
					res[i][j][k] = image[i][j][k];
				}
			}
		laplacian(image);
		for (int t = 1; t < Tmax; t++) {
			this.bar.setValue((float) t / Tmax);
			double[][][][] grad = gradient3D(res);
			double[][][][] c = new double[grad.length][][][];
			for (int r = 0; r < 6; r++) {
				c[r] = diffCoef(grad[r], 0);
			}
			for (int i = 0; i < image.length; i++)
				for (int j = 0; j < image[0].length; j++) {
					for (int k = 0; k < image[0][0].length; k++) {
						// Constant unit coefficient with step 0.1, as in adf, which is plain
						// linear diffusion; over six neighbours a step above 1/6 diverges.
						res[i][j][k] = res[i][j][k]
								+ 0.1D * (1 * grad[4][i][j][k]
										- 1 * grad[5][i][j][k]);// z
						res[i][j][k] = res[i][j][k]
								+ 0.1D * (1 * grad[2][i][j][k]
										- 1 * grad[3][i][j][k]);// x
						res[i][j][k] = res[i][j][k]
								+ 0.1D * (1 * grad[0][i][j][k]
										- 1 * grad[1][i][j][k]);// y
					}
				}
		}
		this.bar.setValue(1.0F);

		return res;
	}

	/**
	 * Maps each value v to a coefficient. eq 0 gives 1/(1+(v/K)^2), eq 1 gives exp(-(v/K)^2), and
	 * eq 2 gives 1-exp(-3.15/(v/K)^4) with K taken from the data.
	 */
	public double[][][] diffCoef(double[][][] image, int eq) { // equation de diffusion
		double[][][] c = new double[image.length][image[0].length][image[0][0].length];
		double K = 0.05D;
		if (eq == 0) {
			for (int i = 0; i < image.length; i++)
				for (int j = 0; j < image[0].length; j++) {
					for (int k = 0; k < image[0][0].length; k++) {
						try {
							// v=0 gives 1, v=K=0.05 gives 0.5, and v=0.1 gives 0.2.
							c[i][j][k] = 1.0D / (1.0D + Math.pow(image[i][j][k] / K, 2.0D));
						} catch (Exception e) {
							c[i][j][k] = 0.0D;
						}
					}
				}
		} else if (eq == 1) {
			for (int i = 0; i < image.length; i++)
				for (int j = 0; j < image[0].length; j++) {
					for (int k = 0; k < image[0][0].length; k++) {
						try {
							// v=0 gives 1, and v=0.05 gives exp(-1), about 0.368.
							c[i][j][k] = Math.exp(-Math.pow(image[i][j][k] / K, 2.0D));
						} catch (Exception e3) {
							c[i][j][k] = 0.0D;
						}
					}
				}
		} else if (eq == 2) { // seuil K tire de l'histogramme
			// K comes from a 300-bin histogram: find the tallest bin, then the first later bin
			// whose count drops below 10% of that peak.
			int bin = 300;
			double pourcentageAuMax = 0.1D;
			Traitement t = new Traitement();
			double[] histo = t.imhist(image, bin);
			double maxiHisto = -1.0D;
			int iDmaxiHisto = -1;
			double maxiValue = -1.0D;
			for (int i = 0; i < histo.length; i++) {
				if (histo[i] > maxiHisto) {
					maxiHisto = histo[i];
					iDmaxiHisto = i;
				}
			}
			int pourcentSave = -1;
			// Starts at the peak itself. If no bin drops below the threshold, pourcentSave stays
			// -1.
			for (int i = iDmaxiHisto; i < histo.length; i++) {
				if (histo[i] < pourcentageAuMax * maxiHisto) {
					pourcentSave = i;
					break;
				}
			}
			for (int i = 0; i < image.length; i++)
				for (int j = 0; j < image[0].length; j++) {
					for (int k = 0; k < image[0][0].length; k++) {
						if (image[i][j][k] > maxiValue)
							maxiValue = image[i][j][k];
					}
				}
			// Scales the bin index back to a value. A maximum of 2.0 with the drop at bin 45 gives
			// K = 2.0*45/300 = 0.3.
			K = maxiValue * pourcentSave / bin;
			for (int i = 0; i < image.length; i++)
				for (int j = 0; j < image[0].length; j++) {
					for (int k = 0; k < image[0][0].length; k++) {
						try {
							// A value of zero or less gets the full coefficient 1. v=K gives about
							// 0.957, v=2K about 0.179, and large v tends to 0.
							if (image[i][j][k] <= 0.0D) {
								c[i][j][k] = 1.0D;
							} else {
								c[i][j][k] = 1.0D - Math.exp(-3.15D / Math.pow(image[i][j][k] / K, 4.0D));
							}
						} catch (Exception e2) {
							IJ.log("probleme dans calcul coef diffusion (classe Filtrage)");
							c[i][j][k] = 0.0D;
						}
					}
				}
		} else {
			// For any other eq, the message is logged and an all-zero array is returned.
			IJ.log("il faut choisir le type d'equation dans Filtrage : coefficient de diffusion (diffCoef)");
		}
		return c;
	}

	/**
	 * Bounds are read from image.length, image[0].length and image[0][0].length, so every row is
	 * taken to share those sizes.
	 */
	boolean testDebordePas(double[][][] image, int i, int j, int k) { // verifie que l'indice reste dans l'image
																	// pour eviter de declencher exception
		if (i < 0 || j < 0 || k < 0 || i >= image.length || j >= image[0].length
				|| k >= image[0][0].length)
			return false;
		return true;
	}

	/**
	 * Each iteration smooths res with filtre, takes the spacing-scaled central-difference gradient
	 * magnitude of the result, turns it into coefficients with diffCoef eq 2, and adds
	 * spacing-weighted fluxes with face coefficients averaged between neighbours.
	 */
	public double[][][] adfBelhassen(double[][][] image, int Tmax, double[][][] filtre, double taillepix,
			double pixSpacing) { // equation de adf
		// h is the larger spacing over each axis's own spacing, so it is at least 1. taillepix 0.5
		// and pixSpacing 2 give h1=h2=4 and h3=1.
		double h1 = Math.max(taillepix, pixSpacing) / taillepix;
		double h2 = Math.max(taillepix, pixSpacing) / taillepix;
		double h3 = Math.max(taillepix, pixSpacing) / pixSpacing;

		double to = 1.0 / 6.0;
		double minimum = 0.0D;
		double maximum = 0.0D;
		// The first voxel seeds both extremes before the comparisons.
		for (int i = 0; i < image.length; i++) {
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) {
					double valeur_pixel = image[i][j][k];
					if (i == 0 && j == 0 && k == 0) {
						minimum = valeur_pixel;
						maximum = valeur_pixel;
					}
					if (valeur_pixel > maximum) {
						maximum = valeur_pixel;
					} else if (valeur_pixel < minimum)
						minimum = valeur_pixel;
				}
			}
		}
		for (int i = 0; i < image.length; i++) {
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) {
					// The caller's array is overwritten in place. With a maximum of 200, a value
					// of 50 becomes 0.25.
					image[i][j][k] = image[i][j][k] / maximum;
				}
			}
		}
		new ImageStacks();
		double[][][] res = new double[image.length][image[0].length][image[0][0].length];
		for (int i = 0; i < image.length; i++) {
			for (int j = 0; j < image[0].length; j++) {
				for (int k = 0; k < image[0][0].length; k++) {
					res[i][j][k] = image[i][j][k];
				}
			}
		}
		// Runs Tmax iterations, since t starts at 0 here, unlike in adf.
		for (int t = 0; t < Tmax; t++) {
			this.bar.setValue((float) t / Tmax);
			double[][][] vg = new double[res.length][res[0].length][res[0][0].length];
			for (int i = 0; i < vg.length; i++) {
				for (int j = 0; j < vg[0].length; j++) {
					for (int k = 0; k < vg[0][0].length; k++) {
						vg[i][j][k] = 0.0D;
						double num = 0.0D;
						// Centres the 3x3x3 window in filtre. A length of 3 uses indices 0 to 2,
						// and a length of 5 uses the central 1 to 3.
						int ii = filtre.length / 2 - 1;
						for (int iii = -1; iii < 2; iii++) {
							int jj = filtre[0].length / 2 - 1;
							for (int jjj = -1; jjj < 2; jjj++) {
								int kk = filtre[0][0].length / 2 - 1;
								for (int kkk = -1; kkk < 2; kkk++) {
									// Neighbours outside the volume are skipped and num sums only
									// the weights used, so the division renormalises. With all
									// weights 1, a corner voxel averages its 8 in-range
									// neighbours.
									if (testDebordePas(res, i + iii, j + jjj, k + kkk)) {
										vg[i][j][k] = vg[i][j][k] + res[i + iii][j + jjj][k + kkk] * filtre[ii][jj][kk];
										num += filtre[ii][jj][kk];
									}

									kk++;
								}
								jj++;
							}
							ii++;
						}
						vg[i][j][k] = vg[i][j][k] / num;
					}
				}
			}
			double[][][][] gradVg = gradient3D(vg);
			double[][][] gradVgNorme = new double[res.length][res[0].length][res[0][0].length];
			for (int i = 0; i < vg.length; i++) {
				for (int j = 0; j < vg[0].length; j++) {
					for (int k = 0; k < vg[0][0].length; k++) {
						// Half of forward plus backward is the central difference. Values 1, 3, 7
						// give (4+2)/2=3 at the middle, while at a border one side is 0, giving
						// half the one-sided difference.
						gradVgNorme[i][j][k] = 0.5D * Math.sqrt(
								Math.pow(gradVg[0][i][j][k] + gradVg[1][i][j][k], 2.0D)
										/ Math.pow(h1, 2.0D)
										+ Math.pow(gradVg[2][i][j][k] + gradVg[3][i][j][k], 2.0D)
												/ Math.pow(h2, 2.0D)
										+ Math.pow(gradVg[4][i][j][k] + gradVg[5][i][j][k], 2.0D)
												/ Math.pow(h3, 2.0D));
					}
				}
			}
			// These coefficients lie in [0,1] for non-negative magnitudes, which the bound noted
			// at the update below relies on.
			double[][][] g = diffCoef(gradVgNorme, 2);
			double[][][][] gradV = gradient3D(res);
			// gradG holds g(voxel)+g(neighbour) for each face, which the 0.5 factor below turns
			// into the mean.
			double[][][][] gradG = inverseGradient3D(g);
			for (int i = 0; i < res.length; i++) {
				for (int j = 0; j < res[0].length; j++) {
					for (int k = 0; k < res[0][0].length; k++) {
						// Each face weight is 0.5*to*(g_a+g_b)/h^2, at most 1/6 because g is at
						// most 1 and h is at least 1. The six weights therefore sum to at most 1,
						// and each voxel's new value is a weighted mix of its old value and its
						// neighbours'.
						res[i][j][k] = res[i][j][k] + 0.5D * to * (1.0D / Math.pow(h3, 2.0D))
								* (gradG[4][i][j][k] * gradV[4][i][j][k]
										- gradG[5][i][j][k] * gradV[5][i][j][k]);// z
						res[i][j][k] = res[i][j][k] + 0.5D * to * (1.0D / Math.pow(h2, 2.0D))
								* (gradG[2][i][j][k] * gradV[2][i][j][k]
										- gradG[3][i][j][k] * gradV[3][i][j][k]);// x
						res[i][j][k] = res[i][j][k] + 0.5D * to * (1.0D / Math.pow(h1, 2.0D))
								* (gradG[0][i][j][k] * gradV[0][i][j][k]
										- gradG[1][i][j][k] * gradV[1][i][j][k]);// y
					}
				}
			}
		}
		this.bar.setValue(1.0F);
		return res;
	}
}
