// Stand-in for landmarks.NamedPointWorld (the "Name Points" landmarks plug-in), which
// no package registry serves. Written from classes/Recalage.java, its caller.
package landmarks;

/** A named landmark with its position in the pixel coordinates of its image (z: slice index from 0). */
public class NamedPointWorld {
	public double x, y, z;
	/** whether a position has been given; a new point has none */
	boolean set;
	private final String name;

	public NamedPointWorld(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		set = true;
	}
}
