/*
 * Builds a Swing window for two image series, a tumour series and a control series, where each row
 * pairs an image with its acquisition time, and turns them into time–activity curves and binding
 * estimates. The DualTracer thread polls every 500 ms and drops rows whose image window was
 * closed. The inner ActionButtonTumeur listener handles every button by its text. Both take the
 * listener's monitor, so a scan never runs inside a button action. Curves come from compute_curve
 * or LOAD_curve and must exist before the mean-curve Logan and Lammertsma buttons are used.
 */
package classes;

import ij.IJ;
import ij.io.OpenDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Runs as its own polling thread, started at the end of the constructor. The fields below are the
 * widgets of a null-layout panel; the constructor places them, and repaint places them again
 * whenever rows are added or removed.
 */
public class DualTracer extends Thread{
     /**
      * Each quant label has blank gaps, and the a and b text fields are placed over them, so a row
      * reads as a calibration line. compute_curve and the voxel buttons read those fields and pass
      * them to quantificationMeasureIntegration as slope and intercept.
      */
     JLabel quant1=new JLabel("Quantif : Cr=        Cm+");
     JLabel quant2=new JLabel("Quantif : Cr=        Cm+");
     /**
      * The default texts "a" and "b" do not parse as numbers. Until the user types values, every
      * reader falls back to a=1 and b=0, which makes the calibration a no-op.
      */
     JTextField atumeur=new JTextField("a");
     JTextField btumeur=new JTextField("b");
     JTextField acontrol=new JTextField("a");
     JTextField bcontrol=new JTextField("b");
     JLabel f2=new JLabel("Filtre 2");
     JLabel f1=new JLabel("Filtre 1");
     /**
      * A button's text doubles as its action command. The handler compares against these exact
      * strings, so changing a button's text changes which branch runs.
      */
     JButton changef=new JButton("<---->");
     /**
      * When false, tumour images are corrected for contamination using the control image of the
      * same index as reference. When true, control images are corrected using the tumour images.
      * The <----> button toggles it, which also swaps where f1 and f2 are drawn.
      */
     boolean filterhaschanged=false;
	 JPanel pane;
	 JLabel tumeur=new JLabel("Tumeur");
	 JLabel factcorrection=new JLabel("Compensation :  X680 = ");
	 /**
	  * R1 and R2 are the slope and offset of the contamination model, applied as value −
	  * (reference·R1 + R2) by correctionContamination. If the text does not parse, compute_curve
	  * logs a warning and skips correction for that image.
	  */
	 JTextField R1=new JTextField("R1");
	 JLabel factcorrection2=new JLabel("X740 +");
	 JTextField R2=new JTextField("R2");
	 JLabel control=new JLabel("Controle");
     JLabel trait2=new JLabel("_______________Concentration moyenne_______________");
     JLabel trait1=new JLabel("______________________voxel à voxel______________________");
     /**
      * The spaced labels " Logan " and " Lammertsma " are different action commands from "Logan"
      * and "Lammertsma". The spaced ones build voxel-by-voxel maps; the plain ones fit the mean
      * curves held in the listener.
      */
     JButton logan1=new JButton(" Logan ");
     JButton logan2=new JButton("Logan");
     JButton lammertsma1=new JButton(" Lammertsma ");
     JButton lammertsma2=new JButton("Lammertsma");
     /**
      * Entry i of timetumeur, minuttumeur and closetumeur belongs to tumour image i. Every add or
      * remove path edits all three lists together to keep that alignment, and the removal scans
      * index the image list with the same i. The fitters read the time text as minutes.
      */
     ArrayList<JTextField> timetumeur;
     ArrayList<JLabel> minuttumeur;
     ArrayList<JButton> closetumeur;
     /**
      * A button action raises isbeingEvent and the polling scan raises isbeingThread. Each side
      * skips its work when the other's flag is set, and both flags are cleared at the end of
      * either.
      */
     boolean isbeingEvent=false;
     boolean isbeingThread=false;
     
     /**
      * Created in the constructor; each DualTracer has its own lists.
      */
     ArrayList<JTextField> timecontrol;
     ArrayList<JLabel> minutcontrol;
     ArrayList<JButton> closecontrol;
     
     JButton addtumeur=new JButton("ADD_tumeur");
     JButton listetumeur=new JButton("liste_tumeur");
     JButton listecontrol=new JButton("liste_controle");
     JButton loadMask=new JButton("load_Mask");
	 JButton loadtumeur=new JButton("LOAD_curve");
     JButton comptumeur=new JButton("compute_curve");
     JButton addcontrol=new JButton("ADD_controle");
     /**
      * The window width is fixed. repaint recomputes the height as the last row position plus 70
      * px, so the frame grows as rows are added.
      */
     int sizeW=400;
     int sizeH=550;
     JFrame frame;  
    /**
     * A single listener is shared by every button, including close buttons created later. Its
     * monitor is also the one run synchronizes on.
     */
    ActionButtonTumeur actionButtonTumeur=new ActionButtonTumeur();
   
    MonImage mi=new MonImage();

    /**
     * Builds the window, places every widget at absolute coordinates, shows the frame and only
     * then starts the polling thread. start() follows setVisible(true) because run ends the thread
     * as soon as it finds the frame hidden.
     */
    public DualTracer(){
        // La fenêtre principale
        frame = new JFrame("Dual tracer analysis");
		frame.setSize(sizeW,sizeH);
		
		// Le panneau de JLabel
		pane=new JPanel();
                // With a null layout nothing is placed automatically. Every component needs
                // setBounds before it shows, and repaint redoes those bounds when rows change.
                pane.setLayout(null);
                JScrollPane jsp= new JScrollPane( pane );
            	frame.add( jsp );
		
			 timetumeur=new ArrayList();
			 timecontrol=new ArrayList();
			
			 closetumeur=new ArrayList();
			 closecontrol=new ArrayList();
			 
			 minuttumeur=new ArrayList();
			 minutcontrol=new ArrayList();
		
			// posit is the running y coordinate of the current row. decal is the 200 px x offset
			// of the right-hand control column.
			int posit=40;
			int decal=200;
                        tumeur.setBounds(70,10,60,20);
                        pane.add(tumeur);
                        control.setBounds(decal+65,10,70,20);
                        pane.add(control);
                        
                        f2.setBounds(70,posit,60,20);
                        pane.add(f2);
                        f1.setBounds(decal+65,posit,70,20);
                        pane.add(f1);
                        changef.setBounds(150,posit,100,20);
                        changef.addActionListener(actionButtonTumeur);
                        pane.add(changef);
                        
                        posit+=30;
                        addtumeur.setBounds(20,posit,130,20);
                        addtumeur.addActionListener(actionButtonTumeur);
                        pane.add(addtumeur);
                        // posit is set back to 70 so that ADD_controle sits on the same row as
                        // ADD_tumeur. That is also the y at which repaint starts both row columns.
                        posit=70;
        		addcontrol.setBounds(decal+50,posit,130,20);
        		addcontrol.addActionListener(actionButtonTumeur);
        		pane.add(addcontrol);
        		
        		posit+=30;
                	listetumeur.setBounds(20,posit,130,20);
                	listetumeur.addActionListener(actionButtonTumeur);
                	pane.add(listetumeur);
                	listecontrol.setBounds(decal+50,posit,130,20);
                	listecontrol.addActionListener(actionButtonTumeur);
                	pane.add(listecontrol);
                        
                        posit+=30;
                        factcorrection.setBounds(20,posit,200,20);
                        pane.add(factcorrection);
                        R1.setBounds(200,posit,40,20);
                        pane.add(R1);
                        factcorrection2.setBounds(250,posit,60,20);
                        pane.add(factcorrection2);
                        R2.setBounds(310,posit,40,20);
                        pane.add(R2);
                        
                        posit+=30;
                        quant1.setBounds(10,posit,160,20);
                        pane.add(quant1);
                        atumeur.setBounds(100,posit,30,20);
                        pane.add(atumeur);
                        btumeur.setBounds(160,posit,30,20);
                        pane.add(btumeur);

                        
                        // The control calibration row repeats the tumour row shifted right by
                        // decal, so both a/b pairs line up under their own column.
                        quant2.setBounds(decal+10,posit,160,20);
                        pane.add(quant2);
                        acontrol.setBounds(decal+100,posit,30,20);
                        pane.add(acontrol);
                        bcontrol.setBounds(decal+160,posit,30,20);
                        pane.add(bcontrol);
                      
                        

                        posit+=30;
                        trait1.setBounds(20,posit,380,20);
                        pane.add(trait1);
                        
                        posit+=30;
                        logan1.setBounds(120,posit,160,20);
                        logan1.addActionListener(actionButtonTumeur);
                        pane.add(logan1);
                        
                        posit+=30;
                        lammertsma1.setBounds(120,posit,160,20);
                        lammertsma1.addActionListener(actionButtonTumeur);
                        pane.add(lammertsma1);
                        
                        posit+=40;
                        trait2.setBounds(20,posit,380,20);
                        pane.add(trait2);
                     
                       
                        posit+=30;
                        loadMask.setBounds(20,posit,160,20);
                        loadMask.addActionListener(actionButtonTumeur);
                        pane.add(loadMask);
                        posit+=30;
                        comptumeur.setBounds(20,posit,160,20);
                        comptumeur.addActionListener(actionButtonTumeur);
                        pane.add(comptumeur);
                        posit+=30;
                        loadtumeur.setBounds(20,posit,160,20);
                        loadtumeur.addActionListener(actionButtonTumeur);
                        pane.add(loadtumeur);
                        posit+=30;
                        lammertsma2.setBounds(120,posit,160,20);
                        lammertsma2.addActionListener(actionButtonTumeur);
                        pane.add(lammertsma2);
                        posit+=30;
                      
                        logan2.setBounds(120,posit,160,20);
                        logan2.addActionListener(actionButtonTumeur);
                        pane.add(logan2);
        
        frame.getContentPane().add(pane, BorderLayout.CENTER);
        frame.setVisible(true);
        start();
    }//end constructeur
    
    /**
     * Re-lays out the whole panel after rows change: each widget is hidden, removed, given new
     * bounds and added again. Tumour rows stack from y=70 in the left column and control rows from
     * y=70 in the right, 25 px apart. The fixed controls start below whichever column is taller.
     * Despite its name, this method does not call Swing's own repaint.
     */
    private void repaint(){
      int maxposit=0;
      int posit=40;
      
        addtumeur.setVisible(false);
        pane.remove(addtumeur);
        addtumeur.setBounds(20,posit,130,20);
        pane.add(addtumeur); 
        addtumeur.setVisible(true);
        
      // The two filter labels trade columns when filterhaschanged flips. As a result f2 always
      // sits over the series that gets corrected: the left one by default, the right one when
      // swapped.
      if (!this.filterhaschanged){
        f2.setVisible(false);
        pane.remove(f2);
        f2.setBounds(70,posit,60,20);
        pane.add(f2);
        f2.setVisible(true);
        f1.setVisible(false);
        pane.remove(f1);
        f1.setBounds(265,posit,70,20);
        pane.add(f1);
        f1.setVisible(true);
        posit+=30;
      }
      else{
        f1.setVisible(false);
        pane.remove(f1);
        f1.setBounds(70,posit,60,20);
        pane.add(f1);
        f1.setVisible(true);
        f2.setVisible(false);
        pane.remove(f2);
        f2.setBounds(265,posit,70,20);
        pane.add(f2);
        f2.setVisible(true);
        posit+=30; 
      }
      
      
        // The old close buttons are taken off the panel first. This relies on closetumeur having
        // the same length as timetumeur.
        for(int t=0;t<this.timetumeur.size();t++) {
                this.closetumeur.get(t).setVisible(false);
                pane.remove(this.closetumeur.get(t));
              }
         this.closetumeur.clear();
         // The new close buttons are labelled with their current position, so after removals the
         // label still equals the index the Clr handler searches for. Example: with rows 0, 1 and
         // 2, removing row 1 leaves two rows, and the button labelled "Clr 2" is replaced by one
         // labelled "Clr 1".
         for(int t=0;t<this.timetumeur.size();t++) {
                closetumeur.add(new JButton("Clr "+t));
                
                closetumeur.get(t).addActionListener(actionButtonTumeur);
                timetumeur.get(t).setVisible(false);
                pane.remove(timetumeur.get(t));
                minuttumeur.get(t).setVisible(false);
                pane.remove(minuttumeur.get(t));
                
                timetumeur.get(t).setBounds(20,posit,30,20);
                minuttumeur.get(t).setBounds(60,posit,30,20);
                closetumeur.get(t).setBounds(20+80,posit,80,20);
               
                
                pane.add(timetumeur.get(t));
                pane.add(minuttumeur.get(t));
                pane.add(closetumeur.get(t));
                
                timetumeur.get(t).setVisible(true);
                minuttumeur.get(t).setVisible(true);
                closetumeur.get(t).setVisible(true);
                
                // Each row takes 25 px. With three tumour rows the column ends at 70 + 3·25 = 145.
                posit+=25;
              }//end for
         if (posit>maxposit) maxposit=posit;
         
         
         int decal=200;
         // Control rows start at 70 to line up with the first tumour row, which follows the filter
         // label row at 40.
         posit=70;
               
         for(int t=0;t<timecontrol.size();t++) {
                closecontrol.get(t).setVisible(false);
                pane.remove(closecontrol.get(t));
              }
         closecontrol.clear();
         for(int t=0;t<timecontrol.size();t++) {
                // Control close buttons use the prefix "CIr", so the handler can tell them from
                // the tumour "Clr" buttons with startsWith.
                closecontrol.add(new JButton("CIr "+t));
               
                closecontrol.get(t).addActionListener(actionButtonTumeur);
                
                timecontrol.get(t).setVisible(false);
                pane.remove(timecontrol.get(t));
                minutcontrol.get(t).setVisible(false);
                pane.remove(minutcontrol.get(t));
                
                timecontrol.get(t).setBounds(20+decal,posit,30,20);
                minutcontrol.get(t).setBounds(60+decal,posit,30,20);
                closecontrol.get(t).setBounds(20+80+decal,posit,80,20);
                
                pane.add(timecontrol.get(t));
                pane.add(minutcontrol.get(t));
                pane.add(closecontrol.get(t));
                
                
                
                timecontrol.get(t).setVisible(true);
                minutcontrol.get(t).setVisible(true);
                closecontrol.get(t).setVisible(true);
                
                posit+=25;
                
         
        }//end for
      if (posit>maxposit) maxposit=posit;
         
      // The fixed block begins below the taller column. With three tumour rows and one control
      // row, the columns end at 145 and 95, so the block starts at 145.
      posit=maxposit;
      
       
        addtumeur.setVisible(false);
        pane.remove(addtumeur);
        addtumeur.setBounds(20,posit,130,20);
        pane.add(addtumeur);
        addtumeur.setVisible(true);
        
        
        
        addcontrol.setVisible(false);
        pane.remove(addcontrol);
        addcontrol.setBounds(20+30+decal,posit,130,20);
        pane.add(addcontrol);
        addcontrol.setVisible(true);
        
        
        posit+=30;
        
        
        listetumeur.setVisible(false);
        pane.remove(listetumeur);
        listetumeur.setBounds(20,posit,130,20);
        pane.add(listetumeur);
        listetumeur.setVisible(true);
        
        
        
        
        listecontrol.setVisible(false);
        pane.remove(listecontrol);
        listecontrol.setBounds(20+30+decal,posit,130,20);
        pane.add(listecontrol);
        listecontrol.setVisible(true);
        
       
        
        posit+=30;
        
        
        factcorrection.setVisible(false);
       pane.remove(factcorrection);
        factcorrection.setBounds(20,posit,200,20);
        pane.add(factcorrection);
        factcorrection.setVisible(true);
        
        
        R1.setVisible(false);
        pane.remove(R1);
        R1.setBounds(200,posit,40,20);
        pane.add(R1);
        R1.setVisible(true);
        
        factcorrection2.setVisible(false);
        pane.remove(factcorrection2);
        factcorrection2.setBounds(250,posit,60,20);
        pane.add(factcorrection2);
        factcorrection2.setVisible(true);
        
        R2.setVisible(false);
        pane.remove(R2);
        R2.setBounds(310,posit,40,20);
        pane.add(R2);
        R2.setVisible(true);
        
       
        
        posit+=30;
        
        
        quant1.setVisible(false);        
        pane.remove(quant1);
        quant1.setBounds(10,posit,160,20);
        pane.add(quant1);
        quant1.setVisible(true);
        
        
        atumeur.setVisible(false);        
        pane.remove(atumeur);
        atumeur.setBounds(100,posit,30,20);
        pane.add(atumeur);
        atumeur.setVisible(true);
        
        
        
        btumeur.setVisible(false);  
        pane.remove(btumeur);
        btumeur.setBounds(160,posit,30,20);
        pane.add(btumeur);
        btumeur.setVisible(true);
        
        
        quant2.setVisible(false);        
        pane.remove(quant2);
        quant2.setBounds(10+decal,posit,160,20);
        pane.add(quant2);
        quant2.setVisible(true);
        
        
        acontrol.setVisible(false);        
        pane.remove(acontrol);
        acontrol.setBounds(100+decal,posit,30,20);
        pane.add(acontrol);
        acontrol.setVisible(true);
        
         bcontrol.setVisible(false);        
        pane.remove(bcontrol);
        bcontrol.setBounds(160+decal,posit,30,20);
        pane.add(bcontrol);
        bcontrol.setVisible(true);
         
           posit+=30;
        
        trait1.setVisible(false);
        pane.remove(trait1);
        trait1.setBounds(20,posit,380,20);
        pane.add(trait1);
        trait1.setVisible(true);
        
         posit+=30;
        
        
        logan1.setVisible(false);
        pane.remove(logan1);
        logan1.setBounds(120,posit,160,20);
        pane.add(logan1);
        logan1.setVisible(true);
        
         posit+=30;
         
         
         lammertsma1.setVisible(false);
        pane.remove(lammertsma1);
        lammertsma1.setBounds(120,posit,160,20);
        pane.add(lammertsma1);
        lammertsma1.setVisible(true);
        
         // The wider 40 px step before the second separator matches the spacing the constructor
         // uses.
         posit+=40;
        
        
        trait2.setVisible(false);
        pane.remove(trait2);
        trait2.setBounds(20,posit,380,20);
        pane.add(trait2);
        trait2.setVisible(true);
       
        
         
        posit+=30;
        loadMask.setVisible(false);
        pane.remove(loadMask);
        loadMask.setBounds(20,posit,160,20);
        pane.add(loadMask);
        loadMask.setVisible(true);
        
        
        posit+=30;
        comptumeur.setVisible(false);
        pane.remove(comptumeur);
        comptumeur.setBounds(20,posit,160,20);
        pane.add(comptumeur);
        comptumeur.setVisible(true);
        
       
        posit+=30;
        loadtumeur.setVisible(false);
        pane.remove(loadtumeur);
        loadtumeur.setBounds(20,posit,160,20);
        pane.add(loadtumeur);
        loadtumeur.setVisible(true);
        
       
        posit+=30;
        lammertsma2.setVisible(false);
        pane.remove(lammertsma2);
        lammertsma2.setBounds(120,posit,160,20);
        pane.add(lammertsma2);
        lammertsma2.setVisible(true);
        posit+=30;
        logan2.setVisible(false);
        pane.remove(logan2);
        logan2.setBounds(120,posit,160,20);
        pane.add(logan2);
        logan2.setVisible(true);
        // The height follows the content: the last row's position plus a 70 px margin.
        frame.setSize(sizeW,posit+70);
     }


/**
 * Polls every 500 ms for rows whose image window is no longer visible, and deletes them from both
 * the image lists and the panel. The loop ends only when the frame is hidden or closed.
 */
public void run(){
  while(true){
    try{
           sleep(500);
           if (!frame.isVisible())return;
           // Synchronizing on the listener excludes actionPerformed, which is a synchronized
           // method of that same object, for the length of a scan.
           synchronized(actionButtonTumeur){
           this.isbeingThread=true;
           if (!this.isbeingEvent&&this.isbeingThread){
              // After a removal, i is decremented so the element that shifted into slot i is
              // checked too. The widget lists are indexed by the same i, which is why the image
              // list and the row lists must stay the same length.
              for(int i=0;i<MesImages.image.size();i++) {
                   if (!MesImages.image.get(i).imp.isVisible()){
                          MesImages.image.remove(i);
                          // Descriptions are optional per image, so one is removed only when the
                          // description list reaches index i.
                          if (i<MesImages.description.size()) MesImages.description.remove(i);
                          closetumeur.get(i).setVisible(false);
                          pane.remove(closetumeur.get(i));
                          closetumeur.remove(i);
                          timetumeur.get(i).setVisible(false);
                          pane.remove(timetumeur.get(i));
                          timetumeur.remove(i);
                          minuttumeur.get(i).setVisible(false);
                          pane.remove(minuttumeur.get(i));
                          minuttumeur.remove(i);
                          repaint();
                          i--;
                   }
                 }
            
              for(int i=0;i<MesImages.imageControl.size();i++) {
                   if (!MesImages.imageControl.get(i).imp.isVisible()){
                       
                          MesImages.imageControl.remove(i);
                          if (i<MesImages.descriptionControl.size()) MesImages.descriptionControl.remove(i);
                          
                          closecontrol.get(i).setVisible(false);
                          pane.remove(closecontrol.get(i));
                          closecontrol.remove(i);
                          timecontrol.get(i).setVisible(false);
                          pane.remove(timecontrol.get(i));
                          timecontrol.remove(i);
                          minutcontrol.get(i).setVisible(false);
                          pane.remove(minutcontrol.get(i));
                          minutcontrol.remove(i);
                          repaint();
                          i--;
                   }
                 }
              }//end if
            this.isbeingThread=false;
            this.isbeingEvent=false;
           }//end synchronized
      }//end try
    catch(Exception h){
            IJ.log("Attention, seule la commande 'ADD' doit etre utilisee pour ajouter des images");
            IJ.log("Probleme identification d'images Thread...");
            IJ.log("Il est vivement conseillé de relancer le programme");
      }//end catch
     }//end while
   }//end run

//CLASSE ACTION BUTTON
class ActionButtonTumeur implements ActionListener {
  /**
   * Holds the tumour and control images. addTIF and addTIFcontrol fill it, and the compute and
   * voxel branches read from it by row index.
   */
  public MesImages tumeur=new MesImages();
  /**
   * Stays null until load_Mask is pressed. While it is null, compute_curve averages over every
   * voxel instead of a masked region.
   */
  MonImage mask=null;
  /**
   * These curve arrays are shared between branches. compute_curve and LOAD_curve fill them, the
   * mean-curve Logan and Lammertsma buttons read them, and the voxel buttons overwrite only the
   * two time arrays.
   */
  double[] concentrationtumeur;
  double[] concentrationcontrol;
  double[] timetumeur_;
  double[] timecontrol_;
   /**
    * Handles every button. It first drops rows whose images were closed, as run does, then
    * dispatches on the action command. The synchronized modifier and the two flags keep it from
    * overlapping a scan.
    */
   public synchronized void actionPerformed(ActionEvent event) {
       isbeingEvent=true;
       
       if (isbeingEvent&&!isbeingThread){
            
           String label = event.getActionCommand();
           
           // The same removal scan as in run is done here, so any index used by the branches below
           // points at a still-open image.
           for(int i=0;i<MesImages.image.size();i++ ) {
                       if (!MesImages.image.get(i).imp.isVisible()){
                              MesImages.image.remove(i);
                              if (i<MesImages.description.size()) MesImages.description.remove(i);
                              closetumeur.get(i).setVisible(false);
                              pane.remove(closetumeur.get(i));
                              closetumeur.remove(i);
                              timetumeur.get(i).setVisible(false);
                              pane.remove(timetumeur.get(i));
                              timetumeur.remove(i);
                              minuttumeur.get(i).setVisible(false);
                              pane.remove(minuttumeur.get(i));
                              minuttumeur.remove(i);
                              repaint();
                              i--;
                       }
                     }
                for(int i=0;i<MesImages.imageControl.size();i++) {
                       if (!MesImages.imageControl.get(i).imp.isVisible()){
                           
                              MesImages.imageControl.remove(i);
                              if (i<MesImages.descriptionControl.size()) MesImages.descriptionControl.remove(i);
                              
                              closecontrol.get(i).setVisible(false);
                              pane.remove(closecontrol.get(i));
                              closecontrol.remove(i);
                              timecontrol.get(i).setVisible(false);
                              pane.remove(timecontrol.get(i));
                              timecontrol.remove(i);
                              minutcontrol.get(i).setVisible(false);
                              pane.remove(minutcontrol.get(i));
                              minutcontrol.remove(i);
                              repaint();
                              i--;
                       }
                     }
           // Adds a tumour row and lays it out, then asks MesImages for the image. The row
           // therefore exists before the image is requested.
           if (label.equals("ADD_tumeur")){
                 if (timetumeur.size()==0){
                        timetumeur.add(new JTextField ("1"));
                        
                 }
                 else{
                    // Time suggestion: the first row gets "1". Later rows get the previous integer
                    // plus one ("5" gives "6"). If the previous text is not an integer, such as
                    // "2.5", it is copied unchanged.
                    try{
                      timetumeur.add(new JTextField (""+(Integer.valueOf(timetumeur.get(timetumeur.size()-1).getText())+1)));
                    }
                    catch(Exception er){
                      timetumeur.add(new JTextField (""+timetumeur.get(timetumeur.size()-1).getText()));
                    }
                    
                   
                 }
                    minuttumeur.add(new JLabel("(t)"));
                    // The number in the label is the current list size, which is the new row's
                    // index.
                    closetumeur.add(new JButton("Clr "+closetumeur.size()));
                    closetumeur.get(closetumeur.size()-1).addActionListener(this);
                    repaint();
                    tumeur.addTIF();
           }//end 'ADD' tumeur   
           
            else if (label.equals("<---->")){
              // Flipping this here changes only the layout. It takes effect on the next compute or
              // fit, which reads it to choose which series gets corrected.
              filterhaschanged=!filterhaschanged;
              repaint();
           }//end filter switch
           
            else if (label.equals("liste_tumeur")){
              
                // Reads a text file with one image path per line and adds a tumour row for each
                // existing file. Rows are added in file order, so the suggested times follow the
                // order of the lines.
                try {//lecture du fichier contenant les chemins des images
			OpenDialog od=new OpenDialog("Ouvrir le fichier contenant les chemins des images",null);
			if (od.getPath() != null) {
			    String path=od.getDirectory()+od.getFileName();
                           
                          
                             InputStream ips  = new FileInputStream(path);
                             InputStreamReader ipsr=new InputStreamReader(ips);
                             BufferedReader br =new BufferedReader(ipsr);
				 
                          
                             String ligne;
                             boolean firstline=true;
                             while((ligne=br.readLine())!=null){
                               File ip=new File(ligne);
                                 // Only paths that exist become rows. A missing path is logged
                                 // when it is longer than 5 characters, so blank or very short
                                 // lines are skipped silently.
                                 if (ip.exists()){
                                 if (timetumeur.size()==0){
                                      timetumeur.add(new JTextField ("1"));
                                 }
                                 else{
                                   try{
                                     timetumeur.add(new JTextField (""+(Integer.valueOf(timetumeur.get(timetumeur.size()-1).getText())+1)));
                                         }
                                         catch(Exception er){
                                       timetumeur.add(new JTextField (""+timetumeur.get(timetumeur.size()-1).getText()));
                                         }
                                         
                 
                                   }
                                   minuttumeur.add(new JLabel("(t)"));
                                   closetumeur.add(new JButton("Clr "+closetumeur.size()));
                                   closetumeur.get(closetumeur.size()-1).addActionListener(this);
                                   
                                            
                                             try {
                                               // If loading a listed image fails, the row widgets
                                               // have already been added, and the failure is only
                                               // logged.
                                               tumeur.addTIF(ligne);
                                             }
                                             catch(Exception ee){IJ.log("WARNING : le fichier doit contenir les chemins d'une liste d'images");}
                                            repaint();
                                    }//end if file exsts
                                  else {if(ligne.length()>5)IJ.log("file not found : "+ligne);}
                               }//end while
                               br.close();
                            
 			}////end if path not null                              
		}//end try file lecture
		catch(Exception ee){IJ.log("WARNING : Exception : proble lecture fichier");}
              
           }//end liste tumeur
           
            else if (label.equals("ADD_controle")){
                 // Control counterpart of ADD_tumeur, with the same time suggestion rule.
                 if (timecontrol.size()==0){
                        timecontrol.add(new JTextField ("1"));
                        
                 }
                 else{
                    try{
                      timecontrol.add(new JTextField (""+(Integer.valueOf(timecontrol.get(timecontrol.size()-1).getText())+1)));
                    }
                    catch(Exception er){
                      timecontrol.add(new JTextField (""+timecontrol.get(timecontrol.size()-1).getText()));}
                    
                   
                 }
                    minutcontrol.add(new JLabel("(t)"));
                    closecontrol.add(new JButton("CIr "+closecontrol.size()));
                    closecontrol.get(closecontrol.size()-1).addActionListener(this);
                    repaint();
                    tumeur.addTIFcontrol();
           }//end 'ADD' control
           
           
            else if (label.equals("liste_controle")){
              
                try {//lecture du fichier contenant les chemins des images
			OpenDialog od=new OpenDialog("Ouvrir le fichier contenant les chemins des images",null);
			if (od.getPath() != null) {
			    String path=od.getDirectory()+od.getFileName();
                           
                          
                             InputStream ips  = new FileInputStream(path);
                             InputStreamReader ipsr=new InputStreamReader(ips);
                             BufferedReader br =new BufferedReader(ipsr);
				 
                          
                             String ligne;
                             boolean firstline=true;
                             while((ligne=br.readLine())!=null){
                               File ip=new File(ligne);
                                 if (ip.exists()){
                                 if (timecontrol.size()==0){
                                      timecontrol.add(new JTextField ("1"));
                                 }
                                 else{
                                   try{
                                     timecontrol.add(new JTextField (""+(Integer.valueOf(timecontrol.get(timecontrol.size()-1).getText())+1)));
                                         }
                                         catch(Exception er){
                                       timecontrol.add(new JTextField (""+timecontrol.get(timecontrol.size()-1).getText()));
                                         }
                                         
                 
                                   }
                                   minutcontrol.add(new JLabel("(t)"));
                                   // This button starts with the tumour prefix. repaint, called
                                   // just below for each line, rebuilds all control close buttons
                                   // with the "CIr" prefix, so the buttons shown carry the control
                                   // prefix.
                                   closecontrol.add(new JButton("Clr "+closecontrol.size()));
                                   closecontrol.get(closecontrol.size()-1).addActionListener(this);
                                   
                                            
                                             try {
                                               tumeur.addTIFcontrol(ligne);
                                             }
                                             catch(Exception ee){IJ.log("WARNING : le fichier doit contenir les chemins d'une liste d'images");}
                                            repaint();
                                    }//end if file exsts
                                  else {if(ligne.length()>5)IJ.log("file not found : "+ligne);}
                               }//end while
                               br.close();
                            
 			}////end if path not null                              
		}//end try file lecture
		catch(Exception ee){IJ.log("WARNING : Exception : proble lecture fichier");}
              
           }//end liste controle
           
            else if (label.startsWith("Clr")){
               // Finds the row whose label index matches, closes its image and has MesImages drop
               // closed images, then removes the row's three widgets. repaint relabels the
               // remaining buttons so the indices stay contiguous.
               for(int t=0;t<timetumeur.size();t++) {
                  if (label.equals("Clr "+t)){
                         tumeur.image.get(t).closeImage();
                         tumeur.removeClosedImages();
                         
                         closetumeur.get(t).setVisible(false);
                         pane.remove(closetumeur.get(t));
                         closetumeur.remove(t);
                         
                         timetumeur.get(t).setVisible(false);
                         pane.remove(timetumeur.get(t));
                         timetumeur.remove(t);
                         
                         minuttumeur.get(t).setVisible(false);
                         pane.remove(minuttumeur.get(t));
                         minuttumeur.remove(t);
                         
                         repaint();
                        }//end if clr add
                 }//end for
               
            }//end 'clr' add
            
            else if (label.startsWith("CIr")){
               // Same removal as for tumour rows, applied to the control image list and control
               // widgets.
               for(int t=0;t<timecontrol.size();t++) {
                  if (label.equals("CIr "+t)){
                         tumeur.imageControl.get(t).closeImage();
                         tumeur.removeClosedImagesControl();
                         
                         closecontrol.get(t).setVisible(false);
                         pane.remove(closecontrol.get(t));
                         closecontrol.remove(t);
                         
                         timecontrol.get(t).setVisible(false);
                         pane.remove(timecontrol.get(t));
                         timecontrol.remove(t);
                         
                         minutcontrol.get(t).setVisible(false);
                         pane.remove(minutcontrol.get(t));
                         minutcontrol.remove(t);
                         
                        repaint();
                        }//end if clr add
                 }//end for
               
            }//end 'clr' control
            
            else if (label.equals("load_Mask")){
                // A new MonImage replaces any earlier mask, and every later compute_curve uses it.
                mask=new MonImage();
                mask.readImage();
            }
            
            else if (label.equals("compute_curve")){
               // Computes one mean-concentration line per image pair. If a save file is chosen,
               // masked voxels are those above 0, the corrected images are saved next to the
               // sources, and the table goes to a CSV. On cancel, the mask threshold is half its
               // maximum, nothing is saved and the table is only logged.
               try{
               IJ.log("Merci de sélectionner le fichier d'enregistrement des résultats");
              JFileChooser dialogue=null;
               try{
                // The chooser starts in the first tumour image's folder. With no images, get(0)
                // throws and the current directory is used instead.
                dialogue = new JFileChooser(new File(MesImages.image.get(0).dir));
               }catch(Exception e){
                dialogue = new JFileChooser(new File("."));
               }
                int x = dialogue.showSaveDialog(null);
                  if (x == JFileChooser.APPROVE_OPTION) {
                        File fichier = dialogue.getSelectedFile();
                        String fil=fichier.getPath();
                        // Appends .csv when the chosen name lacks it: "results" becomes
                        // "results.csv", while "results.csv" is kept as is.
                        int posit=fil.lastIndexOf(".csv");
                        if (posit==-1) fil=fil+".csv";
                        double[][][] lemask=null;
                        int area=0;
                        // area counts mask voxels above zero. When a mask is loaded, that one
                        // count is written in every row.
                        if (mask!=null){
                           area=0;
                         lemask=mask.getMatrice();
                          for(int u=0;u<lemask.length;u++){
                            for(int uu=0;uu<lemask[0].length;uu++){
                              for(int uuu=0;uuu<lemask[0][0].length;uuu++){
                                if (lemask[u][uu][uuu]>0) area++;
                              }
                            }
                          }//end comptage area
                        }//end si mask
                        // One header line plus one line per tumour image. The semicolon-separated
                        // columns are: index, time, area, volume, tumour mean, tumour mean·area,
                        // control mean, control mean·area. This is the layout LOAD_curve reads
                        // back.
                        String[] result=new String[tumeur.image.size()+1];
                        result[0]="Num;"+"time;"+"area_(nb_pix);volume_(uL);concentration_tumeur_(AU/pix);somme_segmentee_tumeur;concentration_control_(AU/pix);somme_segmentee_control";
                        
                        
                        concentrationtumeur=new double[tumeur.image.size()];
                        timetumeur_=new double[tumeur.image.size()];
                        concentrationcontrol=new double[tumeur.imageControl.size()];
                        timecontrol_=new double[tumeur.imageControl.size()];
                        // Control times are parsed before the loop. A non-numeric control time
                        // throws to the outer catch, and the branch stops with the save warning.
                        for(int i=0;i<tumeur.imageControl.size();i++) timecontrol_[i]=Double.valueOf(timecontrol.get(i).getText());
                        
                       
                        // Differing counts only produce a warning; images are still paired by
                        // index.
                        if (tumeur.imageControl.size()!=tumeur.image.size()) IJ.log("WARNING : tumeur and control number are different");
                        for (int i=0;i<tumeur.image.size();i++){
                          double[][][] mat=tumeur.image.get(i).getMatrice();
                          
                          // Default order: the tumour image is corrected by its same-index control
                          // before calibration, so R1 and R2 act on raw values.
                          if (!filterhaschanged){//correction contamination
                              try{
                                 if (tumeur.imageControl.size()>i){
                                     double[][][] matref=tumeur.imageControl.get(i).getMatrice();
                                     mat=correctionContamination(mat,matref,Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));
                                 }
                                 else IJ.log("Nombre d'image different -> toutes ne sont pas corrigees par R");
                                     }
                              catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible / pas de correction");}

                          }
                          
                          // a and b are read again for each image. Unreadable text logs a warning
                          // and keeps a=1 or b=0.
                          double a=1;
                          try{a=Double.valueOf(atumeur.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de a tumeur illisible / a=1");}
                          double b=0;
                          try{b=Double.valueOf(btumeur.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de b tumeur illisible / b=0");}
                          mat=quantificationMeasureIntegration(mat,a,b);
                          
                          
                          // The control matrix is fetched only after the tumour matrix has been
                          // corrected and calibrated.
                          double[][][] matC=tumeur.imageControl.get(i).getMatrice();
                          
                          // Swapped order: the control is corrected using the tumour image. The
                          // tumour image is read again through getMatrice instead of reusing the
                          // calibrated mat.
                          if (filterhaschanged){//correction contamination
                              try{
                                 if (tumeur.image.size()>i){
                                     double[][][] matref=tumeur.image.get(i).getMatrice();
                                     matC=correctionContamination(matC,matref,Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));
                                 }
                                 else IJ.log("Nombre d'image different -> toutes ne sont pas corrigees par R");
                                     }
                              catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible / pas de correction");}

                          }
                          
                          
                          double aC=1;
                          try{aC=Double.valueOf(acontrol.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de a control illisible / a=1");}
                          double bC=0;
                          try{bC=Double.valueOf(bcontrol.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de b control illisible / b=0");}
                          matC=quantificationMeasureIntegration(matC,aC,bC);
                          
                          double nbpix=0;
                          double som=0;double somCont=0;
                          // Masked mean: only voxels whose mask value is above 0 are summed and
                          // counted. The same voxels are copied into tumeurMask and controlMask,
                          // which stay 0 elsewhere.
                          if (mask!=null){
                              double[][][] tumeurMask=new double[mat.length][mat[0].length][mat[0][0].length];
                              double[][][] controlMask=new double[mat.length][mat[0].length][mat[0][0].length];
                              
                              for(int u=0;u<mat.length;u++){
                                for(int uu=0;uu<mat[0].length;uu++){
                                  for(int uuu=0;uuu<mat[0][0].length;uuu++){
                                    tumeurMask[u][uu][uuu]=0;
                                    controlMask[u][uu][uuu]=0;
                                    try{
                                    // A mask or control smaller than the tumour image throws
                                    // inside the try. That voxel is logged and the loop goes on.
                                    if (lemask[u][uu][uuu]>0&&lemask[u][uu][uuu]>0){
                                      som+=mat[u][uu][uuu];
                                      tumeurMask[u][uu][uuu]=mat[u][uu][uuu];
                                      nbpix++;
                                      somCont+=matC[u][uu][uuu];
                                      controlMask[u][uu][uuu]=matC[u][uu][uuu];
                                       }
                                    }catch(Exception ex){IJ.log("proble taille imTum/Mask/imCont different");}
                                  }
                                }
                              }//end compute conc moy
                              //save images
                              
                            MonImage imsaveT=new MonImage();
                            // The clones provide image objects to write out. Each is given the
                            // corrected, calibrated matrix first and the masked copy afterwards.
                            imsaveT=tumeur.image.get(i).clone();
                            MonImage imsaveC=new MonImage();
                            imsaveC=tumeur.imageControl.get(i).clone();
                            imsaveT.setMatrice(mat);
                            imsaveC.setMatrice(matC);
                            // The name is cut at the last dot: "scan01.tif" gives "scan01", saved
                            // as scan01_DualTrac.tif and scan01_DualTrac_WithMASK.tif in the
                            // source directory.
                            String namefil=tumeur.image.get(i).fil.substring(0, tumeur.image.get(i).fil.lastIndexOf("."));
                            String namefilCont=tumeur.imageControl.get(i).fil.substring(0, tumeur.imageControl.get(i).fil.lastIndexOf("."));  
                            imsaveT.saveImageTIF(tumeur.image.get(i).dir+namefil+"_DualTrac.tif", tumeur.image.get(i).sizeVoxel);
                            IJ.log("IMAGE "+tumeur.image.get(i).dir+namefil+"_DualTrac.tif"+"   SAVED");
                            imsaveC.saveImageTIF(tumeur.imageControl.get(i).dir+namefilCont+"_DualTrac.tif", tumeur.imageControl.get(i).sizeVoxel);
                            IJ.log("IMAGE "+tumeur.imageControl.get(i).dir+namefilCont+"_DualTrac.tif"+"    SAVED");
                             imsaveT.setMatrice(tumeurMask);
                             imsaveC.setMatrice(controlMask);

                             namefil=tumeur.image.get(i).fil.substring(0, tumeur.image.get(i).fil.lastIndexOf("."));
                             namefilCont=tumeur.imageControl.get(i).fil.substring(0, tumeur.imageControl.get(i).fil.lastIndexOf(".")); 
                             imsaveT.saveImageTIF(tumeur.image.get(i).dir+namefil+"_DualTrac_WithMASK.tif", tumeur.image.get(i).sizeVoxel);
                             IJ.log("IMAGE "+tumeur.image.get(i).dir+namefil+"_DualTrac_WithMASK.tif"+"   SAVED");
                             imsaveC.saveImageTIF(tumeur.imageControl.get(i).dir+namefilCont+"_DualTrac_WithMASK.tif", tumeur.imageControl.get(i).sizeVoxel);
                             IJ.log("IMAGE "+tumeur.imageControl.get(i).dir+namefilCont+"_DualTrac_WithMASK.tif"+"    SAVED");
                             
                              
                             // Mean over the masked voxels. With no voxel above 0, both sums and
                             // nbpix are 0 and the mean is NaN.
                             concentrationtumeur[i]=(som/nbpix);
                             concentrationcontrol[i]=(somCont/nbpix);   
                          }
                          else {
                            // Without a mask every voxel counts. A 128×128×40 image gives an area
                            // of 655360, and the means are taken over all voxels.
                            area=mat.length*mat[0].length*mat[0][0].length;
                            for(int u=0;u<mat.length;u++){
                                for(int uu=0;uu<mat[0].length;uu++){
                                  for(int uuu=0;uuu<mat[0][0].length;uuu++){
                                    try{
                                      som+=mat[u][uu][uuu];
                                      somCont+=matC[u][uu][uuu];
                                      nbpix++;
                                    }catch(Exception ex){IJ.log("proble taille imTum/Mask/imCont different");}
                                  }
                                }
                              }//end compute conc moy
                             concentrationtumeur[i]=(som/nbpix);
                             concentrationcontrol[i]=(somCont/nbpix);   
                          }
                          
                        
                          // The voxel volume is the product of the tumour image's three voxel
                          // sizes. Sizes 0.5, 0.5 and 2 give 0.5, so an area of 200 voxels gives a
                          // volume of 100.0.
                          double volumevoxel=1;
                          volumevoxel=tumeur.image.get(i).sizeVoxel[0]*tumeur.image.get(i).sizeVoxel[1]*tumeur.image.get(i).sizeVoxel[2];
                          
                          timetumeur_[i]=Double.valueOf(timetumeur.get(i).getText());
                          // Row example: i=2, time 3, area 200, voxel volume 0.5 and means 4.0 and
                          // 1.5 give "2;3.0;200;100.0;4.0;800.0;1.5;300.0".
                          result[i+1]=""+i+";"+timetumeur_[i]+";"+area+";"+(area*volumevoxel)+";"+(concentrationtumeur[i])+";"+(concentrationtumeur[i]*area)+";"+concentrationcontrol[i]+";"+(concentrationcontrol[i]*area);

                        }//end for
                        // The CSV is overwritten, not appended to, and written only after every
                        // image has been processed.
                        PrintWriter sortie = new PrintWriter(new FileWriter(fil, false));
                        for(int i =0;i<result.length;i++) sortie.println(""+result[i]);
                        IJ.log("Well done !");
                           sortie.close();
                           
                   }//fichier choisi
                   else if (x == JFileChooser.CANCEL_OPTION){
                     IJ.log("Les résultats ne seront pas enregistrés");
                     // Cancel path: the mask is thresholded at half its maximum instead of at
                     // zero, and no corrected images are saved.
                     double[][][] lemask=null;
                     double maxiMask=0;
                     int area=0;
                     if (mask!=null){
                           area=0;
                         lemask=mask.getMatrice();
                          for(int u=0;u<lemask.length;u++){
                            for(int uu=0;uu<lemask[0].length;uu++){
                              for(int uuu=0;uuu<lemask[0][0].length;uuu++){
                                if (lemask[u][uu][uuu]>maxiMask) maxiMask=lemask[u][uu][uuu];
                              }
                            }
                          }//end get max
                          // With a mask maximum of 255 the threshold is 127.5, so only voxels of
                          // 128 and above count towards area.
                          for(int u=0;u<lemask.length;u++){
                            for(int uu=0;uu<lemask[0].length;uu++){
                              for(int uuu=0;uuu<lemask[0][0].length;uuu++){
                                if (lemask[u][uu][uuu]>=maxiMask/2) area++;
                              }
                            }
                          }//end compt area
                        }//end si mask
                     String[] result=new String[tumeur.image.size()+1];
                     result[0]="ID;"+"time;"+"area_(nb_pix);volume_(uL);concentration_tumeur_(AU/pix);somme_segmentee_tumeur;concentration_control_(AU/pix);somme_segmentee_control";
                        
                        
                     concentrationtumeur=new double[tumeur.image.size()];
                     timetumeur_=new double[tumeur.image.size()];
                     concentrationcontrol=new double[tumeur.imageControl.size()];
                     timecontrol_=new double[tumeur.imageControl.size()];
                     for(int i=0;i<tumeur.imageControl.size();i++) timecontrol_[i]=Double.valueOf(timecontrol.get(i).getText());
                        
                       
                     if (tumeur.imageControl.size()!=tumeur.image.size()) IJ.log("WARNING : tumeur and control number are different");
                        for (int i=0;i<tumeur.image.size();i++){
                          double[][][] mat=tumeur.image.get(i).getMatrice();
                          
                          if (!filterhaschanged){//correction contamination
                              try{
                                 if (tumeur.imageControl.size()>i){
                                     double[][][] matref=tumeur.imageControl.get(i).getMatrice();
                                     mat=correctionContamination(mat,matref,Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));
                                 }
                                 else IJ.log("Nombre d'image different -> toutes ne sont pas corrigees par R");
                                     }
                              catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible / pas de correction");}

                          }
                          
                          double a=1;
                          try{a=Double.valueOf(atumeur.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de a tumeur illisible / a=1");}
                          double b=0;
                          try{b=Double.valueOf(btumeur.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de b tumeur illisible / b=0");}
                          mat=quantificationMeasureIntegration(mat,a,b);
                          
                          
                          double[][][] matC=tumeur.imageControl.get(i).getMatrice();
                          
                          if (filterhaschanged){//correction contamination
                              try{
                                 if (tumeur.image.size()>i){
                                     double[][][] matref=tumeur.image.get(i).getMatrice();
                                     matC=correctionContamination(matC,matref,Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));
                                 }
                                 else IJ.log("Nombre d'image different -> toutes ne sont pas corrigees par R");
                                     }
                              catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible / pas de correction");}

                          }
                          
                          double aC=1;
                          try{aC=Double.valueOf(acontrol.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de a control illisible / a=1");}
                          double bC=0;
                          try{bC=Double.valueOf(bcontrol.getText());}
                          catch(Exception ex){IJ.log("Warning : Valeur de b control illisible / b=0");}
                          matC=quantificationMeasureIntegration(matC,aC,bC);
                          
                          double nbpix=0;
                          double som=0;double somCont=0;
                          if (mask!=null){
                              
                              for(int u=0;u<mat.length;u++){
                                for(int uu=0;uu<mat[0].length;uu++){
                                  for(int uuu=0;uuu<mat[0][0].length;uuu++){
                                    try{
                                      // Same half-maximum test as the area count, plus a positive
                                      // value. An all-zero mask therefore selects nothing, and
                                      // both means become NaN.
                                      if (lemask[u][uu][uuu]>=maxiMask/2&&lemask[u][uu][uuu]>0){
                                        som+=mat[u][uu][uuu];
                                      
                                        somCont+=matC[u][uu][uuu];
                                        nbpix++;
                                        }
                                    }catch(Exception ex){IJ.log("proble taille imTum/Mask/imCont different");}
                                  }
                                }
                              }//end compute conc moy
                              
                             concentrationtumeur[i]=(som/nbpix);
                             concentrationcontrol[i]=(somCont/nbpix);   
                          }
                          else {
                            area=mat.length*mat[0].length*mat[0][0].length;
                            for(int u=0;u<mat.length;u++){
                                for(int uu=0;uu<mat[0].length;uu++){
                                  for(int uuu=0;uuu<mat[0][0].length;uuu++){
                                    try{
                                      som+=mat[u][uu][uuu];
                                      somCont+=matC[u][uu][uuu];
                                      nbpix++;
                                    }catch(Exception ex){IJ.log("proble taille imTum/Mask/imCont different");}
                                  }
                                }
                              }//end compute conc moy
                             concentrationtumeur[i]=(som/nbpix);
                             concentrationcontrol[i]=(somCont/nbpix);   
                          }
                          
                          
                          double volumevoxel=1;
                          volumevoxel=tumeur.image.get(i).sizeVoxel[0]*tumeur.image.get(i).sizeVoxel[1]*tumeur.image.get(i).sizeVoxel[2];
                          
                          timetumeur_[i]=Double.valueOf(timetumeur.get(i).getText());
                          result[i+1]=""+i+";"+timetumeur_[i]+";"+area+";"+(area*volumevoxel)+";"+(concentrationtumeur[i])+";"+(concentrationtumeur[i]*area)+";"+concentrationcontrol[i]+";"+(concentrationcontrol[i]*area);

                        }//end for
                        
                        // Nothing is written to disk here; the table lines go to the ImageJ log.
                        for(int i =0;i<result.length;i++)IJ.log(""+result[i]);
                        IJ.log("Well done !");
                   }//annulation retour
                   else{ IJ.log("WARNING : proble enregistrement fichier (showOpenDialog)");
                   }
                  
               }catch(Exception ee)  {IJ.log("WARNING : Exception : proble enregistrement fichier");}
            }//end comptume
            
            else if (label.equals("LOAD_curve")){
              // Loads curves from a CSV in the layout compute_curve writes: column 2 is time,
              // column 5 the tumour mean and column 7 the control mean. The first line is skipped
              // as the header.
              ArrayList<Double> concentration=new  ArrayList<Double>();
              ArrayList<Double> concentrationControl=new  ArrayList<Double>();
              ArrayList<Double> time=new  ArrayList<Double>();
              try {//lecture du fichier CSV
			OpenDialog od=new OpenDialog("Ouvrir le fichier tumeur .CSV",null);
			// Cancelling the dialog leaves the existing curves untouched.
			if (od.getPath()==null){isbeingEvent=false;return;}
			   String path=od.getDirectory()+od.getFileName();
                          
                             InputStream ips  = new FileInputStream(path);
                             InputStreamReader ipsr=new InputStreamReader(ips);
                             BufferedReader br =new BufferedReader(ipsr);
				 
                          
                             String ligne;
                             boolean firstline=true;
                             while((ligne=br.readLine())!=null){
                                  if (firstline){//avoid first line
                                      firstline=false;
                                  }
                                  else{
                                      IJ.log("lig"+ligne);
                                      // Lines of 25 characters or fewer are ignored, which skips
                                      // blank or truncated lines.
                                      if (ligne.length()>25){
                                               String[] s=ligne.split(";");
                                               try{
                                                   // All three fields are parsed before any list grows.
                                                   // A line that fails is logged and skipped, so the
                                                   // three lists stay the same length.
                                                   double valTum=Double.valueOf(s[4]);
                                                   double valCont=Double.valueOf(s[6]);
                                                   double valTime=Double.valueOf(s[1]);
                                                   concentration.add(valTum);
                                                   concentrationControl.add(valCont);
                                                   time.add(valTime);
                                                }catch(Exception uu){IJ.log("probleme : les concentration positif/control sont identifiées colonne 5 et 7 dans le fichier, et le temps en 2e colonne");}
                                          
                                          }
                                       }//end firstline
                               }//end while file
                               br.close();
		}//end try file lecture
                catch(Exception ee){IJ.log("WARNING : Exception : proble lecture fichier");}
                
                 // The lists become the listener's curve arrays. The control curve reuses the
                 // tumour times, so both curves are sampled at the same instants.
                 timetumeur_=new double[concentration.size()];
                 concentrationtumeur=new double[concentration.size()];
                 for(int i=0;i<concentration.size();i++) {
                   concentrationtumeur[i]=concentration.get(i);
                   timetumeur_[i]=time.get(i);
                 }
                  concentrationcontrol=new double[concentrationControl.size()];
                  timecontrol_=new double[concentration.size()];
                  for(int i=0;i<concentrationControl.size();i++) {
                   concentrationcontrol[i]=concentrationControl.get(i);
                   timecontrol_[i]=time.get(i);
                 }
             }//end load curve
            
            else if (label.equals("Lammertsma")){
              // Mean-curve fit with the genetic reference model. It needs curves from
              // compute_curve or LOAD_curve first, and the logged time is in milliseconds.
              long starttime=System.currentTimeMillis();
              double BPp=fullReferenceAlgoGenetique(timetumeur_,concentrationtumeur,timecontrol_,concentrationcontrol);
              IJ.log("BP Full ref : "+BPp);
              long endtime = System.currentTimeMillis() ;
              IJ.log("time : "+(endtime - starttime));
           }//end lammertsma
            
           else if (label.equals("Logan")){
             long starttime=System.currentTimeMillis();
             // Mean-curve Logan fit with a 10 % mean relative error target.
             IJ.log("BP logan : "+logan(timetumeur_,concentrationtumeur,timecontrol_,concentrationcontrol,10.0));
             long endtime = System.currentTimeMillis() ;
             IJ.log("time : "+(endtime - starttime));
            }//end logan
            
            else if (label.equals(" Logan ")){
              // Voxel-wise Logan. Times are read again from the row fields, so edits made after
              // compute_curve are used. A field that does not parse throws NumberFormatException.
              timetumeur_=new double[tumeur.image.size()];
              for(int i=0;i<tumeur.image.size();i++) timetumeur_[i]= Double.valueOf(timetumeur.get(i).getText());
              timecontrol_=new double[tumeur.imageControl.size()];
              for(int i=0;i<tumeur.imageControl.size();i++) timecontrol_[i]=Double.valueOf(timecontrol.get(i).getText());
              
              // When the series differ in length, only the first nb_im pairs are used.
              int nb_im=Math.min(tumeur.image.size(),tumeur.imageControl.size());
              double[][][][] matT=new double[nb_im][][][];
              double[][][][] matC=new double[nb_im][][][];
              // x and y come from the first tumour image, while z is the largest depth over all
              // images used. Voxels outside a smaller image fall back to the bias value below.
              int x=tumeur.image.get(0).sizeImage[0],y=tumeur.image.get(0).sizeImage[1],z=0;
              
              for(int t=0;t<nb_im;t++){
                matT[t]=tumeur.image.get(t).getMatrice();
                matC[t]=tumeur.imageControl.get(t).getMatrice();
                
                // Same correction rule as compute_curve, applied to each frame before the voxel
                // loop. An unreadable R1 or R2 leaves that frame uncorrected.
                if (!filterhaschanged){//correction contamination
                              try{matT[t]=correctionContamination(matT[t],matC[t],Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));}
                              catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible");}
                }else{//correction contamination
                    try{matC[t]=correctionContamination(matC[t],matT[t],Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));}
                    catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible");}
                          
                }
                // Unparsable calibration text silently keeps a=1 and b=0 here, without the
                // warnings compute_curve logs.
                double atum=1.0;
                try{atum=Double.valueOf(atumeur.getText());}
                catch(Exception e){}
                double btum=0;
                try{btum=Double.valueOf(btumeur.getText());}
                catch(Exception e){}
                double acont=1.0;
                try{acont=Double.valueOf(acontrol.getText());}
                catch(Exception e){}
                double bcont=0;
                try{bcont=Double.valueOf(bcontrol.getText());}
                catch(Exception e){}
                
                matT[t]=quantificationMeasureIntegration(matT[t],atum,btum);
                matC[t]=quantificationMeasureIntegration(matC[t],acont,bcont);
                // z tracks the deepest image, so the map covers every slice present in any frame.
                if(tumeur.image.get(t).sizeImage[2]>z) z=tumeur.image.get(t).sizeImage[2];
                if(tumeur.imageControl.get(t).sizeImage[2]>z) z=tumeur.imageControl.get(t).sizeImage[2];
              }//end t
              
              double[][][] res=new double[x][y][z];
              // 0.01 is added to every sample because logan divides by the tumour value at each
              // frame. A sample of exactly zero would otherwise give an infinite or NaN point.
              double biais=0.01;//pas de 0 dans image
              for(int i=0;i<x;i++){
                  IJ.showProgress((float)i/x);
                  for(int ii=0;ii<y;ii++){
                    for(int iii=0;iii<z;iii++){
                        double[] tum=new double[nb_im];
                        double[] cont=new double[nb_im];
                        
                        for(int t=0;t<nb_im;t++){
                          // A frame whose image lacks this voxel contributes the bias value alone.
                          try{tum[t]=matT[t][i][ii][iii]+biais;}catch(Exception e){tum[t]=biais;}
                          try{cont[t]=matC[t][i][ii][iii]+biais;}catch(Exception e){cont[t]=biais;};
                        }
                        // Logs the two curves of one fixed voxel position when the loop reaches
                        // it.
                        if(i==11&&ii==5&&iii==21){
                          for(int ty=0;ty<tum.length;ty++) IJ.log("X & Y"+tum[ty]+"   "+cont[ty]);
                        }
                        IJ.log("Voxel traité : "+i+"  "+ii+"  "+iii);
                        // Each voxel gets its own Logan slope minus one, computed from that
                        // voxel's corrected and calibrated time series.
                        res[i][ii][iii]=logan(timetumeur_,tum,timecontrol_,cont,10.0);
                        IJ.log("fin traitement : "+i+"  "+ii+"  "+iii);
                        
                    }
                  }
                }
              mi.display(res);
            }//end logan voxel to voxel
            
            else if (label.equals(" Lammertsma ")){
              long starttime=System.currentTimeMillis();
              timetumeur_=new double[tumeur.image.size()];
              for(int i=0;i<tumeur.image.size();i++) timetumeur_[i]= Double.valueOf(timetumeur.get(i).getText());
              timecontrol_=new double[tumeur.imageControl.size()];
              for(int i=0;i<tumeur.imageControl.size();i++) timecontrol_[i]=Double.valueOf(timecontrol.get(i).getText());
              
              // Same preprocessing as the voxel Logan branch: times from the fields, nb_im pairs,
              // correction then calibration per frame.
              int nb_im=Math.min(tumeur.image.size(),tumeur.imageControl.size());
              double[][][][] matT=new double[nb_im][][][];
              double[][][][] matC=new double[nb_im][][][];
              int x=tumeur.image.get(0).sizeImage[0],y=tumeur.image.get(0).sizeImage[1],z=0;
              
              for(int t=0;t<nb_im;t++){
                matT[t]=tumeur.image.get(t).getMatrice();
                matC[t]=tumeur.imageControl.get(t).getMatrice();
                
                if (!filterhaschanged){//correction contamination
                              try{matT[t]=correctionContamination(matT[t],matC[t],Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));}
                              catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible");}
                }else{//correction contamination
                    try{matC[t]=correctionContamination(matC[t],matT[t],Double.valueOf(R1.getText()),Double.valueOf(R2.getText()));}
                    catch(Exception eue){IJ.log("Warning : Valeur de contamination illisible");}
                          
                }
                double atum=1.0;
                try{atum=Double.valueOf(atumeur.getText());}
                catch(Exception e){}
                double btum=0;
                try{btum=Double.valueOf(btumeur.getText());}
                catch(Exception e){}
                double acont=1.0;
                try{acont=Double.valueOf(acontrol.getText());}
                catch(Exception e){}
                double bcont=0;
                try{bcont=Double.valueOf(bcontrol.getText());}
                catch(Exception e){}
                
                matT[t]=quantificationMeasureIntegration(matT[t],atum,btum);
                matC[t]=quantificationMeasureIntegration(matC[t],acont,bcont);
                if(tumeur.image.get(t).sizeImage[2]>z) z=tumeur.image.get(t).sizeImage[2];
                if(tumeur.imageControl.get(t).sizeImage[2]>z) z=tumeur.imageControl.get(t).sizeImage[2];
              }//end t
              
              double[][][] res=new double[x][y][z];
              double biais=0.01;//pas de 0 dans image
              
                for(int i=0;i<x;i++){
                   IJ.showProgress((float)i/x);
                    for(int ii=0;ii<y;ii++){
                      for(int iii=0;iii<z;iii++){
                        double[] tum=new double[nb_im];
                        double[] cont=new double[nb_im];
                        for(int t=0;t<nb_im;t++){
                          try{tum[t]=matT[t][i][ii][iii]+biais;}catch(Exception e){tum[t]=biais;}
                          try{cont[t]=matC[t][i][ii][iii]+biais;}catch(Exception e){cont[t]=biais;};
                        }
                        IJ.log("Voxel traité : "+i+"  "+ii+"  "+iii);
                        // Logan works as a cheap screen here. The slow genetic fit runs only on
                        // voxels whose Logan estimate is positive, and all other voxels are set to
                        // 0.
                        double tmp=logan(timetumeur_,tum,timecontrol_,cont,10.0);//verif si courbe accroit
                        if (tmp>0){
                           res[i][ii][iii]= fullReferenceAlgoGenetique(timetumeur_,tum,timecontrol_,cont);
                       }else{
                           res[i][ii][iii]=0;
                       }
                        IJ.log("fin traitement : "+i+"  "+ii+"  "+iii);
                        
                      }
                    }
              }//end i
              mi.display(res);
              long endtime = System.currentTimeMillis() ;
              IJ.log("time : "+(endtime - starttime));
          }//end Laarmertsma voxel to voxel
            
            
         }//end evt?
       // Both flags are cleared at the end, so the next scan in run can proceed.
       isbeingThread=false;
       isbeingEvent=false;
   }//end actionPerformed

   /**
    * Subtracts reference·R1 + R2 from each voxel in place and returns the same array. Voxels
    * beyond the reference's extent are left unchanged. Example: value 100, reference 50, R1 0.1
    * and R2 2 give 100 − (5 + 2) = 93.
    */
   private double[][][] correctionContamination(double[][][] imToCorrect,double[][][] imRef,double R1,double R2){
      for(int i=0;i<imToCorrect.length;i++){
         for(int ii=0;ii<imToCorrect[0].length;ii++){
            for(int iii=0;iii<imToCorrect[0][0].length;iii++){
              if (i<imRef.length&&ii<imRef[0].length&&iii<imRef[0][0].length) imToCorrect[i][ii][iii]-=(imRef[i][ii][iii]*R1+R2);
            }}}return imToCorrect;
   }//end corr contam

   /**
    * Applies mat·a + b to every voxel in place and returns the same array. Example: a=2 and b=1
    * turn 3 into 7.
    */
   private double[][][] quantificationMeasureIntegration(double[][][] mat,double a,double b){//Cm=a*V+b
        // The identity case a=1, b=0 returns at once without touching the array.
        if (a!=1||b!=0){//si x'=ax+b   =>   mu'=a*mu et sigma'=a*sigma
           for(int i=0;i<mat.length;i++){
                for(int ii=0;ii<mat[0].length;ii++){
                  for(int iii=0;iii<mat[0][0].length;iii++){
                    mat[i][ii][iii]=mat[i][ii][iii]*a+b;
                  }
                }
           }//fin calcul X'=aX+b
        }//end verif si 1ere droite bisectrice
        return mat;
   }//end quantif measure

   // Fuzzy c-means detection
private double[] FCM(double[][][] mat, int nb_classe){
         // Fuzzy c-means on voxel values, with fuzzifier m=2 and 30 iterations. It returns four
         // numbers: the voxel count and value sum of the highest class, the maximum voxel value
         // and the total sum.
         int i,ii,iii;
         double somTot=0,somme;
         double m=2;
         double[][][][] mu=new double[nb_classe][mat.length][mat[0].length][mat[0][0].length];
         int iter=30;
         double maxi=0;
         for( i=0;i<mat.length;i++){
             for( ii=0;ii<mat[0].length;ii++){
                  for( iii=0;iii<mat[0][0].length;iii++) {
                     somTot+=mat[i][ii][iii];
                     try{
                       if (mat[i][ii][iii]>maxi)maxi=mat[i][ii][iii];
                     }catch(Exception ex){IJ.log("ERROR : some images have not the same size");}
                  }
             }
         }
         double[] centre=new double[nb_classe];
         for( int j=0;j<nb_classe;j++){
             // Initial centres are drawn uniformly in [0, max) and sorted, so class 0 is the
             // lowest intensity and class nb_classe−1 the highest.
             centre[j]=Math.random()*maxi;
         }
         Arrays.sort(centre);
         for( int t=0;t<iter;t++){
            for( i=0;i<mat.length;i++){
                for( ii=0;ii<mat[0].length;ii++){
                  for( iii=0;iii<mat[0][0].length;iii++) {
                    for( int j=0;j<nb_classe;j++) {
                       somme=0;
                       for( int jj=0;jj<nb_classe;jj++){
                           // The membership of class j is 1 / Σ (|x−c_j| / |x−c_jj|)². Example
                           // with centres 10 and 30 and x=15: for j=0 the squared ratios are 1 and
                           // 1/9, so mu_0 = 0.9; for j=1 they are 9 and 1, so mu_1 = 0.1.
                           somme+=Math.pow(Math.abs(mat[i][ii][iii]-centre[j])/Math.abs(mat[i][ii][iii]-centre[jj]),2/(m-1));
                       }
                       mu[j][i][ii][iii]=1/somme;
                    }
                  }
                }
            }
            for( int j=0;j<nb_classe;j++){
                double somme1=0,somme2=0;
                for( i=0;i<mat.length;i++){
                    for( ii=0;ii<mat[0].length;ii++){
                       for( iii=0;iii<mat[0][0].length;iii++) {
                          somme1+=mat[i][ii][iii]*mu[j][i][ii][iii];
                          somme2+=mu[j][i][ii][iii];
                       }
                    }
                }
                // A class with zero total membership stops the centre update for the remaining
                // classes of this iteration. The iteration loop itself continues.
                if (somme2==0) {
                  IJ.log("probleme FCM : somme nulle. algo stopped");
                  break;
                }
                centre[j]=somme1/somme2;
            }
             // Centres are sorted again each iteration, so the class order keeps following
             // intensity.
             Arrays.sort(centre);
         }//end iter

         for(i=0;i<mat.length;i++){
                    for(ii=0;ii<mat[0].length;ii++){
                       for(iii=0;iii<mat[0][0].length;iii++) {
                          // Values beyond the outer centres get crisp membership. A value above
                          // the top centre belongs wholly to the top class; one below the lowest
                          // centre belongs wholly to class 0.
                          if (mat[i][ii][iii]>centre[nb_classe-1]){
                              mu[nb_classe-1][i][ii][iii]=1;
                              for( int j=0;j<nb_classe-1;j++){
                                   mu[j][i][ii][iii]=0;
                              }
                          }//end if taille tumeur
                          if (mat[i][ii][iii]<centre[0]){
                              mu[0][i][ii][iii]=1;
                              for( int j=1;j<nb_classe;j++){
                                   mu[j][i][ii][iii]=0;
                              }
                          }//end if noise
                       }
                    }
                }//end for

         double[] countvox=new double[nb_classe];
         double[] sommePonder=new double[nb_classe];
         
         for( int j=0;j<nb_classe;j++){
           sommePonder[j]=0;
           countvox[j]=0;
         }
         
         for( i=0;i<mat.length;i++){
                    for( ii=0;ii<mat[0].length;ii++){
                       for( iii=0;iii<mat[0][0].length;iii++) {
                         // Hard assignment to the class with the largest membership; a tie keeps
                         // the lower index.
                         int maxcl=0;
                         for(int j=1;j<nb_classe;j++){
                            if (mu[j][i][ii][iii]>mu[maxcl][i][ii][iii]) maxcl=j;
                         }
                         //evaluate sum in each class
                         sommePonder[maxcl]+=mat[i][ii][iii];
                         countvox[maxcl]+=1;
                       }
                    }
                }//end for
         for( int j=0;j<nb_classe;j++){
         }
         double[] res=new double[4];
         res[0]=countvox[nb_classe-1];
         res[1]=sommePonder[nb_classe-1];
         res[2]=maxi;
         res[3]=somTot;
         return res;
   }//end FCM

    /**
     * SRTM fit of a tumour curve against a control curve, by a genetic search over R1, k2 and BP
     * in which SRTMestime refines each candidate. Returns {BP, k2/R1} of the best candidate seen
     * in any generation.
     */
    double[] srtmAlgoGenetique(double[] tumeurX, double[] tumeurY,double[] controlX, double[] controlY){
        int nb_param=3;
        //converts minutes into seconds
        double[] tnew=new double[tumeurX.length];
        double[] cnew=new double[controlX.length];
        for(int i=0;i<tumeurX.length;i++) tnew[i]=tumeurX[i]*60;
        for(int i=0;i<controlX.length;i++) cnew[i]=controlX[i]*60;
        //resample data
        double timesecond=tnew[tnew.length-1]-tnew[0];
        // The curves are resampled on a uniform 40 s grid, so the convolution in SRTMestime can
        // use a constant step.
        double pas=40;//secondes
        int nbEnPlus=0;
        // nbEnPlus counts grid points up to the first frame, so resampling starts at the first
        // multiple of pas beyond t0 + 1 s. Example: a first frame at 1 min = 60 s gives nbEnPlus 2
        // and a first sample at 80 s; a first frame at 0 gives 1 and 40 s.
        double delta=tnew[0]-pas;
        while(delta>=-1){
            nbEnPlus++;
            delta-=pas;
        }
        nbEnPlus++;
        // size is the number of whole steps in the sampled span. Frames from 1 to 31 min span 1800
        // s, which gives 45 samples.
        int size=(int)(timesecond/pas);
        double[]X=new double[size+nbEnPlus];
        double[]tumeurYsurech=new double[size];
        double[]estimee=new double[size];
        double[]controlYsurech=new double[size];
        for(int i=0;i<size+nbEnPlus;i++) X[i]=(pas)*i;//begin at 0
        //resample
        double poids1,poids2,som;
        int pluspres=0;
        for(int i=0;i<size;i++){
            // pluspres moves forward when the frame two ahead is closer than the current one, so
            // pluspres and pluspres+1 are the frames nearest the grid time. This needs at least
            // two frames.
            if (((pluspres+2)<tnew.length)&&(Math.abs(tnew[pluspres+2]-X[i])<Math.abs(tnew[pluspres]-X[i]))) pluspres++;
            // Weights of 1/(1+Δt²) fall off fast, so the nearer frame dominates. Example: a grid
            // point at 80 s between frames at 60 and 120 s gives raw weights 1/401 and 1/1601,
            // which normalize to about 0.8 and 0.2.
            poids1=1/(1+Math.pow(tnew[pluspres]-X[i+nbEnPlus],2));
            poids2=1/(1+Math.pow(tnew[pluspres+1]-X[i+nbEnPlus],2));
            som=poids1+poids2;
            poids1=poids1/som;
            poids2=poids2/som;
            tumeurYsurech[i]=poids1*tumeurY[pluspres]+poids2*tumeurY[pluspres+1];
        }
        pluspres=0;
        for(int i=0;i<size;i++){
            if (((pluspres+2)<cnew.length)&&(Math.abs(cnew[pluspres+2]-X[i+nbEnPlus])<Math.abs(cnew[pluspres]-X[i+nbEnPlus]))) pluspres++;
            poids1=1/(1+Math.pow(cnew[pluspres]-X[i+nbEnPlus],2));
            poids2=1/(1+Math.pow(cnew[pluspres+1]-X[i+nbEnPlus],2));
            // On the control curve, a grid time before frame pluspres takes that frame alone, and
            // one after frame pluspres+1 takes the later frame alone.
            if (cnew[pluspres]>X[i+nbEnPlus]){poids2=0; poids1=1;}
            if (cnew[pluspres+1]<X[i+nbEnPlus]){poids2=1; poids1=0;}
            som=poids1+poids2;
            poids1=poids1/som;
            poids2=poids2/som;
            controlYsurech[i]=poids1*controlY[pluspres]+poids2*controlY[pluspres+1];
        }
        // Grid times go back to minutes, the unit of the rate constants. pas stays in seconds, and
        // SRTMestime divides it by 60.
        for(int i=0;i<size+nbEnPlus;i++) X[i]=X[i]/60.0;//output in minutes
        
        int nb_pop=24;
        double[] k2=new double[nb_pop];//mn-1
        double[] BP=new double[nb_pop];
        double[] R1=new double[nb_pop];
        double[] error=new double[nb_pop];
        double[] newk2=new double[nb_pop];//mn-1
        double[] newBP=new double[nb_pop];
        double[] newR1=new double[nb_pop];
        double[] newerror=new double[nb_pop];
        // The initial population is drawn uniformly: R1 and BP in [0, 50), k2 in [0, 3).
        for(int ppl=0;ppl<nb_pop;ppl++){
            R1[ppl]=Math.random()*50.0;
            k2[ppl]=Math.random()*3.0;
            BP[ppl]=Math.random()*50.0;
        }
        //recherche optimale
        int taille=size;
        double R1fin=0,k2fin=0,BPfin=0,errorfin=0;
        double sommeErr;
        int iter=5;
        // Five generations. Each one runs one thread per candidate and waits for all of them with
        // join, then ranks, selects, crosses and mutates.
        for(int t=0;t<iter;t++){
            sommeErr=0;
            SRTMestime[] srtmestime=new SRTMestime[nb_pop];
            Thread[] th=new Thread[nb_pop];
            for(int ppl=0;ppl<nb_pop;ppl++){
                // All candidates share X, the resampled curves and the estimee buffer. They only
                // read the first three; estimee ends up holding whichever candidate wrote last.
                srtmestime[ppl]=new SRTMestime(R1[ppl],k2[ppl],BP[ppl],6,pas,taille,X,controlYsurech,tumeurYsurech,estimee);
                th[ppl]= new Thread(srtmestime[ppl]);
                th[ppl].start();
            }//end estime
            for(int ppl=0;ppl<nb_pop;ppl++){
                try{th[ppl].join();}
                catch(Exception e){IJ.log("probleme Thread.join() SRTM estime");}
            }//end thread joining
            for(int ppl=0;ppl<nb_pop;ppl++){
                double[] res=srtmestime[ppl].resultat;
                newR1[ppl]=res[0];
                newk2[ppl]=res[1];
                newBP[ppl]=res[2];
                // Fitness is the inverse square root of the residual sum of squares: a sum of 4
                // gives 0.5, so smaller residuals rank higher. NaN sums are left out of the
                // normalizing total.
                newerror[ppl]=1/Math.sqrt(res[3]);//l'erreur est inversée
                if (!Double.isNaN(res[3])) sommeErr+=newerror[ppl];
            }
            // Bubble sort in descending order of fitness. A NaN in the earlier slot is always
            // swapped back, so NaN candidates sink to the end.
            for(int ppl=0;ppl<nb_pop;ppl++){//range
                for(int ppll=1;ppll<(nb_pop-ppl);ppll++){
                    if (newerror[ppll]>newerror[ppll-1]||Double.isNaN(newerror[ppll-1])){
                       double tmp=newerror[ppll];newerror[ppll]=newerror[ppll-1];newerror[ppll-1]=tmp;
                       tmp=newR1[ppll];
                       newR1[ppll]=newR1[ppll-1];
                       newR1[ppll-1]=tmp;
                       tmp=newk2[ppll];
                       newk2[ppll]=newk2[ppll-1];
                       newk2[ppll-1]=tmp;
                       tmp=newBP[ppll];
                       newBP[ppll]=newBP[ppll-1];
                       newBP[ppll-1]=tmp;
                    }}}
            // The best candidate seen in any generation is kept apart from the population, so
            // later generations cannot lose it.
            if (errorfin<newerror[0]){
                errorfin=newerror[0];
                R1fin=newR1[0];
                k2fin=newk2[0];
                BPfin=newBP[0];
            }
            // Fitness becomes a cumulative distribution for roulette selection. Example: fitnesses
            // 0.5, 0.3 and 0.2 summing to 1 give 0.5, 0.8 and 1.0, and a draw of 0.65 picks index
            // 1.
            newerror[0]/=sommeErr;
            for(int ppl=1;ppl<nb_pop;ppl++){
                newerror[ppl]/=sommeErr;
                newerror[ppl]+=newerror[ppl-1];
            }
            for(int ppl=0;ppl<nb_pop;ppl++){
                //select ppl as function of error
                double num=Math.random();
                // Roulette pick: the first index whose cumulative fitness reaches the uniform
                // draw. The picks overwrite the population, so a strong candidate can appear
                // several times.
                int id=0;
                while (newerror[id]<num) id++;
                R1[ppl]=newR1[id];
                k2[ppl]=newk2[id];
                BP[ppl]=newBP[id];
                if(id==0) error[ppl]=newerror[id];
                else error[ppl]=newerror[id]-newerror[id-1];
            }//end range
            //reproduction et mutation
            for(int ppl=0;ppl<(nb_pop-1);ppl+=2){//2 parents
                // Crossover on neighbouring pairs (0,1), (2,3) and so on: with probability 0.5, a
                // pair swaps one parameter chosen uniformly among the three.
                if(Math.random()<0.5){
                    int id=(int)(Math.random()*3)+1;
                    double tmp=0;
                    switch (id){
                       case 1: tmp=R1[ppl];R1[ppl]=R1[ppl+1];R1[ppl+1]=tmp;break;
                       case 2: tmp=k2[ppl];k2[ppl]=k2[ppl+1];k2[ppl+1]=tmp;break;
                       case 3: tmp=BP[ppl];BP[ppl]=BP[ppl+1];BP[ppl+1]=tmp;break;
                       default: tmp=k2[ppl];k2[ppl]=k2[ppl+1];k2[ppl+1]=tmp;break;
                    }}}//karyotype interchangeable
            // Mutation with probability 0.2. id 0 falls to the default branch, so k2 is the target
            // of half of all mutations. The increments are always positive: exp(−U/4) lies in
            // about (0.78, 1] and exp(−U/0.2) in about (0.0067, 1].
            for(int ppl=0;ppl<nb_pop;ppl++){
                if(Math.random()<0.2){//probabilité mutation
                    int id=(int)(Math.random()*4);
                    double tmp=0;
                    switch (id){
                       case 1: R1[ppl]+=Math.exp(-Math.random()/4);break;
                       case 2: k2[ppl]+=Math.exp(-Math.random()/0.2);break;
                       case 3: BP[ppl]+=Math.exp(-Math.random()/4);break;
                       default: k2[ppl]+=Math.exp(-Math.random()/0.2);break;
                    }//end switch
                }//end if mutation
            }//end end mutation
        }//end for overGeneration
          // Returns BP of the best candidate and its k2/R1 ratio. If no generation produced a
          // positive fitness, both stay 0 and the ratio is NaN.
          double k2prime=k2fin/R1fin;
        double machin[]={(BPfin),k2prime};
        return machin;
    }

    /**
     * Genetic search over the four-parameter reference model R1, k2, k3, k4, with each candidate
     * refined by Fullreferenceestime. Returns k3/k4 of the best candidate and logs the fitted
     * curve.
     */
    double fullReferenceAlgoGenetique(double[] tumeurX, double[] tumeurY,double[] controlX, double[] controlY){
        int nb_param=4;
        
        //converts minutes into seconds
        double[] tnew=new double[tumeurX.length];
        double[] cnew=new double[controlX.length];
        for(int i=0;i<tumeurX.length;i++) tnew[i]=tumeurX[i]*60;
        for(int i=0;i<controlX.length;i++) cnew[i]=controlX[i]*60;
        //resample data
        double timesecond=tnew[tnew.length-1]-tnew[0];
        // A finer 20 s grid than the SRTM search. Example: a first frame at 60 s gives nbEnPlus 4
        // and samples from 80 s; frames from 1 to 31 min give size 90, ending at 1860 s.
        double pas=20;//secondes
        int nbEnPlus=0;
        double delta=tnew[0]-pas;
        while(delta>=-1){
            nbEnPlus++;
            delta-=pas;
        }
        nbEnPlus++;
        int size=(int)(timesecond/pas);
        double[]X=new double[size+nbEnPlus];
        double[]tumeurYsurech=new double[size];
        double[]estimee=new double[size];
        double[]controlYsurech=new double[size];
        for(int i=0;i<size+nbEnPlus;i++) X[i]=(pas)*i;//begin at 0
        //resample
        double poids1,poids2,som;
        int pluspres=0;
        for(int i=0;i<size;i++){
            if (((pluspres+2)<tnew.length)&&(Math.abs(tnew[pluspres+2]-X[i+nbEnPlus])<Math.abs(tnew[pluspres]-X[i+nbEnPlus]))) pluspres++;
            poids1=1/(1+(tnew[pluspres]-X[i+nbEnPlus])*(tnew[pluspres]-X[i+nbEnPlus]));
            poids2=1/(1+(tnew[pluspres+1]-X[i+nbEnPlus])*(tnew[pluspres+1]-X[i+nbEnPlus]));
            som=poids1+poids2;
            poids1=poids1/som;
            poids2=poids2/som;
            tumeurYsurech[i]=poids1*tumeurY[pluspres]+poids2*tumeurY[pluspres+1];
        }
        pluspres=0;
        for(int i=0;i<size;i++){
            if (((pluspres+2)<cnew.length)&&(Math.abs(cnew[pluspres+2]-X[i+nbEnPlus])<Math.abs(cnew[pluspres]-X[i+nbEnPlus]))) pluspres++;
            poids1=1/(1+(cnew[pluspres]-X[i+nbEnPlus])*(cnew[pluspres]-X[i+nbEnPlus]));
            poids2=1/(1+(cnew[pluspres+1]-X[i+nbEnPlus])*(cnew[pluspres+1]-X[i+nbEnPlus]));
            if (cnew[pluspres]>X[i+nbEnPlus]){poids2=0; poids1=1;}
            if (cnew[pluspres+1]<X[i+nbEnPlus]){poids2=1; poids1=0;}
            som=poids1+poids2;
            poids1=poids1/som;
            poids2=poids2/som;
            controlYsurech[i]=poids1*controlY[pluspres]+poids2*controlY[pluspres+1];
        }
        for(int i=0;i<size+nbEnPlus;i++) X[i]=X[i]/60.0;//output in minutes
        
        //minim by Genetic algo
        int nb_pop=256;
        
        double[] R1=new double[nb_pop];
        double[] k2=new double[nb_pop];//mn-1
        double[] k3=new double[nb_pop];
        double[] k4=new double[nb_pop];
        double[] error=new double[nb_pop];
                
        double[] newR1=new double[nb_pop];
        double[] newk2=new double[nb_pop];
        double[] newk3=new double[nb_pop];
        double[] newk4=new double[nb_pop];
        double[] newerror=new double[nb_pop];
        // k4 is drawn as k3 divided by U·50, so the starting ratio k3/k4 is uniform in [0, 50).
        for(int ppl=0;ppl<nb_pop;ppl++){
            R1[ppl]=Math.random()*40.0;
            k2[ppl]=Math.random()*3.0;
            k3[ppl]=Math.random()*100.0;
            k4[ppl]=k3[ppl]/(Math.random()*50.0);
        }
        //recherche optimale
        
        int taille=size;
        double R1fin=0,k2fin=0,k3fin=0,k4fin=0;
        double errorfin=0,sommeErr;
        
        int iter=5;
        for(int t=0;t<iter;t++){
            sommeErr=0;
            Fullreferenceestime[] fullestime=new Fullreferenceestime[nb_pop];
            Thread[] th=new Thread[nb_pop];
            
            for(int ppl=0;ppl<nb_pop;ppl++){
                // Candidates get only 4 Gauss-Newton rounds during the search; the final
                // refinement below allows 6.
                fullestime[ppl]=new Fullreferenceestime(R1[ppl],k2[ppl],k3[ppl],k4[ppl],4,pas,taille,X,controlYsurech,tumeurYsurech,estimee);
                th[ppl]= new Thread(fullestime[ppl]);
                th[ppl].start();
            }//end estime
            for(int ppl=0;ppl<nb_pop;ppl++){
                try{th[ppl].join();}
                catch(Exception e){IJ.log("probleme Thread.join() SRTM estime");}
            }//end thread joining
            for(int ppl=0;ppl<nb_pop;ppl++){
                double[] res=fullestime[ppl].resultat;
                newR1[ppl]=res[0];
                newk2[ppl]=res[1];
                newk3[ppl]=res[2];
                newk4[ppl]=res[3];
                // res[4] is the residual sum of squares, and fitness follows the same
                // inverse-square-root rule as in the SRTM search.
                newerror[ppl]=1/Math.sqrt(res[4]);//l'erreur est inversée
                if (!Double.isNaN(res[3])) sommeErr+=newerror[ppl];
            }
            for(int ppl=0;ppl<nb_pop;ppl++){//range
                for(int ppll=1;ppll<(nb_pop-ppl);ppll++){
                    if (newerror[ppll]>newerror[ppll-1]||Double.isNaN(newerror[ppll-1])){
                       double tmp=newerror[ppll];newerror[ppll]=newerror[ppll-1];newerror[ppll-1]=tmp;
                       tmp=newR1[ppll];
                       newR1[ppll]=newR1[ppll-1];
                       newR1[ppll-1]=tmp;
                       tmp=newk2[ppll];
                       newk2[ppll]=newk2[ppll-1];
                       newk2[ppll-1]=tmp;
                       tmp=newk3[ppll];
                       newk3[ppll]=newk3[ppll-1];
                       newk3[ppll-1]=tmp;
                       tmp=newk4[ppll];
                       newk4[ppll]=newk4[ppll-1];
                       newk4[ppll-1]=tmp;
                    }}}
            // The best-ever candidate is kept outside the population, as in the SRTM search.
            if (errorfin<newerror[0]){
                errorfin=newerror[0];
                R1fin=newR1[0];
                k2fin=newk2[0];
                k3fin=newk3[0];
                k4fin=newk4[0];
            }
            newerror[0]/=sommeErr;
            for(int ppl=1;ppl<nb_pop;ppl++){
                newerror[ppl]/=sommeErr;
                newerror[ppl]+=newerror[ppl-1];
            }
            for(int ppl=0;ppl<nb_pop;ppl++){
                //select ppl as function of error
                double num=Math.random();
                // Same roulette selection as the SRTM search, over 256 candidates.
                int id=0;
                while (newerror[id]<num) id++;
		R1[ppl]=newR1[id];
                k2[ppl]=newk2[id];
		k3[ppl]=newk3[id];
		k4[ppl]=newk4[id];
                if(id==0) error[ppl]=newerror[id];
                else error[ppl]=newerror[id]-newerror[id-1];
            }//end range
            //reproduction et mutation
            for(int ppl=0;ppl<(nb_pop-1);ppl+=2){//2 parents
                // Crossover swaps one of the four parameters within a pair, chosen uniformly.
                if(Math.random()<0.5){
                    int id=(int)(Math.random()*4)+1;
                    double tmp=0;
                    switch (id){
                       case 1: tmp=R1[ppl];R1[ppl]=R1[ppl+1];R1[ppl+1]=tmp;break;
                       case 2: tmp=k2[ppl];k2[ppl]=k2[ppl+1];k2[ppl+1]=tmp;break;
                       case 3: tmp=k3[ppl];k3[ppl]=k3[ppl+1];k3[ppl+1]=tmp;break;
                       case 4: tmp=k4[ppl];k4[ppl]=k4[ppl+1];k4[ppl+1]=tmp;break;
                       default: tmp=k2[ppl];k2[ppl]=k2[ppl+1];k2[ppl+1]=tmp;break;
                    }}}//end croisement
            for(int ppl=0;ppl<nb_pop;ppl++){
                if(Math.random()<0.2){//probabilité mutation
                    // Mutation picks each of the four parameters with equal chance and adds a
                    // positive step: about (0.78, 1] for R1, k3 and k4, and (0.0067, 1] for k2.
                    int id=(int)(Math.random()*4)+1;
                    double tmp=0;
                    switch (id){
                       case 1: R1[ppl]+=Math.exp(-Math.random()/4);break;
                       case 2: k2[ppl]+=Math.exp(-Math.random()/0.2);break;
                       case 3: k3[ppl]+=Math.exp(-Math.random()/4);break;
                       case 4: k4[ppl]+=Math.exp(-Math.random()/4);break;
                       default: k2[ppl]+=Math.exp(-Math.random()/0.2);break;
                    }//end switch
                }//end if mutation
            }//end end mutation
            
        }//end for overGeneration
        
         // Runs the best parameters once more on this thread with 6 rounds, which leaves that
         // fit's model curve in estimee for the FIT log lines. The returned ratio still uses the
         // stored best parameters, not result.resultat.
         Fullreferenceestime result=new Fullreferenceestime(R1fin,k2fin,k3fin,k4fin,6,pas,taille,X,controlYsurech,tumeurYsurech,estimee);
         result.run();
         
         for(int u=0;u<estimee.length;u++){
            // Each FIT line gives the grid time in minutes, then the control, tumour and model
            // values, separated by semicolons.
            IJ.log("FIT;"+X[u]+";"+controlYsurech[u]+";"+tumeurYsurech[u]+";"+estimee[u]+"\n");
         }
       
        IJ.log("res : "+R1fin+"   "+k2fin+"   "+k3fin+"   "+k4fin);
        
        long endtime= System.currentTimeMillis();
        // k3/k4 is the binding estimate; k4 = 0 gives an infinite or NaN result.
        return k3fin/k4fin;
    }

    /**
     * Logan fit with a reference region and a known k2prime. It plots ∫Ct/Ct against (∫Cr +
     * Cr/k2prime)/Ct and returns slope − 1. Each round drops one more leading frame, until the
     * summed relative error falls to percent/100.
     */
    double loganReference(double[] tumeurXp, double[] tumeurYp,double[] controlXp, double[] controlYp,double k2prime,double percent){
      double BP=0;
      double ecart=0;
      int k=0;
      
      
      do{
        double[] tumeurX=new double[tumeurXp.length-k];
        double[] tumeurY=new double[tumeurYp.length-k];
        double[] controlX=new double[controlXp.length-k];
        double[] controlY=new double[controlYp.length-k];
        
        // Round k works on copies that start at frame k.
        for(int j=0,jj=k;j<tumeurX.length;j++,jj++) tumeurX[j]=tumeurXp[jj];
        for(int j=0,jj=k;j<tumeurY.length;j++,jj++) tumeurY[j]=tumeurYp[jj];
        for(int j=0,jj=k;j<controlX.length;j++,jj++) controlX[j]=controlXp[jj];
        for(int j=0,jj=k;j<controlY.length;j++,jj++) controlY[j]=controlYp[jj];
        
        
        
        int taille=Math.min(tumeurX.length,controlX.length);
        int nb_param=2;
        
        double[] B={1.0,1.0};      //b1   b2
        
        
        
        double[] sommeTumeurY=new double[tumeurY.length];
        sommeTumeurY[0]=tumeurY[0]*tumeurX[0];
        double[] sommeControlY=new double[controlY.length];
        sommeControlY[0]=controlY[0]*controlX[0];
        
        for(int j=1;j<tumeurY.length;j++){
          // Running integral by rectangles over the frame intervals, starting with y0·x0 for the
          // span from time 0. Example: times 1, 2, 4 with values 3, 5, 2 give 3, 8, 12.
          sommeTumeurY[j]=(sommeTumeurY[j-1]+tumeurY[j]*(tumeurX[j]-tumeurX[j-1]));
        }//end sommes tumeurs
        
        for(int j=1;j<controlY.length;j++){
          sommeControlY[j]=(sommeControlY[j-1]+controlY[j]*(controlX[j]-controlX[j-1]));
        }//end sommes controles
        //calcul de Y et X pour la droite logan
        double[] Y=new double[taille];
        double[] X=new double[taille];
        for(int j=0;j<taille;j++){
                Y[j]=sommeTumeurY[j]/tumeurY[j];
                // The reference term adds Cr/k2prime before dividing by the target value, so
                // k2prime must be non-zero.
                X[j]=(sommeControlY[j]+controlY[j]/k2prime)/tumeurY[j];
        }
        
        double[][] r=new double[X.length][1];
        ecart=0;
           
        double[][] jacobian=new double[X.length][nb_param];
        //[dr/db1    dr/db2]
        for(int j=0;j<X.length;j++){
                  r[j][0]=(Y[j]-( (B[0]*X[j])+B[1] ));
                  jacobian[j][0]=X[j];
                  jacobian[j][1]=1;
          }//end j
          double sommecarre=0;
          
          for(int j=0;j<X.length;j++) sommecarre+=r[j][0]*r[j][0];
          
          Matrixe J=new Matrixe(jacobian);
          Matrixe Jt=Matrixe.transpose(J);
          Matrixe Jprod=Jt.times(J);
          Matrixe Jinv = null;
          try{Jinv=Matrixe.inverse(Jprod);}catch(Exception ee){IJ.log("probleme inversion matrix");}
          
          Matrixe R = new Matrixe(r);
          Matrixe Jprod2=Jt.times(R);
          // As in logan, one step from B=(1,1) gives the least-squares line directly.
          Matrixe fin = Jinv.times(Jprod2);
          
          B[0]+=fin.getValueAt(0,0);
          B[1]+=fin.getValueAt(1,0);
          ecart=0;
          
          // Unlike logan, the relative errors are summed here rather than averaged, so the same
          // threshold is stricter when more frames are fitted.
          for(int j=0;j<X.length;j++) ecart+=Math.abs((Y[j]-( (B[0]*X[j])+B[1] )) / Y[j] );
          // Once k reaches length − 4 the search gives up and returns the BP of the previous
          // round, or 0 if there was none.
          if(k==tumeurXp.length-4){
              IJ.log("probleme convergence logan");
              return BP;
          }
          BP=B[0]-1;
          k++;
          IJ.log("ecart"+ecart);
      }while (ecart>percent/100.0);
      
        return BP;
    }

    /**
     * Logan graphical fit against a reference curve without k2prime. X is the running sum of the
     * reference divided by the target value, Y the running sum of the target divided by the target
     * value, and BP = slope − 1. Leading frames are dropped one per round, until the mean relative
     * error is at most percent/100.
     */
    double logan(double[] tumeurXp, double[] tumeurYp,double[] controlXp, double[] controlYp,double percent){
      
      int taille=Math.min(tumeurXp.length,controlXp.length);
      
      double[] sommeTumeurY=new double[tumeurYp.length];
      sommeTumeurY[0]=tumeurYp[0];
      double[] sommeControlY=new double[controlYp.length];
      sommeControlY[0]=controlYp[0];
      
      for(int j=1;j<tumeurYp.length;j++){
        // The running sums add raw samples without frame durations, so they equal integrals only
        // for frames one time unit apart. Example: 2, 4, 6 give 2, 6, 12.
        sommeTumeurY[j]=(sommeTumeurY[j-1]+tumeurYp[j]);
        IJ.log("somtum "+sommeTumeurY[j] +"  ="+sommeTumeurY[j-1]+" + "+tumeurYp[j]);
      }//end sommes tumeurs
      
      for(int j=1;j<controlYp.length;j++){
        sommeControlY[j]=(sommeControlY[j-1]+controlYp[j]);
      }//end sommes controles
      
        double[] XX=new double[taille];
        double[] YY=new double[taille];
        
        double[] Y=new double[taille];
        double[] X=new double[taille];
        for(int j=0;j<taille;j++){
                // Example: target values 2 and 4 with reference values 1 and 3 give Y = 1 and 1.5,
                // and X = 0.5 and 1.
                Y[j]=sommeTumeurY[j]/tumeurYp[j];
                X[j]=sommeControlY[j]/tumeurYp[j];
                YY[j]=sommeTumeurY[j]/tumeurYp[j];
                XX[j]=sommeControlY[j]/tumeurYp[j];
        }
      double BP=0;
      double ecart=0;
      int k=0;
      do{
        // Each round shortens the arrays by one and copies from index k, so round k fits XX[k ..
        // taille−2]. With 10 frames, round 0 uses the 9 points 0–8 and round 2 uses the 7 points
        // 2–8.
        X=new double[X.length-1];
        Y=new double[Y.length-1];
       
        
        for(int j=0,jj=k;j<X.length;j++,jj++) X[j]=XX[jj];
        for(int j=0,jj=k;j<Y.length;j++,jj++) {
           Y[j]=YY[jj];
           IJ.log("X/Y : "+X[j]+"   "+Y[j]);
        }
        
        taille=Math.min(X.length,Y.length);
        
        int nb_param=2;
        
        double[] B={1.0,1.0};      //b1   b2
        
        double[][] r=new double[X.length][1];
           
        double[][] jacobian=new double[X.length][nb_param];
        //[dr/db1    dr/db2]
        for(int j=0;j<X.length;j++){
                  // A single Gauss-Newton step from B=(1,1) on a linear model lands on the
                  // ordinary least-squares line, so no inner iteration is needed. A singular matrix
                  // gives a NaN inverse, so the line comes out NaN.
                  r[j][0]=(Y[j]-( (B[0]*X[j])+B[1] ));
                  jacobian[j][0]=X[j];
                  jacobian[j][1]=1;
          }//end j
          double sommecarre=0;
          
          for(int j=0;j<X.length;j++) sommecarre+=r[j][0]*r[j][0];
          
          Matrixe J=new Matrixe(jacobian);
          Matrixe Jt=Matrixe.transpose(J);
          Matrixe Jprod=Jt.times(J);
          Matrixe Jinv = null;
          try{Jinv=Matrixe.inverse(Jprod);}catch(Exception ee){IJ.log("probleme inversion matrix");}
          
          Matrixe R = new Matrixe(r);
          Matrixe Jprod2=Jt.times(R);
          Matrixe fin = Jinv.times(Jprod2);
          
          B[0]+=fin.getValueAt(0,0);
          B[1]+=fin.getValueAt(1,0);
          ecart=0;
          
          // ecart is the mean of |residual / Y| over the fitted points. With percent 10, the loop
          // stops at a mean relative error of 0.1 or less.
          for(int j=0;j<X.length;j++) ecart+=Math.abs((Y[j]-( (B[0]*X[j])+B[1] )) / Y[j] );
          ecart=ecart/X.length;
          // The search stops at k = length − 4, logs every X/Y pair and returns. With 10 frames
          // that is k = 6, whose window would be frames 6–8.
          if(k==tumeurXp.length-4){
            for(int ui=0;ui<XX.length;ui++){
              IJ.log("val;"+XX[ui]+";"+YY[ui]);
            }
              IJ.log("probleme convergence logan");
          
              return BP;
          }
          // BP is updated only after the give-up check, so the value returned there belongs to
          // round k−1.
          BP=B[0]-1;
          k++;
          IJ.log("k " +k+"  "+ecart+"   "+sommecarre+"   "+percent/100.0+"   "+X.length+"    y= "+B[0]+" .x + "+B[1]);
      }while (ecart>percent/100.0);
      
      return BP;
    }
    
    /**
     * One-shot Logan fit over all frames, using the same running sums as logan. It logs the
     * intermediate sums and constructs a TraceurCourbe from the X and Y points, and returns slope
     * − 1 without trimming any frames.
     */
    double loganCourbe(double[] tumeurX, double[] tumeurY,double[] controlX, double[] controlY){
      
      int taille=Math.min(tumeurX.length,controlX.length);
      int nb_param=2;
      
      double[] B={1.0,1.0};      //b1   b2
      
      double[] sommeTumeurY=new double[tumeurY.length];
      sommeTumeurY[0]=tumeurY[0];
      double[] sommeControlY=new double[controlY.length];
      sommeControlY[0]=controlY[0];
      
      for(int j=1;j<tumeurY.length;j++){
        sommeTumeurY[j]=(sommeTumeurY[j-1]+tumeurY[j]);
        IJ.log("sommeTumeurY : "+tumeurY[j]+"   "+sommeTumeurY[j]);
      }//end sommes tumeurs
      
      for(int j=1;j<controlY.length;j++){
        sommeControlY[j]=(sommeControlY[j-1]+controlY[j]);
        IJ.log("sommeControlY : "+controlY[j]+"   "+sommeControlY[j]);
      }//end sommes controles
      
        double[] Y=new double[taille];
        double[] X=new double[taille];
        for(int j=0;j<taille;j++){
                Y[j]=sommeTumeurY[j]/tumeurY[j];
                X[j]=sommeControlY[j]/tumeurY[j];
                IJ.log("X/Y : "+X[j]+"   "+Y[j]);
                
        }
        TraceurCourbe cc=new TraceurCourbe(X,Y);
        
        double[][] r=new double[taille][1];
           
        double[][] jacobian=new double[X.length][nb_param];
        for(int j=0;j<X.length;j++){
                  r[j][0]=(Y[j]-( (B[0]*X[j])+B[1] ));
                  jacobian[j][0]=X[j];
                  jacobian[j][1]=1;
                  //rj=y-(b1*x+b2)
                  //drj/db1 = x
                  //drj/db2 = 1
          }//end j
          // sommecarre is computed at the starting B=(1,1), before the step, so the logged r2 is
          // the residual of y = x + 1 rather than of the fitted line.
          double sommecarre=0;
          
          for(int j=0;j<X.length;j++) sommecarre+=r[j][0]*r[j][0];
          
          Matrixe J=new Matrixe(jacobian);
          Matrixe Jt=Matrixe.transpose(J);
          Matrixe Jprod=Jt.times(J);
          Matrixe Jinv = null;
          try{Jinv=Matrixe.inverse(Jprod);}catch(Exception ee){IJ.log("probleme inversion matrix");}
          
          Matrixe R = new Matrixe(r);
          Matrixe Jprod2=Jt.times(R);
          Matrixe fin = Jinv.times(Jprod2);
          
          B[0]+=fin.getValueAt(0,0);
          B[1]+=fin.getValueAt(1,0);
          IJ.log("r2 = "+sommecarre);
          
          IJ.log("BP = "+(B[0]-1));
          IJ.log("int' = "+B[1]);
         
          return (B[0]-1);
    }
    
    /**
     * Straight-line least squares of tumeurY on tumeurX. One Gauss-Newton step from (0.9, 0.2)
     * reaches the exact solution because the model is linear. The slope, the intercept and the
     * residual at the start point are logged; nothing is returned.
     */
    void moindrecarreLineaire(double[] tumeurX, double[] tumeurY){
      int nb_param=2;
      
      double[] B={0.9,0.2};      //b1   b2
      
      double[][] r=new double[tumeurX.length][1];
         
      double[][] jacobian=new double[tumeurX.length][nb_param];
      //[dr/db1    dr/db2]
      for(int j=0;j<tumeurX.length;j++){
                r[j][0]=(tumeurY[j]-( (B[0]*tumeurX[j])+B[1] ));
                jacobian[j][0]=tumeurX[j];
                jacobian[j][1]=1;
        }//end j
        double sommecarre=0;
        
        for(int j=0;j<tumeurX.length;j++) sommecarre+=r[j][0]*r[j][0];
        
        Matrixe J=new Matrixe(jacobian);
        Matrixe Jt=Matrixe.transpose(J);
        Matrixe Jprod=Jt.times(J);
        Matrixe Jinv = null;
        try{Jinv=Matrixe.inverse(Jprod);}catch(Exception ee){IJ.log("probleme inversion matrix");}
        
        Matrixe R = new Matrixe(r);
        Matrixe Jprod2=Jt.times(R);
        Matrixe fin = Jinv.times(Jprod2);
        
        B[0]+=fin.getValueAt(0,0);
        B[1]+=fin.getValueAt(1,0);
        
        IJ.log("b : "+B[0]+"   "+B[1]+"    "+sommecarre);
        
    }

    /**
     * Fits Y = B0·X/(X + B1) to the built-in data by Gauss-Newton from a random start over 20
     * iterations, logging B and the residual each time.
     */
    void moindrecarre(){
        
double[] tumeurX=new double[]{0.038,0.194,0.425,0.626,1.253,2.5,3.74};
double[] tumeurY=new double[]{0.05,0.127,0.094,0.2122,0.2729,0.2665,0.3317};

double sommecarreold=0;
int nb_param=2;

double[] B={Math.random(),Math.random()};      //b1   b2

for(int t=0;t<20;t++){
      double[][] r=new double[tumeurX.length][1];
      //terme r=Y[j]-B0*X[j]/(X[j]+B1)
         
      double[][] jacobian=new double[tumeurX.length][nb_param];
      //[dr/db1    dr/db2]
      for(int j=0;j<tumeurX.length;j++){
                r[j][0]=(tumeurY[j]-( (B[0]*tumeurX[j])/(tumeurX[j]+B[1]) ));
                // jacobian holds derivatives of the residual r, not of the model, which is why the
                // step below subtracts fin from B.
                jacobian[j][0]=-tumeurX[j]/(tumeurX[j]+B[1]);
                jacobian[j][1]=(B[0]*tumeurX[j])/((tumeurX[j]+B[1]) * (tumeurX[j]+B[1]));
        }//end j
      double sommecarre=0;
          
      for(int j=0;j<tumeurX.length;j++) sommecarre+=r[j][0]*r[j][0];
      
      Matrixe J=new Matrixe(jacobian);
      Matrixe Jt=Matrixe.transpose(J);
      Matrixe Jprod=Jt.times(J);
        for(int j=0;j<nb_param;j++){
        }
        for(int j=0;j<nb_param;j++){
        }
        
        Matrixe Jinv = null;
        try{Jinv=Matrixe.inverse(Jprod);}catch(Exception ee){IJ.log("probleme inversion matrix");}
        
        for(int j=0;j<nb_param;j++){
        }
        Matrixe R = new Matrixe(r);
        Matrixe Jprod2=Jt.times(R);
        for(int j=0;j<nb_param;j++){
        }
        
        Matrixe fin = Jinv.times(Jprod2);
        for(int j=0;j<nb_param;j++) {
        }
        
        
      // The first iteration only records the residual; B starts moving from the second.
      if (t==0){sommecarreold=sommecarre;}
      else{
        double b0=0;
        double b1=0;
        double alpha=1;
        b0=(B[0]-alpha*fin.getValueAt(0,0));
        b1=(B[1]-alpha*fin.getValueAt(1,0));
        
        for(int j=0;j<tumeurX.length;j++) r[j][0]=(tumeurY[j]-( (B[0]*tumeurX[j])/(tumeurX[j]+B[1]) ));
          
        sommecarre=0;
        
        for(int j=0;j<tumeurX.length;j++) sommecarre+=r[j][0]*r[j][0];
        
        alpha/=2;
 
      
        System.out.println("alpha : "+alpha+"   "+sommecarreold+"   "+sommecarre);
        
        sommecarreold=sommecarre;
          B[0]=b0;
          B[1]=b1;
        
      }//end calcul convergence
      
      IJ.log("b : "+B[0]+"   "+B[1]+"    "+sommecarre);
}//end t
}
}//end class ActionButtonTumeur

/**
 * Refines one SRTM candidate (R1, k2, BP) against the resampled curves. srtmAlgoGenetique runs it
 * as a thread and reads resultat after join.
 */
class SRTMestime implements Runnable {//pour algo générique
    
        double R1;
        double k2;
        double BP;
        int iter_max;
        double pas;
        int taille;
        double[]X;
        double[]controlYsurech;
        double[]tumeurYsurech;
        double[]estimee ;
        /**
         * Holds {R1, k2, BP, residual sum of squares}; it stays null until estimeSRTM finishes.
         */
        double[]resultat;
        
        /**
         * The array fields keep references to the caller's arrays, so writes to estimee are seen
         * by every holder of that array.
         */
        SRTMestime(double R1,double k2, double BP, int iter_max,double pas,int taille,double[]X,double[]controlYsurech,double[]tumeurYsurech
        ,double[]estimee ){
            this.R1=R1;
            this.k2=k2;
            this.BP=BP;
            this.iter_max=iter_max;
            this.pas=pas;
            this.taille=taille;
            this.X=X;
            this.controlYsurech=controlYsurech;
            this.tumeurYsurech=tumeurYsurech;
            this.estimee=estimee ;
        }

        @Override
     public void run(){
                estimeSRTM();
     }//end run
        
        /**
         * Ten fixed Gauss-Newton rounds. The convolution with exp(−k2·(t−τ)/(1+BP)) is a sum over
         * grid points, each weighted by pas/60, the step in minutes.
         */
        void estimeSRTM(){//estimee double[taille] 
    
        double sommecarre=99999999;
        int nb_param=3;
        
        for(int t=0;t<10;t++){
        double[][] err=new double[taille][1];
        //terme err=R1*controlY+(k2-R1*k2/(1+BP))*(TransF*control)
           
        double[][] jacobian=new double[taille][nb_param];
        for(int j=0;j<taille;j++){
                  double conv=0;
                  double convDerivBP=0;
                  double convDerivK2=0;
                  for(int jj=0;jj<taille;jj++){
                      try{
                        // For jj > j, X[j−jj] has a negative index and throws. The empty catch
                        // drops those terms, so only past samples contribute.
                        conv+=(controlYsurech[jj]*Math.exp(-k2*X[j-jj]/(1+BP))*pas/60.0);
                        convDerivK2+=(-(X[j-jj]/(1+BP))*controlYsurech[jj]*Math.exp(-k2*X[j-jj]/(1+BP))*pas/60.0);
                        convDerivBP+=((k2*X[j-jj]/((1+BP)*(1+BP)))*controlYsurech[jj]*Math.exp(-k2*X[j-jj]/(1+BP))*pas/60.0);
                      }catch(Exception e){}
                  }
                  double ROIs=R1*controlYsurech[j]+(k2-R1*k2/(1+BP))*conv;
                  estimee[j]=ROIs;
                  err[j][0]=tumeurYsurech[j]-ROIs;
                  // Jacobian columns for R1, k2 and BP. The update adds (JᵀJ)⁻¹Jᵀ·err because err
                  // is data minus model.
                  jacobian[j][0]=controlYsurech[j]+(k2/(1+BP))*conv;
                  jacobian[j][1]=(1-R1/(1+BP))*conv+convDerivK2*(k2-R1*k2/(1+BP));
                  jacobian[j][2]=((k2*R1)/((1+BP)*(1+BP)))*conv+convDerivBP*(k2-R1*k2/(1+BP));
        }//end j
          sommecarre=0;
          for(int j=0;j<taille;j++) sommecarre+=err[j][0]*err[j][0];
          
          
          Matrixe J=new Matrixe(jacobian);
          Matrixe Jt=Matrixe.transpose(J);
          Matrixe Jprod=Jt.times(J);
        for(int j=0;j<nb_param;j++){
        }
          Matrixe Jinv = null;
          try{Jinv=Matrixe.inverse(Jprod);}catch(Exception ee){IJ.log("probleme inversion matrix");}
        for(int j=0;j<nb_param;j++){
        }
          Matrixe R = new Matrixe(err);
          Matrixe Jprod2=Jt.times(R);
          Matrixe fin = Jinv.times(Jprod2);
          R1+=fin.getValueAt(0,0);
          k2+=fin.getValueAt(1,0);
          BP+=fin.getValueAt(2,0);
        }//end t
                // sommecarre was measured before the last update, so the returned residual belongs
                // to the parameters at the start of the final round.
                double[] machin={R1,k2,BP,sommecarre};
                resultat=machin;
        }
        
    }//end class algo genetique SRTM

/**
 * Refines one candidate of the four-parameter reference model ROI = R1·(Cr + a·∫Cr·e^(−c(t−τ)) +
 * b·∫Cr·e^(−d(t−τ))), where a, b, c and d are derived from R1, k2, k3 and k4.
 * fullReferenceAlgoGenetique runs it as a thread.
 */
class Fullreferenceestime implements Runnable {//pour algo générique
    
    double R1;
    double k2;
    double k3;
    double k4;
    int iter_max;
    double pas;
    int taille;
    double[]X;
    double[]controlYsurech;
    double[]tumeurYsurech;
    double[]estimee ;
    /**
     * Holds {R1, k2, k3, k4, residual sum of squares}; all five are NaN when the model became NaN.
     */
    double[]resultat;
        
    Fullreferenceestime(double R1,double k2, double k3,double k4,int iter_max,double pas,int taille,
    double[]X,double[]controlYsurech,double[]tumeurYsurech,double[]estimee ){
        this.R1=R1;
        this.k2=k2;
        this.k3=k3;
        this.k4=k4;
        this.iter_max=iter_max;
        this.pas=pas;
        this.taille=taille;
        this.X=X;
        this.controlYsurech=controlYsurech;
        this.tumeurYsurech=tumeurYsurech;
        this.estimee=estimee ;
    }

    @Override
    public void run(){
    estimeFullReference();
     }
    
    /**
     * Gauss-Newton with a backtracking step. For up to iter_max rounds it builds the analytic
     * Jacobian, solves for a step, and shrinks that step until the residual does not grow.
     */
    void estimeFullReference(){
        int nb_param=4;
        // Starting at −5 keeps the first relative-change test from passing: for a residual s the
        // test value is (s+5)/s, which exceeds 1.
        double sommecarreprecautre=-5;
        double sommecarre=0;
        double s,r,q,d,c,p,alpha,a,b;
        double P2,P3,P4,D1,D2,D3,D4,C1,C2,C3,C4;
        double A1,A2,A3,A4,B1,B2,B3,B4;
        int n;
        for(int t=0;t<iter_max;t++){
            // c and d are the two exponents, the roots of λ² − sλ + k2·k4. With non-negative
            // rates, s² − 4k2k4 ≥ (k2 − k4)² ≥ 0, so p is real. Example: k2=1, k3=2, k4=1 give
            // s=4, p=√12≈3.464, c≈3.732 and d≈0.268.
            s=k2+k3+k4;   
            r=k2/R1;     
            q=4*k2*k4;
            p=Math.sqrt((s*s)-q);
            d=(s-p)/2.0;
            c=(s+p)/2.0;
            
            // a and b weight the two exponentials, and r = k2/R1 enters both.
            b=((d-k3-k4)*(d-r))/p;
            a=((k3+k4-c)*(c-r))/p;
            
            // P2–P4 are ∂p/∂k2, ∂p/∂k3 and ∂p/∂k4. C and D are the matching derivatives of c and
            // d; their R1 derivatives, C1 and D1, are zero.
            P2=(((2*s)-(4*k4))/(2*Math.sqrt((s*s)-q)));
            P3=2*s/(2*Math.sqrt((s*s)-q));
            P4=((2*s)-(4*k2))/(2*Math.sqrt((s*s)-q));
            D1=0;
            D2=(1-P2)/2;
            D3=(1-P3)/2;
            D4=(1-P4)/2;
            C1=0;
            C2=(1+P2)/2;
            C3=(1+P3)/2;
            C4=(1+P4)/2;
            
            // A1–A4 and B1–B4 are the derivatives of a and b with respect to R1, k2, k3 and k4.
            // Combined with IA, IB and their derivatives by the product rule, they build the
            // Jacobian.
            B1=((d-k3-k4)*(k2/(R1*R1)))/p;
            B2=D2*(d-r)/p+(d-k3-k4)*((p*(D2-(1/R1))-P2*(d-r))/(p*p));
            B3=(D3-1)*((d-r)/p)+(d-k3-k4)*(D3*p-P3*(d-r))/(p*p);
            B4=(D4-1)*((d-r)/p)+(d-k3-k4)*(D4*p-P4*(d-r))/(p*p);
            
            A1=((k3+k4-c)*(k2/(R1*R1)))/p;
            A2=-C2*(c-r)/p+(k3+k4-c)*((p*(C2-(1/R1))-P2*(c-r))/(p*p));
            A3=(1-C3)*((c-r)/p)+(k3+k4-c)*(C3*p-P3*(c-r))/(p*p);
            A4=(1-C4)*((c-r)/p)+(k3+k4-c)*(C4*p-P4*(c-r))/(p*p);
            
            
            double[][] err=new double[taille][1];
            double[][] jacobian=new double[taille][nb_param];
            double IA,IAa,IA1,IA2,IA3,IA4,tuc,tuctuc,IB,IBb,IB1,IB2,IB3,IB4,trucAd,trucBd;//Ia1 = d I/dA1
            double ROIs;
            
            for(int j=0;j<taille;j++){
                IA=0;IAa=0;IA1=0;IA2=0;IA3=0;IA4=0;
                IB=0;IBb=0;IB1=0;IB2=0;IB3=0;IB4=0;
                for(int jj=0;jj<taille;jj++){
                    try{
                        // Only past grid points (jj ≤ j) enter the convolution. pas/60 turns the
                        // step in seconds into minutes to match X.
                        if (j-jj>=0){
                            // tuc is one term of ∫Cr·e^(−c(t−τ)). Multiplied by −C_i·(t−τ), it
                            // gives that term's derivative with respect to parameter i.
                            tuc=controlYsurech[jj]*Math.exp(-c*X[j-jj])*pas/60.0;  //X[j-jj]  =t-t' 
                            IA+=(tuc);
                            trucAd=X[j-jj]*tuc;
                            IA1+=(-C1*trucAd);
                            IA2+=(-C2*trucAd);
                            IA3+=(-C3*trucAd);
                            IA4+=(-C4*trucAd);
                            tuctuc=controlYsurech[jj]*Math.exp(-d*X[j-jj])*pas/60.0;
                            trucBd=X[j-jj]*tuctuc;
                            IB+=(tuctuc);
                            IB1+=(-D1*trucBd);
                            IB2+=(-D2*trucBd);
                            IB3+=(-D3*trucBd);
                            IB4+=(-D4*trucBd);
                        }
                    }catch(Exception e){}
                }
                ROIs=R1*(controlYsurech[j]+(a*IA)+(b*IB));
                estimee[j]=ROIs;
                err[j][0]=tumeurYsurech[j]-ROIs;
                // Column 0 is ∂ROI/∂R1: ROIs/R1 from the leading factor, plus the R1 dependence of
                // a and b.
                jacobian[j][0]=(ROIs/R1)+R1*((A1*IA+a*IA1)+(B1*IB+b*IB1));
                jacobian[j][1]=R1*((A2*IA+a*IA2)+(B2*IB+b*IB2));
                jacobian[j][2]=R1*((A3*IA+a*IA3)+(B3*IB+b*IB3));
                jacobian[j][3]=R1*((A4*IA+a*IA4)+(B4*IB+b*IB4));
                }//end j
            
            sommecarre=0;
            for(int j=0;j<taille;j++) sommecarre+=err[j][0]*err[j][0];
            // A NaN residual, for example from p when negative rates make the discriminant
            // negative, marks the candidate NaN and stops refining it.
            if (Double.isNaN(sommecarre)){
                R1=Double.NaN;k2=Double.NaN;k3=Double.NaN;k4=Double.NaN;sommecarre=Double.NaN;
                break;
            }
            // Stops once the residual changes by less than 1 % between rounds.
            if ((Math.abs(sommecarre-sommecarreprecautre)/Math.abs(sommecarre))<0.01) break;
            sommecarreprecautre=sommecarre;
            Matrixe J=new Matrixe(jacobian);
            Matrixe Jt=Matrixe.transpose(J);
            Matrixe Jprod=Jt.times(J);
            Matrixe Jinv = null;
            
            try{Jinv=Matrixe.inverse(Jprod);}catch(Exception ee){IJ.log("probleme inversion matrix");}
            
            
            Matrixe R = new Matrixe(err);
            Matrixe Jprod2=Jt.times(R);
            Matrixe fin = Jinv.times(Jprod2);
            
            //analyser le sens de variation
            double sommecarreprec=sommecarre;
            // Backtracking line search. alpha starts at 0.8 and after each try becomes alpha⁵/4
            // (0.8 → 0.082 → about 9·10⁻⁷), so it collapses within a few tries. The search ends at
            // the first trial whose residual does not exceed the previous one.
            alpha=0.8;
            double R1a=0,k2a=0,k3a=0,k4a=0;
            n=0;//encadrer nb iter
            do{
                R1a=R1+alpha*fin.getValueAt(0,0);
                k2a=k2+alpha*fin.getValueAt(1,0);
                k3a=k3+alpha*fin.getValueAt(2,0);
                k4a=k4+alpha*fin.getValueAt(3,0);
                n++;
                s=k2a+k3a+k4a;     
                r=k2a/R1a;     
                q=4.0*k2a*k4a;
                p=Math.sqrt((s*s)-q);
                d=(s-p)/2.0;
                c=(s+p)/2.0;
                
                b=((d-k3a-k4a)*(d-r))/p;
                a=((k3a+k4a-c)*(c-r))/p;
                
                err=new double[taille][1];
                
                
                for(int j=0;j<taille;j++){
                    IA=0;
                    IB=0;
                    for(int jj=0;jj<taille;jj++){
                        try{
                            if (j-jj>=0){
                                IA+=(controlYsurech[jj]*Math.exp(-c*X[j-jj])*pas/60.0);
                                IB+=(controlYsurech[jj]*Math.exp(-d*X[j-jj])*pas/60.0);
                            }
                        }catch(Exception e){}
                    }
                    ROIs=R1a*(controlYsurech[j]+(a*IA)+(b*IB));
                    estimee[j]=ROIs;
                    err[j][0]=tumeurYsurech[j]-ROIs;
                }//end j
                
                sommecarre=0;
                for(int j=0;j<taille;j++) sommecarre+=err[j][0]*err[j][0];
                // A NaN trial ends the whole refinement at once, with all results set to NaN.
                if (Double.isNaN(sommecarre)){
                    R1=Double.NaN;k2=Double.NaN;k3=Double.NaN;k4=Double.NaN;sommecarre=Double.NaN;
                    double[] machin={R1,k2,k3,k4,sommecarre};
                    resultat=machin;
                    return;
                }
                
                if (alpha<=1)alpha=alpha*alpha*alpha*alpha*alpha/4.0;
                //si recherche plus fine decroitre moins vite alpha donc diviser par moins
                else alpha/=4.0;
                
            }while(sommecarre>sommecarreprec);
            // Taking absolute values keeps the accepted rates non-negative, which keeps the next
            // round's discriminant non-negative.
            R1=Math.abs(R1a);
            k2=Math.abs(k2a);
            k3=Math.abs(k3a);
            k4=Math.abs(k4a);
          }//end t
            double[] machin={R1,k2,k3,k4,sommecarre};
            resultat=machin;
    }
}//end class algo generique full reference
}//end class
