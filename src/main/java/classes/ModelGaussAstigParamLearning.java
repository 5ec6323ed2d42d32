/*
 * Learns an astigmatism calibration from sigma X and sigma Y measured at each z. The constructor
 * calls computeZ, which shifts the shared z array in place so that the level where the two sigmas
 * agree best becomes zero. run then fits a polynomial of order ordre to each sigma against z and
 * plots the points with their fitted curves. save writes the two fits, so fit must have run first
 * to set pfSx and pfSy.
 */
package classes;

import ij.gui.Plot;

import java.awt.Color;
import java.util.ArrayList;

public class ModelGaussAstigParamLearning
{
	boolean kill 		= false;
	
	String path 		= null;
	
	double[] z;
	double[] Smx;
	double[] Smy;
	int l;
	int ordre 			= 5;
	
	PolynomialFit pfSx 	= null;
	PolynomialFit pfSy	= null;
	
	
	public ModelGaussAstigParamLearning()
	{
		
	}
	
	
	/**
	 * Arrays are kept by reference, so shifting z also changes the caller's array; SX and SY need
	 * at least z.length entries.
	 */
	public ModelGaussAstigParamLearning(int ordre, double[] SX, double[] SY, double[] z)
	{
		Smx = SX;
		Smy = SY;
		l = z.length;
		this.ordre = ordre;
		this.z = z;
		computeZ();
	}
	

	public void run()
	{
		
		fit();
		plotX();
		plotY();
	}
	
	
	// Shifts z so that the level where sigma X and sigma Y are closest becomes zero.
	public void computeZ()
    {
    	// Groups sample indices by distinct z value, with alz and alp keeping the same first-seen
    	// order.
    	ArrayList<Double> alz  = new ArrayList<>();
    	ArrayList<Integer> alzposit  = new ArrayList<>();
    	ArrayList<ArrayList<Integer>> alp  = new ArrayList<>();
    	for (int i = 0; i < l; i++) 
    	{
			// indexOf compares boxed doubles with equals, so only exactly equal z values share a
			// group.
			if (alz.indexOf(z[i]) == -1)
			{
				alz.add(z[i]);
				alzposit.add(i);
				ArrayList<Integer> altmp = new ArrayList<>();
				altmp.add(i);
				alp.add(altmp);
			}
			else
			{
				alp.get(alz.indexOf(z[i])).add(i);
			}
		}
    	
    	double ZofMinDifference = 0;
    	double minDifference = Double.MAX_VALUE;
    	for (int i=0;i<alp.size();i++)
    	{
    		double[] vectX = new double[alp.get(i).size()];
    		double[] vectY = new double[alp.get(i).size()];
    		for (int ii=0;ii<alp.get(i).size();ii++)
    		{
    			vectX[ii] = Smx[alp.get(i).get(ii)];
    			vectY[ii] = Smy[alp.get(i).get(ii)];
    		}
    		double meandifference = 0;
    		for (int ii=0;ii<vectX.length;ii++)
    		{
    			meandifference += Math.pow(vectX[ii] - vectY[ii],2);
    		}
    		// Example: differences 3 and 4 at one z give sqrt(9+16)/2 = 2.5.
    		meandifference = Math.sqrt(meandifference)/vectX.length;
    		// A strict comparison makes ties keep the earliest z group.
    		if (meandifference < minDifference)
    		{	    			
    			minDifference = meandifference;
    			ZofMinDifference = z[alp.get(i).get(0)]; 
    		}
    	}
    	
    	for (int i = 0; i < l; i++) 
        {
        	z[i] = z[i] - ZofMinDifference; 
        }
    }
	
	
	
	
	void fit()
	{
		// Each series is wrapped as a one-row matrix, with sigma passed before z.
		double[][] z = new double[1][];
		z[0] = this.z;
		
		double[][] Sx = new double[1][];
		Sx[0] = Smx;
		
		double[][] Sy = new double[1][];
		Sy[0] = Smy;
				
		pfSx = new PolynomialFit(ordre, Sx, z);
		pfSy = new PolynomialFit(ordre, Sy, z);
		pfSx.run();
		pfSy.run();
	}
	
	public void plotX()
	{
		Plot p = new Plot("plot X fit","sigma X","Z");
		p.setColor(Color.blue);
		p.add("CIRCLE", z, Smx);
		double[] fitted = new double[z.length];
		
		for (int i = 0; i < z.length; i++)
		{
			double[] xx = new double[1];
			xx[0] = z[i];
			// The fit is evaluated one z at a time through a single-element array.
			xx =  pfSx.transform(xx);
			fitted[i] = xx[0];
		}
		p.setColor(Color.black);
		p.add("LINE", z, fitted);
		p.show();
	}
	
	public void plotY()
	{
		Plot p = new Plot("plot Y fit","sigma Y","Z");
		p.setColor(Color.blue);
		p.add("CIRCLE", z, Smy);
		double[] fitted = new double[z.length];
		
		for (int i = 0; i < z.length; i++)
		{
			double[] yy = new double[1];
			yy[0] = z[i];
			yy =  pfSy.transform(yy);
			fitted[i] = yy[0];
		}
		p.setColor(Color.black);
		p.add("LINE", z, fitted);
		p.show();
	}
	
	public void save(String path) 
	{
		try 
		{  
			// A null path prompts the user, and cancelling skips saving.
			if (path == null) path = FileVectorLoader.chooseSavingPath("Select the file for saving astigmatism parameters");
			if (path != null)
			{
				// Both fits share the base path, told apart by the X and Y suffixes.
				pfSx.save(path+"X");
				pfSy.save(path+"Y");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	} 
}
