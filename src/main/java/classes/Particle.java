package classes;

import ij.IJ;

/**
 * One localization: the frame range it covers, its position in pixels (Z in pixels too), widths,
 * photon count and background. The drift-corrected position is -1 until a drift correction sets it.
 */
public class Particle {

	public int id;
	public int frame;
	public int frameEnd;
	public double X;
	public double Y;
	public double Z = 0;
	public double Sx = 0;
	public double Sy = 0;
	public double I = 0;
	public double BG = 0;
	public double slicePosition = 0;
	public double X_drift_corrected = -1;
	public double Y_drift_corrected = -1;
	public double drift_X = 0;
	public double drift_Y = 0;

	public Particle(int id, int frame, double X, double Y, double Z) {
		this.id = id; this.frame = frame; this.frameEnd = frame;
		this.X = X; this.Y = Y; this.Z = Z;
	}

	public Particle(int id, int frame, double X, double Y, double Z, double I) {
		this(id, frame, X, Y, Z);
		this.I = I;
	}

	public Particle(int id, int frame, double X, double Y, double Z, double I, double BG) {
		this(id, frame, X, Y, Z, I);
		this.BG = BG;
	}

	public Particle(int id, int frame, double X, double Y, double Sx, double Sy, double I, double BG) {
		this(id, frame, frame, X, Y, Sx, Sy, I, BG);
	}

	public Particle(int id, int frame, int frameEnd, double X, double Y, double Sx, double Sy, double I, double BG) {
		this.id = id; this.frame = frame; this.frameEnd = frameEnd;
		this.X = X; this.Y = Y; this.Sx = Sx; this.Sy = Sy; this.I = I; this.BG = BG;
	}

	/**
	 * X and Y are the raw position, X_drift_corrected and Y_drift_corrected the position once the
	 * drift is removed, drift_X and drift_Y the drift of the frame.
	 */
	public Particle(int id, int frame, int frameEnd, double X, double Y, double Sx, double Sy, double I, double BG, double X_drift_corrected, double Y_drift_corrected, double drift_X, double drift_Y) {
		this(id, frame, frameEnd, X, Y, Sx, Sy, I, BG);
		this.X_drift_corrected = X_drift_corrected;
		this.Y_drift_corrected = Y_drift_corrected;
		this.drift_X = drift_X;
		this.drift_Y = drift_Y;
	}

	public void setX_drift_corrected(double x) { X_drift_corrected = x; }
	public void setY_drift_corrected(double y) { Y_drift_corrected = y; }
	public void setDrift_X(double d) { drift_X = d; }
	public void setDrift_Y(double d) { drift_Y = d; }

	/** Marks the particle as taken (id -1): it no longer starts a track. */
	public void clear() { id = -1; }

	/** Euclidean distance in the XY plane, in pixels, on the drift-corrected positions when asked. */
	public double planarDistance(Particle p, boolean useDriftCorrected) {
		double dx, dy;
		if (useDriftCorrected) {
			dx = X_drift_corrected - p.X_drift_corrected;
			dy = Y_drift_corrected - p.Y_drift_corrected;
		}
		else {
			dx = X - p.X;
			dy = Y - p.Y;
		}
		return Math.sqrt(dx * dx + dy * dy);
	}

	public void log() {
		IJ.log("particle " + id + " frame " + frame + "-" + frameEnd + " X " + X + " Y " + Y + " Z " + Z + " Sx " + Sx + " Sy " + Sy + " I " + I + " BG " + BG + " slice " + slicePosition
				+ " Xdc " + X_drift_corrected + " Ydc " + Y_drift_corrected + " driftX " + drift_X + " driftY " + drift_Y);
	}
}
