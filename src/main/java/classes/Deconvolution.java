package classes;

import ij.IJ;

import java.util.Arrays;

// # 
// # Performs Deconvolution of an image with a spatially invarient kernel
// # 
// # Methods:
// #  1. Richardson-Lucy (Multiplicative):                 deconvolutionMultiplicative()
// #  2. Richardson-Lucy (Additive):                       deconvolutionAdditive()
// #  3. Richardson-Lucy with Total Variation:             deconvolutionMultiplicativeTV1()
// #  4. Richardson-Lucy with Total Variation:             deconvolutionMultiplicativeTV2()
// #  5. FCM Deconvolution:                                deconvolutionFCM()


public class Deconvolution
{
	/* Variables */
	MonImage mi=new MonImage();
	double sigma=1;
	boolean blind=false;
	boolean regularization = false;
	/**
	 * Iteration cap read by deconvolutionAdditive and deconvolutionFCMAdditive; every other
	 * iterative method reads iter instead, which starts at the same value.
	 */
	int iterMAX=300;
	/**
	 * Pass count for the multiplicative, TV, blind, wavelet and most FCM methods;
	 * deconvolutionMultiplicative(int) swaps it temporarily and deconvolutionFCMmyNew overwrites
	 * it with 50.
	 */
	int iter=iterMAX;
	String regulMethod="";
	/**
	 * Observed volume. Most methods add their small offset to it in place, so the caller's array
	 * changes and each further call on the same object adds the offset again.
	 */
	double[][][] I;
	/**
	 * Several methods divide it in place to unit sum. Tap offsets run from -L/2, so an odd length
	 * L gives symmetric offsets -(L-1)/2..(L-1)/2, while an even length reaches one further on the
	 * negative side.
	 */
	public double[][][] H;		// Kernel
	/**
	 * Compared with the relative L1 change from stopCriterion: at 1e-5 the loop ends once the
	 * total absolute change of a pass is below 0.001% of the previous estimate's total.
	 */
	double arret = 0.00001;		// Stop value
	/** Set by deconvolutionFCMwithMAP: hard label per voxel (class of largest membership), fuzzifier, class centres (ascending). */
	public int[][][] segmentation;
	public double m;
	public double[] centre;


	/* Constructors */
	public Deconvolution(){}
	
	/**
	 * Keeps the reference without copying; H must be assigned (it is public) before any
	 * deconvolution method runs, since every one of them reads H's dimensions.
	 */
	public Deconvolution(double[][][] I0)
	{ this.I = I0; }

	public Deconvolution(double[][][] I0, double[][][] H0)
	{ this.H = H0; this.I = I0; }
	
	public Deconvolution(double[][][] I0, double sigmaGaussianF)
	{
		I = I0;
		// Unit voxel spacing with a cut-off of 0.01 gives a Gaussian 9 voxels wide for sigma 1,
		// cropped per axis to the image size; it is not normalised here, the methods rescale it.
		double[] sizePixels = {1,1,1};
		int[] sizeImage = new int[3];
		sizeImage[0] = I0.length;
		sizeImage[1] = I0[0].length;
		sizeImage[2] = I0[0][0].length;
		H = makeGaussianFilter(sigmaGaussianF, sizePixels,0.01,sizeImage);
	}

	/**
	 * Sets both counters, so methods reading iterMAX and methods reading iter use the same cap.
	 */
	public Deconvolution(double[][][] I0, double sigmaGaussianF, int iterMax)
	{ this(I0, sigmaGaussianF); iterMAX = iterMax; iter = iterMax; }
	
	

	/* Deconvolution Methods */
	// # Richardson-Lucy Additive Deconvolution
	public double[][][] deconvolutionAdditive()
	{
		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		MonImage mi=new MonImage();
		double kernelSum=0;

		// H is scaled to unit sum in place and stays so after the call; a kernel summing to 0
		// fills H with NaN or infinity.
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					H[j][jj][jjj]=H[j][jj][jjj]/kernelSum;
		double maxi = 0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					oo[j][jj][jjj]=1;
					if(I[j][jj][jjj]>maxi)
						maxi=I[j][jj][jjj];
				}

		for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
				for(int iii=0;iii<I[0][0].length;iii++)
				{
					I[i][ii][iii]+=0.0000000001;
					oo[i][ii][iii]=I[i][ii][iii];
				}

		double erreurprec=-1;
		// prec keeps the estimate from the start of the pass so stopCriterion can measure how far
		// this pass moved it.
		for(int t=0;t<iterMAX;t++)
		{
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
				prec[i][ii][iii] = oo[i][ii][iii];

			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double som=0;
						int jj,kk,jjj,kkk;
						int j=0;
						// k, kk, kkk start at -L/2 while j, jj, jjj start at 0, so tap j reads the
						// voxel at i+k. A tap landing outside the volume throws
						// ArrayIndexOutOfBoundsException before x or som change, and the empty
						// catch swallows it, so som holds only in-range weights and x/som is a
						// renormalised average. Example: on a length-3 axis at i=0 only offsets 0
						// and 1 are used.
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=H[j][jj][jjj]*oo[i+k][ii+kk][iii+kkk];
										som+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						// Unit-step additive update. Example: estimate 9, I 10 and blur 8 give 9 +
						// (10 - 8) = 11; results are not clamped, so a voxel can go negative.
						ooo[i][ii][iii]=oo[i][ii][iii]+(I[i][ii][iii]-x/som);
				}
			
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						oo[i][ii][iii]=ooo[i][ii][iii];

			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur+=Math.pow(I[i][ii][iii]-(y/somy),2);
				}
			// The stop test runs before the error is logged, so the final pass logs only its stop
			// value.
			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur);
			// A change in error below 0.001 is reported with the pass number, but the loop carries
			// on.
			if(Math.abs(erreur-erreurprec)<0.001)
			{
				IJ.log("error : " + erreur);
				IJ.log("nb iter : " + t);
				IJ.log("converge");
			}
			erreurprec=erreur;
		} // end iteration
		

		// ooo holds the same values as oo after the copy above, and unlike the multiplicative
		// methods the small offset is not subtracted before returning.
		return ooo;
	} // end deconvAdditive

	// # n iterations de Richardson-Lucy (Multiplicative)
	public double[][][] deconvolutionMultiplicative(int n)
	{
		// Swaps iter so the no-argument method runs n passes, then restores the previous value;
		// iterMAX is not touched.
		int iter0 = iter;
		iter = n;
		double[][][] oo = deconvolutionMultiplicative();
		iter = iter0;
		return oo;
	}

	// # Richardson-Lucy Multiplicative Deconvolution
	public double[][][] deconvolutionMultiplicative()
	{
		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];


		// H is normalised to unit sum in place, so the caller's kernel array is rescaled as well.
		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					H[j][jj][jjj]=H[j][jj][jjj]/kernelSum;

		double biais=0.00000001;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		int idvect=0;
		for(int t=0;t<iter;t++)
		{
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];

			// Reports fractional progress t/iter to ImageJ's progress bar.
			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						// Forward blur of the estimate, skipping taps that fall outside the
						// volume; x/somx is the weighted mean over the taps that remained.
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try{x+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];somx+=H[j][jj][jjj];}
									catch(Exception e){}

									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						// Ratio of observation to blur: I 6 and blur 4 give 1.5, and 1 means the
						// estimate already explains that voxel. With no tap in range somx is 0 and
						// the raw observation is stored instead.
						if(somx!=0) ooo[i][ii][iii]=I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii]=I[i][ii][iii];
					}
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						// Here j counts down while k counts up, so offset k uses tap H[L-1-L/2-k];
						// for L=3, k=-1 uses tap 2 and k=1 uses tap 0. The kernel is thus applied
						// mirrored, the adjoint of the forward blur, spreading each ratio back
						// over the voxels that fed it.
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=H[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=H[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// Multiplicative update: a back-projected ratio of 1.2 raises the voxel by
						// 20%. somy is 0 only when no tap is in range, and then the voxel keeps
						// its value.
						if(somy!=0)oo[i][ii][iii]=oo[i][ii][iii]*y/somy;
				}
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur+=Math.pow(I[i][ii][iii]-(y/somy),2);
				}
			// Relative L1 change between prec and the updated oo; the pass that reaches arret
			// exits before logging its error.
			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur);
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("error : " + erreur);IJ.log("nb iter : " + t);}
			erreurprec=erreur;
		} // end iteration

		// #Remove bias from final result
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		return oo;
	} // end deconvMultiplicativePOISSON



	// # Blind multiplicative deconvolution (image and kernel updated alternately)
	public double[][][] deconvolutionMultiplivativeBlind(double p)
	{
		// Blind Richardson-Lucy: each pass updates the image with the ratio raised to the power p,
		// recomputes the ratio, then updates the kernel hh by correlating the estimate with that
		// ratio and renormalises hh. The working copy m has every side odd: an odd side L stays L
		// and an even side loses its last slice (10 gives 9), which gives the kernel alignment
		// below a centre voxel.
		double[][][] m = new double[ 2*((((I.length+1)/2) -1))+1 ][ 2*((((I[0].length+1)/2) -1))+1 ][ 2*((((I[0][0].length+1)/2) -1))+1 ];
		for(int jjj=0;jjj<m[0][0].length;jjj++)
			for(int j=0;j<m.length;j++)
				for(int jj=0;jj<m[0].length;jj++)
				m[j][jj][jjj]=I[j][jj][jjj];

		double[][][] oo=new double[m.length][m[0].length][m[0][0].length];
		double[][][] ooo=new double[m.length][m[0].length][m[0][0].length];
		
		double[][][] erreurmat=new double[m.length][m[0].length][m[0][0].length];
		double[][][] prec = new double[m.length][m[0].length][m[0][0].length];
		// normalisation of the initial kernel
		double kernelSum=0;
		// H is normalised in place; the learned kernel lives only in the local hh, which is
		// displayed at the end and not returned.
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					H[j][jj][jjj]=H[j][jj][jjj]/kernelSum;

		mi.display(H);
		// Adding the offset to every tap makes zero taps positive, so the multiplicative kernel
		// update can still move them.
		double[][][] hh=new double[H.length][H[0].length][H[0][0].length];
		double[][][] hhh=new double[H.length][H[0].length][H[0][0].length];
		double biais=0.00000001;
		for(int j=0;j<H.length;j++)
			for(int jj=0;jj<H[0].length;jj++)
				for(int jjj=0;jjj<H[0][0].length;jjj++)
				{
					try
					{
						hh[j][jj][jjj]=H[j][jj][jjj]+biais;
					}
					catch(Exception erer)
					{
						IJ.log("what");
					}
				}
		mi.display(hh);
		IJ.log("taille" + H.length + "    " + H[0].length + "   " + H[0][0].length);
		for(int j=0;j<m.length;j++)
			for(int jj=0;jj<m[0].length;jj++)
				for(int jjj=0;jjj<m[0][0].length;jjj++)
				{
					m[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=m[j][jj][jjj];
				}

		double erreurprec=-1;
		int idvect=0;

		for(int t=0;t<iter;t++)
		{
			for(int i=0;i<m.length;i++)
			for(int ii=0;ii<m[0].length;ii++)
			for(int iii=0;iii<m[0][0].length;iii++)
				prec[i][ii][iii] = oo[i][ii][iii];

			// Same progress reporting as the other loops, scaled by iter.
			IJ.showProgress((double)t/(double)iter);

			//####################################   update image
			for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
					for(int iii=0;iii<m[0][0].length;iii++)
					{
						double x=0;
						double somx=0;

						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk]; somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						// Ratio of the offset copy m to the blur of the estimate under the current
						// hh.
						if(somx!=0) ooo[i][ii][iii]=m[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii]=m[i][ii][iii];
					}
			for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
					for(int iii=0;iii<m[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=hh[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=hh[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// p damps or sharpens the step: with p 0.5 a back-projected ratio of 1.44
						// scales the voxel by 1.2, and p 1 is the plain Richardson-Lucy update.
						if(somy!=0)oo[i][ii][iii]= oo[i][ii][iii]*Math.pow((y/somy),p);
				}

			double erreur=0;
			for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
					for(int iii=0;iii<m[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						// This error uses the kernel from before the kernel update and is only
						// logged; erreur is recomputed after the update, and that later value
						// drives the convergence message.
						erreur+=Math.pow((m[i][ii][iii]-(y/somy)),2);
				}
			IJ.log("error : " + erreur);
			// Recomputes the ratio against the just-updated image so the kernel step sees the
			// current estimate.
			for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
					for(int iii=0;iii<m[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try{x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];somx+=hh[j][jj][jjj];}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii]=m[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii]=m[i][ii][iii];
					}




			//##################################         update kernel hh
			int biaisX = (m.length-H.length)/2;
			// biaisX, biaisY, biaisZ shift kernel indices so the kernel centre lines up with the
			// image centre; with image side 9 and kernel side 3 the shift is 3.
			int biaisY = (m[0].length-H[0].length)/2;
			int biaisZ = (m[0][0].length-H[0][0].length)/2;

			// For kernel voxel i the loop pairs oo[j] with ooo[i-k+biaisX], with j and k moving
			// oppositely so that j = length-1 - length/2 - k. Example: image side 9, kernel side
			// 3, shift 3: for i=1 the ratio index 4-k equals j, so the centre tap collects oo
			// times ooo voxel by voxel, and i=0 pairs each voxel with the ratio one step lower.
			for(int i=0;i<H.length;i++)
				for(int ii=0;ii<H[0].length;ii++)
					for(int iii=0;iii<H[0][0].length;iii++)
					{
						double y=0;
						double somy=0;

						int jj,kk,jjj,kkk;
						int j=m.length-1;
						int k=-m.length/2;
						while(j>=0)
						{
							jj=m[0].length-1;
							kk=-m[0].length/2;
							while(jj>=0)
							{
								jjj=m[0][0].length-1;
								kkk=-m[0][0].length/2;
								while(jjj>=0)
								{
									try
									{
										y+=oo[j][jj][jjj]*ooo[i-k+biaisX][ii-kk+biaisY][iii-kkk+biaisZ];
										somy+=oo[j][jj][jjj];
									}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// Same power-p multiplicative rule as the image; y/somy is the
						// estimate-weighted mean of the ratio at that kernel shift.
						if(somy!=0)hh[i][ii][iii]=hh[i][ii][iii]*Math.pow((y/somy),p);
					}
			// Rescales hh to unit sum after each kernel update; because every blur divides by its
			// in-range weight sum, this rescaling does not change any blurred value.
			kernelSum=0;
			for (int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
					{
					kernelSum += hh[j][jj][jjj];
					}
			for (int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
					{
					hh[j][jj][jjj] = hh[j][jj][jjj]/kernelSum;
					}
			// ## END update KERNEL
			erreur=0;
			for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
					for(int iii=0;iii<m[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur+=Math.pow((m[i][ii][iii]-(y/somy)),2);
				}
			// The stop measure looks only at the image; kernel changes do not count toward it.
			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur);
			// When the error settles the message reports it multiplied by 1000; the loop still
			// continues.
			if(Math.abs(erreurprec-erreur)<0.001)
			{
				IJ.log("processus termine : error : " + erreur*1000);
				IJ.log("last iter : " + t);
			}
			erreurprec=erreur;
		} // end iteration
		mi.display(hh);

		// The returned volume has m's odd dimensions, so an even input side comes back one voxel
		// shorter.
		for(int j=0;j<m.length;j++)
			for(int jj=0;jj<m[0].length;jj++)
				for(int jjj=0;jjj<m[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		return oo;
	} // end deconvolutionMultiplivativeBlind




	// # Multiplicative L2 Total Variation Deconvolution
	public double[][][] deconvolutionMultiplicativeTV2(double lambda)
	{
		// Richardson-Lucy with a quadratic smoothness penalty: the multiplicative factor is
		// divided by 1 + lambda times a discrete Laplacian-like term, lowering voxels brighter
		// than their neighbours and raising darker ones.
		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];


		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					H[j][jj][jjj]=H[j][jj][jjj]/kernelSum;

		double biais=0.00000001;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		int idvect=0;
		for(int t=0;t<iter;t++)
		{
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];

			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii]=I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii]=I[i][ii][iii];
					}

			// Rebuilt each pass from the estimate as it was before this pass's update.
			double[][][] delta = new double[I.length][I[0].length][I[0][0].length];
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						// delta sums voxel minus neighbour over each of the up to six face
						// neighbours that exist, without dividing by their count. Example: a voxel
						// of 5 with six neighbours of 3 gives 12; a corner voxel has only three
						// neighbours.
						delta[i][ii][iii]=0;
						int num=0;
						if(i-1>=0){delta[i][ii][iii]+=(oo[i][ii][iii]-oo[i-1][ii][iii]);num++;}
						if(ii-1>=0){delta[i][ii][iii]+=(oo[i][ii][iii]-oo[i][ii-1][iii]);num++;}
						if(iii-1>=0){delta[i][ii][iii]+=(oo[i][ii][iii]-oo[i][ii][iii-1]);num++;}
						if((double)(i+1)<I.length){delta[i][ii][iii]+=(oo[i][ii][iii]-oo[i+1][ii][iii]);num++;}
						if((double)(ii+1)<I[0].length){delta[i][ii][iii]+=(oo[i][ii][iii]-oo[i][ii+1][iii]);num++;}
						if((double)(iii+1)<I[0][0].length){delta[i][ii][iii]+=(oo[i][ii][iii]-oo[i][ii][iii+1]);num++;}
					}
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=H[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=H[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// With lambda 0.01 and delta 12 the factor is divided by 1.12. A negative
						// result, which occurs when 1 + lambda*delta is negative for a voxel far
						// below its neighbours, is replaced by the offset.
						if(somy!=0)oo[i][ii][iii]=oo[i][ii][iii]*y/somy/(1+lambda*delta[i][ii][iii]);
						if(oo[i][ii][iii]<0)oo[i][ii][iii]=biais;
				}
			// Squared residual of the regularised estimate; logged, not used for stopping.
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur+=Math.pow((I[i][ii][iii]-(y/somy)),2);
				}


			// Stops once the relative change of the estimate falls below arret.
			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur);
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("error : " + erreur);IJ.log("nb iter : " + t);}
			erreurprec=erreur;
		} // end iteration
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		return oo;
	} // end deconvMultiplicativeTV2



	// # Multiplicative L1 Total Variation Deconvolution
	public double[][][] deconvolutionMultiplicativeTV1(double lambda)
	{
		// Richardson-Lucy with a total-variation penalty: each pass builds a normalised gradient
		// field from the current estimate, takes its backward-difference divergence, and divides
		// the multiplicative factor by 1 - lambda*div.
		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];

		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					H[j][jj][jjj]=H[j][jj][jjj]/kernelSum;

		double biais=0.00000001;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		int idvect=0;
		for(int t=0;t<iter;t++)
		{
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];

			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii]=I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii]=I[i][ii][iii];
					}

			double[][][] div = new double[I.length][I[0].length][I[0][0].length];

			// Unit grid spacing on all three axes.
			double hx=1, hy=1, hz=1;
			double[][][][] nabla=new double[I.length][I[0].length][I[0][0].length][3];
			double[] tmp = new double[3];
			double tmp2;

			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						// tmp holds forward differences and stays 0 on the last slice of an axis,
						// so the normalised component there is 0.
						tmp[0]=0;tmp[1]=0;tmp[2]=0;
						nabla[i][ii][iii][0]=0;nabla[i][ii][iii][1]=0;nabla[i][ii][iii][2]=0;
						double norme1=0, norme2=0, norme3=0;

						int num=0;

						// Each component has its own normaliser: norme1, for x, adds the forward x
						// difference squared to the squared minmod of forward and backward
						// differences on y and z, and norme2 and norme3 follow the same pattern.
						// On the first slice of an axis, where no backward difference exists, the
						// full forward difference is used.
						if(i+1<I.length)
						{
							tmp[0] = 1.0/hx * (oo[ i+1 ][ ii ][ iii ] - oo[i][ii][iii]);
							if(i-1>=0)
							{
								tmp2 =1.0/hx * (oo[ i ][ ii ][ iii ] - oo[i-1][ii][iii]);
								norme2+=m(tmp[0],tmp2)*m(tmp[0],tmp2);
								norme3+=m(tmp[0],tmp2)*m(tmp[0],tmp2);
							}
							else
							{
								norme2+=tmp[0]*tmp[0];
								norme3+=tmp[0]*tmp[0];
							}
							norme1+=tmp[0]*tmp[0];
							num++;
						}
						if(ii+1<I[0].length)
						{
							tmp[1] = 1.0/hy * (oo[ i ][ ii+1 ][ iii ] - oo[i][ii][iii]);
							if(ii-1>=0)
							{
								tmp2 =1.0/hy * (oo[ i ][ ii ][ iii ] - oo[i][ii-1][iii]);
								norme1+=m(tmp[1],tmp2)*m(tmp[1],tmp2);
								norme3+=m(tmp[1],tmp2)*m(tmp[1],tmp2);
							}
							else
							{
								norme1+=tmp[1]*tmp[1];
								norme3+=tmp[1]*tmp[1];
							}
							norme2+=tmp[1]*tmp[1];
							num++;
						}
						if(iii+1<I[0][0].length)
						{
							tmp[2] = 1.0/hz * (oo[ i ][ ii ][ iii+1 ] - oo[i][ii][iii]);
							if(iii-1>=0)
							{
								tmp2 =1.0/hz * (oo[ i ][ ii ][ iii ] - oo[i][ii][iii-1]);
								norme1+=m(tmp[2],tmp2)*m(tmp[2],tmp2);
								norme2+=m(tmp[2],tmp2)*m(tmp[2],tmp2);
							}
							else
							{
								norme1+=tmp[2]*tmp[2];
								norme2+=tmp[2]*tmp[2];
							}
							norme3+=tmp[2]*tmp[2];
							num++;
						}

						// A zero norm leaves that component 0, so flat regions contribute nothing
						// to the divergence.
						norme1 = Math.sqrt(norme1);
						norme2 = Math.sqrt(norme2);
						norme3 = Math.sqrt(norme3);

						if(norme1!=0)nabla[i][ii][iii][0] = tmp[0] / norme1;
						if(norme2!=0)nabla[i][ii][iii][1] = tmp[1] / norme2;
						if(norme3!=0)nabla[i][ii][iii][2] = tmp[2] / norme3;
					}


			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						int num=0;
						div[i][ii][iii]=0;

						// Backward differences of the normalised field give the divergence; on the
						// first slice of an axis that axis adds nothing. Example: x components 0.6
						// at i and 1.0 at i-1 add -0.4.
						if(i-1 >=0)
						{
							div[i][ii][iii] +=1.0/hx * (nabla[i][ii][iii][0]-nabla[i-1][ii][iii][0]);
							num++;
						}
						if(ii-1 >=0)
						{
							div[i][ii][iii] +=1.0/hy * (nabla[i][ii][iii][1]-nabla[i][ii-1][iii][1]);
							num++;
						}
						if(iii-1 >=0)
						{
							div[i][ii][iii] +=1.0/hz * (nabla[i][ii][iii][2]-nabla[i][ii][iii-1][2]);
							num++;
						}
						// A NaN divergence is only logged with the pass number; the update below
						// still uses the value.
						if(Double.isNaN(div[i][ii][iii]))
						{
							IJ.log("arfarf" + t);
						}
					}
			
			
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=H[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=H[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// Example: lambda 0.1 and div -0.4 divide the factor by 1.04, while a
						// positive div enlarges it. A divisor of exactly 0 leaves the voxel
						// unchanged.
						if(1-lambda*div[i][ii][iii]!=0)oo[i][ii][iii]=oo[i][ii][iii]*y/somy/(1-lambda*div[i][ii][iii]);
				}
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur+=Math.pow((I[i][ii][iii]-(y/somy)),2);
				}


			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur);
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("error : " + erreur);IJ.log("nb iter : " + t);}
			erreurprec=erreur;
		} // end iteration
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		return oo;
	} // end deconvMultiplicativeTV1


	/**
	 * Minmod: returns the smaller magnitude with the shared sign when a and b agree in sign, and 0
	 * when either is 0 or the signs differ. Examples: m(3,1)=1, m(-2,-5)=-2, m(3,-1)=0, m(0,4)=0.
	 */
	private double m(double a, double b)
	{
		double signe = 0;
		if(a>0)signe += 1;
		else if (a<0)signe-=1;
		if(b>0)signe+=1;
		else if (b<0)signe-=1;
		return (signe/2.0)*Math.min(Math.abs(a),Math.abs(b));
	}



	// #------------------------------------------------------------------------
	// # FCM-like deconvolution
	// #------------------------------------------------------------------------
	public double[][][] deconvolutionFCM(int nb_classe, double lambda)
	{ return deconvolutionFCMwithMAP(null, nb_classe, lambda); }

	// # FCM deconvolution where the map carte (tumour likelihood in [0,1], null for none) weights
	// # the membership of the tumour class 1.
	public double[][][] deconvolutionFCMwithMAP(double[][][] carte, int nb_classe, double lambda)
	{
		// Joint fuzzy c-means and Richardson-Lucy: memberships and centres are fitted to the
		// estimate, 30 passes at first and then one per outer iteration, and each multiplicative
		// update is divided by 1 + 2*lambda times the membership-weighted pull toward the centres.
		// The fuzzifier 2 makes the membership exponent 2/(m-1) equal 2 and the centre weights mu
		// squared; this local m shadows the field, which is set from it on return.
		double m = 2;
		// *******************INITIALISATION**********************
		double[][][] mat = new double[ 2*((((I.length+1)/2) -1))+1 ][ 2*((((I[0].length+1)/2) -1))+1 ][ 2*((((I[0][0].length+1)/2) -1))+1 ];
		for(int jjj=0;jjj<mat[0][0].length;jjj++)
		for(int j=0;j<mat.length;j++)
		for(int jj=0;jj<mat[0].length;jj++)
			mat[j][jj][jjj]=I[j][jj][jjj];


		double[] v = new double[I.length*I[0].length*I[0][0].length];
		int kuiop=0;

		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					v[kuiop++] = I[j][jj][jjj];
		// Sorts all intensities and sums the ten largest; a volume with fewer than ten voxels
		// makes the start index negative and throws.
		Arrays.sort(v);
		double moy10=0;
		for (int i=v.length-10;i<v.length;i++)
			moy10 += v[i];

		// mu initial avec plusieurs composantes
		double[][][][] mu = new double[nb_classe][I.length][I[0].length][I[0][0].length];
		double maxi=0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					if(I[j][jj][jjj]>maxi)
						maxi=I[j][jj][jjj];
				}
		IJ.log("MAXI : " + maxi + "         lambda : " + lambda);
		// Centre initial de chaque composante
		double[] centre = new double[nb_classe];
		// Centres start uniformly in [0, maxi) and sorted ascending, so results differ between
		// runs; if no intensity exceeds 0, maxi stays 0 and every centre starts at 0.
		for (int j=0;j<nb_classe;j++)
			centre[j] = Math.random()*maxi;
		Arrays.sort(centre);

		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[][][] truc = new double[I.length][I[0].length][I[0][0].length];
		double[][][] trac = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];


		//___Initialisation du kernel
		double kernelSum=0;
		// H is not rescaled in this method; hh is brought to unit sum at the end of each pass, and
		// since every blur divides by its in-range weight sum the scale of hh does not change the
		// result.
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				{}
		
		double[][][] hh=new double[H.length][H[0].length][H[0][0].length];
		double[][][] hhh=new double[H.length][H[0].length][H[0][0].length];
		double biais=0.000000000001;
		for(int j=0;j<H.length;j++)
			for(int jj=0;jj<H[0].length;jj++)
				for(int jjj=0;jjj<H[0][0].length;jjj++)
				{
					try
					{
						hh[j][jj][jjj]=H[j][jj][jjj]+biais;
					}
					catch(Exception erer)
					{
						IJ.log("what");
					}
				}
		mi.display(hh);
		//___initialisation de I
		double logIfact = 0;
		// logIfact stays 0, so the logged Poisson totals leave out the log-factorial constant.
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		double c1 = 0, c2 = 0;
		int idvect=0;
		double EnergieFCM = 0.001;
		double EnergieMLE = 0.001;
		// nombre d'iteration du FCM " a part "
		int nbiterfcmfirstiter = 30;
		int debutiterfcm       = 0;
		long stime1=0,stime2=0,stime3=0,stime4=0,stime5=0,stime6=0,stime7=0,stime8=0;
		for(int t=0;t<iter;t++)
		{
			
			// stime marks the start of a timed phase; stime1 to stime7 accumulate milliseconds per
			// phase over all passes and are logged together after the loop.
			long stime = System.currentTimeMillis();
			//***************STOPPING CRITERION****************************
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];


			// Faire nbiterfcmfirstiter iterations de FCM au debut
			if (t>=debutiterfcm)
			{
				// Thirty membership and centre passes run on the first outer iteration;
				// nbiterfcmfirstiter is then set to 1, and since debutiterfcm is 0 every later
				// iteration runs one pass.
				for(int tt=0;tt<nbiterfcmfirstiter;tt++)
				{
					// Mise a jour des contributions (mu)
					for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					for(int j=0;j<nb_classe;j++)
					{
						double somme=0;
						for(int jj=0;jj<nb_classe;jj++)
						{
							// mu_j = 1 / sum over k of (|o-c_j|/|o-c_k|)^2. Example: o 5 with
							// centres 3 and 9 gives distances 2 and 4, so mu = 1/(1+0.25) = 0.8
							// and 1/(4+1) = 0.2, summing to 1. An estimate exactly equal to a
							// centre makes a 0/0 term and a NaN membership for that class.
							somme+=Math.pow(
								( Math.abs(oo[i][ii][iii]-centre[j]) )
								/( Math.abs(oo[i][ii][iii]-centre[jj]) )
								  , 2.0/(m-1));
						}
						mu[j][i][ii][iii]=1/somme;
					}
					// Carte: the tumour membership is multiplied by the map, then the voxel's
					// memberships are scaled back to a sum of 1.
					if(carte!=null)
					for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						// Example: memberships (0.8, 0.2) with carte 0.5 become (0.8, 0.1), then
						// (0.889, 0.111) after dividing by 0.9. This needs at least two classes
						// and carte with I's dimensions; a voxel whose memberships all become 0 is
						// left unscaled.
						mu[1][i][ii][iii]*=carte[i][ii][iii];
						double somme=0;
						for(int j=0;j<nb_classe;j++) somme+=mu[j][i][ii][iii];
						if(somme>0) for(int j=0;j<nb_classe;j++) mu[j][i][ii][iii]/=somme;
					}
					// Mise a jour des centres
					for(int j=0;j<nb_classe;j++)
					{
						double somme1=0,somme2=0;
						for(int i=0;i<I.length;i++)
						for(int ii=0;ii<I[0].length;ii++)
						for(int iii=0;iii<I[0][0].length;iii++)
						{
							// Centre j is the mean of the estimate weighted by mu^m. Example:
							// voxels 4 and 10 with memberships 0.9 and 0.3 have weights 0.81 and
							// 0.09, giving (3.24 + 0.9)/0.9 = 4.6.
							somme1 += oo[i][ii][iii]*Math.pow( mu[j][i][ii][iii],m);
							somme2 += Math.pow( mu[j][i][ii][iii],m);
						}
						// A class with zero total weight logs a message and the break leaves it
						// and the remaining centres of this pass unchanged; the outer loop
						// continues.
						if(somme2==0)
						{
							IJ.log("probleme FCM : somme nulle. algo stopped");
							break;
						}
						centre[j] = somme1 / somme2;
					}
					//tri des centres de chaques compartiment
					Arrays.sort(centre);
				} //end iter fcm

				// Logs the sorted centres once per outer iteration.
				String scl="";
				for(int c=0;c<nb_classe;c++)
					scl += centre[c] + "  " ;
				IJ.log("centre : "+ scl);
				
				nbiterfcmfirstiter = 1;
			} //end debutiterfcm
			stime1 += System.currentTimeMillis() - stime;
			stime=System.currentTimeMillis();

			// c1 and c2 read the two lowest centres, so nb_classe must be at least 2.
			if (t<=1)
			{
				c1 = centre[0];
				c2 = centre[1];

			}
			//calcul volume compartiments
			stime = System.currentTimeMillis();
			double[] volume = new double[nb_classe];
			for(int c=0;c<nb_classe;c++)
				volume[c]=0;
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			{
				// Voxel count per class by largest membership; ties go to the lower class index,
				// and comparisons with NaN are false, so a NaN membership neither wins nor
				// displaces the current choice.
				int maxip=0;
				for(int c=1;c<nb_classe;c++)
					if (mu[c][i][ii][iii] > mu[maxip][i][ii][iii])
						maxip = c;
				volume[maxip]++;
			}
			String sclh="";
			for(int c=0;c<nb_classe;c++)
				sclh += volume[c] + "  " ;
			IJ.log("volume : "+ sclh);
			stime2+=System.currentTimeMillis() - stime;


			stime = System.currentTimeMillis();
			// Calcul de "la composante de la MAP-EM 'pure'" de la vraisemblance (restauration classique)
			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = I[i][ii][iii];
					}
			stime3+=System.currentTimeMillis() - stime;
			stime = System.currentTimeMillis();


			// On the first pass the current estimate and the truc buffer are passed to mi.display.
			if(t==0)mi.display(oo);
			stime4+=System.currentTimeMillis() - stime;
			stime = System.currentTimeMillis();
			// Mettre a jour les voxels
			
			if(t==0)mi.display(truc);
			if(t==0)mi.display(oo);
			double maxsommfuz=0;
			double truc1=0;
			double truc2=0;
			double haut=0;
			double bas=0;


			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=hh[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=hh[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// With o 5, memberships 0.8 and 0.2 and centres 3 and 9, sommeFuzzy =
						// 0.64*2 + 0.04*(-4) = 1.12, and lambda 0.1 divides the factor by 1.224,
						// pulling the voxel toward the nearer centre. A voxel below every centre
						// gives a negative sum and a divisor under 1.
						double sommeFuzzy = 0;
						for(int c=0;c<nb_classe;c++)
							sommeFuzzy += Math.pow( mu[c][i][ii][iii] ,m)*(oo[i][ii][iii]-centre[c]);

						haut+=(y/somy);
						bas+=Math.abs(sommeFuzzy);
						truc[i][ii][iii] = 1/(1+2*lambda*sommeFuzzy);
						trac[i][ii][iii]=(y/somy);
						// With debutiterfcm at 0 the regularised branch runs on every pass; the
						// plain Richardson-Lucy branch applies only if that start is raised.
						if(somy!=0)
						if (t>=debutiterfcm)
							oo[i][ii][iii]=oo[i][ii][iii]*y/somy/(1+2*lambda*sommeFuzzy);
						else
							oo[i][ii][iii]=oo[i][ii][iii]*y/somy;
						if(sommeFuzzy > maxsommfuz)
						{
							maxsommfuz=sommeFuzzy;
							truc1 = oo[i][ii][iii];
							truc2 = (y/somy);
						}
						if(oo[i][ii][iii]<0){}
				}
			stime5+=System.currentTimeMillis() - stime;
			stime = System.currentTimeMillis();


			// Calcul de la composante MAP-EM de la vraisemblance (restauration du compartiment)
			for(int i=0;i<mat.length;i++)
				for(int ii=0;ii<mat[0].length;ii++)
					for(int iii=0;iii<mat[0][0].length;iii++)
					{
						// Ratio of the offset-free copy mat to the blur of the updated estimate,
						// over mat's extent; ooo is overwritten at the start of the next pass.
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = mat[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = mat[i][ii][iii];
					}
			stime6+=System.currentTimeMillis() - stime;
			stime = System.currentTimeMillis();


			// Normalisation du kernel
			kernelSum=0;
			// Rescales hh to unit sum; since blurs divide by their weight sums, blurred values are
			// unchanged.
			for(int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=hh[j][jj][jjj];
			for(int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
						hh[j][jj][jjj]=hh[j][jj][jjj]/kernelSum;

			// erreur is the squared residual and erreurMLE the Poisson negative log-likelihood,
			// both measured on the blur of the updated estimate.
			double erreurMLE=0;
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur +=(I[i][ii][iii]-(y/somy))*(I[i][ii][iii]-(y/somy));
						erreurMLE += ((y/(somy))- I[i][ii][iii]*Math.log(y/(somy))); // ici (erreurMLE + logIfact) est la vraisemblance format Poisson
				}
			// Calcul de l'energie de regularisation (fcm)
			EnergieFCM = 0;

			// Fuzzy energy: sum over voxels and classes of mu^m times the squared distance to the
			// centre.
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			for(int j=0;j<nb_classe;j++)
				EnergieFCM+=Math.pow( mu[j][i][ii][iii] ,m)*Math.pow(oo[i][ii][iii]-centre[j],2);
			stime7+=System.currentTimeMillis() - stime;
			stime = System.currentTimeMillis();


			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			// Logs the residual, the Poisson term, the fuzzy energy, lambda times it and their
			// total, the objective this update is balancing.
			IJ.log("error : " + erreur + "     " +  (erreurMLE+logIfact)  + "    " + EnergieFCM + "   " + EnergieFCM*lambda   + "   " + (erreurMLE+logIfact+lambda*EnergieFCM));
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("nb iter : " + t);IJ.log("converge");}
			
			erreurprec=erreur;
		} // end iterations precalculees
		// stime8 is never accumulated, so it logs 0.
		IJ.log("TIMER : 1:" + stime1 + "   2:"+ stime2+"   3:"+stime3+"   4:"+stime4+"   5:"+stime5+"   6:"+stime6+"   7:"+stime7+"   8:"+stime8+"   ");
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		for(int u=0;u<mu.length;u++)
		mi.display(mu[u]);
		mi.display(hh);
		// Stores the fuzzifier and the same centre array used above, sorted ascending, for the
		// caller.
		this.m = m;
		this.centre = centre;
		// Hard label per voxel: the class of largest membership, starting from 0 so ties go to the
		// lower index.
		segmentation = new int[I.length][I[0].length][I[0][0].length];
		for(int i=0;i<I.length;i++)
		for(int ii=0;ii<I[0].length;ii++)
		for(int iii=0;iii<I[0][0].length;iii++)
			for(int c=1;c<nb_classe;c++)
				if (mu[c][i][ii][iii] > mu[segmentation[i][ii][iii]][i][ii][iii])
					segmentation[i][ii][iii] = c;
		return oo;
	} // end fcm


	// #------------------------------------------------------------------------
	// # FCM-like deconvolution     avec voisinage MRF
	// #------------------------------------------------------------------------
	public double[][][] deconvolutionFCMWithNeighbor(int nb_classe, double lambda)
	{
		// Same loop as deconvolutionFCMwithMAP without a map, but memberships and centres measure
		// each voxel by both the estimate and the observed I, weighted by alpha; an extra residual
		// using the unshifted kernel H is logged each pass. The fields m, centre and segmentation
		// are left untouched.
		double m = 2;
		double beta = 0.001;
		// alpha weights the observed intensity against the estimate in the distances and centres
		// below.
		double alpha= 2;
		// *******************INITIALISATION**********************
		double[][][] mat = new double[ 2*((((I.length+1)/2) -1))+1 ][ 2*((((I[0].length+1)/2) -1))+1 ][ 2*((((I[0][0].length+1)/2) -1))+1 ];
		for(int jjj=0;jjj<mat[0][0].length;jjj++)
		for(int j=0;j<mat.length;j++)
		for(int jj=0;jj<mat[0].length;jj++)
			mat[j][jj][jjj]=I[j][jj][jjj];


		double[] v = new double[I.length*I[0].length*I[0][0].length];
		int kuiop=0;

		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					v[kuiop++] = I[j][jj][jjj];
		Arrays.sort(v);
		double moy10=0;
		for (int i=v.length-10;i<v.length;i++)
			moy10 += v[i];

		// mu initial avec plusieurs composantes
		double[][][][] mu = new double[nb_classe][I.length][I[0].length][I[0][0].length];
		double maxi=0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					if(I[j][jj][jjj]>maxi)
						maxi=I[j][jj][jjj];
				}
		IJ.log("MAXI : " + maxi + "         lambda : " + lambda);
		// Centre initial de chaque composante
		double[] centre = new double[nb_classe];
		for (int j=0;j<nb_classe;j++)
			centre[j] = Math.random()*maxi;
		Arrays.sort(centre);

		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];


		//___Initialisation du kernel
		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				{}
		
		double[][][] hh=new double[H.length][H[0].length][H[0][0].length];
		double[][][] hhh=new double[H.length][H[0].length][H[0][0].length];
		double biais=0.000000000001;
		for(int j=0;j<H.length;j++)
			for(int jj=0;jj<H[0].length;jj++)
				for(int jjj=0;jjj<H[0][0].length;jjj++)
				{
					try
					{
						hh[j][jj][jjj]=H[j][jj][jjj]+biais;
					}
					catch(Exception erer)
					{
						IJ.log("what");
					}
				}
		mi.display(hh);
		//___initialisation de I
		double logIfact = 0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		double c1 = 0, c2 = 0;
		int idvect=0;
		double EnergieFCM = 0.001;
		double EnergieMLE = 0.001;
		// nombre d'iteration du FCM " a part "
		int nbiterfcmfirstiter = 30;
		int debutiterfcm       = 0;

		for(int t=0;t<iter;t++)
		{
			//***************STOPPING CRITERION****************************
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];


			// Faire nbiterfcmfirstiter iterations de FCM au debut
			if (t>=debutiterfcm)
			{
				for(int tt=0;tt<nbiterfcmfirstiter;tt++)
				{
					// Mise a jour des contributions (mu)
					for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					for(int j=0;j<nb_classe;j++)
					{
						double somme=0;
						for(int jj=0;jj<nb_classe;jj++)
						{
							// Distance to a centre is |o-c| + alpha*|I-c|. Example with alpha 2, o
							// 4 and I 7: to centre 5 it is 1+4 = 5, to centre 8 it is 4+2 = 6,
							// giving memberships 1/(1+25/36) = 0.590 and 0.410.
							somme+=Math.pow(
								( Math.abs(oo[i][ii][iii]-centre[j]) + alpha* Math.abs(I[i][ii][iii]-centre[j] ) )
								/( Math.abs(oo[i][ii][iii]-centre[jj])  + alpha*Math.abs(I[i][ii][iii]-centre[jj]) )
								  , 2.0/(m-1));
						}
						mu[j][i][ii][iii]=1/somme;
					}
					// Mise a jour des centres
					for(int j=0;j<nb_classe;j++)
					{
						double somme1=0,somme2=0;
						for(int i=0;i<I.length;i++)
						for(int ii=0;ii<I[0].length;ii++)
						for(int iii=0;iii<I[0][0].length;iii++)
						{
							// Centre j is the mu^m-weighted mean of (o + alpha*I)/(1 + alpha); a
							// voxel with o 4, I 7 and alpha 2 pulls toward 6.
							somme1 += oo[i][ii][iii]*Math.pow( mu[j][i][ii][iii],m);
							somme1 += alpha* I[i][ii][iii]*Math.pow( mu[j][i][ii][iii],m);
							somme2 += Math.pow( mu[j][i][ii][iii],m);
							somme2 += alpha*Math.pow( mu[j][i][ii][iii],m);
						}
						if(somme2==0)
						{
							IJ.log("probleme FCM : somme nulle. algo stopped");
							break;
						}
						centre[j] = somme1 / somme2;
					}
					//tri des centres de chaques compartiment
					Arrays.sort(centre);
				} //end iter fcm

				String scl="";
				for(int c=0;c<nb_classe;c++)
					scl += centre[c] + "  " ;
				IJ.log("centre : "+ scl);
				
				nbiterfcmfirstiter = 1;
			} //end nbiterfcmfirstiter
			//###############################################
			// Calcul des energies initiales
			
			if (t<=1)
			{
				// Initial energies are computed on the first two passes only; EnergieFCM is
				// recomputed later in every pass before being logged.
				EnergieFCM = 0;
				for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
				for(int iii=0;iii<I[0][0].length;iii++)
				for(int j=0;j<nb_classe;j++)
					EnergieFCM+=Math.pow( mu[j][i][ii][iii] ,m)*Math.pow(oo[i][ii][iii]-centre[j],2);
				EnergieMLE = 0;
				for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
						for(int iii=0;iii<I[0][0].length;iii++)
						{
							double y=0;
							double somy=0;
							int jj,kk,jjj,kkk;
							int j=0;
							int k=-H.length/2;
							while(j<H.length)
							{
								jj=0;
								kk=-H[0].length/2;
								while(jj<H[0].length)
								{
									jjj=0;
									kkk=-H[0][0].length/2;
									while(jjj<H[0][0].length)
									{
										try
										{
											y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
											somy+=hh[j][jj][jjj];
										}
										catch(Exception e){}
										jjj++;
										kkk++;
									}
									jj++;
									kk++;
								}
								j++;
								k++;
							}
							EnergieMLE += (  (y/somy)- I[i][ii][iii]) *( (y/somy)- I[i][ii][iii]);
					}
			}
			//####
			//calcul volume compartiments
			if (t<=1)
			{
				c1 = centre[0];
				c2 = centre[1];

			}
			
			double[] volume = new double[nb_classe];
			for(int c=0;c<nb_classe;c++)
				volume[c]=0;
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			{
				int maxip=0;
				for(int c=1;c<nb_classe;c++)
					if (mu[c][i][ii][iii] > mu[maxip][i][ii][iii])
						maxip = c;
				volume[maxip]++;
			}
			String sclh="";
			for(int c=0;c<nb_classe;c++)
				sclh += volume[c] + "  " ;
			IJ.log("volume : "+ sclh);


			// Calcul de "la composante de la MAP-EM de la vraisemblance de la restauration"
			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = I[i][ii][iii];
					}

			

			// Mettre a jour les voxels
			double maxsommfuz=0;
			double truc1=0;
			double truc2=0;
			double haut=0;
			double bas=0;


			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=hh[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=hh[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// Same membership-weighted pull as in deconvolutionFCMwithMAP; the
						// memberships here came from the combined estimate and observation
						// distances.
						double sommeFuzzy = 0;
						for(int c=0;c<nb_classe;c++)
							sommeFuzzy += Math.pow( mu[c][i][ii][iii] ,m)*(oo[i][ii][iii]-centre[c]);

						haut+=(y/somy);
						bas+=Math.abs(sommeFuzzy);
						if(somy!=0)
						if (t>=debutiterfcm)
							oo[i][ii][iii]=oo[i][ii][iii]*y/somy/(1+2*lambda*sommeFuzzy);
						else
							oo[i][ii][iii]=oo[i][ii][iii]*y/somy;
						if(sommeFuzzy > maxsommfuz)
						{
							maxsommfuz=sommeFuzzy;
							truc1 = oo[i][ii][iii];
							truc2 = (y/somy);
						}
						if(oo[i][ii][iii]<0){}
				}


			// Calcul de la MAP-EM de la vraisemblance de la composante du compartiment 
			for(int i=0;i<mat.length;i++)
				for(int ii=0;ii<mat[0].length;ii++)
					for(int iii=0;iii<mat[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = mat[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = mat[i][ii][iii];
					}


			

			// Normalisation du kernel
			kernelSum=0;
			for(int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=hh[j][jj][jjj];
			for(int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
						hh[j][jj][jjj]=hh[j][jj][jjj]/kernelSum;

			double erreurMLE=0;
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur +=(I[i][ii][iii]-(y/somy))*(I[i][ii][iii]-(y/somy));
						erreurMLE += ((y/(somy))- I[i][ii][iii]*Math.log(y/(somy))); // ici (erreurMLE + logIfact) est la vraisemblance format Poisson
				}
			// Calcul de l'energie de regularisation (fcm)
			EnergieFCM = 0;

			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			for(int j=0;j<nb_classe;j++)
				EnergieFCM+=Math.pow( mu[j][i][ii][iii] ,m)*Math.pow(oo[i][ii][iii]-centre[j],2);

			

			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur + "     " +  (erreurMLE+logIfact)  + "    " + EnergieFCM + "   " + EnergieFCM*lambda   + "   " + (erreurMLE+logIfact+lambda*EnergieFCM));
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("nb iter : " + t);IJ.log("converge");}
			erreurprec=erreur;
			// erreur2 re-blurs with the unshifted kernel H rather than hh and is logged with a
			// recomputed EnergieFCM, giving a second residual measure for each pass.
			double erreur2 = 0;
				for(int i=0;i<I.length;i++)
						for(int ii=0;ii<I[0].length;ii++)
							for(int iii=0;iii<I[0][0].length;iii++)
							{
								double y=0;
								double somy=0;
								int jj,kk,jjj,kkk;
								int j=0;
								int k=-H.length/2;
								while(j<H.length)
								{
									jj=0;
									kk=-H[0].length/2;
									while(jj<H[0].length)
									{
										jjj=0;
										kkk=-H[0][0].length/2;
										while(jjj<H[0][0].length)
										{
											try
											{
												y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
												somy+=H[j][jj][jjj];
											}
											catch(Exception e){}
											jjj++;
											kkk++;
										}
										jj++;
										kk++;
									}
									j++;
									k++;
								}
								erreur2+=Math.pow((I[i][ii][iii]-(y/somy)),2);
						}
					EnergieFCM = 0;
					for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					for(int j=0;j<nb_classe;j++)
						EnergieFCM+=Math.pow( mu[j][i][ii][iii] ,m)*Math.pow(oo[i][ii][iii]-centre[j],2);
					IJ.log("error LAMBDA CONV : " + erreur2 + "    " + EnergieFCM + "    " + (erreur2 + EnergieFCM));
		} // end iterations precalculees
		
		// The offset is removed from the result before the memberships and kernel are displayed.
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		for(int u=0;u<mu.length;u++)
		mi.display(mu[u]);
		mi.display(hh);
		return oo;
	} // end fcm spatial WITH NEIGHBOOR






	// #------------------------------------------------------------------------
	// # FCM-like deconvolution     avec voisinage 
	// #------------------------------------------------------------------------
	public double[][][] deconvolutionFCMVoisinage(int nb_classe, double lambda)
	{
		// Fuzzy c-means deconvolution that also uses the blurred estimate: ten membership and
		// centre passes per outer iteration measure each voxel by both its estimate and its blur,
		// the image update pulls both toward the centres, and the kernel hh follows a blind update
		// with exponent 0.0001.
		double m = 2;
		// *******************INITIALISATION**********************
		double[][][] mat = new double[ 2*((((I.length+1)/2) -1))+1 ][ 2*((((I[0].length+1)/2) -1))+1 ][ 2*((((I[0][0].length+1)/2) -1))+1 ];
		for(int jjj=0;jjj<mat[0][0].length;jjj++)
		for(int j=0;j<mat.length;j++)
		for(int jj=0;jj<mat[0].length;jj++)
			mat[j][jj][jjj]=I[j][jj][jjj];


		double[] v = new double[I.length*I[0].length*I[0][0].length];
		int kuiop=0;

		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					v[kuiop++] = I[j][jj][jjj];
		Arrays.sort(v);
		double moy10=0;
		for (int i=v.length-10;i<v.length;i++)
			moy10 += v[i];

		// mu initial avec plusieurs composantes
		double[][][][] mu = new double[nb_classe][I.length][I[0].length][I[0][0].length];
		double maxi=0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					if(I[j][jj][jjj]>maxi)
						maxi=I[j][jj][jjj];
				}
		IJ.log("MAXI : " + maxi + "         lambda : " + lambda);
		// Centre initial de chaque composante
		double[] centre = new double[nb_classe];
		for (int j=0;j<nb_classe;j++)
			centre[j] = Math.random()*maxi;
		Arrays.sort(centre);

		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] oooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];


		//___Initialisation du kernel
		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				{}
		
		double[][][] hh=new double[H.length][H[0].length][H[0][0].length];
		double[][][] hhh=new double[H.length][H[0].length][H[0][0].length];
		double biais=0.000000001;
		for(int j=0;j<H.length;j++)
			for(int jj=0;jj<H[0].length;jj++)
				for(int jjj=0;jjj<H[0][0].length;jjj++)
				{
					try
					{
						hh[j][jj][jjj]=H[j][jj][jjj]+biais;
					}
					catch(Exception erer)
					{
						IJ.log("what");
					}
				}
		mi.display(hh);
		//___initialisation de I
		double logIfact = 0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		double c1 = 0, c2 = 0;
		int idvect=0;
		double EnergieFCM = 0.001;
		double EnergieMLE = 0.001;
		for(int t=0;t<iter;t++)
		{
			//***************STOPPING CRITERION****************************
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];

			// # quelques iterations de FCM avant d'optimiser la fonctionnelle
			for(int tt=0;tt<10;tt++)
			{
				// MODIFICATION DE FCM
				for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
						for(int iii=0;iii<I[0][0].length;iii++)
						{
							// oooo receives the blur of the current estimate with hh; where no tap
							// is in range it keeps its previous value, which is 0 on the first
							// pass.
							double x=0;
							double somx=0;
							int jj,kk,jjj,kkk;
							int j=0;
							int k=-H.length/2;
							while(j<H.length) //convolution
							{
								jj=0;
								kk=-H[0].length/2;
								while(jj<H[0].length)
								{
									jjj=0;
									kkk=-H[0][0].length/2;
									while(jjj<H[0][0].length)
									{
										try
										{
											x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
											somx+=hh[j][jj][jjj];
										}
										catch(Exception e){}
										jjj++;
										kkk++;
									}
									jj++;
									kk++;
								}
								j++;
								k++;
							}
							if(somx!=0)
								oooo[i][ii][iii]=x/somx;
							
							//mettre a jour la contribution mu
							for(int j1=0;j1<nb_classe;j1++)
							{
								double somme= 0;
								for(int j2=0;j2<nb_classe;j2++)
								{
									// Distance is the blur's distance plus the estimate's distance
									// to the centre; numerator and denominator use the same sum
									// with the terms in a different order.
									somme+=Math.pow(
										( Math.abs(oooo[i][ii][iii]-centre[j1]) + Math.abs(  oo[i][ii][iii]-centre[j1] ) )
										/( Math.abs( oo[i][ii][iii]-centre[j2])  + Math.abs(oooo[i][ii][iii]-centre[j2]) )
										  , 2.0/(m-1));
								}
								mu[j1][i][ii][iii]=1/somme;
							}
						}
				// mettre a jour les centres
				for(int j=0;j<nb_classe;j++)
				{
					double somme1=0,somme2=0;
					for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						// Centre j is the mu^m-weighted mean of the midpoint of estimate and blur.
						// Example: estimate 4 and blur 6 contribute 5.
						somme1 += 0.5*(oooo[i][ii][iii] + oo[i][ii][iii])*Math.pow( mu[j][i][ii][iii],m);
						somme2 += Math.pow( mu[j][i][ii][iii],m);
					}
					if(somme2==0)
					{
						IJ.log("probleme FCM : somme nulle. algo stopped");
						break;
					}
					centre[j] = somme1 / somme2;
				}
				
				Arrays.sort(centre);
			}
			String scl="";
			for(int c=0;c<nb_classe;c++)
				scl += centre[c] + "  " ;
			IJ.log("centre : "+ scl);


			// Initial energies on the first two passes, computed as in
			// deconvolutionFCMWithNeighbor.
			if (t<=1)
			{
				EnergieFCM = 0;
				for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
				for(int iii=0;iii<I[0][0].length;iii++)
				for(int j=0;j<nb_classe;j++)
					EnergieFCM+=Math.pow( mu[j][i][ii][iii] ,m)*Math.pow(oo[i][ii][iii]-centre[j],2);
				EnergieMLE = 0;
				for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
						for(int iii=0;iii<I[0][0].length;iii++)
						{
							double y=0;
							double somy=0;
							int jj,kk,jjj,kkk;
							int j=0;
							int k=-H.length/2;
							while(j<H.length)
							{
								jj=0;
								kk=-H[0].length/2;
								while(jj<H[0].length)
								{
									jjj=0;
									kkk=-H[0][0].length/2;
									while(jjj<H[0][0].length)
									{
										try
										{
											y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
											somy+=hh[j][jj][jjj];
										}
										catch(Exception e){}
										jjj++;
										kkk++;
									}
									jj++;
									kk++;
								}
								j++;
								k++;
							}
							EnergieMLE += (  (y/somy)- I[i][ii][iii]) *( (y/somy)- I[i][ii][iii]);
					}
			}
			//####
			//calcul volume compartiments
			if (t<=1)
			{
				c1 = centre[0];
				c2 = centre[1];

			}
			double[] volume = new double[nb_classe];
			for(int c=0;c<nb_classe;c++)
				volume[c]=0;
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			{
				int maxip=0;
				for(int c=1;c<nb_classe;c++)
					if (mu[c][i][ii][iii] > mu[maxip][i][ii][iii])
						maxip = c;
				volume[maxip]++;
			}
			String sclh="";
			for(int c=0;c<nb_classe;c++)
				sclh += volume[c] + "  " ;
			IJ.log("volume : "+ sclh);


			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = I[i][ii][iii];
					}

			double maxsommfuz=0;
			double truc1=0;
			double truc2=0;
			double haut=0;
			double bas=0;

			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=hh[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=hh[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// sommeFuzzy doubles both residuals: with mu^m 1, estimate 5, blur 7 and
						// centre 4 it is 2*(1+3) = 8, which with lambda 0.01 divides the factor by
						// 1.16.
						double sommeFuzzy = 0;
						for(int c=0;c<nb_classe;c++)
							sommeFuzzy += Math.pow( mu[c][i][ii][iii] ,m)*2*(oo[i][ii][iii]-centre[c]+(oooo[i][ii][iii]-centre[c]));

						haut+=(y/somy);
						bas+=Math.abs(sommeFuzzy);
						if(somy!=0)oo[i][ii][iii]=oo[i][ii][iii]*y/somy/(1+2*lambda*sommeFuzzy);
						if(sommeFuzzy > maxsommfuz)
						{
							maxsommfuz=sommeFuzzy;
							truc1 = oo[i][ii][iii];
							truc2 = (y/somy);
						}
						if(oo[i][ii][iii]<0){}
				}
			for(int i=0;i<mat.length;i++)
				for(int ii=0;ii<mat[0].length;ii++)
					for(int iii=0;iii<mat[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = mat[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = mat[i][ii][iii];
					}
			// Shifts that centre the kernel in mat, as in deconvolutionMultiplivativeBlind; mat's
			// odd sides give it a centre voxel.
			int biaisX = (mat.length-H.length)/2;
			int biaisY = (mat[0].length-H[0].length)/2;
			int biaisZ = (mat[0][0].length-H[0][0].length)/2;
			for(int i=0;i<H.length;i++)
				for(int ii=0;ii<H[0].length;ii++)
					for(int iii=0;iii<H[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=mat.length-1;
						int k=-mat.length/2;
						while(j>=0)
						{
							jj=mat[0].length-1;
							kk=-mat[0].length/2;
							while(jj>=0)
							{
								jjj=mat[0][0].length-1;
								kkk=-mat[0][0].length/2;
								while(jjj>=0)
								{
									try
									{
										// Pairs each estimate voxel with the ratio at the shifted
										// position; see deconvolutionMultiplivativeBlind for a
										// traced example.
										y+=oo[j][jj][jjj]*ooo[i-k+biaisX][ii-kk+biaisY][iii-kkk+biaisZ];
										somy+=oo[j][jj][jjj];
									}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						// Exponent 0.0001 makes the step tiny: a ratio of 2 multiplies a tap by
						// about 1.0000693, so hh drifts very slowly away from its start.
						if(somy!=0)hh[i][ii][iii]=hh[i][ii][iii]*Math.pow((y/somy),0.0001);
				}
			kernelSum=0;
			for (int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
					{
					kernelSum += hh[j][jj][jjj];
					}
			for (int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
					{
					hh[j][jj][jjj] = hh[j][jj][jjj]/kernelSum;
					}
			// END update KERNEL

			// Compute likehood
			double erreurMLE=0;
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						// oooo is refreshed with the blur under the updated kernel, and the
						// membership passes of the next outer iteration read it.
						oooo[i][ii][iii]=y/somy;
						erreur +=(I[i][ii][iii]-(y/somy))*(I[i][ii][iii]-(y/somy));
						erreurMLE += ((y/(somy))- I[i][ii][iii]*Math.log(y/(somy))); // vraisemblance format Poisson
				}
			// The fuzzy energy here includes the distances of both estimate and blur to each
			// centre.
			EnergieFCM = 0;
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			for(int j=0;j<nb_classe;j++)
				EnergieFCM+=Math.pow( mu[j][i][ii][iii] ,m)*(Math.pow(oo[i][ii][iii]-centre[j],2)+Math.pow(oooo[i][ii][iii]-centre[j],2));

			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur + "    " + erreurMLE + "    " + EnergieFCM + "   " + EnergieFCM*lambda   + "   " + (erreurMLE+EnergieFCM*lambda));
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("nb iter : " + t);IJ.log("converge");}
			erreurprec=erreur;
		} // end iterations precalculees
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		mi.display(hh);
		return oo;
	} // end deconvolutionFCMVoisinage



	// # FCM-like deconvolution (additive)
	public double[][][] deconvolutionFCMAdditive(int nb_classe, double lambda)
	{
		// Additive counterpart of the fuzzy c-means deconvolution: each pass runs one membership
		// and centre step, then moves the estimate by the back-projected residual minus 2*lambda
		// times the fuzzy pull and clamps negatives to 0. It runs up to iterMAX passes and
		// normalises the field H in place.
		double beta = 0;
		double m = 2;
		// mu initial avec plusieurs composantes
		double[][][][] mu = new double[nb_classe][I.length][I[0].length][I[0][0].length];
		double maxi=0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					if(I[j][jj][jjj]>maxi)
						maxi=I[j][jj][jjj];
				}
		double[] centre = new double[nb_classe];
		for (int j=0;j<nb_classe;j++)
			centre[j] = Math.random()*maxi;
		Arrays.sort(centre);
		// *******************INITIALISATION**********************
		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];

		MonImage mi=new MonImage();
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double kernelSum=0;

		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					H[j][jj][jjj]=H[j][jj][jjj]/kernelSum;
		double biais=0.000000001;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		double EnergieFCM = 0;
		double EnergieMLE = 0;
		for(int t=0;t<iterMAX;t++)
		{
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];

			// A single membership and centre step per outer pass, using the same formulas as
			// deconvolutionFCMwithMAP.
			for(int tt=0;tt<1;tt++)
			{
				// MODIFICATION DE FCM

				// mettre a jour la contribution mu
				for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
				for(int iii=0;iii<I[0][0].length;iii++)
				for(int j=0;j<nb_classe;j++)
				{
					double somme=0;
					for(int jj=0;jj<nb_classe;jj++)
					{
						somme+=Math.pow(
							( Math.abs(oo[i][ii][iii]-centre[j]) )
							/( Math.abs(oo[i][ii][iii]-centre[jj]) )
							  , 2.0/(m-1));
					}
					mu[j][i][ii][iii]=1/somme;
				}
				// mettre a jour les centres
				for(int j=0;j<nb_classe;j++)
				{
					double somme1=0,somme2=0;
					for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						somme1 += oo[i][ii][iii]*Math.pow( mu[j][i][ii][iii],m);
						somme2 += Math.pow( mu[j][i][ii][iii],m);
					}
					if(somme2==0)
					{
						IJ.log("probleme FCM : somme nulle. algo stopped");
						break;
					}
					centre[j] = somme1 / somme2;
				}
				Arrays.sort(centre);
			}
			String scl="";
			for(int c=0;c<nb_classe;c++)
			{
				// Centres below the offset are raised to it, keeping them positive for the next
				// membership step.
				if(centre[c]<biais)
					centre[c]=biais;
				scl += centre[c] + "  " ;
			}
			IJ.log("centre : "+ scl);

			//calcul volume compartiments
			double[] volume = new double[nb_classe];
			for(int c=0;c<nb_classe;c++)
				volume[c]=0;
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			{
				int maxip=0;
				for(int c=1;c<nb_classe;c++)
					if (mu[c][i][ii][iii] > mu[maxip][i][ii][iii])
						maxip = c;
				volume[maxip]++;
			}
			String sclh="";
			for(int c=0;c<nb_classe;c++)
				sclh += volume[c] + "  " ;
			IJ.log("volume : "+ sclh);


			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double som=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										// The residual reads the estimate through i+k, the
										// opposite direction to the back-projection below; for a
										// kernel symmetric about its centre the two agree.
										x+=H[j][jj][jjj]*oo[i+k][ii+kk][iii+kkk];
										som+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						// Plain residual, unnormalised against zero: I 10 and blur 8 give 2.
						ooo[i][ii][iii] = I[i][ii][iii] -(x/som);
				}
			
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)//h=h_sym
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=H[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=H[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}// end convolution

						double sommeFuzzy = 0;
						for(int c=0;c<nb_classe;c++)
							sommeFuzzy += Math.pow( mu[c][i][ii][iii] ,m)*(oo[i][ii][iii]-centre[c]);

						// Example: estimate 5, back-projected residual 0.5, sommeFuzzy 1.12 and
						// lambda 0.1 give 5 + 0.5 - 0.224 = 5.276. Negative results are clamped to
						// 0, not to the offset.
						if(somy!=0)oo[i][ii][iii]=(oo[i][ii][iii]+y/somy -  lambda*2*sommeFuzzy );
						if(oo[i][ii][iii]<0)oo[i][ii][iii]=0;
					}

				double erreur=0;
				for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
						for(int iii=0;iii<I[0][0].length;iii++)
						{
							double y=0;
							double somy=0;
							int jj,kk,jjj,kkk;
							int j=0;
							int k=-H.length/2;
							while(j<H.length)
							{
								jj=0;
								kk=-H[0].length/2;
								while(jj<H[0].length)
								{
									jjj=0;
									kkk=-H[0][0].length/2;
									while(jjj<H[0][0].length)
									{
										try
										{
											y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
											somy+=H[j][jj][jjj];
										}
										catch(Exception e){}
										jjj++;
										kkk++;
									}
									jj++;
									kk++;
								}
								j++;
								k++;
							}
							erreur+=Math.pow(I[i][ii][iii]-(y/somy),2);
					}


			EnergieFCM = 0;
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			for(int j=0;j<nb_classe;j++)
				EnergieFCM+=Math.pow( mu[j][i][ii][iii] ,m)*Math.pow(oo[i][ii][iii]-centre[j],2);

			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur + "    " + EnergieFCM + "    " + (erreur + EnergieFCM));
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("error : " + erreur);IJ.log("nb iter : " + t);IJ.log("converge");}
			erreurprec=erreur;
		} // end iterations precalculees
		return oo;
	} // end deconvolutionFCMAdditive





	// # FCM-like deconvolution
	public double[][][] deconvolutionFCMspatial(int nb_classe, double lambda)
	{
		// Fuzzy c-means deconvolution whose memberships compare kernel-weighted neighbourhood
		// distances to each centre; centres are neighbourhood-pooled means, and the multiplicative
		// update is divided by 1 - lambda times a kernel-weighted within-class spread. H is used
		// as given, and mu[1] is displayed at the end.
		double m = 2;

		// mu initial avec plusieurs composantes
		double[][][][] mu = new double[nb_classe][I.length][I[0].length][I[0][0].length];
		double maxi=0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					if(I[j][jj][jjj]>maxi)
						maxi=I[j][jj][jjj];
				}
		// Centre initial de chaque composante
		double[] centre = new double[nb_classe];
		for (int j=0;j<nb_classe;j++)
			centre[j] = Math.random()*maxi;
		Arrays.sort(centre);

		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];
		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					{}
		double biais=0.00000001;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		int idvect=0;
		for(int t=0;t<iter;t++)
		{
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];

			// Logs the two lowest centres, so nb_classe must be at least 2.
			IJ.log("init : centre :      " + centre[0] + "     " + centre[1]);
			// mettre a jour la contribution 'mu'
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			{
				double[] conv = new double[nb_classe];
				for(int j=0;j<nb_classe;j++)
				{
					conv[j]=0;
					int yy,kk,yyy,kkk;
					int y=0;
					int k=-H.length/2;
					while(y<H.length)
					{
						yy=0;
						kk=-H[0].length/2;
						while(yy<H[0].length)
						{
							yyy=0;
							kkk=-H[0][0].length/2;
							while(yyy<H[0][0].length)
							{
								try
								{
									// conv[j] sums H-weighted distances |o - c_j| over the
									// in-range neighbours; every class uses the same taps, so the
									// kernel's scale cancels in conv[j]/conv[jj].
									conv[j]+=H[y][yy][yyy]*Math.abs(oo[i-k][ii-kk][iii-kkk]-centre[j]);
								}
								catch(Exception e){}
								yyy++;
								kkk++;
							}
							yy++;
							kk++;
						}
						y++;
						k++;
					}
				}
				for(int j=0;j<nb_classe;j++)
				{
					double somme=0;
					for(int jj=0;jj<nb_classe;jj++)
					{
						somme+=Math.pow(
							conv[j]/conv[jj]
							  , 2.0/(m-1));
					}
					// Example: conv values 2 and 6 give memberships 1/(1 + 1/9) = 0.9 and 1/(9 +
					// 1) = 0.1.
					mu[j][i][ii][iii]=1/somme;
				}
			}

			// mise a jour des centres
			for(int j=0;j<nb_classe;j++)
			{
				double somme1=0,somme2=0;
				for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
				for(int iii=0;iii<I[0][0].length;iii++)
				{
					int yy,kk,yyy,kkk;
					int y=0;
					int k=-H.length/2;
					while(y<H.length)
					{
						yy=0;
						kk=-H[0].length/2;
						while(yy<H[0].length)
						{
							yyy=0;
							kkk=-H[0][0].length/2;
							while(yyy<H[0][0].length)
							{
								try
								{
									// Each voxel adds oo times mu, unweighted by H and with mu
									// rather than mu^m, for every in-range neighbour in its
									// window, so interior voxels are counted once per window that
									// covers them.
									somme1 += oo[i-k][ii-kk][iii-kkk]*mu[j][i-k][ii-kk][iii-kkk];
									somme2 += mu[j][i-k][ii-kk][iii-kkk];
								}
								catch(Exception e){}
								yyy++;
								kkk++;
							}
							yy++;
							kk++;
						}
						y++;
						k++;
					}
				}
				// A zero weight logs and ends this pass's centre updates for that and later
				// classes.
				if(somme2==0)
				{
					IJ.log("probleme FCM : somme nulle. algo stopped");
					break;
				}
				centre[j] = somme1 / somme2;
			}
			Arrays.sort(centre);
			IJ.log("centre :      " + centre[0] + "     " + centre[1]);
			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii]=I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii]=I[i][ii][iii];
					}
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=H[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=H[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						double sommeFuzzy = 0;
						// Mettre a jour les voxels en fonction de mu (composantes)
						for(int c=0;c<nb_classe;c++)
						{
							int j1=H.length-1;
							int k1=-H.length/2;
							while(j1>=0)
							{
								jj=H[0].length-1;
								kk=-H[0].length/2;
								while(jj>=0)
								{
									jjj=H[0][0].length-1;
									kkk=-H[0][0].length/2;
									while(jjj>=0)
									{
										try
										{
										// sommeFuzzy sums H times the centre voxel's mu^m times
										// each neighbour's squared distance to the class centre;
										// it is never negative, so with positive lambda the
										// divisor is at most 1 and enlarges the factor, turning
										// negative once lambda*sommeFuzzy exceeds 1.
										sommeFuzzy += H[j1][jj][jjj] * Math.pow( mu[c][i][ii][iii] ,m)*Math.pow(oo[i-k1][ii-kk][iii-kkk]-centre[c],2);
										}
										catch(Exception e){}
										jjj--;
										kkk++;
									}
									jj--;
									kk++;
								}
								j1--;
								k1++;
							}
						}

						// The divisor is used whatever its sign, so a large lambda can make voxels
						// negative.
						if(somy!=0)oo[i][ii][iii]=oo[i][ii][iii]*y/somy/(1-lambda*sommeFuzzy);
				}

			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur+=Math.pow(I[i][ii][iii]-(y/somy),2);
				}

			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur);
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("error : " + erreur);IJ.log("nb iter : " + t);IJ.log("converge");}
			erreurprec=erreur;
		} // end iterations precalculees
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		mi.display(mu[1]);
		return oo;
	} // end fcm






	// # FCM-like deconvolution
	public double[][][] deconvolutionFCMmyNew(int nb_classe, double lambda)
	{
		// Fuzzy c-means deconvolution with four-dimensional features: each voxel is described by
		// its x, y and z position and its intensity, so classes are spatial groups of similar
		// brightness. Memberships and centres are fitted over mat's odd-sized extent, and the
		// image update pulls intensities toward the centres' intensity component.
		double m = 2;
		// *******************INITIALISATION**********************
		double[][][] mat = new double[ 2*((((I.length+1)/2) -1))+1 ][ 2*((((I[0].length+1)/2) -1))+1 ][ 2*((((I[0][0].length+1)/2) -1))+1 ];
		for(int jjj=0;jjj<mat[0][0].length;jjj++)
		for(int j=0;j<mat.length;j++)
		for(int jj=0;jj<mat[0].length;jj++)
			mat[j][jj][jjj]=I[j][jj][jjj];


		double[] v = new double[I.length*I[0].length*I[0][0].length];
		int kuiop=0;

		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					v[kuiop++] = I[j][jj][jjj];
		Arrays.sort(v);
		double moy10=0;
		for (int i=v.length-10;i<v.length;i++)
			moy10 += v[i];

		// mu initial avec plusieurs composantes
		double[][][][] mu = new double[nb_classe][I.length][I[0].length][I[0][0].length];
		// Four features per centre; alpha weights the squared intensity difference against the
		// squared position differences.
		int nbdim = 4;
		double alpha = 1;
		double maxi=0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					if(I[j][jj][jjj]>maxi)
						maxi=I[j][jj][jjj];
				}
		IJ.log("MAXI : " + maxi + "         lambda : " + lambda);
		// Centre initial de chaque composante
		double[][] centre = new double[nb_classe][nbdim];

		for (int j=0;j<nb_classe;j++)
		{
			// Centres start at random positions inside mat and random intensities in [0, maxi),
			// unsorted.
			centre[j][0] = Math.random() * mat.length;
			centre[j][1] = Math.random() * mat[0].length;
			centre[j][2] = Math.random() * mat[0][0].length;
			centre[j][3] = Math.random() * maxi;
		}

		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] erreurmat=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec = new double[I.length][I[0].length][I[0][0].length];
		double[] vecteur = new double[I.length*I[0].length*I[0][0].length*iter];


		//___Initialisation du kernel
		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				{}
		
		double[][][] hh=new double[H.length][H[0].length][H[0][0].length];
		double[][][] hhh=new double[H.length][H[0].length][H[0][0].length];
		double biais=0.000000000001;
		for(int j=0;j<H.length;j++)
			for(int jj=0;jj<H[0].length;jj++)
				for(int jjj=0;jjj<H[0][0].length;jjj++)
				{
					try
					{
						hh[j][jj][jjj]=H[j][jj][jjj]+biais;
					}
					catch(Exception erer)
					{
						IJ.log("what");
					}
				}
		mi.display(hh);
		//___initialisation de I
		double logIfact = 0;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}
		// Writing 50 into the field iter also sets the pass count for later calls on this object
		// that read iter.
		iter = 50;
		double erreurprec=-1;
		double c1 = 0, c2 = 0;
		int idvect=0;
		double EnergieFCM = 0.001;
		double EnergieMLE = 0.001;
		// nombre d'iteration du FCM " a part "
		int nbiterfcmfirstiter = 30;
		int debutiterfcm       = 0;

		for(int t=0;t<iter;t++)
		{
			//***************STOPPING CRITERION****************************
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];


			// Faire nbiterfcmfirstiter iterations de FCM au debut
			if (t>=debutiterfcm)
			{
				for(int tt=0;tt<nbiterfcmfirstiter;tt++)
				{
					// Mise a jour des contributions (mu)
					for(int i=0;i<mat.length;i++)
					for(int ii=0;ii<mat[0].length;ii++)
					for(int iii=0;iii<mat[0][0].length;iii++)
					for(int j=0;j<nb_classe;j++)
					{
						// Euclidean distance over position and weighted intensity. Example: voxel
						// (0,0,0) with estimate 5 and centre (1,2,2,3) with alpha 1 gives
						// sqrt(1+4+4+4) = 3.61. Voxels outside mat's extent keep 0 memberships.
						double normj = Math.sqrt( (i-centre[j][0])*(i-centre[j][0])  + (ii-centre[j][1])*(ii-centre[j][1])   +  (iii-centre[j][2])*(iii-centre[j][2])  + (oo[i][ii][iii]-centre[j][3])*(oo[i][ii][iii]-centre[j][3])*alpha);
						double somme=0;
						for(int jj=0;jj<nb_classe;jj++)
						{
							double normjj = Math.sqrt( (i-centre[jj][0])*(i-centre[jj][0])  + (ii-centre[jj][1])*(ii-centre[jj][1])   +  (iii-centre[jj][2])*(iii-centre[jj][2])  + (oo[i][ii][iii]-centre[jj][3])*(oo[i][ii][iii]-centre[jj][3])*alpha);
							somme+=Math.pow( (normj / (normjj)) , 2.0/(m-1));
						}
						mu[j][i][ii][iii]=1/somme;
					}
					// Mise a jour des centres
					for(int j=0;j<nb_classe;j++)
					{
						// Position and intensity centres are mu^m-weighted means over mat; the
						// intensity uses mat, the copy taken before the offset.
						double somme1x=0,somme1y=0,somme1z=0,somme1=0,somme2=0  , somme11=0;
						for(int i=0;i<mat.length;i++)
						for(int ii=0;ii<mat[0].length;ii++)
						for(int iii=0;iii<mat[0][0].length;iii++)
						{
							somme1x += i* Math.pow( mu[j][i][ii][iii],m);
							somme1y += ii* Math.pow( mu[j][i][ii][iii],m);
							somme1z += iii* Math.pow( mu[j][i][ii][iii],m);

							// somme2 is the centre's intensity times the total weight and serves
							// only the zero test below, so a centre with intensity 0 ends this
							// step's centre updates for it and the later classes.
							somme2 += centre[j][3]*Math.pow( mu[j][i][ii][iii],m);

							somme1 += mat[i][ii][iii]*Math.pow( mu[j][i][ii][iii],m);
							somme11 += Math.pow( mu[j][i][ii][iii],m);
						}
						if(somme2==0)
						{
							IJ.log("probleme FCM : somme nulle. algo stopped");
							break;
						}
						centre[j][0] = somme1x / somme11;
						centre[j][1] = somme1y / somme11;
						centre[j][2] = somme1z / somme11;
						centre[j][3] = somme1 / somme11;
					}
				} //end iter fcm

				String scl="";
				for(int c=0;c<nb_classe;c++)
					IJ.log("iter : " + t + "  c(" + c + ") =  " + centre[c][0] + "   "+ centre[c][1] + "   " + centre[c][2] + "   "+ centre[c][3] );
				IJ.log("centre : "+ scl);
				
				nbiterfcmfirstiter = 1;
			} //end nbiterfcmfirstiter
			//calcul volume compartiments
			double[] volume = new double[nb_classe];
			for(int c=0;c<nb_classe;c++)
				volume[c]=0;
			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			{
				// Voxels outside mat's extent have all memberships 0 and so count toward class 0.
				int maxip=0;
				for(int c=1;c<nb_classe;c++)
					if (mu[c][i][ii][iii] > mu[maxip][i][ii][iii])
						maxip = c;
				volume[maxip]++;
			}
			String sclh="";
			for(int c=0;c<nb_classe;c++)
				sclh += volume[c] + "  " ;
			IJ.log("volume : "+ sclh);


			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = I[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = I[i][ii][iii];
					}

			
			// Mettre a jour les voxels
			double maxsommfuz=0;
			double truc1=0;
			double truc2=0;
			double haut=0;
			double bas=0;
			
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=hh[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=hh[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						double sommeFuzzy = 0;
						for(int c=0;c<nb_classe;c++)
							sommeFuzzy += Math.pow( mu[c][i][ii][iii] ,m)*(oo[i][ii][iii]- centre[c][3] );

						haut+=(y/somy);
						bas+=Math.abs(sommeFuzzy);
						if(somy!=0)
						if (t>=debutiterfcm)
							oo[i][ii][iii]=oo[i][ii][iii]*y/somy/(1+2*lambda*sommeFuzzy);
						else
							oo[i][ii][iii]=oo[i][ii][iii]*y/somy;
						if(sommeFuzzy > maxsommfuz)
						{
							maxsommfuz=sommeFuzzy;
							truc1 = oo[i][ii][iii];
							truc2 = (y/somy);
						}
						if(oo[i][ii][iii]<0){}
				}


			// Calcul de la composante MAP-EM de la vraisemblance (restauration du compartiment)
			for(int i=0;i<mat.length;i++)
				for(int ii=0;ii<mat[0].length;ii++)
					for(int iii=0;iii<mat[0][0].length;iii++)
					{
						double x=0;
						double somx=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										
										x+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somx+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						if(somx!=0) ooo[i][ii][iii] = mat[i][ii][iii]/(x/somx);
						else ooo[i][ii][iii] = mat[i][ii][iii];
					}



			// Normalisation du kernel
			kernelSum=0;
			for(int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=hh[j][jj][jjj];
			for(int jjj=0;jjj<H[0][0].length;jjj++)
				for(int j=0;j<H.length;j++)
					for(int jj=0;jj<H[0].length;jj++)
						hh[j][jj][jjj]=hh[j][jj][jjj]/kernelSum;

			double erreurMLE=0;
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=hh[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=hh[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur +=(I[i][ii][iii]-(y/somy))*(I[i][ii][iii]-(y/somy));
						erreurMLE += ((y/(somy))- I[i][ii][iii]*Math.log(y/(somy))); // ici (erreurMLE + logIfact) est la vraisemblance format Poisson
				}
			EnergieFCM = 0;

			for(int i=0;i<I.length;i++)
			for(int ii=0;ii<I[0].length;ii++)
			for(int iii=0;iii<I[0][0].length;iii++)
			for(int j=0;j<nb_classe;j++)
				{}


			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
			IJ.log("error : " + erreur + "     " +  (erreurMLE+logIfact)  + "    " + EnergieFCM + "   " + EnergieFCM*lambda   + "   " + (erreurMLE+logIfact+lambda*EnergieFCM));
			if(Math.abs(erreur-erreurprec)<0.001){IJ.log("nb iter : " + t);IJ.log("converge");}
			erreurprec=erreur;
			double erreur2 = 0;
				for(int i=0;i<I.length;i++)
						for(int ii=0;ii<I[0].length;ii++)
							for(int iii=0;iii<I[0][0].length;iii++)
							{
								double y=0;
								double somy=0;
								int jj,kk,jjj,kkk;
								int j=0;
								int k=-H.length/2;
								while(j<H.length)
								{
									jj=0;
									kk=-H[0].length/2;
									while(jj<H[0].length)
									{
										jjj=0;
										kkk=-H[0][0].length/2;
										while(jjj<H[0][0].length)
										{
											try
											{
												y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
												somy+=H[j][jj][jjj];
											}
											catch(Exception e){}
											jjj++;
											kkk++;
										}
										jj++;
										kk++;
									}
									j++;
									k++;
								}
								erreur2+=Math.pow((I[i][ii][iii]-(y/somy)),2);
						}
					EnergieFCM = 0;
					for(int i=0;i<I.length;i++)
					for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					for(int j=0;j<nb_classe;j++)
						{}
					IJ.log("error LAMBDA CONV : " + erreur2 + "    " + EnergieFCM + "    " + (erreur2 + EnergieFCM));
		} // end iterations precalculees
		
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		for(int u=0;u<mu.length;u++)
		mi.display(mu[u]);
		mi.display(hh);
		return oo;
	} // end fcm



	// # Multiplicative wavelet
	public double[][][] deconvolutionMultiplicativeWavelet(double lambda)
	{
		double[][][] oo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] ooo=new double[I.length][I[0].length][I[0][0].length];
		double[][][] prec=new double[I.length][I[0].length][I[0][0].length];
		double[][][] w=new double[I.length][I[0].length][I[0][0].length];
		double[] f = new double[3];
		f[0] = 1;
		f[1] = 1;
		f[2] = 1;
		IJ.log("struct : " + H.length);
		double kernelSum=0;
		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
				kernelSum+=H[j][jj][jjj];

		for(int jjj=0;jjj<H[0][0].length;jjj++)
			for(int j=0;j<H.length;j++)
				for(int jj=0;jj<H[0].length;jj++)
					H[j][jj][jjj]=H[j][jj][jjj]/kernelSum;
		double[][][] hh=new double[H.length][H[0].length][H[0][0].length];
		double[][][] hhh=new double[H.length][H[0].length][H[0][0].length];
		double biais=0.000000000001;
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
				{
					I[j][jj][jjj]+=biais;
					oo[j][jj][jjj]=I[j][jj][jjj];
				}

		double erreurprec=-1;
		for(int t=0;t<iter;t++)
		{
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						prec[i][ii][iii] = oo[i][ii][iii];

			IJ.showProgress((double)t/(double)iter);
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double x=0;
						double som=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										x+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										som+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						// ooo keeps the blur and w the raw residual, both filled per voxel in one
						// pass.
						ooo[i][ii][iii] = x/som;
						w[i][ii][iii] = I[i][ii][iii] - x/som;
				}
			
			
			// Three scales; the old w array is overwritten inside waveletATrous and w is replaced
			// by the newly built reconstruction.
			w=waveletATrous(w,H,3,lambda);
			// Turns ooo into a ratio: blur 4 and denoised residual 1 give 1.25. If every detail is
			// thresholded away, only the coarsest smoothing of the residual remains.
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
						ooo[i][ii][iii] = (ooo[i][ii][iii] + w[i][ii][iii])/ooo[i][ii][iii];
			
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=H.length-1;
						int k=-H.length/2;
						while(j>=0)
						{
							jj=H[0].length-1;
							kk=-H[0].length/2;
							while(jj>=0)
							{
								jjj=H[0][0].length-1;
								kkk=-H[0][0].length/2;
								while(jjj>=0)
								{
									try{y+=H[j][jj][jjj]*ooo[i-k][ii-kk][iii-kkk];somy+=H[j][jj][jjj];}
									catch(Exception e){}
									jjj--;
									kkk++;
								}
								jj--;
								kk++;
							}
							j--;
							k++;
						}
						if(somy!=0)oo[i][ii][iii]=oo[i][ii][iii]*y/somy;
						// A negative estimate is replaced by the offset.
						if(oo[i][ii][iii]<0)oo[i][ii][iii]=biais;
				}
			double erreur=0;
			for(int i=0;i<I.length;i++)
				for(int ii=0;ii<I[0].length;ii++)
					for(int iii=0;iii<I[0][0].length;iii++)
					{
						double y=0;
						double somy=0;
						int jj,kk,jjj,kkk;
						int j=0;
						int k=-H.length/2;
						while(j<H.length)
						{
							jj=0;
							kk=-H[0].length/2;
							while(jj<H[0].length)
							{
								jjj=0;
								kkk=-H[0][0].length/2;
								while(jjj<H[0][0].length)
								{
									try
									{
										y+=H[j][jj][jjj]*oo[i-k][ii-kk][iii-kkk];
										somy+=H[j][jj][jjj];
									}
									catch(Exception e){}
									jjj++;
									kkk++;
								}
								jj++;
								kk++;
							}
							j++;
							k++;
						}
						erreur+=Math.pow((I[i][ii][iii]-(y/somy)),2);
				}

			// Logs the pass number with the error; the stop test runs after the logging here.
			IJ.log("error : " + t + "   " + erreur);
			if(Math.abs(erreur-erreurprec)<0.01){}
			erreurprec=erreur;
			double stop = stopCriterion(prec,oo);
			IJ.log("stop" + stop);
			if (stop < arret)
				break;
		} // end iteration
		for(int j=0;j<I.length;j++)
			for(int jj=0;jj<I[0].length;jj++)
				for(int jjj=0;jjj<I[0][0].length;jjj++)
					oo[j][jj][jjj]-=biais;
		return oo;
	}



	// # Wavelet a trou (no color)
	public double[][][] waveletATrous(double[][][] m,double[][][] filtre, int scale, double seuilFixe) // un seuil negatif determine le seuil automatiquement.
	{
		double[][][][] I = new double[scale+1][m.length][m[0].length][m[0][0].length];

		//0. image non filtree
		I[0] = m;
		//performer le filtrage pour chaque scale
		for(int s=0;s<scale;s++)
		for(int i=0;i<m.length;i++)
		for(int ii=0;ii<m[0].length;ii++)
		for(int iii=0;iii<m[0][0].length;iii++)
		{
			I[s+1][i][ii][iii]=0;
			double somF=0;
			int jj,kk,jjj,kkk;
			int j=0;
			int k=-filtre.length/2;
			while(j<filtre.length)
			{
				jj=0;
				kk=-filtre[0].length/2;
				while(jj<filtre[0].length)
				{
					jjj=0;
					kkk=-filtre[0][0].length/2;
					while(jjj<filtre[0][0].length)
					{
						// Scale s spreads the taps 2^s voxels apart without enlarging the filter:
						// at s=2 the offset -1 reads voxel i-4. Taps outside the volume are
						// skipped and the partial sum is not rescaled.
						int kp = i+ (int)Math.pow(2, s)*k;
						int kkp= ii+ (int)Math.pow(2, s)*kk;
						int kkkp=iii+(int)Math.pow(2, s)*kkk;
						try
						{
							I[s+1][i][ii][iii] += filtre[j][jj][jjj]*I[s][kp][kkp][kkkp];
							somF += filtre[j][jj][jjj];
						}
						catch(Exception e){}
						jjj++;
						kkk++;
					}
					jj++;
					kk++;
				}
				j++;
				k++;
			}
		}

		// Differences of successive smoothings give the detail planes; their sum plus I[scale]
		// telescopes back to m, as (c0-c1)+(c1-c2)+(c2-c3)+c3 = c0 for three scales.
		for(int s=0;s<scale;s++)
			for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
					for(int iii=0;iii<m[0][0].length;iii++)
						I[s][i][ii][iii] = I[s][i][ii][iii]-I[s+1][i][ii][iii];

		//estimation du seuil + rehausseur de contraste
		if(seuilFixe<0)
		{
			// ############## estimation du sigma de bruitage
			double[] vect = new double[m.length*m[0].length*m[0][0].length];
			// Gathers absolute finest-scale details to estimate the noise level.
			int k=0;
				for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
				for(int iii=0;iii<m[0][0].length;iii++)
						vect[k++] = Math.abs(I[0][i][ii][iii]);

			Arrays.sort(vect);

			// Noise sigma is the median absolute finest detail divided by 0.6745; index N/2 takes
			// the upper middle element when the count is even.
			double sigma = vect[ (m.length*m[0].length*m[0][0].length)/2 ] / 0.6745;
			// sigmaw becomes the mean square of all detail coefficients across every scale.
			double sigmaw=0;
			double N=0;
			for(int s=0;s<scale;s++)
				for(int i=0;i<m.length;i++)
					for(int ii=0;ii<m[0].length;ii++)
						for(int iii=0;iii<m[0][0].length;iii++)
						{
							sigmaw += I[s][i][ii][iii]*I[s][i][ii][iii];
							N++;
						}
			sigmaw/=N;
			// Threshold sigma^2/sigmaX. Example: sigma 2 and mean square 20 give sigmaX = 4 and
			// threshold 1. When the mean square does not exceed sigma^2, sigmaX is 0, the
			// threshold is infinite and every detail becomes 0.
			double sigmaX = Math.sqrt( Math.max(sigmaw - sigma*sigma, 0) );
			// Soft threshold keeping the sign: with threshold 2, -5 becomes -3 and 1.5 becomes 0.
			for(int s=0;s<scale;s++)
				for(int i=0;i<m.length;i++)
					for(int ii=0;ii<m[0].length;ii++)
						for(int iii=0;iii<m[0][0].length;iii++)
							if(I[s][i][ii][iii]<0)
								I[s][i][ii][iii] = - Math.max(0, Math.abs(I[s][i][ii][iii]) - (sigma*sigma / sigmaX) );
							else
								I[s][i][ii][iii] =   Math.max(0, Math.abs(I[s][i][ii][iii]) - (sigma*sigma / sigmaX) );
		}
		else
		{
			// Same soft threshold with the caller's value; a threshold of 0 leaves the details
			// unchanged.
			for(int s=0;s<scale;s++)
				for(int i=0;i<m.length;i++)
					for(int ii=0;ii<m[0].length;ii++)
						for(int iii=0;iii<m[0][0].length;iii++)
							if(I[s][i][ii][iii]<0)
								I[s][i][ii][iii] = - Math.max(0, Math.abs(I[s][i][ii][iii]) - (seuilFixe) );
							else
								I[s][i][ii][iii] =   Math.max(0, Math.abs(I[s][i][ii][iii]) - (seuilFixe) );

		}
		// # Reconstruction de l'image filtree
		for(int s=0;s<scale;s++)
			for(int i=0;i<m.length;i++)
				for(int ii=0;ii<m[0].length;ii++)
					for(int iii=0;iii<m[0][0].length;iii++)
						I[scale][i][ii][iii] += I[s][i][ii][iii];
		// The thresholded details were added onto I[scale], a freshly allocated array, which is
		// returned.
		return I[scale];
	}

	// # Retourne un filtre gaussien isotrope de facteur sigma.
	double[][][] makeGaussianFilter(double std, double[] sizeVoxelXYZ, double seuil, int[] sizeImage)
	{
		// Each do-while evaluates the 1-D Gaussian at growing offsets, and after the decrement x
		// is the first offset whose value is at most seuil. Example: std 1, spacing 1, seuil 0.01
		// give 1, 0.607, 0.135, 0.0111, 0.00034, so x = 4 and the side is 9.
		int x=0,y=0,z=0;
		double val=1;
		do{ val = Math.exp( -0.5 * Math.pow(x*sizeVoxelXYZ[0],2) / Math.pow(std,2) );x++; }while(val>seuil);
		x--;
		val = 1;y=0;
		do{ val = Math.exp( -0.5 * Math.pow(y*sizeVoxelXYZ[1],2) / Math.pow(std,2) );y++; }while(val>seuil);
		y--;
		val = 1;z=0;
		do{ val = Math.exp( -0.5 * Math.pow(z*sizeVoxelXYZ[2],2) / Math.pow(std,2) );z++; }while(val>seuil);
		z--;
		// Side length 2x+1 keeps the kernel odd before any cropping.
		x = x*2+1;
		y = y*2+1;
		z = z*2+1;

		// A side cropped to an even image size keeps its peak at x/2, so the kernel then has one
		// more voxel before the centre than after it.
		if(x>sizeImage[0])x = sizeImage[0];
		if(y>sizeImage[1])y = sizeImage[1];
		if(z>sizeImage[2])z = sizeImage[2];
		double[][][] filtre = new double[x][y][z];


		for(int i=0;i<x;i++)
			for(int j=0;j<y;j++)
			for(int k=0;k<z;k++)
			{
				// Distances use the voxel spacing per axis; values are not normalised, the peak is
				// 1 at the centre, and the deconvolution methods rescale where they need unit sum.
				double distance = Math.sqrt(   Math.pow(((double)(x/2)-i)*sizeVoxelXYZ[0],2) + Math.pow(((double)(y/2)-j)*sizeVoxelXYZ[1],2) + Math.pow(((double)(z/2)-k)*sizeVoxelXYZ[2],2) );
				filtre[i][j][k] = Math.exp(  -0.5 * Math.pow( distance , 2) / Math.pow(std,2)  );
			}

		return filtre;
	}

	// # Compute the stop stopCriterion
	private double stopCriterion(double[][][] oold, double[][][] onew)
	{
		// Relative L1 change, sum|old-new| over sum|old|. Example: old total 1000 and changes
		// totalling 0.005 give 5e-6, below the default arret. An all-zero old volume gives NaN or
		// infinity, and NaN never compares below arret.
		double stop=0;
		double som=0;
		for(int i=0;i<oold.length;i++)
			for(int ii=0;ii<oold[0].length;ii++)
				for(int iii=0;iii<oold[0][0].length;iii++)
				{
					stop += Math.abs( oold[i][ii][iii] - onew[i][ii][iii] );
					som += Math.abs( oold[i][ii][iii] );
				}
		return stop/som;
	}
	// #Retourne une distance quadratique MOYENNE entre 2 matrices d'image
	public double erreurQuadMoy(double[][][] actual, double[][][] deconv)
	{
		// Mean squared difference over actual's dimensions; deconv must be at least as large on
		// each axis. Example: two voxels differing by 1 and 3 give (1+9)/2 = 5.
		double err=0;
		for(int i=0;i<actual.length;i++)
			for(int ii=0;ii<actual[0].length;ii++)
				for(int iii=0;iii<actual[0][0].length;iii++)
					err += ( actual[i][ii][iii]- deconv[i][ii][iii])*( actual[i][ii][iii]- deconv[i][ii][iii]);
		return err/(actual[0][0].length*actual[0].length*actual.length);
	}


	// # Calcul d'un !
	private double factoriel(double x)
	{
		// Euler's infinite product x! = product over n of (1+1/n)^x/(1+x/n), truncated after
		// 100000*floor(min(x,100)) factors. For x below 1 the bound is 0, no factor runs and 1 is
		// returned; x = 3 runs 300000 factors.
		double y = x;
		if(x > 100)
			y = 100;
		double prod = 1;
		for(double i=1;i<=100000*(int)y;i+=1)
		{
			prod *= i/(i+x) * Math.pow((i+1)/i,x);
		}
		return prod;
	}
	// # Calcul d'un log(!)
	private double logfactoriel(double x)
	{
		// Sums the logs of the same factors, truncated after 10000*floor(min(x,10)) terms, so x
		// below 1 returns 0 and any x of 10 or more uses 100000 terms.
		double y = x;
			if(x > 10)
				y = 10;
		double sum = 0;
		for(double i=1;i<=10000*(int)y;i+=1)
		{
			sum += Math.log(i/(i+x) * Math.pow((i+1)/i,x));
		}
		return sum;

	}

} // end class Deconvolution
