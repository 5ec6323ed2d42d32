/*
 * Loads image volumes into ImageJ from three sources: an Analyze-style .img data file with a text
 * header, a fixed-size raw PET file, and either a single stack file or a folder of single slices.
 * Each loader asks for a file with a dialog, pushes its folder and name to the front of the static
 * lists, and opens the pixels through ImageJ's raw importer or ImagePlus. The header reader fills
 * the instance fields sizeImage, numberBytePerPix and data_type. readAnalyse sets defaults for
 * these fields before calling the reader and then reads them to build the import options.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.io.OpenDialog;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Scanner;

public class ImageStacks {

   public static int iDreference ; // reference, en cas de moving
   public static ArrayList vectimp ;
   public static ArrayList dir ;
   public static ArrayList fil ;
   public static ArrayList dicomInfo; 
   static boolean firstTime=true ;
   static boolean isResized=false ;
   static double[] scaleResizeFactor ;
   public static ArrayList chemain;
   public static int[] firstSlice ;
   public static int[] lastSlice ;
   boolean emptyClass=false ;
   static boolean [][][] roiOK;
   String first_Slice ;
   String last_Slice ;
	String data_type="";
	int numberBytePerPix = 0 ;
	int [] sizeImage= new int[3];
	int [] sizeVoxel= new int[3];


   public ImageStacks() {
   // constructor called for an empty object
   // just for allocation of vectors ...
      emptyClass=true ;
      // These lists are static, so they are reallocated here and building any instance empties
      // them for every other instance; the loaders insert at index 0, so the newest entry comes
      // first.
      vectimp = new ArrayList() ;
      dicomInfo = new ArrayList() ;
      chemain = new ArrayList () ;
      dir = new ArrayList() ;
      fil = new ArrayList() ;
      firstTime=false ;
   }//constructor
  
  /**
   * Accepts a .hdr or .img name; "scan.img.hdr" gives data file "scan.img", while "scan.img" gives
   * header "scan.img.hdr".
   */
  public void readAnalyse(){
  //****************************************
  
	OpenDialog od = new OpenDialog("Import stack ...", null);
   	chemain.add(0,od.getDirectory());
   	dir.add(0,od.getDirectory());
   	fil.add(0,od.getFileName());

   	String directory= od.getDirectory();
   	String fileNam= od.getFileName();
   	if (fileNam==null) return;
   	String fileName="";
   	String fileHDR="";

   	if (fileNam.endsWith(".hdr")){
      fileHDR=fileNam;
      fileName=fileNam.substring(0,fileNam.length()-4);
   	} else if (fileNam.endsWith(".img")){ 
   		fileName=fileNam;
   		fileHDR=fileNam.concat(".hdr");	
   	}else {
   		IJ.log("fichier inconnu : ?? img / hdr ??");
   	}
   	Bar bar = new Bar() ;

 	ArrayList listefichiers = new ArrayList();
   	ImageStack ims = null ;
    String DicomIdentifiant="";
    String byteOrder="";
    int dimension=3;
    int[] tailleMatrice=new int[3];
    String format="float";	
    numberBytePerPix=4;//float
    data_type="Real";
 	int dataOffsetInByte = 0;
 	double [] tailleVoxel =new double[2];
    String machaine = directory+ fileName;
      
    // sizeImage and the data type from the header reach the import; without a data_type
    // line the import stays 8*4 = 32-bit Real.
    lectureHeader(directory+fileHDR);
    // A header that is missing or lacks any dimension leaves a zero size, and the import is
    // skipped.
    if (sizeImage[0]<=0 || sizeImage[1]<=0 || sizeImage[2]<=0) return;
    
    if (format.equalsIgnoreCase("float")){
    	
		// For a header with data_type 2, x_dimension 128, y_dimension 128 and z_dimension 64, this
		// asks for image=[16-bit Signed] width=128 height=128 number=64, with no offset and
		// little-endian order.
		IJ.run("Raw...", "open=["+directory+fileName+"] image=["+8*numberBytePerPix+"-bit "+data_type+"] width="+ sizeImage[0]+" height="+sizeImage[1]+
    		" offset="+0+" number="+sizeImage[2]+" gap=0 little-endian");
		
	} else {
		IJ.log("seulement le format r\ufffdel possible pour le moment"); 
  	}
    
    ImagePlus iMP= IJ.getImage();
 	
  }//readAnalyse ***************************

  public void openPET(){
  //****************************************
  
OpenDialog od = new OpenDialog("Import stack ...", null);
   	chemain.add(0,od.getDirectory());
   	dir.add(0,od.getDirectory());
   	fil.add(0,od.getFileName());

   	String directory= od.getDirectory();
   	String fileName= od.getFileName();
   	Bar bar = new Bar() ;

 	ArrayList listefichiers = new ArrayList();
   	ImageStack ims = null ;
    String DicomIdentifiant="";
    String byteOrder="";
    int dimension=3;
    int[] tailleMatrice=new int[3];
    String format="float";	
    // This local hides the field of the same name, so header values never reach this import.
    int numberBytePerPix=4;//float
 	int dataOffsetInByte = 0;
 	double [] tailleVoxel =new double[2];
    String machaine = directory+ fileName;
      
	// No header is read: the volume is taken as 256 x 256 pixels by 159 slices of 32-bit
	// little-endian floats, starting at byte 0.
	tailleMatrice[0]=256;
	tailleMatrice[1]=256;
	tailleMatrice[2]=159;
   
    if (format.equalsIgnoreCase("float")){
    	
		IJ.run("Raw...", "open=["+directory+fileName+"] image=["+8*numberBytePerPix+"-bit Real] width="+tailleMatrice[0]+" height="+tailleMatrice[1]+
    		" offset="+dataOffsetInByte+" number="+tailleMatrice[2]+" gap=0 little-endian");
		
	} else {
		IJ.log("seulement le format r\ufffdel possible pour le moment"); 
  	}
    
    ImagePlus iMP= IJ.getImage();
  }//openPET ***************************


   public void getStackNoHeader(){

  //****************************************

      try{ 


    OpenDialog od = new OpenDialog("Import stack ...", null);
   	chemain.add(0,od.getDirectory());
   	dir.add(0,od.getDirectory());
    String directory= od.getDirectory();
    String fileName= od.getFileName();
    fil.add(0,od.getFileName());
    if (fileName==null) { IJ.showStatus("Ouverture annul\ufffde par l'utilisateur"); return; }


    File file = new File(directory);
   	Bar bar = new Bar() ;
 
 	ArrayList listefichiers = new ArrayList();
   	ImageStack ims = null ;
    String DicomIdentifiant="";

    // A file holding several slices is shown as it is; a single-slice file instead makes every
    // file in its folder load as one stack.
    ImagePlus ii = new ImagePlus(directory+fileName);
    // est-ce une image 1 seule tranche ou un stack ???
     if (ii.getStackSize()!=1) {
     	vectimp.add(0,ii);
     	((ImagePlus)vectimp.get(0)).show() ;
     } else {
     		// The stack takes the width and height of the chosen file, so every slice added later
     		// must match them.
     		ims = new ImageStack(ii.getWidth(),ii.getHeight());
     		// on compte les fichiers
     		String[] listefisch = file.list () ;
     		
     		// maxi_range starts at the most negative double, so any slice maximum replaces it.
     		double mini_range=Double.MAX_VALUE ;
     		double maxi_range=-Double.MAX_VALUE ;
     		
     		// Files are added in the order File.list returns them, which need not be sorted; a
     		// file that throws while opening or adding is skipped, leaving the stack and the range
     		// unchanged.
     		for (int i = 0; i < listefisch.length; i++) {		
         		// pourcentage
         		bar.setValue((float)i/(float)listefisch.length);
         		try {
            		ii = new ImagePlus (directory+listefisch[i]);
            		ImageStatistics is=ii.getStatistics();
            		if (is.histMax>maxi_range) maxi_range=is.histMax ;
            		if (is.histMin<mini_range) mini_range=is.histMin ;
            		ims.addSlice("im",ii.getProcessor());
         			} catch(Exception ee){
         			
         			}	
     		} // boucle sur images

         	vectimp.add(0,new ImagePlus("image",ims)) ;
        	// mes rajouts ------------------------------------------------------
        	for (int i=1;i<=((ImagePlus)vectimp.get(0)).getStackSize();i++){
          		((ImagePlus)vectimp.get(0)).setSlice(i);
          		ImageProcessor ip=((ImagePlus)vectimp.get(0)).getProcessor() ;
          		// Subtracting the lowest histogram minimum moves the darkest value to 0; with
          		// slice minima -1000 and -800 and a top maximum of 3000, each slice gets +1000 and
          		// the display range becomes 0 to 4000.
          		ip.add(-mini_range) ;
          		ip.abs();
        	}
        	((ImagePlus)vectimp.get(0)).setSlice(1);
        	((ImagePlus)vectimp.get(0)).setDisplayRange(0,maxi_range-mini_range);
         // fin de mes rajouts -------------------------------------------------------
 		((ImagePlus)vectimp.get(0)).show() ;
         ImageCanvas imCanvas=((ImagePlus)vectimp.get(0)).getCanvas() ;
     } // c'est une image unique
    bar.setValue(1) ;
      } catch(Exception e){
       // Any exception in the block ends here and is logged with its cause.
       IJ.log("Erreur a l'ouverture : "+e);
      }
   
  }//getStackNoHeader *******************************


  /**
   * Reads space-separated key and value lines and skips lines that start with #. Only data_type,
   * x_dimension, y_dimension and z_dimension are used; other keys, and data_type codes other than
   * 2 and 4, leave the fields as they were.
   */
  public void lectureHeader(String file){
  //****************************************
   	ArrayList<String[]> f=new ArrayList<String[]>();
	try{	
			Scanner s = new Scanner(new FileReader(file));
			String ligne=null;
			while(s.hasNextLine()){
				ligne=s.nextLine();
				if(!ligne.startsWith("#")){ 	
					f.add(ligne.split(" "));
				}
			}				
			s.close();
	}catch(Exception ee){
			// A missing file logs and clears the image size.
			IJ.log("file 'xxx.HDR' not found : "+file);
			sizeImage=new int[3];
			return;
	}
	for(int i=0;i<f.size();i++){
		String[]s=f.get(i);
				System.out.println(""+s[0]);
		if(s[0].equals("data_type")){
			if(s.length>1 && s[1].equals("2")){
				numberBytePerPix=2;
				data_type="Signed";
			}else if (s.length>1 && s[1].equals("4")){
				numberBytePerPix=4;
				data_type="Real";
			}	
		}else if(s[0].equals("x_dimension")){
			// Dimensions are parsed as doubles and truncated, so "64" and "64.0" both give 64.
			sizeImage[0]= (int)(Double.valueOf(s[1])).doubleValue();
		}else if(s[0].equals("y_dimension")){
			sizeImage[1]= (int)(Double.valueOf(s[1])).doubleValue();		
		}else if(s[0].equals("z_dimension")){
			sizeImage[2]= (int)(Double.valueOf(s[1])).doubleValue();		
		}	
	}    
}//lireHeader ******************************

} // class
