// Stand-in for landmarks.NamedPointSet (the "Name Points" landmarks plug-in), which no
// package registry serves. Written from classes/Recalage.java, its caller.
package landmarks;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * An ordered list of named landmarks, kept in a ".points" text file: one line per point,
 * "name: x y z", or "name:" for a point not yet placed.
 */
public class NamedPointSet {
	private final ArrayList<NamedPointWorld> points = new ArrayList<NamedPointWorld>();

	public void add(NamedPointWorld p) {
		points.add(p);
	}

	public int size() {
		return points.size();
	}

	public NamedPointWorld get(int i) {
		return points.get(i);
	}

	/** the point of that name, or null */
	NamedPointWorld get(String name) {
		for (NamedPointWorld p : points) if (p.getName().equals(name)) return p;
		return null;
	}

	/** Writes the file; a failure is logged. */
	public void savePointsFile(String path) {
		try {
			PrintWriter out = new PrintWriter(path, "UTF-8");
			for (NamedPointWorld p : points) out.println(p.getName() + ":" + (p.set ? " " + p.x + " " + p.y + " " + p.z : ""));
			out.close();
		} catch (IOException e) {
			IJ.log("ERROR : could not save the points file " + path + " : " + e.getMessage());
		}
	}

	public static NamedPointSet fromFile(String path) throws IOException {
		NamedPointSet set = new NamedPointSet();
		BufferedReader in = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int colon = line.lastIndexOf(':');
				if (colon < 0) continue;
				NamedPointWorld p = new NamedPointWorld(line.substring(0, colon));
				String[] xyz = line.substring(colon + 1).trim().split("\\s+");
				if (xyz.length == 3)
					p.set(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
				set.add(p);
			}
		} finally {
			in.close();
		}
		return set;
	}
}
