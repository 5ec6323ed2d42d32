package classes;

import ij.IJ;
import ij.gui.Plot;

import java.awt.Color;

/**
 * Cramér-Rao lower bounds of x, y and z against z for the pupil model of a
 * ModelPhaseParametersGeneric: mu = A*p.dataGenerator(phase, x, y, z) + B over the whole image, Poisson
 * Fisher information F = sum (d mu/d theta)^2 / mu by central differences, std = 1/sqrt(F) (0.3 when
 * F is 0, as PSF/ModelCRLB). Logs and plots them, as PSF/ModelCRLB does for the Airy model.
 */
public class ModelPhaseCRLB {

	static final double A = 3500, B = 50; // photons and background per pixel
	ModelPhaseParametersGeneric p;
	double[][] phase;
	double xystep;
	double[] zPosition, xCRLB, yCRLB, zCRLB;

	public ModelPhaseCRLB(double[][] phase, ModelPhaseParametersGeneric p, double minZ, double maxZ, double stepZ) {
		this.p = p;
		this.phase = phase;
		// a model loaded from a stack has no xystep: one pixel is 2*pi/(w*dk), dk the kx step
		xystep = 2 * Math.PI / (p.w * Math.abs(p.kx[1][0] - p.kx[0][0]));
		run(minZ, maxZ, stepZ);
	}

	/** Flat pupil of a default model (256 pixels of 0.1 µm, wide enough for the spot up to z = 4 µm, wavelength 0.64, oil 1.518, NA 1.4). */
	public ModelPhaseCRLB(double minZ, double maxZ, double stepZ) {
		this(new double[256][256], new ModelPhaseParametersGeneric(256, 0.1, stepZ, 0.64, 1, 1.518, 1.4), minZ, maxZ, stepZ);
	}

	void run(double minZ, double maxZ, double stepZ) {
		int nb = (int) Math.round((maxZ - minZ) / stepZ) + 1;
		zPosition = new double[nb];
		xCRLB = new double[nb];
		yCRLB = new double[nb];
		zCRLB = new double[nb];
		double[][][] im = new double[nb][][];
		double hxy = 1e-3 * xystep, hz = 1e-3;
		for (int k = 0; k < nb; k++) {
			double z = minZ + k * stepZ;
			zPosition[k] = z;
			im[k] = mu(0, 0, z);
			xCRLB[k] = std(im[k], mu(hxy, 0, z), mu(-hxy, 0, z), hxy);
			yCRLB[k] = std(im[k], mu(0, hxy, z), mu(0, -hxy, z), hxy);
			zCRLB[k] = std(im[k], mu(0, 0, z + hz), mu(0, 0, z - hz), hz);
			IJ.log("z " + z + "   crlb   x " + xCRLB[k] + "    y " + yCRLB[k] + "    z " + zCRLB[k]);
		}
		plot(zPosition, xCRLB, "CRLBX");
		plot(zPosition, yCRLB, "CRLBY");
		plot(zPosition, zCRLB, "CRLBZ");
		ImageShow.imshow(im, "CRLB model");
	}

	double[][] mu(double x, double y, double z) {
		double[][] f = p.dataGenerator(phase, x, y, z);
		for (int i = 0; i < f.length; i++)
			for (int ii = 0; ii < f[0].length; ii++)
				f[i][ii] = A * f[i][ii] + B;
		return f;
	}

	static double std(double[][] mu, double[][] plus, double[][] minus, double h) {
		double fisher = 0;
		for (int i = 0; i < mu.length; i++)
			for (int ii = 0; ii < mu[0].length; ii++) {
				double d = (plus[i][ii] - minus[i][ii]) / (2 * h);
				fisher += d * d / mu[i][ii];
			}
		return fisher > 0 ? 1 / Math.sqrt(fisher) : 3e-1;
	}

	void plot(double[] x, double[] y, String title) {
		Plot pl = new Plot(title, "Z (µm)", "CRLB std (µm)");
		pl.setColor(Color.red);
		pl.add("CIRCLE", x, y);
		pl.show();
	}
}
