/*
 * Builds a colour composite from the images registered in MesImages. The constructor drops closed
 * windows, picks CT, PET, MR and fluorescence images by their descriptions, converts each
 * remaining image to 8-bit gray and starts a thread whose run merges them with ImageJ's Merge
 * Channels command.
 */
package classes;

import ij.IJ;
import ij.process.ImageConverter;

public class MergeImages extends Thread{
	
	MesImages imps = new MesImages();
	
	int idCT = -1;
	int idIRM = -1;
	int idPET = -1;
	int idFLUO = -1;
	
	String titleCT = "*None*";
	String titlePET = "*None*";
	String titleFLUO = "*None*";
	String titleIRM = "*None*";
	
	String lut[];
	
	public MergeImages(){
		try{
			int t = imps.image.size();
			for(int i=0;i<t;i++){
				// Removing entry i shifts the rest down, so i steps back and t is refreshed.
				if(!imps.getImage(i).isVisible()) {
					imps.image.remove(i);
					imps.description.remove(i);
					i--;
					t = imps.image.size();					
				}			
			}
		
			for(int i=0;i<imps.image.size();i++){
				//determination du type d'image!
				try{
					// Matching ignores case and is tested in the order CT, PET, MR, FLUO, so a
					// description "PET-CT" counts as CT; a later image of the same kind replaces
					// an earlier one.
					if(imps.description.get(i).toLowerCase().indexOf("CT".toLowerCase())>=0){
					idCT = i;
					titleCT = imps.image.get(i).imp.getTitle();
					}else if(imps.description.get(i).toLowerCase().indexOf("PET".toLowerCase())>=0){
					idPET = i;
					titlePET = imps.image.get(i).imp.getTitle();
					}else if(imps.description.get(i).toLowerCase().indexOf("MR".toLowerCase())>=0){
					idIRM = i;
					titleIRM = imps.image.get(i).imp.getTitle();
					}else if(imps.description.get(i).toLowerCase().indexOf("FLUO".toLowerCase())>=0){
					idFLUO = i;
					titleFLUO = imps.image.get(i).imp.getTitle();
					}
				}catch(Exception e){IJ.log("oups");}
				ImageConverter icv = new ImageConverter(imps.getImage(i));
				icv.convertToGray8();
			}//for	
		}catch(Exception e){IJ.log("oops"); return;}
		this.start();
	}//constructeur
	
	public void run(){
		
		// CT is the gray channel when present, otherwise MR; with neither, nothing is merged. A
		// PET or fluorescence image that was not found stays *None*, an empty channel.
		if(idCT!=-1)
		IJ.run("Merge Channels...", "red=["+titlePET+"] green=["+titleFLUO+"] blue=*None*"+
		" gray=["+titleCT+"]  keep"+" create");
		else if(idIRM!=-1)
		IJ.run("Merge Channels...", "red=["+titlePET+"] green=["+titleFLUO+"] blue=*None* "+
		" gray=["+titleIRM+"] keep"+" create");
	}
}
