/*
 * Stores two 2-D arrays and a dual astigmatic model field.
 */
package classes;

public class DualObjFit {
	
	double[][] x,y;
	DualModelGaussAstigSpecialZ dmga;
	
	DualObjFit(double[][] x, double[][] y) {
		this.x = x;
		this.y = y;
	}
	
	

}
