package classes.Fourier;

import ij.IJ;

//FT1D takes in 1D arrays of the real and imaginary values and calls the appropriate transform method, then copies the transform back into two new arrays
//set vector up as {real[0], imaginary[0], real[1]...}
//this class is based on code described in "Numerical Recipes by William Press", and adapted for "ImageJ"
class FT1D{

	double TWOPI = 2*Math.PI;
	
	//variables for fft
	int[][] sparseIndexExchange; //dimensions are: [number][0] is first index, [number][1] is second index
	int[][][] sparseIndexIJ; //dimensions are: [number of steps][number2][0] is first index, [number of steps][number2][1] is second index 
	
	double[][] wr;
	double[][] wi;
	double[][] wrReverse;
	double[][] wiReverse;

// constructor initializes the fft indexes and values
public FT1D(int sizeVect){
	int i,m;
	int nn;
	int count;
	int j;
	int mmax;
	int istep;

	nn = 2*sizeVect;

	j=1;
	count = 0;
	// The first pass only counts the swaps so the array can be sized exactly. The second pass
	// repeats the same walk to fill it.
	for (i=1;i<nn;i+=2) {
		if (j > i) {
			count++;
		}
		m = nn >> 1;
		while (m >= 2 && j > m) {
			j -= m;
			m >>= 1;
		}
		j += m;
	}
	sparseIndexExchange = new int[count][2];  //exchange(A[i],A[j]);
	nn = 2*sizeVect;

	j=1;
	count = 0;
	for (i=1;i<nn;i+=2) {
		if (j > i) {
			sparseIndexExchange[count][0] = i;
			sparseIndexExchange[count][1] = j;
			count++;
		}
		m = nn >> 1;
		while (m >= 2 && j > m) {
			j -= m;
			m >>= 1;
		}
		j += m;
	}

	int count1 = 0;
	int count2 = 0;
	
	// Counts the butterfly stages, which is log2(sizeVect). sizeVect=8 gives nn=16 and stages with
	// mmax 2, 4 and 8.
	mmax = 2;
	while (nn > mmax) {
		count1++;
		istep = 2*mmax;
		mmax = istep;
	}
	sparseIndexIJ = new int[count1][][];
	wr = new double[count1][];
	wi = new double[count1][];
	wrReverse = new double[count1][];
	wiReverse = new double[count1][];
	
	count1 = 0;
	mmax = 2;
	while (nn > mmax) {
		istep = 2*mmax;

		double theta = -TWOPI/(1*mmax);
		// The opposite sign gives the conjugate twiddles, so ifft runs the inverse transform over
		// the same butterfly pairs.
		double thetaReverse = -TWOPI/(-1*mmax);

		double wtemp = Math.sin(0.5*theta);
		double wtempReverse = Math.sin(0.5*thetaReverse);

		double wpr = -2.0*wtemp*wtemp;
		double wprReverse = -2.0*wtempReverse*wtempReverse;

		double wpi = Math.sin(theta);
		double wpiReverse = Math.sin(thetaReverse);

		// These locals shadow the table fields of the same name, which is why the stores below go
		// through this.wr, this.wi and the reverse arrays.
		double wr = 1.0;
		double wi = 0.0;

		double wrReverse = 1.0;
		double wiReverse = 0.0;

		// Each stage holds (mmax/2)*(nn/istep) = sizeVect/2 butterflies, so 4 per stage when
		// sizeVect=8.
		count2 = 0;
		for (m=1;m<mmax;m+=2) {
			for (i=m;i<=nn;i+=istep) {
				count2++;
			}
		}
		IJ.log("count2 " + count2);

		if (count2 > 0) {
			sparseIndexIJ[count1] = new int[count2][2];

			this.wr[count1] = new double[count2];
			this.wi[count1] = new double[count2];
			this.wrReverse[count1] = new double[count2];
			this.wiReverse[count1] = new double[count2];
			
			count2 = 0;
			for (m=1;m<mmax;m+=2) {

				for (i=m;i<=nn;i+=istep) {
					int j1 = i+mmax;
					sparseIndexIJ[count1][count2][0] = i;
					sparseIndexIJ[count1][count2][1] = j1;
					this.wr[count1][count2] = wr;
					this.wi[count1][count2] = wi;
					this.wrReverse[count1][count2] = wrReverse;
					this.wiReverse[count1][count2] = wiReverse;
					count2++;
				}
				// Trig recurrence w += w*(wpr + i*wpi), with wpr = cos(theta)-1. wtemp keeps the
				// old wr because the wi update still needs it.
				wtemp=wr;
				wr=wtemp*wpr-wi*wpi+wr;
				wi=wi*wpr+wtemp*wpi+wi;
				wtempReverse=wrReverse;
				wrReverse=wtempReverse*wprReverse-wiReverse*wpiReverse+wrReverse;
				wiReverse=wiReverse*wprReverse+wtempReverse*wpiReverse+wiReverse;

			}
		}
		mmax = istep;
		count1++;
	}
}

//check if any values in the vector are nonzero, if yes, then transform else, set output to all 0's
public void fft(double realIn[], double imagIn[],  double realOut[], double imagOut[])
{	
	boolean allZero = true;
	// imagIn must be at least as long as realIn. An all-zero input skips the transform and writes
	// zeros.
	for (int i=0; i<realIn.length;i++){ if (realIn[i] != 0 || imagIn[i] !=0){allZero = false;break;}}
	if(!allZero)
		transform(realIn, imagIn,realOut,imagOut);
	else 
	{
		for (int i=0; i<realIn.length;i++){realOut[i]=0;imagOut[i]=0;}
	}
}

//check if any values in the vector are nonzero, if yes, then transform else, set output to all 0's
public void ifft(double realIn[], double imagIn[],  double realOut[], double imagOut[])
{	
	boolean allZero = true;
	for (int i=0; i<realIn.length;i++){ if (realIn[i] != 0 || imagIn[i] !=0){allZero = false;break;}}
	if(!allZero)
		invtransform(realIn, imagIn,realOut,imagOut);
	else 
	{
		for (int i=0; i<realIn.length;i++){realOut[i]=0;imagOut[i]=0;}
	}
}

//transform the real (odd indexes) and imaginary (even indexes) values using Numerical Recipes fft code
private void transform(double realIn[], double imagIn[], double realOut[], double imagOut[] )
{	
	int N = realIn.length*2+1;
	double[] x = new double[N]; //need to add one because NR had a fake 0 index
	for (int t1 = 0; t1< realIn.length; t1++){x[2*t1+1]= realIn[t1]; x[2*t1+2]= imagIn[t1];}
	fft(x, realIn.length);   // put results into x
	// Both directions divide by sqrt(n), so ifft undoes fft. For n=4 every output is halved.
	for (int t1 = 0; t1 < realIn.length; t1++) {realOut[t1] = x[2*t1+1]/Math.sqrt(realIn.length); imagOut[t1] = x[2*t1+2]/Math.sqrt(realIn.length);}
}

//transform the real (odd indexes) and imaginary (even indexes) values using Numerical Recipes fft code
private void invtransform(double realIn[], double imagIn[], double realOut[], double imagOut[] )
{	
	int N = realIn.length*2+1;
	double[] x = new double[N]; //need to add one because NR had a fake 0 index
	for (int t1 = 0; t1< realIn.length; t1++){x[2*t1+1]= realIn[t1]; x[2*t1+2]= imagIn[t1];}
	ifft(x, realIn.length);   // put results into x
	for (int t1 = 0; t1 < realIn.length; t1++) {realOut[t1] = x[2*t1+1]/Math.sqrt(realIn.length); imagOut[t1] = x[2*t1+2]/Math.sqrt(realIn.length);}	
}

// The algorithm is taken from Numerical Recipes
public void fft(double[] data, int nn)
{
	double tempr;

	int i;
	// The bit-reversal swaps must finish before any butterfly stage. Stages run in increasing span
	// order, and the pairs within one stage never share an index.
	for (i=0;i<sparseIndexExchange.length;i++) {
		tempr = data[sparseIndexExchange[i][1]]; 
		data[sparseIndexExchange[i][1]] = data[sparseIndexExchange[i][0]];
		data[sparseIndexExchange[i][0]] = tempr;

		tempr = data[sparseIndexExchange[i][1]+1]; 
		data[sparseIndexExchange[i][1]+1] = data[sparseIndexExchange[i][0]+1];
		data[sparseIndexExchange[i][0]+1] = tempr;
	}

	// The tables only fit vectors whose length matches the constructor's sizeVect. data is 1-based
	// and interleaved, with the real part at each stored index and the imaginary part at index+1.
	for (i=0;i<wr.length;i++) {
		for (int j=0;j<wr[i].length;j++) {
			tempr = wr[i][j]*data[sparseIndexIJ[i][j][1]]-wi[i][j]*data[sparseIndexIJ[i][j][1]+1]; 
			double tempi = wr[i][j]*data[sparseIndexIJ[i][j][1]+1]+wi[i][j]*data[sparseIndexIJ[i][j][1]]; 
			// The odd-index slot is overwritten last because the new j1 value is computed from the
			// old value at i.
			data[sparseIndexIJ[i][j][1]]=data[sparseIndexIJ[i][j][0]]-tempr;
			data[sparseIndexIJ[i][j][1]+1]=data[sparseIndexIJ[i][j][0]+1]-tempi;
			data[sparseIndexIJ[i][j][0]] += tempr;
			data[sparseIndexIJ[i][j][0]+1] += tempi;
		}
	}
}

public void ifft(double[] data, int nn)
{
	double tempr;

	int i;
	for (i=0;i<sparseIndexExchange.length;i++) {
		tempr = data[sparseIndexExchange[i][1]]; 
		data[sparseIndexExchange[i][1]] = data[sparseIndexExchange[i][0]];
		data[sparseIndexExchange[i][0]] = tempr;

		tempr = data[sparseIndexExchange[i][1]+1]; 
		data[sparseIndexExchange[i][1]+1] = data[sparseIndexExchange[i][0]+1];
		data[sparseIndexExchange[i][0]+1] = tempr;
	}

	for (i=0;i<wrReverse.length;i++) {
		for (int j=0;j<wrReverse[i].length;j++) {
			tempr = wrReverse[i][j]*data[sparseIndexIJ[i][j][1]]-wiReverse[i][j]*data[sparseIndexIJ[i][j][1]+1]; 
			double tempi = wrReverse[i][j]*data[sparseIndexIJ[i][j][1]+1]+wiReverse[i][j]*data[sparseIndexIJ[i][j][1]]; 
			data[sparseIndexIJ[i][j][1]]=data[sparseIndexIJ[i][j][0]]-tempr;
			data[sparseIndexIJ[i][j][1]+1]=data[sparseIndexIJ[i][j][0]+1]-tempi;
			data[sparseIndexIJ[i][j][0]] += tempr;
			data[sparseIndexIJ[i][j][0]+1] += tempi;
		}
	}
}
}
