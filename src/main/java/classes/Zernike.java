package classes;

/**
 * Zernike polynomials sampled on a sizePx x sizePx grid, Z[poly][x][y], on the disc of radius
 * radiusRing pixels centred at (sizePx/2, sizePx/2) and zero outside. They come by radial order n
 * and, within an order, m = -n, -n+2, ..., n (15 polynomials = orders 0 to 4: piston, the two tilts,
 * the astigmatisms and defocus, ...); m < 0 takes sin(|m| theta), m >= 0 cos(m theta), theta
 * measured from the x (first index) axis. Each has unit mean square over the disc, so they are
 * orthonormal there. Z is centred: shift2D it for FFT order.
 */
public class Zernike {

	public double[][][] Z;

	public Zernike(int sizePx, double radiusRing, int nPoly) {
		this(sizePx, radiusRing, nPoly, 0);
	}

	/**
	 * Leaves out the first zernikePolyNumberReversed polynomials of the list (for instance 3:
	 * piston and tilts), so Z[0] is polynomial number zernikePolyNumberReversed.
	 */
	public Zernike(int sizePx, double radiusRing, int nPoly, int zernikePolyNumberReversed) {
		int first = Math.max(0, Math.min(zernikePolyNumberReversed, nPoly));
		Z = new double[nPoly - first][sizePx][sizePx];
		double center = sizePx / 2;
		int n = 0, m = 0;
		for (int j = 0; j < nPoly; j++) {
			if (j >= first) {
				double norm = Math.sqrt((m == 0 ? 1 : 2) * (n + 1));
				for (int x = 0; x < sizePx; x++) {
					for (int y = 0; y < sizePx; y++) {
						double rho = Math.sqrt((x - center) * (x - center) + (y - center) * (y - center)) / radiusRing;
						if (rho > 1) continue;
						double theta = Math.atan2(y - center, x - center);
						double ang = m < 0 ? Math.sin(-m * theta) : Math.cos(m * theta);
						Z[j - first][x][y] = norm * radial(n, Math.abs(m), rho) * ang;
					}
				}
			}
			m += 2;
			if (m > n) {
				n++;
				m = -n;
			}
		}
	}

	/** R_n^m(rho) = sum_k (-1)^k (n-k)! / (k! ((n+m)/2-k)! ((n-m)/2-k)!) rho^(n-2k). */
	static double radial(int n, int m, double rho) {
		double r = 0;
		for (int k = 0; k <= (n - m) / 2; k++) {
			double c = fact(n - k) / (fact(k) * fact((n + m) / 2 - k) * fact((n - m) / 2 - k));
			r += (k % 2 == 0 ? c : -c) * Math.pow(rho, n - 2 * k);
		}
		return r;
	}

	static double fact(int a) {
		double f = 1;
		for (int i = 2; i <= a; i++) f *= i;
		return f;
	}
}
