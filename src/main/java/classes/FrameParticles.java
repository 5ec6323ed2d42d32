/*
 * Holds the Particle objects found for one frame, together with that frame's number.
 */
package classes;

import java.util.ArrayList;

public class FrameParticles {
	public ArrayList<Particle> particles = new ArrayList<Particle>(); 
	public int numFrame;
	public FrameParticles(int numFrame) { this.numFrame = numFrame;}
}
