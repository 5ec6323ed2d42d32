/*
 * A Swing window collects tumor and background seed points from the ROI of the first open image,
 * runs a seeded segmentation on a box around the tumor seeds, and saves the result. The seeds live
 * in static lists in the two seed listeners. On each run the MLFCM listener crops a box around the
 * tumor seeds and rewrites every seed in box coordinates. It then builds a seed map, hands it to a
 * Deconvolution run, and labels that output with a level-by-level watershed that keeps only tumor
 * basins. The run leaves its outputs in the static fields resultFCM, resultWAT and resultat, which
 * the Save listener later cleans and writes, so seeds must be added and MLFCM run before Save.
 */
package classes;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.BorderLayout;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MLFCM
{
  /**
   * Shared with ActionListenerMLFCM, which parses them on every run. Their initial texts are not
   * numbers, so an untouched run logs a warning and falls back to lambda 0.1 and 300 iterations.
   */
  public static JTextField lambdaPane = new JTextField("Lambda");
  public static JTextField iterMaxPane = new JTextField("NbIterMax");

  /**
   * Outputs of the last MLFCM run: resultFCM is the deconvolved volume and resultWAT holds
   * watershed codes 0, 1 or 2 on the same grid. Both stay null until a run finishes, so Save
   * before that throws inside valide and only logs a warning. valide zeroes voxels of resultFCM in
   * place, so saving twice cleans the same array again.
   */
  public static double[][][] resultFCM, resultWAT;
  /**
   * Semicolon-separated report built during a run, parameters first and then one line per class;
   * valide writes it to the .txt beside the saved TIF.
   */
  public static String resultat;

/**
 * Builds the window with a null layout, so every component is placed by explicit pixel bounds
 * derived from sizeW; the window shows as soon as it is constructed.
 */
public MLFCM()
  {
    JFrame frame = new JFrame("MLFCM");      
       
    int sizeW = 400, sizeH = 350;
    // milieu is half the width (200). With sizeW 400 the labels are 113 px wide and the ADD
    // buttons start at x 133 and span 180 px. The Clr buttons start at 5*400/6-5 = 328 with width
    // 56, so they sit to the right of ADD.
    int milieu = sizeW/2;
    frame.setSize(sizeW,sizeH);
      
    JLabel labeltumeur = new JLabel("Germe Tumeur");
    JButton buttontumeur    = new JButton("ADD");
    JButton buttontumeurClear    = new JButton("Clr");
    JLabel germes = new JLabel("GERMES");
    JLabel free = new JLabel("");
    
    JLabel labelfond = new JLabel("Germe Fond");
    JButton buttonfond    = new JButton("ADD");
    JButton buttonfondClear    = new JButton("Clr");

    // One listener serves both ADD and Clr of a row and tells them apart by the action command,
    // which is the button text.
    ActionListenerTumeur alt = new ActionListenerTumeur();
    buttontumeur.addActionListener(alt);
    buttontumeurClear.addActionListener(alt);
    
    ActionListenerBackground alb = new ActionListenerBackground();
    buttonfond.addActionListener(alb);
    buttonfondClear.addActionListener(alb);
   
    JPanel pane = new JPanel();
    pane.setLayout(null);
    
    //-------------------------------------------------------------------Commande des germes
    germes.setBounds(milieu-20,1,100,20);
    pane.add(germes);
    
    //
    labeltumeur.setBounds(20,25,sizeW/3-20,20);
    buttontumeur.setBounds(sizeW/3,25,milieu-20,20);
    pane.add(labeltumeur);
    pane.add(buttontumeur);
    
    //
    labelfond.setBounds(20,50,sizeW/3-20,20);
    buttonfond.setBounds(sizeW/3,50,milieu-20,20);
    pane.add(labelfond);
    pane.add(buttonfond);
    //--------------------
    buttonfondClear.setBounds((5*sizeW/6)-5,50,(sizeW/6)-10,20);
    pane.add(buttonfondClear);
    buttontumeurClear.setBounds((5*sizeW/6)-5,25,(sizeW/6)-10,20);
    pane.add(buttontumeurClear);

    //-------------------------------------------------------------------Paramètres de FCM
    
    //
    lambdaPane.setBounds(50,80,100,20);
    pane.add(lambdaPane);
    // posit moves later rows down 30 px at a time: the iteration field sits at y 110, the MLFCM
    // button at 190, and both save buttons at 240.
    int posit = 30;
    iterMaxPane.setBounds(50,80+posit,100,20);
    pane.add(iterMaxPane);

    posit+=30;
    JButton mlfcm    = new JButton("MLFCM");
    ActionListenerMLFCM alm = new ActionListenerMLFCM();
    mlfcm.addActionListener(alm);
    mlfcm.setBounds(50,130+posit,sizeW-100,30);
    pane.add(mlfcm);

    
    //
    JButton apply = new JButton("Save");
    ActionListenerApply alp = new ActionListenerApply();
    apply.addActionListener(alp);
    apply.setBounds(50,180+posit,130,20);
    pane.add(apply);
    //--------------------
    JButton apply2 = new JButton("Save as...");
    // ActionListenerApply has no fields, so this instance behaves like alp; the button text "Save
    // as..." routes it to valideSavePath.
    ActionListenerApply alp2 = new ActionListenerApply();
    apply2.addActionListener(alp2);
    apply2.setBounds(220,180+posit,130,20);
    pane.add(apply2);

    //--------------------
    frame.getContentPane().add(pane,BorderLayout.CENTER);         
    frame.setVisible(true);
  }
  
  //---------------------------------------------------------- allows to place germ (tumor part)
static class ActionListenerTumeur implements ActionListener
{
  /**
   * Each entry is {x, y, zero-based slice} in full-image pixel coordinates. The list is static, so
   * it survives across runs until Clr empties it.
   */
  public static ArrayList<int[]> al = new ArrayList<int[]>(); //contains the tumor seed points
  
  public void actionPerformed(ActionEvent event)
  {
    // Any command other than ADD clears, so the Clr button needs no explicit match.
    String label = event.getActionCommand();
    if (label.equals("ADD"))
    {
      addPoint();
    }
    else
    {
      al.clear();
    }
  }
  
  /**
   * Appends every vertex of the current ROI polygon of the first listed image as a seed on the
   * slice shown. A rectangle ROI therefore contributes its four corners, not its interior, and
   * adding the same ROI twice stores duplicate points.
   */
  public static void addPoint()
  {
    MesImages mi = new MesImages();
    // Closed images are dropped first so get(0) refers to an image that is still open; if fetching
    // it throws, the outer catch logs no image open.
    mi.removeClosedImages();
    try
    {
      Roi roi = MesImages.image.get(0).imp.getRoi();
      try
      {
        // getRoi yields null when there is no selection, and calling getPolygon on null throws,
        // which the inner catch reports as no ROI.
        Polygon p = roi.getPolygon();
        // ImageJ slices are 1-based, hence the minus one to match array depth indexes.
        int positZ = MesImages.image.get(0).imp.getCurrentSlice()-1;
        for(int i=0; i<p.npoints; i++)
        {
          int[] pp = new int[3];
          pp[0] = p.xpoints[i];
          pp[1] = p.ypoints[i];
          pp[2] = positZ;
          al.add(pp);
        }
      }
      catch(Exception e)
      {
        IJ.log("no ROI");
      }
    }
    catch(Exception e)
    {
      IJ.log("no image open");
    }
  }
  /**
   * Logs each tumor seed as x, y and slice separated by spaces, to inspect what ADD collected.
   */
  public static void lecturePoint()
  {
    for(int i=0; i<al.size(); i++)
    {
      IJ.log(""+al.get(i)[0]+"   "+al.get(i)[1]+"   "+al.get(i)[2]);
    }
  }
}

//------------------------------------------------------------------ allows to place the background
static class ActionListenerBackground implements ActionListener
{
  /**
   * Same {x, y, slice} layout and lifecycle as the tumor list. During a run these points only
   * enter distance computations, so they may lie outside the crop box.
   */
  public static ArrayList<int[]> al = new ArrayList<int[]>(); //contains the background seed points
  public void actionPerformed(ActionEvent event)
  {
    String label = event.getActionCommand();
    if (label.equals("ADD"))
    {
      addPoint();
    }
    else
    {
      al.clear();
    }
  }
  
  public static void addPoint()
  {
    MesImages mi = new MesImages();
    mi.removeClosedImages();
    try
    {
      Roi roi = MesImages.image.get(0).imp.getRoi();
      try
      {
        Polygon p = roi.getPolygon();
        int positZ = MesImages.image.get(0).imp.getCurrentSlice()-1;
        for(int i=0; i<p.npoints; i++)
        {
          int[] pp = new int[3];
          pp[0] = p.xpoints[i];
          pp[1] = p.ypoints[i];
          pp[2] = positZ;
          al.add(pp);
        }
      }
      catch(Exception e)
      {
        IJ.log("no ROI");
      }
    }
    catch(Exception e)
    {
      IJ.log("no image open");
    }
  }
  public static void lecturePoint()
  {
    for(int i=0; i<al.size(); i++)
    {
    }
  }
}

//-------------------------------------------------------------------------------- validation
static class ActionListenerApply implements ActionListener
{
  public void actionPerformed(ActionEvent event)
  {
    // Dispatches on the button text; any other command does nothing.
    String label = event.getActionCommand();
    if (label.equals("Save"))
    {
      valide();
    }
    else if(label.equals("Save as..."))
    {
      valideSavePath();
    }
  }
  /**
   * Cleans the last run's deconvolved volume, writes it into the first image, and saves it beside
   * the source file as a TIF plus the text report. Any exception, including a missing run, ends
   * the method with one logged warning.
   */
  public static void valide()
  {
    try
    {
      MesImages mi = new MesImages();
      mi.removeClosedImages();
      // m aliases MLFCM.resultFCM rather than copying it, so the cleaning below also changes the
      // stored result.
      double[][][] m = MLFCM.resultFCM;
      double[][][] mseg = MLFCM.resultWAT;

      // ---- cleansing
      double maxi=0;
      for(int i =0;i<m.length;i++)
      {
        for(int ii =0;ii<m[0].length;ii++)
        {
          for(int iii =0;iii<m[0][0].length;iii++)
          {
            // A watershed code below 0.1 means code 0, so every voxel outside the kept tumor
            // region is erased before the maximum is taken.
            if(mseg[i][ii][iii]<0.1){m[i][ii][iii] = 0;}
            if(m[i][ii][iii]>maxi){maxi = m[i][ii][iii];}
          }
        }
      }

      // mo is a separate snapshot, so the neighbour test below reads unmodified values while m is
      // being zeroed; without it the outcome would depend on scan order.
      double[][][] mo = new double[m.length][m[0].length][m[0][0].length];
      for(int i =0;i<m.length;i++)
      {
        for(int ii =0;ii<m[0].length;ii++)
        {
          for(int iii =0;iii<m[0][0].length;iii++)
          {
            // Values under 0.0001 of the maximum count as zero in the snapshot; with maxi 500, for
            // example, anything below 0.05.
            if(m[i][ii][iii]<0.0001*maxi)
            {
              mo[i][ii][iii] = 0;
            }
            else
            {
              mo[i][ii][iii] = m[i][ii][iii];
            }
          }
        }
      }

      for(int i =0;i<m.length;i++)
      {
        for(int j =0;j<m[0].length;j++)
        {
          for(int k =0;k<m[0][0].length;k++)
          {
            // Counts voxels in the 3x3x3 block, centre included, whose snapshot value reaches 10%
            // of the maximum. Indexes past the volume edge throw and are silently skipped, so
            // border voxels have fewer candidates.
            int nbVoisin =0;
            for(int dx = -1;dx<=1;dx++)
            {
              for(int dy = -1;dy<=1;dy++)
              {
                for(int dz = -1;dz<=1;dz++)
                {
                  try
                  {
                    if(mo[i+dx][j+dy][k+dz] >=maxi*0.1)
                    {
                      nbVoisin++;
                    }
                  }catch(Exception e){}
                }
              }
            }
            // A voxel with at most two strong voxels around it is removed. An isolated bright
            // voxel counts only itself (1) and is zeroed, while one inside a solid bright blob
            // counts up to 27 and stays.
            if(nbVoisin <=2){m[i][j][k] = 0;}
          }
        }
      }
      // ---- end cleansing

      new Traitement();
      MesImages.image.get(0).fillZeroEverywhere();
      MesImages.image.get(0).setMatrice(m);

      // save
      String path = MesImages.image.get(0).dir;
      path+=MesImages.image.get(0).fil;

      // The extension is cut at the last dot of dir plus fil: dir "/data/" and fil "scan.tif" give
      // /data/scan_MLFCM.tif and /data/scan_MLFCM.txt. A path with no dot makes lastIndexOf return
      // -1, substring throws, and only the warning is logged.
      int positionPointString = path.lastIndexOf(".");
      String filenametif      = path.substring(0,positionPointString);
      MesImages.image.get(0).saveImageTIF(filenametif+"_MLFCM.tif",MesImages.image.get(0).sizeVoxel);

      // save report
      String pathFileResult = filenametif+"_MLFCM.txt";
      // false opens the report in overwrite mode, so a second save replaces the previous text
      // instead of appending.
      PrintWriter sortie = new PrintWriter(new FileWriter(pathFileResult,false));
      sortie.println(""+MLFCM.resultat);
      IJ.log("Well done !");
      sortie.close();
    }
    catch(Exception e){IJ.log("WARNING : Probleme validation");}
  }

  /**
   * Applies the same cleaning as valide, but the TIF path comes from a save dialog and no text
   * report is written. Cancelling returns before resultFCM is touched.
   */
  public static void valideSavePath()
  {
    // lecture fichier enregistrement
    try
    {
      IJ.log("Merci de sélectionner le fichier d'enregistrement des résultats");
      JFileChooser dialogue;
      // The dialog opens in the image's folder; if looking that up throws, for example with no
      // image, it falls back to the working directory.
      try{dialogue=new JFileChooser(new File(MesImages.image.get(0).dir));}catch(Exception e){dialogue=new JFileChooser(new File("."));}
      String fil="";
      int x = dialogue.showSaveDialog(null);
      if (x == JFileChooser.APPROVE_OPTION)
      {
        File fichier = dialogue.getSelectedFile();
        // The chosen path is used as a prefix: picking /out/res saves /out/res_MLFCM.tif, and
        // picking res.tif gives res.tif_MLFCM.tif.
        fil = fichier.getPath();
      }
      else
      {
        return;
      }
      IJ.log("path : "+fil);

      MesImages mi = new MesImages();
      mi.removeClosedImages();
      double[][][] m = MLFCM.resultFCM;
      double[][][] mseg = MLFCM.resultWAT;

      // ---- cleansing
      double maxi=0;
      for(int i =0;i<m.length;i++)
      {
        for(int ii =0;ii<m[0].length;ii++)
        {
          for(int iii =0;iii<m[0][0].length;iii++)
          {
            if(mseg[i][ii][iii]<0.1){m[i][ii][iii] = 0;}
            if(m[i][ii][iii]>maxi){maxi = m[i][ii][iii];}
          }
        }
      }

      double[][][] mo = new double[m.length][m[0].length][m[0][0].length];
      for(int i =0;i<m.length;i++)
      {
        for(int ii =0;ii<m[0].length;ii++)
        {
          for(int iii =0;iii<m[0][0].length;iii++)
          {
            if(m[i][ii][iii]<0.0001*maxi)
            {
              mo[i][ii][iii] = 0;
            }
            else
            {
              mo[i][ii][iii] = m[i][ii][iii];
            }
          }
        }
      }

      for(int i =0;i<m.length;i++)
      {
        for(int j =0;j<m[0].length;j++)
        {
          for(int k =0;k<m[0][0].length;k++)
          {
            int nbVoisin =0;
            for(int dx = -1;dx<=1;dx++)
            {
              for(int dy = -1;dy<=1;dy++)
              {
                for(int dz = -1;dz<=1;dz++)
                {
                  try
                  {
                    if(mo[i+dx][j+dy][k+dz] >=maxi*0.1)
                    {
                      nbVoisin++;
                    }
                  }catch(Exception e){}
                }
              }
            }
            if(nbVoisin <=2){m[i][j][k] = 0;}
          }
        }
      }
      // ---- end cleansing

      new Traitement();
      MesImages.image.get(0).fillZeroEverywhere();
      MesImages.image.get(0).setMatrice(m);

      // save
      MesImages.image.get(0).saveImageTIF(fil+"_MLFCM.tif",MesImages.image.get(0).sizeVoxel);

    }catch(Exception e){IJ.log("WARNING : Probleme validation");}
  }
}

//---------------------------------------------------------------------------- MLFCM
static class ActionListenerMLFCM implements ActionListener
{
  /**
   * Seed copies in crop-box coordinates, rebuilt by manageROI on every run. mapBuilding,
   * isNearTheCenter and isIncludingTheMarks read these lists instead of the static full-image
   * ones.
   */
  ArrayList<int[]> germeT = new ArrayList<int[]>(); //tumor
  ArrayList<int[]> germeF = new ArrayList<int[]>(); //background
  /**
   * Holds the result image between its creation and the channel merge; only actionPerformed
   * assigns it.
   */
  static MonImage monimage;

  /**
   * Runs the whole pipeline in order: crop and seed translation, seed map, intensity maximum
   * inside the map, Deconvolution, watershed, per-class measures, then the displays. Without tumor
   * seeds it stops right after manageROI, which has already logged the reason.
   */
  public void actionPerformed(ActionEvent event)
  {
    String label = event.getActionCommand();
    if (label.equals("MLFCM"))
    {
      manageROI();
      if(ActionListenerTumeur.al.isEmpty()){return;}

      MesImages mi = new MesImages();
      mi.removeClosedImages();

      // Seed coordinates are relative to the crop corner, and mapBuilding compares them with this
      // matrix's indexes, so the two are expected to share that origin.
      double[][][] mat = MesImages.image.get(0).getMatrice();
      int nb_classe =2;
      int nbdim = 3;
      double lambda = 0.1;

      // path and lambda etc.
      try{lambda = Double.valueOf(lambdaPane.getText());}catch(Exception e){IJ.log("Warning : Valeur de LAMBDA illisible / lambda=0.1");}
      int iterMax = 300;
      try{iterMax = Integer.valueOf(iterMaxPane.getText());}catch(Exception e){IJ.log("Warning : Valeur de ITERMAX illisible / iterMax=300");}


      //-------------------------------------------------- Algorithm Start

      // --------------------- map building ;-)
      double[][][] carte = mapBuilding(mat);

      // image normalision
      double maxi =0;
      // The normalising maximum comes only from voxels whose map value exceeds 0.5, that is,
      // voxels nearer a tumor seed than any background seed or frame point. If no voxel qualifies,
      // maxi stays 0 and the lambda division below gives infinity or NaN.
      for(int i = 0;i<mat.length;i++)
      {
        for(int ii = 0;ii<mat[0].length;ii++)
        {
          for(int iii = 0;iii<mat[0][0].length;iii++)
          {
            if(carte[i][ii][iii]>0.5)
            {
              if(mat[i][ii][iii]>maxi){maxi=mat[i][ii][iii];}
            }
          }
        }
      }

      Traitement t = new Traitement();
      double[] siz = new double[3];
      siz[0]=1.0;siz[1]=1.0;siz[2]=1.0;
      t.makeGaussianFilter(2,siz, 0.1);

      resultat ="";
      resultat+="Parametres:\n";
      resultat +="nbIterMax;"+iterMax+"\n";
      resultat +="lambda;"+lambda+"\n";
      resultat +="max;"+maxi+"\n";

      Deconvolution dec = new Deconvolution(mat,1.6, iterMax);

      // lambda is scaled by that maximum before use: 0.1 with maxi 2000 becomes 0.00005, and both
      // values go into the report.
      lambda= lambda/maxi;
      resultat+="lambda/max;"+lambda+"\n";
      resultFCM = dec.deconvolutionFCMwithMAP(carte,nb_classe, lambda);

      // resSegment aliases the Deconvolution's segmentation array. Its labels index volume and
      // total below, so each must be 0 or 1, and the overrides below also change what imSeg shows.
      int[][][] resSegment = dec.segmentation;

      MesImages.image.get(0).display(carte, "carte");

      resultat+="m;"+dec.m+"\n";
      resultat+="nbClasses;"+nb_classe+"\n";
      resultat+="Mesures:\n";
      resultat+="NumClasse;Moyenne(au/pix);Volume(nbpix);TOTAL(sumIpix)\n";

      IJ.log("lambda : "+lambda);

      // Merge Channels later finds this image by its title imDeconvFCM as the gray channel, so
      // this display has to come first.
      MesImages.image.get(0).display(resultFCM,"imDeconvFCM");
      IJ.log(""+resultat);

      // Watershed
      resultWAT = watershed(resultFCM);

      double[] volume = new double[nb_classe];
      double[] total  = new double[nb_classe];

      for(int c =0;c<nb_classe;c++)
      {
        volume[c]=0.0;
        total[c]=0.0;
      }

      for(int i =0;i<resultWAT.length;i++)
      {
        for(int ii =0;ii<resultWAT[0].length;ii++)
        {
          for(int iii =0;iii<resultWAT[0][0].length;iii++)
          {
            // Voxels the watershed left at 0 are forced into class 0, so class 1 counts only
            // voxels inside the kept tumor region. volume counts voxels, and total sums resultFCM
            // over them.
            if(resultWAT[i][ii][iii]==0.0)
            {
              resSegment[i][ii][iii]=0;
            }
            volume[resSegment[i][ii][iii]]+=1.0;
            total[resSegment[i][ii][iii]]+=resultFCM[i][ii][iii];
          }
        }
      }


      for(int c =0;c<nb_classe;c++)
      {
        // One report line per class: index; centre value from the Deconvolution; voxel count;
        // summed intensity.
        resultat+=c+";"+dec.centre[c]+";"+volume[c]+";"+total[c]+"\n";
      }
      IJ.log(""+resultat);

      // visualisation
      try
      {
        // The result image takes the full source size and bit depth, and copies the source ROI and
        // z range before setMatrice(resultWAT) fills it.
        ImagePlus imptmp = IJ.createImage("segmentation_result",MesImages.image.get(0).sizeImage[0],MesImages.image.get(0).sizeImage[1],MesImages.image.get(0).sizeImage[2],MesImages.image.get(0).imp.getBitDepth());
        monimage = new MonImage(imptmp, MesImages.image.get(0).sizeImage, MesImages.image.get(0).sizeVoxel);

        Roi roi = MesImages.image.get(0).getRoi();
        monimage.imp.setRoi(roi);
        monimage.debutZ = MesImages.image.get(0).debutZ;
        monimage.finZ = MesImages.image.get(0).finZ;

        monimage.setMatrice(resultWAT);



        monimage.imp.show();
        // Merge Channels looks images up by title, combining segmentation_result as green over
        // imDeconvFCM as gray, so monimage must be shown first.
        IJ.run("Merge Channels...", "red=*None* green=segmentation_result blue=*None* gray=imDeconvFCM create");

        double tXY = Math.max(monimage.imp.getWidth(),monimage.imp.getHeight());
        // The zoom percent is (int)(256/largest side)*100: a 128-pixel side gives 200 and a
        // 64-pixel side gives 400. The displayed size therefore approaches 256 pixels without
        // exceeding it.
        tXY=(int)(1.0/(tXY)*256.0*1.0)/1.0*100.0;
        IJ.run("Set... ", "zoom="+(int)tXY);
        // A display range of 0 to 5 covers the watershed codes 0 to 2.
        IJ.setMinAndMax(0.0, 5.0);
        monimage.imp.hide();
      }
      catch(Exception ee)
      {
        IJ.log("probleme dans la creation de l'image resultat");
      }

      MesImages.image.get(0).display(resSegment, "imSeg");
    }
  }

  /**
   * Sets the crop box from the tumor seeds and rewrites both seed lists relative to its corner.
   * The box is the seeds' bounding box grown by 50 voxels on each axis, z included, then clamped
   * to 0 and the image size. Tumor x from 100 to 120 in a 512-wide image gives x 50 to 170 and
   * width 120; a seed on slice 3 gives z from 0.
   */
  public void manageROI()
  {
    MesImages mi = new MesImages();
    // Minimums start at the image size and maximums at 0, so the first seed always replaces them.
    int xROIdebut = MesImages.image.get(0).sizeImage[0];
    int xROIfin = 0;
    int yROIdebut = MesImages.image.get(0).sizeImage[1];
    int yROIfin = 0;
    int zROIdebut = MesImages.image.get(0).sizeImage[2];
    int zROIfin = 0;

    int nbPT = ActionListenerTumeur.al.size();
    if(nbPT>0)
    {
      for(int i = 0; i<nbPT; i++)
      {
        if(ActionListenerTumeur.al.get(i)[0]<xROIdebut){xROIdebut = ActionListenerTumeur.al.get(i)[0];}
        if(ActionListenerTumeur.al.get(i)[1]<yROIdebut){yROIdebut = ActionListenerTumeur.al.get(i)[1];}
        if(ActionListenerTumeur.al.get(i)[2]<zROIdebut){zROIdebut = ActionListenerTumeur.al.get(i)[2];}

        if(ActionListenerTumeur.al.get(i)[0]>xROIfin){xROIfin = ActionListenerTumeur.al.get(i)[0];}
        if(ActionListenerTumeur.al.get(i)[1]>yROIfin){yROIfin = ActionListenerTumeur.al.get(i)[1];}
        if(ActionListenerTumeur.al.get(i)[2]>zROIfin){zROIfin = ActionListenerTumeur.al.get(i)[2];}
      }
      int biais = 50;
      xROIdebut-=biais;
      yROIdebut-=biais;
      zROIdebut-=biais;
      xROIfin+=biais;
      yROIfin+=biais;
      zROIfin+=biais;

      if(xROIdebut<0){xROIdebut = 0;}
      if(yROIdebut<0){yROIdebut = 0;}
      if(zROIdebut<0){zROIdebut = 0;}
      if(xROIfin>MesImages.image.get(0).sizeImage[0]){xROIfin = MesImages.image.get(0).sizeImage[0];}
      if(yROIfin>MesImages.image.get(0).sizeImage[1]){yROIfin = MesImages.image.get(0).sizeImage[1];}
      if(zROIfin>MesImages.image.get(0).sizeImage[2]){zROIfin = MesImages.image.get(0).sizeImage[2];}

      int width = xROIfin - xROIdebut;
      int height = yROIfin - yROIdebut;

      // The z range is stored on the image separately because the rectangle Roi below is only 2D.
      MesImages.image.get(0).debutZ=zROIdebut;
      MesImages.image.get(0).finZ=zROIfin;


      Roi roi = new Roi(xROIdebut,yROIdebut, xROIfin-xROIdebut,yROIfin-yROIdebut);
      MesImages.image.get(0).setRoi(roi);

      // The lists are cleared before refilling so a run never mixes seeds from an earlier crop.
      // Tumor seeds always land inside the box, while background seeds may get negative or
      // out-of-box coordinates, which later code only uses in distance sums.
      germeT.clear();
      germeF.clear();

      for(int i = 0;i<ActionListenerTumeur.al.size();i++)
      {
        int[] g = new int[3];
        g[0] = ActionListenerTumeur.al.get(i)[0]-xROIdebut;
        g[1] = ActionListenerTumeur.al.get(i)[1]-yROIdebut;
        g[2] = ActionListenerTumeur.al.get(i)[2]-zROIdebut;
        germeT.add(g);
      }
      for(int i = 0;i<ActionListenerBackground.al.size();i++)
      {
        int[] g = new int[3];
        g[0] = ActionListenerBackground.al.get(i)[0]-xROIdebut;
        g[1] = ActionListenerBackground.al.get(i)[1]-yROIdebut;
        g[2] = ActionListenerBackground.al.get(i)[2]-zROIdebut;
        germeF.add(g);
      }
    }
    else
    {
      // With no tumor seed the crop and seed lists stay as they were; actionPerformed then returns
      // on the empty list.
      IJ.log("ATTENTION : il faut au moins un germe dans la lésion");
    }
  }

  /**
   * Builds a map in [0,1] from how much nearer each voxel is to a tumor seed than to background.
   * The background distance dF is the minimum over background seeds and over a frame of points one
   * step outside the volume, so the border also acts as background. Each value is 1/(1+(dT/dF)^2):
   * 1 on a tumor seed, 0.5 when equidistant, and 0.9 for dT 1, dF 3.
   */
  public double[][][] mapBuilding(double[][][] mat)
  {
    double[][][] carte = new double[mat.length][mat[0].length][mat[0][0].length];
    for(int i = 0;i<mat.length;i++)
    {
      for(int ii = 0;ii<mat[0].length;ii++)
      {
        for(int iii = 0;iii<mat[0][0].length;iii++)
        {
          // 100000 stands for no seed yet, so with no background seeds only the frame limits dF.
          double distSeedF = 100000;
          for(int gy = 0;gy<germeF.size();gy++)
          {
            distSeedF = Math.min(Math.sqrt((i-(double)germeF.get(gy)[0])*(i-(double)germeF.get(gy)[0])+
                                           (ii-(double)germeF.get(gy)[1])*(ii-(double)germeF.get(gy)[1])+
                                           (iii-(double)germeF.get(gy)[2])*(iii-(double)germeF.get(gy)[2])
                                           ),distSeedF);
          }
          int decalXY=1;
          int decalZ=1;
          // Volumes deeper than 3 slices get all six frame faces. Thinner ones get only the four
          // x/y faces, so their first and last slices are not treated as background.
          if(mat[0][0].length>3)
          {
            // Stepping t by length+2 from -1 visits only -1 and length+1, the two planes outside
            // the x range; the inner loops sweep the full y and z ranges, including their outer
            // rows.
            for(int t = -decalXY;t<=mat.length+decalXY;t=t+ mat.length + 2*decalXY)
            {
              for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt++)
              {
                for(int ttt=-decalZ;ttt<=mat[0][0].length+decalZ;ttt++)
                {
                  distSeedF = Math.min(Math.sqrt((i-(double)t)*(i-(double)t)+
                                                 (ii-(double)tt)*(ii-(double)tt)+
                                                 (iii-(double)ttt)*(iii-(double)ttt)
                                                ),distSeedF);
                }
              }
            }
            for(int t = -decalXY;t<=mat.length+decalXY;t++)
            {
              for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt=tt+ mat[0].length + 2*decalXY)
              {
                for(int ttt=-decalZ;ttt<=mat[0][0].length+decalZ;ttt++)
                {
                  distSeedF = Math.min(Math.sqrt((i-(double)t)*(i-(double)t)+
                                                 (ii-(double)tt)*(ii-(double)tt)+
                                                 (iii-(double)ttt)*(iii-(double)ttt)
                                                ),distSeedF);
                }
              }
            }
            for(int t = -decalXY;t<=mat.length+decalXY;t++)
            {
              for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt++)
              {
                for(int ttt=-decalZ;ttt<=mat[0][0].length+decalZ;ttt=ttt+ mat[0][0].length + 2*decalZ)
                {
                  distSeedF = Math.min(Math.sqrt((i-(double)t)*(i-(double)t)+
                                                 (ii-(double)tt)*(ii-(double)tt)+
                                                 (iii-(double)ttt)*(iii-(double)ttt)
                                                ),distSeedF);
                }
              }
            }
          }
          else
          {
            for(int t = -decalXY;t<=mat.length+decalXY;t=t+ mat.length + 2*decalXY)
            {
              for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt++)
              {
                distSeedF = Math.min(Math.sqrt((i-(double)t)*(i-(double)t)+
                                               (ii-(double)tt)*(ii-(double)tt)
                                              ),distSeedF);
              }
            }
            for(int t = -decalXY;t<=mat.length+decalXY;t++)
            {
              for(int tt=-decalXY;tt<=mat[0].length+decalXY;tt=tt+ mat[0].length + 2*decalXY)
              {
                {
                  distSeedF = Math.min(Math.sqrt((i-(double)t)*(i-(double)t)+
                                                 (ii-(double)tt)*(ii-(double)tt)
                                                ),distSeedF);
                }
              }
            }
          }

          double distSeedT = 100000;
          for(int gy = 0;gy<germeT.size();gy++)
          {
            distSeedT = Math.min(Math.sqrt((i-(double)germeT.get(gy)[0])*(i-(double)germeT.get(gy)[0])+
                                           (ii-(double)germeT.get(gy)[1])*(ii-(double)germeT.get(gy)[1])+
                                           (iii-(double)germeT.get(gy)[2])*(iii-(double)germeT.get(gy)[2])
              ),distSeedT);
          }

          // A voxel on a background seed has dF 0, so the ratio is infinite and the value becomes
          // 0; if it also sits on a tumor seed the result is NaN.
          carte[i][ii][iii] = 1.0/(1.0+Math.pow((distSeedT/distSeedF),2));
        }
      }
    }
    return carte;
  }

  /**
   * Labels the input by flooding from its brightest values down. It returns 2 for voxels of tumor
   * basins, 1 for ridge voxels touching them, and 0 elsewhere. The input is copied first, so the
   * caller's array is not changed.
   */
  public double[][][] watershed(double[][][] mat)
  {
    double[][][] m = new double[mat.length][mat[0].length][mat[0][0].length];
    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          m[i][j][k]=mat[i][j][k];
        }
      }
    }
    // mask codes: -1 means not yet reached, 0 a ridge between basins, a positive number a basin
    // label, and -2 a ridge voxel absorbed into the tumor.
    int[][][] mask = new int[m.length][m[0].length][m[0][0].length];
    double[][][] map = new double[m.length][m[0].length][m[0][0].length];
    double lemax = -100000.0;
    double lemin =0.0;
    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          mask[i][j][k]=-1;
          // Only non-negative values count toward the maximum and toward flooding; negative voxels
          // keep mask -1.
          if(m[i][j][k]>=0.0){if(m[i][j][k]>lemax){lemax = m[i][j][k];}}
        }
      }
    }
    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          if(map[i][j][k]<0.2*lemax)
          {
          }
        }
      }
    }

    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          if(m[i][j][k]>=0.0)
          {
            // Inverting against the maximum makes the brightest voxel the lowest point (0), so
            // flooding starts at peaks; map ≤ step then means value ≥ lemax - step.
            map[i][j][k]=(lemax-m[i][j][k]);
          }
          else
          {
            map[i][j][k]=-1.0;
          }
        }
      }
    }


    // The threshold rises by lemax/10000 per level, giving about 10000 levels. Voxels with value 0
    // have map lemax and are never reached, because step stays below lemax.
    double pas = 0.0001;

    int nb_masse = 0;
    for(double step = lemin;step<lemax;step+=(lemax-lemin)*pas)
    {
      ArrayList<int[]> al_new = new ArrayList<int[]>();
      for(int i =0;i<m.length;i++)
      {
        for(int j =0;j<m[0].length;j++)
        {
          for(int k =0;k<m[0][0].length;k++)
          {
            if(m[i][j][k]>=0.0)
            {
              // Collects the voxels newly under water at this level that no basin or ridge has
              // claimed yet.
              if(map[i][j][k]<=step && mask[i][j][k] == -1)
              {
                int[] d = new int[3];
                d[0] = i;
                d[1] = j;
                d[2] = k;
                al_new.add(d);
              }
            }
          }
        }
      }

      int previous_size = al_new.size();
      int new_size = al_new.size();
      // Repeats until a sweep assigns nothing. Each candidate inspects its 3x3 in-plane neighbours
      // plus the voxels above and below it. It joins the one basin it touches, or becomes ridge 0
      // when it touches two or more, and leaves the list in either case. A candidate that touches
      // nothing waits, so basins grow one voxel ring per sweep.
      do
      {
        previous_size=new_size;

        for(int i =0;i<al_new.size();i++)
        {
          // voisin is indexed by label. Index 0 is unused because only labels above 0 are counted,
          // and out-of-volume neighbours throw and are skipped.
          int[] voisin = new int[nb_masse+1];
          for(int t = 1;t<nb_masse+1;t++)
          {
            voisin[t]=0;
          }
          for(int dx = -1;dx<=1;dx++)
          {
            for(int dy = -1;dy<=1;dy++)
            {
              int dz=0;
              // des fois Exception ;-)
              try
              {
                if(mask[al_new.get(i)[0]+dx][al_new.get(i)[1]+dy][al_new.get(i)[2]+dz]>0)
                {
                  voisin[mask[al_new.get(i)[0]+dx][al_new.get(i)[1]+dy][al_new.get(i)[2]+dz]]++;
                }
              }
              catch(Exception e) {}
            }
          }
          for(int dz = -1;dz<=1;dz++)
          {
            int dy = 0;
            int dx = 0;
            //des fois Exception ;-)
            try
            {
              if(mask[al_new.get(i)[0]+dx][al_new.get(i)[1]+dy][al_new.get(i)[2]+dz]>0 )
              {
                voisin[mask[al_new.get(i)[0]+dx][al_new.get(i)[1]+dy][al_new.get(i)[2]+dz]]++;
              }
            }
            catch(Exception e){}
          }

          int posit_voisin =0;
          int count_voisin_different=0;
          for(int t = 1;t<nb_masse+1;t++)
          {
            if(voisin[t]>0)
            {
              count_voisin_different++;
              posit_voisin=t;
            }
          }
          if(count_voisin_different==1)
          {
            mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]]=posit_voisin;
          }
          else if(count_voisin_different>1)
          {
            mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]]=0;
          }

          if(count_voisin_different!=0)
          {
            // Removing an entry shifts later entries left, so i steps back to look at the next
            // one.
            al_new.remove(i);
            i--;
          }
        }
        new_size = al_new.size();

      }while(new_size!=previous_size);

      // Candidates still unassigned touch no existing basin. Each takes the label of an earlier
      // leftover in its 26-neighbourhood, which is already labelled because earlier entries are
      // handled first; otherwise it starts a new basin numbered nb_masse.
      for(int i =0;i<al_new.size();i++)
      {
        boolean aUnVoisinDansLaListeResiduelle = false;
        int[] positVoisin = new int[3];
        for(int j = 0;j<i;j++)
        {
          if(Math.abs(al_new.get(i)[0]-al_new.get(j)[0])<=1)
          {
            if(Math.abs(al_new.get(i)[1]-al_new.get(j)[1])<=1)
            {
              if(Math.abs(al_new.get(i)[2]-al_new.get(j)[2])<=1)
              {
                aUnVoisinDansLaListeResiduelle = true;
                positVoisin[0]=al_new.get(j)[0];
                positVoisin[1]=al_new.get(j)[1];
                positVoisin[2]=al_new.get(j)[2];
              }
            }
          }
        }
        if(aUnVoisinDansLaListeResiduelle)
        {
          // When several earlier leftovers are adjacent, the last one in list order supplies the
          // label.
          mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]] = mask[positVoisin[0]][positVoisin[1]][positVoisin[2]];
        }
        else
        {
          nb_masse++;
          mask[al_new.get(i)[0]][al_new.get(i)[1]][al_new.get(i)[2]] = nb_masse;
        }
        //voir si un pixel difference est à coté
        //si Oui -- > le mettre dans la liste de cette partie
        //si NON --> le transformer en nouveau noyau
      }

      al_new.clear();
    }

    // Tumor basins are those containing a tumor seed, plus any basin whose weighted centre
    // isNearTheCenter judges closer to the tumor seeds than to the border and the background
    // seeds. isIncludingTheMarks also turns ridge voxels next to seed basins into -2 in mask.
    boolean[][][] isTumor = isIncludingTheMarks(m,mask, nb_masse+1);
    for(int t = 1;t<nb_masse+1;t++)
    {
      if(isNearTheCenter(m,mask, t))
      {
        for(int i =0;i<m.length;i++)
        {
          for(int j =0;j<m[0].length;j++)
          {
            for(int k =0;k<m[0][0].length;k++)
            {
              if(mask[i][j][k]==t)
              {
                isTumor[i][j][k]=true;
              }
            }
          }
        }
      }
    }

    //le padding
    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          // Ridge voxels that touch any tumor voxel in their 3x3x3 block become -2 and are then
          // added to the tumor; this also covers ridges next to basins added by isNearTheCenter.
          if(mask[i][j][k]==0)
          {
            for(int dx = -1;dx<=1;dx++)
            {
              for(int dy = -1;dy<=1;dy++)
              {
                for(int dz = -1;dz<=1;dz++)
                {
                  try
                  {
                    if(isTumor[i+dx][j+dy][k+dz] )
                    {
                      mask[i][j][k] = -2;
                    }
                  }
                  catch(Exception e){}
                }
              }
            }
          }
        }
      }
    }
    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          if(mask[i][j][k]==-2)
          {
            isTumor[i][j][k]=true;
          }
        }
      }
    }

    // Remaps to the final codes: tumor ridge voxels (-2) become 1, other tumor voxels 2, and
    // everything else 0.
    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          if(isTumor[i][j][k])
          {
            if(mask[i][j][k]==-2)
            {
              mask[i][j][k] = 1;
            }
            else
            {
              mask[i][j][k] = 2;
            }
          }
          else
          {
            mask[i][j][k] = 0;
          }
        }
      }
    }

    // supprimer ceux qui ne sont pas dans le mask d'origine (noir = -1)
    for(int i =0;i<m.length;i++)
    {
      for(int j =0;j<m[0].length;j++)
      {
        for(int k =0;k<m[0][0].length;k++)
        {
          m[i][j][k] =mask[i][j][k];
          if(mask[i][j][k]==-1)
          {
            m[i][j][k]=0.0;
          }

          else if(mask[i][j][k]==1)
          {
            // A tumor ridge voxel (1) survives only if a neighbour in its 3x3x3 block is tumor
            // interior (2); otherwise it drops to 0.
            boolean voisinegal2 = false;
            for(int dx = -1;dx<=1;dx++)
            {
              for(int dy = -1;dy<=1;dy++)
              {
                for(int dz = -1;dz<=1;dz++)
                {
                  try
                  {
                    if(mask[i+dx][j+dy][k+dz]==2)
                    {
                      voisinegal2 = true;
                    }
                  }
                  catch(Exception e){}
                }
              }
            }
            if(!voisinegal2)
            {
              m[i][j][k]=0.0;
            }
          }
        }
      }
    }
    return m;
  }

  /**
   * Decides whether a basin's intensity-weighted centre lies closer to a tumor seed than to every
   * face of the volume and every background seed. Both seed distances are shortened by 3 with a
   * floor of 0, so a centre within 3 voxels of both kinds gives 0 < 0 and returns false. For
   * example, a tumor seed 10 away counts 7, while a border 20 away and a background seed 12 away
   * (counting 9) give 7 < 9, which is true.
   */
  boolean isNearTheCenter(double[][][] m,int[][][] mask, int numMasse)
  {
    double[] positionBarycentre = new double[3];
    positionBarycentre[0]=0.0;
    positionBarycentre[1]=0.0;
    positionBarycentre[2]=0.0;
    double count =0;
    for(int i =0;i<mask.length;i++)
    {
      for(int j =0;j<mask[0].length;j++)
      {
        for(int k =0;k<mask[0][0].length;k++)
        {
          if(mask[i][j][k]==numMasse)
          {
            // The weights are the voxel values, so bright voxels pull the centre toward them.
            positionBarycentre[0]+=i*m[i][j][k];
            positionBarycentre[1]+=j*m[i][j][k];
            positionBarycentre[2]+=k*m[i][j][k];
            count+=m[i][j][k];
          }
        }
      }
    }
    for(int t=0;t<3;t++)
    {
      positionBarycentre[t]/=count;
    }

    double minDistanceBord = 1000000.0;

    boolean[][][] bord = new boolean[m.length][m[0].length][m[0][0].length];
    for(int j =0;j<mask[0].length;j++)
    {
      for(int k =0;k<mask[0][0].length;k++)
      {
        bord[0][j][k]=true;
        bord[mask.length-1][j][k]=true;
        // The border distance is the minimum over every voxel of the six faces of the grid, found
        // by sweeping each face.
        if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-0,2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-k,2)))
        {
          minDistanceBord = Math.sqrt(Math.pow(positionBarycentre[0]-0,2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-k,2));
        }

        if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-(mask.length-1),2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-k,2)))
        {
          minDistanceBord = Math.sqrt(Math.pow(positionBarycentre[0]-(mask.length-1),2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-k,2));
        }
      }
    }

    for(int i =0;i<mask.length;i++)
    {
      for(int k =0;k<mask[0][0].length;k++)
      {
        bord[i][0][k]=true;
        bord[i][mask[0].length-1][k]=true;
        if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-0,2)+Math.pow(positionBarycentre[2]-k,2)))
        {
          minDistanceBord = Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-0,2)+Math.pow(positionBarycentre[2]-k,2));
        }
        if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-(mask[0].length-1),2)+Math.pow(positionBarycentre[2]-k,2)))
        {
          minDistanceBord = Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-(mask[0].length-1),2)+Math.pow(positionBarycentre[2]-k,2));
        }
      }
    }

    for(int i =0;i<mask.length;i++)
    {
      for(int j =0;j<mask[0].length;j++)
      {
        bord[i][j][0]=true;
        bord[i][j][mask[0][0].length-1]=true;
        if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-0,2)))
        {
          minDistanceBord = Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-0,2));
        }
        if(minDistanceBord>Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-(mask[0][0].length-1),2)))
        {
          minDistanceBord = Math.sqrt(Math.pow(positionBarycentre[0]-i,2)+Math.pow(positionBarycentre[1]-j,2)+Math.pow(positionBarycentre[2]-(mask[0][0].length-1),2));
        }
      }
    }

    for(int i =0;i<germeF.size();i++)
    {
      double distanceBord = Math.sqrt(Math.pow(positionBarycentre[0]-germeF.get(i)[0],2)+Math.pow(positionBarycentre[1]-germeF.get(i)[1],2)+Math.pow(positionBarycentre[2]-germeF.get(i)[2],2));
      if(distanceBord >3.0)
      {
        distanceBord -= 3.0;
      }
      else
      {
        distanceBord = 0.0;
      }
      if(distanceBord<minDistanceBord)
      {
        minDistanceBord = distanceBord;
      }
    }
    double minDistancegerme = 1000000.0;

    for(int i =0;i<germeT.size();i++)
    {
      double distanceGerme = Math.sqrt(Math.pow(positionBarycentre[0]-germeT.get(i)[0],2)+Math.pow(positionBarycentre[1]-germeT.get(i)[1],2)+Math.pow(positionBarycentre[2]-germeT.get(i)[2],2));
      if(distanceGerme<minDistancegerme)
      {
        minDistancegerme = distanceGerme;
      }
    }
    if(minDistancegerme>3.0)
    {
      minDistancegerme -=3.0;
    }
    else
    {
      minDistancegerme =0.0;
    }
    if(minDistancegerme<minDistanceBord)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Returns a per-voxel flag that is true for each voxel of a basin holding at least one tumor
   * seed, extended one voxel into adjacent ridges. It writes -2 into mask for those ridge voxels,
   * so the caller's mask changes. nb_mass must exceed the largest label.
   */
  boolean[][][] isIncludingTheMarks(double[][][] m,int[][][] mask, int nb_mass)
  {
    boolean[] isTheNearest = new boolean[nb_mass];
    for(int i =0;i<nb_mass;i++)
    {
      isTheNearest[i] = false;
    }
    for(int i =0;i<germeT.size();i++)
    {
      // Tumor seeds index mask directly; manageROI's box contains each of them. A seed on an
      // unreached voxel (-1) marks nothing, and one on a ridge marks index 0, which no later check
      // reads.
      if(mask[germeT.get(i)[0]][germeT.get(i)[1]][germeT.get(i)[2]]>=0)
      {
        isTheNearest[mask[germeT.get(i)[0]][germeT.get(i)[1]][germeT.get(i)[2]]]=true;
      }
    }

    boolean[][][] isTumor = new boolean[m.length][m[0].length][m[0][0].length];
    for(int i =0;i<mask.length;i++)
    {
      for(int j =0;j<mask[0].length;j++)
      {
        for(int k =0;k<mask[0][0].length;k++)
        {
          if(mask[i][j][k]>0)
          {
            if(mask[i][j][k]>=0 &&isTheNearest[mask[i][j][k]])
            {
              isTumor[i][j][k]=true;
            }
            else
            {
              isTumor[i][j][k]=false;
            }
          }
        }
      }
    }

    //le padding
    for(int i =0;i<mask.length;i++)
    {
      for(int j =0;j<mask[0].length;j++)
      {
        for(int k =0;k<mask[0][0].length;k++)
        {
          // Only ridge voxels are padded. isTumor is read while mask is written, so the result
          // does not depend on scan order.
          if(mask[i][j][k]==0)
          {
            for(int dx = -1;dx<=1;dx++)
            {
              for(int dy = -1;dy<=1;dy++)
              {
                for(int dz = -1;dz<=1;dz++)
                {
                  try
                  {
                    if(isTumor[i+dx][j+dy][k+dz] )
                    {
                      mask[i][j][k] = -2;
                    }
                  }
                  catch(Exception e){}
                }
              }
            }
          }
        }
      }
    }

    for(int i =0;i<mask.length;i++)
    {
      for(int j =0;j<mask[0].length;j++)
      {
        for(int k =0;k<mask[0][0].length;k++)
        {
          if(mask[i][j][k]==-2)
          {
            isTumor[i][j][k]=true;
          }
        }
      }
    }
    return isTumor;
  }

  /**
   * Sets each positive voxel to the smallest positive value in its 3x3x3 block; all other voxels
   * become 0. The first pass counts positive neighbours so v has exact size, and the second fills
   * it. The voxel itself is positive, so v is never empty. Sorting and taking v[0] gives the
   * minimum: neighbours 4, 2 and 7 give 2.
   */
  public double[][][] medianMin(double[][][] m)
  {
    double[][][] matres = new double[m.length][m[0].length][m[0][0].length];
    int taille = 1;

    for(int i = 0;i<m.length;i++)
    {
      for(int j = 0;j<m[0].length;j++)
      {
        for(int k = 0;k<m[0][0].length;k++)
        {
          matres[i][j][k]=0.0;
        }
      }
    }
    for(int i = 0;i<m.length;i++)
    {
      for(int j = 0;j<m[0].length;j++)
      {
        for(int k = 0;k<m[0][0].length;k++)
        {
          if(m[i][j][k]>0.0)
          {
            int count = 0;
            for(int x = -taille;x<=taille;x++)
            {
              for(int y = -taille;y<=taille;y++)
              {
                for(int z = -taille;z<=taille;z++)
                {
                  try
                  {
                    if(m[i+x][j+y][k+z]>0.0)
                    {
                      count++;
                    }
                  }
                  catch (Exception e){}
                }
              }
            }
            double[] v = new double[count];
            int cpt =0;
            for(int x = -taille;x<=taille;x++)
            {
              for(int y = -taille;y<=taille;y++)
              {
                for(int z = -taille;z<=taille;z++)
                {
                  try
                  {
                    if(m[i+x][j+y][k+z]>0.0)
                    {
                      v[cpt]=m[i+x][j+y][k+z];
                      cpt++;
                    }
                  }
                  catch (Exception e){}
                }
              }
            }
            Arrays.sort(v);
            matres[i][j][k]=v[0];
          }
        }
      }
    }
    return matres;
  }
}
}
