package classes.cudaProcess;

/**
 * Host-array entry of the Fourier transform used by the CPU models. It needs no GPU: it hands on to
 * classes.Fourier.FourierTransform (same order, sign and unitary scaling).
 */
public class FourierTransform {

	public static void ifft(double[][] reIn, double[][] imIn, double[][] reOut, double[][] imOut) {
		new classes.Fourier.FourierTransform(4).ifft(reIn, imIn, reOut, imOut);
	}
}
