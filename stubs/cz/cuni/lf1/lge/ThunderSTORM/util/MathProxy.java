// Stand-in for cz.cuni.lf1.lge.ThunderSTORM.util.MathProxy (ThunderSTORM), which no package
// registry serves. Written from classes/Rendering.java, its caller: only ceil(double).
package cz.cuni.lf1.lge.ThunderSTORM.util;

public class MathProxy {
	public static double ceil(double a) {
		return Math.ceil(a);
	}
}
