package classes;

/**
 * A point of a Courbe, in the units of the curve's data.
 */
public class Point {

	public final double x, y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
