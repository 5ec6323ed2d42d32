/*
 * Wraps the FastICA library for component analysis of X. ica runs deflation-based independent
 * component analysis with a tanh contrast function. It logs each component vector, plots each
 * column of the mixing matrix with TraceurCourbe, and returns the components. pca returns the PCA
 * result vectors with their row order reversed. Both log an error and return null if the library
 * throws.
 */
package classes;

import ij.IJ;

import org.fastica.BelowEVFilter;
import org.fastica.FastICA;
import org.fastica.FastICAConfig;
import org.fastica.PCA;
import org.fastica.ProgressListener;
import org.fastica.TanhCFunction;

public class MyIPCA {
	MyIPCA(){
		
	}
	public double [][] ica(double[][]X,int num_comp){
		// Requests num_comp components by deflation, with no initial matrix supplied.
		FastICAConfig ficac = new FastICAConfig(num_comp, 
				FastICAConfig.Approach.DEFLATION, 1.0, 1.E-12, 1000, (double [][])null);
		try {
			FastICA fica = new FastICA(X, ficac, 
					new TanhCFunction(1), new BelowEVFilter(1.E-12, false), new ProgressListener() {
						public void progressMade(ComputationState s, int comp, int it, int maxComps) {/* do nothing */ }
					});
			double [][]S = fica.getICVectors();
			double [][]A = fica.getMixingMatrix();
			fica.getSeparatingMatrix();
			IJ.log("S : ");
			for(int i=0;i<S.length;i++) {
				String s = "";
				for(int j=0;j<S[0].length;j++) {
					s += S[i][j]+" , ";
				}
				IJ.log(" "+s);
			}
			
			// Column i of A is plotted as one curve, holding one value per row of A.
			for(int i=0;i<A[0].length;i++) {
				double courbe[] = new double[A.length];
				for(int j=0;j<A.length;j++) courbe[j] = A[j][i];
					new TraceurCourbe(courbe);
			}
			double [][]prod = new double[A.length][A[0].length];
			// Verif
			for(int i=0;i<A.length;i++) {
				for(int j=0;j<A[0].length;j++) {
					prod[i][j] = 0;
					for(int k=0;k<A[0].length;k++) {
						prod[i][j]+=A[i][k]*S[k][j];
					}
				}
			}
			return S;
		}catch(Exception e) {
			IJ.log("ERROR : probleme analyse composante independante");
			return null;
		}
	}
	
	public double [][] pca(double[][]X){
		try {
			PCA pca = new PCA(X);
			double [][] r = pca.getResultingVectors();
			// Rows are written in reverse, so rows r0, r1, r2 come back as r2, r1, r0; each row's
			// contents are copied unchanged.
			double [][] resTriee = new double[r.length][r[0].length];
			for(int i=0;i<r.length;i++) {
				for(int j=0;j<r[0].length;j++) {
					resTriee[r.length-1-i][j] = r[i][j];
				}
			}
			return resTriee;
		}catch(Exception e) {
			IJ.log("ERROR : probleme analyse composante independante");
			return null;
		}
	}
}
