/*
 * Keeps a registry of loaded images in static lists shared by every instance: image and
 * description are parallel lists, index for index, and imageControl with descriptionControl form a
 * second such pair. Add methods read a MonImage from a path, a dialog, an Analyze file or a
 * fluorescence source and append it with its description; the removal methods drop entries whose
 * window is no longer visible.
 */
package classes;

import ij.ImagePlus;

import java.util.ArrayList;

public class MesImages {

   public static ArrayList <MonImage> image = new ArrayList <MonImage> () ;
   public static ArrayList <MonImage> imageControl = new ArrayList <MonImage> () ;
   public static ArrayList <String> description = new ArrayList <String> () ;
   public static ArrayList<String> descriptionControl = new ArrayList <String> () ;
  

   public MesImages() {
   // the lists are shared by all instances; only drop the closed images
   	removeClosedImages();
   }//constructor
   
   
   /**
    * Unlike the other add methods, this one prunes closed images before appending.
    */
   public void addMonImage (MonImage mi) {
   	removeClosedImages();
   	image.add(mi);
   	description.add(mi.description);
   }
   
   public void addTIF (String path){
   	MonImage mi = new MonImage() ;
   	mi.readImage(path);
   	image.add(mi);
   	description.add(mi.description);
   }
   public void addTIFcontrol (String path){
   	MonImage mi = new MonImage() ;
   	mi.readImage(path);
   	imageControl.add(mi);
   	descriptionControl.add(mi.description);
   }
   public void addTIF (){
   	MonImage mi = new MonImage() ;
   	mi.readImage();
   	image.add(mi);
   	description.add(mi.description);
   }
   public void addTIFcontrol (){
   	MonImage mi = new MonImage() ;
   	mi.readImage();
   	imageControl.add(mi);
   	descriptionControl.add(mi.description);
   }
   public void addAnalyse (){
   	MonImage mi = new MonImage() ;
   	mi.readAnalyse();
   	image.add(mi);
   	description.add(mi.description);
   }
   public void addFLUO (){
   	MonImage mi = new MonImage() ;
   	mi.readFluo3D();
   	image.add(mi);
   	description.add(mi.description);
   }
   
   public ImagePlus getImage(int id){
   	return image.get(id).imp;
   }
   
  /**
   * Only the main pair is closed and cleared; the control lists stay as they are.
   */
  public void destroy (){
  //----------------------------------------
	for(int i=0;i<image.size();i++){
		image.get(i).closeImage();
	}       
	image.clear();
	description.clear();
}//destroy ***************************


  public void removeClosedImages (){
  //----------------------------------------
	for(int i=0;i<image.size();i++){
			if(!image.get(i).imp.isVisible()){
				image.remove(i);
				if (i<description.size()) description.remove(i);
				i--;
			}
	}       
}//remove ***************************
  public void removeClosedImagesControl (){
  //----------------------------------------
	for(int i=0;i<imageControl.size();i++){
			if(!imageControl.get(i).imp.isVisible()){
				imageControl.remove(i);
				if (i<descriptionControl.size()) descriptionControl.remove(i);
				i--;
			}
	}       
}//remove ***************************


    
} // class
