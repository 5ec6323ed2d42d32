package classes;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;

import org.apache.commons.math3.special.Erf;
import org.junit.Test;

public class FitGaussAstigTest {
	/** share of a normal (mean m, deviation s) in the pixel centred on i */
	static double pixel(int i, double m, double s) {
		return 0.5 * Erf.erf((i - m + 0.5) / (Math.sqrt(2) * s)) - 0.5 * Erf.erf((i - m - 0.5) / (Math.sqrt(2) * s));
	}

	@Test
	public void fitsASmallAstigmaticSpotFromItsImageJStart() {
		// the spot at z = 0.1 of the class's own calibration: sigma0 2, d 0.5, gamma 0.5
		double z = 0.1, sx = 2 * Math.sqrt(1 + (z - 0.5) * (z - 0.5) / 0.25), sy = 2 * Math.sqrt(1 + (z + 0.5) * (z + 0.5) / 0.25);
		FloatProcessor fp = new FloatProcessor(30, 30);
		for (int i = 0; i < 30; i++)
			for (int j = 0; j < 30; j++) fp.setf(i, j, (float) (30000 * pixel(i, 15.4, sx) * pixel(j, 14.7, sy) + 400));
		new ImagePlus("spot", fp).show();
		new FitGaussAstigStart().run("");
		// the fitted model the fit shows ("toto") gives back the spot
		FloatProcessor fit = (FloatProcessor) WindowManager.getImage("toto").getProcessor();
		for (int i = 0; i < 30; i++)
			for (int j = 0; j < 30; j++) assertEquals(fp.getf(i, j), fit.getf(i, j), 0.5);
	}
}
