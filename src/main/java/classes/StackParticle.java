/*
 * Holds a localisation stack's image width, height, frame count, pixel size, an astigmatism method
 * code, optional per-frame x and y drift, and a list of per-frame particle groups.
 * toStringGenreicData writes a header line plus "driftX,..." and "driftY,..." lines, which the
 * String constructor and the String setters read back. get finds a frame's entry in fp and keeps
 * an offset between calls to shorten later searches.
 */
package classes;

import ij.IJ;

import java.util.ArrayList;

public class StackParticle {

    int sizeX = -1;
    int sizeY = -1;
    /**
     * sizeZ is the frame count, and it fixes the length of the drift arrays and of the drift lines
     * written and read.
     */
    int sizeZ = -1;
    public boolean withDriftCorrection = false;
    public int methodAstigmatism = 0;
    public double sizePixel = -1;
    /**
     * get chooses its search direction assuming these entries are ordered by ascending numFrame.
     */
    public ArrayList<FrameParticles> fp = new ArrayList<FrameParticles>();



    /**
     * Each array holds one value per frame and is used only while withDriftCorrection is true.
     */
    public double[] driftX = null;
    public double[] driftY = null;





    public StackParticle(int width, int height, int nbFrame, double sizePixelNM,boolean withDriftCorrection) {
	sizeX = width;
	sizeY = height;
	sizeZ = nbFrame;
        this.withDriftCorrection = withDriftCorrection;
        sizePixel = sizePixelNM;
        methodAstigmatism = 0;
    }
    public StackParticle(int width, int height, int nbFrame, double sizePixelNM,boolean withDriftCorrection, int methodAstigmatism) {
	sizeX = width;
	sizeY = height;
	sizeZ = nbFrame;
        this.withDriftCorrection = withDriftCorrection;
        sizePixel = sizePixelNM;
        this.methodAstigmatism = methodAstigmatism;
    }


    /**
     * The drift arrays are copied into new arrays of length sizeZ, so the source needs both arrays
     * at least that long when drift is on. The copy's fp starts as a new empty list.
     */
    public StackParticle(StackParticle sp){
	sizeX = sp.sizeX;
	sizeY = sp.sizeY;
	sizeZ = sp.sizeZ;
	withDriftCorrection = sp.withDriftCorrection;
        sizePixel = sp.sizePixel;
	methodAstigmatism = sp.methodAstigmatism;
        //this is not complete
        if(withDriftCorrection){
            driftX = new double[sizeZ];
            driftY = new double[sizeZ];
            for(int i=0; i<sizeZ; i++){
                driftX[i] = sp.driftX[i];
                driftY[i] = sp.driftY[i];
            }
        }
        else{
            driftX = null;
            driftY = null;
        }
    }

    /**
     * Reads the header by position, not by key: the six comma-separated fields must follow
     * toStringGenreicData's order, and only the text after each colon is parsed. A wrong field
     * count is only logged. A parse failure is logged and leaves the remaining fields at their
     * defaults (-1, false or 0).
     */
    public StackParticle(String s) {
	try {
            int nb =6;
            String[] r = s.split(",");
            String[][] rr = new String[r.length][];
            for(int i=0; i<r.length; i++){
                rr[i] = r[i].split(":");
                if(rr[i].length != 2) IJ.log("Oops : proble size in StackParticle constructor : " + rr[i].length + "  should be 2");
            }

            if(r.length != nb) IJ.log("Oops : proble size in StackParticle constructor : " + r.length + "  should be " + nb);

            this.sizeX = Integer.parseInt(rr[0][1]);
            this.sizeY = Integer.parseInt(rr[1][1]);
            this.sizeZ = Integer.parseInt(rr[2][1]);
            this.sizePixel = Double.parseDouble(rr[3][1]);
            this.withDriftCorrection = Boolean.parseBoolean(rr[4][1]);
            this.methodAstigmatism = Integer.parseInt(rr[5][1]);

	} catch (Exception e) { IJ.log("oops in StackParticle constructor : " + e); }
    }

    /**
     * This offset is remembered between get calls, and the next guess is numFrame plus this value.
     */
    int jump = 0;
    /**
     * Returns the fp index whose numFrame matches, or -1 if there is none. The clamped guess is
     * scanned forward if its frame is lower and backward if higher. For example, with frames
     * [1,2,3] and jump 0, get(2) guesses index 2 (frame 3), steps back to index 1, stores jump -1
     * and returns 1. An empty list makes fp.get throw, which is logged and gives -1.
     */
    int get(int numFrame) {
	try {
	    int posit = numFrame + jump;
	    if (posit < 0 ) posit = 0;
	    else if (posit >= fp.size()) posit = fp.size()-1;
	    if (fp.get(posit).numFrame == numFrame) return(posit);
	    else if (fp.get(posit).numFrame < numFrame) {
		int i=posit+1;
		int numbjump=1;
		while (i<fp.size()) {
		    if (fp.get(i).numFrame == numFrame) { jump=numbjump; return (i);}
		    i++; numbjump++;
		}
		return(-1);
	    }
	    else if (fp.get(posit).numFrame > numFrame) {
		int i=posit-1;
		int numbjump=-1;
		while (i>=0) {
		    if (fp.get(i).numFrame == numFrame) { jump=numbjump; return (i);}
		    i--; numbjump--;
		}
		return(-1);
	    }
	} catch (Exception ee) { IJ.log("not found not found not found not found not found not found not found not found " + numFrame);	}
	return(-1);
    }


    /**
     * Expects sizeZ+1 fields: a leading label, then one value per frame. On a count mismatch the
     * array is still replaced and stays all zeros.
     */
    public void setDriftX(String line){
        try{
            if(withDriftCorrection){
                driftX = new double[sizeZ];
                String[] r = line.split(",");
                if(r.length != (sizeZ+1)) IJ.log("problem dimension drift in StackParticle file");
                else{
                    for(int i=1; i<r.length; i++){
                        driftX[i-1] = Double.parseDouble(r[i]);
                    }
                }
            }
            else IJ.log("curious...Why is setDriftX called in file vector loader ?");
        }catch(Exception e){ IJ.log("oops in StackParticle set Drift "+e); }
    }
    public void setDriftY(String line){
        try{
            if(withDriftCorrection){
                driftY = new double[sizeZ];
                String[] r = line.split(",");
                if(r.length != (sizeZ+1)) IJ.log("problem dimension drift in StackParticle file");
                else{
                    for(int i=1; i<r.length; i++){
                        driftY[i-1] = Double.parseDouble(r[i]);
                    }
                }
            }
            else IJ.log("curious...Why is setDriftX called in file vector loader ?");
        }catch(Exception e){ IJ.log("oops in StackParticle set Drift "+e); }
    }
    public void setDriftX(double[] d){
        driftX = d;
    }
    public void setDriftY(double[] d){
        driftY = d;
    }

    public int getSizeX(){ return sizeX;  }
    public int getSizeY(){ return sizeY;  }
    public int getSizeZ(){ return sizeZ;  }

    /**
     * With drift on, both drift arrays must hold at least sizeZ values.
     */
    public String toStringGenreicData(){
        String s = "sizeX:"+sizeX+",sizeY:"+sizeY+",sizeZ:"+sizeZ+",sizePixel:"+sizePixel+",withDriftCorrection:"+withDriftCorrection+",methodAstigmatism:"+methodAstigmatism+"\n";
        if(withDriftCorrection){
            s+="driftX";
            for(int u=0; u<sizeZ; u++) s+=","+driftX[u];
            s+="\ndriftY";
            for(int u=0; u<sizeZ; u++) s+=","+driftY[u];
            s+="\n";
        }
        return s;
    }







}
