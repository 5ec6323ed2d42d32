/*
 * Holds the PLocalization entries found for one frame, together with that frame's number.
 */
package classes;

import java.util.ArrayList;

public class FrameLocalization {
	public ArrayList<PLocalization> loc = new  ArrayList<PLocalization>();
	public int numFrame;
	public FrameLocalization(int numFrame) { this.numFrame = numFrame;}
}
