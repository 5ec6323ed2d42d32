/*
 * Stores a mass function over every subset of a frame of single-character hypotheses and
 * implements Dempster–Shafer operations on it: several combination rules, discounting,
 * normalization, and the derived functions q, w, b, v, bel, pl and betP. The constructor orders
 * subsets so that bit k of an index marks the k-th singleton. That lets the bitwise rules compute
 * intersections and unions as i & j and i | j, while the string rules look labels up through
 * findLabel. Masses live in m, and the other arrays are caches recomputed from m whenever a getter
 * or display method needs them. Every combination method either overwrites this object's masses
 * or, when the frames differ, only logs a warning.
 */
package classes;

import ij.IJ;

import java.util.ArrayList;
import java.util.Arrays;

public class Belief {
	//étiquettes de toutes les hypothèses
	public String[] label;
	
	private double[] m;
	/**
	 * The caches below are null until first computed and stale once m changes; each compute method
	 * rebuilds its cache in full.
	 */
	private double[] q;
	private double[] w;
	private double[] b;
	private double[] v;
	private double[] bel;
	private double[] pl;
	private double[] betP;
	public int nbHypotheses;
	public int nb_singletons;
	
	//constructeur créant tous les ensembles d'hypothèses possibles et initialisant m à zéro
	
	private boolean faster;
	/**
	 * The bitwise rules compare this string with equals to check that two frames match.
	 */
	public String singletons;
	
	/**
	 * Builds labels by doubling: for singleton j, each of the iold labels built so far gets it
	 * added through union, and the result lands at index k + 2^j. With singletons a, b, c this
	 * gives 0, a, b, ba, c, ca, cb, cba at indices 0 to 7. Because union puts the newer letter
	 * first, letters in ascending order also yield labels in ascending String order, which
	 * findLabel's binary search depends on.
	 */
	public Belief(String singletons) {
		singletons =Utils.sortString(singletons);
		this.singletons=singletons;
		faster=true;
		int nb_singletons= singletons.length();
		this.nb_singletons=nb_singletons;
		
		String[] label=new String[(int)Math.pow(2,nb_singletons)];
		label[0]="0";
		int i=1;
		int iold=1;
		for (int j=0; j< singletons.length(); j++){
			for (int k=0; k< iold; k++){
				String s=union(label[k],singletons.substring(j,j+1));
				label[i]=s;
				i++;
			}
			iold=i;
		}
		
		this.label=label;
		nbHypotheses=(int)Math.pow(2,nb_singletons);
		m=initMasses();
	}
	
	public void setMasse(double masse, String label){
		// An unknown label only logs a warning and leaves m unchanged.
		if (findLabel(label)>=0){m[findLabel(label)]=masse;}
		else {IJ.log("WARNING : tiquette non reconnue [public void setMasse(double masse,String label)]");}
	}
	
	public void setMasse(double masse, int iD){
		m[iD]=masse;
	}
	
	public double getMasse(String label){
		if (findLabel(label)>=0){return m[findLabel(label)];}
		else {IJ.log("WARNING : tiquette non reconnue [public double getMasse(String label)]");return -1;}
	}
	
	public double getMasse(int iD){
		return m[iD];
	}
	
	public double getCommunality(String label){
		communalityCompute();
		if (findLabel(label)>=0){return q[findLabel(label)];}
		else{IJ.log("WARNING : tiquette non reconnue [public double getMasse(String label)]");return -1;}
	}

	public double getImplicability(String label){
		bCompute();
		if (findLabel(label)>=0){return b[findLabel(label)];}
		else {IJ.log("WARNING : tiquette non reconnue [public double getMasse(String label)]");return -1;}
	}
	
	/**
	 * Only the frame has nb_singletons characters, and weigthCompute leaves no weight for it, so
	 * this returns -1.
	 */
	public double getWeigth(String label){
		weigthCompute();
		if (label.length()!=nb_singletons){
			if (findLabel(label)>=0){return w[findLabel(label)];}
			else {IJ.log("WARNING : tiquette non reconnue [public double getW(String label)]");return -1;}
		}
		else {IJ.log("WARNING : La fonction de poids sur l'hypothese de plus haute cardinalite n'existe pas");return -1;}
	}
		
	public double getV(String label){
		vCompute();
		if (!label.equals("0")){
			if (findLabel(label)>=0){return v[findLabel(label)];}
			else {IJ.log("WARNING : tiquette non reconnue [public double getV(String label)]");return -1;}
		}
		else {IJ.log("WARNING : La fonction de poids sur emptyset n'existe pas");return -1;}
	}
	
	public int getNumberSingletons(){
		return nb_singletons;
	}
	
	public int getNumberHypothese(){
		return nbHypotheses;
	}
	
	/**
	 * Copies masses by index, so both beliefs need the same frame size; this object's caches are
	 * not refreshed.
	 */
	public void copyBelief (Belief m){
		for (int i=0; i<nbHypotheses; i++){
			this.m[i]=m.getMasse(i);
		}
	}
	
	public String[] getLabel(){
		return label;
	}
	
	/**
	 * Size 0 returns just the empty label and size nb_singletons+1 returns every label. Sizes in
	 * between return the labels of that length, with isNumber dropping "0" at size 1. The frame is
	 * the only label of length nb_singletons, so getLabel(nb_singletons)[0] serves as the frame's
	 * identity in the frame checks.
	 */
	public String[] getLabel(int sizeLabel){
		if (sizeLabel>nb_singletons+1){IJ.log("WARNING : taille de la disjonction excessive (public String [] getLabel(int sizeLabel))");return null;}
		if (sizeLabel<0){IJ.log("WARNING : taille de la disjonction trop faible (public String [] getLabel(int sizeLabel))");return null;}
		if (sizeLabel==0){String [] label={"0"};return label;}
		if (sizeLabel==nb_singletons+1){return label;}
		
		int count=0; //variable pour déterminer le nb de mots
		for(int i=0; i< nbHypotheses; i++){
			if (label[i].length()==sizeLabel){if (!isNumber(label[i])){count=count+1;}}
		}
		String [] labelOut = new String[count];
		count=0;
		for(int i=0; i< nbHypotheses; i++){
			if (label[i].length()==sizeLabel){
				if (!isNumber(label[i])){
					labelOut[count++]=label[i];
				}
			}
		}
		return labelOut;
	}
	
	/**
	 * Scales every mass except the frame's by alpha and gives the frame the removed share; for
	 * example alpha=0.8 with m(frame)=0.5 becomes 0.2+0.4=0.6.
	 */
	public void discounting(double alpha){
		m[nbHypotheses-1]=1-alpha+alpha*m[nbHypotheses-1];
		for(int i=0; i< nbHypotheses-1; i++){m[i]=m[i]*alpha;}
	}
	
	/**
	 * Each set below the frame keeps the factor alpha+(1-alpha)(1-(1-alpha)^card), so larger sets
	 * lose less and the empty set keeps exactly alpha. With alpha=0.5, singletons keep 0.75 and
	 * pairs keep 0.875. The frame then takes 1 minus the rest.
	 */
	public void discountingWithCardinality(double alpha){
		//alpha d'autant plus fort que la cardinalite est grande
		double somme=0;
		for(int i=0; i< nbHypotheses-1; i++){
			m[i]=m[i]*(alpha+(1-alpha)*(1-Math.pow(1-alpha,card(label[i]))));
			somme=somme+m[i];
		}
		m[nbHypotheses-1]=1-somme;
	}
		
	/**
	 * Same as discounting, except that the removed share goes to the empty set.
	 */
	public void emptying(double alpha){
		m[0]=1-alpha+alpha*m[0];
		for(int i=1; i< nbHypotheses; i++){m[i]=m[i]*alpha;}
	}
	
	/**
	 * The exponent cardTot-card makes the frame keep exactly alpha while smaller sets keep more;
	 * the empty set takes 1 minus the rest.
	 */
	public void emptyingWithCardinality(double alpha){
		//alpha d'autant plus fort que la cardinalite est petite
		double somme=0;
		double cardTot=card(label[nbHypotheses-1]);
		for(int i=1; i< nbHypotheses; i++){
			m[i]=m[i]*(alpha+(1-alpha)*(1-Math.pow(1-alpha,cardTot-card(label[i]))));
			somme=somme+m[i];
		}
		m[0]=1-somme;
	}
	
	/**
	 * Multiplies every pair of masses and sends the product to the set given by the exclusivity
	 * table that type selects. Products with an empty result are dropped rather than put on the
	 * empty set, so under conflict the total falls below 1.
	 */
	public void combiparticuliere(Belief mOther, String type){
		if (!mOther.getLabel(mOther.getNumberSingletons())[0].equals(this.getLabel(this.nb_singletons)[0])){IJ.log("WARNING : combinaison conjonctive impossible sur des cadres de discernements diffrents");}
		else{
		String [] labelOther=mOther.getLabel();
		Belief mNew=new Belief(this.getLabel(this.nb_singletons)[0]);
		double somme=0;
		for(int i=0; i< this.nbHypotheses; i++){
			for(int j=0; j< mOther.getNumberHypothese(); j++){
				String intersect="";
				if (type.equals("FDG_FMISO")){intersect= intersectionFDG_FMISO(label[i],labelOther[j]);}
				else if(type.equals("FDG_FLT")){intersect= intersectionFDG_FLT(label[i],labelOther[j]);}
				else if(type.equals("FDGFMISO_FLT")){intersect= intersectionFDGFMISO_FLT(label[i],labelOther[j]);}
				if (!intersect.equals("0")){
					double value=getMasse(label[i])*mOther.getMasse(labelOther[j]);
					mNew.setMasse(mNew.getMasse(intersect)+value,intersect);
				}
			}
		}
		this.copyBelief(mNew);
	}}  
	
	/**
	 * Each product m1(A)·m2(B) goes to A∩B, found through label strings; conflict lands on "0" and
	 * is not normalized.
	 */
	public void combiConj(Belief mOther){
		if (!mOther.getLabel(mOther.getNumberSingletons())[0].equals(this.getLabel(this.nb_singletons)[0])){IJ.log("WARNING : combinaison conjonctive impossible sur des cadres de discernements diffrents");}
		else{
		String [] labelOther=mOther.getLabel();
		Belief mNew=new Belief(this.getLabel(this.nb_singletons)[0]);
		double somme=0;
		for(int i=0; i< this.nbHypotheses; i++){
			for(int j=0; j< mOther.getNumberHypothese(); j++){
				String intersect= intersection(label[i],labelOther[j]);
				double value=getMasse(label[i])*mOther.getMasse(labelOther[j]);
				mNew.setMasse(mNew.getMasse(intersect)+value,intersect);
			}
		}
		this.copyBelief(mNew);
	}}  
	
	/**
	 * Bit k marks singleton k, so i & j is the intersection index: with a, b, c, i=3 (ba) and j=6
	 * (cb) add to 2 (b), and disjoint pairs add to 0 without normalization. res is a separate
	 * array, so reading m during the loop never sees partial sums.
	 */
	public void combiConjFaster(Belief mOther){
		
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison conjonctive faster impossible sur des cadres de discernements diffrents");}
		else{
		
		double somme=0;
		double [] res=new double[this.nbHypotheses];
		for(int i=0; i < this.nbHypotheses; i++){res[i]=0.0;}
		for(int i=0; i < this.nbHypotheses; i++){
			for(int j=0; j< this.nbHypotheses; j++){
				res[i & j]+=m[i]*mOther.getMasse(j);	
			}
		}
		this.m=res;
		}
	}
	
	/**
	 * Each intersection keeps the largest min(m1(A), m2(B)) over the pairs reaching it, so loop
	 * direction does not matter. The empty set is then overwritten with 1 minus the other entries.
	 */
	public void combiConjTestFaster(Belief mOther){
		
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison conjonctive faster impossible sur des cadres de discernements diffrents");}
		else{
		
		double somme=0;
		double [] res=new double[this.nbHypotheses];
		for(int i=0; i < this.nbHypotheses; i++){res[i]=0.0;}
		for(int i=nbHypotheses-1; i >= 0; i--){
			for(int j=nbHypotheses-1; j>= 0; j--){
				if (res[i & j]<Math.min(m[i],mOther.getMasse(j))){
					res[i & j]=Math.min(m[i],mOther.getMasse(j));	
				}
			}
		}
		for (int i=1; i <nbHypotheses; i++){
			somme=somme+res[i];
		}
		
		res[0]=1-somme;
		
		this.m=res;
		}
	}
	
	/**
	 * Disjoint pairs go to the union i | j instead of the empty set. Index 0 meets nothing, so
	 * mass on the empty set in one source moves to the other source's set: i=0 with j=5 adds to 5.
	 */
	public void combiConjFasterNormalizedUnion(Belief mOther){
		
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison conjonctive faster impossible sur des cadres de discernements diffrents");}
		else{
		
		double somme=0;
		double [] res=new double[this.nbHypotheses];
		for(int i=0; i < this.nbHypotheses; i++){res[i]=0.0;}
		for(int i=0; i < this.nbHypotheses; i++){
			for(int j=0; j< this.nbHypotheses; j++){
				if ((i & j)==0){
					res[i | j]+=m[i]*mOther.getMasse(j);	
				}
				else {
					res[i & j]+=m[i]*mOther.getMasse(j);
				}
			}
		}
		this.m=res;
		}
	}
	
	public void pcr5(Belief mOther){
		if (!mOther.getLabel(mOther.getNumberSingletons())[0].equals(this.getLabel(this.nb_singletons)[0])){IJ.log("WARNING : combinaison conjonctive faster impossible sur des cadres de discernements diffrents");}
		else{
			// Conflicting products are redistributed before combiConjFaster runs, because that
			// call replaces this.m and getMasse must still read this belief's own masses here.
			Belief mNew= new Belief(this.getLabel(this.nb_singletons)[0]);
			double somme=0;
			//on calcul les masses de composition croisée
			for(int i=0; i<nbHypotheses; i++){
				for(int j=0; j<mOther.getNumberHypothese(); j++){
					// For a disjoint pair, two shares are added to i. The first is
					// m1(j)·m2(i)²/(m1(j)+m2(i)), i's part of the conflict between j here and i in
					// the other belief; the second is m1(i)²·m2(j)/(m1(i)+m2(j)), for i here
					// against j there. Looping over all pairs therefore collects both sides of
					// every conflict; zero denominators are skipped.
					if ((i & j)==0){
						//dans le cas d'une intersection nulle
						if(getMasse(j)+mOther.getMasse(i)!=0){
							mNew.setMasse(mNew.getMasse(i)+((getMasse(j)*mOther.getMasse(i)*mOther.getMasse(i))/(getMasse(j)+mOther.getMasse(i))),i);
						}	
						if(getMasse(i)+mOther.getMasse(j)!=0){
							mNew.setMasse(mNew.getMasse(i)+((getMasse(i)*getMasse(i)*mOther.getMasse(j))/(getMasse(i)+mOther.getMasse(j))),i);
						}	
					}
				}
			}		
			
			//on calcul la conjonctive classique
			this.combiConjFaster(mOther);
			//on somme les deux
			this.setMasse(mNew.getMasse(0),0);
			for(int i=0; i<nbHypotheses; i++){
				this.setMasse(this.getMasse(i)+mNew.getMasse(i),i);
			} 
		}
	}
	
	/**
	 * Works like weigthCompute, but each communality is the smaller of the two beliefs' values; it
	 * also refreshes mOther.q.
	 */
	private void minWeigthCompute(Belief mOther){
		if(w==null){w=new double[nbHypotheses];}
		if(mOther.w==null){mOther.w=new double[nbHypotheses];}
		communalityCompute();
		mOther.communalityCompute();
		for(int i=0; i<nbHypotheses; i++){
			w[i]=1;
			if(nb_singletons!=label[i].length()){
				for(int j=0; j<nbHypotheses; j++){	
					if(isInclude(label[i],label[j])){
						w[i]=w[i]*Math.pow(Math.min(q[j],mOther.q[j]),Math.pow(-1,card(label[j])-card(label[i])+1)); 
					}
				}
			}
		}
	}
	
	/**
	 * Both frame masses must be non-zero, since q(frame) equals that mass and the weights divide
	 * by q. For each set below the frame, the larger weight is kept when both are at least 1
	 * within 1e-13, otherwise the smaller. The result is the conjunctive combination of one simple
	 * mass function per weight. this.w is overwritten and mOther.w is recomputed.
	 */
	public void combiConjIdempotentNormalized(Belief mOther){
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison conjonctive impossible sur des cadres de discernements diffrents");}
		else{
		if (m[nbHypotheses-1]==0||mOther.getMasse(nbHypotheses-1)==0) {IJ.log("WARNING : combinaison conjonctive idempotente necessite une masse non nulle sur l'hypothse de plus haute cardinalit");}
		else{
			this.weigthCompute();
			mOther.weigthCompute();
			//initiatlisation
			Belief ms=new Belief(this.singletons);
			//variable pour initialiser ms
			boolean firstTime = true;
			//for sur les éléments écrits en mode cloisonné
			for (int i=0; i<nbHypotheses-1;i++){
				//conditionnemment à la vraisemblance du signe
				double min1 = Math.min(this.w[i],mOther.w[i]);
				double min2 = Math.min(1/this.w[i],1/mOther.w[i]);
					//donc le signe est +
					if(min1>=0.9999999999999){
						//masse égal au max
						this.w[i]=Math.max(this.w[i],mOther.w[i]);
					}					
					else{
						//donc le signe est -
						//masse égal au min
						this.w[i]=Math.min(this.w[i],mOther.w[i]);
					}
				// Each weight other than 1 becomes a simple mass function, 1-w on set i and w on
				// the full frame, and these are combined conjunctively. If every weight is 1, ms
				// gets all its mass on the full frame.
				if(this.w[i]!=1){
					// ms starts all-zero and any conjunctive combination with it stays zero, so
					// the first simple function is written directly. A weight above 1 puts the
					// negative value 1-w on set i.
					if (firstTime){firstTime=false;ms.setMasse(1-this.w[i],i);ms.setMasse(this.w[i],nbHypotheses-1);}else{
					//initialisation de mstmp
					Belief mstmp=new Belief(this.singletons);
					//écriture de mstmp
					mstmp.setMasse(1-this.w[i],i);
					//écriture de mstmp
					mstmp.setMasse(this.w[i],nbHypotheses-1);
					//combinaison de mstmp avec le buffer ms
					ms.combiConjFaster(mstmp);}
				}	
			}
			if (firstTime){ms.setMasse(1,nbHypotheses-1);}
			this.copyBelief(ms);
		}}
	}
	
	public void combiConjIdempotent(Belief mOther){
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison conjonctive impossible sur des cadres de discernements diffrents");}
		else{
		if (m[nbHypotheses-1]==0||mOther.getMasse(nbHypotheses-1)==0) {IJ.log("WARNING : combinaison conjonctive idempotente necessite une masse non nulle sur l'hypothse de plus haute cardinalit");}
		else{
			this.weigthCompute();
			mOther.weigthCompute();
			//initiatlisation
			Belief ms=new Belief(this.singletons);
			//variable pour initialiser ms
			boolean firstTime = true;
			//for sur les éléments écrits en mode cloisonné
			for (int i=0; i<nbHypotheses-1;i++){
				//on garde le poids minimal
				this.w[i]=Math.min(this.w[i],mOther.w[i]);
					
				if(this.w[i]!=1){
					if (firstTime){firstTime=false;ms.setMasse(1-this.w[i],i);ms.setMasse(this.w[i],nbHypotheses-1);}else{
					//initialisation de mstmp
					Belief mstmp=new Belief(this.singletons);
					//écriture de mstmp
					mstmp.setMasse(1-this.w[i],i);
					//écriture de mstmp
					mstmp.setMasse(this.w[i],nbHypotheses-1);
					//combinaison de mstmp avec le buffer ms
					ms.combiConjFaster(mstmp);}
				}	
			}
			if (firstTime){ms.setMasse(1,nbHypotheses-1);}
			this.copyBelief(ms);
		}}
	}
	
	/**
	 * Disjunctive counterpart working on the v weights. Both empty-set masses must be positive,
	 * since b(empty) equals that mass and v divides by b. Sets from index 1 up to the frame are
	 * visited; each v≠1 becomes 1-v on the set and v on the empty set, and these are combined with
	 * combiDisjFaster.
	 */
	public void combiDisjIdempotentNormalized(Belief mOther){
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison disjonctive impossible sur des cadres de discernements diffrents");}
		else{
		if (m[0]>0 && mOther.getMasse(0)>0){
			this.vCompute();
			mOther.vCompute();
			//initiatlisation
			Belief ms=new Belief(this.singletons);
			//variable pour initialiser ms
			boolean firstTime = true;
			//for sur les éléments écrits en mode cloisonné
			for (int i=1; i<nbHypotheses; i++){
				//conditionnemment à la vraisemblance du signe
				double min1 = Math.min(this.v[i],mOther.v[i]);
				double min2 = Math.min(1/this.v[i],1/mOther.v[i]);
					//donc le signe est +
					if(min1>=1){
						//masse égal au max
						this.v[i]=Math.max(this.v[i],mOther.v[i]);
					}					
					else{
						//donc le signe est -
						//masse égal au min
						this.v[i]=Math.min(this.v[i],mOther.v[i]);;
					}
				if(this.v[i]!=1){
					if (firstTime){firstTime=false;ms.setMasse(1-this.v[i],i);ms.setMasse(this.v[i],0);}else{
					//initialisation de mstmp
					Belief mstmp=new Belief(this.singletons);
					//écriture de mstmp
					mstmp.setMasse(1-this.v[i],i);
					//écriture de mstmp
					mstmp.setMasse(this.v[i],0);
					//combinaison de mstmp avec le buffer ms
					ms.combiDisjFaster(mstmp);}
				}	
			}
			if (firstTime){ms.setMasse(1,0);}
			this.copyBelief(ms);
		}
		else {IJ.log("WARNING : combinaison disjonctive idempotente necessite une masse non nulle sur l'hypothse empty : ");}
		}
	}
	
	/**
	 * Always keeps the smaller v weight for each set; this.v is overwritten.
	 */
	public void combiDisjIdempotent(Belief mOther){
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison disjonctive impossible sur des cadres de discernements diffrents");}
		else{
		if (m[0]>0 && mOther.getMasse(0)>0){
			this.vCompute();
			mOther.vCompute();
			//initiatlisation
			Belief ms=new Belief(this.singletons);
			//variable pour initialiser ms
			boolean firstTime = true;
			//for sur les éléments écrits en mode cloisonné
			for (int i=1; i<nbHypotheses; i++){
					this.v[i]=Math.min(this.v[i],mOther.v[i]);
				if(this.v[i]!=1){
					if (firstTime){firstTime=false;ms.setMasse(1-this.v[i],i);ms.setMasse(this.v[i],0);}else{
					//initialisation de mstmp
					Belief mstmp=new Belief(this.singletons);
					//écriture de mstmp
					mstmp.setMasse(1-this.v[i],i);
					//écriture de mstmp
					mstmp.setMasse(this.v[i],0);
					//combinaison de mstmp avec le buffer ms
					ms.combiDisjFaster(mstmp);}
				}	
			}
			if (firstTime){ms.setMasse(1,0);}
			this.copyBelief(ms);
		}
		else {IJ.log("WARNING : combinaison disjonctive idempotente necessite une masse non nulle sur l'hypothse empty : ");}
		}
	}
	
	/**
	 * Each product goes to the union label; union treats "0" as neutral, so the empty set receives
	 * only m1(empty)·m2(empty).
	 */
	public void combiDisj(Belief mOther){
		if (!mOther.getLabel(mOther.getNumberSingletons())[0].equals(this.getLabel(this.nb_singletons)[0])){IJ.log("WARNING : combinaison disjonctive impossible sur des cadres de discernements diffrents");}
		else{
		String [] labelOther=mOther.getLabel();
		Belief mNew=new Belief(this.getLabel(this.nb_singletons)[0]);
		double somme=0;
		for(int i=0; i< this.nbHypotheses; i++){
			for(int j=0; j< mOther.getNumberHypothese(); j++){
				String uni= union(label[i],labelOther[j]);
				double value=getMasse(label[i])*mOther.getMasse(labelOther[j]);
				mNew.setMasse(mNew.getMasse(uni)+value,uni);
			}
		}
		this.copyBelief(mNew);
	}}
	
	/**
	 * i | j is the union index, for example 1 (a) and 2 (b) give 3 (ba); a new array replaces m.
	 */
	public void combiDisjFaster(Belief mOther){
		
		if (!mOther.singletons.equals(this.singletons)){IJ.log("WARNING : combinaison disjonctive faster impossible sur des cadres de discernements diffrents "+this.singletons+"  "+mOther.singletons);}
		else{
		double [] res=new double[this.nbHypotheses];
		double somme=0;
		for(int i=0; i < this.nbHypotheses; i++){res[i]=0.0;}
		for(int i=0; i < this.nbHypotheses; i++){
			for(int j=0; j< mOther.getNumberHypothese(); j++){
				res[i | j]+=m[i]*mOther.getMasse(j);					
			}
		}
		this.m=res;
	}}

	/**
	 * Keeps the smaller of the two masses on each set, then overwrites the full frame with 1 minus
	 * the summed minima of the other sets.
	 */
	public void combiMin(Belief mOther){
		if (!mOther.getLabel(mOther.getNumberSingletons())[0].equals(this.getLabel(this.nb_singletons)[0])){IJ.log("WARNING : combinaison disjonctive impossible sur des cadres de discernements diffrents");}
		else{
		Belief mNew=new Belief(this.getLabel(this.nb_singletons)[0]);
		double somme=0;
		// The loop stops before the frame, which is the last index, and includes the empty set at
		// index 0.
		for(int i=0; i< this.nbHypotheses-1; i++){
			if (m[this.findLabel(label[i])] < mOther.getMasse(label[i])){
				mNew.setMasse(m[this.findLabel(label[i])],label[i]);
				somme +=m[this.findLabel(label[i])];
			}else{
				mNew.setMasse(mOther.getMasse(label[i]),label[i]);
				somme +=mOther.getMasse(label[i]);
			}
		}
		mNew.setMasse(1-somme,this.getLabel(this.nb_singletons)[0]);
		this.copyBelief(mNew);
	}}
	
	/**
	 * Treats the singleton masses as probabilities and rebuilds the consonant mass function whose
	 * pignistic transform returns them. With the probabilities ranked p1 ≥ p2 ≥ …, the nested set
	 * of the first k singletons gets k(pk − pk+1) and the frame gets n·pn.
	 */
	public void inversePignistiqueTransformation(){
		//on récupère tous les singletons
		String [] lab=this.getLabel(1);
		
		
		if(lab.length<=2){
			//cas n=2
			double m1=m[1];
			double m2=m[2];
			for(int i=0; i< m.length; i++){m[i]=0;}
			// With m(a)=0.7 and m(b)=0.3 this gives m(a)=0.4 and m(frame)=0.6, whose pignistic
			// value for a is 0.4+0.6/2=0.7.
			if (m1>m2){m[1]=1-2*m2;m[3]=2*m2;}else{m[2]=1-2*m1;m[3]=2*m1;}
		}
		else{
			double [] pi =new double[nb_singletons];
			//récupération des masses des singletons par ordre décroissant
			int [] pi_id =new int[nb_singletons];
			// Selection sort: each pass records the largest remaining singleton mass with its
			// index, a power of two, then zeroes it so later passes skip it.
			for(int i=0; i<nb_singletons; i++){
				double maxi=0;
				int idMaxi=0;
				for(int j=0; j<nb_singletons; j++){
					if (m[this.findLabel(lab[j])]>maxi){
						maxi=m[this.findLabel(lab[j])];
						idMaxi=this.findLabel(lab[j]);
					}
				}
				pi[i]=maxi;
				pi_id[i]=idMaxi;
				m[idMaxi]=0;
			}
			
			for (int i=0; i< nb_singletons; i++){
				//nullification du point de masse courant et intégration à pi
				m[i]=0;
				// pi[i] becomes (i+1)·pi[i] plus the later values, which are still unchanged
				// because i rises. For p=(0.5, 0.3, 0.2) this gives (1.0, 0.8, 0.6), and
				// pi[i]−pi[i+1] then equals (i+1)(p_i−p_{i+1}).
				pi[i]=pi[i]*(i+1);
				//intégration de tous les points suivants à pi
				for(int j=i+1; j<nb_singletons; j++){
					pi[i]=pi[i]+pi[j];
				}
			}
			//ecriture des pi dans m
			int id=0;
			for (int i=0; i<nb_singletons-1;i++){
				//écriture sur la bonne case
				id+=pi_id[i];
				m[id]=pi[i]-pi[i+1];
			}
			m[nbHypotheses-1]=pi[nb_singletons-1];
		}
	}
	
	/**
	 * Divides the other masses by 1−m(empty) and clears the empty set: m(empty)=0.2 with m(a)=0.4
	 * gives m(a)=0.5. A conflict of 1 divides by zero.
	 */
	public void conflictNormalize(){
			int iDconflict=this.findLabel("0");
			
			double masseConflit=m[iDconflict];
			for(int i=0;i<nbHypotheses; i++){
				if(i!=iDconflict){m[i]=m[i]/(1-masseConflit);}
				else{m[i]=0;}
			}	
	}
	
	/**
	 * Once the conflict has moved to the frame, the remaining masses are divided by 1 minus the
	 * frame's mass and the frame is cleared: m(empty)=0.1, m(frame)=0.3, m(a)=0.6 gives m(a)=1.
	 */
	public void omegaNormalize(){
			//on transfert la masse du conflit entier à Omega
			this.conflictTransfertOmega();
			//puis, on récupère l'ID (emplacement dans m) de la masse sur omega
			int iDOmega=this.findLabel(this.getLabel(this.nb_singletons)[0]);
			
			double masseOmega=m[iDOmega];
			//puis on normalize
			for(int i=0;i<nbHypotheses; i++){
				if(i!=iDOmega){m[i]=m[i]/(1-masseOmega);}
				else{m[i]=0;}
			}	
	}
	
	public void conflictTransfertOmega(){
			//on récup les ID et les masses
			int iDconflict=this.findLabel("0");
			int iDOmega=this.findLabel(this.getLabel(this.nb_singletons)[0]);
			//on déplace la masse de conflit sur omega
			m[iDOmega]=m[iDOmega]+m[iDconflict];
			//on met la masse de conflit à zéro
			m[iDconflict]=0;
	}
	
	/**
	 * Indices 0, 1 and 2 are the empty set and two singletons, hence the start at 3. An index that
	 * is not a power of two holds two or more singletons. The test compares log2(i) with its
	 * rounded value, so i=4 stays while i=5 (about 2.32) moves to the frame.
	 */
	public void imprecisionToOmega(){
		for(int i=3; i<nbHypotheses-1; i++){
			//on ne prend pas en compte les masses de singletons
			//puis on regarde qui sont les éléments qui ne sont pas des singletons
			if(Math.round(Math.log(i)/Math.log(2))!=Math.log(i)/Math.log(2)){
				m[nbHypotheses-1]+=m[i];
				m[i]=0;
			}
		}
	}
	
	public void masseDisplay(){
		for (int i=0; i<nbHypotheses; i++){
			IJ.log("masse ( "+label[i]+" ) : "+m[i]);
		}
		IJ.log("");
	}
	
	/**
	 * weigthCompute and vCompute also refresh q and b, so all seven columns reflect the current m.
	 */
	public void display(){
		this.weigthCompute();
		this.vCompute();
		this.belCompute();
		this.plCompute();
		IJ.log("         m          q          w          b          v          bel        pl");
		for (int i=0; i<nbHypotheses; i++){
			IJ.log("("+label[i]+")"+" : "+Math.round(1000*m[i])/1000.0+"      "+Math.round(1000*q[i])/1000.0+"      "+Math.round(1000*w[i])/1000.0+"      "+Math.round(1000*b[i])/1000.0+"      "+Math.round(1000*v[i])/1000.0+"      "+Math.round(1000*bel[i])/1000.0+"      "+Math.round(1000*pl[i])/1000.0);
		}	
		IJ.log("");
	}
	
	public void weightDisplay(){
		this.weigthCompute();
		for (int i=0; i<nbHypotheses; i++){
			IJ.log("weight ( "+label[i]+" ) : "+w[i]);
		}
		IJ.log("");
	}
	
	public void veightDisplay(){
		this.vCompute();
		for (int i=0; i<nbHypotheses; i++){
			IJ.log("veight ( "+label[i]+" ) : "+v[i]);
		}
		IJ.log("");
	}
	
	public void bDisplay(){
		this.bCompute();
		for (int i=0; i<nbHypotheses; i++){
			IJ.log("implicability ( "+label[i]+" ) : "+b[i]);
		}	
		IJ.log("");
	}
	
	public void qDisplay(){
		this.communalityCompute();
		for (int i=0; i<nbHypotheses; i++){
			IJ.log("communality ( "+label[i]+" ) : "+q[i]);
		}	
		IJ.log("");
	}
	
	public void betPDisplay(){
		this.betPcompute();
		for (int i=0; i<nb_singletons; i++){
			IJ.log("betP ( "+getLabel(1)[i]+" ) : "+betP[i]);
		}	
		IJ.log("");
	}
	
	public void plDisplay(){
		this.plCompute();
		for (int i=0; i<nbHypotheses; i++){
			IJ.log("pl ( "+label[i]+" ) : "+pl[i]);
		}	
		IJ.log("");
	}
	
	/**
	 * Singleton index 2^k maps to betP[k], for example index 4 to position 2; getLabel(1) follows
	 * the same order.
	 */
	public double getbetP(String label){
		this.betPcompute();
		int i=this.findLabel(label);
		if (i>=0){return betP[(int)Math.round(Math.log(i)/Math.log(2))];}
		else {IJ.log("WARNING : tiquette non reconnue [public double getbetP(String label)]");;return -1;}
	}
	
	public double getPlold(String label){
		this.plCompute();
		int x=this.findLabel(label);
		if (x>=0){return pl[x];}
		else {IJ.log("WARNING : tiquette non reconnue [public double getPl(String label)]");return -1;}
	}
	
	/**
	 * Sums the masses of sets that meet the label, where i & x is non-zero: for x=3 (ba) over a,
	 * b, c, indices 1, 2, 3, 5, 6 and 7 count. It reads m directly and uses no cache.
	 */
	public double getPl(String label){
		int x=this.findLabel(label);
		if (x>=0){
			double pl=0;
			for(int i=0; i<nbHypotheses; i++){
				if((i & x)!=0){pl+=m[i];}
			}
			return pl;
		}
		else {IJ.log("WARNING : tiquette non reconnue [public double getPl(String label)]");return -1;}
	}
	
	/**
	 * (i ^ x) & i keeps the bits of i outside x, so a result of zero means i ⊆ x: x=3 counts i=1
	 * (2&1=0) but not i=5 (6&5=4). Index 0 always counts, so unlike belCompute this includes
	 * m(empty).
	 */
	public double getBel(String label){
		int x=this.findLabel(label);
		if (x>=0){double cr=0;
			for(int i=0; i<nbHypotheses; i++){
				int xor=i^x;
				if ((xor & i)==0){cr+=m[i];}
			}
			return cr;
		}
		else {IJ.log("WARNING : tiquette non reconnue [public double getPl(String label)]");return -1;}
	}
	
	/**
	 * Deletes each character of x from the frame label with replaceAll, which reads it as a
	 * regular expression. "0" deletes nothing and yields the whole frame, while the frame itself
	 * yields an empty string rather than "0".
	 */
	public String Xbarre(String x){
		String lab=this.getLabel(this.getNumberSingletons())[0];
		for (int i=0; i<x.length(); i++){
			lab=lab.replaceAll(x.substring(i,i+1),"");
		}
		return(lab);
	}
	
	/**
	 * Each set's mass is split evenly among its singletons; the empty set contains none, so its
	 * mass is left out.
	 */
	private void betPcompute(){
		betP=new double[nb_singletons];
		String [] lab=this.getLabel(1);
		for (int i=0; i<lab.length; i++){
			betP[i]=0;
			for(int j=0; j< nbHypotheses; j++){
				if (isInclude(lab[i],label[j])){
					betP[i]=betP[i]+(m[j]/(card(label[j])));
				}
			}
		}
	}
	
	/**
	 * "0" is included in every label, so q(empty) is the total mass and q(frame) is the frame's
	 * own mass.
	 */
	private void communalityCompute(){
		if(q==null){q=new double[nbHypotheses];}
		for(int i=0; i<nbHypotheses; i++){
			q[i]=0;
			for(int j=0; j<nbHypotheses; j++){
				if (isInclude(label[i],label[j])){
					q[i]+=m[j];
				}
			}
		}
	}
	
	/**
	 * w(A) is the product over supersets B of q(B)^((−1)^(|B|−|A|+1)), so q must be current first.
	 * On {a,b} with m(a)=0.6 and m(frame)=0.4: q(a)=1, q(frame)=0.4, so w(a)=1^−1·0.4=0.4, meaning
	 * 0.6 on a and 0.4 on the frame. The frame keeps 1.
	 */
	private void weigthCompute(){
	
		if(w==null){w=new double[nbHypotheses];}
		this.communalityCompute();
		for(int i=0; i<nbHypotheses; i++){
			w[i]=1;
			if(nb_singletons!=label[i].length()){
				for(int j=0; j<nbHypotheses; j++){	
					if(isInclude(label[i],label[j])){w[i]=w[i]*Math.pow(q[j],Math.pow(-1,card(label[j])-card(label[i])+1));}
				}
			}
		}
	}
	
	private void belCompute(){
		if(bel==null){bel=new double[nbHypotheses];}
		for(int i=0; i<nbHypotheses; i++){
			bel[this.findLabel(label[i])]=0;
			for(int j=0; j<nbHypotheses; j++){
				if(isInclude(label[j],label[i])&& !label[j].equals("0")){bel[this.findLabel(label[i])]+=m[this.findLabel(label[j])];}
			}
		}
	}
	
	/**
	 * intersection returns "0", never an empty string, when labels are disjoint, so the "0" test
	 * decides and pl(empty)=0.
	 */
	private void plCompute(){
		if(pl==null){pl=new double[nbHypotheses];}
		for(int i=0; i<nbHypotheses; i++){
			pl[i]=0;
			for(int j=0; j<nbHypotheses; j++){
				if(intersection(label[i],label[j]).length()>0 && !intersection(label[i],label[j]).equals("0")){pl[i]=pl[i]+m[j];}
			}
		}
	}
	
	/**
	 * Includes the empty set, so b(empty)=m(empty).
	 */
	private void bCompute(){
		if(b==null){b=new double[nbHypotheses];}
		for(int i=0; i<nbHypotheses; i++){
			b[i]=0;
			for(int j=0; j<nbHypotheses; j++){
				if(isInclude(label[j],label[i])){b[i]+=m[j];}
			}
		}
	}
	
	/**
	 * v(A) is the product over subsets B of b(B)^((−1)^(|A|−|B|+1)), computed after b is
	 * refreshed; v(empty) is fixed at 1.
	 */
	private void vCompute(){
		if(v==null){v=new double[nbHypotheses];}
		this.bCompute();
		v[0]=1;
		for(int i=1; i<nbHypotheses; i++){
			v[i]=1;
			for(int j=0; j<nbHypotheses; j++){
				if(isInclude(label[j],label[i])){v[i]=v[i]*Math.pow(b[j],Math.pow(-1,card(label[i])-card(label[j])+1));}
			}
		}
	}
	
	public void initRandomMasses(){
		double somme=0;
		for (int i=0; i<nbHypotheses; i++){
			m[i]=Math.random();
			somme=somme+m[i];
		}
		for (int i=0; i<nbHypotheses; i++){
			m[i]=m[i]/somme;
		}
	}
	
	/**
	 * Index 0 is neither drawn nor rescaled; it keeps its value while the other masses sum to 1.
	 */
	public void initRandomMassesExceptOnEmptyset(){
		double somme=0;
		for (int i=1; i<nbHypotheses; i++){
			m[i]=Math.random();
			somme=somme+m[i];
		}
		for (int i=1; i<nbHypotheses; i++){
			m[i]=m[i]/somme;
		}
	}
	
	private double[] initMasses(){
		double[] m=new double[nbHypotheses];
		for (int i=0; i<nbHypotheses; i++){m[i]=0;}
		return m;
	}
	
	/**
	 * Checks character containment regardless of order; "0" is inside every label, but as label2
	 * it contains only "0".
	 */
	public boolean isInclude(String label1, String label2){
		if (label1.equals("0")){return true;}
		for (int t=0; t<label1.length(); t++){
			if (label2.indexOf(label1.charAt(t))==-1){return false;}
		}
		return true;
	}
	
	/**
	 * binarySearch needs the labels in ascending order, as the constructor builds them. A miss
	 * returns a negative value, which the public getters and setters test with >= 0.
	 */
	public int findLabel(String label){
		label=Utils.unsortString(label);
		return Arrays.binarySearch(this.label,label);
	}	
	
	public int card(String label){
		if (label.equals("0")){return 0;}
		else {return label.length();}
	}
	
	private boolean isNumber(String s){
		boolean res=true;
		for (int i=0; i<s.length(); i++){
			if(!(Character.isDigit(s.charAt(i)))){res=false;}
		}
		return res;
	}
	
	/**
	 * Keeps label1's characters that occur in label2, in label1's order, and returns "0" instead
	 * of an empty string.
	 */
	public String intersection(String label1, String label2){
		String lab="";
		for(int t=0; t<label1.length();t++){
			if (label2.indexOf(label1.charAt(t))!=-1){lab=lab+label1.charAt(t);}
		}
		if (lab.length()==0){return "0";}else {return lab;}
	}
	
	/**
	 * Each T1 letter in label1, paired with each T2 letter in label2, adds Tinter[t2][t1]; "ht"
	 * first strips h and t, and other entries are added only once. For example "nt" with "h" gives
	 * "n", then "nht", before Utils.unsortString.
	 */
	private String intersectionFDG_FMISO(String label1, String label2){
		//pour lexclusivité
		String [] T1={"n","t"};
		String [] T2={"n","h"};
		String [][] Tinter= {{"n","t"},
								{"n","ht"}};
		ArrayList<String> t1s= new ArrayList<String>();
		ArrayList<String> t2s= new ArrayList<String>();
		
		String lab="";
		
		for(int t1=0; t1<T1.length;t1++){
			if (label1.indexOf(T1[t1])!=-1)
			{
				for(int t2=0; t2<T2.length;t2++){
					if (label2.indexOf(T2[t2])!=-1){
						if(Tinter[t2][t1].equals("ht")){lab=lab.replaceAll("h","");lab=lab.replaceAll("t","");lab=lab+Tinter[t2][t1];}
						else if (lab.indexOf(Tinter[t2][t1])==-1)
						{lab=lab+Tinter[t2][t1];}
					}
				}
			}
		}
		
		if (lab.length()==0){return "0";}else 
		{return Utils.unsortString(lab);}
	}
	
	/**
	 * Same scheme with p in place of h: "t" with "np" gives "t", then "pt" replaces it.
	 */
	private String intersectionFDG_FLT(String label1, String label2){
		//pour lexclusivité
		String [] T1={"n","t"};
		String [] T2={"n","p"};
		String [][] Tinter= {{"n","t"},
								{"n","pt"}};
		ArrayList<String> t1s= new ArrayList<String>();
		ArrayList<String> t2s= new ArrayList<String>();
		
		String lab="";
		
		for(int t1=0; t1<T1.length;t1++){
			if (label1.indexOf(T1[t1])!=-1)
			{
				for(int t2=0; t2<T2.length;t2++){
					if (label2.indexOf(T2[t2])!=-1){
						if(Tinter[t2][t1].equals("pt")){lab=lab.replaceAll("t","");lab=lab.replaceAll("p","");lab=lab+Tinter[t2][t1];}
						else if (lab.indexOf(Tinter[t2][t1])==-1)
						{lab=lab+Tinter[t2][t1];}
					}
				}
			}
		}
		
		if (lab.length()==0){return "0";}else 
		{return Utils.unsortString(lab);}
	}
	
	/**
	 * Each compound entry strips its own letters before being appended: "th" with "p" gives "pt",
	 * then "hpt".
	 */
	private String intersectionFDGFMISO_FLT(String label1, String label2){
		//pour lexclusivité
		String [] T1={"n","t","h"};
		String [] T2={"n","p"};
		String [][] Tinter= {{"n","t","ht"},
								{"n","pt","hpt"}};
		ArrayList<String> t1s= new ArrayList<String>();
		ArrayList<String> t2s= new ArrayList<String>();
		
		String lab="";
		
		for(int t1=0; t1<T1.length;t1++){
			if (label1.indexOf(T1[t1])!=-1)
			{
				for(int t2=0; t2<T2.length;t2++){
					if (label2.indexOf(T2[t2])!=-1){
						if(Tinter[t2][t1].equals("hpt")){lab=lab.replaceAll("h","");lab=lab.replaceAll("t","");lab=lab.replaceAll("p","");lab=lab+Tinter[t2][t1];}
						else if(Tinter[t2][t1].equals("pt")){lab=lab.replaceAll("t","");lab=lab.replaceAll("p","");lab=lab+Tinter[t2][t1];}
						else if(Tinter[t2][t1].equals("ht")){lab=lab.replaceAll("h","");lab=lab.replaceAll("t","");lab=lab+Tinter[t2][t1];}
						else if (lab.indexOf(Tinter[t2][t1])==-1)
						{lab=lab+Tinter[t2][t1];}
					}
				}
			}
		}
		
		if (lab.length()==0){return "0";}else 
		{return Utils.unsortString(lab);}
	}
	
	/**
	 * Returns label2 followed by the characters of label1 that it lacks, with "0" as neutral:
	 * union("a","b") is "ba", the order the constructor relies on.
	 */
	public String union(String label1, String label2){
		if (label1.equals("0")){return label2;}
		else if(label2.equals("0")){return label1;}
		else{
			String lab=label2;
			for (int t=0; t<label1.length(); t++){
				if (label2.indexOf(label1.charAt(t))==-1){lab=lab+label1.charAt(t);}
			}
			return lab;
		}
	}
}
