package classes;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Draws its points, in the order given, as a polyline scaled to the component's size
 * (x to the right, y upward, the data's range filling the drawing).
 */
public class Courbe extends JComponent {

	private final ArrayList<Point> points = new ArrayList<Point>();

	public void ajouterPoint(Point p) {
		points.add(p);
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (points.isEmpty()) return;
		double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (Point p : points) {
			xmin = Math.min(xmin, p.x); xmax = Math.max(xmax, p.x);
			ymin = Math.min(ymin, p.y); ymax = Math.max(ymax, p.y);
		}
		// une etendue nulle est dessinee au milieu
		double dx = xmax > xmin ? xmax - xmin : 1, dy = ymax > ymin ? ymax - ymin : 1;
		int marge = 10, w = getWidth() - 2 * marge, h = getHeight() - 2 * marge;
		g.setColor(Color.BLACK);
		int xp = 0, yp = 0;
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			int xi = marge + (int) Math.round((p.x - xmin) / dx * w);
			int yi = marge + h - (int) Math.round((p.y - ymin) / dy * h);
			if (i > 0) g.drawLine(xp, yp, xi, yi);
			g.fillOval(xi - 2, yi - 2, 4, 4);
			xp = xi; yp = yi;
		}
	}
}
