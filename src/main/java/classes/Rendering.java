/*
 * Turns point coordinates into an ImageJ image with ThunderSTORM's average shifted histogram
 * renderer and opens it on screen. Each renderASH overload sizes the area, builds the renderer,
 * renders, converts the result to 32-bit float and shows it in a window titled "render_" plus the
 * name. The weighted overloads first repeat every coordinate through extendDuplicates, so a weight
 * of n counts as n identical points.
 */
package classes;

import cz.cuni.lf1.lge.ThunderSTORM.rendering.ASHRendering;
import cz.cuni.lf1.lge.ThunderSTORM.rendering.RenderingMethod;
import cz.cuni.lf1.lge.ThunderSTORM.util.MathProxy;
import cz.cuni.lf1.lge.ThunderSTORM.util.VectorMath;

import ij.ImagePlus;
import ij.process.FloatProcessor;

public class Rendering {

    /**
     * A roiWidth or roiHeight below 1 means fit the data: the extent becomes the ceiling of the
     * largest coordinate, so a largest x of 511.2 gives a width of 512. The area always starts at
     * 0. The resolution passed is 1/magnification, so a magnification of 10 gives 0.1 units per
     * rendered pixel.
     */
    public static void renderASH(double[] x, double[] y, double magnification, int roiWidth,int roiHeight,int shift,String name) {
        int imageWidth = (roiWidth<1)?(int) MathProxy.ceil((double) VectorMath.max(x)):roiWidth;
        int imageHeight = (roiHeight<1)?(int) MathProxy.ceil((double) VectorMath.max(y)):roiHeight;

         RenderingMethod renderer = new ASHRendering.Builder()

         .roi(0,imageWidth,0,imageHeight)
         .resolution(1/magnification).shifts(shift).build();

         FloatProcessor image =(FloatProcessor) renderer.getRenderedImage(x, y, null, null, null).getProcessor().convertToFloat();

        ImagePlus imp = new ImagePlus("render_" + name, image);
        imp.show();
        return;
    }

     public static void renderASH(double[] x, double[] y, int[] weight, double magnification, int roiWidth,int roiHeight,int shift,String name) {
        // x and y are expanded with the same weights so that the pairs stay aligned index by
        // index.
        x = extendDuplicates(x,weight);
        y = extendDuplicates(y,weight);

         int imageWidth = (roiWidth<1)?(int) MathProxy.ceil((double) VectorMath.max(x)):roiWidth;
         int imageHeight = (roiHeight<1)?(int) MathProxy.ceil((double) VectorMath.max(y)):roiHeight;

         RenderingMethod renderer = new ASHRendering.Builder()

         .roi(0,imageWidth,0,imageHeight)
         .resolution(1/magnification).shifts(shift).build();

         FloatProcessor image =(FloatProcessor) renderer.getRenderedImage(x, y, null, null, null).getProcessor().convertToFloat();

        ImagePlus imp = new ImagePlus("render_" + name, image);
        imp.show();
        return;
    }


    /**
     * The z values go in as the third argument of getRenderedImage, while sizing still uses only x
     * and y.
     */
    public static void renderASH(double[] x, double[] y,double[] z, double magnification, int roiWidth,int roiHeight,int shift, String name) {
         int imageWidth = (roiWidth<1)?(int) MathProxy.ceil((double) VectorMath.max(x)):roiWidth;
         int imageHeight = (roiHeight<1)?(int) MathProxy.ceil((double) VectorMath.max(y)):roiHeight;

         RenderingMethod renderer = new ASHRendering.Builder()

         .roi(0,imageWidth,0,imageHeight)
         .resolution(1/magnification).shifts(shift).build();

         FloatProcessor image =(FloatProcessor) renderer.getRenderedImage(x, y, z, null, null).getProcessor().convertToFloat();

        ImagePlus imp = new ImagePlus("render_" + name, image);
        imp.show();
        return;
    }

    public static void renderASH(double[] x, double[] y,double[] z,  int[] weight, double magnification,int roiWidth,int roiHeight,int shift, String name) {
        x = extendDuplicates(x,weight);
        y = extendDuplicates(y,weight);
        // z is expanded with the same weights as x and y so that each triple stays aligned.
        z = extendDuplicates(z,weight);


        int imageWidth = (roiWidth<1)?(int) MathProxy.ceil((double) VectorMath.max(x)):roiWidth;
        int imageHeight = (roiHeight<1)?(int) MathProxy.ceil((double) VectorMath.max(y)):roiHeight;

        RenderingMethod renderer = new ASHRendering.Builder()

                .roi(0,imageWidth,0,imageHeight)
                .resolution(1/magnification).shifts(shift).build();

        FloatProcessor image =(FloatProcessor) renderer.getRenderedImage(x, y, z, null, null).getProcessor().convertToFloat();

        ImagePlus imp = new ImagePlus("render_" + name, image);
        imp.show();
        return;
    }

    /**
     * Sizes the result as the sum of all weights, then copies each x[i] weight[i] times in order.
     * For example, x={1.5,2.0} with weight={2,1} gives {1.5,1.5,2.0}, and a weight of 0 drops that
     * point. weight needs at least x.length entries.
     */
    static double[] extendDuplicates(double[] x, int[] weight) {
        int nbParticle = 0;
        for (int i = 0; i <weight.length; i++) {
            nbParticle += (weight[i]);
        }
        double[] res = new double[nbParticle];
        int count = 0;
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < weight[i]; j++) {
                res[count] = x[i];
                count++;
            }
        }
        return res;
    }

}
