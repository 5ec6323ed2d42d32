package classes;

import ij.IJ;
import ij.io.OpenDialog;
import ij.io.SaveDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Paths chosen through dialogs, and the comma-separated particle file: line 1 is
 * StackParticle.toStringGenreicData() (with drift correction on, followed by the driftX and driftY
 * lines), then one particle a line with the columns
 * 0 id, 1 frame, 2 frameEnd, 3 X, 4 Y, 5 Z, 6 Sx, 7 Sy, 8 I, 9 BG, 10 slicePosition,
 * 11 X_drift_corrected, 12 Y_drift_corrected, 13 drift_X, 14 drift_Y.
 */
public class FileVectorLoader {

	/** The chosen file's path, or null on cancel. */
	public static String chooseLoadingPath(String title) {
		OpenDialog od = new OpenDialog(title, null);
		if (od.getFileName() == null) return null;
		return od.getDirectory() + od.getFileName();
	}

	/** The chosen file's path, or null on cancel. */
	public static String chooseSavingPath(String title) {
		SaveDialog sd = new SaveDialog(title, "", "");
		if (sd.getFileName() == null) return null;
		return sd.getDirectory() + sd.getFileName();
	}

	public static void saveParticlesInFile(String path, StackParticle sp) {
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(path));
			pw.print(sp.toStringGenreicData());
			for (int i = 0; i < sp.fp.size(); i++) {
				for (Particle p : sp.fp.get(i).particles) {
					pw.println(p.id + "," + p.frame + "," + p.frameEnd + "," + p.X + "," + p.Y + "," + p.Z + "," + p.Sx + "," + p.Sy + "," + p.I + "," + p.BG + "," + p.slicePosition
							+ "," + p.X_drift_corrected + "," + p.Y_drift_corrected + "," + p.drift_X + "," + p.drift_Y);
				}
			}
			pw.close();
		} catch (Exception e) { IJ.log("oops in saveParticlesInFile : " + e); }
	}

	/**
	 * Rebuilds fp with one FrameParticles per frame, 0 to sizeZ-1 in order (empty frames
	 * included), grown when a particle's frame lies beyond.
	 */
	public static StackParticle loadParticlesFromFile(String path) {
		StackParticle sp = null;
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			sp = new StackParticle(br.readLine());
			for (int f = 0; f < sp.getSizeZ(); f++) sp.fp.add(new FrameParticles(f));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("driftX")) { sp.setDriftX(line); continue; }
				if (line.startsWith("driftY")) { sp.setDriftY(line); continue; }
				String[] r = line.split(",");
				if (r.length < 15) continue;
				Particle p = new Particle(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]),
						Double.parseDouble(r[3]), Double.parseDouble(r[4]), Double.parseDouble(r[6]), Double.parseDouble(r[7]), Double.parseDouble(r[8]), Double.parseDouble(r[9]),
						Double.parseDouble(r[11]), Double.parseDouble(r[12]), Double.parseDouble(r[13]), Double.parseDouble(r[14]));
				p.Z = Double.parseDouble(r[5]);
				p.slicePosition = Double.parseDouble(r[10]);
				while (sp.fp.size() <= p.frame) sp.fp.add(new FrameParticles(sp.fp.size()));
				sp.fp.get(p.frame).particles.add(p);
			}
			br.close();
		} catch (Exception e) { IJ.log("oops in loadParticlesFromFile : " + e); sp = null; }
		return sp;
	}

	/** One value a line from the given column; lines whose first field is not a number are skipped. */
	public static double[] getColumnFromFile(String path, int column, String separator) {
		ArrayList<Double> l = new ArrayList<Double>();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] r = line.split(separator);
				try { Double.parseDouble(r[0].trim()); } catch (NumberFormatException e) { continue; }
				l.add(Double.parseDouble(r[column].trim()));
			}
			br.close();
		} catch (Exception e) { IJ.log("oops in getColumnFromFile : " + e); }
		double[] res = new double[l.size()];
		for (int i = 0; i < res.length; i++) res[i] = l.get(i);
		return res;
	}

	/** Writes table[column][row] one row a line when byColumn, else table[row][column]. */
	public static void saveTableInFile(String path, double[][] table, String separator, boolean byColumn) {
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(path));
			int rows = byColumn ? (table.length > 0 ? table[0].length : 0) : table.length;
			for (int i = 0; i < rows; i++) {
				StringBuilder sb = new StringBuilder();
				int cols = byColumn ? table.length : table[i].length;
				for (int j = 0; j < cols; j++) sb.append(j > 0 ? separator : "").append(byColumn ? table[j][i] : table[i][j]);
				pw.println(sb);
			}
			pw.close();
		} catch (Exception e) { IJ.log("oops in saveTableInFile : " + e); }
	}
}
