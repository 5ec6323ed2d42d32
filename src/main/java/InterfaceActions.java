/*
 * Runs one named command per thread. The constructor stores the command string and starts the
 * thread at once. run() compares that string against fixed names, executes the matching block and,
 * unless a block returns early, calls System.gc at the end. The blocks fall into three groups:
 * particle-file workflows (drift correction, fusion, temporal refitting, histogram rendering,
 * dual-objective registration and detection), experiments on the current ImageJ image (averaging,
 * Fourier and phase-retrieval tests, PSF and noise simulation, astigmatic Gaussian fitting), and
 * GPU pipelines that call MyCudaStream.init first and MyCudaStream.destroy last, freeing their own
 * objects in between. State shared across commands lives in static fields: duo is set by the two
 * "Load Dual Images" commands and read by the dual-objective commands, while monitor, notifyValue
 * and t back the thread-coordination tests.
 */
import cern.colt.Timer;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.doublealgo.DoubleMatrix2DComparator;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import classes.DualModelGaussAstigParamLearning;
import classes.DualModelGaussAstigPolyZ;
import classes.DualModelGaussAstigSpecialZ;
import classes.DualObjectif;
import classes.DualObjectiveParticleRegistration;
import classes.FileVectorLoader;
import classes.Fourier.FourierTransform;
import classes.FrameParticles;
import classes.ImageShow;
import classes.LocalizationPipeline;
import classes.MatrixColt;
import classes.ModelGaussAstigSpecialZ;
import classes.ModelGaussAstigSpecialZParamLearning_Random;
import classes.ModelPhaseCRLB;
import classes.ModelPhaseFitting;
import classes.ModelPhaseFittingGeneric;
import classes.ModelPhaseParameters;
import classes.ModelPhaseParametersGeneric;
import classes.ModelPhaseRetrieval;
import classes.ModelPhaseRetrievalGeneric;
import classes.ModelPhaseSelection;
import classes.MultiPolynomialFit;
import classes.MyInterface;
import classes.PSF.Airy;
import classes.Particle;
import classes.ParticleDetection;
import classes.ParticleLocalization;
import classes.ParticleLocalizationTemporal;
import classes.PhaseRetrievalZernike;
import classes.PolynomialFit;
import classes.Rendering;
import classes.StackParticle;
import classes.Temporal.ConsecutiveParticuleDetection;
import classes.TheInterface;
import classes.Zernike;
import classes.cudaProcess.DataPhase;
import classes.cudaProcess.DriftEvaluationFromStack;
import classes.cudaProcess.GS;
import classes.cudaProcess.Localization;
import classes.cudaProcess.MyCudaStream;
import classes.cudaProcess.PhaseRetrievalParametersDouble;
import classes.drift.MyNewCorrelationDriftEstimator;
import classes.drift.MyNewCrossCorrelationDriftResults;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.filter.GaussianBlur;
import ij.process.ColorProcessor;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance carries one command string. Because the constructor calls start(), creating the
 * object is what runs the command, on a new thread, so the creating thread does not wait for its
 * dialogs or fits.
 */
class InterfaceActions extends Thread {

  /**
   * Shared wait/notify object. The "test2" command sleeps one second and then calls notifyAll on
   * it, so any thread waiting on monitor at that moment wakes. notifyValue is written before the
   * sleep, so such a thread can read the value tied to that notification.
   */
  final static Object monitor = new Object();
  static double notifyValue = 0;
  /**
   * Single static Toto, so every InterfaceActions thread that runs "testY" or "testZ" competes for
   * the same ReentrantLock inside it.
   */
  static InterfaceActions.Toto t = new Toto();
  String commande = "";
  static ImageProcessor ip1;
  /**
   * Set by "test2p" to a copy of the active image's processor. Because it is static, the last copy
   * stays reachable after that thread ends.
   */
  static ImageProcessor ip2;
  /**
   * Per-instance list that the inner ImageOpening thread appends to, one processor each time it
   * sees the displayed slice change.
   */
  ArrayList<ImageProcessor> al = new ArrayList<ImageProcessor>();
  /**
   * Kept static so the images loaded by "Load Dual Images" or "Load Dual Images manually" stay
   * available to later command threads; the beads registration, Separated and Compound commands
   * check it for null first. "scriptSimulation" and "recomputeM" declare a local duo that hides
   * this field, so they never change it.
   */
  static DualObjectif duo;

  /**
   * start() is called here, so the caller must not start the object again; Thread.start on an
   * already started thread throws IllegalThreadStateException.
   */
  InterfaceActions(String commande) {
    this.commande = commande;
    start();
  }

  /**
   * Dispatches on commande through standalone if statements and three if/else chains. The chain
   * opened by "pairedTableRegistration" covers the two fit tests, the chain opened by "decompFFT"
   * runs through "dual Obj Compound Images", "testY" stands alone, and the chain opened by "testZ"
   * runs to the end. Every test compares against a different literal, so one command runs at most
   * one block.
   */
  public void run() {
    
    // Estimates drift from all localizations of a particle file, stores a per-frame drift table
    // and per-particle corrected positions, and saves the stack to a second file.
    if(commande.equals("DriftCorrection")){

        // The output location is picked with the loading dialog as well; that file receives the
        // corrected stack at the end.
        String path;
        path=FileVectorLoader.chooseLoadingPath("Select the file containing particles");
        StackParticle particle=FileVectorLoader.loadParticlesFromFile(path);
        String pathNew=FileVectorLoader.chooseLoadingPath("Select the file for saving corrected particles");
        // Counts all particles across frames so the flat coordinate arrays below can hold one
        // entry per particle.
        int nbPart=0;
        for(int i=0; i<particle.fp.size(); i++){
            nbPart+=particle.fp.get(i).particles.size();
        }
        IJ.log("nbPart "+nbPart+"  "+particle.fp.size());
        double x[]=new double[nbPart];
        double y[]=new double[nbPart];
        double f[]=new double[nbPart];
        int id=0;
        // Flattens the particles frame by frame. The correction loop further down walks frames and
        // particles in the same order with its own id counter, which keeps x[id] and y[id] matched
        // to the particle being corrected.
        for(int i=0; i<particle.fp.size(); i++){
            for(int ii=0; ii<particle.fp.get(i).particles.size(); ii++){
                x[id]=particle.fp.get(i).particles.get(ii).X;
                y[id]=particle.fp.get(i).particles.get(ii).Y;
                f[id]=particle.fp.get(i).particles.get(ii).frame;
                id++;
            }
        }
        int steps=5;
        int magnification=5;
        int roiWidth=particle.getSizeX();
        int roiHeight=particle.getSizeY();
        // The estimator sees only coordinates and frame numbers. steps, magnification and the
        // final false flag are passed through unchanged, and the ROI size is the stack's X and Y
        // extent.
        MyNewCrossCorrelationDriftResults dr=MyNewCorrelationDriftEstimator.estimateDriftFromCoords(x, y, f, steps, magnification, roiWidth, roiHeight, false);
        id=0;
        IJ.log("parameters computed.. Saving in progress...");
        // One drift value per frame, indexed 0 to getSizeZ()-1. A frame whose interpolation throws
        // gets -1 in both arrays instead of stopping the correction.
        double[] driftX=new double[particle.getSizeZ()];
        double[] driftY=new double[particle.getSizeZ()];
        for(int i=0; i<particle.getSizeZ(); i++){
            try{
            driftX[i]=dr.getInterpolatedDrift(i).x;
            driftY[i]=dr.getInterpolatedDrift(i).y;
            }catch(Exception ertg){
                driftX[i]=-1;
                driftY[i]=-1;
            }
        }
        particle.setDriftX(driftX);
        particle.setDriftY(driftY);
        // Fallback for frames whose interpolation fails: the last successful drift is reused, and
        // before any success it is 0, so those particles keep their raw position. For example, if
        // frame 7 gives drift (0.4, -0.2) and frame 8 throws, a particle at X = 120.0 in frame 8
        // gets X_drift_corrected = 119.6.
        double previousDriftX=0;
        double previousDriftY=0;
        for(int i=0; i<particle.fp.size(); i++){
            for(int ii=0; ii<particle.fp.get(i).particles.size(); ii++){
               // Drift is looked up by the FrameParticles number, not by the particle's own frame
               // field that was copied into f.
               int frame=particle.fp.get(i).numFrame;
                try{
                    previousDriftX=dr.getInterpolatedDrift(frame).x;
                    previousDriftY=dr.getInterpolatedDrift(frame).y;
                    // Corrected position is raw position minus interpolated drift; for example, X
                    // = 52.3 with drift x = 1.1 gives 51.2. The drift itself is also stored on the
                    // particle.
                    particle.fp.get(i).particles.get(ii).setX_drift_corrected(x[id]-dr.getInterpolatedDrift(frame).x);
                    particle.fp.get(i).particles.get(ii).setY_drift_corrected(y[id]-dr.getInterpolatedDrift(frame).y);
                    particle.fp.get(i).particles.get(ii).setDrift_X(dr.getInterpolatedDrift(frame).x);
                    particle.fp.get(i).particles.get(ii).setDrift_Y(dr.getInterpolatedDrift(frame).y);
                    // id must advance in both the success branch and the failure branch; otherwise
                    // every later particle would be paired with an earlier particle's raw
                    // coordinates.
                    id++;
                }catch(Exception ertg){
                    IJ.log("drift for frame "+frame+" unavailable");
                    particle.fp.get(i).particles.get(ii).setX_drift_corrected(x[id]-previousDriftX);
                    particle.fp.get(i).particles.get(ii).setY_drift_corrected(y[id]-previousDriftY);
                    particle.fp.get(i).particles.get(ii).setDrift_X(previousDriftX);
                    particle.fp.get(i).particles.get(ii).setDrift_Y(previousDriftY);
                    id++;
                }
            }
        }
        // Marks the stack as drift corrected before saving. Later commands read this flag back;
        // the fusion and registration blocks pass withDriftCorrection on.
        particle.withDriftCorrection=true;
        FileVectorLoader.saveParticlesInFile(pathNew, particle);
    }
      
    if(commande.equals("ConsecutiveParticleFusion")){
        String path;
        path=FileVectorLoader.chooseLoadingPath("Select the file containing particles");
        StackParticle particle=FileVectorLoader.loadParticlesFromFile(path);
        String pathNew=FileVectorLoader.chooseLoadingPath("Select the file for saving fused particles");
        double sizePix=106;
      // Works on the loaded stack itself and uses the pixel size stored in the file; the 80 is
      // passed unchanged. The same particle object is saved afterwards, so the file holds whatever
      // state cpd.run() leaves in it.
      ConsecutiveParticuleDetection cpd=new ConsecutiveParticuleDetection(particle, 80, particle.getSizeX(), particle.getSizeY(), particle.getSizeZ(),   particle.withDriftCorrection,particle.sizePixel);
      cpd.run();
      FileVectorLoader.saveParticlesInFile(pathNew, particle);
    }
      
    if(commande.equals("ConsecutiveParticleLocalization")){
        String path;
        path=FileVectorLoader.chooseLoadingPath("Select the file containing particles fused");
        StackParticle particleInit=FileVectorLoader.loadParticlesFromFile(path);
        String pathNew=FileVectorLoader.chooseLoadingPath("Select the file for saving new fitted data");
        // Refits from the fused stack and saves the new stack returned by detectParticles;
        // particleInit is not what gets written.
        ParticleLocalizationTemporal plt=new ParticleLocalizationTemporal(particleInit);
        StackParticle particleNew=plt.detectParticles();
        FileVectorLoader.saveParticlesInFile(pathNew, particleNew);
    }
      
   // Renders every localization of a particle file as a 2D histogram image at magnification 10,
   // titled after the file.
   if(commande.equals("render")){
        String path;
        path=FileVectorLoader.chooseLoadingPath("Select the file containing particles");
        StackParticle particle=FileVectorLoader.loadParticlesFromFile(path);
        int nbPart=0;
        for(int i=0; i<particle.fp.size(); i++){
            nbPart+=particle.fp.get(i).particles.size();
        }
        double x[]=new double[nbPart];
        double y[]=new double[nbPart];
        double f[]=new double[nbPart];
        int weight[]=new int[nbPart];
        int id=0;
        int seuil=300;
        for(int i=0; i<particle.fp.size(); i++){
            for(int ii=0; ii<particle.fp.get(i).particles.size(); ii++){
                 // A drift-corrected X of -1 is taken to mean that no correction exists, and the
                 // raw X and Y are used instead. Only X is tested, so Y follows X's choice.
                 if(particle.fp.get(i).particles.get(ii).X_drift_corrected!=-1){
                    x[id]=particle.fp.get(i).particles.get(ii).X_drift_corrected;
                    y[id]=particle.fp.get(i).particles.get(ii).Y_drift_corrected;
                 }else{
                    x[id]=particle.fp.get(i).particles.get(ii).X;
                    y[id]=particle.fp.get(i).particles.get(ii).Y;
                 }
              // Number of frames the particle spans, inclusive; for example, frame 12 to frameEnd
              // 14 gives 3.
              weight[id]=particle.fp.get(i).particles.get(ii).frameEnd-particle.fp.get(i).particles.get(ii).frame+1;
              f[id]=particle.fp.get(i).particles.get(ii).frame;
              id++;
            }
        }
        int magnification=10;
        int roiWidth=particle.getSizeX();
        int roiHeight=particle.getSizeY();
        int shift=1;
        // The rendered image is titled from the file name alone, without its directory.
        File ff=new File(path);
        Rendering.renderASH(x, y, magnification, roiWidth, roiHeight, shift, ff.getName());
        IJ.log("nb particle : "+x.length);
    }
      
           // Same flattening as "render", plus each particle's Z, which goes to the renderASH
           // overload that takes a third coordinate.
           if(commande.equals("render3D")){
        IJ.log("3d");
        String path;
        path=FileVectorLoader.chooseLoadingPath("Select the file containing particles");
        StackParticle particle=FileVectorLoader.loadParticlesFromFile(path);
        int nbPart=0;
        for(int i=0; i<particle.fp.size(); i++){
            nbPart+=particle.fp.get(i).particles.size();
        }
        double x[]=new double[nbPart];
        double y[]=new double[nbPart];
        double z[]=new double[nbPart];
        double f[]=new double[nbPart];
        int weight[]=new int[nbPart];
        int id=0;
        int seuil=300;

        for(int i=0; i<particle.fp.size(); i++){
            for(int ii=0; ii<particle.fp.get(i).particles.size(); ii++){
                if(particle.fp.get(i).particles.get(ii).X_drift_corrected!=-1){
                    x[id]=particle.fp.get(i).particles.get(ii).X_drift_corrected;
                    y[id]=particle.fp.get(i).particles.get(ii).Y_drift_corrected;
                 }else{
                    x[id]=particle.fp.get(i).particles.get(ii).X;
                    y[id]=particle.fp.get(i).particles.get(ii).Y;
                 }
                    z[id]=particle.fp.get(i).particles.get(ii).Z;
                    weight[id]=particle.fp.get(i).particles.get(ii).frameEnd-particle.fp.get(i).particles.get(ii).frame+1;
                    f[id]=particle.fp.get(i).particles.get(ii).frame;
                     
                    id++;
            }
        }
        int magnification=10;
        int roiWidth=particle.getSizeX();
        int roiHeight=particle.getSizeY();
        int shift=1;
        File ff=new File(path);
        Rendering.renderASH(x, y, z, magnification, roiWidth, roiHeight, shift, ff.getName());
        IJ.log("nb particle : "+x.length);
    }
      
    // Registers two particle files from the two objectives. ROI size, frame count, drift flag and
    // pixel size all come from the first file. The save path is handed to the registration object
    // together with a 300 distance threshold, dimension 2 and polynomial order 2.
    if (commande.equals("dual Obj registration (localization)")) {
      String path1 = FileVectorLoader.chooseLoadingPath("Select the first file containing particles");
      String path2 = FileVectorLoader.chooseLoadingPath("Select the second file containing particles");


      StackParticle particle1 = FileVectorLoader.loadParticlesFromFile(path1);
      StackParticle particle2 = FileVectorLoader.loadParticlesFromFile(path2);

      String path = FileVectorLoader.chooseSavingPath("Select the file for saving registration parameters");
      double thresholdDistance = 300;
      int roiWidth = particle1.getSizeX();
      int roiHeight = particle1.getSizeY();
      int frameNumber = particle1.getSizeZ();
      boolean withDriftCorrection = particle1.withDriftCorrection;
      double sizePix = particle1.sizePixel;
      int dimension = 2;
      int order = 2;
      DualObjectiveParticleRegistration dopr = new DualObjectiveParticleRegistration(particle1, particle2, thresholdDistance, roiWidth, roiHeight, frameNumber, withDriftCorrection, sizePix, dimension, order, path);
      dopr.run();



    }

    if (commande.equals("dual Obj registration (beads)")) {
      // duo is set only by the "Load Dual Images" commands, so this block just logs a message
      // until one of them has run in an earlier thread.
      if (duo != null) {
        String path = FileVectorLoader.chooseSavingPath("Select the file for saving registration parameters");
        duo.computePolynomialRegistration(path, 2, 2);
      } else {
        IJ.log("you should load dual obj images first");
      }
    }


    // Registers two tab-separated localization tables whose column layout is logged first. It then
    // applies the fitted polynomial to every row of the second table and saves that table, the
    // matched stacks and a three-channel overlay.
    if (commande.equals("pairedTableRegistration")) {
      IJ.log("Column order: ");
      IJ.log("frameNumber    X(px)    Y(px)    Z(nm)   photonNumber");
      String path1 = FileVectorLoader.chooseLoadingPath("Select the localizations corresponding to the first image");
      String path2 = FileVectorLoader.chooseLoadingPath("Select the localizations corresponding to the second image");
      String path3 = FileVectorLoader.chooseSavingPath("Select the result path for parameters");

      String pathres1 = FileVectorLoader.chooseSavingPath("Select the result path for table 1");
      String pathres2 = FileVectorLoader.chooseSavingPath("Select the result path for table 2");

      // Defaults shown in the dialog. If the dialog is cancelled, these values are kept and the
      // run continues with them.
      GenericDialog gd = new GenericDialog("Parameters");
      double magnification = 5;
      gd.addNumericField("Magnification: ", magnification, 0);
      int nbFrame = 5000;
      gd.addNumericField("frame number: ", nbFrame, 0);
      double pixSize = 92;
      gd.addNumericField("pixSize (nm): ", pixSize, 0);
      int width = 512;
      gd.addNumericField("width (px): ", width, 0);
      double thresholdDist = 500;
      gd.addNumericField("threshold (nm): ", thresholdDist, 0);
      
      double thresholdPhotons = 2000;
      gd.addNumericField("photon threshold: ", thresholdPhotons, 0);
      int order = 2;
      gd.addNumericField("polynomial order: ", order, 0);
      gd.showDialog();
      if (!gd.wasCanceled()) {
        // getNextNumber returns fields in the order they were added, so these reads must stay in
        // the same order as the addNumericField calls. Magnification is truncated to an integer
        // although it is stored as a double; for example, 5.7 becomes 5.0.
        magnification = (int) gd.getNextNumber();
        nbFrame = (int) gd.getNextNumber();
        pixSize = gd.getNextNumber();
        width = (int) gd.getNextNumber();
        thresholdDist = gd.getNextNumber();
        thresholdPhotons=gd.getNextNumber();
        order = (int) gd.getNextNumber();
      }
      IJ.log("Magnification "+magnification+"\n"+ "Frame number "+nbFrame+"\n"+"pixSize "+pixSize+"\n"+"width "+width+"\n"+"threshold "+thresholdDist+"\n");

      // Columns are 0-based: 0 frame, 1 X, 2 Y, 3 Z, 4 photons. The numbered log lines count down
      // as each column is read.
      double[] x1 = FileVectorLoader.getColumnFromFile(path1, 1, "\t");
       IJ.log("read 9");
      double[] y1 = FileVectorLoader.getColumnFromFile(path1, 2, "\t");
      IJ.log("read 8");
      double[] z1 = FileVectorLoader.getColumnFromFile(path1, 3, "\t");
      IJ.log("read 7");
      double[] f1 = FileVectorLoader.getColumnFromFile(path1, 0, "\t");
      IJ.log("read 6");
      double[] p1 = FileVectorLoader.getColumnFromFile(path1, 4, "\t");
       IJ.log("read 5");
      double[] x2 = FileVectorLoader.getColumnFromFile(path2, 1, "\t");
      IJ.log("read 4");
      double[] y2 = FileVectorLoader.getColumnFromFile(path2, 2, "\t");
      IJ.log("read 3");
      double[] z2 = FileVectorLoader.getColumnFromFile(path2, 3, "\t");
      IJ.log("read 2");
      double[] f2 = FileVectorLoader.getColumnFromFile(path2, 0, "\t");
      IJ.log("read 1");
      double[] p2 = FileVectorLoader.getColumnFromFile(path2, 4, "\t");
      IJ.log("read 0");
      IJ.log("loading ok...");

      // Both stacks are square, width by width, with nbFrame frames and no drift correction.
      StackParticle al1 = new StackParticle(width, width, nbFrame, pixSize, false);
      // One FrameParticles per frame, numbered 1 to nbFrame, so frame n sits at index n-1.
      FrameParticles[] fp1 = new FrameParticles[nbFrame];
      for (int i = 0; i < nbFrame; i++) {
        fp1[i] = new FrameParticles(i + 1);
      }
      for (int i = 0; i < x1.length; i++) {
        try {
          // The frame number is rounded to pick the bucket. Rows past the last frame fail this
          // test and are dropped. Rows with frame 0 or less give a negative index whose exception
          // is swallowed, so they are dropped too; with nbFrame 5000, frames 0 and 5001 are both
          // skipped.
          if (((int) Math.round(f1[i]) - 1) < nbFrame) {
            // Z is converted from nm to pixels so all three coordinates share one unit; 184 nm at
            // 92 nm per pixel gives 2.
            Particle p = new Particle(i, (int) f1[i], x1[i], y1[i], z1[i] / pixSize, p1[i]);
            fp1[((int) Math.round(f1[i]) - 1)].particles.add(p);
            
          }
        } catch (Exception e1) {
        }
      }
      for (int i = 0; i < nbFrame; i++) {
        al1.fp.add(fp1[i]);
      }

      StackParticle al2 = new StackParticle(width, width, nbFrame, pixSize, false);
      FrameParticles[] fp2 = new FrameParticles[nbFrame];
      for (int i = 0; i < nbFrame; i++) {
        fp2[i] = new FrameParticles(i + 1);
      }
      for (int i = 0; i < x2.length; i++) {
        try {


          if (((int) Math.round(f2[i]) - 1) < nbFrame) {
            // The second table's Z is also converted to pixels, but with its sign flipped, so 184
            // nm becomes -2. The transform at the end applies the same flip.
            Particle p = new Particle(i, (int) f2[i], x2[i], y2[i], -z2[i] / pixSize, p2[i]);
            fp2[((int) Math.round(f2[i]) - 1)].particles.add(p);
          }
        } catch (Exception e1) {
        }
      }
      for (int i = 0; i < nbFrame; i++) {
        al2.fp.add(fp2[i]);
      }

      // Frame and Z of the first table are no longer needed once al1 is built. X and Y are kept
      // only until image 1 is rendered.
      f1 = null;
      z1 = null;
      IJ.log("conversion ok...");
      // The renders are titled "Image 1", "Image 2" and later "Image 2 corrected". The merge
      // command at the end refers to the resulting windows as render_ followed by these titles, so
      // the titles and that macro string must change together.
      Rendering.renderASH(x1, y1, magnification, al1.getSizeX(), al1.getSizeY(), 1, "Image 1");
      Rendering.renderASH(x2, y2, magnification, al1.getSizeX(), al1.getSizeY(), 1, "Image 2");
      x1 = null;
      y1 = null;
      int roiWidth = al1.getSizeX();
      int roiHeight = al1.getSizeY();
      int frameNumber = al1.getSizeZ();
      boolean withDriftCorrection = al1.withDriftCorrection;
      double sizePix = al1.sizePixel;
      // Three dimensions, so Z is registered along with X and Y; the photon threshold is passed
      // only in this call.
      int dimension = 3;
      DualObjectiveParticleRegistration dopr = new DualObjectiveParticleRegistration(al1, al2, thresholdDist, roiWidth, roiHeight, frameNumber, withDriftCorrection, sizePix, dimension, order, path3,thresholdPhotons);
      dopr.run();


      // Fitted polynomial mapping from the second objective's coordinates to the first's, applied
      // row by row below.
      PolynomialFit pf = dopr.pf;


      // Output rows: 0 frame, 1 X, 2 Y, 3 Z in nm. There is one column per row of the second input
      // table, including rows that were left out of al2.
      double[][] res = new double[dimension+1][x2.length];
      for (int i = 0; i < x2.length; i++) {
        double V[] = new double[dimension];
        V[0] = x2[i];
        V[1] = y2[i];
        // Z goes into the transform in pixels and is converted back to nm on output, matching the
        // units and sign flip used when al2 was built.
        if(dimension==3) V[2] = -z2[i] / pixSize;
        V = pf.transform(V);
        res[0][i] = f2[i];
        res[1][i] = V[0];
        res[2][i] = V[1];
        if(dimension==3) res[3][i] = V[2] * pixSize;
      }



      f2 = null;
      x2 = null;
      y2 = null;
      IJ.log("save localizations...");
      // The name is appended straight to path3 with no separator; a path3 ending in "reg" gives
      // "regTableLocalization".
      FileVectorLoader.saveTableInFile(path3 + "TableLocalization", res, "\t", true);
      // The matched stacks are read from the static fields sp1 and sp2 of
      // DualObjectiveParticleRegistration, not from dopr.
      FileVectorLoader.saveParticlesInFile(pathres1, DualObjectiveParticleRegistration.sp1);
      FileVectorLoader.saveParticlesInFile(pathres2, DualObjectiveParticleRegistration.sp2);
      IJ.log("render ...");
      Rendering.renderASH(res[1], res[2], magnification, al1.getSizeX(), al1.getSizeY(), 1, "Image 2 corrected");
      // Merges raw image 1, raw image 2 and corrected image 2 as channels 1 to 3 of a new
      // composite; "keep" leaves the three render windows open.
      IJ.run("Merge Channels...", "c1=[render_Image 1] c2=[render_Image 2] c3=[render_Image 2 corrected] create keep");
      IJ.log("process well done");





    } else if (commande.equals("testFitAA")) {
      // Averages the current hyperstack over time, fits one polynomial per z slice that maps pixel
      // coordinates to mean intensity, saves the fits and shows each fitted surface.
      int dimension = 2;



      ImagePlus imp = IJ.getImage();

      IJ.log("siz " + imp.getWidth() + "  " + imp.getWidth() + "  " + imp.getWidth() + "  nC" + IJ.getImage().getNChannels() + "   fr" + IJ.getImage().getNFrames() + "  sl" + IJ.getImage().getNSlices());
      ImageStack ims = new ImageStack(imp.getWidth(), imp.getHeight());

      // each output slice is the mean over all frames of that slice
      for (int i = 0; i < imp.getNSlices(); i++) {
        ImageProcessor[] ip = new ImageProcessor[imp.getNFrames()];
        for (int f = 0; f < imp.getNFrames(); f++) {

          // Reads channel 1 only. The inner loop runs over frames, so ip ends up holding every
          // frame of slice i+1.
          imp.setPosition(1, i + 1, f + 1);


          ip[f] = imp.getProcessor().duplicate();
        }
        ImageProcessor ipRes = new FloatProcessor(imp.getWidth(), imp.getHeight());
        for (int ii = 0; ii < imp.getWidth(); ii++) {
          for (int iii = 0; iii < imp.getHeight(); iii++) {
            float mean = 0;
            for (int f = 0; f < imp.getNFrames(); f++) {
              mean += ip[f].getPixelValue(ii, iii);
            }
            mean /= (float) imp.getNFrames();
            ipRes.putPixelValue(ii, iii, mean);
          }
        }
        ims.addSlice(ipRes);

      }

      ImagePlus iiiri = new ImagePlus("image", ims);
      iiiri.show();
      // X holds one row of intensities per slice and Y two rows of coordinates, flattened column
      // by column with k = ii * height + iii; with height 4, pixel (2, 1) lands at k = 9.
      double[][][] X = new double[ims.getSize()][1][ims.getWidth() * ims.getHeight()];
      double[][][] Y = new double[ims.getSize()][dimension][ims.getWidth() * ims.getHeight()];

      for (int i = 0; i < ims.getSize(); i++) {
        int k = 0;
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            X[i][0][k] = ip.getPixelValue(ii, iii);
            Y[i][0][k] = ii;
            Y[i][1][k] = iii;
            k++;
          }
        }
      }
      IJ.log("load ok ; size:" + ims.getWidth() * ims.getHeight() * ims.getSize());

      String path = FileVectorLoader.chooseSavingPath("Select the file for saving Fitting parameters");
      // The 4 is passed to MultiPolynomialFit unchanged. The result holds one fit per slice, read
      // back below as mpf.pf[i].
      MultiPolynomialFit mpf = new MultiPolynomialFit(4, X, Y);
      mpf.run();
      IJ.log("run ok");
      // Cancelling the save dialog skips saving, but the fitted surfaces are still displayed.
      if (path != null) {
        mpf.save(path);
      }
      IJ.log("save ok");

      ImageStack ims2 = new ImageStack(ims.getWidth(), ims.getHeight());
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ipo = ims.getProcessor(i + 1);
        ImageProcessor ip = new FloatProcessor(ims.getWidth(), ims.getHeight());

        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            // Evaluates slice i's fitted polynomial at each pixel and keeps only the first output
            // component as the pixel value.
            double[] y = new double[dimension];
            y[0] = ii;
            y[1] = iii;
            y = mpf.pf[i].transform(y);
            ip.putPixelValue(ii, iii, y[0]);
          }
        }
        ims2.addSlice(ip);

      }
      ImagePlus impp = new ImagePlus("result", ims2);
      impp.show();
    } else if (commande.equals("testLoadFitAA")) {
      // Same time averaging as "testFitAA", but the polynomials are read from a file instead of
      // being fitted.
      int dimension = 2;



      ImagePlus imp = IJ.getImage();

      IJ.log("siz " + imp.getWidth() + "  " + imp.getWidth() + "  " + imp.getWidth() + "  nC" + IJ.getImage().getNChannels() + "   fr" + IJ.getImage().getNFrames() + "  sl" + IJ.getImage().getNSlices());
      ImageStack ims = new ImageStack(imp.getWidth(), imp.getHeight());

      for (int i = 0; i < imp.getNSlices(); i++) {
        ImageProcessor[] ip = new ImageProcessor[imp.getNFrames()];
        for (int f = 0; f < imp.getNFrames(); f++) {

          imp.setPosition(1, i + 1, f + 1);


          ip[f] = imp.getProcessor().duplicate();
        }
        ImageProcessor ipRes = new FloatProcessor(imp.getWidth(), imp.getHeight());
        for (int ii = 0; ii < imp.getWidth(); ii++) {
          for (int iii = 0; iii < imp.getHeight(); iii++) {
            float mean = 0;
            for (int f = 0; f < imp.getNFrames(); f++) {
              mean += ip[f].getPixelValue(ii, iii);
            }
            mean /= (float) imp.getNFrames();
            ipRes.putPixelValue(ii, iii, mean);
          }
        }
        ims.addSlice(ipRes);

      }


      double[][][] X = new double[ims.getSize()][1][ims.getWidth() * ims.getHeight()];
      double[][][] Y = new double[ims.getSize()][dimension][ims.getWidth() * ims.getHeight()];

      for (int i = 0; i < ims.getSize(); i++) {
        int k = 0;
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            X[i][0][k] = ip.getPixelValue(ii, iii);
            Y[i][0][k] = ii;
            Y[i][1][k] = iii;
            k++;
          }
        }
      }
      IJ.log("load ok ; size:" + ims.getWidth() * ims.getHeight() * ims.getSize());

      String path = FileVectorLoader.chooseLoadingPath("Select the file for loading Fitting parameters");
      MultiPolynomialFit mpf = new MultiPolynomialFit(path);


      IJ.log("load ok");



      ImageStack ims2 = new ImageStack(ims.getWidth(), ims.getHeight());
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ipo = ims.getProcessor(i + 1);
        ImageProcessor ip = new FloatProcessor(ims.getWidth(), ims.getHeight());

        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            double[] y = new double[dimension];
            y[0] = ii;
            y[1] = iii;
            // Fits are indexed by slice, so the loaded file must hold at least as many fits as the
            // current image has slices; otherwise pf[i] runs past the array.
            double f = mpf.pf[i].transform(y)[0];
            ip.putPixelValue(ii, iii, f);
          }
        }
        ims2.addSlice(ip);

      }
      ImagePlus impp = new ImagePlus("result", ims2);
      impp.show();
    }

    // Transforms slice 1 of the current image with a zero imaginary part and shows its magnitude
    // and phase after shift2D. It then negates the imaginary part in place, which gives the
    // complex conjugate, and shows that phase, the negative of the first.
    if (commande.equals("decompFFT")) {
      ImagePlus imp1 = IJ.getImage();
      double[][] image1 = new double[imp1.getWidth()][imp1.getHeight()];
      imp1.setSlice(1);
      ImageProcessor ip = imp1.getProcessor();
      for (int ii = 0; ii < imp1.getWidth(); ii++) {
        for (int iii = 0; iii < imp1.getHeight(); iii++) {
          image1[ii][iii] = ip.getPixelValue(ii, iii);
        }
      }

      FourierTransform ft = new FourierTransform(4);
      double[][] real1 = new double[imp1.getWidth()][imp1.getHeight()];
      double[][] real1_ = new double[imp1.getWidth()][imp1.getHeight()];
      double[][] zero = new double[imp1.getWidth()][imp1.getHeight()];
      double[][] imag1 = new double[imp1.getWidth()][imp1.getHeight()];
      double[][] imag1_ = new double[imp1.getWidth()][imp1.getHeight()];
      long time1 = System.currentTimeMillis();
      for (int i = 0; i < 1; i++) {
        ft.fft(image1, zero, real1, imag1);
      }
      long time2 = System.currentTimeMillis();
      ImageShow.imshow(ft.shift2D(ft.getMagnitude(real1, imag1)), "magn1");
      ImageShow.imshow(ft.shift2D(ft.getPhase(real1, imag1)), "phase1");

      for (int i = 0; i < imag1.length; i++) {
        for (int ii = 0; ii < imag1[0].length; ii++) {
          imag1[i][ii] = -imag1[i][ii];
        }
      }

      ImageShow.imshow(ft.shift2D(ft.getPhase(real1, imag1)), "phase1 conjugate");




    } else if (commande.equals("testPhaseGaussPupil")) {


      // Builds a 128 by 128 Gaussian pupil and shows the magnitude of its transform.
      double m[][] = new double[128][128];
      double p[][] = new double[128][128];
      double mm[][] = new double[128][128];
      double pp[][] = new double[128][128];
      double sPix = 0.15;
      double fwhm = 0.25;
      // For a Gaussian, FWHM = 2.355 sigma, so fwhm 0.25 gives sigma ≈ 0.106.
      double sig = fwhm / 2.355;
      double center = 64;
      int i = 0;
      for (double j = 0; i < m.length; j++, i++) {
        int ii = 0;
        for (double jj = 0; ii < m[0].length; jj++, ii++) {
          p[i][ii] = 0;
          // sPix scales pixel offsets into the units of sigma. A pixel 10 away from the centre at
          // 64 lies 1.5 units out, about 14 sigma, so only pixels near the centre carry weight.
          double dist = Math.exp(-1.0 / 2.0 * sPix * sPix * ((j - center) * (j - center) + (jj - center) * (jj - center))
                  / (sig * sig)) / (sig * Math.sqrt(2 * Math.PI));
          m[i][ii] = dist;
        }
      }
      ImageShow.imshow(m, "m");
      FourierTransform ft = new FourierTransform(4);
      ft.fft(m, p, mm, pp);
      mm = ft.getMagnitude(mm, pp);
      ImageShow.imshow(mm, "mm");






    } else if (commande.equals("GenericPhaseRetrievalCRLB")) {
      // Runs the CRLB model with the phase held by mppg over z -2 to 2, or without a phase over z
      // 1 to 4 when mppg.phase is null. Both constructors are used only for the work they do when
      // called.
      double xystep = 0.113;
      double zstep = 0.1;

      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric();
      if (mppg.phase != null) {
        ModelPhaseCRLB mpcrlb = new ModelPhaseCRLB(mppg.phase, mppg, -2, 2, zstep);
      } else {
        double minZ = 1;
        double maxZ = 4;
        ModelPhaseCRLB mpcrlb = new ModelPhaseCRLB(minZ, maxZ, zstep);
      }
    } else if (commande.equals("PSFgenerator")) {
      // Simulates PSFs: two identical Airy patterns, then a z stack built from a flat, all-zero
      // pupil phase.
      int taille = 128;
      double posX = 0.50000001;
      double posY = 0.50000001;
      int photons = 500;
      int bckg = 0;
      double na = 1.49;
      double wave = 0.64;
      double noil = 1.518;
      Airy a = new Airy(taille, taille, 11, photons, bckg, wave, na, 100, noil);
      a.build2D(posX, posY);
      ImageShow.imshow(a.getImage());
      Airy b = new Airy(taille, taille, 11, photons, bckg, wave, na, 100, noil);
      b.build2D(posX, posY);
      ImageShow.imshow(b.getImage());
      taille = 128;
      double zstep = 0.1;
      double xystep = 0.11;
      Zernike z = new Zernike(taille, 32, 20);

      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(taille, xystep, zstep, wave, 1, noil, na);
      // A zero phase stays zero after shift2D, so the stack is the PSF of an aberration-free
      // pupil.
      double[][] phase = new double[taille][taille];
      for (int u = 0; u < taille; u++) {
        for (int uu = 0; uu < taille; uu++) {
          phase[u][uu] = 0;
        }
      }

      FourierTransform ft = new FourierTransform(4);
      ImageShow.imshow(ft.shift2D(mppg.kz));
      phase = ft.shift2D(phase);
      // 21 slots, for z = -1, -0.9, …, 1 in steps of 0.1.
      double[][][] imph = new double[21][][];
      double[][][] imph2 = new double[21][][];
      int i = 0;
      long v = System.currentTimeMillis();

      for (double z2 = -1; z2 <= 1; z2 += 0.1) {
        // The emitter sits at posX·xystep in X and 10 pixels further along in Y: (0.5 + 10) × 0.11
        // ≈ 1.155. Both generators get the same position, and both results are scaled to photons
        // and offset by background below.
        imph[i] = mppg.dataGeneratorComplexe(phase, posX * xystep, (posY + 10) * xystep, z2);
        imph2[i] = mppg.dataGenerator(phase, posX * xystep, (posY + 10) * xystep, z2);
        for (int u = 0; u < taille; u++) {
          for (int uu = 0; uu < taille; uu++) {
            imph[i][u][uu] *= photons;
            imph[i][u][uu] += bckg;
            imph2[i][u][uu] *= photons;
            imph2[i][u][uu] += bckg;
          }
        }
        i++;
      }
      IJ.log("tim " + (System.currentTimeMillis() - v));
      ImageShow.imshow(imph, "phase " + xystep);

    } else if (commande.equals("testPhaseRetrieval")) {

      // Copies the stack into image[slice][x][y] and hands it to ModelPhaseRetrieval with a z step
      // of 0.1.
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      double zstep = 0.1;
      ModelPhaseRetrieval mpr = new ModelPhaseRetrieval(image, zstep, 0.64, 0.5);

    } else if (commande.equals("GenericPhaseRetrieval")) {

      // Retrieves a pupil phase, derives XY and Z weights from it, then refines the Z weight over
      // five passes by fitting z on every tenth slice.
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      double zstep = 0.01;
      double xystep = 0.1;

      // The one-pass loop copies the middle slice, index image.length/2; a 41-slice stack uses
      // slice 20.
      double firstimage[][][] = new double[1][ims.getWidth()][ims.getHeight()];
      int i = 0;
      for (int j = image.length / 2; i < 1; j++, i++) {

        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            firstimage[i][ii][iii] = image[j][ii][iii];
          }
        }
      }
      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(image[0].length, xystep, zstep, 0.64, 1, 1.51, 1.4);
      ModelPhaseRetrievalGeneric mprg_1 = new ModelPhaseRetrievalGeneric(firstimage, mppg);
      double weight = mppg.optimizationX(mprg_1.phase_retrieve());
      IJ.log("relearn...");

      double weightXY = 1;
      double weightZ = 5;
      weightXY *= weight;
      IJ.log("relearn...ok " + weight);
      IJ.log("autoWeight X " + weightXY);

      // Z weight derived from the XY weight: (w·0.64/2π)² · π/0.64. With w = 1 this is 0.1019² ×
      // 4.909 ≈ 0.051.
      weightZ = weightXY * 0.64 / (2.0 * Math.PI) * (weightXY * 0.64 / (2.0 * Math.PI)) * Math.PI / 0.64 * 1;
      IJ.log("autoWeight Z " + weightZ);

      double step = 10;
      // Every tenth slice is kept, and the count is truncated, so 205 slices give 20 sub-images
      // from slices 0, 10, …, 190. With fewer than 10 slices the count would be 0, and the command
      // returns at the check below.
      int tailleSubImage = (int) (image.length / step);
      double subImage[][][] = new double[tailleSubImage][ims.getWidth()][ims.getHeight()];
      if (image.length >= step) {
        for (int j = 0, i1 = 0; j < tailleSubImage; j++, i1 += step) {
          for (int ii = 0; ii < ims.getWidth(); ii++) {
            for (int iii = 0; iii < ims.getHeight(); iii++) {
              subImage[j][ii][iii] = image[i1][ii][iii];
            }
          }
        }
      } else {
        IJ.log("not enough images in the stack for phase retrieval " + tailleSubImage + "   " + image.length);
        return;
      }
      IJ.log("subImage created");

      ImageShow.imshow(subImage, "subImage");




      double weightZbis = 1;
      ModelPhaseRetrievalGeneric mprg = new ModelPhaseRetrievalGeneric(image, mppg);


      // Each pass retrieves the phase, fits z on every sub-image, then fits found z against true z
      // with a line. The inverse slope becomes weightZbis, which scales weightZ at the start of
      // the next pass; a slope of 0.8 gives a factor of 1.25.
      for (int y = 0; y < 5; y++) {
        IJ.log("param Z " + mppg.zstep);
        weightZ = weightZ * weightZbis;

        double[][] phase = mprg.phase_retrieve();

        int dimension = 1;
        double[][] zfound = new double[dimension][tailleSubImage];
        double[][] afound = new double[dimension][tailleSubImage];
        double[][] ztrue = new double[dimension][tailleSubImage];

        for (int j = 0, i1 = 0; j < tailleSubImage; j++, i1++) {
          ModelPhaseFittingGeneric mpfg = new ModelPhaseFittingGeneric(subImage[j], phase, mppg);
          mpfg.initZ();
          mpfg.minimizationZ(20);
          zfound[0][j] = mpfg.getZ();
          afound[0][j] = mpfg.getA();
          // True z of sub-image j, measured from the stack centre: with 205 slices and j = 3, (30
          // − 102.5) × 0.01 = −0.725.
          ztrue[0][j] = (j * step - ((double) image.length) / 2.0) * zstep;

          IJ.write(" " + ztrue[0][j] + " " + zfound[0][j] + " " + afound[0][j]);
        }
        PolynomialFit pf = new PolynomialFit(1, ztrue, zfound);
        pf.run();
        pf.log();
        IJ.log("a " + pf.a[0][1]);
        weightZbis = 1 / pf.a[0][1];


        IJ.log("RESULT   wxy:" + weightXY + "   wz:" + weightZ);
      }


    } else if (commande.equals("GenericPhaseRetrievalNew")) {

      // Runs a single phase retrieval over the whole current stack with phase_retrieve(false).
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      double zstep = 0.01;
      double xystep = 0.113;



      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(image[0].length, xystep, zstep, 0.64, 1, 1.518, 1.4);


      ModelPhaseRetrievalGeneric mprg = new ModelPhaseRetrievalGeneric(image, mppg);
      mprg.phase_retrieve(false);
    } else if (commande.equals("GenericPhaseRetrievalZernike")) {

      // Same stack reading as above, then Zernike-based retrieval through the constructor that
      // takes an extra true flag.
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      double zstep = 0.01;
      double xystep = 0.113;

      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(image[0].length, xystep, zstep, 0.64, 1, 1.518, 1.4);


      ModelPhaseRetrievalGeneric mprg = new ModelPhaseRetrievalGeneric(image, mppg, true);
      mprg.phase_retrieveZernike();
    } else if (commande.equals("GSGPU")) {

      // Runs GS on the current stack for 200 iterations. Like every GPU block here, it follows the
      // order MyCudaStream.init, build, run, free, MyCudaStream.destroy.
      int sizeFFT = 128;
      int nbStream = 1;
      MyCudaStream.init(nbStream);

      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      double image0[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      int dec = 1;
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      
      ImageShow.imshow(image, "input inut");

      double zstep = 0.02;
      double xystep = 0.113;



      PhaseRetrievalParametersDouble param = new PhaseRetrievalParametersDouble(sizeFFT, 128, 0, xystep, zstep, 0.64, 1.518, 1.4, 1, 1.0);

      GS gs = new GS(image, param);
      gs.run(200);
      gs.free();
      MyCudaStream.destroy();



    } else if (commande.equals("GenericPhaseRetrievalZernikeGPU")) {

      int sizeFFT = 128;
      int nbStream = 1;
      MyCudaStream.init(nbStream);
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      double image0[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      int dec = 1;
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      ImageShow.imshow(image, "input inut");

      double zstep = 0.05;
      double xystep = 0.113;



      // DataPhase gets the FFT size, the output size and the optical settings. The deltaZ values
      // from the retrieval object are logged one per line before 10 Zernike iterations run, and
      // TOTAL TIME covers only those iterations.
      DataPhase dp = new DataPhase(sizeFFT, 128, 0, xystep, zstep, 0.64, 1.518, 1.33, 1, 28, 28);
      PhaseRetrievalZernike mprg = new PhaseRetrievalZernike(image, dp, "poisson");
      long t=System.currentTimeMillis();
      double[] dz=mprg.deltaZ;
      for(int i=0; i<dz.length; i++) IJ.log(""+dz[i]);
      mprg.phase_retrieveZernike(10);
      IJ.log("TOTAL TIME : "+(System.currentTimeMillis()-t));
      mprg.free();
      dp.free();
      MyCudaStream.destroy();
    } else if (commande.equals("driftStackCrossCorrel")) {
      // Estimates the drift of the current hyperstack by cross-correlation on the GPU.
      int nbStream = 1;
      
      MyCudaStream.init(nbStream);
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();
      int w=imp.getWidth();
      int h=imp.getHeight();

      double image[][][] = new double[ims.getSize()][w][h];
      double stdGaussian=1.5;
      int frame=imp.getNFrames();
      int slice=imp.getNSlices();
      IJ.log("channel  "+frame+"  "+slice);
      int t=0;
      // Reads channel 1 in ImageJ stack order, where index = frame·nSlices + slice. With 2 slices
      // and 3 frames, t = 0..2 read indexes 1, 3, 5 (slice 1, frames 1 to 3) and t = 3..5 read 2,
      // 4, 6, so image groups all frames of one slice together.
      for(int i=1; i<=slice; i++){
          for(int f=0; f<frame; f++){
              IJ.log("id "+i*frame+f);
          ImageProcessor ip = ims.getProcessor(f*slice+i);
          int jj = 0;
            for (int ii = 0; jj < w; ii++, jj++) {
             int jjj = 0;
             for (int iii = 0; jjj < h; iii++, jjj++) {
               image[t][jj][jjj]=ip.getPixelValue(ii, iii);
             }
              }
          t++;
          }
      }
      ImageShow.imshow(image);
      // The 4 and the 6 are passed unchanged; crossCorrelation is called before computeDrift.
      DriftEvaluationFromStack defs=new DriftEvaluationFromStack(image,4);
      defs.crossCorrelation();
      defs.computeDrift(6);
      defs.free();
      MyCudaStream.destroy();
    }else if (commande.equals("GPRshow")) {

      int sizeFFT = 128;
      int nbStream = 1;
      MyCudaStream.init(nbStream);

      DataPhase dp = new DataPhase(sizeFFT);
      
      double zstep_Render=0.1;
      int nb=0;
      // Counts frames with exactly the same loops as the fill below, so nb matches the number of
      // PSFs even though z accumulates in floating point. The inner x loop runs once, at x = 0.
      for(double z=-2; z<=2; z+=zstep_Render) for(double x=0; x<=0; x+=0.01) nb++;
      double[][][] im=new double[nb][][];
      int i=0;
      for(double z=-2; z<=2; z+=zstep_Render) for(double x=0; x<=0; x+=0.01){
          // Each PSF is computed at x 0, y 0 and depth z, then copied out of the model.
          dp.psf.computePSF(x, 0, z, 0);
          im[i]=dp.psf.getPSF();
          i++;
      }
      ImageShow.imshow(im, "imrender");

      dp.free();
      MyCudaStream.destroy();
    } else if (commande.equals("particleLocalizationGPU")) {
      // Localizes the whole current stack as one sub-window per slice, prints the fit of each
      // slice and shows the fitted PSF of each slice.
      int sizeFFT = 128;
      int nbStream = 1;
      MyCudaStream.init(nbStream);
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();
      int w=imp.getWidth();
      int h=imp.getHeight();

      double image[][][] = new double[ims.getSize()][w][h];
      double imageBlur[][][] = new double[ims.getSize()][w][h];
      int decalX=0;
      int decalY=0;
      double stdGaussian=1.5;
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i+ 1);

          int jj = 0;
            for (int ii = decalX; jj < w; ii++, jj++) {
             int jjj = 0;
             for (int iii = decalY; jjj < h; iii++, jjj++) {
               image[i][jj][jjj]=ip.getPixelValue(ii, iii);
             }
              }

      }
      ImageShow.imshow(image,"imageNonBlur");
      double zstep = 0.01;
      double xystep = 0.113;

      DataPhase dp = new DataPhase(sizeFFT);
      dp.setSizeoutput(image[0].length);
      double[] imVect=new double[image[0].length*image[0][0].length];
      
      long tim=System.currentTimeMillis();
      int iterMax=20;
      double nmThreshold=-3;
      double nmNormMax=3;
      Localization loc=new Localization(nbStream, dp,iterMax, nmThreshold, nmNormMax);
      double[][][] res=new double[image.length][image[0].length][image[0][0].length];

      // Starts one step below -1 so the first slice gets z = -1; slice 50 gets -1 + 50 × 0.01 =
      // -0.5.
      double posZ=-1-zstep;
      for(int i=0; i<image.length; i++){
          posZ+=zstep;
           try{
        int jjj=0;
          // Flattened x-major, the same order in which res is refilled from getPSF below.
          for(int j=0; j<image[0].length; j++) for(int jj=0; jj<image[0][0].length; jj++) imVect[jjj++]=image[i][j][jj];
        loc.setSubWindow(imVect);
        // The 6000 and 3.0 are passed unchanged as the first two starting values, with x and y at
        // 0 and z at the slice's nominal depth.
        loc.init(6000, 3.0, 0.0, 0.0,posZ);
        loc.localize();
        IJ.write(""+i+" "+posZ+" "+loc.getX()+" "+loc.getY()+" "+loc.getZ()+" "+loc.getA()[0][0]+" "+loc.getB()[0]+" "+loc.getLikelihood());
        
        double[] v=loc.getPSF(0);
        jjj=0;
        for(int j=0; j<image[0].length; j++) for(int jj=0; jj<image[0][0].length; jj++) res[i][j][jj]=v[jjj++];

      }catch(Exception e1){
          // A failed slice is logged, and its res entry normally stays zero, so the shown stack
          // still has one frame per input slice.
          IJ.log("localization failed for slice " + i + ": " + e1);
          
      }
      }
      IJ.log("elapsed time = "+(System.currentTimeMillis()-tim));
      ImageShow.imshow(res);
      loc.free();
      dp.free();
      MyCudaStream.destroy();
    }else if (commande.equals("predetectionGPU")) {
      // Detects and localizes particles in the current image over z -2 to 2 in steps of 0.1, with
      // a photon threshold of 500; sizeFFT is 64 here instead of 128.
      int sizeFFT = 64;
      int nbStream = 1;
      MyCudaStream.init(nbStream);
      
      ImagePlus imp=IJ.getImage();
      double zstep = 0.1;
      double xystep = 0.113;
      DataPhase dp = new DataPhase(sizeFFT);
      double minZ=-2;
      double maxZ=2;
      double stepZ=0.1;
      int photonThreshold=500;
      
      LocalizationPipeline lp=new LocalizationPipeline(dp, minZ, maxZ, stepZ, photonThreshold, nbStream,32);
      lp.detectParticles(imp);
      dp.free();
      MyCudaStream.destroy();
    }else if (commande.equals("GenericPhaseRetrievalZernikeGPUInitPhase")) {

      int sizeFFT = 128;
      int nbStream = 1;
      MyCudaStream.init(nbStream);

      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      double zstep = 0.01;

      DataPhase dp = new DataPhase(sizeFFT);
      
      // Same as the Zernike GPU block, but with default DataPhase settings, an explicit z step of
      // 0.01 and 20 iterations.
      PhaseRetrievalZernike mprg = new PhaseRetrievalZernike(image, dp, zstep, "poisson");
      mprg.phase_retrieveZernike(20);
      mprg.free();
      dp.free();
      MyCudaStream.destroy();
    }else if (commande.equals("GenericMagnitudeRetrievalNew")) {

      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      double zstep = 0.1;
      double xystep = 0.106;



      // Same stack reading, then magnitude retrieval rather than phase retrieval, with a z step of
      // 0.1 and an xy step of 0.106.
      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(image[0].length, xystep, zstep, 0.64, 0.5, 1.51, 1.4);
      ImageShow.imshow(image);
      ModelPhaseRetrievalGeneric mprg = new ModelPhaseRetrievalGeneric(image, mppg);
      mprg.magnitude_retrieve();
    }
    else if (commande.equals("Zernike")) {
      // Builds a 128-pixel Zernike set and shows its Z array.
      Zernike z=new Zernike(128,31, 15);
      ImageShow.imshow(z.Z,"z");
    }else if (commande.equals("GenericPhaseRetrievalNewTEST")) {
      // Demonstrates the Fourier shift theorem on a 64 by 64 grid. A unit impulse at the centre
      // and one moved 2 pixels along the first index have matching magnitudes. The difference of
      // their phases shows the linear ramp the shift adds, with jumps of 2π where either phase
      // wraps.
      int w = 64;
      double mat[][] = new double[w][w];
      double matdec[][] = new double[w][w];
      double tmp[][] = new double[w][w];
      double tmpFr[][] = new double[w][w];
      double tmpFi[][] = new double[w][w];
      double tmpFMg[][] = new double[w][w];
      double tmpFPh[][] = new double[w][w];
      double tmpdecFr[][] = new double[w][w];
      double tmpdecFi[][] = new double[w][w];
      double tmpdecFPh[][] = new double[w][w];
      double tmpdecFMg[][] = new double[w][w];

      for (int i = 0; i < w; i++) {
        for (int ii = 0; ii < w; ii++) {
          mat[i][ii] = 0;
          tmp[i][ii]=0;
        }
      }
      mat[w / 2][w / 2] = 1;
      // matdec is not cleared like mat, but Java arrays start at zero, so it holds only this one
      // pixel.
      matdec[w / 2+2][w / 2] = 1;
      
      FourierTransform ft=new FourierTransform(4);
      ft.fft(mat, tmp, tmpFr, tmpFi);
      tmpFPh=ft.getPhase(tmpFr, tmpFi);
      tmpFMg=ft.getMagnitude(tmpFr, tmpFi);
      ImageShow.imshow(tmpFPh,"tmpFPh");
      ImageShow.imshow(tmpFMg,"tmpFMg");
   
      ft.fft(matdec, tmp, tmpdecFr, tmpdecFi);
      tmpdecFPh=ft.getPhase(tmpdecFr, tmpdecFi);
      tmpdecFMg=ft.getMagnitude(tmpdecFr, tmpdecFi);
      ImageShow.imshow(tmpdecFPh,"tmpdecFPh");
      ImageShow.imshow(tmpdecFMg,"tmpdecFMg");
      
      double sub[][]=new double[w][w];
      for(int i=0; i<w; i++) for(int ii=0; ii<w; ii++) sub[i][ii]=tmpdecFPh[i][ii]-tmpFPh[i][ii];
      ImageShow.imshow(sub,"sub");
      
      double xystep=0.1;
      double zstep=0.1;
      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(w, xystep, zstep, 0.64, 0.5, 1.51, 1.4);
  
    } else if (commande.equals("GenericPhaseTEST")) {

      // Estimates a pupil size from a first retrieval, retrieves the phase slice by slice, fits a
      // defocus parameter and regenerates the stack from the best-focus phase.
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      double somImage[][][] = new double[1][ims.getWidth()][ims.getHeight()];
      // idMax ends as the slice holding the brightest pixel; with a strict > the earliest slice
      // wins a tie.
      int idMax = 0;
      double maxValue = -Double.MAX_VALUE;
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
            if (image[i][ii][iii] > maxValue) {
              maxValue = image[i][ii][iii];
              idMax = i;
            }
            somImage[0][ii][iii] += image[i][ii][iii];
          }
        }
      }
      double zstep = 0.1;
      double xystep = 0.16;


      FourierTransform ft = new FourierTransform(4);
      ModelPhaseParametersGeneric mppginit = new ModelPhaseParametersGeneric(somImage[0].length, xystep, zstep, 0.64, 0.5, 1.51, 1.4);
      ModelPhaseRetrievalGeneric mprginit = new ModelPhaseRetrievalGeneric(somImage, mppginit);
      // The first retrieval uses the sum of all slices, so the pupil estimate comes from the
      // averaged signal.
      double[][] phinit = ft.shift2D(mprginit.phase_retrieve_parall(somImage, mprginit.initPhase(), false, false, true));
      double[][] pupilinit = ft.shift2D(mppginit.pupilMask);

      ImageShow.imshow(phinit, "phinit");
      // weighted mean distance of the pupil to its centre
      double dist = 0;
      double som = 0;
      double centre = pupilinit.length / 2.0;
      int i = 0;
      for (double j = 0; i < pupilinit.length; i++, j++) {
        int ii = 0;
        for (double jj = 0; ii < pupilinit.length; ii++, jj++) {
          dist += pupilinit[i][ii] * Math.sqrt((i - centre) * (i - centre) + (ii - centre) * (ii - centre));
          som += pupilinit[i][ii];
        }
      }
      dist /= som;
      // Pupil radius as a fraction of half the array width: in a 64-pixel array with centre 32, a
      // mean radius of 8 gives size 0.25.
      double size = dist / centre;
      double subImage[][][] = new double[1][ims.getWidth()][ims.getHeight()];
      for (int ii = 0; ii < ims.getWidth(); ii++) {
        for (int iii = 0; iii < ims.getHeight(); iii++) {
          subImage[0][ii][iii] = image[idMax][ii][iii];
        }
      }
      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(image[0].length, xystep, zstep, 0.64, size, 1.51, 1.4);
      ModelPhaseRetrievalGeneric mprg = new ModelPhaseRetrievalGeneric(subImage, mppg);
      ImageShow.imshow(image[idMax], "subimage");
      // Normalized intensity is turned into amplitude, its square root, before it is handed to the
      // retrieval.
      subImage = mprg.normalize(subImage);
      
      for(int ii=0; ii<ims.getWidth(); ii++) for(int iii=0; iii<ims.getHeight(); iii++) subImage[0][ii][iii]= Math.sqrt(subImage[0][ii][iii]);
      
      // Six retrieval passes in a row, each starting from the previous phase.
      double[][] ph1 = mprg.phase_retrieve_parall(subImage, mprg.initPhase(), false, false, true);
      ph1 = mprg.phase_retrieve_parall(subImage, ph1, false, false, true);
      ph1 = mprg.phase_retrieve_parall(subImage, ph1, false, false, true);
      ph1 = mprg.phase_retrieve_parall(subImage, ph1, false, false, true);
      ph1 = mprg.phase_retrieve_parall(subImage, ph1, false, false, true);
      ph1 = mprg.phase_retrieve_parall(subImage, ph1, false, false, true);
      double[][] pupilnext = ft.shift2D(mppg.pupilMask);
      double distnext = 0;
      i = 0;
      double maximum = Double.MIN_VALUE;
      for (double j = 0; i < pupilinit.length; i++, j++) {
        int ii = 0;
        for (double jj = 0; ii < pupilinit.length; ii++, jj++) {
          if (maximum < pupilnext[i][ii]) {
            maximum = pupilnext[i][ii];
          }
        }
      }
      for (i = 0; i < pupilinit.length; i++) {
        for (int ii = 0; ii < pupilinit.length; ii++) {
          if (pupilnext[i][ii] > 0.1 * maximum) {
          }
        }
      }
      // The pupil size for the rest of the block is fixed at 10 pixels, so sizenext = 10 / centre,
      // which is 0.3125 for centre 32.
      distnext = 10;
      double sizenext = distnext / centre;
      IJ.log("sizenext " + distnext + "   " + sizenext);
      ImageShow.imshow(pupilnext, "pupilnext");
      double ph[][][] = new double[image.length][image[0].length][image[0][0].length];
      double phUnshift[][][] = new double[image.length][image[0].length][image[0][0].length];
      mppg = new ModelPhaseParametersGeneric(image[0].length, xystep, zstep, 0.64, sizenext, 1.51, 1.4);
      double[][][] ratio = new double[ph.length][ph[0].length][ph[0][0].length];
      double[][][] cos = new double[ph.length][ph[0].length][ph[0][0].length];
      double[][][] sin = new double[ph.length][ph[0].length][ph[0][0].length];
      double kz[][] = ft.shift2D(mppg.kz);
      double[][] meancos = new double[ph[0].length][ph[0][0].length];
      double[][] meansin = new double[ph[0].length][ph[0][0].length];
      double[][] meanphase = new double[ph[0].length][ph[0][0].length];
      double[][] meanratio = new double[ph[0].length][ph[0][0].length];
      for (int ii = 0; ii < ph[0].length; ii++) {
        for (int iii = 0; iii < ph[0][0].length; iii++) {
          meancos[ii][iii] = 0;
          meansin[ii][iii] = 0;
        }
      }
      double imFinal2[][][] = new double[image.length][][];
      double subImage3[][][] = new double[image.length][ims.getWidth()][ims.getHeight()];
      // One phase per slice. Slice 0 starts from initPhase with four passes; each later slice gets
      // one pass started from the previous slice's phase, so neighbouring depths chain into one
      // another. ph keeps shifted copies for display.
      for (int i2 = 0; i2 < image.length; i2++) {
        double subImage2[][][] = new double[1][ims.getWidth()][ims.getHeight()];
        int posit2 = image.length / 4;
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            subImage2[0][ii][iii] = image[i2][ii][iii];
            subImage3[i2][ii][iii] = image[i2][ii][iii];
          }
        }
        subImage2 = mprg.normalize(subImage2);
        for(int ii=0; ii<ims.getWidth(); ii++) for(int iii=0; iii<ims.getHeight(); iii++) subImage2[0][ii][iii]= Math.sqrt(subImage2[0][ii][iii]);
        if (i2 == 0) {
          phUnshift[i2] = mprg.phase_retrieve_parall(subImage2, mprg.initPhase(), false, false, false);
          phUnshift[i2] = mprg.phase_retrieve_parall(subImage2, phUnshift[i2], false, false, false);
          phUnshift[i2] = mprg.phase_retrieve_parall(subImage2, phUnshift[i2], false, false, false);
          phUnshift[i2] = mprg.phase_retrieve_parall(subImage2, phUnshift[i2], false, false, false);
        } else {
          phUnshift[i2] = mprg.phase_retrieve_parall(subImage2, phUnshift[i2 - 1], false, false, false);
        }
        ph[i2] = ft.shift2D(phUnshift[i2]);
      }
      IJ.log("idMax=" + idMax);
      double[] deltaZ = new double[image.length];
      for (int s = 0; s < image.length; s++) {
        // Depth offset from the brightest slice: with idMax 20, slice 25 and zstep 0.1, deltaZ is
        // 0.5.
        deltaZ[s] = (s - idMax) * mppg.zstep;
      }
      for (int ii = 0; ii < ph[0].length; ii++) {
        for (int iii = 0; iii < ph[0][0].length; iii++) {
          meanratio[ii][iii] = Math.atan2(meansin[ii][iii], meancos[ii][iii]);
        }
      }
      ImageShow.imshow(phUnshift, "phUnshift");
      subImage3 = mprg.normalize(subImage3);
      for (int i2 = 0; i2 < image.length; i2++) {
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            subImage3[i2][ii][iii] = Math.sqrt(subImage3[i2][ii][iii]);
          }
        }
      }

      // Fits one parameter from all phases against the phase at focus. updateKz applies it before
      // the stack is regenerated from phUnshift[idMax] at each deltaZ.
      double resultParam = mppg.parabolaFittingNew(phUnshift, phUnshift[idMax], mppg.pupilMask, deltaZ, 5.0, idMax);

      mppg.updateKz(resultParam);
      IJ.write("resparam " + resultParam);
      double imFinalfirst[][][] = new double[image.length][][];

      for (int i2 = 0; i2 < image.length; i2++) {
        imFinalfirst[i2] = mppg.dataGenerator(phUnshift[idMax], 0, 0, deltaZ[i2]);
      }
      ImageShow.imshow(imFinalfirst, "imFinalfirst");
      ImageShow.imshow(ph, "ph");
    }







    else if (commande.equals("testPhaseFitGeneric")) {
      // Fits x, y, z, amplitude and background for each slice with the phase from
      // ModelPhaseSelection. The crop is at most 128 by 128 and starts at the top-left corner,
      // since both offsets are 0.
      int w = 128;
      int h = 128;

      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();
      if (w > imp.getWidth()) {
        w = imp.getWidth();
      }
      if (h > imp.getHeight()) {
        h = imp.getHeight();
      }
      double image[][][] = new double[ims.getSize()][w][h];
      double imageBlur[][][] = new double[ims.getSize()][w][h];
      int decalX = 0;
      int decalY = 0;
      double stdGaussian = 1.5;
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);

        int jj = 0;
        for (int ii = decalX; jj < w; ii++, jj++) {
          int jjj = 0;
          for (int iii = decalY; jjj < h; iii++, jjj++) {
            image[i][jj][jjj] = ip.getPixelValue(ii, iii);
          }
        }

      }
      ImageShow.imshow(image, "imageNonBlur");
      double zstep = 0.01;
      double xystep = 0.11;




      ModelPhaseParametersGeneric mppg = new ModelPhaseParametersGeneric(image[0].length, xystep, zstep, 0.64, 1, 1.518, 1.4);
      ModelPhaseSelection mps = new ModelPhaseSelection(mppg);

      long tim = System.currentTimeMillis();

      for (int i = 0; i < image.length; i++) {
        try {
          ModelPhaseFittingGeneric mpf = new ModelPhaseFittingGeneric(image[i], mps.phase, mppg);
          // Starting values 6000 and 3.0 are passed as given, with position zero. Photon,
          // background and z guesses are then refined before 10 minimization steps.
          mpf.init(6000, 3.0, 0, 0, 0);
          mpf.initPhotonAndBackgroundNumber();
          mpf.initZ();
          IJ.log("thetaZinit " + mpf.getZ() + "   " + mpf.getA() + "   " + mpf.getB());
          mpf.minimization(10);
          // The second printed field is i / 50 in integer arithmetic: 0 for slices 0 to 49, 1 for
          // slices 50 to 99.
          IJ.write("" + i + " " + i / 50 + " " + mpf.getX() + " " + mpf.getY() + " " + mpf.getZ() + " " + mpf.getA() + " " + mpf.getB());
        } catch (Exception e1) {
          IJ.log("fit failed for slice " + i + ": " + e1);
        }
      }
      IJ.log("elapsed time = " + (System.currentTimeMillis() - tim));

    } else if (commande.equals("fuseConsecutivePSF")) {
      // Sums each block of ten consecutive slices into one float slice. 200 slices give 20, with
      // output slice k holding input slices 10k+1 to 10k+10. A size not divisible by ten produces
      // only a log line.
      int occurence = 10;
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      ImageStack imsn = new ImageStack(ims.getWidth(), ims.getHeight());
      if (ims.getSize() % occurence == 0) {

        for (int i = 0; i < ims.getSize(); i += occurence) {
          // Float, so sums of ten slices are not clipped to the input bit depth.
          ImageProcessor ip = new FloatProcessor(ims.getWidth(), ims.getHeight());
          for (int ii = 0; ii < ims.getWidth(); ii++) {
            for (int iii = 0; iii < ims.getHeight(); iii++) {
              ip.putPixelValue(ii, iii, 0);
            }
          }
          int j = i + 1;
          for (int jj = 0; jj < occurence; jj++) {
            ImageProcessor ipf = ims.getProcessor(j);
            for (int ii = 0; ii < ims.getWidth(); ii++) {
              for (int iii = 0; iii < ims.getHeight(); iii++) {
                ip.putPixelValue(ii, iii, ip.getPixelValue(ii, iii) + ipf.getPixelValue(ii, iii));
              }
            }
            j++;
          }
          for (int ii = 0; ii < ims.getWidth(); ii++) {
            for (int iii = 0; iii < ims.getHeight(); iii++) {
              ip.putPixelValue(ii, iii, ip.getPixelValue(ii, iii));
            }
          }
          imsn.addSlice(ip);

        }

        ImagePlus impp = new ImagePlus("PSF", imsn);
        impp.show();
      } else {
        IJ.log("oops, image number incorect... it is not a multiple of " + occurence);
      }
    } else if (commande.equals("fuseConsecutivePSF2")) {
      // Identical to "fuseConsecutivePSF", with the same block size of ten.
      int occurence = 10;
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      ImageStack imsn = new ImageStack(ims.getWidth(), ims.getHeight());
      if (ims.getSize() % occurence == 0) {

        for (int i = 0; i < ims.getSize(); i += occurence) {
          ImageProcessor ip = new FloatProcessor(ims.getWidth(), ims.getHeight());
          for (int ii = 0; ii < ims.getWidth(); ii++) {
            for (int iii = 0; iii < ims.getHeight(); iii++) {
              ip.putPixelValue(ii, iii, 0);
            }
          }
          int j = i + 1;
          for (int jj = 0; jj < occurence; jj++) {
            ImageProcessor ipf = ims.getProcessor(j);
            for (int ii = 0; ii < ims.getWidth(); ii++) {
              for (int iii = 0; iii < ims.getHeight(); iii++) {
                ip.putPixelValue(ii, iii, ip.getPixelValue(ii, iii) + ipf.getPixelValue(ii, iii));
              }
            }
            j++;
          }
          for (int ii = 0; ii < ims.getWidth(); ii++) {
            for (int iii = 0; iii < ims.getHeight(); iii++) {
              ip.putPixelValue(ii, iii, ip.getPixelValue(ii, iii));
            }
          }
          imsn.addSlice(ip);

        }

        ImagePlus impp = new ImagePlus("PSF", imsn);
        impp.show();
      } else {
        IJ.log("oops, image number incorect... it is not a multiple of " + occurence);
      }
    } else if (commande.equals("phase2Images")) {

      // Generates the X and Z sets from the first concatenated phase chosen by
      // ModelPhaseSelection.
      ModelPhaseSelection mps = new ModelPhaseSelection();
      double zstep = 0.1;
      ModelPhaseParameters mpp = new ModelPhaseParameters(mps.phaseConcat[0].length, zstep, 0.64, 0.5);
      mpp.generateAllX(mps.phaseConcat[0]);
      mpp.generateAllZ(mps.phaseConcat[0]);
    } else if (commande.equals("phaseOptimization_XY")) {

      // Runs X and then Y optimization on the selected phase.
      ModelPhaseSelection mps = new ModelPhaseSelection();
      double zstep = 0.1;
      ModelPhaseParameters mpp = new ModelPhaseParameters(mps.phase[0].length, zstep, 0.64, 0.5);
      mpp.optimizationX(mps.phase);
      mpp.optimizationY(mps.phase);


    } else if (commande.equals("phase2SimulatedStack")) {

      // Simulates 100 noisy copies of one PSF at the origin and z 0, scaled to 5000 photons plus a
      // background of 140 per pixel.
      double background = 140;
      double photonsnumber = 5000;
      ModelPhaseSelection mps = new ModelPhaseSelection();
      double zstep = 0.1;
      ModelPhaseParameters mpp = new ModelPhaseParameters(mps.phase[0].length, zstep, 0.64, 0.5);
      double image[][] = mpp.dataGenerator(mps.phase, 0, 0, 0);
      for (int i = 0; i < image.length; i++) {
        for (int ii = 0; ii < image[0].length; ii++) {
          image[i][ii] *= photonsnumber;
          image[i][ii] += background;
        }
      }

      int num = 100;
      double stackImageNoise[][][] = new double[num][image.length][image[0].length];
      for (int u = 0; u < num; u++) {
        for (int i = 0; i < image.length; i++) {
          for (int ii = 0; ii < image[0].length; ii++) {
            // Gaussian noise with standard deviation √mean stands in for Poisson noise, so a pixel
            // with mean 400 gets σ = 20. The Gaussian is unbounded, so values can go below zero
            // where the mean is small.
            Random r = new Random();
            double noise1 = r.nextGaussian() * Math.sqrt(image[i][ii]) + image[i][ii];
            stackImageNoise[u][i][ii] = noise1;

          }
        }
      }
      ImageShow.imshow(image, "imageWOnoise");
      ImageShow.imshow(stackImageNoise, "imageWnoise");

    } else if (commande.equals("phase2SimulatedStackGeneric")) {

      // Same simulation with the generic model on a 64-pixel grid: 50 copies at 3500 photons plus
      // a background of 50.
      double background = 50;
      double photonsnumber = 3500;
      double zstep = 0.1;
      double xystep = 0.11;
      ModelPhaseParametersGeneric mpp = new ModelPhaseParametersGeneric(64, xystep, zstep, 0.64, 1, 1.518, 1.49);
      ModelPhaseSelection mps = new ModelPhaseSelection(mpp);
      double image[][] = mpp.dataGenerator(mps.phase, 0, 0, 0);
      for (int i = 0; i < image.length; i++) {
        for (int ii = 0; ii < image[0].length; ii++) {
          image[i][ii] *= photonsnumber;
          image[i][ii] += background;
        }
      }
      int num = 50;
      double stackImageNoise[][][] = new double[num][image.length][image[0].length];
      for (int u = 0; u < num; u++) {
        for (int i = 0; i < image.length; i++) {
          for (int ii = 0; ii < image[0].length; ii++) {
            Random r = new Random();
            double noise1 = r.nextGaussian() * Math.sqrt(image[i][ii]) + image[i][ii];
            stackImageNoise[u][i][ii] = noise1;
          }
        }
      }
      ImageShow.imshow(image, "imageWOnoise");
      ImageShow.imshow(stackImageNoise, "imageWnoise");

    } else if (commande.equals("addPoissonNoise")) {
      // Pads the current stack into a grid twice as wide, scales it to photons plus background,
      // and draws 100 Poisson copies of each slice.
      double photonsnumber = 3300;
      double background = 44;
      int paddingTime = 2;
      int duplicate = 100;
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();
      int newSizeX = ims.getWidth() * paddingTime;
      int newSizeY = ims.getHeight() * paddingTime;
      double image[][][] = new double[ims.getSize()][newSizeX][newSizeY];
      // Centres the original inside the padded grid; a 32-pixel image in a 64-pixel grid starts at
      // offset 16.
      int decX = newSizeX / 2 - ims.getWidth() / 2;
      int decY = newSizeY / 2 - ims.getHeight() / 2;
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii + decX][iii + decY] = ip.getPixelValue(ii, iii);
          }
        }
      }


      // Padding pixels hold 0, so after this step they are pure background, 44.
      for (int i = 0; i < image.length; i++) {
        for (int ii = 0; ii < image[0].length; ii++) {
          for (int iii = 0; iii < image[0][0].length; iii++) {
            image[i][ii][iii] *= photonsnumber;
            image[i][ii][iii] += background;
          }
        }
      }
      double stackImageNoise[][][] = new double[ims.getSize() * duplicate][image[0].length][image[0][0].length];
      // Copies are grouped by source slice, with output index t = i · 100 + u, so slice 2's copies
      // fill indexes 200 to 299.
      for (int i = 0, t = 0; i < image.length; i++) {
        for (int u = 0; u < duplicate; u++, t++) {
          for (int ii = 0; ii < image[0].length; ii++) {
            for (int iii = 0; iii < image[0][0].length; iii++) {
              // Uses the log-sum sampler because scaled means here reach the thousands, where
              // e^(−mean) in poissonValue would underflow.
              double noise1 = poissonValueLog(image[i][ii][iii]);
              stackImageNoise[t][ii][iii] = noise1;
            }
          }
        }
        IJ.log("remaining " + (image.length - i));
      }
      ImageShow.imshow(image, "imageWOnoise");
      ImageShow.imshow(stackImageNoise, "imageWnoise");
    } else if (commande.equals("shiftImage2D")) {
      // Applies shift2D to slice 1 of the current image, writes the result back into the same
      // processor, then redraws.
      ImagePlus imp = IJ.getImage();

      double[][] image = new double[imp.getWidth()][imp.getHeight()];

      imp.setSlice(1);
      ImageProcessor ip = imp.getProcessor();
      for (int ii = 0; ii < imp.getWidth(); ii++) {
        for (int iii = 0; iii < imp.getHeight(); iii++) {
          image[ii][iii] = ip.getPixelValue(ii, iii);
        }
      }
      FourierTransform ft = new FourierTransform(4);
      image = ft.shift2D(image);
      for (int ii = 0; ii < imp.getWidth(); ii++) {
        for (int iii = 0; iii < imp.getHeight(); iii++) {
          ip.putPixelValue(ii, iii, image[ii][iii]);
        }
      }
      imp.updateAndDraw();
      imp.show();

    } else if (commande.equals("testPhaseFit")) {
      // Crops 42 by 42 pixels at offset (11, 11) from each slice and from a Gaussian-blurred copy,
      // then fits each slice twice.
      int w = 42;
      int h = 42;

      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][w][h];
      double imageBlur[][][] = new double[ims.getSize()][w][h];
      int decalX = 11;
      int decalY = 11;
      double stdGaussian = 0.5;
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);

        int jj = 0;
        for (int ii = decalX; jj < w; ii++, jj++) {
          int jjj = 0;
          for (int iii = decalY; jjj < h; iii++, jjj++) {
            image[i][jj][jjj] = ip.getPixelValue(ii, iii);
          }
        }
        GaussianBlur gblur = new GaussianBlur();
        // blurGaussian changes ip in place, and ip is the stack's own processor, so the open image
        // is blurred too; the raw crop is therefore taken before the blur.
        gblur.blurGaussian(ip, stdGaussian, stdGaussian, 0.02);
        int jj1 = 0;
        for (int ii1 = decalX; jj1 < w; ii1++, jj1++) {
          int jjj = 0;
          for (int iii = decalY; jjj < h; iii++, jjj++) {
            imageBlur[i][jj1][jjj] = ip.getPixelValue(ii1, iii);
          }
        }
      }
      ImageShow.imshow(image, "image");
      ImageShow.imshow(imageBlur, "imageBlur");
      ModelPhaseSelection mps = new ModelPhaseSelection();
      for (int i = 0; i < image.length; i++) {
        {
          try {
            // Coarse to fine: 50 steps on the blurred slice, then the raw slice is passed to
            // modifyimage and 100 more steps follow. A slice that throws is skipped without a
            // message.
            ModelPhaseFitting mpf = new ModelPhaseFitting(imageBlur[i], mps.phase, mps.zPosition[0], 0.1, 0.64, 0.5);
            mpf.minimization(50);
            mpf.modifyimage(image[i]);
            mpf.minimization(100);
            // The first field is a nominal z of (i − 60) × 0.1, for example 0.5 for slice 65.
            IJ.write("" + ((i - 60) * 0.1) + " " + mpf.getX() + " " + mpf.getY() + " " + mpf.getZ() + " " + mpf.getA() + " " + mpf.getB());
          } catch (Exception e1) {
          }
        }
      }

    } else if (commande.equals("phaseFiltering")) {
      ImagePlus imp = IJ.getImage();
      ImageStack ims = imp.getStack();

      double image[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      double imageN[][][] = new double[ims.getSize()][ims.getWidth()][ims.getHeight()];
      for (int i = 0; i < ims.getSize(); i++) {
        ImageProcessor ip = ims.getProcessor(i + 1);
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            image[i][ii][iii] = ip.getPixelValue(ii, iii);
          }
        }
      }
      // circular mean of the phase over the 3x3x3 neighbourhood
      for (int i = 0; i < ims.getSize(); i++) {
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            double cos = 0;
            double sin = 0;
            double count = 0;
            for (int a = -1; a <= 1; a++) {
              for (int aa = -1; aa <= 1; aa++) {
                for (int aaa = -1; aaa <= 1; aaa++) {
                  // Neighbours outside the stack throw and are skipped, so count is 27 inside and
                  // 8 at a corner voxel. The circular mean keeps phases near ±π together: π − 0.1
                  // and −π + 0.1 average to π rather than 0.
                  try {
                    cos += Math.cos(image[i + a][ii + aa][iii + aaa]);
                    sin += Math.sin(image[i + a][ii + aa][iii + aaa]);
                    count++;
                  } catch (Exception e1) {
                  }
                }
              }
            }
            imageN[i][ii][iii] = Math.atan2(sin / count, cos / count);
          }
        }
      }
      ImageShow.imshow(imageN, "imageN");
    } else if (commande.equals("Load Dual Images")) {
      // Loads both objective images into the shared duo; the manual variant passes true as a third
      // argument.
      duo = new DualObjectif(4, 106.0);

    } else if (commande.equals("Load Dual Images manually")) {
      duo = new DualObjectif(4, 106.0, true);

    } else if (commande.equals("detecte Particles Basic method")) {
      ImagePlus im = IJ.getImage();

      // Detects particles in the current image with astigmatism method 3 and saves them.
      ParticleDetection pd = new ParticleDetection();

      String path = FileVectorLoader.chooseSavingPath("Select the file for saving particles");
      int methodAstigmatism = 3;
      StackParticle al = pd.detectParticles(im, methodAstigmatism);
      FileVectorLoader.saveParticlesInFile(path, al);


    } else if (commande.equals("fit Parameters for special Z method")) {
      String path = FileVectorLoader.chooseLoadingPath("Select the file where particles have been saved");
      // Columns are 0-based in a comma-separated file; this method reads 6, 7 and 10.
      double[] Sx = FileVectorLoader.getColumnFromFile(path, 6, ",");
      double[] Sy = FileVectorLoader.getColumnFromFile(path, 7, ",");
      double[] z = FileVectorLoader.getColumnFromFile(path, 10, ",");
      // Logs the first row only, as a check; an empty column makes Sx[0] throw here.
      IJ.log("column : " + Sx[0] + "  " + Sy[0] + "  " + z[0]);
      ModelGaussAstigSpecialZParamLearning_Random mgapl = new ModelGaussAstigSpecialZParamLearning_Random(Sx, Sy, z);
      mgapl.run();

    } else if (commande.equals("fit Parameters from Basic method")) {
      String path = FileVectorLoader.chooseLoadingPath("Select the file where particles have been saved");
      double[] Sx = FileVectorLoader.getColumnFromFile(path, 6, ",");
      double[] Sy = FileVectorLoader.getColumnFromFile(path, 7, ",");
      double[] z = FileVectorLoader.getColumnFromFile(path, 10, ",");
      IJ.log("column : " + Sx[0] + "  " + Sy[0] + "  " + z[0]);
      // The save dialog comes before the learning run, and the learned parameters are written only
      // after run() returns.
      DualModelGaussAstigParamLearning mgapl = new DualModelGaussAstigParamLearning(5, Sx, Sy, z);
      String pathsave = FileVectorLoader.chooseSavingPath("Select the file for astigmatism parameters");
      mgapl.run();
      mgapl.save(pathsave);

    } else if (commande.equals("dual Obj fit Parameters from Basic method")) {
      String path1 = FileVectorLoader.chooseLoadingPath("Select the file where particles have been saved with first camera");
      double[] Sx1 = FileVectorLoader.getColumnFromFile(path1, 6, ",");
      double[] Sy1 = FileVectorLoader.getColumnFromFile(path1, 7, ",");
      double[] z1 = FileVectorLoader.getColumnFromFile(path1, 10, ",");


      String path2 = FileVectorLoader.chooseLoadingPath("Select the file where particles have been saved with second camera");
      double[] Sx2 = FileVectorLoader.getColumnFromFile(path2, 6, ",");
      double[] Sy2 = FileVectorLoader.getColumnFromFile(path2, 7, ",");
      double[] z2 = FileVectorLoader.getColumnFromFile(path2, 10, ",");

      // Two-camera variant: columns 6, 7 and 10 from each file feed one joint learning run.
      DualModelGaussAstigParamLearning mgapl = new DualModelGaussAstigParamLearning(5, Sx1, Sy1, z1, Sx2, Sy2, z2);
      String pathsave = FileVectorLoader.chooseSavingPath("Select the file for astigmatism parameters");
      mgapl.run();
      mgapl.save(pathsave);

    } else if (commande.equals("astig 2")) {


      // Fits a two-view astigmatic Gaussian by coordinate descent to two images read from fixed
      // locations.
      ImagePlus imp1 = new ImagePlus("/media/HDD_2To/Data_Test_Astig/1blur.tif");
      ImagePlus imp2 = new ImagePlus("/media/HDD_2To/Data_Test_Astig/2blur.tif");

      imp1.show();
      ImageProcessor ip1 = imp1.getProcessor().duplicate();
      double[][] x = new double[ip1.getWidth()][ip1.getHeight()];
      for (int i = 0; i < x.length; i++) {
        for (int j = 0; j < x[0].length; j++) {
          x[i][j] = ip1.getPixelValue(i, j);
        }
      }
      imp2.show();
      ImageProcessor ip2 = imp2.getProcessor().duplicate();
      double[][] y = new double[ip2.getWidth()][ip2.getHeight()];
      for (int i = 0; i < y.length; i++) {
        for (int j = 0; j < y[0].length; j++) {
          y[i][j] = ip2.getPixelValue(i, j);
        }
      }

      DualModelGaussAstigSpecialZ dmga = new DualModelGaussAstigSpecialZ(x, y, null, 0, 0);
      double sigma0X = 2;
      double sigma0Y = 2;
      double d = 0.5351;
      double Ax = 0.059;
      double Bx = -0.0054;
      double Ay = -0.133;
      double By = -0.0139;
      double gamma = 0.63400000001;

      double sigma0Xa = 1;
      double sigma0Ya = 1;
      double sigma0Xb = 2;
      double sigma0Yb = 2;
      dmga.setParametersA(sigma0Xa, sigma0Ya, d, Ax, Bx, Ay, By, gamma);
      // View B shares d and the A/B coefficients with view A, but its gamma is −gamma − 0.5 =
      // −1.134 and its widths start at 2 instead of 1.
      dmga.setParametersB(sigma0Xb, sigma0Yb, d, Ax, Bx, Ay, By, -gamma - 0.5);
      dmga.initParampeters(100000, 100000, 15, 16, 0, 300, 300);
      dmga.computeX();
      dmga.computeY();
      double err = dmga.computeLikelihood();
      // Coordinate descent: X, Y, Z, intensity and background are updated in turn, for up to 100
      // rounds. The loop stops as soon as a round lowers computeLikelihood by less than 0.001 or
      // raises it; going from 10.5 to 10.4995 is a drop of 0.0005 and stops the loop.
      for (int t = 0; t < 100; t++) {

        dmga.computeX();
        dmga.computeY();
        dmga.computeZ();
        dmga.computeI();
        dmga.computeBG();

        double errn = dmga.computeLikelihood();
        if (err - errn < 0.001) {
          IJ.log("likelihood " + dmga.mgaA.computeLikelihood() + "   " + dmga.mgaB.computeLikelihood() + "   " + dmga.computeLikelihood());

          IJ.log("nbIter : " + t);
          break;
        }
        err = errn;
      }

      IJ.log("thetaX " + dmga.thetaX + "    thetaY " + dmga.thetaY + "    thetaZ " + dmga.thetaZ + "    thetaIa " + dmga.mgaA.thetaI + "  thetaIb " + dmga.mgaB.thetaI + "  thetaBGa " + dmga.mgaA.thetaBG + "  thetaBGb " + dmga.mgaB.thetaBG);


      dmga.show();

    } else if (commande.equals("astig 1")) {

      ImagePlus imp1 = new ImagePlus("/media/HDD_2To/Data_Test_Astig/B-1.tif");
      ImagePlus imp2 = new ImagePlus("/media/HDD_2To/Data_Test_Astig/2noise.tif");

      imp1.show();
      ImageProcessor ip1 = imp1.getProcessor().duplicate();
      double[][] x = new double[ip1.getWidth()][ip1.getHeight()];
      for (int i = 0; i < x.length; i++) {
        for (int j = 0; j < x[0].length; j++) {
          x[i][j] = ip1.getPixelValue(i, j);
        }
      }

      // Single-view fit of one image with starting X 14, Y 16 and intensity 130000, logging the
      // parameters and the likelihood after every update.
      ModelGaussAstigSpecialZ dmga = new ModelGaussAstigSpecialZ(x);

      dmga.thetaX=14;
      dmga.thetaY=16;
      dmga.thetaI=130000.0;
      double err = dmga.computeLikelihood();
      for (int t = 0; t < 20; t++) {
        IJ.log("thetaX " + dmga.thetaX + "    thetaY " + dmga.thetaY + "    thetaZ " + dmga.thetaZ + "    thetaI " + dmga.thetaI + "  thetaBG " + dmga.thetaBG);
        IJ.log("likelihood " + dmga.computeLikelihood());

        IJ.log("thetaX " + dmga.thetaX + "    thetaY " + dmga.thetaY + "    thetaZ " + dmga.thetaZ + "    thetaI " + dmga.thetaI + "  thetaBG " + dmga.thetaBG);
        dmga.computeX();
        IJ.log("likelihood " + dmga.computeLikelihood());

        IJ.log("thetaX " + dmga.thetaX + "    thetaY " + dmga.thetaY + "    thetaZ " + dmga.thetaZ + "    thetaI " + dmga.thetaI + "  thetaBG " + dmga.thetaBG);
        dmga.computeY();
        IJ.log("likelihood " + dmga.computeLikelihood());

        IJ.log("thetaX " + dmga.thetaX + "    thetaY " + dmga.thetaY + "    thetaZ " + dmga.thetaZ + "    thetaI " + dmga.thetaI + "  thetaBG " + dmga.thetaBG);
        dmga.computeI();
        IJ.log("likelihood " + dmga.computeLikelihood());

        dmga.computeBG();
        IJ.log("likelihood " + dmga.computeLikelihood());

        IJ.log("likelihood " + dmga.computeLikelihood());

        IJ.log("thetaX " + dmga.thetaX + "    thetaY " + dmga.thetaY + "    thetaZ " + dmga.thetaZ + "    thetaI " + dmga.thetaI + "  thetaBG " + dmga.thetaBG);
        dmga.computeZ();
        double errn = dmga.computeLikelihood();
        // There is no break here, so the convergence message is only logged and all 20 rounds run.
        if (err - errn < 0.001) {
          IJ.log("likelihood " + dmga.computeLikelihood());

          IJ.log("nbIter : " + t);
        }
        err = errn;
      }


      IJ.log("thetaX " + dmga.thetaX + "    thetaY " + dmga.thetaY + "    thetaZ " + dmga.thetaZ + "    thetaI " + dmga.thetaI + "  thetaBG " + dmga.thetaBG);


      dmga.show();





    } else if (commande.equals("newParticleDetection")) {
      // The output file is picked with the loading dialog. ParticleLocalization gets sigma 5,
      // astigmatism method 2 and pixel size 106.0.
      String path = FileVectorLoader.chooseLoadingPath("Select the file for saving particles");
      double initialSigma = 5;
      int methodAstigmatism = 2;
      ParticleLocalization pl = new ParticleLocalization(initialSigma, methodAstigmatism,106.0);
      StackParticle al = pl.detectParticles();
      FileVectorLoader.saveParticlesInFile(path, al);





    } else if (commande.equals("simulateParticleDualobj")) {
      // Simulates 100 noisy frames per camera of one emitter at (15.5, 15.2, 0.2) on a 30 by 30
      // grid, using width polynomials loaded from a file.
      String pathParameters = FileVectorLoader.chooseLoadingPath("Select the file containing fit parameters");
      MultiPolynomialFit parameters = new MultiPolynomialFit(pathParameters);

      // The file must contain at least four fits, in this order: Sx and Sy of camera A, then Sx
      // and Sy of camera B.
      PolynomialFit pfSxA = parameters.pf[0];
      PolynomialFit pfSyA = parameters.pf[1];
      PolynomialFit pfSxB = parameters.pf[2];
      PolynomialFit pfSyB = parameters.pf[3];

      int nbStack = 100;
      double I1 = 4000;
      double BG = 100;
      double X = 15.5;
      double Y = 15.2;
      double Z = 0.2;
      double[] zz = new double[1];
      zz[0] = Z;
      // Logs the four model widths at Z, each multiplied by 106.0, the pixel size used throughout
      // this class.
      IJ.write("" + Z + "," + (pfSxA.transform(zz)[0] * 106.0) + "," + (pfSyA.transform(zz)[0] * 106.0) + "," + (pfSxB.transform(zz)[0] * 106.0) + "," + (pfSyB.transform(zz)[0] * 106.0));
      int w = 30;
      int h = 30;
      double[][] m1 = new double[w][h];
      double[][] m2 = new double[w][h];
      DualModelGaussAstigPolyZ mgapz = new DualModelGaussAstigPolyZ(m1, m2, pfSxA, pfSyA, pfSxB, pfSyB);
      mgapz.initParampeters(I1, I1, X, Y, Z, BG, BG);
      // The model is built over zero-filled arrays; the images used for noise are its means from
      // getMu.
      m1 = mgapz.mgaA.getMu();
      m2 = mgapz.mgaB.getMu();

      ImageStack ims1 = new ImageStack(w, h);
      ImageStack ims2 = new ImageStack(w, h);
      for (int u = 0; u < nbStack; u++) {
        ImageProcessor ip1 = new FloatProcessor(w, h);
        ImageProcessor ip2 = new FloatProcessor(w, h);
        for (int i = 0; i < w; i++) {
          for (int ii = 0; ii < h; ii++) {
            Random r = new Random();
            double noise1 = r.nextGaussian() * Math.sqrt(m1[i][ii]) + m1[i][ii];
            double noise2 = r.nextGaussian() * Math.sqrt(m2[i][ii]) + m2[i][ii];
            ip1.putPixelValue(i, ii, noise1);
            ip2.putPixelValue(i, ii, noise2);
          }
        }
        ims1.addSlice(ip1);
        ims2.addSlice(ip2);
      }
      ImagePlus imp1 = new ImagePlus("imA", ims1);
      ImagePlus imp2 = new ImagePlus("imB", ims2);
      imp1.show();
      imp2.show();


    } else if (commande.equals("scriptSimulation")) {

      // Sweeps Z from −0.9 to 0.9 in steps of 0.05. At each Z it simulates 500 frame pairs,
      // detects them separately, as the mean of both and as a compound pair, and logs the spread
      // of each result.
      String pathParameters = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/particleFit";
      MultiPolynomialFit parameters = new MultiPolynomialFit(pathParameters);
      PolynomialFit pfSxA = parameters.pf[0];
      PolynomialFit pfSyA = parameters.pf[1];
      PolynomialFit pfSxB = parameters.pf[2];
      PolynomialFit pfSyB = parameters.pf[3];
      int nbStack = 500;
      double I1 = 4000;
      double BG = 100;
      double X = 15.5;
      double Y = 15.2;
      int w = 30;
      int h = 30;
      int astigmatismMethod = 3;
      double sizPix = 106.0;
      // Z accumulates in floating point, so the file names built from it can carry long decimal
      // tails. "recomputeM" runs the same loop, which is why its file names match these.
      for (double Z = -0.9; Z <= 0.9; Z += 0.05) {
        double[][] m1 = new double[w][h];
        double[][] m2 = new double[w][h];
        DualModelGaussAstigPolyZ mgapz = new DualModelGaussAstigPolyZ(m1, m2, pfSxA, pfSyA, pfSxB, pfSyB);
        mgapz.initParampeters(I1, I1, X, Y, Z, BG, BG);
        m1 = mgapz.mgaA.getMu();
        m2 = mgapz.mgaB.getMu();

        ImageStack ims1 = new ImageStack(w, h);
        ImageStack ims2 = new ImageStack(w, h);
        for (int u = 0; u < nbStack; u++) {
          ImageProcessor ip1 = new FloatProcessor(w, h);
          ImageProcessor ip2 = new FloatProcessor(w, h);
          for (int i = 0; i < w; i++) {
            for (int ii = 0; ii < h; ii++) {
              Random r = new Random();
              double noise1 = r.nextGaussian() * Math.sqrt(m1[i][ii]) + m1[i][ii];
              double noise2 = r.nextGaussian() * Math.sqrt(m2[i][ii]) + m2[i][ii];
              ip1.putPixelValue(i, ii, noise1);
              ip2.putPixelValue(i, ii, noise2);
            }
          }
          ims1.addSlice(ip1);
          ims2.addSlice(ip2);
        }
        ImagePlus imp1 = new ImagePlus("imA", ims1);
        ImagePlus imp2 = new ImagePlus("imB", ims2);
        // Two DualObjectif objects over the same images, so the separated and compound detections
        // each fill their own stackParticle1; duo keeps the separated result for the mean and the
        // spreads below. This local duo hides the static field.
        DualObjectif duo = new DualObjectif(imp1, imp2, astigmatismMethod, 106.0);
        DualObjectif duo2 = new DualObjectif(imp1, imp2, astigmatismMethod, 106.0);

        String pathParticle1 = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/resA_" + Z;
        String pathParticle2 = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/resB_" + Z;
        duo.detectParticlesOnSeparatedSources(astigmatismMethod, pfSxA, pfSyA, pfSxB, pfSyB, null);
        StackParticle al = duo.stackParticle1;
        FileVectorLoader.saveParticlesInFile(pathParticle1, al);
        StackParticle alb = duo.stackParticle2;
        FileVectorLoader.saveParticlesInFile(pathParticle2, alb);

        String pathParticleM = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/resM_" + Z;
        StackParticle alM = duo.getMean2StackParticles();
        FileVectorLoader.saveParticlesInFile(pathParticleM, alM);

        String pathParticle12 = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/resAB_" + Z;
        duo2.detectParticlesOnCompoundSources(astigmatismMethod, pfSxA, pfSyA, pfSxB, pfSyB, null);
        StackParticle al12 = duo2.stackParticle1;
        FileVectorLoader.saveParticlesInFile(pathParticle12, al12);
        
        
        double[] zz = new double[1];
        zz[0] = Z;
        // For each Z the line holds the four model widths, then for A, B, their mean and the
        // compound fit: the getStdX and getStdY values times sizPix, and the getStdZ value.
        IJ.write("" + Z + "," + pfSxA.transform(zz)[0] + "," + pfSyA.transform(zz)[0] + "," + pfSxB.transform(zz)[0] + "," + pfSyB.transform(zz)[0] + "," + "      " + duo.getStdX(al, X) * sizPix + "," + duo.getStdY(al, Y) * sizPix + "," + duo.getStdZ(al, Z) + "," + "     " + duo.getStdX(alb, X) * sizPix + "," + duo.getStdY(alb, Y) * sizPix + "," + duo.getStdZ(alb, Z)+ "," + "     " + duo.getStdX(alM, X) * sizPix + "," + duo.getStdY(alM, Y) * sizPix + "," + duo.getStdZ(alM, Z)+ "," + "     " + duo2.getStdX(al12, X) * sizPix + "," + duo2.getStdY(al12, Y) * sizPix + "," + duo2.getStdZ(al12, Z));
      }


    } else if (commande.equals("recomputeM")) {
      // Reloads the A and B results that "scriptSimulation" saved at each Z, recomputes their mean
      // stack, saves it and logs its spread; the command needs those files to exist.
      double I1 = 4000;
      double BG = 100;
      double X = 15.5;
      double Y = 15.2;
      int w = 30;
      int h = 30;
      double sizPix = 106.0;
      for (double Z = -0.9; Z <= 0.9; Z += 0.05) {
        String pathParticle1 = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/resA_" + Z;
        String pathParticle2 = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/resB_" + Z;
        IJ.log("pathParticle1 "+pathParticle1);
        StackParticle al1 = FileVectorLoader.loadParticlesFromFile(pathParticle1);
        StackParticle al2 = FileVectorLoader.loadParticlesFromFile(pathParticle2);
        
        String pathParticleM = "/media/HDD_2To/data/dualObjectif/z_calibration_dualObjectif/100ms_300_2/Result/simul/Result/resM_" + Z;
        DualObjectif duo = new DualObjectif(al1, al2, 106.0);
        StackParticle alM = duo.getMean2StackParticles();
        FileVectorLoader.saveParticlesInFile(pathParticleM, alM);
        IJ.write("" + Z  + "," + duo.getStdX(alM, X) * sizPix + "," + duo.getStdY(alM, Y) * sizPix + "," + duo.getStdZ(alM, Z));
      }


    } else if (commande.equals("dual Obj Separated Images")) {
      // Requires images loaded earlier into the static duo; returning here also skips the final gc
      // calls.
      if (duo == null) {
        IJ.log("you should load dual obj images first");
        return;
      }
      String pathParameters = FileVectorLoader.chooseLoadingPath("Select the file containing fit parameters");
      MultiPolynomialFit parameters = new MultiPolynomialFit(pathParameters);

      PolynomialFit pfSxA = parameters.pf[0];
      PolynomialFit pfSyA = parameters.pf[1];
      PolynomialFit pfSxB = parameters.pf[2];
      PolynomialFit pfSyB = parameters.pf[3];

      // Registration is optional: cancelling this dialog leaves pf null, and detection runs
      // without it.
      String path = FileVectorLoader.chooseLoadingPath("Select the file containing registration parameters");
      PolynomialFit pf = null;
      if (path != null) {
        pf = new PolynomialFit(path);
        IJ.log("with registration");
      }else{
          IJ.log("without registration");
      }
      String pathParticle1 = FileVectorLoader.chooseSavingPath("Select the file where you want to save the particles of image 1");
      String pathParticle2 = FileVectorLoader.chooseSavingPath("Select the file where you want to save the particles of image 2");
      int astigmatismMethod = 3;
      // Method 3 on both images separately; the two results are read from duo.stackParticle1 and
      // duo.stackParticle2.
      duo.detectParticlesOnSeparatedSources(astigmatismMethod, pfSxA, pfSyA, pfSxB, pfSyB, pf);
      StackParticle al = duo.stackParticle1;
      FileVectorLoader.saveParticlesInFile(pathParticle1, al);
      StackParticle alb = duo.stackParticle2;
      FileVectorLoader.saveParticlesInFile(pathParticle2, alb);




    } else if (commande.equals("dual Obj Compound Images")) {
      if (duo == null) {
        IJ.log("you should load dual obj images first");
        return;
      }
      String pathParameters = FileVectorLoader.chooseLoadingPath("Select the file containing fit parameters");
      MultiPolynomialFit parameters = new MultiPolynomialFit(pathParameters);

      PolynomialFit pfSxA = parameters.pf[0];
      PolynomialFit pfSyA = parameters.pf[1];
      PolynomialFit pfSxB = parameters.pf[2];
      PolynomialFit pfSyB = parameters.pf[3];

      String path = FileVectorLoader.chooseLoadingPath("Select the file containing registration parameters");
      PolynomialFit pf = null;
      if (path != null) {
        pf = new PolynomialFit(path);
        IJ.log("with registration");
      }else{
          IJ.log("without registration");
      }
      String pathParticle = FileVectorLoader.chooseSavingPath("Select the file where you want to save the particles");
      int astigmatismMethod = 3;
      // Both images are fitted together, and only stackParticle1 is saved.
      duo.detectParticlesOnCompoundSources(astigmatismMethod, pfSxA, pfSyA, pfSxB, pfSyB, pf);
      StackParticle al = duo.stackParticle1;
      FileVectorLoader.saveParticlesInFile(pathParticle, al);




    }
    // Calls methode2 on the shared Toto, which takes its lock and holds it for 3 seconds, so a
    // concurrent testY or testZ thread waits for it.
    if (commande.equals("testY")) {
      try {
        InterfaceActions.t.methode2();
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
    }
    // Also opens the chain that runs to the end of run(). methode3 signals cond1, then waits on
    // cond2 and releases the lock while it waits.
    if (commande.equals("testZ")) {
      try {
        InterfaceActions.t.methode3();
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }

    } else if (commande.equals("START")) {
      IJ.log("START");
      // Starts the slice-watching thread, which adds processors to this instance's al.
      ImageOpening io = new ImageOpening();
      io.start();

    } else if (commande.equals("extractDataSubPart")) {
      // Copies columns 1 and 2 of a comma-separated file at a fixed location into a tab-separated
      // file. Rows with fewer columns are skipped, and progress is logged every 10000 lines.
      String path = "/media/HDD_2To/data_19_long/resultTH.csv";
      String pathres = "/media/HDD_2To/data_19_long/fwhmTHres";
      String resultat = "";
      try {
        InputStream ips = new FileInputStream(path);
        InputStreamReader ipsr = new InputStreamReader(ips);
        BufferedReader br = new BufferedReader(ipsr);
        String ligne;
        int i = 0;
        int x = 1;
        int y = 2;
        while ((ligne = br.readLine()) != null) {
          String[] lin = ligne.split(",");
          try {
            resultat += (lin[x] + "\t" + lin[y] + "\n");
          } catch (Exception e1) {
          }
          if (i % 10000 == 0) {
            IJ.write("nb line : " + i + "   ");
            for (int o = 0; o < lin.length; o++) {
            }
          }
          i++;
        }
        br.close();
      } catch (Exception e1) {
        System.out.println(e1.toString());
      }
      File f = new File(pathres);
      try {
        FileWriter fw = new FileWriter(f);
        fw.write(resultat);
        fw.close();
      } catch (IOException exception) {
        System.out.println("Erreur lors de la ecriture : " + exception.getMessage());
      }


    } else if (commande.equals("extractDataDriftSubPart")) {
      // Writes X − dx·106 and Y − dy·106 from columns 4, 5, 15 and 16 of a tab-separated file; X
      // 5300 with dx 0.5 gives 5247. Rows that fail to parse, such as a header, are skipped.
      String path = "/media/HDD_2To/data_19_long/ResultsQPnewDrift.xls";
      String pathres = "/media/HDD_2To/data_19_long/fwhmQPnewDriftres";
      String resultat = "";
      try {
        InputStream ips = new FileInputStream(path);
        InputStreamReader ipsr = new InputStreamReader(ips);
        BufferedReader br = new BufferedReader(ipsr);
        String ligne;
        int i = 0;
        int x = 4;
        int y = 5;
        int dx = 15;
        int dy = 16;
        while ((ligne = br.readLine()) != null) {
          String[] lin = ligne.split("\\t");
          try {
            resultat += ((Double.parseDouble(lin[x]) - Double.parseDouble(lin[dx]) * 106.0) + "\t" + (Double.parseDouble(lin[y]) - Double.parseDouble(lin[dy]) * 106.0) + "\n");
          } catch (Exception e1) {
          }
          try {
            if (i % 10000 == 0) {
              IJ.write("nb line : " + i + "   " + Double.parseDouble(lin[dx]));
              for (int o = 0; o < lin.length; o++) {
              }
            }
          } catch (Exception e1) {
          }
          i++;
        }
        br.close();
      } catch (Exception e1) {
        System.out.println(e1.toString());
      }
      File f = new File(pathres);
      try {
        FileWriter fw = new FileWriter(f);
        fw.write(resultat);
        fw.close();
      } catch (IOException exception) {
        System.out.println("Erreur lors de la ecriture : " + exception.getMessage());
      }

    } else if (commande.equals("interface")) {
      MyInterface mi = new MyInterface();
    } else if (commande.equals("Mynewinterface")) {
      IJ.log("toto");
      TheInterface t = new TheInterface();
    } else if (commande.equals("testtest")) {
      // For each point of the current selection, computes the mean and population variance of that
      // pixel over all slices; values 3 and 5 give mean 4 and variance 1. A selection is needed,
      // since getRoi returns null without one.
      ImagePlus imp = IJ.getImage();
      FloatPolygon p = imp.getRoi().getFloatPolygon();
      for (int j = 0; j < p.npoints; j++) {
        double mean = 0;
        double std = 0;
        for (int i = 0; i < imp.getNSlices(); i++) {
          imp.setSlice(i + 1);
          ImageProcessor ip = imp.getProcessor();
          mean += ip.getPixelValue((int) p.xpoints[j], (int) p.ypoints[j]);
        }
        mean /= (double) imp.getNSlices();
        for (int i = 0; i < imp.getNSlices(); i++) {
          imp.setSlice(i + 1);
          ImageProcessor ip = imp.getProcessor();
          std += (ip.getPixelValue((int) p.xpoints[j], (int) p.ypoints[j]) - mean) * (ip.getPixelValue((int) p.xpoints[j], (int) p.ypoints[j]) - mean);
        }
        std /= (double) imp.getNSlices();
        IJ.log("mean " + mean + "    var " + std + "   std " + Math.sqrt(std));
      }


    } else

      if (commande.equals("test2")) {
        // Sets notifyValue, waits one second, then wakes every thread waiting on monitor.
        notifyValue = Math.random();
        IJ.log("launched 2.. notify " + notifyValue);
        try {
          Thread.sleep(1000);
          synchronized (monitor) {
            monitor.notifyAll();
          }
        } catch (Exception ee) {
          IJ.log("error");
        }
        IJ.log("finish 2");

      } else if (commande.equals("test")) {

        // Colt check: inverts a random 100 by 100 matrix and times it, then solves a 3 by 3 system
        // with MatrixColt.solve and logs the three unknowns.
        int dim = 100;
        double[][] x = new double[dim][dim];
        for (int i = 0; i < dim; i++) {
          for (int ii = 0; ii < dim; ii++) {
            x[i][ii] = Math.random();
          }
        }

        System.out.println("\n\n");
        System.out.println("initializing...");
        DoubleMatrix2D ma = new DenseDoubleMatrix2D(dim, dim);
        for (int i = 0; i < dim; i++) {
          for (int j = 0; j < dim; j++) {
            ma.set(i, j, x[i][j]);
          }
        }
        Timer timer = new Timer().start();

        DoubleMatrix2DComparator sorter = new DoubleMatrix2DComparator() {
          @Override
          public int compare(DoubleMatrix2D a, DoubleMatrix2D b) {
            return a.zSum() == b.zSum() ? 1 : 0;
          }
        };
        System.out.println(ma);
        System.out.println(Algebra.ZERO.inverse(ma));

        timer.stop().display();
        System.out.println("done.");

        double m[][] = {{19, 5, -15}, {-4, -12, 8}, {4, 10, 3}};

        double b[] = {5, -3, 4};
        double r[] = MatrixColt.solve(m, b);
        for (int i = 0; i < 3; i++) {
          IJ.log("m  " + r[i]);
        }
        

      } else if (commande.equals("test2p")) {



        ImagePlus imp = IJ.getImage();
        // Builds a two-channel composite from the current slice with the second channel flipped
        // horizontally, then an RGB image whose red and green channels are those two channels
        // converted to 8 bits.
        ip2 = imp.getProcessor().duplicate();

        ImageStack is2 = new ImageStack(ip2.getWidth(), ip2.getHeight());
        is2.addSlice(ip2.duplicate());
        ImagePlus impn = IJ.createHyperStack("toto", imp.getWidth(), imp.getHeight(), 2, 1, 1, imp.getBitDepth());
        CompositeImage ci = new CompositeImage(impn);
        IJ.log("n channel " + impn.getChannel());
        impn.setPosition(1, 1, 1);
        impn.setProcessor(ip2.duplicate());
        // The first channel received a duplicate before the flip, so only channel 2 shows the
        // mirrored image.
        ip2.flipHorizontal();
        IJ.log("n channel " + impn.getChannel());
        impn.setPosition(2, 1, 1);
        impn.setProcessor(ip2);
        impn.setDisplayMode(IJ.COMPOSITE);
        impn.show();

        ci.updateAllChannelsAndDraw();
        ci.updateImage();
        ci.updateAndDraw();
        ip2.getStatistics();
        
        ImagePlus impN=new ImagePlus("totototo",new ColorProcessor(ip2.getWidth(), ip2.getHeight()));
        for(int c=0; c<2; c++){
impn.setC(c+1);        
((ColorProcessor)impN.getProcessor())
              .setChannel(c+1, impn.getProcessor().convertToByteProcessor());
        }
        impN.show();
        IJ.log("n channel " + impn.getChannel());

      } else if (commande.equals("myMacro")) {
        // Opens 20 image sequences of at most 10000 images each and appends every slice to one
        // stack sized from the first sequence. Later sequences must have the same width and
        // height, since ImageStack.addSlice rejects other sizes.
        int taille = 20;
        int maxMerge = 10000;
        double res[][][] = new double[taille][][];
        IJ.log("my macro...");
        ImageStack imsFinal = null;
        for (int t = 0; t < taille; t++) {
          IJ.run("Image Sequence...", "open=/media/user/Disk3To/data/camData/update-microscope-dualcam-03072017/cam2/stairs/3DbeadsCalibrationDualObjectives_f_1m_500mm_EM_200_500_100ms/Pos" + t + "/img_000000046_Default0_000.tif number=" + maxMerge + " sort");
          ImagePlus imp = IJ.getImage();
          ImageStack ims = imp.getStack();
          
          if(imsFinal==null) imsFinal=new ImageStack(ims.getWidth(), ims.getHeight());
          for (int i = 0; i < ims.getSize(); i++) {
            ImageProcessor ip=ims.getProcessor(i+1);
            imsFinal.addSlice(ip);
          }
        }
        ImagePlus iii=new ImagePlus("resConcatStack",imsFinal);
        iii.show();
      } else if (commande.equals("converToPhotonsCounts")) {
        // Computes each pixel's temporal mean and variance over the stack, then fits one line
        // through all pixels to get the count-to-photon conversion.
        ImagePlus imp = IJ.getImage();
        ImageStack ims = imp.getStack();

        double image[][][] = new double[imp.getNSlices()][ims.getWidth()][ims.getHeight()];
        double imageMean[][] = new double[ims.getWidth()][ims.getHeight()];
        double imageVar[][] = new double[ims.getWidth()][ims.getHeight()];
        
        Random r=new Random(1);

        for (int z = 0; z < imp.getNSlices(); z++) {
          ImageProcessor ip = ims.getProcessor(z + 1);
          for (int ii = 0; ii < ims.getWidth(); ii++) {
            for (int iii = 0; iii < ims.getHeight(); iii++) {
              double value=ip.getPixelValue(ii, iii);
              image[z][ii][iii]=value;
            }
          }
        }
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            imageMean[ii][iii]=0;
            for (int z = 0; z < imp.getNSlices(); z++) {
              imageMean[ii][iii]+=image[z][ii][iii];
            }
            // Population statistics: the sum is divided by the slice count, not by count − 1.
            imageMean[ii][iii]/=(double)imp.getNSlices();
          }
        }
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            imageVar[ii][iii]=0;
            for (int z = 0; z < imp.getNSlices(); z++) {
              imageVar[ii][iii]+=(image[z][ii][iii]-imageMean[ii][iii])*(image[z][ii][iii]-imageMean[ii][iii]);
            }
            imageVar[ii][iii]/=(double)imp.getNSlices();
          }
        }
        ImageShow.imshow(imageVar, "var");
        ImageShow.imshow(imageMean, "mean");
        int nb=ims.getWidth()*ims.getHeight();
        double m[][]=new double[1][nb];
        double v[][]=new double[1][nb];
        int num=0;
        double mv[][]=new double[2][nb];
        for (int ii = 0; ii < ims.getWidth(); ii++) {
          for (int iii = 0; iii < ims.getHeight(); iii++) {
            m[0][num]=imageMean[ii][iii];
            v[0][num]=imageVar[ii][iii];
            mv[0][num]=imageMean[ii][iii];
            mv[1][num]=imageVar[ii][iii];
            num++;
          }
        }
        // linear fit of the mean against the variance gives the count to photon conversion
        PolynomialFit pf=new PolynomialFit(1, v, m);
        pf.run();
        pf.log();
        // With the fit mean = a0 + a1 · var, the logged conversion is photon = count / a1 + a0 /
        // a1²; a0 = 100 and a1 = 2 give 0.5 and 25.
        double a=1/pf.a[0][1];
        double b=pf.a[0][0]/(pf.a[0][1]*pf.a[0][1]);
        IJ.log("equation conversion photon = "+a+" count + "+b);
      }else if (commande.equals("open")) {
IJ.log("open");
        // Builds one 16-bit stack from a chosen directory. The slice count is the sorted listing
        // minus 3 entries, so 103 entries give 100 slices.
        OpenDialog od = new OpenDialog("Import image stack...",null);
        String dir = od.getDirectory();
        String name = od.getFileName();
        File rep = new File(dir);
        String[] liste = rep.list();
        Arrays.sort(liste);
        int nbImage=liste.length-3;
                if ((liste.length-3) < nbImage) {
          nbImage = liste.length-3;
        }
        boolean firstTime=true;
        ImagePlus imp=null;
        ImageStack ims=null;
        int count = 1;
        // Entries that fail to open as images throw and are skipped without advancing count.
        // Slices are therefore filled in listing order by the images that do load, until nbImage
        // are placed or the listing ends.
        for (int i = 0; count <= nbImage && i < liste.length; i++) {
          try {
            ImagePlus imp2 = new ImagePlus(dir + liste[i]);
            if (firstTime) {
          imp=IJ.createImage("image", "16-bit", imp2.getWidth(), imp2.getHeight(),nbImage);
                  ims=imp.getStack();
         imp.show();
          imp.setSlice(1);
          firstTime=false;
            }
          
            imp2.getStack();
           
            // Each slice takes the first slice label of its source file. setProcessor writes the
            // image into the current slice, then count and the slice position advance together.
            ims.setSliceLabel(imp2.getStack().getSliceLabels()[0], count);
            imp.setProcessor("image",imp2.getProcessor());
            imp.show();
            Thread.sleep(10);
            count++;
            imp.setSlice(count);
            
          } catch (Exception e1) {
          }


        }


      }else if (commande.equals("Calibration")) {

        // Averages each of 201 position sequences read from fixed locations into one projection,
        // closing each source, then stacks all projections.
        for(int i=0; i<201; i++){
        IJ.run("Image Sequence...", "open=/home/user/Bureau/3DbeadsCalibration_6/images/Pos"+i+"/img_000000000_Default0_000.tif sort");
        ImagePlus imp=IJ.getImage();
        IJ.run("Z Project...", "projection=[Average Intensity]");
        imp.close();
        }
        IJ.run("Images to Stack", "name=CalibrationStack title=[] use");
      }

      else if (commande.equals("MM")) {
      }
    // Runs after every command that did not return early.
    System.gc();
    System.gc();
    System.gc();
  }

  /**
   * Draws one Poisson sample with mean pixVal by multiplying uniform numbers until the product
   * falls below e^(−pixVal); the number of factors before that is the sample. For pixVal 2, L ≈
   * 0.135, and draws 0.5, 0.4, 0.6 give products 0.5, 0.2, 0.12, so k = 3 and 2 is returned. The
   * loop runs about pixVal + 1 times, and above 500 e^(−pixVal) nears the double underflow limit.
   */
  int poissonValue(double pixVal) {
    
    if(pixVal>500) IJ.log("WARNING... too much high values for generating poisson noise "+pixVal);
    Random r = new Random();
    double L = Math.exp(-pixVal);
    int k = 0;
    double p = 1;
    do {
      k++;
      p = p * r.nextDouble();
    } while (p >= L);
    return k-1;
  }
  
   // same sampling as poissonValue, but summing logarithms so large values do not underflow
   int poissonValueLog(double pixVal) {
    // Traced with the same draws as poissonValue: L = −2, ln 0.5 + ln 0.4 = −1.61, then adding ln
    // 0.6 gives −2.12 < −2, so the result is again 2. The number of draws grows with the mean.
    Random r = new Random();
    double L = -pixVal;
    int k = 0;
    double p = 0;
    do {
      k++;
      p = p+ Math.log(r.nextDouble());
    } while (p >= L);
    return k-1;
  }

  /**
   * Reads the first integer after label on its line. For info "Width: 512 px\n" and label
   * "Width:", the line is " 512 px", the digits start at 1 and end before 4, and the result is
   * 512. Returns -1 when no newline follows the label. label goes to replaceFirst as a regular
   * expression, and a sign is not a digit, so "-5" yields 5. When the digits reach the end of the
   * line, or the line has none, substring gets -1 and throws.
   */
  int getInfoLabelInt(String info, String label) {
    int idlabel = info.indexOf(label);

    int idendofline = info.indexOf("\n", idlabel);
    if (idendofline == -1) {
      return -1;
    }
    String line = info.substring(idlabel, idendofline);
    line = line.replaceFirst(label + "", "");

    int debutEntier = -1;
    int finEntier = -1;
    for (int i = 0; i < line.length(); i++) {
      if (isInteger(line.substring(i, i + 1)) && debutEntier == -1) {
        debutEntier = i;
      } else if (!isInteger(line.substring(i, i + 1)) && finEntier == -1 && debutEntier != -1) {
        finEntier = i;
      }
    }

    return Integer.parseInt(line.substring(debutEntier, finEntier));

  }

  /**
   * True when the whole string parses as an int. getInfoLabelInt calls it one character at a time,
   * so only the digits 0 to 9 pass.
   */
  public boolean isInteger(String input) {
    try {
      Integer.parseInt(input);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Scans columns, then rows, using raw values from ip.get; results holds value, x and y. Only
   * values above 0 replace the starting zeros, so an image with no positive pixel returns all
   * zeros, and a tie keeps the first pixel in scan order.
   */
  public int[] getMaxPositions(ImageProcessor ip) {
    int[] results = new int[3];
    results[0] = 0;
    results[1] = 0;
    results[2] = 0;
    int s = 0;
    for (int i = 0; i < ip.getWidth(); i++) {
      for (int j = 0; j < ip.getHeight(); j++) {
        s = ip.get(i, j);
        if (s > results[0]) {
          results[0] = s;
          results[1] = i;
          results[2] = j;
        }
      }
    }
    return results;
  }

  /**
   * Takes the image maximum from getStatistics, reads and logs each column top to bottom with
   * getLine, and looks maxi up with Arrays.binarySearch. results uses the same value, x, y layout
   * as getMaxPositions.
   */
  public int[] myGetMaxPositions(ImageProcessor ip) {
    int[] results = new int[3];
    results[0] = 0;
    results[1] = 0;
    results[2] = 0;

    double maxi = ip.getStatistics().max;

    for (int i = 0; i < ip.getWidth(); i++) {
      double[] line = ip.getLine(i, 0, i, ip.getHeight() - 1);
      double[] line2 = ip.getLine(i, 0, i, ip.getHeight() - 1);
      String s = "";
      for (int ii = 0; ii < ip.getHeight(); ii++) {
        s += line[ii] + "  ";
      }
      int id = Arrays.binarySearch(line, maxi);
      IJ.log("id " + id + "  " + maxi + "  " + line2[line2.length - 1] + "    " + s);
      if (id >= 0) {
        if (line[id] > maxi) {
          maxi = line[id];
          results[0] = (int) maxi;
          results[1] = i;
          results[2] = id;

        }
      }
    }
    return results;
  }

  /**
   * Inner rather than static, so al refers to the enclosing instance's list.
   */
  class ImageOpening extends Thread {

    ImageOpening() {
    }

    public void mysetup() {
    }

    /**
     * Watches the image that is active when the thread starts. A processor is appended whenever
     * its current slice differs from the last recorded one, which starts as slice 1, so slice 1
     * itself is recorded only after a move away and back.
     */
    public void run() {
      ImagePlus imp = IJ.getImage();
      int idImage = imp.getID();
      IJ.log("get id ok " + idImage);
      int idprevious = 1;
      ImageProcessor ip = IJ.getProcessor();
      IJ.log("get getNFrames" + imp.getNFrames() + "  " + imp.getNSlices());
      ImagePlus impHD = null;
      boolean firstTime = true;
      boolean stillImages = true;
      int numb = 0;
      int nbLoad = 0;
      // collect a processor each time the displayed slice changes, until it stays unchanged for 200 polls
      while (stillImages) {
        // Any change resets nbLoad, so the thread ends only after 200 polls in a row without a
        // change, at least 2 seconds given the 10 ms sleep; one more poll runs after the flag is
        // cleared.
        if (nbLoad >= 200) {
          stillImages = false;
        }
        IJ.selectWindow(idImage);
        int id = imp.getCurrentSlice();
        IJ.log("id : " + id + "  " + idprevious + "  " + imp.getNSlices() + "  " + imp.getNFrames() + "   " + nbLoad);
        try {
          Thread.sleep(10);
        } catch (Exception e) {
        }
        boolean isTheSame = true;
        if (id != idprevious) {
          isTheSame = false;
          nbLoad = 0;
          // Taken right after selectWindow made the watched image current, so it is that image's
          // processor at the moment of the change.
          ip = IJ.getProcessor();
          if (!isTheSame) {
            al.add(ip);
            idprevious = id;
          }
        } else {
          nbLoad++;
        }




      }
    }
  }

  /**
   * Three methods sharing one ReentrantLock, used by the "testY" and "testZ" commands to observe
   * locking across command threads.
   */
  static class Toto {

    private final Lock lock = new ReentrantLock();
    private final Condition cond1 = lock.newCondition(), cond2 = lock.newCondition();

    /**
     * methode1 and methode2 each hold the lock for 3 seconds. The finally block releases it even
     * when the sleep is interrupted, so a waiting caller then acquires it.
     */
    void methode1() throws InterruptedException {
      IJ.log("1");
      lock.lock();
      IJ.log("go 1");
      try {
      
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
        IJ.log("unlock 1");
      }
    }

    void methode2() throws InterruptedException {
      IJ.log("2");
      lock.lock();
      IJ.log("go 2");
      try {
      
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
        IJ.log("unlock 2");
      }
    }

    void methode3() throws InterruptedException {
      IJ.log("3");
      lock.lock();
      IJ.log("go 3");
      try {
        // signal wakes one thread waiting on cond1, if there is one. await then releases the lock
        // and blocks until cond2 is signalled or the thread is interrupted, and it takes the lock
        // back before returning.
        cond1.signal();
        IJ.log("sig 3");
        cond2.await();
        IJ.log("wait 3");
      }
      finally {
        lock.unlock();
        IJ.log("unlock 3");
      }
    }
  }
}
