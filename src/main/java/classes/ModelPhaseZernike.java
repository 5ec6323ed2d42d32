/*
 * Keeps a set of basis planes Z built by Zernike and one coefficient per plane in a, all starting
 * at zero. A phase plane is evaluated as the weighted sum of these planes. A variant evaluates the
 * same sum with one coefficient offset, leaving a unchanged.
 */
package classes;

public class ModelPhaseZernike {
	public double [][][] Z;
	public double[] a;
	/**
	 * Side length passed at construction; outputs are size×size and assume every plane of Z has
	 * that shape.
	 */
	int size;
	ModelPhaseZernike(int sizeImagePx,double radiusRing,int zernikePolyNumber){
		Zernike z = new Zernike(sizeImagePx,radiusRing,zernikePolyNumber);
		Z=z.Z;
		a=new double[Z.length];
		size = sizeImagePx; 
		for(int rz=0;rz<Z.length;rz++) {
			a[rz]=0.0;
		}
	}
	
	ModelPhaseZernike(int sizeImagePx,double radiusRing,int zernikePolyNumber,int zernikePolyNumberReversed){
		Zernike z = new Zernike(sizeImagePx,radiusRing,zernikePolyNumber,zernikePolyNumberReversed);
		Z=z.Z;
		a=new double[Z.length];
		size = sizeImagePx; 
		for(int rz=0;rz<Z.length;rz++) {
			a[rz]=0.0;
		}
	}
	
	/**
	 * phase[i][ii] = Σ a[z]·Z[z][i][ii]; e.g. a = {2, 0.5} with plane values 1 and 4 gives 2·1 +
	 * 0.5·4 = 4.
	 */
	double [][] getCombination(){
		double [][] phase = new double[size][size];
		for(int i=0;i<size;i++) {
			for(int ii=0;ii<size;ii++) {
				phase[i][ii] = 0;
				for(int z=0;z<Z.length;z++) {
					phase[i][ii]+= a[z]*Z[z][i][ii];
				}
			}
		}
		return phase;
	}
	
	/**
	 * Adds shift only to coefficient index; an index outside 0..Z.length-1 gives the plain
	 * combination.
	 */
	double [][] getCombinationWithShiftedIndex(int index, double shift){
		double [][] phase = new double[size][size];
		for(int i=0;i<size;i++) {
			for(int ii=0;ii<size;ii++) {
				phase[i][ii] = 0;
				for(int z=0;z<Z.length;z++) {
					if(z==index) phase[i][ii]+= (a[z]+shift)*Z[z][i][ii];
					else phase[i][ii]+= a[z]*Z[z][i][ii];
				}
			}
		}
		return phase;
	}
	
}
