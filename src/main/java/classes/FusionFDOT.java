package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class FusionFDOT extends Thread {

	// ATTRIBUTS

	MesImages imps = new MesImages();
	MesImages impsRes = new MesImages();

	/**
	 * Constructing the object starts the fusion on its own thread, and the constructor returns at
	 * once.
	 */
	public FusionFDOT() {
		
		start();

	}

	public void run() {

		double[] newtailleVoxel;
		int[] newtailleImage;

		int tz = 28;
		int newtailleZ = tz;

		IJ.showStatus("ouverture de l'image Fluo 3D");
		IJ.log("Ouvrir une image Fluo 3D");

		// ouverture de la première image
		MonImage imp = new MonImage();
		imp.readFluo3D();

		imps.image.add(imp);
		imps.description.add(imp.description);

		// on ouvre des images jusqu'à ce que l'utilisateur annule
		while (true) {
			try {
				IJ.showStatus("ouverture de l'image Fluo 3D");
				IJ.log("Ouvrir une autre image Fluo 3D ou bien annuler");

				MonImage impplus = new MonImage();
				impplus.readFluo3D();
				// Only the first image keeps its fluo2D, whose frame and file are used for every
				// image.
				impplus.fluo2D.close();

				imps.image.add(impplus);
				imps.description.add(impplus.description);
				
				Thread.sleep(300);

			} catch (Exception e) {
				ArrayList<MonImage> image = new ArrayList<MonImage>();

				int t = 0;
				newtailleImage = new int[3];
				newtailleVoxel = new double[3];

				while (t < imps.image.size()) {

					// concaténature des images 3D en une seule

					ImageStack ims = new ImageStack(imps.image.get(t).fluo2Ddimension[0],
							imps.image.get(t).fluo2Ddimension[1]);

					// Half the margin between the 3D physical width and the 2D window. With 100
					// voxels of 0.5 and a window of 40, the margin is 5.
					double offsetX = (imps.image.get(t).sizeImage[0] * imps.image.get(t).sizeVoxel[0]
							-  (  imps.image.get(t).fluo2DpositionFinX
								- imps.image.get(t).fluo2DpositionDepartX) ) /2.0;
					
					double offsetY = (imps.image.get(t).sizeImage[1] * imps.image.get(t).sizeVoxel[1]
							-  (  imps.image.get(t).fluo2DpositionFinY
								- imps.image.get(t).fluo2DpositionDepartY) ) /2.0;

					// Gives the pixel shift of the 3D image on the 2D canvas. With origin 10,
					// pixel 0.25, depart 0 and margin 5, offsetX is -2.5 and deltaX is floor(-10)
					// = -10.
					offsetX = (imps.image.get(t).fluo2DpositionOrigineX * imps.image.get(t).fluo2DsizePixel
							+ imps.image.get(t).fluo2DpositionDepartX - offsetX);
					int deltaX = (int) Math
							.floor(offsetX / imps.image.get(t).fluo2DsizePixel);
					
					offsetY = imps.image.get(t).fluo2DpositionOrigineY * imps.image.get(t).fluo2DsizePixel
							+ imps.image.get(t).fluo2DpositionDepartY - offsetY;
					int deltaY = (int) Math
							.floor(offsetY / imps.image.get(t).fluo2DsizePixel);

					// Resamples X and Y so that one voxel spans one fluo2D pixel: 100 voxels of
					// 0.5 become 200 at 0.25. Z is kept. This runs before getMatrice, so the
					// matrix below is read after the resize.
					imps.image.get(t).resize(
							(int) (imps.image.get(t).sizeImage[0] * imps.image.get(t).sizeVoxel[0]
									/ imps.image.get(t).fluo2DsizePixel),
							(int) (imps.image.get(t).sizeImage[1] * imps.image.get(t).sizeVoxel[1]
									/ imps.image.get(t).fluo2DsizePixel),
							imps.image.get(t).sizeImage[2]);

					newtailleZ = tz;
					
					double[][][] matfluo3D = imps.image.get(t).getMatrice();
					
					IJ.log("resize ok " + imps.image.get(t).sizeImage[0]);

					for (int z = 0; z < imps.image.get(t).sizeImage[2]; z++) {

						ImageProcessor ip = new FloatProcessor(
								imps.image.get(t).fluo2Ddimension[0],
								imps.image.get(t).fluo2Ddimension[1]);

						for (int x = 0; x < imps.image.get(t).sizeImage[0]; x++) {

							for (int y = 0; y < imps.image.get(t).sizeImage[1]; y++) {

								// les pixels hors de l'image sont ignorés
								try {
									ip.putPixelValue(x + deltaX, y + deltaY,
											matfluo3D[x][y][z]);
								} catch (Exception ee) {

								}

							}

						}

						ims.addSlice("Fluo3D", ip);

					}
 

					ImageProcessor ip = new FloatProcessor(
							imps.image.get(t).fluo2Ddimension[0],
							imps.image.get(t).fluo2Ddimension[1]);

					// completement de la hauteur à 28 plans si besoin est

					for (int ii = imps.image.get(t).sizeImage[2]; ii < tz; ii++) {
						ims.addSlice("Fluo3D", ip);
					}

					ImagePlus ii = new ImagePlus("Fluo3D", ims);
					ii.show();

					// The same two arrays are passed to every MonImage and overwritten on each
					// pass. After the loop they hold the last image's values, and those go into
					// the .spr.
					newtailleImage[0] = imps.image.get(t).fluo2Ddimension[0];
					newtailleImage[1] = imps.image.get(t).fluo2Ddimension[1];

					newtailleImage[2] = newtailleZ;
					newtailleVoxel[0] = imps.image.get(t).fluo2DsizePixel;
					newtailleVoxel[1] = imps.image.get(t).fluo2DsizePixel;
					newtailleVoxel[2] = imps.image.get(t).sizeVoxel[2];

					MonImage mi = new MonImage(ii, newtailleImage, newtailleVoxel);
					image.add(mi);

					t++;

				}// fin du while t

				// image contient les images avec les bonnes dimensions
				// enregistrement dans un dossier compatible par FDOT

				boolean windows = false;
				int lastSlash = -1;
				String newDIR = "";

				lastSlash = imps.image.get(0).dir.lastIndexOf("/");

				if (lastSlash == -1) {
					lastSlash = imps.image.get(0).dir.lastIndexOf("\\");
				}

				// répertoire où sera enregistré l'image 3D

				newDIR = imps.image.get(0).dir.substring(0, lastSlash);

				lastSlash = -1;

				lastSlash = newDIR.lastIndexOf("/");

				if (lastSlash == -1) {
					lastSlash = newDIR.lastIndexOf("\\");
					windows = true;
				}

				newDIR = newDIR.substring(0, lastSlash + 1);
				File dirdir = new File(newDIR + "Fusion_Multiple_FDOT");
				dirdir.delete();
				dirdir.mkdir();

				// chemin du fichier fluo 2D

				String imageBlanche = imps.image.get(0).nameFluo2D;

				lastSlash = -1;

				lastSlash = imageBlanche.lastIndexOf("/");

				if (lastSlash == -1) {
					lastSlash = imageBlanche.lastIndexOf("\\");
				}

				// nom du fichier fluo 2D

				String nameBlanc = imageBlanche.substring(lastSlash + 1);

				// copie de l'image fluo 2D dans le bon répertoire

				if (windows) {
					copiercoller(imageBlanche, dirdir + "\\" + nameBlanc);
				} else {
					copiercoller(imageBlanche, dirdir + "/" + nameBlanc);
				}

				// on recherche le fichier .par dans le répertoire origine
				// contenant les images 3D
				// et on recopie ce fichier dans le nouveau répertoire

				String filePAR = ""; // dans repertoire des fluo 3D
				String fileNewPAR = "";// dans nouveau répertoire
				File repertoire = new File(imps.image.get(0).dir);
				String fichiers[] = repertoire.list();

				boolean parFound = false;

				// Only the first .par in list order is used, and File.list gives no fixed order.
				for (int i = 0; i < fichiers.length; i++) {
					if (fichiers[i].endsWith(".par")) {
						parFound = true;
						filePAR = fichiers[i];
						break;
					}
				}

				if (parFound == false) {
					IJ.log("WARNING : file '.par' not found : registration with white planar image not possible");
				} else {

					if (windows) {
						filePAR = repertoire + "\\" + filePAR;
					} else {
						filePAR = repertoire + "/" + filePAR;
					}

					lastSlash = -1;

					lastSlash = filePAR.lastIndexOf("/");

					if (lastSlash == -1) {
						lastSlash = filePAR.lastIndexOf("\\");
					}

					// nom du fichier .par

					fileNewPAR = filePAR.substring(lastSlash + 1);

					if (windows) {
						fileNewPAR = dirdir + "\\" + fileNewPAR;
					} else {
						fileNewPAR = dirdir + "/" + fileNewPAR;
					}

					majHeaderPARfile(filePAR, fileNewPAR);

				}

				// enregistrement de la nouvelle image 3D

				// nom du spr correspondant à la nouvelle image 3D

				String filetmp = imps.image.get(0).fil;
				// Swaps a four-character suffix, so "scan.raw" gives "scan.spr".
				String fileSPR = filetmp.substring(0, filetmp.length() - 4).concat(
						".spr");
				String fileNewSPR = "";

				if (windows) {
					fileNewSPR = dirdir + "\\" + fileSPR;
				} else {
					fileNewSPR = dirdir + "/" + fileSPR;
				}

				// écriture de la bonne information dans le .spr

				majHeaderSPRfile(fileNewSPR, newtailleImage, newtailleVoxel);

				// fusion des images selon Z (maximum voxel par voxel)

				double[][][] mat = image.get(0).getMatrice();

				// Keeps the voxel-wise maximum in image 0's matrix. The loops use mato's bounds,
				// so every stack must have the same X, Y and Z size.
				for (int t1 = 1; t1 < image.size(); t1++) {
					
					double[][][] mato = image.get(t1).getMatrice();
					
					for (int i = 0; i < mato.length; i++)
						for (int j = 0; j < mato[0].length; j++)
							for (int k = 0; k < mato[0][0].length; k++)
								mat[i][j][k] = Math.max(mat[i][j][k], mato[i][j][k]);
					

				}
				image.get(0).setMatrice(mat);

				for (int t1 = 1; t1 < image.size(); t1++) {
				}

				// enregistrement

				if (windows) {
					// The raw file takes the first input's name and sits next to its .spr.
					IJ.saveAs(image.get(0).imp, "raw",
							dirdir + "\\" + imps.image.get(0).fil);
				} else {
					IJ.saveAs(image.get(0).imp, "raw",
							dirdir + "/" + imps.image.get(0).fil);
				}

				imps.destroy();

				return;
			}
		}// end while

	}//end run

	// remplace le bloc de lignes concernant les dimensions physiques de l'image
	// 3D
	// par des 0 dans le fichier .par source

	public void majHeaderPARfile(String filePARsource, String filePARout) {

		try {

			BufferedReader br = new BufferedReader(new FileReader(filePARsource));
			BufferedWriter bw = new BufferedWriter(new FileWriter(filePARout));

			String ligne = "";

			while ((ligne = br.readLine()) != null) {

				if (ligne.indexOf("X.DEPART") != -1) {

					bw.write("\t\tX.DEPART = 0");
					bw.flush();
				} else if (ligne.indexOf("X.ARRIVEE") != -1) {

					bw.write("\t\tX.ARRIVEE = 0");
					bw.flush();
				} else if (ligne.indexOf("Y.DEPART") != -1) {

					bw.write("\t\tY.DEPART = 0");
					bw.flush();
				} else if (ligne.indexOf("Y.ARRIVEE") != -1) {

					bw.write("\t\tY.ARRIVEE = 0");
					bw.flush();
				} else if (ligne.indexOf("ORIGINE.LASER.X") != -1) {

					bw.write("\t\tORIGINE.LASER.X = 0");
					bw.flush();
				} else if (ligne.indexOf("ORIGINE.LASER.Y") != -1) {

					bw.write("\t\tORIGINE.LASER.Y = 0");
					bw.flush();
				} else {
					bw.write(ligne);
					bw.flush();
				}

				bw.newLine();
			}

			// fermer les flux
			bw.close();
			br.close();

		} catch (Exception ee) {
			IJ.log("file " + filePARsource + " not found : ");

		}

	}

	// écrit un nouveau fichier .spr avec les nouvelles informations
	// sur la taille du voxel et de l'image 3D

	public void majHeaderSPRfile(String fileSPRout, int[] sizeImage, double[] sizeVoxel) {

		try {
			// flux en écriture
			BufferedWriter bw = new BufferedWriter(new FileWriter(fileSPRout));

			// ecriture des nouvelles informations
			// (celles qui ne sont pas utiles on été mises à 0)

			bw.write("3");
			bw.newLine();
			bw.write("" + sizeImage[0]);
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("" + sizeImage[1]);
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("" + sizeImage[2]);
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("3");
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("0");
			bw.newLine();
			bw.write("" + sizeVoxel[0] / 10.0);
			bw.newLine();
			bw.write("" + sizeVoxel[1] / 10.0);
			bw.newLine();
			bw.write("" + sizeVoxel[2] / 10.0);
			bw.newLine();
			bw.close();

		} catch (Exception ee) {
			IJ.log("file " + fileSPRout + " not written : " + ee.getMessage());
		}

	}

	// copie le contenu d'un fichier source dans un nouveau fichier

	public static boolean copiercoller(String sourceString, String destinationString) {

		File source = new File(sourceString);
		File destination = new File(destinationString);
		boolean resultat = false;
		FileInputStream sourceFile = null;
		FileOutputStream destinationFile = null;

		try {

			destination.createNewFile();
			sourceFile = new FileInputStream(source);
			destinationFile = new FileOutputStream(destination);

			byte buffer[] = new byte[512 * 1024];
			int nbLecture;

			while ((nbLecture = sourceFile.read(buffer)) != -1) {
				destinationFile.write(buffer, 0, nbLecture);
			}

			resultat = true;

		} catch (FileNotFoundException ex) {
			IJ.log("file " + sourceString + " not copied : " + ex.getMessage());
 
		} catch (IOException ex) {
			IJ.log("file " + sourceString + " not copied : " + ex.getMessage());

		} finally {

			try {
				sourceFile.close();

			} catch (Exception ee) {
			}
 
			try {
				destinationFile.close();
			} catch (Exception ee) {
			}

		}

		return resultat;

	}

}
