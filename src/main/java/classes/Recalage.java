/*
 * Runs interactive ImageJ workflows that open volumes through MonImage, ask the user in the log
 * window to place landmarks with the Name_Points plugin, and save registered or composite TIFF
 * results next to the input files. Each constructor sets modal, creates the MonImage objects that
 * branch needs and then calls start(), so run() begins on the new thread once every field is set.
 * The registration branches block in sleep loops until a WaitSortieStandard object reports that
 * the landmark session has finished, and only then go on to the next step. Landmark files share
 * the image file name with the extension replaced by .points. The private helpers create default
 * landmark sets, read landmark coordinates, and rewrite 2D fluorescence landmarks into the axes of
 * the rebuilt 3D volume.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.ShortProcessor;

import java.io.File;

import landmarks.NamePoints;
import landmarks.Name_Points;
import landmarks.NamedPointSet;
import landmarks.NamedPointWorld;

/**
 * Runs one workflow on its own thread, chosen by modal: 1 is CT to Fluo3D, 2 is CT to PET, 3 is
 * IRM to Fluo3D, 0 builds a Fluo3D and thickness composite, and 4 does the same as 0 for up to 100
 * images with a shared colour bar. Any other modal value falls back to 0.
 */
public class Recalage extends Thread  {
	/**
	 * Only the MonImage objects that the chosen branch reads are created by the constructors; the
	 * others stay null.
	 */
	MonImage ct;
	MonImage irm;
	MonImage fluo;
	MonImage pet;
	/**
	 * In the CT branch it is divided by the voxel size along the rebuilt height axis to lower the
	 * landmark height offset; the MRI branch sets it to 16 before its own offset is computed.
	 */
	double tailleCube = 4.5;
	int modal = 0;
	/**
	 * Target value for the CT and MRI branches, which store fluorescence in 16-bit slices: a voxel
	 * equal to fluo.maxi becomes 30000 and one at half of fluo.maxi becomes 15000.
	 */
	double maxInt = 30000 ;
	
	/** default constructor for Fluo3D */
	public Recalage() {
		// start() is the last statement, so the thread only reads modal and fluo after both have
		// been assigned.
		fluo = new MonImage();
		modal = 0;
		start();
	}
	
	/** Constructor for registration of planar-CT image **/
	/** 1 -- CT-Fluo3D **/
	/** 2 -- CT-PET     **/
	public Recalage( int modal) {
		// The field is written before the branches, so the fallback below can overwrite it with 0
		// for any value other than 1 to 4.
		this.modal = modal;
		if ( modal ==1 ) {
			ct = new MonImage();
			fluo = new MonImage();
		}
		else if ( modal ==2 ) {
			ct = new MonImage();
			pet = new MonImage();
		}
		else if ( modal ==3 ) {
			irm = new MonImage();
			fluo = new MonImage();
		}
		else if ( modal ==4 ) {
			fluo = new MonImage();
			modal = 4;
		}
		else {
			fluo = new MonImage();
			this.modal = 0;
		}
		start();
	}
	
	/**
	 * Dispatches on modal to a single branch. The branches for 1 and 3 wait on the user three
	 * times, through three Name_Points sessions. The branches for 0 and 4 rely on ImageJ window
	 * titles to merge channels.
	 */
	@Override
	public void run() {
		/** CT-Fluo3D **/
		if ( modal ==1 ) {
			String fileNameCT = "";
			// ouvrir l'image CT
			IJ.showStatus("ouverture de l'image CT");
			IJ.log("Ouvrir l'image CT");
			// The returned name is the base for both the .points template and the .tif copy, so it
			// must contain a dot. Without one, lastIndexOf returns -1 and substring throws.
			fileNameCT = ct.readAnalyse();
			IJ.log("Identifier les marqueurs, les enregistrer sans changer le nom de fichier proposé, puis fermer la fenetre 'marking up'");
			// The four-landmark template is written only when no .points file exists, so landmarks
			// already placed for this CT image are kept.
			constructionPoints(fileNameCT);
			NamePoints n = new Name_Points();
			Name_Points np = new Name_Points();
			// The plugin is opened first, and the CT file name is then given as its template, so
			// the dialog starts from the landmark file built just above.
			np.run("");
			n = np;
			n.useTemplate(fileNameCT);
			n.setDefaultTemplate(fileNameCT);
			// Polls every 800 ms until the object built from the file name and this message sets
			// sortieTrouvee. A failed sleep is only logged and the loop goes on.
			WaitSortieStandard waitSortie = new WaitSortieStandard(fileNameCT, "FINISHED! (in stopFineTuneThreads)");
			while (waitSortie.sortieTrouvee == false) {
				try {Thread.sleep(800);} catch (Exception ie) {IJ.log("probleme (sleep) classe Recalage");}
			}
			// creer une version .TIFF de l'image CT
			int positionPointStringtmp = fileNameCT.lastIndexOf(".");
			String filenameCTtif = fileNameCT.substring(0, positionPointStringtmp);
			filenameCTtif = filenameCTtif+".tif";
			// This TIFF copy, not the Analyze file, is the template for the next two landmark
			// sessions.
			ct.saveImageTIF(filenameCTtif , ct.sizeVoxel);
			
			// ouvrir l'image Fluo 3D
			IJ.showStatus("ouverture de l'image Fluo 3D");
			IJ.log("Ouvrir l'image Fluo 3D (IRN ou TIF)");
			// Element 0 is the fluorescence file, used to name the outputs. Element 1 is the file
			// whose .points landmarks are rewritten by transformPointFluo3D. The matrix is indexed
			// [x][y][z], as the copy loops below show.
			String [] fileNameFluo = fluo.readFluo3D();
			double [][][] matfluo3D = fluo.getMatrice();
			// Only the displayed volume is closed; matfluo3D keeps the voxel values for the
			// rebuild below.
			fluo.imp.close();
			
			//identifier les points
			IJ.log("identifier les marqueurs sur l'image 2D, les enregistrer sans changer le nom de fichier proposé, puis fermer la fenetre 'marking up'");
			NamePoints nf = new Name_Points();
			Name_Points npf = new Name_Points();
			npf.run("");
			nf = npf;
			nf.useTemplate(filenameCTtif );
			nf.setDefaultTemplate(filenameCTtif);
			WaitSortieStandard waitSortie2 = new WaitSortieStandard(filenameCTtif, "FINISHED! (in stopFineTuneThreads)");
			while (waitSortie2.sortieTrouvee == false) {
				try {Thread.sleep(800);} catch (Exception ie) {IJ.log("probleme (sleep) classe Recalage");}
			}


			// transformer l'image Fluo 3D en constituant une image 3D
			// mettre tous les points dans un cube
			double taille2DmmX = fluo.fluo2Ddimension[0]*fluo.fluo2DsizePixel;
			double taille2DmmY = fluo.fluo2Ddimension[1]*fluo.fluo2DsizePixel;
			double taille3DmmX = fluo.sizeImage[0]*fluo.sizeVoxel[0];
			double taille3DmmY = fluo.sizeImage[1]*fluo.sizeVoxel[1];
			
			// Number of voxels needed to cover the whole 2D image at the 3D voxel size. For
			// example, 500 pixels of 0.1 mm give 50 mm, and with 0.5 mm voxels that makes 100
			// slices.
			int newTailleX3D = (int)(taille2DmmX/fluo.sizeVoxel[0]);
			int newTailleY3D = (int)(taille2DmmY/fluo.sizeVoxel[1]);
			// Each slice is a Y-by-Z plane, and slices are stacked along X. This is why the voxel
			// sizes are rotated after the stack is built.
			ImageStack ims = new ImageStack(newTailleY3D, fluo.sizeImage[2]);
			// Half the gap between the 3D extent and the ROI extent (Fin minus Depart), so the
			// volume is centred on the ROI.
			double decallage2ROIX = (fluo.sizeImage[0]*fluo.sizeVoxel[0] - (fluo.fluo2DpositionFinX-fluo.fluo2DpositionDepartX))/2;
			double decallage2ROIY = (fluo.sizeImage[1]*fluo.sizeVoxel[1] - (fluo.fluo2DpositionFinY-fluo.fluo2DpositionDepartY))/2;
			// Voxel index at which the fluorescence volume starts in the enlarged grid. For
			// example, an origin of 200 pixels at 0.1 mm is 20 mm; adding Depart 5 mm and
			// subtracting a shift of 2.5 mm gives 22.5 mm, which at 0.5 mm voxels is index 45.
			int debutX = (int)(Math.floor((fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]));
			int debutY = (int)(Math.floor((fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]));

			double [] biais = new double[3]; // unité = pixel de l'images
			// The fractional part dropped by floor above, always in [0, 1) voxel. The landmarks
			// get it back so they stay aligned with the truncated start index.
			biais[0] = (fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]    - debutX;
			biais[1] = (fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]    - debutY;
			biais[2] = 0;

			// Converts 2D pixel coordinates to 3D voxel coordinates. For example, 0.1 mm pixels
			// and 0.5 mm voxels give a factor of 0.2.
			double [] echelleFluo2D3D = new double[2];
			echelleFluo2D3D[0] = fluo.fluo2DsizePixel/fluo.sizeVoxel[0];
			echelleFluo2D3D[1] = fluo.fluo2DsizePixel/fluo.sizeVoxel[1];
			ImageProcessor ip = new ShortProcessor(newTailleY3D, fluo.sizeImage[2]);
			// The same empty processor is added debutX times as leading blank slices.
			for (int k=0; k<debutX; k++) {
				ims.addSlice("Fluo3D", ip);
			}
			for (int k=debutX, kk=0; k<debutX+fluo.sizeImage[0]; k++,kk++) {
				ip = new ShortProcessor(newTailleY3D, fluo.sizeImage[2]);
				for (int i=0; i<fluo.sizeImage[1]; i++) {
					for (int j=0; j<fluo.sizeImage[2]; j++) {
						// The z index is reversed, so row 0 takes the top z plane. Values are
						// scaled to maxInt and truncated to int. ImageJ ignores positions outside
						// the slice, so a debutY that pushes columns past newTailleY3D drops those
						// columns.
						ip.putPixelValue(debutY+i, j, (int)(matfluo3D[kk][i][fluo.sizeImage[2]-1-j]/fluo.maxi *maxInt));
					}
				}
				ims.addSlice("Fluo3D", ip);
			}
			ip = new ShortProcessor(newTailleY3D, fluo.sizeImage[2]);
			// Trailing blank slices up to newTailleX3D. None are added when the copied volume
			// already reaches that size.
			for (int k=debutX+fluo.sizeImage[0]; k<newTailleX3D; k++) {
				ims.addSlice("Fluo3D", ip);
			}
			
			ImagePlus ii = new ImagePlus("Fluo3D", ims);
			// The voxel sizes are rotated to (Y, Z, X) to match the stack axes: width along Y,
			// height along Z, slices along X.
			double tmp= fluo.sizeVoxel[0];
			fluo.sizeVoxel[0] = fluo.sizeVoxel[1];
			fluo.sizeVoxel[1] = fluo.sizeVoxel[2];
			fluo.sizeVoxel[2] = tmp;
			fluo.imp = ii;
			fluo.fluo2D.close();
			// Called after imp is replaced and before sizeImage is read again below.
			fluo.updateSize();
			
			// faire l'echelle entre les deux images
			double [] echelleFluo3DCT = new double[3];
			// Resize factors to CT spacing. For example, 0.5 mm fluorescence voxels and 0.1 mm CT
			// voxels give a factor of 5 on that axis.
			echelleFluo3DCT[0] = fluo.sizeVoxel[0]/ct.sizeVoxel[0];
			echelleFluo3DCT[1] = fluo.sizeVoxel[1]/ct.sizeVoxel[1];
			echelleFluo3DCT[2] = fluo.sizeVoxel[2]/ct.sizeVoxel[2];
			// faire le biais : prendre en compte la differente hauteur du cube
			biais[2] = fluo.sizeImage[1] - tailleCube/fluo.sizeVoxel[1];
			
			// After this resize the volume has CT spacing, which is why the CT voxel sizes are
			// copied in before saving.
			fluo.resize((int)(fluo.sizeImage[0]*echelleFluo3DCT[0]), (int)(fluo.sizeImage[1]*echelleFluo3DCT[1]),(int)(fluo.sizeImage[2]*echelleFluo3DCT[2]));
			
			// transformer les coordonnees dans le repere fluo3D
			int positionPointStringfluotmp = fileNameFluo[0].lastIndexOf(".");
			String filenameFLUOtiff = fileNameFluo[0].substring(0, positionPointStringfluotmp)+".tiff";
			// The landmarks are written to a .points file named after this temporary .tiff, so the
			// registration session finds them next to the saved volume.
			transformPointFluo3D(fileNameFluo[1], filenameFLUOtiff , echelleFluo2D3D, biais, echelleFluo3DCT);
			fluo.imp.show();
			
			// sauver l'image Fluo 3D
			fluo.sizeVoxel[0] = ct.sizeVoxel[0];
			fluo.sizeVoxel[1] = ct.sizeVoxel[1];
			fluo.sizeVoxel[2] = ct.sizeVoxel[2];
			IJ.save(fluo.imp, filenameFLUOtiff);
			
			// ouvrir les deux images
			IJ.showStatus("Recalage des images, choisir l'option souhaitee");
			IJ.log("Cliquer sur rigid registration ; une fois le recalage termine -> fermer la fenetre 'marking up' et attendre la fin du processus");
			// Third session: the user runs the rigid registration between the CT TIFF and the
			// saved fluorescence volume.
			NamePoints nr = new Name_Points();
			Name_Points npr = new Name_Points();
			npr.run("");
			nr = npr;
			nr.useTemplate(filenameCTtif );
			nr.setDefaultTemplate(filenameCTtif);
			WaitSortieStandard waitSortie3 = new WaitSortieStandard(filenameCTtif, "FINISHED! (in stopFineTuneThreads)");
			while (waitSortie3.sortieTrouvee == false) {
				try {Thread.sleep(800);} catch (Exception ie) {IJ.log("probleme (sleep) classe Recalage");}
			}
			// enlever fluo et ct
			fluo.closeImage();
			ct.closeImage();
			//enregistrer les images
			
			// denormalisation valeur fluo
			ImagePlus impFinal = IJ.getImage();
			ImageStack imsFinalFluo = new ImageStack(impFinal.getWidth(), impFinal.getHeight());
			// First pass: the global minimum and maximum over every slice, needed before any pixel
			// can be rescaled.
			double maxi = Integer.MIN_VALUE;
			double mini = Integer.MAX_VALUE;
			for (int k=0; k<impFinal.getNSlices(); k++){
				impFinal.setSlice(k+1);
				for (int i=0; i<impFinal.getWidth();i++) {
					for (int j=0; j<impFinal.getHeight();j++) {
						if (impFinal.getProcessor().getPixelValue(i,j)<mini) mini = impFinal.getProcessor().getPixelValue(i,j);
						if (impFinal.getProcessor().getPixelValue(i,j)>maxi) maxi = impFinal.getProcessor().getPixelValue(i,j);
					}
				}
			}
			for (int k=0; k<impFinal.getNSlices(); k++){
				ImageProcessor ipFinal = new FloatProcessor(impFinal.getWidth(), impFinal.getHeight());
				impFinal.setSlice(k+1);
				for (int i=0; i<impFinal.getWidth();i++) {
					for (int j=0; j<impFinal.getHeight();j++) {
						// Linear map of [mini, maxi] onto [0, fluo.maxi]. For example, with mini 0
						// and maxi 30000, a pixel of 15000 becomes fluo.maxi/2. If every pixel is
						// equal, maxi-mini is 0 and each value becomes NaN.
						ipFinal.putPixelValue(i,j,(impFinal.getProcessor().getPixelValue(i,j)-mini)/(maxi-mini) *fluo.maxi);
					}
				}
				// The slice label carries the CT voxel sizes of the result.
				imsFinalFluo.addSlice("Fluo3D_"+ct.sizeVoxel[0]+"_"+ct.sizeVoxel[1]+"_"+ct.sizeVoxel[2], ipFinal);
			}
			ImagePlus impFinalFluo = new ImagePlus("Fluo3D", imsFinalFluo);
			
			//supprimer le fichier tiff temporaire
			File fileTIFF = new File(filenameFLUOtiff);
			// Only the temporary .tiff is deleted; the .points file written beside it stays.
			fileTIFF.delete();
			// enregistre l'image résultat sous un format tif
			String filenameFinalFLUOtif = fileNameFluo[0].substring(0, positionPointStringfluotmp)+"_registered_CT.tif";
			IJ.save(impFinalFluo, filenameFinalFLUOtif);
			impFinalFluo.close();
			// fin
			IJ.log("Recalage termine. CT converti en TIF / Fluo3D converti en TIF : Fluo3Dregistered.tif");
		}
		
		/* CT-PET */
		else if ( modal ==2 ) {
			// ouvrir l'image CT
			IJ.showStatus("ouverture de l'image CT");
			IJ.log("Ouvrir l'image CT");
			String fileNameCT = ct.readAnalyse();
			ct.saveImageTIF(fileNameCT , ct.sizeVoxel);
			
			IJ.showStatus("ouverture de l'image PET");
			IJ.log("Ouvrir l'image PET");
			String fileNamePET = pet.readAnalyse();
			
			int poositionPointStringtmp = fileNamePET.lastIndexOf(".");
			// No separator is added, so scan.img gives scanregistered_CT.tif.
			String filenameResult = fileNamePET.substring(0, poositionPointStringtmp)+"registered_CT.tif";
			
			// Resamples PET to the CT voxel counts, so the CT voxel sizes written into the labels
			// apply to it.
			pet.resize(ct.sizeImage[0], ct.sizeImage[1], ct.sizeImage[2]);
			// A single PET volume is labelled directly. When impTemporelle holds a series, every
			// slice of every frame is labelled instead.
			if (pet.impTemporelle == null ){
				for (int i=1; i<=pet.imp.getNSlices();i++){
					pet.imp.getStack().setSliceLabel("PET_"+ct.sizeVoxel[0]+"_"+ct.sizeVoxel[1]+"_"+ct.sizeVoxel[2], i);
				}
			}
			else{
				for (int j=0; j<pet.impTemporelle.size();j++){
					for (int i=1; i<=pet.impTemporelle.get(j).getNSlices();i++){
						pet.impTemporelle.get(j).getStack().setSliceLabel("PET_"+ct.sizeVoxel[0]+"_"+ct.sizeVoxel[1]+"_"+ct.sizeVoxel[2], i);
					}
				}	
			}
			pet.saveImageTIF(filenameResult, ct.sizeVoxel);
		}
		
		// Transformer image fluo 3D et region d'interet
		else if ( modal ==0) {
			// Compared after multiplying by 10, so contour values below 30 count as empty.
			double seuilHauteurImageEpaisseur = 3; // cette valeur doit dependre de la taille
			
			IJ.showStatus("ouverture de l'image Fluo 3D");
			IJ.log("Ouvrir l'image Fluo 3D (IRN ou TIF)");
			String [] fileNameFluo = fluo.readFluo3D();
			double [][][] matfluo3D = fluo.getMatrice();
			fluo.imp.close();
			fluo.fluo2D.close();
			
			double maxiHauteur = 0;
			//iso2D
			ImageProcessor ipc = fluo.fluo2Dcontour.getProcessor();
			// ipc2 is a thresholded copy, so the 5×5 means are read from values not yet smoothed.
			ImageProcessor ipc2 = ipc.duplicate();
			ImageStatistics isc = ipc.getStatistics();
			// The height limit is a tenth of the largest contour value. It stays 0 when that
			// maximum is 0.
			if (isc.max>maxiHauteur) maxiHauteur = isc.max/10;
			// The 2-pixel border is skipped so that the 5x5 window below never leaves the image.
			for (int i=2; i<fluo.fluo2Ddimension[0]-2;i++)
				for (int j=2; j<fluo.fluo2Ddimension[1]-2;j++)
					if (ipc2.getPixelValue(i,j) <seuilHauteurImageEpaisseur*10) {ipc2.putPixelValue(i, j, 0);}
			for (int i=2; i<fluo.fluo2Ddimension[0]-2;i++){
				for (int j=2; j<fluo.fluo2Ddimension[1]-2;j++){
					double moy=0;
					for (int a=-2; a<=2;a++){
						for (int b=-2; b<=2; b++){
							moy +=  ipc2.getPixelValue(i+a,j+b);
						}
					}
					// Adds 1 after the mean. For example, a neighbourhood all at 50 gives 51, and
					// an empty one gives 1, which stays under the threshold of 30.
					ipc.putPixelValue(i, j, moy/25 +1);
				}
			}

			//calcul de ses nouvelles tailles :
			int debut = 125;
			int fin = 375;
			double taille2DmmX = fluo.fluo2Ddimension[0]*fluo.fluo2DsizePixel;
			double taille2DmmY = (fin-debut)*fluo.fluo2DsizePixel;
			double taille3DmmX = fluo.sizeImage[0]*fluo.sizeVoxel[0];
			double taille3DmmY = fluo.sizeImage[1]*fluo.sizeVoxel[1];
			
			//nombre de pixel dans la nouvelle image
			int newTailleX3D = (int)(taille2DmmX/fluo.sizeVoxel[0]);
			int newTailleY3D = (int)(taille2DmmY/fluo.sizeVoxel[1]);

			// quel hauteur minimum ?
			int thehauteur=0;
			// For example, a contour maximum of 600 gives 60; with 40 z planes the height is 60,
			// and with 80 z planes it would be 81.
			if (maxiHauteur>fluo.sizeImage[2]) thehauteur =(int) (Math.ceil(maxiHauteur));
			else thehauteur = fluo.sizeImage[2]+1;
			
			fluo.fluo2Dcontour.show();
			// creer l'image en 3D
			ImageStack ims = new ImageStack(newTailleY3D, thehauteur);
			// ou mettre l'origine dans cette nouvelle image
			IJ.log("toto : "+fluo.fluo2DpositionDepartY+"   "+fluo.fluo2DpositionOrigineY);
			// The origin is moved into the band's own column numbering so that debutY counts from
			// column 125.
			fluo.fluo2DpositionOrigineY = fluo.fluo2DpositionOrigineY-debut;
			
			double decallage2ROIX = (fluo.sizeImage[0]*fluo.sizeVoxel[0] - (fluo.fluo2DpositionFinX-fluo.fluo2DpositionDepartX))/2;
			double decallage2ROIY = (fluo.sizeImage[1]*fluo.sizeVoxel[1] - (fluo.fluo2DpositionFinY-fluo.fluo2DpositionDepartY))/2;
			int debutX = (int)(Math.floor((fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]));
			int debutY = (int)(Math.floor((fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]));
			double [] biais = new double[3]; // unité = pixel de l'images
			biais[0] = (fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]    - debutX;
			biais[1] = (fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]    - debutY;
			biais[2] = 0;

			double [] echelleFluo2D3D = new double[2];
			echelleFluo2D3D[0] = fluo.fluo2DsizePixel/fluo.sizeVoxel[0];
			echelleFluo2D3D[1] = fluo.fluo2DsizePixel/fluo.sizeVoxel[1];
			// Float slices keep the raw fluorescence values, with no scaling to maxInt as in the
			// registration branches.
			ImageProcessor ip = new FloatProcessor(newTailleY3D, thehauteur);
			for (int k=0; k<debutX; k++) {
				ims.addSlice("im", ip);
			}
			for (int k=debutX, kk=0; k<debutX+fluo.sizeImage[0]; k++,kk++) {
				ip = new FloatProcessor(newTailleY3D, thehauteur);
				for (int i=0; i<fluo.sizeImage[1]; i++) {
					// The volume is written into the bottom rows. For example, with a height of 60
					// and 40 z planes, rows 20 to 59 are filled and rows 0 to 19 stay zero.
					for (int j=0+thehauteur-fluo.sizeImage[2], jj=0; j<fluo.sizeImage[2]+thehauteur-fluo.sizeImage[2]; j++,jj++) {
						ip.putPixelValue(debutY+i, j, matfluo3D[kk][i][fluo.sizeImage[2]-1-jj]);
					}
				}
				ims.addSlice("im", ip);
			}
			ip = new FloatProcessor(newTailleY3D, thehauteur);
			for (int k=debutX+fluo.sizeImage[0]; k<newTailleX3D; k++) {
				ims.addSlice("im", ip);
			}
			
			ImagePlus ii = new ImagePlus("im", ims);
			double tmp= fluo.sizeVoxel[0];
			fluo.sizeVoxel[0] = fluo.sizeVoxel[1];
			fluo.sizeVoxel[1] = fluo.sizeVoxel[2];
			fluo.sizeVoxel[2] = tmp;
			fluo.imp = ii;
			fluo.fluo2D.close();
			fluo.updateSize();
			
			// Resamples to 250 wide, to a height counted in 2D pixels, and to one slice per 2D
			// row. For example, 60 voxels of 0.5 mm with 0.1 mm pixels gives 300 rows, so this
			// stack lines up with the thickness stack built next.
			fluo.resize(fin-debut, (int)(fluo.sizeImage[1]*fluo.sizeVoxel[1]/fluo.fluo2DsizePixel), fluo.fluo2Ddimension[0]);
			
			fluo.updateSize();
			fluo.imp.show();
			
			// 2D ==> 3D

			ImageStack ims3d = new ImageStack(fin-debut, fluo.sizeImage[1]);
			for (int i=0; i<fluo.fluo2Ddimension[0]; i++) {
				ImageProcessor ipc3d = new FloatProcessor(fin-debut, fluo.sizeImage[1]);
				//reconstruction en epaisseur
				for (int j=debut, newj=0; j<fin; j++, newj++) {
					// A contour value divided by 10 and by the pixel size is a height in pixels,
					// drawn up from the bottom row. For example, 51 with 0.1 mm pixels gives 51
					// pixels, which is row 249 of a 300-row slice.
					if ( ipc.getPixelValue(i,j) >seuilHauteurImageEpaisseur*10) {
						ipc3d.putPixelValue(newj, fluo.sizeImage[1] - (int)(ipc.getPixelValue(i,j)/10/fluo.fluo2DsizePixel), 1);
						//calcul des differentes hauteurs - 1 min avec la precedente
						if ( ipc.getPixelValue(i,j-1)>seuilHauteurImageEpaisseur*10 ) {
							// Half the height step to the previous column joins the two points
							// with two vertical runs. For example, heights 60 and 50 give 5: the
							// current column is filled from S-60 to S-55 and the previous one from
							// S-50 to S-55, where S is sizeImage[1]. The first loop runs for a
							// step of 0 or more and the second for 0 or less.
							int diff=((int)(ipc.getPixelValue(i,j)/10/fluo.fluo2DsizePixel)-(int)(ipc.getPixelValue(i,j-1)/10/fluo.fluo2DsizePixel))/2;
							for (int jjjj=0; jjjj <=diff; jjjj++) {// les epaisseurs sont augmentes de 1 en 1 entre les points du profil à epaisseurs différentes
								ipc3d.putPixelValue(newj, fluo.sizeImage[1] - (int)(ipc.getPixelValue(i,j)/10/fluo.fluo2DsizePixel) + jjjj, 1);
								ipc3d.putPixelValue(newj-1, fluo.sizeImage[1] - (int)(ipc.getPixelValue(i,j-1)/10/fluo.fluo2DsizePixel) - jjjj, 1);
							}
							for (int jjjj=0; jjjj >=diff; jjjj--) {// les epaisseurs sont augmentes de 1 en 1 entre les points du profil à epaisseurs différentes
								ipc3d.putPixelValue(newj, fluo.sizeImage[1] - (int)(ipc.getPixelValue(i,j)/10/fluo.fluo2DsizePixel) + jjjj, 1);
								ipc3d.putPixelValue(newj-1, fluo.sizeImage[1] - (int)(ipc.getPixelValue(i,j-1)/10/fluo.fluo2DsizePixel) - jjjj, 1);
							}
						}
					}
				}
				//reconstruction a partir du premier point du contour du profil
				for (int j=debut, newj=0; j<fin; j++, newj++) {
					if ( ipc.getPixelValue(i,j) >seuilHauteurImageEpaisseur*10) {
						// Only the first column above the threshold is used, because of the break.
						// From it, a quarter circle of radius hauteur bends down toward row
						// sizeImage[1] over the next columns. For example, with hauteur 5 the
						// columns c+1 to c+4 get rows S-2, S-1, S and S.
						int hauteur = (int)(ipc.getPixelValue(i,j)/10/fluo.fluo2DsizePixel);
						for (int jj=newj+1, jjj=hauteur-1; jj<hauteur+newj; jj++, jjj--) {
							ipc3d.putPixelValue(jj, fluo.sizeImage[1] - hauteur + (int)(Math.round(Math.sqrt(hauteur*hauteur - jjj*jjj))), 1);
							// Half the row jump from the arc point one column back, so that
							// adjacent arc points are joined by vertical runs. On the first step,
							// with hauteur 5, the jump from S-5 to S-2 gives 1.
							int diff = (fluo.sizeImage[1] - hauteur + (int)(Math.round(Math.sqrt(hauteur*hauteur - jjj*jjj))) - (fluo.sizeImage[1] - hauteur + (int)(Math.round(Math.sqrt(hauteur*hauteur - (jjj+1)*(jjj+1))))))/2;
							for (int jjjj=0; jjjj<=diff; jjjj++){
								ipc3d.putPixelValue(jj, fluo.sizeImage[1] - hauteur+(int)(Math.round(Math.sqrt(hauteur*hauteur -jjj*jjj)))-jjjj, 1 );
								ipc3d.putPixelValue(jj-1, fluo.sizeImage[1] - hauteur+(int)(Math.round(Math.sqrt(hauteur*hauteur -(jjj+1)*(jjj+1))))+jjjj, 1 );							}
						}
						break;
					}
				}
				//reconstruction a partir du dernier point du profil
				
				for (int j=fin-1, newj=fin-debut-1; j>=debut; j--, newj--) {
					if ( ipc.getPixelValue(i,j) >seuilHauteurImageEpaisseur*10) {
						int hauteur = (int)(ipc.getPixelValue(i,j)/10/fluo.fluo2DsizePixel);
						for (int jj=newj-1,jjj=hauteur-1; jj>=newj-hauteur; jj--,jjj-- ) {
							ipc3d.putPixelValue(jj, fluo.sizeImage[1] - hauteur+(int)(Math.round(Math.sqrt(hauteur*hauteur -jjj*jjj))), 1 );
							int diff = (fluo.sizeImage[1] - hauteur + (int)(Math.round(Math.sqrt(hauteur*hauteur - jjj*jjj))) - (fluo.sizeImage[1] - hauteur + (int)(Math.round(Math.sqrt(hauteur*hauteur - (jjj+1)*(jjj+1))))))/2;
							for (int jjjj=0; jjjj<=diff; jjjj++){
								ipc3d.putPixelValue(jj, fluo.sizeImage[1] - hauteur+(int)(Math.round(Math.sqrt(hauteur*hauteur -jjj*jjj)))-jjjj, 1 );
								ipc3d.putPixelValue(jj+1, fluo.sizeImage[1] - hauteur+(int)(Math.round(Math.sqrt(hauteur*hauteur -(jjj+1)*(jjj+1))))+jjjj, 1 );
							}
						}
						break;
					}
				}
				ims3d.addSlice(ipc3d);
			}
			fluo.fluo2Dcontour.close();
			ImagePlus iplc3d = new ImagePlus("epaisseur", ims3d);
			for (int i=1;i<=iplc3d.getNSlices();i++){
				ImageProcessor ipp = iplc3d.getProcessor();
				for ( int j=0; j<ipp.getWidth();j++) {
					for (int k=0; k<ipp.getWidth(); k++){
					}
				}
			}
			iplc3d.show();
			
			
			// The channels are found by window title, so the titles set for the volume and
			// thickness stacks must be exactly im and epaisseur; create builds a composite.
			IJ.run("Merge Channels...", "red=*None* green=im blue=*None* gray=epaisseur create");
			// Runs the ImageJ command of that name on the active image, which is now the
			// composite.
			IJ.run("Rainbow Benoit");
			// enregistrez l'image compositée
			int positionPointString = fileNameFluo[0].lastIndexOf(".");
			String filenamefintif = fileNameFluo[0].substring(0, positionPointString);
			filenamefintif = filenamefintif+"_composite_epaisseur.tif";
			// Saves whichever image is active, which after the two commands above is the
			// composite.
			IJ.save(IJ.getImage(), filenamefintif);
			IJ.log("image composite sauvegardée!");
		}
		
		else if (modal == 4) {
			// Transformer image fluo 3D et region d'interet
			double mini = 100000;
			double maxi = 0;
			String name = "";
			// At most 100 images. Cancelling the file dialog makes readFluo3D return null and ends
			// the thread.
			for (int imageIndex=0; imageIndex <100; imageIndex ++) {
				IJ.showStatus("ouverture de l'image Fluo 3D");
				if (imageIndex==0) IJ.log("Ouvrir l'image Fluo 3D (IRN ou TIF)");
				else IJ.log("Ouvrir une autre image Fluo 3D (IRN ou TIF), ou annuler si non nécessaire");
				fluo = new MonImage();
				String [] fileNameFluo = fluo.readFluo3D();
				if (fileNameFluo == null) return;
				int idmaxLUT=0;
				if (imageIndex==0) {
					IJ.log("The first opened image is used to construct the colorbar");
					for (int ii=1;ii<=fluo.sizeImage[2];ii++) {
						fluo.imp.setSlice(ii);
						ImageProcessor ip = fluo.imp.getProcessor();
						ImageStatistics is = ip.getStatistics();
						if (is.max>maxi) maxi=is.max;
						if (is.min<mini) mini=is.min;
					}
				}
				name = fluo.dir;
				// The last slash is replaced by an underscore, so a/b becomes a_b, and the colour
				// bar is saved as a_bMIPcolorBar.png. A dir without a slash makes substring throw.
				name = name.substring(0, name.lastIndexOf("/"))+"_"+name.substring(name.lastIndexOf("/")+1, name.length());
				fluo.imp.setDisplayRange(0,maxi);
				fluo.imp.setActivated();
				
				double seuilHauteurImageEpaisseur = 3.0;
				
				double [][][] matfluo3D = fluo.getMatrice();
				fluo.imp.close();
				
				double maxiHauteur = 0;
				//iso2D
				ImageProcessor ipc = fluo.fluo2D.getProcessor();
				// A thresholded copy of ipc. The 3×3 mean is written back into fluo2D, and that
				// smoothed image is what is copied into the thickness channel below.
				ImageProcessor ipc2 = ipc.duplicate();
				ImageStatistics isc = ipc.getStatistics();
				if (isc.max>maxiHauteur) maxiHauteur = isc.max/10;
				for (int i=1; i<fluo.fluo2Ddimension[0]-1;i++)
					for (int j=1; j<fluo.fluo2Ddimension[1]-1;j++)
						if (ipc2.getPixelValue(i,j) <seuilHauteurImageEpaisseur*10) {ipc2.putPixelValue(i, j, 0);}
				for (int i=1; i<fluo.fluo2Ddimension[0]-1;i++){
					for (int j=1; j<fluo.fluo2Ddimension[1]-1;j++){
						double moy=0;
						for (int a=-1; a<=1;a++){
							for (int b=-1; b<=1; b++){
								moy +=  ipc2.getPixelValue(i+a,j+b);
							}
						}
						// A 3x3 mean with no added offset, over all but the 1-pixel border.
						ipc.putPixelValue(i, j, moy/9 );
					}
				}

				//calcul de ses nouvelles tailles :
				double taille2DmmX = fluo.fluo2Ddimension[0]*fluo.fluo2DsizePixel;
				double taille2DmmY = fluo.fluo2Ddimension[1]*fluo.fluo2DsizePixel;
				double taille3DmmX = fluo.sizeImage[0]*fluo.sizeVoxel[0];
				double taille3DmmY = fluo.sizeImage[1]*fluo.sizeVoxel[1];
				
				//nombre de pixel dans la nouvelle image
				int newTailleX3D = (int)(taille2DmmX/fluo.sizeVoxel[0]);
				int newTailleY3D = (int)(taille2DmmY/fluo.sizeVoxel[1]);

				// quel hauteur minimum ?
				int thehauteur=0;
				if (maxiHauteur>fluo.sizeImage[2]) thehauteur =(int) (Math.ceil(maxiHauteur));
				else thehauteur = fluo.sizeImage[2]+1;
				
				// creer l'image en 3D
				ImageStack ims = new ImageStack(newTailleY3D, fluo.sizeImage[2]);
				
				double decallage2ROIX = (fluo.sizeImage[0]*fluo.sizeVoxel[0] - (fluo.fluo2DpositionFinX-fluo.fluo2DpositionDepartX))/2;
				double decallage2ROIY = (fluo.sizeImage[1]*fluo.sizeVoxel[1] - (fluo.fluo2DpositionFinY-fluo.fluo2DpositionDepartY))/2;
				int debutX = (int)(Math.floor((fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]));
				int debutY = (int)(Math.floor((fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]));
				double [] biais = new double[3]; // unité = pixel de l'images
				biais[0] = (fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]    - debutX;
				biais[1] = (fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]    - debutY;
				biais[2] = 0;

				double [] echelleFluo2D3D = new double[2];
				echelleFluo2D3D[0] = fluo.fluo2DsizePixel/fluo.sizeVoxel[0];
				echelleFluo2D3D[1] = fluo.fluo2DsizePixel/fluo.sizeVoxel[1];
		
				// marquer les aretes du volume avec la valeur maximale
				for (int u=0; u < matfluo3D.length; u++) {
					matfluo3D[u][0][0] = maxi;
					matfluo3D[u][0][matfluo3D[0][0].length-1] = maxi;
					matfluo3D[u][matfluo3D[0].length-1][0] = maxi;
					matfluo3D[u][matfluo3D[0].length-1][matfluo3D[0][0].length-1] = maxi;
				}
				for (int u=0; u < matfluo3D[0].length; u++) {
					matfluo3D[0][u][0] = maxi;
					matfluo3D[0][u][matfluo3D[0][0].length-1] = maxi;
					matfluo3D[matfluo3D.length-1][u][0] = maxi;
					matfluo3D[matfluo3D.length-1][u][matfluo3D[0][0].length-1] = maxi;
				}
				for (int u=0; u < matfluo3D[0][0].length; u++) {
					matfluo3D[0][0][u] = maxi;
					matfluo3D[0][matfluo3D[0].length-1][u] = maxi;
					matfluo3D[matfluo3D.length-1][0][u] = maxi;
					matfluo3D[matfluo3D.length-1][matfluo3D[0].length-1][u] = maxi;
				}
				
				// As in the registration branches, but in float slices with the raw values and no
				// rescaling.
				ImageProcessor ip = new FloatProcessor(newTailleY3D, fluo.sizeImage[2]);
				for (int k=0; k<debutX; k++) {
					ims.addSlice("Fluo3D", ip);
				}
				for (int k=debutX, kk=0; k<debutX+fluo.sizeImage[0]; k++,kk++) {
					ip = new FloatProcessor(newTailleY3D, fluo.sizeImage[2]);
					for (int i=0; i<fluo.sizeImage[1]; i++) {
						for (int j=0; j<fluo.sizeImage[2]; j++) {
							ip.putPixelValue(debutY+i, j, matfluo3D[kk][i][fluo.sizeImage[2]-1-j]);
						}
					}
					ims.addSlice("Fluo3D", ip);
				}
				ip = new FloatProcessor(newTailleY3D, fluo.sizeImage[2]);
				for (int k=debutX+fluo.sizeImage[0]; k<newTailleX3D; k++) {
					ims.addSlice("Fluo3D", ip);
				}
				
				ImagePlus ii = new ImagePlus("Fluo3D", ims);
				double tmp= fluo.sizeVoxel[0];
				fluo.sizeVoxel[0] = fluo.sizeVoxel[1];
				fluo.sizeVoxel[1] = fluo.sizeVoxel[2];
				fluo.sizeVoxel[2] = tmp;
			
				fluo.imp = ii;
				
				fluo.updateSize();				
				fluo.updateSize();
				
				// With j<=fin below, columns 140 to 340 inclusive are copied, 201 in all.
				int debut = 140;
				int fin = 340;
				// Resamples to the 2D width, to a height in 2D pixels and to one slice per 2D row,
				// matching the thickness stack built next.
				fluo.resize(fluo.fluo2Ddimension[1], (int)(fluo.sizeImage[1]*fluo.sizeVoxel[1]/fluo.fluo2DsizePixel), fluo.fluo2Ddimension[0]);
				fluo.updateSize();
				fluo.imp.show();
				fluo.imp.setDisplayRange(0,maxi);
				// 2D ==> 3D
				ImageStack ims3d = new ImageStack(fluo.fluo2Ddimension[1], fluo.sizeImage[1]);
				for (int i=0; i<fluo.fluo2Ddimension[0]; i++) {
					ImageProcessor ipc3d = new FloatProcessor(fluo.fluo2Ddimension[1], fluo.sizeImage[1]);
					//reconstruction en epaisseur
					for (int j=0; j <fluo.fluo2Ddimension[1]; j++) {
						if (j>=debut && j<=fin) {
							// Each thickness slice takes one row of the smoothed 2D image, written
							// only into its bottom row and only within the band.
							ipc3d.putPixelValue(j, fluo.sizeImage[1] -1, fluo.fluo2D.getProcessor().getPixelValue(i,j));
						}
					}
					ims3d.addSlice(ipc3d);
				}
				fluo.fluo2D.close();
				ImagePlus iplc3d = new ImagePlus("epaisseur", ims3d);
				for (int i=1;i<=iplc3d.getNSlices();i++){
					ImageProcessor ipp = iplc3d.getProcessor();
					for ( int j=0; j<ipp.getWidth();j++) {
						for (int k=0; k<ipp.getWidth(); k++){
						}
					}
				}
				iplc3d.show();
				// For imageIndex from 0 to 99, only 0 passes this test, so the colour bar is built once,
				// from the first image.
				if (imageIndex %100==0 || imageIndex %101==0 || imageIndex %102==0) {
					ImagePlus impp = new ImagePlus("LUT", fluo.imp.getProcessor());
					Resizer r = new Resizer();
					impp = r.resize(impp, 76, 146);
					impp.setDisplayRange(0,maxi);
					impp.show();
					IJ.selectWindow(impp.getTitle());
					IJ.run("Invert LUT");
					
					IJ.run("Rainbow Benoit");
					String location = "[Upper Left]";
					String fil = "White";
					String label = "Black";
					String number = "4";
					String decimal = "3";
					String font = "12";
					String zoom = "1";
					IJ.run("Calibration Bar...", "location="+location+" fill="+fil+" label="+label+" number="+number+" decimal="+decimal+" font="+font+" zoom="+zoom);
					// IJ.save with only a path saves whichever image is active after the
					// calibration bar command.
					IJ.save(""+name+"MIPcolorBar.png");
					impp.close();
				}
				// The merged window is titled Composite. It is renamed with the loop index, so
				// each selectWindow below, and the next iteration's lookup of Composite, finds a
				// single window.
				IJ.run("Merge Channels...", "red=*None* green=Fluo3D blue=*None* gray=epaisseur create");
				
				IJ.selectWindow("Composite");
				ImagePlus imCompoz1 = IJ.getImage();
				imCompoz1.setTitle("ImComposite"+imageIndex);
				
				IJ.selectWindow("ImComposite"+imageIndex);
				IJ.run("Rainbow Benoit");
				IJ.selectWindow("ImComposite"+imageIndex);
				IJ.run("Invert LUT");
				IJ.selectWindow("ImComposite"+imageIndex);
				IJ.run("Rainbow Benoit");
				// enregistrez l'image compositée
				int positionPointString = fileNameFluo[0].lastIndexOf(".");
				String filenamefintif = fileNameFluo[0].substring(0, positionPointString);
				filenamefintif = filenamefintif+"_composite_blanc.tif";
				// Saved next to each input, named after that image's fluorescence file.
				IJ.save(IJ.getImage(), filenamefintif);
				IJ.log("image composite sauvegardée!");
			}
			return;
		}
		else if ( modal == 3 ) {
			String fileNameIRM = "";
			// ouvrir l'image IRM
			IJ.showStatus("ouverture de l'image IRM");
			IJ.log("Ouvrir l'image IRM");
			// As in the CT branch, the returned name must contain a dot for the derived names
			// below.
			fileNameIRM = irm.readDicom();
			// creer une version .TIFF de l'image IRM
			int positionPointString = fileNameIRM.lastIndexOf(".");
			String fileNameIRMtif = fileNameIRM.substring(0, positionPointString);
			fileNameIRMtif = fileNameIRMtif+"_registered_FDOT.tif";				
			// This TIFF copy is the template for the second and third landmark sessions; the first
			// session uses the DICOM name.
			irm.saveImageTIF(fileNameIRMtif , irm.sizeVoxel);
			IJ.log("Identifier les marqueurs, les enregistrer sans changer le nom de fichier proposé, puis fermer la fenetre 'marking up'");
			// Writes a three-landmark template only when no .points file exists yet for this
			// image.
			constructionPointsIRM(fileNameIRM);
			NamePoints n = new Name_Points();
			Name_Points np = new Name_Points();
			np.run("");
			n = np;
			n.useTemplate(fileNameIRM);
			n.setDefaultTemplate(fileNameIRM);
			WaitSortieStandard waitSortie = new WaitSortieStandard(fileNameIRM, "FINISHED! (in stopFineTuneThreads)");
			while (waitSortie.sortieTrouvee == false) {
				try {Thread.sleep(800);} catch (Exception ie) {IJ.log("probleme (sleep) classe Recalage");}
			}
			
			// ouvrir l'image Fluo 3D
			IJ.showStatus("ouverture de l'image Fluo 3D");
			IJ.log("Ouvrir l'image Fluo 3D (IRN ou TIF)");
			String [] fileNameFluo = fluo.readFluo3D();
			double [][][] matfluo3D = fluo.getMatrice();
			fluo.imp.close();
			
			//identifier les points
			IJ.log("identifier les marqueurs sur l'image 2D, les enregistrer sans changer le nom de fichier proposé, puis fermer la fenetre 'marking up'");
			NamePoints nf = new Name_Points();
			Name_Points npf = new Name_Points();
			npf.run("");
			nf = npf;
			nf.useTemplate(fileNameIRMtif );
			nf.setDefaultTemplate(fileNameIRMtif);
			WaitSortieStandard waitSortie2 = new WaitSortieStandard(fileNameIRMtif, "FINISHED! (in stopFineTuneThreads)");
			while (waitSortie2.sortieTrouvee == false) {
				try {Thread.sleep(800);} catch (Exception ie) {IJ.log("probleme (sleep) classe Recalage");}
			}


			// transformer l'image Fluo 3D en constituant une image 3D
			// mettre tous les points dans un cube
			double taille2DmmX = fluo.fluo2Ddimension[0]*fluo.fluo2DsizePixel;
			double taille2DmmY = fluo.fluo2Ddimension[1]*fluo.fluo2DsizePixel;
			double taille3DmmX = fluo.sizeImage[0]*fluo.sizeVoxel[0];
			double taille3DmmY = fluo.sizeImage[1]*fluo.sizeVoxel[1];
			
			//nombre de pixel dans la nouvelle image
			int newTailleX3D = (int)(taille2DmmX/fluo.sizeVoxel[0]);
			int newTailleY3D = (int)(taille2DmmY/fluo.sizeVoxel[1]);

			ImageStack ims = new ImageStack(newTailleY3D, fluo.sizeImage[2]);
			
			double decallage2ROIX = (fluo.sizeImage[0]*fluo.sizeVoxel[0] - (fluo.fluo2DpositionFinX-fluo.fluo2DpositionDepartX))/2;
			double decallage2ROIY = (fluo.sizeImage[1]*fluo.sizeVoxel[1] - (fluo.fluo2DpositionFinY-fluo.fluo2DpositionDepartY))/2;
			int debutX = (int)(Math.floor((fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]));
			int debutY = (int)(Math.floor((fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]));

			double [] biais = new double[3]; // unité = pixel de l'images
			biais[0] = (fluo.fluo2DpositionOrigineX*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartX - decallage2ROIX)/fluo.sizeVoxel[0]    - debutX;
			biais[1] = (fluo.fluo2DpositionOrigineY*fluo.fluo2DsizePixel + fluo.fluo2DpositionDepartY - decallage2ROIY)/fluo.sizeVoxel[1]    - debutY;
			biais[2] = 0;

			double [] echelleFluo2D3D = new double[2];
			echelleFluo2D3D[0] = fluo.fluo2DsizePixel/fluo.sizeVoxel[0];
			echelleFluo2D3D[1] = fluo.fluo2DsizePixel/fluo.sizeVoxel[1];
			ImageProcessor ip = new ShortProcessor(newTailleY3D, fluo.sizeImage[2]);
			for (int k=0; k<debutX; k++) {
				ims.addSlice("Fluo3D", ip);
			}
			for (int k=debutX, kk=0; k<debutX+fluo.sizeImage[0]; k++,kk++) {
				ip = new ShortProcessor(newTailleY3D, fluo.sizeImage[2]);
				for (int i=0; i<fluo.sizeImage[1]; i++) {
					for (int j=0; j<fluo.sizeImage[2]; j++) {
						ip.putPixelValue(debutY+i, j, (int)(matfluo3D[kk][i][fluo.sizeImage[2]-1-j]/fluo.maxi *maxInt));
					}
				}
				ims.addSlice("Fluo3D", ip);
			}
			ip = new ShortProcessor(newTailleY3D, fluo.sizeImage[2]);
			for (int k=debutX+fluo.sizeImage[0]; k<newTailleX3D; k++) {
				ims.addSlice("Fluo3D", ip);
			}
			
			ImagePlus ii = new ImagePlus("Fluo3D", ims);
			double tmp= fluo.sizeVoxel[0];
			fluo.sizeVoxel[0] = fluo.sizeVoxel[1];
			fluo.sizeVoxel[1] = fluo.sizeVoxel[2];
			fluo.sizeVoxel[2] = tmp;
			fluo.imp = ii;
			fluo.fluo2D.close();
			fluo.updateSize();
			
			// faire l'echelle entre les deux images
			double [] echelleFluo3DIRM = new double[3];
			echelleFluo3DIRM[0] = fluo.sizeVoxel[0]/irm.sizeVoxel[0];
			echelleFluo3DIRM[1] = fluo.sizeVoxel[1]/irm.sizeVoxel[1];
			echelleFluo3DIRM[2] = fluo.sizeVoxel[2]/irm.sizeVoxel[2];
			
			// readPoints returns null if the .points file cannot be read; the workflow then stops.
			double [][] rp = readPoints(fileNameFluo[1]);
			if (rp == null) return;
			double [] epaisseur = new double [rp.length];
			for (int i=0; i<rp.length; i++) {
				// Per-landmark thickness read from the contour at the landmark's 2D position, in
				// units of the rotated sizeVoxel[1]. For example, a value of 40 with 0.5 mm voxels
				// gives 8. The index matches transformPointFluo3D because both read the same
				// .points file.
				epaisseur[i] = fluo.fluo2Dcontour.getProcessor().getPixelValue((int)rp[i][0], (int)rp[i][1])/10f/fluo.sizeVoxel[1];
			}
			// faire le biais : prendre en compte la differente hauteur du cube
			tailleCube = 16;
			// The full height is used here, and each landmark's thickness is subtracted from it in
			// the six-argument transformPointFluo3D.
			biais[2] = fluo.sizeImage[1];
			
			// Resamples to MRI spacing, which is why the MRI voxel sizes are copied in before
			// saving.
			fluo.resize((int)(fluo.sizeImage[0]*echelleFluo3DIRM[0]), (int)(fluo.sizeImage[1]*echelleFluo3DIRM[1]),(int)(fluo.sizeImage[2]*echelleFluo3DIRM[2]));
			
			// transformer les coordonnees dans le repere fluo3D
			int positionPointStringfluotmp = fileNameFluo[0].lastIndexOf(".");
			String filenameFLUOtiff = fileNameFluo[0].substring(0, positionPointStringfluotmp)+".tiff";
			transformPointFluo3D(fileNameFluo[1], filenameFLUOtiff , echelleFluo2D3D, biais, echelleFluo3DIRM, epaisseur);
			fluo.imp.show();
			
			// sauver l'image Fluo 3D
			fluo.sizeVoxel[0] = irm.sizeVoxel[0];
			fluo.sizeVoxel[1] = irm.sizeVoxel[1];
			fluo.sizeVoxel[2] = irm.sizeVoxel[2];
			IJ.save(fluo.imp, filenameFLUOtiff);
			
			// ouvrir les deux images
			IJ.showStatus("Recalage des images, choisir l'option souhaitee");
			IJ.log("Cliquer sur rigid registration ; une fois le recalage termine -> fermer la fenetre 'marking up' et attendre la fin du processus");
			NamePoints nr = new Name_Points();
			Name_Points npr = new Name_Points();
			npr.run("");
			nr = npr;
			nr.useTemplate(fileNameIRMtif );
			nr.setDefaultTemplate(fileNameIRMtif);
			WaitSortieStandard waitSortie3 = new WaitSortieStandard(fileNameIRMtif, "FINISHED! (in stopFineTuneThreads)");
			while (waitSortie3.sortieTrouvee == false) {
				try {Thread.sleep(800);} catch (Exception ie) {IJ.log("probleme (sleep) classe Recalage");}
			}
			// enlever fluo et irm
			fluo.closeImage();
			irm.closeImage();
			//enregistrer les images
			
			// denormalisation valeur fluo
			ImagePlus impFinal = IJ.getImage();
			ImageStack imsFinalFluo = new ImageStack(impFinal.getWidth(), impFinal.getHeight());
			double maxi = Integer.MIN_VALUE;
			double mini = Integer.MAX_VALUE;
			for (int k=0; k<impFinal.getNSlices(); k++){
				impFinal.setSlice(k+1);
				for (int i=0; i<impFinal.getWidth();i++) {
					for (int j=0; j<impFinal.getHeight();j++) {
						if (impFinal.getProcessor().getPixelValue(i,j)<mini) mini = impFinal.getProcessor().getPixelValue(i,j);
						if (impFinal.getProcessor().getPixelValue(i,j)>maxi) maxi = impFinal.getProcessor().getPixelValue(i,j);
					}
				}
			}
			for (int k=0; k<impFinal.getNSlices(); k++){
				ImageProcessor ipFinal = new FloatProcessor(impFinal.getWidth(), impFinal.getHeight());
				impFinal.setSlice(k+1);
				for (int i=0; i<impFinal.getWidth();i++) {
					for (int j=0; j<impFinal.getHeight();j++) {
						ipFinal.putPixelValue(i,j,(impFinal.getProcessor().getPixelValue(i,j)-mini)/(maxi-mini) *fluo.maxi);
					}
				}
				imsFinalFluo.addSlice("Fluo3D_"+irm.sizeVoxel[0]+"_"+irm.sizeVoxel[1]+"_"+irm.sizeVoxel[2], ipFinal);
			}
			ImagePlus impFinalFluo = new ImagePlus("Fluo3D", imsFinalFluo);
			
			//supprimer le fichier tiff temporaire
			File fileTIFF = new File(filenameFLUOtiff);
			fileTIFF.delete();
			// enregistre l'image résultat sous un format tif
			String filenameFinalFLUOtif = fileNameFluo[0].substring(0, positionPointStringfluotmp)+"_registered_MRI.tif";
			IJ.save(impFinalFluo, filenameFinalFLUOtif);
			impFinalFluo.close();
			// fin
			IJ.log("Recalage termine. IRM converti en TIF / Fluo3D converti en TIF : Fluo3Dregistered.tif");
		}
	}
	
	/**
	 * Derives the .points name by replacing the extension, and writes four named landmarks only if
	 * that file does not exist, so landmarks already placed are never overwritten.
	 */
	private void constructionPoints (String filename) {
		int poositionPointStringtmp = filename.lastIndexOf(".");
		String filenamepointtmp = filename.substring(0, poositionPointStringtmp)+".points";
		File ff = new File(filenamepointtmp);
		if (ff.exists() == false) {
			// creer un fichier point de base
			NamedPointWorld npw1 = new NamedPointWorld("Tete Gauche");
			NamedPointWorld npw2 = new NamedPointWorld("Tete Droit");
			NamedPointWorld npw3 = new NamedPointWorld("Queue Gauche");
			NamedPointWorld npw4 = new NamedPointWorld("Queue Droit");
			NamedPointSet nps = new NamedPointSet();
			nps.add(npw1);
			nps.add(npw2);
			nps.add(npw3);
			nps.add(npw4);
			// sauvegarder les points
			int poositionPointString = filename.lastIndexOf(".");
			String filenamepoint = filename.substring(0, poositionPointString);
			nps.savePointsFile(filenamepoint+".points");
		}
	}
	/**
	 * Same as constructionPoints, but with three landmark names, used for the MRI template.
	 */
	private void constructionPointsIRM (String filename) {
		int poositionPointStringtmp = filename.lastIndexOf(".");
		String filenamepointtmp = filename.substring(0, poositionPointStringtmp)+".points";
		File ff = new File(filenamepointtmp);
		if (ff.exists() == false) {
			// creer un fichier point de base
			NamedPointWorld npw1 = new NamedPointWorld("Oeil Gauche");
			NamedPointWorld npw2 = new NamedPointWorld("Oeil Droit");
			NamedPointWorld npw3 = new NamedPointWorld("Autre point");

			NamedPointSet nps = new NamedPointSet();
			nps.add(npw1);
			nps.add(npw2);
			nps.add(npw3);
			// sauvegarder les points
			int poositionPointString = filename.lastIndexOf(".");
			String filenamepoint = filename.substring(0, poositionPointString);
			nps.savePointsFile(filenamepoint+".points");
		}
	}
	
	/**
	 * Returns one row per landmark holding x, y and z, in file order. Any failure to read or parse
	 * the file is logged, and null is returned.
	 */
	private double [][] readPoints ( String filename) {
		int poositionPointString = filename.lastIndexOf(".");
		//ouvre le fichier points
		String filenamepoint = filename.substring(0, poositionPointString)+".points";
		try {
			NamedPointSet nps = NamedPointSet.fromFile(filenamepoint);
			double [][] y = new double[nps.size()] [3];
			NamedPointWorld [] npw = new NamedPointWorld [nps.size()];
			for (int i=0; i<nps.size(); i++) {
				npw [i] = nps.get(i);
				y[i][0] = npw[i].x;
				y[i][1] = npw[i].y;
				y[i][2] = npw[i].z;
			}
			return y;
		}
		catch (Exception e) {
			IJ.log("ERROR : "+filenamepoint+" point file does not exists");
			return null;
		}
	}
	
	/**
	 * Landmark count of the matching .points file, or -1 if it cannot be read.
	 */
	private  int getNbPoints ( String filename) {
		int poositionPointString = filename.lastIndexOf(".");
		//ouvre le fichier points
		String filenamepoint = filename.substring(0, poositionPointString)+".points";
		try {
			NamedPointSet nps = NamedPointSet.fromFile(filenamepoint);
			return nps.size();
		}
		catch (Exception e) {
			IJ.log("ERROR : "+filenamepoint+" point file des not exists");
			return -1;
		}
	}
	
	/**
	 * Maps each 2D landmark into the rotated volume. New X is
	 * (y*echelle[1]+biais[1])*echellePourCT[0], new Y is the fixed height
	 * biais[2]*echellePourCT[1], and new Z is (x*echelle[0]+biais[0])*echellePourCT[2]. For
	 * example, x=100, y=80, echelle 0.2, biais 0.3 and 0.4, and a factor of 5 give X=82 and
	 * Z=101.5. Names are kept. Any exception is logged and no file is written.
	 */
	private void transformPointFluo3D (String filenameBlanc, String filenameFluo3D, double [] echelle, double [] biaisInPixel, double [] echellePourCT) {
		int poositionPointStringtmp = filenameBlanc.lastIndexOf(".");
		//fichier points d'entree
		String filenamepointtmp = filenameBlanc.substring(0, poositionPointStringtmp)+".points";
		int poositionPointStringFluo = filenameFluo3D.lastIndexOf(".");
		//fichier points de sortie
		String filenamepointFluo = filenameFluo3D.substring(0, poositionPointStringFluo)+".points";
		try {
			// ouvre et enregistre les points
			NamedPointSet nps = NamedPointSet.fromFile(filenamepointtmp);
			NamedPointSet new_nps = new NamedPointSet();
			NamedPointWorld [] npw = new NamedPointWorld [nps.size()];
			for (int i=0; i<nps.size(); i++) {
				npw [i] = nps.get(i);
				NamedPointWorld new_npw = new NamedPointWorld(npw[i].getName());
				new_npw.set((npw[i].y*echelle[1] + biaisInPixel[1])*echellePourCT[0],(biaisInPixel[2])*echellePourCT[1], (npw[i].x*echelle[0] + biaisInPixel[0])*echellePourCT[2]);
				new_nps.add(new_npw);
			}
			new_nps.savePointsFile(filenamepointFluo);
		}
		catch (Exception e) {
			IJ.log("ERROR path : "+filenamepointFluo+" point file des not exists");
		}
	}
	
	/**
	 * Same mapping, except that each landmark's height is biais[2] minus epaisseur[i]. epaisseur
	 * needs at least one entry per landmark; otherwise the index error falls into the catch, and
	 * nothing is saved.
	 */
	private void transformPointFluo3D (String filenameBlanc, String filenameFluo3D, double [] echelle, double [] biaisInPixel, double [] echellePourCT, double [] epaisseur) {
		int poositionPointStringtmp = filenameBlanc.lastIndexOf(".");
		//fichier points d'entree
		String filenamepointtmp = filenameBlanc.substring(0, poositionPointStringtmp)+".points";
		int poositionPointStringFluo = filenameFluo3D.lastIndexOf(".");
		//fichier points de sortie
		String filenamepointFluo = filenameFluo3D.substring(0, poositionPointStringFluo)+".points";
		try {
			// ouvre et enregistre les points
			NamedPointSet nps = NamedPointSet.fromFile(filenamepointtmp);
			NamedPointSet new_nps = new NamedPointSet();
			NamedPointWorld [] npw = new NamedPointWorld [nps.size()];
			for (int i=0; i<nps.size(); i++) {
				npw [i] = nps.get(i);
				NamedPointWorld new_npw = new NamedPointWorld(npw[i].getName());
				new_npw.set((npw[i].y*echelle[1] + biaisInPixel[1])*echellePourCT[0],(biaisInPixel[2]-epaisseur[i])*echellePourCT[1], (npw[i].x*echelle[0] + biaisInPixel[0])*echellePourCT[2]);
				new_nps.add(new_npw);
			}
			new_nps.savePointsFile(filenamepointFluo);
		}
		catch (Exception e) {
			IJ.log("ERROR path : "+filenamepointFluo+" point file des not exists");
		}
	}
	
	/**
	 * Copies every slice pixel by pixel, each value truncated toward zero by the int cast, into a
	 * new stack titled Fluo_int16.
	 */
	private ImagePlus convert32bitsFloat_TO_16bitInt (ImagePlus imp) {
		ImageStack ims = new ImageStack(imp.getWidth(), imp.getHeight());
		for (int k=0; k<imp.getNSlices(); k++) {
			ImageProcessor ip = new ByteProcessor(imp.getWidth(), imp.getHeight());
			imp.setSlice(k+1);
			for (int i=0; i<imp.getWidth(); i++) {
				for (int j=0; j<imp.getHeight(); j++) {
					ip.putPixelValue(i,j,(int)imp.getProcessor().getPixelValue(i,j));
				}
			}
			ims.addSlice("Fluo_int16",ip);
		}
		return new ImagePlus("Fluo_int16",ims);
	}	
 	
}
