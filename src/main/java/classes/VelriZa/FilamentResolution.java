/*
 * Scans the filament's points, each coordinate scaled by `sizePix`, and tracks the smallest and
 * largest x, y and z as local values inside the constructor. The loop runs over `xpoints.length`,
 * so `ypoints` and `zpoints` must be at least that long. The starting values of
 * ±`Double.MAX_VALUE` let the first point set every bound.
 */
package classes.VelriZa;

public class FilamentResolution {

    public FilamentResolution(double sizePix, float[] xpoints, float[] ypoints, float[] zpoints, int order, double maximumDistance) {
        int nbpoints = xpoints.length;
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double minz = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        double maxz = -Double.MAX_VALUE;
        for (int p = 0; p < nbpoints; p++) {
            if (minx > xpoints[ p] * sizePix) {
                minx = xpoints[ p] * sizePix;
            }
            if (miny > ypoints[ p] * sizePix) {
                miny = ypoints[ p] * sizePix;
            }
            if (minz > zpoints[ p] * sizePix) {
                minz = zpoints[ p] * sizePix;
            }
            if (maxx < xpoints[ p] * sizePix) {
                maxx = xpoints[ p] * sizePix;
            }
            if (maxy < ypoints[ p] * sizePix) {
                maxy = ypoints[ p] * sizePix;
            }
            if (maxz < zpoints[ p] * sizePix) {
                maxz = zpoints[ p] * sizePix;
            }
        }
    }
}
