// Stand-in for cz.cuni.lf1.lge.ThunderSTORM.util.VectorMath (ThunderSTORM), which no package
// registry serves. Written from classes/Rendering.java, its caller: only max(double[]).
package cz.cuni.lf1.lge.ThunderSTORM.util;

public class VectorMath {
	/** largest value of v (negative infinity for an empty array) */
	public static double max(double[] v) {
		double m = Double.NEGATIVE_INFINITY;
		for (double d : v) if (d > m) m = d;
		return m;
	}
}
