package classes;

import ij.IJ;

/**
 * Registration of the second camera onto the first from the localizations themselves: in each
 * frame, a particle of camera 1 and a particle of camera 2 are paired when each is the other's
 * nearest and they lie closer than the distance threshold; a polynomial mapping camera-2
 * coordinates (X, Y, and Z in 3-D) onto camera-1 coordinates is fitted on the pairs.
 */
public class DualObjectiveParticleRegistration {

	/** the matched particles of camera 1 and camera 2, pair by pair in the same order, frame by frame */
	public static StackParticle sp1, sp2;
	/** the fitted mapping: transform(camera-2 coordinates) gives camera-1 coordinates */
	public PolynomialFit pf;

	StackParticle particle1, particle2;
	/** in pixels */
	double thresholdDistance;
	int roiWidth, roiHeight, frameNumber;
	boolean withDriftCorrection;
	double sizePix;
	int dimension, order;
	String path;
	double thresholdPhotons;

	/**
	 * thresholdDistance in nm, sizePix the pixel size in nm; dimension 2 maps (X, Y), 3 maps
	 * (X, Y, Z); with drift correction the drift-corrected X and Y are paired and fitted. The
	 * polynomial is saved at path (nothing saved when null).
	 */
	public DualObjectiveParticleRegistration(StackParticle particle1, StackParticle particle2, double thresholdDistance, int roiWidth, int roiHeight, int frameNumber, boolean withDriftCorrection, double sizePix, int dimension, int order, String path) {
		this(particle1, particle2, thresholdDistance, roiWidth, roiHeight, frameNumber, withDriftCorrection, sizePix, dimension, order, path, -Double.MAX_VALUE);
	}

	/** Same, keeping only the particles whose photon count I is at least thresholdPhotons. */
	public DualObjectiveParticleRegistration(StackParticle particle1, StackParticle particle2, double thresholdDistance, int roiWidth, int roiHeight, int frameNumber, boolean withDriftCorrection, double sizePix, int dimension, int order, String path, double thresholdPhotons) {
		this.particle1 = particle1;
		this.particle2 = particle2;
		this.thresholdDistance = thresholdDistance / sizePix;
		this.roiWidth = roiWidth;
		this.roiHeight = roiHeight;
		this.frameNumber = frameNumber;
		this.withDriftCorrection = withDriftCorrection;
		this.sizePix = sizePix;
		this.dimension = dimension;
		this.order = order;
		this.path = path;
		this.thresholdPhotons = thresholdPhotons;
	}

	public void run() {
		sp1 = new StackParticle(roiWidth, roiHeight, frameNumber, sizePix, withDriftCorrection);
		sp2 = new StackParticle(roiWidth, roiHeight, frameNumber, sizePix, withDriftCorrection);
		sp1.setDriftX(particle1.driftX);
		sp1.setDriftY(particle1.driftY);
		sp2.setDriftX(particle2.driftX);
		sp2.setDriftY(particle2.driftY);
		int nbPair = 0;
		for (int i = 0; i < Math.min(frameNumber, particle1.fp.size()); i++) {
			FrameParticles f1 = particle1.fp.get(i);
			FrameParticles m1 = new FrameParticles(f1.numFrame);
			FrameParticles m2 = new FrameParticles(f1.numFrame);
			sp1.fp.add(m1);
			sp2.fp.add(m2);
			int j = particle2.get(f1.numFrame);
			if (j == -1) continue;
			FrameParticles f2 = particle2.fp.get(j);
			for (Particle p1 : f1.particles) {
				Particle p2 = nearest(p1, f2);
				if (p2 != null && nearest(p2, f1) == p1) {
					m1.particles.add(p1);
					m2.particles.add(p2);
					nbPair++;
				}
			}
		}
		IJ.log("registration : " + nbPair + " pairs of particles");

		// values: camera-1 coordinates, variables: camera-2 coordinates
		double[][] values = new double[dimension][nbPair];
		double[][] variables = new double[dimension][nbPair];
		int n = 0;
		for (int i = 0; i < sp1.fp.size(); i++) {
			for (int ii = 0; ii < sp1.fp.get(i).particles.size(); ii++, n++) {
				coordinates(sp1.fp.get(i).particles.get(ii), values, n);
				coordinates(sp2.fp.get(i).particles.get(ii), variables, n);
			}
		}
		pf = new PolynomialFit(order, values, variables);
		pf.run();
		pf.log();
		if (path != null) pf.save(path);
	}

	/** The particle of f nearest to p, above the photon threshold and closer than the distance threshold, or null. */
	Particle nearest(Particle p, FrameParticles f) {
		if (p.I < thresholdPhotons) return null;
		Particle best = null;
		double distMin = thresholdDistance;
		for (Particle q : f.particles) {
			double d = p.planarDistance(q, withDriftCorrection);
			if (q.I >= thresholdPhotons && d < distMin) {
				distMin = d;
				best = q;
			}
		}
		return best;
	}

	void coordinates(Particle p, double[][] c, int n) {
		c[0][n] = withDriftCorrection ? p.X_drift_corrected : p.X;
		c[1][n] = withDriftCorrection ? p.Y_drift_corrected : p.Y;
		if (dimension == 3) c[2][n] = p.Z;
	}
}
