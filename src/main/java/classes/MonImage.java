/*
 * Holds one ImageJ image stack together with its geometry: voxel sizes, a slice window, optional
 * time frames and 2D planar images with their acquisition positions. Loaders for Analyze .img/.hdr
 * pairs, fluo 3D volumes with .spr, .par, blanc_ and epaisseur_ companion files, files ImageJ
 * opens directly, and DICOM series fill imp, sizeImage, sizeVoxel and debutZ/finZ, then show the
 * image with a zoom based on its size. Voxel sizes and a description travel inside slice labels of
 * the form description_x_y_z, which saveImageTIF and resize write and the TIFF loaders parse back.
 * getMatrice and getMatricefloat copy the ROI's bounding box over the slice window into arrays,
 * and setMatrice writes such arrays back, so reads and writes must use the same ROI and slice
 * window. The display methods turn arrays into new windows, and the field helpers edit the DICOM
 * header text.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.OpenDialog;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Scanner;

public class MonImage implements Cloneable{
	
	public ImagePlus imp;									// image etudiee
	/**
	 * Null for a single volume; when the Analyze header gives more than one frame, it holds every
	 * frame in order, frame 0 first, and the save, resize and close methods then work on this list
	 * instead of imp.
	 */
	public ArrayList<ImagePlus> impTemporelle=null;					// image 2 temporelle etudiee
	public String dir, fil;									// directory et nom de l'image
	public String chemin;									// chemin de l'image
	/**
	 * Highest pixel value found by readImage() over all slices, and raised by getMatrice and
	 * getMatricefloat while they copy pixels; readImage() uses it as the upper display bound.
	 */
	public double maxi;										// image maxi
	/**
	 * Slice window used by the matrix methods: debutZ slices are skipped at the start and finZ is
	 * the 1-based last slice, inclusive, so loops visit slices 1+debutZ through finZ and the
	 * arrays get finZ-debutZ planes. Every loader resets them to 0 and the slice count.
	 */
	int debutZ, finZ;										// premiere et derniere coupe utilisees
	
	/**
	 * Set by lectureHeader from the header's data_type code and joined with the byte count into
	 * the Raw import type, e.g. code 2 gives '16-bit Signed'.
	 */
	public String 	data_type="";							// type de donnees - '.hdr'
	/**
	 * numberBytePerPix comes from lectureHeader; dimension comes from the first line of the .spr
	 * file and is also set by readDicom.
	 */
	public int 		numberBytePerPix=0, dimension=0;		// nombre d'octets par pixel (2 ou 4)
	/**
	 * Read and written as three entries (x, y, z) by the loaders and updateSize;
	 * lectureHeaderSPRfile sizes it from the header's dimension.
	 */
	public int[] 	sizeImage;									// taille de l'image (x, y ,z)
	public double[] sizeVoxel;									// taille de chaque pixel (x, y ,z)
	public String	description;								// nom de l'image
	public int totalFrame;									// nombre de frame (si sequence temporelle)
	
	/**
	 * Full path of the blanc_ planar image chosen by readFluo3D, or just the directory when none
	 * was found.
	 */
	public String nameFluo2D;								// nom de l'image du plan 
	public String nameFluo2Dcontour;						// nom de l'image du contour
	
	/**
	 * Dimensions as returned by ImagePlus.getDimensions for the blanc_ image, overwritten by the
	 * contour image's dimensions when an epaisseur_ file is found.
	 */
	public int []	fluo2Ddimension;						// dimensions de l'image 2D
	/**
	 * This and the following position and pixel-size fields are filled by lectureHeaderPARfile; a
	 * key absent from the .par file leaves its field unchanged.
	 */
	public double	fluo2DpositionOrigineX;					// position du plan par rapport a l'orgine du spd (x)
	public double	fluo2DpositionOrigineY;					// position du plan par rapport a l'orgine du spd (y)
	public double	fluo2DpositionDepartX;					// position de la premiere acquisition (x)
	public double	fluo2DpositionFinX;						// position de la derniere acquisition (x)
	public double	fluo2DpositionDepartY;					// position de la premiere acquisition (y)
	public double	fluo2DpositionFinY;						// position de la derniere acquisition (y)
	public double	fluo2DsizePixel;						// taille d'un pixel 2D
	
	/**
	 * Opened by readFluo3D; fluo2Dcontour first gets a second copy of the blanc_ image and is
	 * replaced by the epaisseur_ image when one exists.
	 */
	public ImagePlus fluo2D;								// image de fluo 2D
	public ImagePlus fluo2Dcontour;							// image de contour 2D
	
	/**
	 * Empty container: sizeImage stays all zeros, each voxel side defaults to 0.6666, and debutZ
	 * and finZ stay 0 until a loader fills them.
	 */
	public MonImage(){
		sizeImage = new int[3];
		sizeVoxel = new double[3];
		for (int i=0;i<3;i++){
			sizeVoxel[i]=0.6666;
		}
		imp = new ImagePlus();
	}
	
	/**
	 * Copies both arrays element by element so later edits by the caller don't reach this object,
	 * while imp itself is kept by reference. sizeImage needs at least three entries because finZ
	 * is taken from sizeImage[2].
	 */
	public MonImage(ImagePlus imp,int sizeImage[],double sizeVoxel[]){
		this.sizeImage=new int[sizeImage.length];
		this.sizeVoxel=new double[sizeVoxel.length];
		for (int i=0;i<sizeImage.length;i++){
			this.sizeImage[i]=sizeImage[i];
		}
		for (int i=0;i<sizeVoxel.length;i++){
			this.sizeVoxel[i]=sizeVoxel[i];
		}
		debutZ=0;
		finZ=sizeImage[2];
		this.imp=imp;
		this.description=imp.getTitle();
	}
	
	/**
	 * Takes the geometry from the ImagePlus itself with unit voxel sizes and keeps imp by
	 * reference.
	 */
	public MonImage(ImagePlus imp){
		sizeImage=new int[3];
		sizeImage[0]=imp.getWidth();
		sizeImage[1]=imp.getHeight();
		sizeImage[2]=imp.getNSlices();
		sizeVoxel = new double[3];
		for (int i=0;i<3;i++){
			sizeVoxel[i]=1;
		}
		debutZ=0;
		finZ=sizeImage[2];
		this.imp=imp;
		this.description=imp.getTitle();
	}
	
	@Override
	public MonImage clone() throws CloneNotSupportedException{
		// super.clone copies fields shallowly. imp, its stack and the size arrays are replaced so
		// the copy can change them on its own (ImagePlus.clone shares the stack), while
		// impTemporelle, fluo2D and the other objects stay shared.
		MonImage copie= (MonImage) super.clone();
		copie.imp= (ImagePlus) imp.clone();
		copie.imp.setStack(imp.getStack().duplicate());
		copie.debutZ=debutZ;
		copie.finZ=finZ;
		copie.sizeImage=sizeImage.clone();
		copie.sizeVoxel=sizeVoxel.clone();
		return copie;
	}
	
	/**
	 * Asks the user for a file and loads it; returns the image path, or null when the dialog is
	 * cancelled or a non-Analyze file can't be opened. The header is the image name plus .hdr, so
	 * picking 'scan.img.hdr' or 'scan.img' both give image 'scan.img' and header 'scan.img.hdr'.
	 */
	public String readAnalyse(){
		/*
		 * ouvre une image de type '.img' (hdr)
		 */
		// ouverture de l'image
		ij.io.OpenDialog od=new ij.io.OpenDialog("Import image stack...",null);
		if (od.getPath()==null){return null;}
		dir = od.getDirectory(); fil = od.getFileName();
		String directory = od.getDirectory();
		String fileNam = od.getFileName();
		
		String fileName ="";
		String fileHDR="";
		if (fileNam.endsWith(".hdr")){
			fileHDR=fileNam;
			fileName = fileNam.substring(0,fileNam.length()-4);
		} else if (fileNam.endsWith(".img")) {
			fileName=fileNam;
			fileHDR = fileName.concat(".hdr");
		} else {
			// Any other extension is opened directly by ImageJ, and voxel sizes are read back from
			// the first slice label as saveImageTIF writes it: 'CT_0.5_0.5_2.0' gives description
			// 'CT' and sizes 0.5, 0.5, 2.0. A label that doesn't split this way is passed over by
			// the empty catches, keeping whatever was parsed before the failure.
			try{
				this.imp = new ImagePlus(dir+fil);
				sizeImage=new int[3];
				sizeImage[0]=imp.getWidth();sizeImage[1]=imp.getHeight();sizeImage[2]=imp.getNSlices();
				debutZ=0;
				finZ=imp.getNSlices();
				try{
					String label=imp.getStack().getSliceLabel(1);
					String[] labelsplit=label.split("_");
					this.sizeVoxel=new double[3];
					try{
						description=labelsplit[0];
						for (int i=1; i<=3;i++){
							sizeVoxel[i-1]=Double.parseDouble(labelsplit[i]);
						}
					}
					catch(Exception e){}
				}
				catch(Exception f){}
				imp.show();
				return dir+fil;
			} catch( Exception e) {
				IJ.log("fichier inconnu : ?? img / hdr ??");
			}
			return null;
		}
		int offset=0;
		String byteOrder="";
		int dimension=3;
		String machaine = directory+fileName;

		// Must run before the Raw import, because it fills sizeImage, sizeVoxel, numberBytePerPix,
		// data_type, totalFrame and the slice window that the import options are built from.
		this.lectureHeader(directory+fileHDR);
		
		// Imports the first frame as little-endian raw data from offset 0, e.g. data_type 4 gives
		// '32-bit Real'; the flip mirrors every slice left to right, and imp is then taken from
		// ImageJ's current image, which is the flipped stack.
		IJ.run("Raw...", "open=["+directory+fileName+"] image=["+(8*numberBytePerPix)+"-bit "+data_type+"] width="+sizeImage[0]+" height="+sizeImage[1]+" offset="+0+" number="+sizeImage[2]+" gap="+0+" little-endian");
		IJ.run("Flip Horizontally", "stack");
		imp=IJ.getImage();
		
		// impTemporelle is created only for multi-frame files and starts with the frame just
		// loaded; imp ends as the last frame opened.
		if (totalFrame>1) {impTemporelle = new ArrayList<ImagePlus>();impTemporelle.add(imp);}
		for (int i=1; i<totalFrame; i++){
			// Frames lie back to back in the file, so frame i starts after i full volumes: for
			// 128x128x64 voxels of 4 bytes, frame 2 starts at 128*128*64*4*2 = 8388608 bytes.
			offset = sizeImage[0]*sizeImage[1]*sizeImage[2]*numberBytePerPix*i;
			IJ.run("Raw...", "open=["+directory+fileName+"] image=["+(8*numberBytePerPix)+"-bit "+data_type+"] width="+sizeImage[0]+" height="+sizeImage[1]+" offset="+offset+" number="+sizeImage[2]+" gap="+0+" little-endian");
			IJ.run("Flip Horizontally", "stack");
			imp=IJ.getImage();
			if (imp.isVisible()){
		        // Zoom in percent is the integer part of 256 divided by the larger image side,
		        // times 100: a 128-pixel side gives 200 and a 256-pixel side gives 100. The same
		        // rule is repeated after every later show.
		        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
		        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
		        IJ.run("Set... ", "zoom="+(int) tXY);           
		    }
			
			impTemporelle.add(imp);
		}
		
		// chemin keeps the .img name, so saveImageTIF later swaps that extension for .tif.
		chemin=directory+fileName;
		return (directory+fileName);
		
	}
	
	/**
	 * Reuses the volume already loaded in mi, then reads the companion files from the same
	 * directory; returns the image path and the blanc_ path. sizeImage and sizeVoxel are first the
	 * very arrays of mi, then replaced by new arrays when the .spr header is read.
	 */
	public String[] readFluo3D(MonImage mi){
		/*
		 * reprend l'image de 'mi' et charge les fichiers associes
		 */
		dir=mi.dir;	
		fil=mi.fil;		
		sizeImage=mi.sizeImage;
		sizeVoxel=mi.sizeVoxel;
		debutZ=0;
		finZ=mi.imp.getNSlices();
		imp=mi.imp;
		
		// On recherche les fichiers 'SPR', 'blanc_' et 'epaisseur_'
		// 1/ le fichier 'SPR'
		String directory=dir;
		String fileName=fil;
		
		String filetmp=fil;
		// Looks for the .spr header named like the image with its last four characters replaced;
		// when that file is absent, the last .spr name in the directory listing is used instead,
		// since the loop doesn't stop at a match.
		String fileSPR=filetmp.substring(0,filetmp.length()-4).concat(".spr");
		File leficSPR=new File(directory+""+fileSPR);
		File repertoiree=new File(directory);
		String[]	listeFichiere	=repertoiree.list();
		if (leficSPR.exists()==false){
			for (int i=0;i<listeFichiere.length;i++){
				if (listeFichiere[i].endsWith(".spr")){
					filetmp=listeFichiere[i];
					fileSPR=filetmp;
				}
			}
		}
		// Overwrites sizeImage, sizeVoxel and the slice window with the values from the .spr
		// header.
		this.lectureHeaderSPRfile(directory+fileSPR);
		
		// 2/ le fichier '.par'
		File repertoire=new File(directory);
		String[] listeFichier=repertoire.list();
		String filePAR="";
		boolean parFound=false;
		// Only the first .par file in listing order is read; it fills the fluo2D position and
		// pixel size fields.
		for (int i=0;i<listeFichier.length;i++){
			if (listeFichier[i].endsWith(".par")){
				parFound=true;
				filePAR=listeFichier[i];
				break;
			}
		}
		if (parFound==false){IJ.log("WARNING : file '.par' not found : registration with white planar image not possible");}
		else {this.lectureHeaderPARfile(directory+filePAR);}
		
		// 3/ le fichier 'blanc'
		String fileBLANC="";
		boolean blancFound=false;
		// The first blanc_*.tif in listing order becomes the planar image; it is opened twice so
		// fluo2Dcontour has an image even when no contour file exists.
		for (int i=0;i<listeFichier.length;i++){
			if (listeFichier[i].startsWith("blanc_") && listeFichier[i].endsWith(".tif")){
				blancFound=true;
				fileBLANC=listeFichier[i];
				break;
			}
		}
		if (blancFound==false){IJ.log("WARNING : file 'blanc_xxx.tif' not found : registration with white planar image not possible");}
		else {
			fluo2D=new ImagePlus(directory+""+fileBLANC);
			fluo2Dcontour=new ImagePlus(directory+""+fileBLANC);
			fluo2D.show();
			fluo2Ddimension=fluo2D.getDimensions();
		}
		
		// 4/ le fichier 'contour'
		String fileCONTOUR="";
		boolean contourFound=false;
		for (int i=0;i<listeFichier.length;i++){
			// Prefers an epaisseur_ file ending in the two characters that precede the image's
			// four-character extension: image 'scan_07.irn' gives '07', so 'epaisseur_x07.tif'
			// matches.
			if (listeFichier[i].startsWith("epaisseur_") && listeFichier[i].endsWith(fileName.substring(fileName.length()-6, fileName.length()-4)+".tif")){
				contourFound=true;
				fileCONTOUR=listeFichier[i];
				break;
			}
		}
		// Fallback: among all epaisseur_*.tif files, the longest name wins; on equal length the
		// first one listed stays, because the test is strictly greater.
		if (contourFound==false){
			for (int i=0;i<listeFichier.length;i++){
				if (listeFichier[i].startsWith("epaisseur_") && listeFichier[i].endsWith(".tif")){
					if (contourFound==true){
						if (listeFichier[i].length()>fileCONTOUR.length()){
							fileCONTOUR=listeFichier[i];
						}
					} else {
						contourFound=true;
						fileCONTOUR=listeFichier[i];
					}
				}
			}
		}
		if (contourFound==false){IJ.log("WARNING : file 'epaisseur_xxx.tif' not found : registration with white contour image not possible");}
		else {
			fluo2Dcontour=new ImagePlus(directory+""+fileCONTOUR);
			fluo2Ddimension=fluo2Dcontour.getDimensions();
		}
		// paths[1] is only the directory when no blanc_ file was found, since fileBLANC stays
		// empty.
		String paths[] = new String[2];
		paths[0]=directory+fileName;
		paths[1]=directory+fileBLANC;
		
		chemin=directory+fileName;
		nameFluo2D=directory+fileBLANC;
		return (paths);
	}
	
	/**
	 * Lets the user pick a fluo 3D volume and loads it with the same companion files as
	 * readFluo3D(MonImage); returns the image and blanc_ paths, or null when the dialog is
	 * cancelled.
	 */
	public String[] readFluo3D(){
		/*
		 * ouvre une image la Fluo 3D
		 */
		// ouverture de l'image
		ij.io.OpenDialog od=new ij.io.OpenDialog("Import Fluo 3D ...",null);
		if (od.getPath()==null){return null;}

		else{
			dir = od.getDirectory(); fil = od.getFileName();
		
			String directory = od.getDirectory();
			String fileName = od.getFileName();
			String filetmp=od.getFileName();
			String fileSPR=filetmp.substring(0,filetmp.length()-4).concat(".spr");
			
			File leficSPR=new File(directory+""+fileSPR);
			File repertoiree=new File(directory);
			String[] listeFichiere=repertoiree.list();
			// Same .spr lookup as readFluo3D(MonImage): the last .spr listed stands in for a
			// missing same-name header.
			if (leficSPR.exists()==false){
				for (int i=0;i<listeFichiere.length;i++){
					if (listeFichiere[i].endsWith(".spr")){
						fileSPR=listeFichiere[i];
					}
				}
			}
			// The .spr header has to be read before an .irn volume is imported, because the Raw
			// import takes width, height and slice count from sizeImage.
			this.lectureHeaderSPRfile(directory+fileSPR);
			boolean isTIF=false;
			if (fil.endsWith(".irn")){
				// An .irn file is imported as raw 32-bit real data from offset 0, with the
				// little-endian option left off.
				IJ.run("Raw...", "open=["+directory+fileName+"] image=[32-bit Real] width="+sizeImage[0]+" height="+sizeImage[1]+" offset="+0+" number="+sizeImage[2]+" gap="+0);
				imp=IJ.getImage();
				if (imp.isVisible()){
			        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
			        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
			        IJ.run("Set... ", "zoom="+(int) tXY);           
			    }
			}else{
				try{
					// Any other file is opened by ImageJ, its own geometry replaces the .spr
					// sizes, and voxel sizes come from the first slice label as in readAnalyse.
					this.imp = new ImagePlus(directory+fileName);
					sizeImage=new int[3];
					sizeImage[0]=imp.getWidth();sizeImage[1]=imp.getHeight();sizeImage[2]=imp.getNSlices();
					debutZ=0;
					finZ=imp.getNSlices();
					try{
						String label=imp.getStack().getSliceLabel(1);
						String[] labelsplit=label.split("_");
								this.sizeVoxel=new double[3];
								try{
									description=labelsplit[0];
									for (int i=1; i<=3;i++){
										sizeVoxel[i-1]=Double.parseDouble(labelsplit[i]);
									}
								}
								catch(Exception e){}
					}
					catch(Exception f){}
					imp.show();
					if (imp.isVisible()){
				        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
				        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
				        IJ.run("Set... ", "zoom="+(int) tXY);           
				    }
					isTIF=true;
				} catch( Exception e) {
					IJ.log("WARNING : File unrecognized");
				}
			}
			File repertoire=new File(directory);
			String[] listeFichier=repertoire.list();
			String filePAR="";
			boolean parFound=false;
			for (int i=0;i<listeFichier.length;i++){
				if (listeFichier[i].endsWith(".par")){
					parFound=true;
					filePAR=listeFichier[i];
					break;
				}
			}
			if (parFound==false){IJ.log("WARNING : file '.par' not found : registration with white planar image not possible");}
			else {this.lectureHeaderPARfile(directory+filePAR);}
			
			// 3/ le fichier 'blanc'
			String fileBLANC="";
			boolean blancFound=false;
			for (int i=0;i<listeFichier.length;i++){
				if (listeFichier[i].startsWith("blanc_") && listeFichier[i].endsWith(".tif")){
					blancFound=true;
					fileBLANC=listeFichier[i];
					break;
				}
			}
			if (blancFound==false){IJ.log("WARNING : file 'blanc_xxx.tif' not found : registration with white planar image not possible");}
			else {
				fluo2D=new ImagePlus(directory+""+fileBLANC);
				fluo2Dcontour=new ImagePlus(directory+""+fileBLANC);
				fluo2D.show();
				fluo2Ddimension=fluo2D.getDimensions();
			}
			
			// 4/ le fichier 'contour'
			String fileCONTOUR="";
			boolean contourFound=false;
			for (int i=0;i<listeFichier.length;i++){
				if (listeFichier[i].startsWith("epaisseur_") && listeFichier[i].endsWith(fileName.substring(fileName.length()-6, fileName.length()-4)+".tif")){
					contourFound=true;
					fileCONTOUR=listeFichier[i];
					break;
				}
			}
			if (contourFound==false){
				for (int i=0;i<listeFichier.length;i++){
					if (listeFichier[i].startsWith("epaisseur_") && listeFichier[i].endsWith(".tif")){
						if (contourFound==true){
							if (listeFichier[i].length()>fileCONTOUR.length()){
								fileCONTOUR=listeFichier[i];
							}
						} else {
							contourFound=true;
							fileCONTOUR=listeFichier[i];
						}
					}
				}
			}
			if (contourFound==false){IJ.log("WARNING : file 'epaisseur_xxx.tif' not found : registration with white contour image not possible");}
			else {
				fluo2Dcontour=new ImagePlus(directory+""+fileCONTOUR);
				fluo2Ddimension=fluo2Dcontour.getDimensions();
			}
			String paths[] = new String[2];
			paths[0]=directory+fileName;
			paths[1]=directory+fileBLANC;
			
			chemin=directory+fileName;
			nameFluo2D=directory+fileBLANC;
			return (paths);
		}
	}
	
	/**
	 * Opens a file chosen in a dialog, reads voxel sizes from the first slice label, sets the
	 * display range from 0 to the stack's highest value and returns the chosen path.
	 */
	public String readImage(){
		/*
		 * ouvre une image de type '.tif'
		 */
			
		// ouverture de l'image
		ij.io.OpenDialog od=new ij.io.OpenDialog("Import stack ...",null);
		dir = od.getDirectory(); fil = od.getFileName();

		this.imp = new ImagePlus(dir+fil);
		sizeImage=new int[3];
		sizeImage[0]=imp.getWidth();sizeImage[1]=imp.getHeight();sizeImage[2]=imp.getNSlices();
		debutZ=0;
		finZ=imp.getNSlices();
		try{
			String label=imp.getStack().getSliceLabel(1);
			String[] labelsplit=label.split("_");
			this.sizeVoxel=new double[3];
			try{
				description=labelsplit[0];
				for (int i=1; i<=3;i++){
					sizeVoxel[i-1]=Double.parseDouble(labelsplit[i]);
				}
			}
			catch(Exception e){
				// Logged when the label has fewer than four parts or a size isn't numeric; the
				// parts parsed before the failure are kept.
				IJ.log("Attention : la taille des voxel est inconnue");
			}
		}
		catch(Exception f){}
		
		// Every slice is visited with setSlice so the field maxi ends as the highest value of the
		// whole stack; the lower display bound is 0 whatever the minimum is.
		maxi=0.0;
		
		for (int i=1; i<=sizeImage[2]; i++){
        	imp.setSlice(i);
        	ImageProcessor ip=imp.getProcessor();
        	ImageStatistics is=ip.getStatistics();
        	if (is.max>maxi){maxi=is.max;}
		}		
		imp.show();
        imp.setDisplayRange(0,maxi);
        if (imp.isVisible()){
	        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
	        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
	        IJ.run("Set... ", "zoom="+(int) tXY);           
	    }
		
		return (dir+fil);
	}
	
	/**
	 * Same as readImage() for a given path, which must use '/' as separator: '/data/a/scan.tif'
	 * gives dir '/data/a/' and fil 'scan.tif'.
	 */
	public void readImage(String path){
		/*
		 * ouvre une image de type '.tif'
		 */
		// ouverture de l'image
		dir = path.substring(0,path.lastIndexOf("/"))+"/";
		fil=path.substring(1+path.lastIndexOf("/"));
		this.imp = new ImagePlus(path);
		
		sizeImage=new int[3];
		sizeImage[0]=imp.getWidth();sizeImage[1]=imp.getHeight();sizeImage[2]=imp.getNSlices();
		debutZ=0;
		finZ=imp.getNSlices();
		try{
			String label=imp.getStack().getSliceLabel(1);
			String[] labelsplit=label.split("_");
			this.sizeVoxel=new double[3];
			try{
				description=labelsplit[0];
				for (int i=1; i<=3;i++){
					sizeVoxel[i-1]=Double.parseDouble(labelsplit[i]);
				}
			}
			catch(Exception e){
				IJ.log("Attention : la taille des voxel est inconnue");
			}
		}
		catch(Exception f){}
		
		
		// Times the maximum search, the show with display range, and the zoom step, and logs the
		// three durations in milliseconds.
		long stime3, stime2, stime1 = System.currentTimeMillis();
		// This maxi is local, so the field keeps its earlier value.
		double maxi=0.0;
		
		for (int i=1; i<=sizeImage[2]; i++){
        	imp.setSlice(i);
        	ImageProcessor ip=imp.getProcessor();
        	ImageStatistics is=ip.getStatistics();
        	if (is.max>maxi){maxi=is.max;}
		}
		stime2 = System.currentTimeMillis();	
		imp.show();
        imp.setDisplayRange(0,maxi);
        stime3 = System.currentTimeMillis();	
        if (imp.isVisible()){
	        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
	        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
	        IJ.run("Set... ", "zoom="+(int) tXY);           
	    }
        long stime4 = System.currentTimeMillis();	
	    IJ.log("time opening "+(stime2-stime1)+"   "+(stime3-stime2)+"   "+(stime4-stime3)+"  ");
	}
	
	
	/**
	 * Opens a DICOM series chosen in a dialog, sets the display range from the stack's minimum to
	 * its maximum, then uses the Image Orientation (Patient) tag 0020,0037 to reslice or flip the
	 * volume before taking voxel sizes from the header text.
	 */
	public String readDicom(){
		/*
		 * ouvre une image de type '.dcm'
		 */
		// ouverture de l'image
		// TODO : factoriser avec le 'readImage' !
		ij.io.OpenDialog od=new ij.io.OpenDialog("Import stack ...",null);
		dir = od.getDirectory(); fil = od.getFileName();
		
		imp = new ImagePlus(dir+fil);
		
		debutZ=0;
		finZ=imp.getNSlices();
		try{
			String label=imp.getStack().getSliceLabel(1);
			String[] labelsplit=label.split("_");
			this.sizeVoxel=new double[3];
			try{
				description=labelsplit[0];
				for (int i=1; i<=3;i++){
					sizeVoxel[i-1]=Double.parseDouble(labelsplit[i]);
				}
			}
			catch(Exception e){
				IJ.log("Attention : la taille des voxel est inconnue");
			}
		}
		catch(Exception f){}
		
		// The far-off starting bounds make the first slice's statistics replace both values.
		double maxi=-1000000000.0;
		double mini=1000000000.0;
		for (int i=1; i<=imp.getNSlices(); i++){
        	imp.setSlice(i);
        	ImageProcessor ip=imp.getProcessor();
        	ImageStatistics is=ip.getStatistics();
        	if (is.max>maxi){maxi=is.max;}
        	if (is.min<mini){mini=is.min;}
		}
		
		
		imp.show();
        imp.setDisplayRange(mini,maxi);
        if (imp.isVisible()){
	        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
	        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
	        IJ.run("Set... ", "zoom="+(int) tXY);           
	    }
			
		// The header text ImageJ stores in the Info property; getFieldValue and setFieldValue
		// below read and edit it.
		String info=(String) imp.getProperty("Info");
		
		// test des axes
		int[] AxeX=new int[3]; 
		int[] AxeY=new int[3];
		// Tag 0020,0037 holds six direction cosines separated by backslashes, three for the row
		// direction and three for the column direction. Each must be written as a whole number
		// such as 1, 0 or -1, since Integer parsing rejects decimals; the regex splits on a single
		// backslash.
		AxeX[0]=new Integer(getFieldValue(info, "0020,0037", 1).split("\\\\")[0]);
		AxeX[1]=new Integer(getFieldValue(info, "0020,0037", 1).split("\\\\")[1]);
		AxeX[2]=new Integer(getFieldValue(info, "0020,0037", 1).split("\\\\")[2]);

		
		AxeY[0]=new Integer(getFieldValue(info, "0020,0037", 1).split("\\\\")[3]);
		AxeY[1]=new Integer(getFieldValue(info, "0020,0037", 1).split("\\\\")[4]);
		AxeY[2]=new Integer(getFieldValue(info, "0020,0037", 1).split("\\\\")[5]);
		IJ.log("axe "+AxeX[0]+"    "+AxeX[1]+"   "+AxeX[2]+"   "+AxeY[0]+"   "+AxeY[1]+"   "+AxeY[2]);
		
		
		// Row direction along x and column direction along z: the stack is resliced with flipping,
		// starting from the bottom when the column z cosine is -1 and from the top otherwise, and
		// the resliced window replaces the closed original as imp.
		if ( AxeX[0]==1 && Math.abs(AxeY[2])==1){
			IJ.run(imp, "Reslice [/]...", AxeY[2]==-1 ? "start=Bottom flip" : "start=Top flip");
			imp.close();
			imp=IJ.getImage();
			dimension=3;
			sizeImage=new int[dimension];
			sizeImage[0]=imp.getWidth();sizeImage[1]=imp.getHeight();sizeImage[2]=imp.getNSlices();
			sizeVoxel= new double[dimension];
			// Voxel sizes after reslicing: x keeps the first Pixel Spacing value (0028,0030); y is
			// the distance along y between the Image Position (0020,0032) of the first and second
			// slices, e.g. y positions 10.0 and 12.5 give 2.5; z takes the second Pixel Spacing
			// value.
			sizeVoxel[0]=new Double(getFieldValue(info, "0028,0030", 1).split("\\\\")[0]);
			sizeVoxel[1]=Math.abs(new Double(getFieldValue(info, "0020,0032", 1 , 0).split("\\\\")[1])-new Double(getFieldValue(info, "0020,0032", 1 , 1).split("\\\\")[1]));
			sizeVoxel[2]=new Double(getFieldValue(info, "0028,0030", 1).split("\\\\")[1]);
			// The header text is rewritten to match the new stack: Pixel Spacing becomes the x and
			// y sizes, Slice Thickness (0018,0050) becomes the z size, and the orientation becomes
			// 1\0\0\0\1\0.
			info=setFieldValue(info, "0028,0030", ""+sizeVoxel[0]+"\\"+sizeVoxel[1]);
			info=setFieldValue(info, "0018,0050", ""+sizeVoxel[2]);
			info=setFieldValue(info, "0020,0037", "1\\0\\0\\0\\1\\0");
			imp.setProperty("Info", info);
			if (imp.isVisible()){
		        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
		        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
		        IJ.run("Set... ", "zoom="+(int) tXY);           
		    }
			
		} else if ( AxeX[0]==1 && AxeY[1]==-1){
			IJ.run("Flip Z");
		} else {
			IJ.log("AXE modifié, fusion impossible");
		}
		
		// Geometry is read from imp again so it matches the resliced, flipped or untouched stack;
		// outside the reslice case sizeVoxel keeps the values parsed from the slice label.
		sizeImage=new int[3];
		sizeImage[0]=imp.getWidth();sizeImage[1]=imp.getHeight();sizeImage[2]=imp.getNSlices();
		
		// The description becomes the Modality tag (0008,0060) when it can be read; a failure
		// keeps the description taken from the label.
		try{description=getFieldValue(info, "0008,0060", 1);}catch(Exception ee){};
		
		return (dir+fil);
	}
	
	
	/**
	 * Writes imp, or each frame of impTemporelle, as TIFF next to chemin with its extension
	 * swapped: '/data/scan.img' becomes '/data/scan.tif', and frames become
	 * '/data/scan_frame_0.tif', '/data/scan_frame_1.tif' and so on. chemin must contain a '.'.
	 */
	public void saveImageTIF(double[] sizeVoxel){
		int positionPointString=chemin.lastIndexOf(".");
		String filenameResult=chemin.substring(0,positionPointString);
		
		if (impTemporelle==null){
			ImageStack ims=imp.getImageStack();
			for (int i=1; i<=imp.getNSlices();i++){
				// Every slice label gets 'description_x_y_z', the form the TIFF loaders split on
				// '_' to recover description and sizeVoxel, so the description must not contain
				// '_' for the sizes to come back.
				ims.setSliceLabel(""+description+"_"+sizeVoxel[0]+"_"+sizeVoxel[1]+"_"+sizeVoxel[2], i);
			}
			
			// Reassigns the labelled stack and sets the image title to description.
			imp.setStack(description,ims);
			
			IJ.save(imp, filenameResult+".tif");
			IJ.log("Enregistrement TIF ok");
		}
		else{
			for (int i=0; i<impTemporelle.size(); i++){
				ImageStack ims=impTemporelle.get(i).getImageStack();
				for (int ii=1; ii<=impTemporelle.get(i).getNSlices();ii++){
					ims.setSliceLabel(""+description+"_"+sizeVoxel[0]+"_"+sizeVoxel[1]+"_"+sizeVoxel[2], ii);
				}
			
				impTemporelle.get(i).setStack(description, ims);
				IJ.save(impTemporelle.get(i), filenameResult+"_frame_"+i+".tif");
				IJ.log("Enregistrement TIF ok");
			}
			
		}
	}
	
	/**
	 * Same as saveImageTIF(double[]) but builds the output name from the given path, which shadows
	 * the chemin field.
	 */
	public void saveImageTIF(String chemin, double[] sizeVoxel){
		int positionPointString=chemin.lastIndexOf(".");
		String filenameResult=chemin.substring(0,positionPointString);
		
		if (impTemporelle==null){
			ImageStack ims=imp.getImageStack();
			for (int i=1; i<=imp.getNSlices();i++){
				ims.setSliceLabel(""+description+"_"+sizeVoxel[0]+"_"+sizeVoxel[1]+"_"+sizeVoxel[2], i);
			}
			
			imp.setStack(description,ims);
			
			IJ.save(imp, filenameResult+".tif");
			IJ.log("Enregistrement TIF ok");
		}
		else{
			for (int i=0; i<impTemporelle.size(); i++){
				ImageStack ims=impTemporelle.get(i).getImageStack();
				for (int ii=1; ii<=impTemporelle.get(i).getNSlices();ii++){
					ims.setSliceLabel(""+description+"_"+sizeVoxel[0]+"_"+sizeVoxel[1]+"_"+sizeVoxel[2], ii);
				}
			
				impTemporelle.get(i).setStack(description, ims);
				IJ.save(impTemporelle.get(i), filenameResult+"_frame_"+i+".tif");
				IJ.log("Enregistrement TIF ok");
			}
			
		}
	}
	
	/**
	 * Reads an Analyze-style text header: each line not starting with '#' is split on single
	 * spaces and only the first two tokens, key and value, are used. Unknown keys are ignored, and
	 * since both arrays are replaced first, sizes for a missing key stay 0. A missing file is only
	 * logged, leaving nothing to parse.
	 */
	private void lectureHeader(String file){
		ArrayList<String[]> f = new ArrayList<String[]>();
		try (Scanner scanner = new Scanner(new FileReader(file))){
			String ligne = null;	
			while(scanner.hasNextLine()){
				ligne=scanner.nextLine(); 
				if (!ligne.startsWith("#")){f.add(ligne.split(" "));}
			 }
		}catch(Exception ee){
		IJ.log("file "+file+" not found : ");
		}
		
		sizeImage=new int[3];
		sizeVoxel=new double[3];
		for (int i=0; i<f.size(); i++){
			String[] s=f.get(i);
			if (s[0].equals("data_type")){
				// Only codes 2 and 4 are mapped; any other code leaves the previous byte count and
				// type.
				if (s[1].equals("2")){numberBytePerPix=2;data_type="Signed";}
				else if (s[1].equals("4")){numberBytePerPix=4;data_type="Real";} 
			} else if(s[0].equals("modality")){
				// Modality codes 0, 1 and 2 become the description PET, CT and SPECT.
				if (s[1].equals("0")){description="PET";}
				else if (s[1].equals("1")){description="CT";}
				else if (s[1].equals("2")){description="SPECT";}
			}else if(s[0].equals("x_dimension")){
				// Values are parsed as double and truncated, so '128.0' gives 128.
				sizeImage[0]=(int)(double) Double.valueOf(s[1]);
			}else if(s[0].equals("y_dimension")){
				sizeImage[1]=(int)(double) Double.valueOf(s[1]);
			}else if(s[0].equals("z_dimension")){
				sizeImage[2]=(int)(double) Double.valueOf(s[1]);
				// z_dimension also resets the slice window to the whole volume.
				finZ=(int)(double) Double.valueOf(s[1]);
				debutZ=0;
			}else if(s[0].equals("pixel_size_x")){
				sizeVoxel[0]=Double.valueOf(s[1]);
			}else if(s[0].equals("pixel_size_y")){
				sizeVoxel[1]=Double.valueOf(s[1]);
			}else if(s[0].equals("pixel_size_z")){
				sizeVoxel[2]=Double.valueOf(s[1]);
			}else if(s[0].equals("total_frames")){
				totalFrame=Integer.valueOf(s[1]);
			}
		}
	}
	
	private void lectureHeaderSPRfile(String file){
		ArrayList<String> f = new ArrayList<String>();
		try (Scanner scanner = new Scanner(new FileReader(file))){
			String ligne = null;	
			while(scanner.hasNextLine()){
				ligne=scanner.nextLine(); 
				f.add(ligne);
			 }
		}catch(Exception ee){
		IJ.log("file "+file+" not found : ");
		}
		dimension=(int)(double) Double.valueOf(f.get(0));
		sizeImage=new int[dimension];
		sizeVoxel=new double[dimension];
		if (dimension!=3){
			IJ.log("WARNING : dimension has to be 3");
		}
		sizeImage[0]=(int) (double) Double.valueOf(f.get(1));//colonnes de la image 3d, son axe x
		sizeImage[1]=(int) (double) Double.valueOf(f.get(4));//lignes de la image 3d, son axe y
		sizeImage[2]=(int) (double) Double.valueOf(f.get(7));//nombre de plans de la image 3d, son axe z
		debutZ=0;
		finZ=(int)(double) Double.valueOf(f.get(7));
		// Each voxel side is the header value times 10, e.g. a line '0.05' gives 0.5.
		sizeVoxel[0]=10*Double.valueOf(f.get(15));//taille du pixel selon x
		sizeVoxel[1]=10*Double.valueOf(f.get(16));//taille du pixel selon y
		sizeVoxel[2]=10*Double.valueOf(f.get(17));//taille du pixel selon z
	}
	
	/**
	 * Scans the .par file for lines containing each key and parses the text between the first '='
	 * and the next one or the line end. The else-if chain means a line containing several keys
	 * sets only the first field tested. A parse failure stops the scan and is logged as a missing
	 * file.
	 */
	private void lectureHeaderPARfile(String file){
		try (Scanner scanner = new Scanner(new FileReader(file))){
			String ligne = null;	
			while(scanner.hasNextLine()){
				ligne=scanner.nextLine(); 
				if (ligne.indexOf("G.IMAGE")!=-1){
					String ss[]=ligne.split("=");
					fluo2DsizePixel=Double.valueOf(ss[1]);
				}else if (ligne.indexOf("ORIGINE.LASER.X")!=-1){
					String ss[]=ligne.split("=");
					fluo2DpositionOrigineX=Double.valueOf(ss[1]);
				}else if (ligne.indexOf("ORIGINE.LASER.Y")!=-1){
					String ss[]=ligne.split("=");
					fluo2DpositionOrigineY=Double.valueOf(ss[1]);
				}else if (ligne.indexOf("X.DEPART")!=-1){
					String ss[]=ligne.split("=");
					fluo2DpositionDepartX=Double.valueOf(ss[1]);
				}else if (ligne.indexOf("X.ARRIVEE")!=-1){
					String ss[]=ligne.split("=");
					fluo2DpositionFinX=Double.valueOf(ss[1]);
				}else if (ligne.indexOf("Y.DEPART")!=-1){
					String ss[]=ligne.split("=");
					fluo2DpositionDepartY=Double.valueOf(ss[1]);
				}else if (ligne.indexOf("Y.ARRIVEE")!=-1){
					String ss[]=ligne.split("=");
					fluo2DpositionFinY=Double.valueOf(ss[1]);
				}
			 }
		}catch(Exception ee){
		IJ.log("file "+file+" not found : ");
		}
	}

	/**
	 * Resyncs sizeImage and the slice window with imp after its stack changes; it writes into the
	 * existing array, so that array needs at least three entries.
	 */
	public void updateSize(){
		this.sizeImage[0]=imp.getWidth();this.sizeImage[1]=imp.getHeight();this.sizeImage[2]=imp.getNSlices();
		this.debutZ=0;
		this.finZ=imp.getNSlices();
	}
	
	/**
	 * Resamples to the new size and scales each voxel side by old size over new size so the
	 * physical extent stays the same: 256 pixels of 0.5 resized to 128 gives 1.0. The ratios use
	 * sizeImage before updateSize refreshes it, so this order of steps matters.
	 */
	public void resize(int newWidth,int newHeight,int newDepth){
		if (impTemporelle==null){
			Resizer r=new Resizer();
			sizeVoxel[0]*=(double)sizeImage[0]/newWidth; sizeVoxel[1]*=(double)sizeImage[1]/newHeight; sizeVoxel[2]*=(double)sizeImage[2]/newDepth;
			imp=r.resize(imp,newWidth,newHeight);
			imp=r.zScale(imp,newDepth);
			// Rewrites the slice labels so a later TIFF save and read carry the new voxel sizes.
			ImageStack ims=imp.getStack();
			for (int i=1; i<=imp.getNSlices();i++){
				ims.setSliceLabel(""+description+"_"+sizeVoxel[0]+"_"+sizeVoxel[1]+"_"+sizeVoxel[2], i);
			}
			imp.updateAndDraw();
			updateSize();
		} else{
			for (int i=0; i<impTemporelle.size(); i++){
				Resizer r=new Resizer();
				// All frames share one sizeVoxel, so it is scaled only on the first frame, while
				// sizeImage still holds the old size.
				if (i==0){sizeVoxel[0]*=(double)sizeImage[0]/newWidth; sizeVoxel[1]*=(double)sizeImage[1]/newHeight; sizeVoxel[2]*=(double)sizeImage[2]/newDepth;}
				impTemporelle.set(i,r.resize(impTemporelle.get(i),newWidth,newHeight));
				impTemporelle.set(i,r.zScale(impTemporelle.get(i),newDepth));
				impTemporelle.get(i).updateAndDraw();
				updateSize();
			}
		}
	}
		
	/**
	 * Closes imp or every frame, then the planar image; any exception, such as fluo2D being null
	 * when no blanc_ file was loaded, is swallowed after the earlier closes have run.
	 */
	public void closeImage(){
		try{
			if (impTemporelle==null){
				imp.close();
				fluo2D.close();
			} else{
				for (int i=0; i<impTemporelle.size(); i++){
					impTemporelle.get(i).close();
				}
				impTemporelle.clear();
				fluo2D.close();
			}
		} catch (Exception e){}
	}

	/**
	 * Blanks the ROI on every slice. The first pass finds the lowest value of the whole stack,
	 * read as float; then, when the ROI has a mask, masked pixels get that minimum, while without
	 * a mask every pixel of the bounding rectangle is set to 0.
	 */
	public void roi2zeroValue(){
		Rectangle r=imp.getStack().getRoi();
		int width = r.width;
		int height = r.height;
		int start_x=r.x;
		int start_y=r.y;
		int stop_x=r.x+r.width;
		int stop_y=r.y+r.height;
		int nb_slices=sizeImage[2];
		
		double mini=99999999;
		for (int i=1; i<=nb_slices;i++){
        	imp.setSlice(i);
        	ImageProcessor ip=imp.getProcessor().convertToFloat();
        	ImageStatistics is=ip.getStatistics();
        	if (mini>is.min){mini=is.min;}
		}
		IJ.log("mini : "+mini);
		for (int i=1, z=0; i<=nb_slices;i++,z++){
			imp.setSlice(i);
			ImageProcessor ip=imp.getMask();
			if (ip!=null){
				// j and k walk image coordinates inside the rectangle while y and zz are the
				// matching mask coordinates, which start at 0 at the rectangle's corner.
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y, zz=0; k<stop_y; k++,zz++){
						if (ip.getPixelValue(y, zz)>0){
							imp.getProcessor().putPixelValue(j, k, mini);
							
						}
					}
				}
			} else {
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y,zz=0; k<stop_y; k++,zz++){
						imp.getProcessor().putPixelValue(j, k, 0);
						
					}
				}
			}
		}
		imp.updateAndDraw();
	}
	
	/**
	 * Copies the ROI's bounding rectangle over the slice window into an array indexed
	 * [x][y][plane], with x and y counted from the rectangle's corner. Pixels outside a masked ROI
	 * get -1 so the write-back can tell them apart, and maxi is reset and raised to the highest
	 * copied value. Example: debutZ 2 and finZ 10 read slices 3 to 10 into 8 planes.
	 */
	public double[][][] getMatrice(){
		Rectangle r=imp.getStack().getRoi();
		int width = r.width;
		int height = r.height;
		
		int start_x=r.x;
		int start_y=r.y;
		int stop_x=r.x+r.width;
		int stop_y=r.y+r.height;
		
		int nb_slices=sizeImage[2];
		
		double m[][][]=new double[width][height][finZ-debutZ];
		maxi=0.0;
		for (int i=1+debutZ, x=0; i<=finZ;i++,x++){
			
        	imp.setSlice(i);
			ImageProcessor ip=imp.getMask();
			if (ip!=null){
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y, z=0; k<stop_y; k++,z++){
						if (ip.getPixelValue(y, z)>0){
							m[y][z][x]=imp.getProcessor().getPixelValue(j, k);
							if (m[y][z][x]>maxi){maxi=m[y][z][x];}
						}
						else{
							m[y][z][x]=-1;
						}
					}
				}
			} else {
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y,z=0; k<stop_y; k++,z++){
						m[y][z][x]=imp.getProcessor().getPixelValue(j, k);
						if (m[y][z][x]>maxi){maxi=m[y][z][x];}
					}
				}
			}
        }
		return m;
	}
	
	/**
	 * Float version of getMatrice with the same layout and -1 marks; here maxi is raised from its
	 * current value rather than reset first.
	 */
	public float[][][] getMatricefloat(){
		Rectangle r=imp.getStack().getRoi();
		int width = r.width;
		int height = r.height;
		int start_x=r.x;
		int start_y=r.y;
		int stop_x=r.x+r.width;
		int stop_y=r.y+r.height;
		int nb_slices=sizeImage[2];
		
		float m[][][]=new float[width][height][finZ-debutZ];
		for (int i=1+debutZ, x=0; i<=finZ;i++,x++){
        	imp.setSlice(i);
			ImageProcessor ip=imp.getMask();
			if (ip!=null){
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y, z=0; k<stop_y; k++,z++){
						if (ip.getPixelValue(y, z)>0){
							m[y][z][x]=imp.getProcessor().getPixelValue(j, k);
							if (m[y][z][x]>maxi){maxi=m[y][z][x];}
						}
						else{
							m[y][z][x]=-1;
						}
					}
				}
			} else {
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y,z=0; k<stop_y; k++,z++){
						m[y][z][x]=imp.getProcessor().getPixelValue(j, k);
						if (m[y][z][x]>maxi){maxi=m[y][z][x];}
					}
				}
			}
        }
		return m;
	}
	
	/**
	 * Writes an array laid out as getMatrice returns back into the ROI rectangle, plane 0 going to
	 * slice 1+debutZ. Negative entries, including the -1 marks outside a mask, are written as 0,
	 * so the whole rectangle is overwritten; slices beyond the array's depth are set to 0 and
	 * logged. The array must be at least as wide and tall as the rectangle.
	 */
	public void setMatrice(double m[][][]){
		Rectangle r=imp.getStack().getRoi();
		int width = r.width;
		int height = r.height;
		int start_x=r.x;
		int start_y=r.y;
		int stop_x=r.x+r.width;
		int stop_y=r.y+r.height;
		
		int nb_slices=sizeImage[2];
		float maxi=0;
		imp.setSlice(1);
		for (int i=1+debutZ, x=0; i<=finZ;i++,x++){
        	imp.setSlice(i);
        	ImageProcessor ip=imp.getProcessor().convertToFloat();
        	if (x<m[0][0].length){
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y, z=0; k<stop_y; k++,z++){
						if (m[y][z][x]>=0){
							imp.getProcessor().putPixelValue(j, k, m[y][z][x]);	
						} else{
							imp.getProcessor().putPixelValue(j, k, 0);
						}
					}
				}
			} else {
				// la matrice a moins de coupes que l'image : on complete par des zeros
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y, z=0; k<stop_y; k++,z++){
						imp.getProcessor().putPixelValue(j, k, 0);
					}
				}
				IJ.log("...Pas même nombre de coupes ???...curieux -> valeurs nulles ajoutées");
			}
        }
	
		
        imp.updateAndDraw();
	}
	
	/**
	 * Same write-back for float arrays, but a negative entry leaves its pixel unchanged, so pixels
	 * outside a mask keep their values; here the array must have at least finZ-debutZ planes.
	 */
	public void setMatrice(float m[][][]){
		Rectangle r=imp.getStack().getRoi();
		int width = r.width;
		int height = r.height;
		int start_x=r.x;
		int start_y=r.y;
		int stop_x=r.x+r.width;
		int stop_y=r.y+r.height;
		
		int nb_slices=sizeImage[2];
		float maxi=0;
		imp.setSlice(1);
		for (int i=1+debutZ, x=0; i<=finZ;i++,x++){
        	imp.setSlice(i);
				for (int j=start_x,y=0; j<stop_x; j++,y++){
					for (int k=start_y, z=0; k<stop_y; k++,z++){
						if (m[y][z][x]>=0){
							imp.getProcessor().putPixelValue(j, k, m[y][z][x]);	
						}
				}
			}
        }
		

		
        imp.updateAndDraw();
	}
	
	public Roi getRoi(){return imp.getRoi();}
	
	public void setRoi(Roi roi){imp.setRoi(roi);}
	
	/**
	 * True whenever imp has a ROI of any shape.
	 */
	public boolean isROI(){
		if(imp.getRoi()==null){return false;}
		else {return true;}
	}
	
	public void killROI(){
			imp.killRoi();
	}
	
	
	
	
	// ------------------------------------------------------------------------------------------
	// Display section
	// ------------------------------------------------------------------------------------------
	public ImagePlus display(double[][][] m){
		// Builds and shows a new float stack from m[x][y][plane], one slice per plane, titled
		// 'display'; sizes come from m.length and m[0].length. The display range runs from 0 to
		// the largest value, staying 0 when all values are negative. The new window is returned,
		// and the imp field is untouched because a local of the same name shadows it.
		int nb_slices=sizeImage[2];
		double maxi=0.0;
		ImageStack ims=new ImageStack(m.length,m[0].length);
		for (int i=1, x=0; i<=m[0][0].length;i++,x++){
			ImageProcessor ip=new FloatProcessor(m.length,m[0].length);
			for (int j=0;j<m.length;j++){
				for (int k=0; k<m[0].length; k++){
					if (m[j][k][x]>maxi){maxi=m[j][k][x];}
					ip.putPixelValue(j,k,m[j][k][x]);
				}
			}
				ims.addSlice(ip);
		}
		ImagePlus imp=new ImagePlus("display", ims);
		imp.show();
        imp.setDisplayRange(0,maxi);
        if (imp.isVisible()){
	        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
	        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
	        IJ.run("Set... ", "zoom="+(int) tXY);           
	    }
        return imp;
	}

	/**
	 * Same as display(double[][][]) for int arrays, the values being stored as floats.
	 */
	public ImagePlus display(int[][][] m){
		int nb_slices=sizeImage[2];
		double maxi=0.0;
		ImageStack ims=new ImageStack(m.length,m[0].length);
		for (int i=1, x=0; i<=m[0][0].length;i++,x++){
			ImageProcessor ip=new FloatProcessor(m.length,m[0].length);
			for (int j=0;j<m.length;j++){
				for (int k=0; k<m[0].length; k++){
					if (m[j][k][x]>maxi){maxi=m[j][k][x];}
					ip.putPixelValue(j,k,m[j][k][x]);
				}
			}
				ims.addSlice(ip);
		}
		ImagePlus imp=new ImagePlus("display", ims);
		imp.show();
        imp.setDisplayRange(0,maxi);
        if (imp.isVisible()){
	        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
	        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
	        IJ.run("Set... ", "zoom="+(int) tXY);           
	    }
        return imp;
	}
	
	
	/**
	 * Same as display(double[][][]) with the window titled by name.
	 */
	public ImagePlus display(double[][][] m,String name){
		int nb_slices=sizeImage[2];
		double maxi=0.0;
		ImageStack ims=new ImageStack(m.length,m[0].length);
		for (int i=1, x=0; i<=m[0][0].length;i++,x++){
			ImageProcessor ip=new FloatProcessor(m.length,m[0].length);
			for (int j=0;j<m.length;j++){
				for (int k=0; k<m[0].length; k++){
					if (m[j][k][x]>maxi){maxi=m[j][k][x];}
					ip.putPixelValue(j,k,m[j][k][x]);
				}
			}
				ims.addSlice(ip);
		}
		ImagePlus imp=new ImagePlus(""+name, ims);
		imp.show();
        imp.setDisplayRange(0,maxi);
        if (imp.isVisible()){
	        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
	        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
	        IJ.run("Set... ", "zoom="+(int) tXY);           
	    }
        return imp;
	}
	
	/**
	 * Unlike the other display methods, negative entries are skipped, so they show as 0 and don't
	 * count toward the maximum; -1 marks like those from getMatrice stay out of view.
	 */
	public ImagePlus display(int[][][] m,String name){
		int nb_slices=sizeImage[2];
		double maxi=0.0;
		ImageStack ims=new ImageStack(m.length,m[0].length);
		for (int i=1, x=0; i<=m[0][0].length;i++,x++){
			ImageProcessor ip=new FloatProcessor(m.length,m[0].length);
			for (int j=0;j<m.length;j++){
				for (int k=0; k<m[0].length; k++){
					if (m[j][k][x]>=0){
						if (m[j][k][x]>maxi){maxi=m[j][k][x];}
						ip.putPixelValue(j,k,m[j][k][x]);
					}
				}
			}
				ims.addSlice(ip);
		}
		ImagePlus imp=new ImagePlus(""+name, ims);
		imp.show();
        imp.setDisplayRange(0,maxi);
        if (imp.isVisible()){
	        double tXY = (double) Math.max(imp.getWidth(),imp.getHeight());  
	        tXY = (int) (1/tXY*256* 1)/1.0 * 100;  
	        IJ.run("Set... ", "zoom="+(int) tXY);           
	    }
        return imp;
	}
	
	/**
	 * Shows one float stack per label returned by the first element's getLabel, called with its
	 * singleton count plus one, but only for labels whose getMasse exceeds 0.02 somewhere in m.
	 * Each window holds the absolute getMasse values for its label, is named label plus '_masses',
	 * and uses a display range of 0 to 1.
	 */
	public void display(Belief m[][][]){
		// affichage de chaque label dont la masse depasse 0.02
		String[] label = m[0][0][0].getLabel(m[0][0][0].getNumberSingletons()+1);
		boolean[] labelToDisplay = new boolean[label.length];
		for (int x=0; x<label.length; x++){labelToDisplay[x]=false;}
		for (int i=0;i<m.length;i++){
			for (int j=0;j<m[0].length;j++){ 
				for (int k=0;k<m[0][0].length;k++){
					for (int x=0; x<label.length; x++){
						if (m[i][j][k].getMasse(label[x])>0.02){labelToDisplay[x]=true;}
					}
				}	
			}
		}
		
		for (int x=0; x<label.length; x++){
			if (labelToDisplay[x]){
				ImagePlus impRes;
				ImageProcessor ipRes;
 				ImageStack imsRes =new ImageStack(m.length,m[0].length);
 				double minimum=0;
 				double maximum=0;
 				for (int k=0;k<m[0][0].length;k++){
					ipRes=new FloatProcessor(m.length,m[0].length);
					for (int i=0;i<m.length;i++){
						for (int j=0;j<m[0].length;j++){
							ipRes.putPixelValue(i,j, (float) m[i][j][k].getMasse(label[x]));
						}
					}
					ipRes.abs();
					imsRes.addSlice("resultat affichage",ipRes);
				}
				impRes = new ImagePlus(label[x]+"_masses",imsRes);
				impRes.setDisplayRange(0, 1);
				impRes.show();
			}
		}
		
		// Logs whether at least one label passed the threshold.
		boolean affichage=false;
		for (int x=0; x<label.length; x++){
			if (labelToDisplay[x]){
				affichage=true;
			}
		}
		if (affichage){IJ.log("affichage ok");}
		else {IJ.log("Rien a afficher");}
	}
	
	/**
	 * Sets every slice to 0 by filling each slice's processor with value 0.
	 */
	public void fillZeroEverywhere(){
		for (int i=1; i<=sizeImage[2];i++){
        	imp.setSlice(i);
        	ImageProcessor ip=imp.getProcessor();
        	ip.setValue(0);
        	ip.fill();
		}
	}
	
	/**
	 * Returns null when the field is absent, idxField is neither 1 nor 2, or the line can't be
	 * cut. With idxField 1 the value starts two characters after the first colon following the
	 * field, e.g. 'Pixel Spacing: 0.5\0.6' gives '0.5\0.6'; with 2 it starts two characters after
	 * the field name. Only the first space of the value is removed.
	 */
	public String getFieldValue(String info, String theField, int idxField) {
		// Retrieves specified field from metadata string;
		// the value ends at the end of the line ("\n")
			try{
				int x = info.indexOf(theField);
				if (x<0) return null;
				if (idxField==2){ // text following the field name
					String temp = info.substring(x);
					int y = temp.indexOf("\n");
					// y is measured from x inside temp, hence x+y as the end index in info.
					return removeString(info.substring(x+theField.length()+2,x+y)," ");
				}else if(idxField==1){ // text following the first colon
				String temp = info.substring(x);
					x = temp.indexOf(":"); // skip to 1st colon
					int y = temp.indexOf("\n");
					temp = temp.substring(x+2,y);
					return removeString(temp," ");
				}else{
					return null;
				}
			}catch(Exception e){
				IJ.beep();
				IJ.showStatus("Something wrong in header.");
			return null;
			}
	}
	
	/**
	 * Skips NumOccurrence matches first: 0 takes the first line containing theField, 1 the second,
	 * as readDicom does for the Image Position of the first two slices.
	 */
	public String getFieldValue(String info, String theField, int idxField, int NumOccurrence) {
		// Retrieves the given occurrence of the specified field from metadata string;
		// the value ends at the end of the line ("\n")
			try{
				int x = info.indexOf(theField);
				// Each pass moves to the next match after the current one.
				while(NumOccurrence>0){
					x=info.indexOf(theField,x+1);	
					NumOccurrence--;
				}
				if (x<0) return null;
				if (idxField==2){ // text following the field name
					String temp = info.substring(x);
					int y = temp.indexOf("\n");
					return removeString(info.substring(x+theField.length()+2,x+y)," ");
				}else if(idxField==1){ // text following the first colon
				String temp = info.substring(x);
					x = temp.indexOf(":"); // skip to 1st colon
					int y = temp.indexOf("\n");
					temp = temp.substring(x+2,y);
					return removeString(temp," ");
				}else{
					return null;
				}
			}catch(Exception e){
				IJ.beep();
				IJ.showStatus("Something wrong in header.");
			return null;
			}
	}

	/**
	 * Removes only the first occurrence of c: ' 1.5 ' becomes '1.5 '.
	 */
	public String removeString (String instring, String c) {
		int x = instring.indexOf(c);
		if (x!=-1) instring = instring.substring(0,x)+instring.substring(x+c.length());
			return instring;
	}
	
	/**
	 * Keeps everything up to the first colon after the field, replaces the rest of that line with
	 * ': ' plus newField, and keeps the line break and the text after it: '0018,0050  Slice
	 * Thickness: 2' with newField '1.5' becomes '0018,0050  Slice Thickness: 1.5'. A missing field
	 * returns info unchanged; a missing colon or newline after it returns null.
	 */
	public String setFieldValue(String info, String theField, String newField) {
		// Replaces the value of the specified field in metadata string;
		// the value runs from the colon to the end of the line ("\n")
			try{
				int x = info.indexOf(theField);
				if (x<0) return info;
				String debut = info.substring(0,x);
				String fin = info.substring(x);
				x = fin.indexOf(":");
				String nameID = fin.substring(0,x);
				int y = fin.indexOf("\n");
				fin = fin.substring(y);
				return debut+nameID+": "+newField+fin;
			}catch(Exception e){
				IJ.beep();
				IJ.showStatus("(setfieldvalue method) Something wrong in header.");
			return null;
			}
	}
	
	/**
	 * Same edit applied after skipping numOccurrence matches, 0 meaning the first line containing
	 * theField.
	 */
	public String setFieldValue(String info, String theField, String newField, int numOccurrence) {
		// Replaces the value of the given occurrence of the specified field in metadata string;
		// the value runs from the colon to the end of the line ("\n")
			try{
				int x = info.indexOf(theField);
				while (numOccurrence>0){
					x=info.indexOf(theField,x+1);
					numOccurrence--;
				}
				if (x<0) return info;
				String debut = info.substring(0,x);
				String fin = info.substring(x);
				x = fin.indexOf(":");
				String nameID = fin.substring(0,x);
				int y = fin.indexOf("\n");
				fin = fin.substring(y);
				return debut+nameID+": "+newField+fin;
			}catch(Exception e){
				IJ.beep();
				IJ.showStatus("(setfieldvalue method) Something wrong in header.");
			return null;
			}
	}

	
}
