package classes.cudaProcess;

import classes.Zernike;

/**
 * Pupil phase as a combination of Zernike polynomials, sampled on the pupil points of a
 * PhaseRetrievalParametersDouble (param.disk2D order): phase = sum_p a[p] Z_p. The polynomials
 * are those of classes.Zernike on the pupil disk, in radial order, and complexity[p] is the
 * radial order of polynomial p.
 */
public class ZernikePhaseDouble {

    /** Number of coefficients the fits walk through */
    public int numCoef;
    /** Radial order of each polynomial */
    public int[] complexity;
    /** Coefficients */
    double[] a;
    /** Polynomials on the pupil points, [poly][point] */
    double[][] Z;
    /** Number of pupil points */
    int sizeDisk;

    /**
     * @param param pupil grid and disk
     * @param zernikePolyNumber number of polynomials of the basis
     * @param numCoef number of coefficients the fits walk through (at most zernikePolyNumber)
     */
    public ZernikePhaseDouble(PhaseRetrievalParametersDouble param, int zernikePolyNumber, int numCoef) {
        double radius = param.sizeRadiusRingPixel * Math.sqrt(param.weightSizePupil);
        double[][][] z = new Zernike(param.size, radius, zernikePolyNumber).Z;
        sizeDisk = param.sizeDisk;
        Z = new double[z.length][sizeDisk];
        for (int p = 0; p < z.length; p++) {
            for (int j = 0; j < param.sizeDisk; j++) {
                Z[p][j] = z[p][param.disk2D[j][0]][param.disk2D[j][1]];
            }
        }
        a = new double[z.length];
        this.numCoef = Math.min(numCoef, z.length);
        complexity = new int[z.length];
        int n = 0;
        for (int p = 0; p < z.length; p++) {
            // order n holds n+1 polynomials, so order n starts at index n(n+1)/2
            if (p >= (n + 1) * (n + 2) / 2) {
                n++;
            }
            complexity[p] = n;
        }
    }

    public double getA(int p) {
        return a[p];
    }

    public void setA(int p, double value) {
        a[p] = value;
    }

    /**
     * The phase on the pupil points.
     */
    public double[] computeCombination() {
        return computeCombination(-1, 0);
    }

    /**
     * The phase on the pupil points with coefficient p shifted by delta; the coefficients
     * themselves are unchanged. An index outside the basis gives the plain combination.
     */
    public double[] computeCombination(int p, double delta) {
        double[] phase = new double[sizeDisk];
        for (int z = 0; z < Z.length; z++) {
            double c = (z == p) ? a[z] + delta : a[z];
            if (c != 0) {
                for (int j = 0; j < phase.length; j++) {
                    phase[j] += c * Z[z][j];
                }
            }
        }
        return phase;
    }
}
