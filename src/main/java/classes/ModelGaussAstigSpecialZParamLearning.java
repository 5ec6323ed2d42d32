package classes;

/**
 * Parameters of the width-versus-z model of ModelGaussAstigSpecialZ:
 * sigma x = S0x sqrt(1 + u^2/d^2 + Ax u^3/d^2 + Bx u^4/d^2) with u = z - gamma, and
 * sigma y = S0y sqrt(1 + v^2/d^2 + Ay v^3/d^2 + By v^4/d^2) with v = z + gamma.
 * The defaults are those of ModelGaussAstigSpecialZ; a learning class fills them from data.
 */
public class ModelGaussAstigSpecialZParamLearning {

	public double S0x = 2;
	public double S0y = 2;
	public double d = 0.7351;
	public double Ax = 0.059;
	public double Bx = -0.0054;
	public double Ay = -0.133;
	public double By = -0.0139;
	public double gamma = 0.63400000001;

	/** Width of the model at z for the given focal width, offset (gamma or -gamma) and A, B. */
	static double sigma(double S0, double offset, double A, double B, double d, double z) {
		double u = z - offset;
		return S0 * Math.sqrt(1 + u * u / (d * d) + A * u * u * u / (d * d) + B * u * u * u * u / (d * d));
	}
}
