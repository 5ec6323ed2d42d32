/*
 * Shows double or int arrays as ImageJ 32-bit images, singly or as stacks. Every overload ends in
 * toProcessor, which copies a[x][y] into pixel (x, y); int arrays are first copied into doubles,
 * and lists become arrays.
 */
package classes;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.List;

/** Shows arrays as ImageJ 32-bit images: a[x][y], one slice per first index of a stack. */
public class ImageShow {

	public static void imshow(double[][] im) {
		imshow(im, "image");
	}

	public static void imshow(double[][] im, String title) {
		new ImagePlus(title, toProcessor(im)).show();
	}

	public static void imshow(double[][][] im) {
		imshow(im, "stack");
	}

	public static void imshow(double[][][] im, String title) {
		// Width and height come from the first slice, so an empty array or list fails here.
		ImageStack stack = new ImageStack(im[0].length, im[0][0].length);
		for (double[][] slice : im) {
			stack.addSlice(toProcessor(slice));
		}
		new ImagePlus(title, stack).show();
	}

	public static void imshow(List<double[][]> im) {
		imshow(im, "stack");
	}

	public static void imshow(List<double[][]> im, String title) {
		imshow(im.toArray(new double[0][][]), title);
	}

	public static void imshow(int[][] im) {
		imshow(im, "image");
	}

	public static void imshow(int[][] im, String title) {
		// Every row is taken to be as long as the first row.
		double[][] d = new double[im.length][im[0].length];
		for (int i = 0; i < im.length; i++) {
			for (int j = 0; j < im[0].length; j++) {
				d[i][j] = im[i][j];
			}
		}
		imshow(d, title);
	}

	static FloatProcessor toProcessor(double[][] im) {
		FloatProcessor ip = new FloatProcessor(im.length, im[0].length);
		for (int i = 0; i < im.length; i++) {
			for (int j = 0; j < im[0].length; j++) {
				// The first index is x, the column, and the second is y, the row.
				ip.putPixelValue(i, j, im[i][j]);
			}
		}
		return ip;
	}
}
