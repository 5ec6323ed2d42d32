// Stand-in for cz.cuni.lf1.lge.ThunderSTORM.rendering.RenderingMethod (ThunderSTORM), which no
// package registry serves. Written from classes/Rendering.java, its caller.
package cz.cuni.lf1.lge.ThunderSTORM.rendering;

import ij.ImagePlus;

/** Renders localised molecules (positions x, y, z with uncertainties dx, dz) into an image. */
public interface RenderingMethod {
	ImagePlus getRenderedImage(double[] x, double[] y, double[] z, double[] dx, double[] dz);
}
