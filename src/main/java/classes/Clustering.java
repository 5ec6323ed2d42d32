/*
 * Clusters the values of a 3-D volume with fuzzy, possibilistic and belief-mass (evidential)
 * updates, several of them weighting each voxel's neighbours through a kernel b. Callers alternate
 * an expectation method with a maximization method. The expectation method writes per-voxel
 * memberships into res or per-voxel Belief masses into masse (and m, t). The maximization method
 * recomputes centres from them: mu for the fuzzy methods, and v for the evidential ones, where
 * singleton r's centre sits at index 2^r. The criterion methods score the current state, and some
 * of them rewrite v first. Centres, cardinalities, priors, zeta and first_iter are static, so
 * every instance reads and writes the same values.
 */
package classes;

import ij.IJ;

import java.util.Arrays;


/**
 * An instance built by the nb_classe constructor has res but no Belief arrays, and one built by
 * the label constructor has masse, m and t but no res; the other family's methods then meet null
 * arrays.
 */
public class Clustering{

    /**
     * nb_classe is the class count for the fuzzy methods, or the length of classeLabel for the
     * label constructor; nbHypothese is the hypothesis count reported by Belief and sizes card,
     * prior, mu and v.
     */
    int nb_classe, nbHypothese;
    String classeLabel;
    /**
     * Hypothesis labels, indexed like card, prior, v and the Belief masses; the maximization
     * methods test them with Utils.isInclude to decide which masses feed which singleton centre.
     */
    String[] label;

    /**
     * Fuzzy memberships indexed [class][x][y][z]; expectation methods overwrite it, and
     * maximization and criterion methods read it, so it carries one step's result into the next.
     */
    public double[][][][] res;
    /**
     * Per-voxel belief masses for the evidential methods; index 0 always receives whatever the
     * other indices leave of 1.
     */
    public Belief[][][] masse;
    /**
     * Extra per-voxel beliefs read and written only by the msecm methods: m holds masses at their
     * own index, t holds them at mirrored indices nbHypothese-1-j.
     */
    public Belief[][][] m, t;
    /**
     * Static, so a constructor that assigns one of these replaces it for every instance. mu holds
     * fuzzy centres, v evidential centres (singleton r at 2^r), card the value Belief.card gives
     * each label, prior the weights of the prior variants.
     */
    public static double[] prior, mu, v, card;
    /**
     * Shared weight of the centre-proximity term; computeZeta_ContrainteDistance computes it and
     * secm_maximization_ContrainteDistance overwrites it with 400.0.
     */
    static double zeta = 0.0;
    /**
     * While true, the next JSECM_ContrainteDistance call computes zeta instead of the proximity
     * sum; computeZeta_ContrainteDistance sets it false for all instances at once.
     */
    static boolean first_iter = true;

    /**
     * Allocates nothing; the static arrays keep whatever an earlier constructor or caller left in
     * them.
     */
    public Clustering(){

    }
    /**
     * Sets up the fuzzy state: res sized [nb_classe][width][height][depth] and a new zeroed static
     * mu of nb_classe entries. With every centre at 0, each class gets membership 1/nb_classe for
     * a nonzero value, because all distance ratios are 1.
     */
    public Clustering(int width, int height, int depth, int nb_classe){

        this.nb_classe = nb_classe;
        this.res = new double[nb_classe][width][height][depth];
        this.mu = new double[nb_classe];
    }
    /**
     * Sets up the evidential state: one Belief per voxel in each of masse, t and m, all built from
     * classeLabel. It then sizes the static card, prior, mu and v from the first voxel's Belief,
     * so the volume needs at least one voxel.
     */
    public Clustering(int width, int height, int depth, String classeLabel){

        this.classeLabel = classeLabel;
        this.masse = new Belief[width][height][depth];
        this.t = new Belief[width][height][depth];
        this.m = new Belief[width][height][depth];

        this.nb_classe = classeLabel.length();

        for (int i = 0; i < width; i++){
            for (int j = 0; j < height; j++){
                for (int k = 0; k < depth; k++){
                    masse[i][j][k] = new Belief(classeLabel);
                    t[i][j][k] = new Belief(classeLabel);
                    m[i][j][k] = new Belief(classeLabel);
                }
            }
        }
        this.nbHypothese = masse[0][0][0].getNumberHypothese();
        card = new double[nbHypothese];
        prior = new double[nbHypothese];
        mu = new double[nbHypothese];

        this.label = masse[0][0][0].getLabel();
        for (int j = 0; j < nbHypothese; j++){
            this.card[j] = masse[0][0][0].card(this.label[j]);
            this.prior[j] = 1.0;
        }
        // Every prior starts at 1.0, then indices 1 and 2 become 0.75 and 0.25. These two writes
        // need nbHypothese of at least 3, or they throw ArrayIndexOutOfBoundsException.
        this.prior[1] = 0.75;
        this.prior[2] = 0.25;
        // v starts at zero for every hypothesis; the maximization methods fill the singleton
        // entries, and ecm_MAJbarycentre and several secm expectation methods derive the others.
        this.v = new double[nbHypothese];
    }

    /**
     * Fuzzy c-means membership step: each voxel with a nonnegative value gets nb_classe
     * memberships from the current mu through fcm_appartenance_compute. It reads only mu, writes
     * only res, and returns res itself.
     */
    public double[][][][] fcm_expectation(double[][][] value, double m){

        for (int i = 0; i < value.length; i++){
            for (int j = 0; j < value[0].length; j++) {
                for (int k = 0; k < value[0][0].length; k++) {
                    // A negative value marks a voxel left out of the clustering. It is pinned to
                    // class 0 with membership 1, so res stays a partition there, and
                    // fcm_maximization and fcm_criterion skip it.
                    if (value[i][j][k] >= 0) {
                        for (int cl=0; cl < nb_classe; cl++) {
                            res[cl][i][j][k] = fcm_appartenance_compute(value[i][j][k], m, cl);
                        }
                    }else{
                        res[0][i][j][k] = 1.0;
                        for (int cl = 1; cl < nb_classe; cl++) {
                            res[cl][i][j][k] = 0.0;
                        }
                    }
                }
            }
        }
        return this.res;
    }
    /**
     * Performs the same per-voxel update as fcm_expectation, pinning negative voxels to class 0 in
     * the same way, and returns res.
     */
    public double[][][][] fcm_expectation_voisinage(double[][][] value, double m){

        for (int i = 0; i < value.length; i++){
            for (int j = 0; j < value[0].length; j++) {
                for (int k = 0; k < value[0][0].length; k++) {
                    if (value[i][j][k] >= 0) {
                        for (int cl=0; cl < nb_classe; cl++) {
                            res[cl][i][j][k] = fcm_appartenance_compute(value[i][j][k], m, cl);
                        }
                    }else{
                        res[0][i][j][k] = 1.0;
                        for (int cl = 1; cl < nb_classe; cl++) {
                            res[cl][i][j][k] = 0.0;
                        }
                    }
                }
            }
        }
        return this.res;
    }
    /**
     * Fuzzy c-means objective: the sum over nonnegative voxels and classes of res^m times the
     * squared distance to mu[cl]. It uses the memberships from the last expectation call against
     * the current centres. Example: membership 0.9, m = 2, value 5 and centre 4 contribute 0.81 ×
     * 1 = 0.81.
     */
    public double fcm_criterion(double[][][] value, double m){
        double J = 0.0;
        double m_out;

        for (int i = 0; i < value.length; i++){
            for (int j = 0; j < value[0].length; j++) {
                for (int k = 0; k < value[0][0].length; k++) {
                    if (value[i][j][k] >= 0) {
                        m_out = 0.0;
                        for (int cl = 0; cl < nb_classe; cl++) {
                            // The product of the two absolute differences is the squared distance,
                            // which Math.abs leaves unchanged.
                            J += Math.pow(res[cl][i][j][k], m)*Math.abs(value[i][j][k] - mu[cl])*Math.abs(value[i][j][k] - mu[cl]);
                        }
                    }
                }
            }
        }
        return J;
    }

    /**
     * Possibilistic membership step: each class gets a scale nu, then each voxel gets a typicality
     * 1/(1 + (d²/nu)^(1/(m-1))) per class. Typicalities need not add up to 1 across classes.
     * Example: d² = 4, nu = 4 and m = 2 give 1/(1+1) = 0.5.
     */
    public double[][][][] pcm_expectation(double[][][] value, double m, int iter){
        double[] nuparam = new double[nb_classe];

        // After the first iteration, nu is the res^m-weighted mean squared distance to the class
        // centre, so res must already hold memberships from an earlier step; on iteration 0 every
        // nu is 1.
        if (iter != 0){
            for (int cl = 0; cl < nb_classe; cl++) {
                nuparam[cl] = 0.0;
                double somme = 0.0;
                for (int i = 0; i < value.length; i++){
                    for (int j = 0; j < value[0].length; j++) {
                        for (int k = 0; k < value[0][0].length; k++) {
                            if (value[i][j][k] >= 0) {
                                nuparam[cl] += Math.pow(res[cl][i][j][k],m) * Math.pow(value[i][j][k] - mu[cl],2.0);
                                somme += Math.pow(res[cl][i][j][k],m);
                            }
                        }
                    }
                }
                nuparam[cl] /= somme;
            }
        }else {
            for (int cl = 0; cl < nb_classe; cl++) {
                nuparam[cl] = 1.0;
            }
        }

        for (int i = 0; i < value.length; i++){
            for (int j = 0; j < value[0].length; j++) {
                for (int k = 0; k < value[0][0].length; k++) {
                    if (value[i][j][k] >= 0) {
                        for (int cl=0; cl < nb_classe; cl++) {
                            // A voxel at its centre gets 1, a voxel with d² equal to nu gets 0.5,
                            // and typicality falls toward 0 as the distance grows, for each class
                            // separately.
                            res[cl][i][j][k] = 1.0 / (1.0 + Math.pow((Math.pow(value[i][j][k] - mu[cl], 2.0) / nuparam[cl]), 1.0 / (m - 1)));
                        }
                    }else{
                        // Negative voxels get the same fixed pattern as in fcm_expectation: class
                        // 0 only.
                        res[0][i][j][k] = 1.0;
                        for (int cl = 1; cl < nb_classe; cl++) {
                            res[cl][i][j][k] = 0.0;
                        }
                    }
                }
            }
        }
        return this.res;
    }
    /**
     * Membership of value in class cl is 1 over the sum, across all classes, of (|value-mu[cl]| /
     * |value-mu[ccl]|)^(2/(m-1)). Example with mu = {0, 10}, value 2 and m = 2: class 0 gets
     * 1/((2/2)² + (2/8)²) ≈ 0.941. Class 1 gets 1/((8/2)² + 1) = 1/17 ≈ 0.059. The two memberships
     * add up to 1.
     */
    public double fcm_appartenance_compute(double value, double m, int cl){
        double somme = 0.0;
        for (int ccl=0; ccl < nb_classe; ccl++){
            // The square root of the square is the absolute distance. If value equals another
            // centre mu[ccl], that term divides by zero and becomes infinite, so the membership in
            // cl comes out as 0.
            somme += Math.pow((Math.pow(Math.pow(value-mu[cl],2.0),0.5)/Math.pow(Math.pow(value-mu[ccl],2.0),0.5)),2.0/(m-1.0));
        }
        return 1.0 / somme;
    }

    /**
     * Returns the same quantity as fcm_appartenance_compute for the same arguments.
     */
    public double fcm_appartenance_compute_voisinage(double value, double m, int cl){
        double somme = 0.0;
        for (int ccl=0; ccl < nb_classe; ccl++){
            somme += Math.pow((Math.pow(Math.pow(value-mu[cl],2.0),0.5)/Math.pow(Math.pow(value-mu[ccl],2.0),0.5)),2.0/(m-1.0));
        }
        return 1.0 / somme;
    }

    /**
     * Fuzzy c-means centre step: each mu[cl] becomes the res^m-weighted mean of the nonnegative
     * voxel values. mu is then sorted ascending, which renumbers classes by increasing centre
     * without reordering res; the next expectation call brings the memberships in line. Example:
     * updated centres {10, 2} are stored as {2, 10}.
     */
    public void fcm_maximization(double[][][] value, double m){

        for (int cl = 0; cl < nb_classe; cl++) {
            mu[cl] = 0.0;
            double somme = 0.0;
            for (int i = 0; i < value.length; i++){
                for (int j = 0; j < value[0].length; j++) {
                    for (int k = 0; k < value[0][0].length; k++) {
                        if (value[i][j][k] >= 0) {
                            mu[cl] += Math.pow(res[cl][i][j][k],m) * value[i][j][k];
                            somme += Math.pow(res[cl][i][j][k],m);
                        }
                    }
                }
            }
            mu[cl] /= somme;
        }
        Arrays.sort(mu);
    }
    /**
     * Performs the same weighted-mean centre update as fcm_maximization, ending with the same
     * ascending sort of mu.
     */
    public void fcm_maximization_voisinage(double[][][] value, double m){
        for (int cl = 0; cl < nb_classe; cl++) {
            mu[cl] = 0.0;
            double somme = 0.0;
            for (int i = 0; i < value.length; i++){
                for (int j = 0; j < value[0].length; j++) {
                    for (int k = 0; k < value[0][0].length; k++) {
                        if (value[i][j][k] >= 0) {
                            mu[cl] += Math.pow(res[cl][i][j][k],m) * value[i][j][k];
                            somme += Math.pow(res[cl][i][j][k],m);
                        }
                    }
                }
            }
            mu[cl] /= somme;
        }
        Arrays.sort(mu);
    }

    /**
     * Median variant of the centre step: each voxel is hard-assigned to its highest-membership
     * class, each centre becomes the median of the nonnegative values assigned to it, and mu is
     * then sorted ascending.
     */
    public void fcm_maximizationMedian(double[][][] value, double m){

        double [][][][]Q= new double[nb_classe][value.length][value[0].length][value[0][0].length];

        for (int i=0;i<value.length;i++)
            for (int ii=0;ii<value[0].length;ii++)
                for (int iii=0;iii<value[0][0].length;iii++)
                {
                    // The argmax uses a strict comparison, so on a tie the lowest class index
                    // wins, and Q becomes a one-hot indicator per voxel. Example: memberships
                    // {0.4, 0.4, 0.2} assign the voxel to class 0.
                    int indice=0;
                    Q[0][i][ii][iii]=0;
                    double maxi=res[0][i][ii][iii];
                    for (int j=1;j<nb_classe;j++)
                    {
                        Q[j][i][ii][iii]=0;
                        if (maxi<res[j][i][ii][iii]){
                            maxi=res[j][i][ii][iii]; indice=j;
                        }
                    }
                    // Negative voxels also receive a class here; medianConpute drops them when it
                    // collects values.
                    Q[indice][i][ii][iii]=1;
                }


        for (int j=0;j<nb_classe;j++)
        {
            mu[j]= medianConpute(value,Q[j]);
        }

        Arrays.sort(mu);
    }
    /**
     * Median of the values that are nonnegative and have an indicator of at least 0.5 in Q. It
     * counts the excluded voxels first, so the buffer gets exactly one slot per kept value. It
     * then fills and sorts the buffer and returns index n/2, the upper middle value when n is
     * even. Example: kept values {7, 1, 5, 3} sort to {1, 3, 5, 7}, giving 5. With no kept value,
     * the read at index 0 throws ArrayIndexOutOfBoundsException.
     */
    double medianConpute(double [][][] matr, double [][][] Q) {
        int sommeValWitchNotExist = 0;
        for (int i = 0; i < matr.length; i++)
            for (int j = 0; j < matr[0].length; j++)
                for (int k = 0; k < matr[0][0].length; k++)
                    if (matr[i][j][k] < 0 || Q[i][j][k]<0.5) {
                        sommeValWitchNotExist++;
                    }
        double v[] = new double[matr.length * matr[0].length * matr[0][0].length - sommeValWitchNotExist];

        int t = 0;
        for (int i = 0; i < matr.length; i++)
            for (int j = 0; j < matr[0].length; j++)
                for (int k = 0; k < matr[0][0].length; k++)

                   if (matr[i][j][k] >= 0 && Q[i][j][k]>=0.5)
                        v[t++] = matr[i][j][k];
        Arrays.sort(v);

        return
                v[(matr.length * matr[0].length * matr[0][0].length - sommeValWitchNotExist ) / 2];
    }

    /**
     * Evidential step without neighbours: for each voxel and each hypothesis j ≥ 1, the mass is
     * card[j]^(-α/(β-1)) · |x - v[j]|^(-2/(β-1)), divided by that expression summed over all j
     * plus δ^(-2/(β-1)). Mass 0 takes the remainder. v must already hold a centre at every index,
     * and negative values are not skipped here.
     */
    public Belief[][][] ecm_expectation(double[][][] value, double alpha, double beta, double delta, double m){


        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;
                    for (int j = 1; j < nbHypothese; j++) {
                        // The denominator does not depend on j and is rebuilt on each pass of the
                        // j loop; its δ term is what leaves room for mass 0. Example: α = 1, β =
                        // 2, δ = 10, v = {_, 0, 10, 5}, card = {_, 1, 1, 2} and x = 2 give terms
                        // 0.25, 0.0156 and 0.0556. Adding 0.01 gives 0.331, so the masses are
                        // 0.755, 0.047 and 0.168, with mass 0 about 0.030.
                        double denominateur = Math.pow(delta,-2/(beta-1));
                        for (int k = 1; k < nbHypothese; k++) {
                            denominateur += Math.pow(card[k],-alpha/(beta-1))*Math.pow(Math.abs(value[i][ii][iii]-v[k]),-2/(beta-1));
                        }
                        // When x equals v[j] exactly, that mass is set to 1 directly. The k loop
                        // then raises 0 to a negative power, making the denominator infinite, so
                        // every other hypothesis gets 0 and mass 0 ends at 0.
                        if ((value[i][ii][iii]-v[j])!=0)
                            masse[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1))*Math.pow(Math.abs(value[i][ii][iii]-v[j]),-2/(beta-1))) / denominateur, j);
                        else
                            masse[i][ii][iii].setMasse(1,j);
                        sommemasse += masse[i][ii][iii].getMasse(j);
                    }
                    masse[i][ii][iii].setMasse(1 - sommemasse, 0);
                }
            }
        }
        return masse;
    }

    /**
     * Spatial evidential step. Each hypothesis's distance is the kernel-weighted sum of squared
     * differences between neighbouring values and v[k]. The masses are card^(-α/(β-1)) / distance,
     * normalised over hypotheses 1 to nbHypothese-1. With no δ term, mass 0 keeps only rounding
     * error whenever the denominator is positive.
     */
    public Belief[][][] secm_expectation (double[][][] value, double alpha, double beta, double delta, double m, double [][][] b){

        double[] v_disj = new double[nbHypothese];
        // Each entry of v whose card exceeds 1.1 is rebuilt from lower entries with card below
        // 1.1. kro starts at k, and walking down, every such index that still fits in kro is
        // subtracted and contributes v[kjk]/card[k]. Example: for k = 3 with singletons at 2 and
        // 1, kro goes 3 → 1 → 0, so v[3] = (v[2] + v[1]) / card[3]. The change to the shared v
        // outlasts the call.
        for (int k = 1; k < nbHypothese; k++) {
            if (card[k] > 1.1) {
                int kro = k;
                for (int kjk = k - 1; kjk >= 1; kjk--) {
                    if (card[kjk] < 1.1 && (kro - kjk) >= 0) {
                        kro -= kjk;
                        v_disj[k] += v[kjk] / card[k];
                    }
                }
                v[k] = v_disj[k];
            }
        }

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;

                    double [] distance = new double[nbHypothese];

                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = 0;
                        // Two counters per axis: t runs over offsets from -len/2 to len/2 while g
                        // indexes b from 0, so b is centred on the voxel when each dimension is
                        // odd. Out-of-volume neighbours, and for an even dimension the extra index
                        // into b, throw an index exception; the empty catch swallows it, so they
                        // add nothing.
                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        // Kernel weights at or below 1e-6 are skipped.
                                        if (b[g][gg][ggg]>0.000001)
                                            distance[k] += b[g][gg][ggg] * (value[i + t][ii + tt][iii + ttt] - v[k]) * (value[i + t][ii + tt][iii + ttt] - v[k]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }
                    }
                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = distance[k];
                    }

                    // Only the squared distance enters, raised to -1. This matches
                    // ecm_expectation's |x - v|^(-2/(β-1)) only when β = 2. Example with two
                    // hypotheses of card 1 and distances 4 and 12: weights 0.25 and 0.0833 give
                    // masses 0.75 and 0.25.
                    double denominateur = 0.0;
                    for (int k = 1; k < nbHypothese; k++) {
                        denominateur += Math.pow(card[k],-alpha/(beta-1)) * Math.pow(distance[k],-1.0);
                    }

                    for (int j = 1; j < nbHypothese; j++) {
                        // A denominator that fails the positive test, NaN included, is logged, and
                        // each hypothesis j is given mass 1 instead.
                        if (denominateur>0.0)
                            masse[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1)) * Math.pow(distance[j],-1.0)) / denominateur,j);
                        else {
                            IJ.log("arf");
                            masse[i][ii][iii].setMasse(1,j);
                        }


                        sommemasse += masse[i][ii][iii].getMasse(j);
                    }
                    masse[i][ii][iii].setMasse(1.0 - sommemasse,0);
                }
            }
        }

        return masse;
    }

    /**
     * Two-part spatial step. It computes the same weights as secm_expectation and rebuilds the
     * shared v in the same way. It writes the weights into m directly and into t at mirrored
     * indices, then sets each mass in masse to m[j] + t[nbHypothese-1-j].
     */
    public Belief[][][] msecm_expectation (double[][][] value, double alpha, double beta, double delta, double gamma, double [][][] b){

        double[] v_disj = new double[nbHypothese];
        for (int k = 1; k < nbHypothese; k++) {
            if (card[k] > 1.1) {
                int kro = k;
                for (int kjk = k - 1; kjk >= 1; kjk--) {
                    if (card[kjk] < 1.1 && (kro - kjk) >= 0) {
                        kro -= kjk;
                        v_disj[k] += v[kjk] / card[k];
                    }
                }
                v[k] = v_disj[k];
            }
        }

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;

                    double [] distance = new double[nbHypothese];

                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = 0;
                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g][gg][ggg]>0.000001)
                                            distance[k] += b[g][gg][ggg] * (value[i + t][ii + tt][iii + ttt] - v[k]) * (value[i + t][ii + tt][iii + ttt] - v[k]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }
                    }
                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = distance[k];
                    }

                    double denominateur = 0.0;
                    for (int k = 1; k < nbHypothese; k++) {
                        denominateur += Math.pow(card[k],-alpha/(beta-1)) * Math.pow(distance[k],-1.0);
                    }
                    // The weight sum is added a second time, so the denominator is twice the sum
                    // of weights and each value written to m or t is half a normalised weight.
                    for (int k = 1; k < nbHypothese; k++) {
                        denominateur += Math.pow(card[k],-alpha/(beta-1)) * Math.pow(distance[k],-1.0);
                    }

                    for (int j = 1; j < nbHypothese; j++) {
                        if (denominateur>0.0) {

                            m[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1)) * Math.pow(distance[j],-1.0)) / denominateur,j);
                            // The first write stores the mirrored index's weight at j, and the
                            // second stores j's weight at the mirrored index. Over the whole loop,
                            // both writes put the same value at each index, so t[nbHypothese-1-j]
                            // equals m[j].
                            t[i][ii][iii].setMasse((Math.pow(card[nbHypothese-1-j],-alpha/(beta-1)) * Math.pow(distance[nbHypothese-1-j],-1.0)) / denominateur,j);
                            t[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1)) * Math.pow(distance[j],-1.0)) / denominateur,nbHypothese-1-j);
                        }
                        else {
                            IJ.log("arf");
                            masse[i][ii][iii].setMasse(1,j);
                        }

                        // sommemasse reads masse, which this first pass writes only in the
                        // fallback branch; the mass 0 set here is replaced by the second pass.
                        sommemasse += masse[i][ii][iii].getMasse(j);
                    }
                    masse[i][ii][iii].setMasse(1.0 - sommemasse,0);
                }
            }
        }

        IJ.log("une passe");
        // Second pass: with a positive denominator, masse[j] = m[j] + t[nbHypothese-1-j] = 2·w_j /
        // (2·Σw) = w_j / Σw, and mass 0 again takes the remainder. Example: weights 0.25 and
        // 0.0833 double to a denominator of 0.667. m then holds 0.375 and 0.125, and masse ends at
        // 0.75 and 0.25.
        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;
                    for (int j = 1; j < nbHypothese; j++) {
                        masse[i][ii][iii].setMasse(m[i][ii][iii].getMasse(j) + t[i][ii][iii].getMasse(nbHypothese-1-j),j);
                        sommemasse += masse[i][ii][iii].getMasse(j);
                    }
                    masse[i][ii][iii].setMasse(1.0 - sommemasse,0);
                }
            }
        }

        return masse;
    }

    /**
     * Performs the same centre rebuild and per-voxel mass computation as secm_expectation, writing
     * through this.masse.
     */
    public Belief[][][] secm_expectation_ContrainteDistance (double[][][] value, double alpha, double beta, double delta, double gamma, double [][][] b){

        double[] v_disj = new double[nbHypothese];
        for (int k = 1; k < nbHypothese; k++) {
            if (card[k] > 1.1) {
                int kro = k;
                for (int kjk = k - 1; kjk >= 1; kjk--) {
                    if (card[kjk] < 1.1 && (kro - kjk) >= 0) {
                        kro -= kjk;
                        v_disj[k] += v[kjk] / card[k];
                    }
                }
                v[k] = v_disj[k];
            }
        }

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;

                    double [] distance = new double[nbHypothese];

                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = 0;
                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g][gg][ggg]>0.000001)
                                            distance[k] += b[g][gg][ggg] * (value[i + t][ii + tt][iii + ttt] - v[k]) * (value[i + t][ii + tt][iii + ttt] - v[k]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }
                    }
                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = distance[k];
                    }

                    double denominateur = 0.0;
                    for (int k = 1; k < nbHypothese; k++) {
                        denominateur += Math.pow(card[k],-alpha/(beta-1)) * Math.pow(distance[k],-1.0);
                    }

                    for (int j = 1; j < nbHypothese; j++) {
                        if (denominateur>0.0)
                            this.masse[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1)) * Math.pow(distance[j],-1.0)) / denominateur,j);
                        else {
                            IJ.log("arf");
                            this.masse[i][ii][iii].setMasse(1,j);
                        }


                        sommemasse += this.masse[i][ii][iii].getMasse(j);
                    }
                    this.masse[i][ii][iii].setMasse(1.0 - sommemasse,0);
                }
            }
        }

        return this.masse;
    }

    /**
     * Spatial step that treats larger sets through the neighbourhood as a whole. Hypotheses with
     * card below 1.1 keep the kernel-weighted squared distance to v[k]. A hypothesis with card
     * above 1.1 uses (Σ b·(v_disj - x))² / bttt, with v_disj taken from its lower singletons; v
     * itself is not rewritten here.
     */
    public Belief[][][] secm_expectation_maContribution (double[][][] value, double alpha, double beta, double delta, double m, double [][][] b){

        double bt=0;
        int t=-b.length/2,g=0;
        while (t<=b.length/2) {
            int tt=-b[0].length/2,gg=0;
            while (tt<=b[0].length/2) {
                int ttt=-b[0][0].length/2,ggg=0;
                while (ttt<=b[0][0].length/2) {
                    if (b[g][gg][ggg]>0.000001)
                        bt+=b[g][gg][ggg];
                    ttt++;ggg++;
                }
                tt++;gg++;
            }
            t++;g++;
        }
        // v_disj is built with the same greedy walk as in secm_expectation, kept local, and left
        // at 0 for entries with card of 1.1 or less.
        double[] v_disj = new double[nbHypothese];
        for (int k = 1; k < nbHypothese; k++) {
            v_disj[k] = 0.0;
            if (card[k] > 1.1) {
                int kro = k;
                for (int kjk = k - 1; kjk >= 1; kjk--) {
                    if (card[kjk] < 1.1 && (kro - kjk) >= 0) {
                        kro -= kjk;
                        v_disj[k] += v[kjk] / card[k];
                    }
                }
            }
        }

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;

                    // bttt sums the kernel weights of neighbours inside the volume. Reading the
                    // value into montry throws for an out-of-range neighbour before its weight is
                    // added, so the catch leaves that weight out. Near a border, bttt is smaller
                    // than the full kernel sum.
                    double bttt=0;
                    int t1=-b.length/2,g1=0;
                    while (t1<=b.length/2) {
                        int tt=-b[0].length/2,gg=0;
                        while (tt<=b[0].length/2) {
                            int ttt=-b[0][0].length/2,ggg=0;
                            while (ttt<=b[0][0].length/2) {
                                try {
                                    if (b[g1][gg][ggg]>0.000001){
                                        double montry=-value[i + t1][ii + tt][iii + ttt];
                                        bttt+=b[g1][gg][ggg];
                                    }
                                }catch (Exception e){}
                                ttt++;ggg++;
                            }
                            tt++;gg++;
                        }
                        t1++;g1++;
                    }
                    double [] distance = new double[nbHypothese];

                    // For a set, the distance starts at v_disj·bttt, and each in-volume neighbour
                    // then subtracts its weighted value, leaving Σ b·(v_disj - x).
                    for(int k=1;k<nbHypothese;k++) {
                        if (card[k]>1.1)
                            distance[k] =  v_disj[k]*bttt;
                        else
                            distance[k] = 0;
                        int t2=-b.length/2,g2=0;
                        while (t2<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g2][gg][ggg]>0.000001) {
                                            if (card[k]<1.1)
                                                distance[k] +=  b[g2][gg][ggg] * (value[i + t2][ii + tt][iii + ttt] - v[k]) * (value[i + t2][ii + tt][iii + ttt] - v[k]);
                                            else
                                                distance[k] += -value[i + t2][ii + tt][iii + ttt] * b[g2][gg][ggg];
                                        }
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t2++;g2++;
                        }
                    }
                    // The set's weighted difference is squared and divided by bttt. Example:
                    // weights 1 and 1 (bttt = 2), neighbour values 4 and 6 and v_disj 3 give (3-4)
                    // + (3-6) = -4, hence 16/2 = 8. A per-voxel squared distance would give 1 + 9
                    // = 10.
                    for(int k=1;k<nbHypothese;k++) {
                        if (card[k]>1.1)
                            distance[k] = distance[k] * distance[k]/bttt;
                        else
                            distance[k] = distance[k];
                    }

                    double denominateur = 0.0;
                    for (int k = 1; k < nbHypothese; k++) {
                        denominateur += Math.pow(card[k],-alpha/(beta-1)) * Math.pow(distance[k],-1.0);
                    }
                    // Logs the distances and masses of hypotheses 1 to 3 for the voxel at x = y =
                    // 77 in every slice. This needs nbHypothese of at least 4 whenever the volume
                    // reaches that position.
                    if (i==77&&ii==77)
                    {
                        IJ.log("dist  : " + distance[1] + "   "+ distance[2]+"   "+ distance[3]);
                        IJ.log("masse : " + Math.pow(card[1],-alpha/(beta-1)) * Math.pow(distance[1],-1.0) / denominateur + "  "+Math.pow(card[2],-alpha/(beta-1)) * Math.pow(distance[2],-1.0) / denominateur+"  "+Math.pow(card[3],-alpha/(beta-1)) * Math.pow(distance[3],-1.0) / denominateur);
                    }
                    for (int j = 1; j < nbHypothese; j++) {
                        if (denominateur>0.0)
                            masse[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1)) * Math.pow(distance[j],-1.0)) / denominateur,j);
                        else {
                            IJ.log("arf");
                            masse[i][ii][iii].setMasse(1,j);
                        }


                        sommemasse += masse[i][ii][iii].getMasse(j);
                    }
                    masse[i][ii][iii].setMasse(1.0 - sommemasse,0);
                }
            }
        }

        return masse;
    }

    /**
     * Variant of secm_expectation_maContribution that gives every hypothesis the neighbourhood
     * form: each distance is (Σ b·(v_disj[k] - x))² / bttt, with v left unchanged.
     */
    public Belief[][][] secm_expectation_maContribution2 (double[][][] value, double alpha, double beta, double delta, double m, double [][][] b){

        double bt=0;
        int t=-b.length/2,g=0;
        while (t<=b.length/2) {
            int tt=-b[0].length/2,gg=0;
            while (tt<=b[0].length/2) {
                int ttt=-b[0][0].length/2,ggg=0;
                while (ttt<=b[0][0].length/2) {
                    if (b[g][gg][ggg]>0.000001)
                        bt+=b[g][gg][ggg];
                    ttt++;ggg++;
                }
                tt++;gg++;
            }
            t++;g++;
        }
        double[] v_disj = new double[nbHypothese];
        for (int k = 1; k < nbHypothese; k++) {
            v_disj[k] = 0.0;
            if (card[k] > 1.1) {
                int kro = k;
                for (int kjk = k - 1; kjk >= 1; kjk--) {
                    if (card[kjk] < 1.1 && (kro - kjk) >= 0) {
                        kro -= kjk;
                        v_disj[k] += v[kjk] / card[k];
                    }
                }
            }
            else
            {
                // Entries with card of 1.1 or less get their own centre divided by card[k], so the
                // single formula below covers all hypotheses.
                v_disj[k] += v[k]/card[k];
            }
        }

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;

                    double [] distance = new double[nbHypothese];
                    double bttt=0;
                    int t1=-b.length/2,g1=0;
                    while (t1<=b.length/2) {
                        int tt=-b[0].length/2,gg=0;
                        while (tt<=b[0].length/2) {
                            int ttt=-b[0][0].length/2,ggg=0;
                            while (ttt<=b[0][0].length/2) {
                                try {
                                    if (b[g1][gg][ggg]>0.000001){
                                        double montry=-value[i + t1][ii + tt][iii + ttt];
                                        bttt+=b[g1][gg][ggg];
                                    }
                                }catch (Exception e){}
                                ttt++;ggg++;
                            }
                            tt++;gg++;
                        }
                        t1++;g1++;
                    }
                    // bttt counts only in-volume neighbours, as in
                    // secm_expectation_maContribution, so the starting value v_disj·bttt and the
                    // subtracted neighbour values cover the same voxels.
                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] =  v_disj[k]*bttt;
                        int t2=-b.length/2,g2=0;
                        while (t2<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g2][gg][ggg]>0.000001)
                                            distance[k] +=  -value[i + t2][ii + tt][iii + ttt]*b[g2][gg][ggg];
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t2++;g2++;
                        }
                    }
                    // Example: v_disj 3 and two in-volume neighbours of weight 0.5 with values 2
                    // and 5 give 3·1 - (1 + 2.5) = -0.5. Squaring and dividing by bttt = 1 gives
                    // 0.25.
                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = distance[k]*distance[k]/bttt;
                    }

                    double denominateur = 0.0;
                    for (int k = 1; k < nbHypothese; k++) {
                        denominateur += Math.pow(card[k],-alpha/(beta-1)) * Math.pow(distance[k],-1.0);
                    }

                    for (int j = 1; j < nbHypothese; j++) {
                        if (denominateur>0.0)
                            masse[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1)) * Math.pow(distance[j],-1.0)) / denominateur,j);
                        else {
                            IJ.log("arf");
                            masse[i][ii][iii].setMasse(1,j);
                        }


                        sommemasse += masse[i][ii][iii].getMasse(j);
                    }
                    masse[i][ii][iii].setMasse(1.0 - sommemasse,0);
                }
            }
        }

        return masse;
    }

    /**
     * Spatial step like secm_expectation, rewriting v the same way, with each hypothesis's weight
     * also multiplied by prior[k]^(-1/(β-1)), so a smaller prior draws more mass. Example with β =
     * 2: priors 0.75 and 0.25 scale the weights by 1.33 and 4.
     */
    public Belief[][][] secm_expectation_prior (double[][][] value, double alpha, double beta, double delta, double m, double [][][] b){

        double[] v_disj = new double[nbHypothese];

        for (int k = 1; k < nbHypothese; k++) {
            if (card[k] > 1.1) {
                int kro = k;
                for (int kjk = k - 1; kjk >= 1; kjk--) {
                    if (card[kjk] < 1.1 && (kro - kjk) >= 0) {
                        kro -= kjk;
                        v_disj[k] += v[kjk] / card[k];
                    }
                }
                v[k] = v_disj[k];
            }
        }

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    double sommemasse = 0.0;

                    double [] distance = new double[nbHypothese];

                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = 0;
                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g][gg][ggg]>0.000001)
                                            distance[k] += b[g][gg][ggg] * (value[i + t][ii + tt][iii + ttt] - v[k]) * (value[i + t][ii + tt][iii + ttt] - v[k]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }
                    }
                    for(int k=1;k<nbHypothese;k++) {
                        distance[k] = distance[k];
                    }

                    double denominateur = 0.0;
                    for (int k = 1; k < nbHypothese; k++) {
                        denominateur += Math.pow(card[k],-alpha/(beta-1)) * Math.pow(prior[k],-1.0/(beta-1)) * Math.pow(distance[k],-1.0);
                    }

                    for (int j = 1; j < nbHypothese; j++) {
                        if (denominateur>0.0)
                            masse[i][ii][iii].setMasse((Math.pow(card[j],-alpha/(beta-1)) * Math.pow(prior[j],-1.0/(beta-1)) * Math.pow(distance[j],-1.0)) / denominateur,j);
                        else {
                            IJ.log("arf");
                            masse[i][ii][iii].setMasse(1,j);
                        }


                        sommemasse += masse[i][ii][iii].getMasse(j);
                    }
                    masse[i][ii][iii].setMasse(1 - sommemasse,0);
                }
            }
        }

        return masse;
    }

    /**
     * Recomputes v for every hypothesis: v[j] becomes the sum of tmp[k]/card[j] over indices k
     * from 1 to nbHypothese-2 whose card is exactly 1.0 and whose label is included in label[j].
     * tmp is filled as the outer loop advances, so only indices k ≤ j contribute saved values.
     * Example: if label[1] and label[2] are both included in label[3], with v[1] = 2, v[2] = 10
     * and card[3] = 2, v[3] becomes 6.
     */
    public void ecm_MAJbarycentre(){
        double[] tmp = new double[nbHypothese];
        for (int j = 0; j < nbHypothese; j++){
            // The old value is saved before the entry is zeroed, so later entries can still read
            // it from tmp.
            tmp[j]=v[j];
            v[j] = 0.0;
            for (int k = 1; k < nbHypothese-1; k++){
                if (card[k]==1.0 && Utils.isInclude(label[k],label[j])){
                    v[j] += tmp[k] / (card[j]);
                }
            }
        }
    }

    /**
     * Sets each prior[j] to 1 minus the mean mass of hypothesis j over all voxels, negative-valued
     * ones included. It then overrides prior[3] with prior[1] + prior[2] and logs indices 1 to 3,
     * which needs nbHypothese of at least 4. Example: a mean mass of 0.3 gives a prior of 0.7.
     */
    public void secm_prior_computation (double[][][] value){

        double sommetot=value.length * value[0].length * value[0][0].length;
        for (int j = 0; j < nbHypothese; j++) {
            prior [j]=0;
            for (int i = 0; i < value.length; i++){
                for (int ii = 0; ii < value[0].length; ii++) {
                    for (int iii = 0; iii < value[0][0].length; iii++) {
                        prior [j]+=masse[i][ii][iii].getMasse(j);

                    }
                }
            }
            prior [j]/=sommetot;
            prior [j] = 1-prior [j];
        }
        prior[3]=prior[1]+prior[2];
        IJ.log("prior (1)="+prior[1]);
        IJ.log("prior (2)="+prior[2]);
        IJ.log("prior (3)="+prior[3]);
    }

    /**
     * Spatial evidential objective. It first calls ecm_MAJbarycentre, which rewrites the shared v.
     * It then sums card^α · mass^β · weight · (neighbour value - v[j])² over voxels, hypotheses j
     * ≥ 1 and in-volume neighbours. Example: card 2, α = 1, mass 0.5, β = 2, weight 1 and
     * difference 3 add 2·0.25·9 = 4.5.
     */
    public double JSECM(double[][][] value, double alpha, double beta, double delta, double m, double [][][] b){
        ecm_MAJbarycentre();
        double J = 0.0;


        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    for (int j = 1; j < nbHypothese; j++) {

                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g][gg][ggg]>0.000001)
                                            J += Math.pow(card[j],alpha) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * b[g][gg][ggg]*(value[i + t][ii + tt][iii + ttt] - v[j]) * (value[i + t][ii + tt][iii + ttt] - v[j]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }

                    }
                }
            }
        }

        return J;
    }

    /**
     * Objective without neighbours. It also refreshes v through ecm_MAJbarycentre, then sums
     * card^α · mass^β · (value - v[j])² over voxels and hypotheses j ≥ 1.
     */
    public double JECM(double[][][] value, double alpha, double beta, double delta, double m){
        ecm_MAJbarycentre();
        double J = 0.0;
        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    for (int j = 1; j < nbHypothese; j++) {
                        try {
                            J += Math.pow(card[j],alpha) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * (value[i][ii][iii] - v[j]) * (value[i][ii][iii] - v[j]);
                        } catch (Exception e){}
                    }
                }
            }
        }

        return J;
    }
    /**
     * Computes zeta as the kernel-weighted squared differences between each voxel's own value and
     * each singleton centre v[j]. It is divided by the number of ordered singleton pairs and by nbHypothese - 1, and
     * stored in the shared static zeta. Sets that are not singletons are skipped.
     */
    public void computeZeta_ContrainteDistance(double[][][] value, double alpha, double beta, double delta, double gamma, double [][][] b) {
        // Starts the sum from 0; zeta is static, so a value from an earlier call or another
        // instance is discarded.
        zeta = 0;

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    for (int j = 1; j < nbHypothese; j++) {

                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        // Only the voxel's own value enters, so each singleton
                                        // term is its squared distance times the sum of the kernel
                                        // weights that pass the threshold.
                                        if (b[g][gg][ggg]>0.000001 && card[j] < 1.1)
                                            zeta += b[g][gg][ggg]*(value[i][ii][iii] - v[j])*(value[i][ii][iii] - v[j]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }
                    }
                }
            }
        }

        String[] labelSingl = masse[0][0][0].getLabel(1);
        int nbSingleton = labelSingl.length;
        double count = 0.0;
        // count is the number of ordered pairs of distinct singletons, nbSingleton·(nbSingleton -
        // 1): 2 for two singletons, 6 for three.
        for (int k =0; k < nbSingleton; k++){
            double d = 0.0;
            for (int r=0; r < nbSingleton; r++){
                if (r!=k){
                    count+=1;
                }
            }
        }
        IJ.write("count : "+count+" "+zeta);
        zeta /= count;

        // Example: a raw sum of 1200 with three singletons and nbHypothese 8 gives 1200/6/7 ≈
        // 28.6.
        zeta /= (double)(nbHypothese-1);
        first_iter = false;
    }
    /**
     * Spatial objective with a centre-proximity term. It refreshes v through ecm_MAJbarycentre and
     * accumulates J1 as JSECM does. On the first call it sets zeta through
     * computeZeta_ContrainteDistance; later calls accumulate γ·ζ·exp(-(v_r - v_k)²) over ordered
     * singleton pairs. It returns nothing, so its lasting effects are the new v and, on the first
     * call, zeta and first_iter.
     */
    public void JSECM_ContrainteDistance(double[][][] value, double alpha, double beta, double delta, double gamma, double [][][] b){
        ecm_MAJbarycentre();
        double J1 = 0.0;

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    for (int j = 1; j < nbHypothese; j++) {

                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g][gg][ggg]>0.000001)
                                            J1 += Math.pow(card[j],alpha) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * b[g][gg][ggg]*(value[i + t][ii + tt][iii + ttt] - v[j]) * (value[i + t][ii + tt][iii + ttt] - v[j]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }
                    }
                }
            }
        }

        if (first_iter==false){

            double J2 = 0.0;
            double J3 = 0.0;

            String[] labelSingl = masse[0][0][0].getLabel(1);
            int nbSingleton = labelSingl.length;
            double count = 0.0;
            for (int k =0; k < nbSingleton; k++){
                double d = 0.0;
                for (int r=0; r < nbSingleton; r++){
                    if (r!=k){
                        count+=1;
                        // Close centres make the exponential near 1, and distant ones near 0.
                        // Example: γ = 1, ζ = 2 and centres 1 apart give 2·e^-1 ≈ 0.736 per
                        // ordered pair.
                        J2 += gamma * zeta * Math.exp(-Math.pow(v[(int)Math.pow(2,r)] - v[(int)Math.pow(2,k)],2.0));
                    }
                }
            }

        } else {
            computeZeta_ContrainteDistance(value, alpha, beta, delta, gamma, b);
            first_iter = false;
        }

    }
    /**
     * Prior-weighted objective: refreshes v through ecm_MAJbarycentre, then accumulates card^α ·
     * prior[j] · mass^β · (own value - v[j])² for each kernel weight above the threshold. Because
     * only the voxel's own value is read, the kernel acts as a multiplier. The result stays in
     * local J.
     */
    public void JSECM_prior(double[][][] value, double alpha, double beta, double delta, double m, double [][][] b){

        double bt=0;
        int t1=-b.length/2,g1=0;
        while (t1<=b.length/2) {
            int tt=-b[0].length/2,gg=0;
            while (tt<=b[0].length/2) {
                int ttt=-b[0][0].length/2,ggg=0;
                while (ttt<=b[0][0].length/2) {
                    try {
                        if (b[g1][gg][ggg]>0.000001)
                            bt+=b[g1][gg][ggg];
                    }catch (Exception e){}
                    ttt++;ggg++;
                }
                tt++;gg++;
            }
            t1++;g1++;
        }

        ecm_MAJbarycentre();
        double J = 0.0;

        for (int i = 0; i < value.length; i++){
            for (int ii = 0; ii < value[0].length; ii++) {
                for (int iii = 0; iii < value[0][0].length; iii++) {
                    for (int j = 1; j < nbHypothese; j++) {
                        int t=-b.length/2,g=0;
                        while (t<=b.length/2) {
                            int tt=-b[0].length/2,gg=0;
                            while (tt<=b[0].length/2) {
                                int ttt=-b[0][0].length/2,ggg=0;
                                while (ttt<=b[0][0].length/2) {
                                    try {
                                        if (b[g][gg][ggg]>0.000001)
                                            J += Math.pow(card[j],alpha) * Math.pow(prior[j],1.0) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * b[g][gg][ggg]*(value[i][ii][iii] - v[j]) * (value[i][ii][iii] - v[j]);
                                    }catch (Exception e){}
                                    ttt++;ggg++;
                                }
                                tt++;gg++;
                            }
                            t++;g++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Centre step for ecm_expectation: builds the normal equations H·c = B for the singleton
     * centres, solves them and writes centre r to v[2^r]. H[k][l] sums card^(α-2)·mass^β over
     * voxels and over hypotheses whose label includes both singletons k and l. B[l] sums
     * card^(α-1)·mass^β·value over hypotheses including singleton l. Only the singleton entries of
     * v change.
     */
    public void ecm_maximization(double[][][] value, double alpha, double beta, double delta, double m){

        double[][] H = new double[nb_classe][nb_classe];
        String[] labelSingl = masse[0][0][0].getLabel(1);
        int nbSingleton = labelSingl.length;

        // H and B have nb_classe rows, so the number of singleton labels must not exceed
        // nb_classe.
        for (int k=0;k<nbSingleton;k++){
            for (int l=0;l<nbSingleton;l++){
                H[k][l]=0;
                for (int j=0;j<nbHypothese;j++)
                    if (Utils.isInclude(Utils.union(labelSingl[k],labelSingl[l]),label[j]))
                        for (int i=0;i<value.length;i++)
                            for (int ii=0;ii<value[0].length;ii++)
                                for (int iii=0;iii<value[0][0].length;iii++)
                                    H[k][l] += Math.pow(card[j],alpha-2) * Math.pow(masse[i][ii][iii].getMasse(j),beta);
            }
        }

        double[] B = new double[nb_classe];

        for (int l=0;l<nbSingleton;l++)
        {
            B[l]=0.0;
            for (int j=0;j<nbHypothese;j++)
                if (Utils.isInclude(labelSingl[l],label[j]))
                    for (int i=0;i<value.length;i++)
                        for (int ii=0;ii<value[0].length;ii++)
                            for (int iii=0;iii<value[0][0].length;iii++)
                                B[l] += Math.pow(card[j],alpha-1) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * value[i][ii][iii];
        }

        // Two singletons use closed-form elimination. Example: H = [[2,1],[1,2]] and B = [4,5]
        // give v[1] = (4 - 5/2)/(2 - 1/2) = 1 and v[2] = (5 - 4/2)/(2 - 1/2) = 2, which satisfy
        // both rows.
        if (nbSingleton==2) {
            v[(int)Math.pow(2,0)] = (B[0] - H[0][1] * B[1] / H[1][1]) / (H[0][0] - H[1][0] * H[0][1] / H[1][1]);
            v[(int)Math.pow(2,1)] = (B[1] - H[1][0] * B[0] / H[0][0]) / (H[1][1] - H[0][1] * H[1][0] / H[0][0]);
        } else if (nbSingleton==3){


            // Three singletons: the third unknown is eliminated first, leaving a 2×2 system
            // H11..H22 with right side B1, B2 that is solved like the two-singleton case. The
            // third centre is then back-substituted from the last row, and every step divides by
            // H[2][2].
            double H11 = H[0][0] - H[0][2] * H[2][0] / H[2][2];
            double H12 = H[0][1] - H[0][2] * H[2][1] / H[2][2];
            double H21 = H[1][0] - H[1][2] * H[2][0] / H[2][2];
            double H22 = H[1][1] - H[1][2] * H[2][1] / H[2][2];

            double B1 = B[0] - H[0][2] * B[2] / H[2][2];
            double B2 = B[1] - H[1][2] * B[2] / H[2][2];

            v[(int)Math.pow(2,0)] = (B1 - B2 * H12 / H22) / (H11 - H12 * H21 / H22);

            v[(int)Math.pow(2,1)] = (B2 - B1 * H21 / H11) / (H22 - H21 * H12 / H11);
            v[(int)Math.pow(2,2)] = B[2] / H[2][2] - H[2][0] * v[(int)Math.pow(2,0)] / H[2][2] - H[2][1] * v[(int)Math.pow(2,1)] / H[2][2];
        }else{

            new GaussianElimination();
            // More singletons: the result of GaussianElimination.lsolve is sorted ascending before
            // it is stored, so v[2^r] receives the r-th smallest component rather than the r-th
            // component.
            double[] vv = GaussianElimination.lsolve(H,B);
            Arrays.sort(vv);

            for (int r = 0; r < nb_classe; r++){
                v[(int)Math.pow(2, r)] = vv[r];
            }

        }

    }

    /**
     * Centre step for the spatial mass methods, using the same normal equations as
     * ecm_maximization. Each voxel's H term is scaled by bttt, its sum of in-volume kernel
     * weights, and B uses kernel-weighted neighbour values. After solving, the singleton centres
     * are reordered ascending.
     */
    public void secm_maximization(double[][][] value, double alpha, double beta, double delta, double m, double[][][] b){
        double[][] H = new double[nb_classe][nb_classe];
        String[] labelSingl = masse[0][0][0].getLabel(1);
        int nbSingleton = labelSingl.length;

        for (int k=0;k<nbSingleton;k++){
            for (int l=0;l<nbSingleton;l++){
                H[k][l]=0;
                for (int j=0;j<nbHypothese;j++)
                    if (Utils.isInclude(Utils.union(labelSingl[k],labelSingl[l]),label[j]))
                        for (int i=0;i<value.length;i++)
                            for (int ii=0;ii<value[0].length;ii++)
                                for (int iii=0;iii<value[0][0].length;iii++) {
                                    double bttt=0;
                                    int t=-b.length/2,g=0;
                                    while (t<=b.length/2) {
                                        int tt=-b[0].length/2,gg=0;
                                        while (tt<=b[0].length/2) {
                                            int ttt=-b[0][0].length/2,ggg=0;
                                            while (ttt<=b[0][0].length/2) {
                                                try {
                                                    // Reading the neighbour value throws before the
                                                    // weight is added when the neighbour lies outside
                                                    // the volume, so bttt counts only in-volume weights.
                                                    if (b[g][gg][ggg]>0.000001){
                                                        double montry=value[i + t][ii + tt][iii + ttt];
                                                        bttt+=b[g][gg][ggg];
                                                    }
                                                }catch (Exception e){}
                                                ttt++;ggg++;
                                            }
                                            tt++;gg++;
                                        }
                                        t++;g++;
                                    }
                                    H[k][l] += Math.pow(card[j],alpha-2) * Math.pow(masse[i][ii][iii].getMasse(j),beta)*bttt;
                                }
            }
        }

        double[] B = new double[nb_classe];

        for (int l=0;l<nbSingleton;l++)
        {
            B[l]=0.0;
            for (int j=0;j<nbHypothese;j++)
                if (Utils.isInclude(labelSingl[l],label[j]))
                    for (int i=0;i<value.length;i++)
                        for (int ii=0;ii<value[0].length;ii++)
                            for (int iii=0;iii<value[0][0].length;iii++) {
                                // B[l] adds each in-volume neighbour's value times its kernel
                                // weight, the counterpart of the bttt factor in H.
                                int t=-b.length/2,g=0;
                                while (t<=b.length/2) {
                                    int tt=-b[0].length/2,gg=0;
                                    while (tt<=b[0].length/2) {
                                        int ttt=-b[0][0].length/2,ggg=0;
                                        while (ttt<=b[0][0].length/2) {
                                            try {
                                                if (b[g][gg][ggg]>0.000001)
                                                    B[l] += Math.pow(card[j],alpha-1) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * value[i+t][ii+tt][iii+ttt] * b[g][gg][ggg];
                                            }catch (Exception e){}
                                            ttt++;ggg++;
                                        }
                                        tt++;gg++;
                                    }
                                    t++;g++;
                                }
                            }
        }

        if (nbSingleton==2) {
            v[(int)Math.pow(2,0)] = (B[0] - H[0][1] * B[1] / H[1][1]) / (H[0][0] - H[1][0] * H[0][1] / H[1][1]);
            v[(int)Math.pow(2,1)] = (B[1] - H[1][0] * B[0] / H[0][0]) / (H[1][1] - H[0][1] * H[1][0] / H[0][0]);
            // Keeps v[1] ≤ v[2], so singleton 0 always holds the lower centre.
            if (v[(int)Math.pow(2,1)]<v[(int)Math.pow(2,0)])
            {
                double tmp=v[(int)Math.pow(2,1)];
                v[(int)Math.pow(2,1)]=v[(int)Math.pow(2,0)];
                v[(int)Math.pow(2,0)]=tmp;
            }
        } else if (nbSingleton==3){
            double H11 = H[0][0] - H[0][2] * H[2][0] / H[2][2];
            double H12 = H[0][1] - H[0][2] * H[2][1] / H[2][2];
            double H21 = H[1][0] - H[1][2] * H[2][0] / H[2][2];
            double H22 = H[1][1] - H[1][2] * H[2][1] / H[2][2];

            double B1 = B[0] - H[0][2] * B[2] / H[2][2];
            double B2 = B[1] - H[1][2] * B[2] / H[2][2];

            v[(int)Math.pow(2,0)] = (B1 - B2 * H12 / H22) / (H11 - H12 * H21 / H22);

            v[(int)Math.pow(2,1)] = (B2 - B1 * H21 / H11) / (H22 - H21 * H12 / H11);
            v[(int)Math.pow(2,2)] = B[2] / H[2][2] - H[2][0] * v[(int)Math.pow(2,0)] / H[2][2] - H[2][1] * v[(int)Math.pow(2,1)] / H[2][2];

            // Three compare-and-swap steps sort v[1], v[2] and v[4] ascending. Example: (5, 1, 3)
            // becomes (1, 5, 3), then (1, 3, 5), and the last check leaves it unchanged.
            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
            if (v[2]>v[4])
            {
                double tmp=v[2];
                v[2]=v[4];
                v[4]=tmp;
            }
            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
        }else{

            new GaussianElimination();
            double[] vv = GaussianElimination.lsolve(H,B);
            Arrays.sort(vv);
            for (int r = 0; r < nb_classe; r++){
                v[(int)Math.pow(2, r)] = vv[r];
            }

        }

    }

    /**
     * Centre step paired with msecm_expectation. H and B are built from m as in secm_maximization,
     * then matching terms from t are added, pairing t's mass at j with the label and card at
     * nbHypothese-1-j. Solving and ordering follow secm_maximization; more than three singletons
     * log a message and throw UnsupportedOperationException.
     */
    public void msecm_maximization(double[][][] value, double alpha, double beta, double delta, double gamma, double[][][] b){
        double[][] H = new double[nb_classe][nb_classe];
        String[] labelSingl = m[0][0][0].getLabel(1);
        int nbSingleton = labelSingl.length;

        for (int k=0;k<nbSingleton;k++){
            for (int l=0;l<nbSingleton;l++){
                H[k][l]=0;
                for (int j=0;j<nbHypothese;j++)
                    if (Utils.isInclude(Utils.union(labelSingl[k],labelSingl[l]),label[j]))
                        for (int i=0;i<value.length;i++)
                            for (int ii=0;ii<value[0].length;ii++)
                                for (int iii=0;iii<value[0][0].length;iii++) {
                                    double bttt=0;
                                    int t=-b.length/2,g=0;
                                    while (t<=b.length/2) {
                                        int tt=-b[0].length/2,gg=0;
                                        while (tt<=b[0].length/2) {
                                            int ttt=-b[0][0].length/2,ggg=0;
                                            while (ttt<=b[0][0].length/2) {
                                                try {
                                                    if (b[g][gg][ggg]>0.000001){
                                                        double montry=value[i + t][ii + tt][iii + ttt];
                                                        bttt+=b[g][gg][ggg];
                                                    }
                                                }catch (Exception e){}
                                                ttt++;ggg++;
                                            }
                                            tt++;gg++;
                                        }
                                        t++;g++;
                                    }
                                    H[k][l] += Math.pow(card[j],alpha-2) * Math.pow(m[i][ii][iii].getMasse(j),beta)*bttt;
                                }
            }
        }

        // HT mirrors H: t's hypothesis j counts for the singleton pair when label[nbHypothese-1-j]
        // includes both, weighted by card[nbHypothese-1-j]^(α-2).
        double[][] HT = new double[nb_classe][nb_classe];
        for (int k=0;k<nbSingleton;k++){
            for (int l=0;l<nbSingleton;l++){
                HT[k][l]=0;
                for (int j=0;j<nbHypothese;j++)
                    if (Utils.isInclude(Utils.union(labelSingl[k],labelSingl[l]),label[nbHypothese-1-j]))
                        for (int i=0;i<value.length;i++)
                            for (int ii=0;ii<value[0].length;ii++)
                                for (int iii=0;iii<value[0][0].length;iii++) {
                                    double bttt=0;
                                    int t=-b.length/2,g=0;
                                    while (t<=b.length/2) {
                                        int tt=-b[0].length/2,gg=0;
                                        while (tt<=b[0].length/2) {
                                            int ttt=-b[0][0].length/2,ggg=0;
                                            while (ttt<=b[0][0].length/2) {
                                                try {
                                                    if (b[g][gg][ggg]>0.000001){
                                                        double montry=value[i + t][ii + tt][iii + ttt];
                                                        bttt+=b[g][gg][ggg];
                                                    }
                                                }catch (Exception e){}
                                                ttt++;ggg++;
                                            }
                                            tt++;gg++;
                                        }
                                        t++;g++;
                                    }
                                    HT[k][l] += Math.pow(card[nbHypothese-1-j],alpha-2) * Math.pow(this.t[i][ii][iii].getMasse(j),beta)*bttt;
                                }
            }
        }
        // Adding the two systems fits the centres to both sets of masses at once.
        for (int k=0;k<nbSingleton;k++)
            for (int l=0;l<nbSingleton;l++)
                H[k][l]+=HT[k][l];


        double[] B = new double[nb_classe];

        for (int l=0;l<nbSingleton;l++)
        {
            B[l]=0.0;
            for (int j=0;j<nbHypothese;j++)
                if (Utils.isInclude(labelSingl[l],label[j]))
                    for (int i=0;i<value.length;i++)
                        for (int ii=0;ii<value[0].length;ii++)
                            for (int iii=0;iii<value[0][0].length;iii++) {
                                int t=-b.length/2,g=0;
                                while (t<=b.length/2) {
                                    int tt=-b[0].length/2,gg=0;
                                    while (tt<=b[0].length/2) {
                                        int ttt=-b[0][0].length/2,ggg=0;
                                        while (ttt<=b[0][0].length/2) {
                                            try {
                                                if (b[g][gg][ggg]>0.000001)
                                                    B[l] += Math.pow(card[j],alpha-1) * Math.pow(m[i][ii][iii].getMasse(j),beta) * value[i+t][ii+tt][iii+ttt] * b[g][gg][ggg];
                                            }catch (Exception e){}
                                            ttt++;ggg++;
                                        }
                                        tt++;gg++;
                                    }
                                    t++;g++;
                                }
                            }
        }

        // BT is B computed from t with the same mirrored label and card indices as HT.
        double[] BT = new double[nb_classe];

        for (int l=0;l<nbSingleton;l++)
        {
            BT[l]=0.0;
            for (int j=0;j<nbHypothese;j++)
                if (Utils.isInclude(labelSingl[l],label[nbHypothese-1-j]))
                    for (int i=0;i<value.length;i++)
                        for (int ii=0;ii<value[0].length;ii++)
                            for (int iii=0;iii<value[0][0].length;iii++) {
                                int t=-b.length/2,g=0;
                                while (t<=b.length/2) {
                                    int tt=-b[0].length/2,gg=0;
                                    while (tt<=b[0].length/2) {
                                        int ttt=-b[0][0].length/2,ggg=0;
                                        while (ttt<=b[0][0].length/2) {
                                            try {
                                                if (b[g][gg][ggg]>0.000001)
                                                    BT[l] += Math.pow(card[nbHypothese-1-j],alpha-1) * Math.pow(this.t[i][ii][iii].getMasse(j),beta) * value[i+t][ii+tt][iii+ttt] * b[g][gg][ggg];
                                            }catch (Exception e){}
                                            ttt++;ggg++;
                                        }
                                        tt++;gg++;
                                    }
                                    t++;g++;
                                }
                            }
        }
        for (int l=0;l<nbSingleton;l++)
            B[l]+=BT[l];

        if (nbSingleton==2) {
            v[(int)Math.pow(2,0)] = (B[0] - H[0][1] * B[1] / H[1][1]) / (H[0][0] - H[1][0] * H[0][1] / H[1][1]);
            v[(int)Math.pow(2,1)] = (B[1] - H[1][0] * B[0] / H[0][0]) / (H[1][1] - H[0][1] * H[1][0] / H[0][0]);
            if (v[(int)Math.pow(2,1)]<v[(int)Math.pow(2,0)])
            {
                double tmp=v[(int)Math.pow(2,1)];
                v[(int)Math.pow(2,1)]=v[(int)Math.pow(2,0)];
                v[(int)Math.pow(2,0)]=tmp;
            }
        } else if (nbSingleton==3){
            double H11 = H[0][0] - H[0][2] * H[2][0] / H[2][2];
            double H12 = H[0][1] - H[0][2] * H[2][1] / H[2][2];
            double H21 = H[1][0] - H[1][2] * H[2][0] / H[2][2];
            double H22 = H[1][1] - H[1][2] * H[2][1] / H[2][2];

            double B1 = B[0] - H[0][2] * B[2] / H[2][2];
            double B2 = B[1] - H[1][2] * B[2] / H[2][2];

            v[(int)Math.pow(2,0)] = (B1 - B2 * H12 / H22) / (H11 - H12 * H21 / H22);

            v[(int)Math.pow(2,1)] = (B2 - B1 * H21 / H11) / (H22 - H21 * H12 / H11);
            v[(int)Math.pow(2,2)] = B[2] / H[2][2] - H[2][0] * v[(int)Math.pow(2,0)] / H[2][2] - H[2][1] * v[(int)Math.pow(2,1)] / H[2][2];

            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
            if (v[2]>v[4])
            {
                double tmp=v[2];
                v[2]=v[4];
                v[4]=tmp;
            }
            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
        }else{
            IJ.log("mise a jour des barycentres non programme lorsque le nb de classe > 3...rsoudre HV=B");
            throw new UnsupportedOperationException(" Not yet implemented : mise a jour des barycentres non programme lorsque le nb de classe > 3...rsoudre HV=B");
        }


    }

    /**
     * Spatial centre step with a proximity term between the two singleton centres. H and B are
     * built as in secm_maximization. In the two-singleton solve, x is subtracted from each
     * eliminated denominator, and x times the other previous centre from each numerator. The
     * three-singleton branch solves without x; more singletons throw
     * UnsupportedOperationException.
     */
    public void secm_maximization_ContrainteDistance(double[][][] value, double alpha, double beta, double delta, double gamma, double[][][] b){
        double[][] H = new double[nb_classe][nb_classe];
        String[] labelSingl = masse[0][0][0].getLabel(1);
        int nbSingleton = labelSingl.length;

        for (int k=0;k<nbSingleton;k++){
            for (int l=0;l<nbSingleton;l++){
                H[k][l]=0;
                for (int j=0;j<nbHypothese;j++)
                    if (Utils.isInclude(Utils.union(labelSingl[k],labelSingl[l]),label[j]))
                        for (int i=0;i<value.length;i++)
                            for (int ii=0;ii<value[0].length;ii++)
                                for (int iii=0;iii<value[0][0].length;iii++) {
                                    double bttt=0;
                                    int t=-b.length/2,g=0;
                                    while (t<=b.length/2) {
                                        int tt=-b[0].length/2,gg=0;
                                        while (tt<=b[0].length/2) {
                                            int ttt=-b[0][0].length/2,ggg=0;
                                            while (ttt<=b[0][0].length/2) {
                                                try {
                                                    if (b[g][gg][ggg]>0.000001){
                                                        double montry=value[i + t][ii + tt][iii + ttt];
                                                        bttt+=b[g][gg][ggg];
                                                    }
                                                }catch (Exception e){}
                                                ttt++;ggg++;
                                            }
                                            tt++;gg++;
                                        }
                                        t++;g++;
                                    }
                                    H[k][l] += Math.pow(card[j],alpha-2) * Math.pow(masse[i][ii][iii].getMasse(j),beta)*bttt;
                                }
            }
        }

        // somi[k] is singleton k's share of the summed mass^β over all singletons, doubled, and
        // the values are written to the log. Example: sums 30 and 10 give shares 0.75 and 0.25,
        // logged as 1.5 and 0.5.
        double[] somi = new double[nbSingleton];
        double tot = 0;
        for (int k=0; k< nbSingleton; k++){
            somi[k]=0;
            for (int i =0; i < value.length; i++){
                for (int ii =0; ii < value[0].length; ii++){
                    for (int iii =0; iii < value[0][0].length; iii++){
                        somi[k] += Math.pow(masse[i][ii][iii].getMasse((int)Math.pow(2.0,k)),beta);
                        tot += Math.pow(masse[i][ii][iii].getMasse((int)Math.pow(2.0,k)),beta);
                    }
                }
            }
        }
        for(int k=0; k< nbSingleton; k++){
            somi[k] /=tot;
            somi[k] *=2.;
            IJ.write("somi : "+somi[k]);
        }
        IJ.write("H : "+H[0][0]+"  "+H[0][1]);
        IJ.write("H : "+H[1][0]+"  "+H[1][1]);

        double ajout0=0;
        double ajout1=0;
        double[] T = new double [nbSingleton];
        // zeta is set to 400.0 here, replacing the shared value from
        // computeZeta_ContrainteDistance for every instance.
        zeta = 400.0;
        IJ.write("zeta : "+zeta);
        for (int k=0; k < nbSingleton; k++){
            for (int l=0; l < nbSingleton; l++){
                double d=0;
                T[l]=0;
                for (int r = 0; r < nbSingleton; r++){
                    if (r!=l) {
                        IJ.write("k : "+k+"     l "+l+"    "+gamma * zeta * Math.exp(-Math.pow(v[(int)Math.pow(2,r)] - v[(int)Math.pow(2,l)],2.0)));
                    }
                }
            }
        }
        // x keeps the term of the last ordered pair visited. With two singletons that pair is l =
        // 1, r = 0, and the squared difference is symmetric, so x = γ·400·exp(-(v[2] - v[1])²).
        // Example: γ = 0.01 and centres 1 apart give x = 4·e^-1 ≈ 1.47.
        double x=0;
        for (int l=0;l<nbSingleton;l++) {
            double d=0;
            T[l]=0;
            for (int r = 0; r < nbSingleton; r++){
                if (r!=l) {
                    IJ.write("ajout a B : "+v[(int)Math.pow(2,r)]*(gamma * zeta * Math.exp(-Math.pow(v[(int)Math.pow(2,r)] - v[(int)Math.pow(2,l)],2.0))));
                    x = gamma*zeta*Math.exp(-Math.pow(v[(int)Math.pow(2,r)] - v[(int)Math.pow(2,l)],2.0));
                }
            }
        }
        // The previous centres are saved because the first solve line overwrites v[1] before the
        // second line needs it.
        double v0 = v[(int)Math.pow(2,0)];
        double v1 = v[(int)Math.pow(2,1)];
        double[] B = new double[nb_classe];

        for (int l=0;l<nbSingleton;l++)
        {
            B[l]=0.0;
            for (int j=0;j<nbHypothese;j++)
                if (Utils.isInclude(labelSingl[l],label[j]))
                    for (int i=0;i<value.length;i++)
                        for (int ii=0;ii<value[0].length;ii++)
                            for (int iii=0;iii<value[0][0].length;iii++) {
                                double bttt=0;
                                int t=-b.length/2,g=0;
                                while (t<=b.length/2) {
                                    int tt=-b[0].length/2,gg=0;
                                    while (tt<=b[0].length/2) {
                                        int ttt=-b[0][0].length/2,ggg=0;
                                        while (ttt<=b[0][0].length/2) {
                                            try {
                                                if (b[g][gg][ggg]>0.000001){
                                                    double montry=value[i + t][ii + tt][iii + ttt];
                                                    bttt+=b[g][gg][ggg];
                                                }
                                            }catch (Exception e){}
                                            ttt++;ggg++;
                                        }
                                        tt++;gg++;
                                    }
                                    t++;g++;
                                }
                                int t1=-b.length/2,g1=0;
                                while (t1<=b.length/2) {
                                    int tt=-b[0].length/2,gg=0;
                                    while (tt<=b[0].length/2) {
                                        int ttt=-b[0][0].length/2,ggg=0;
                                        while (ttt<=b[0][0].length/2) {
                                            try {
                                                if (b[g1][gg][ggg]>0.000001)
                                                    B[l] += Math.pow(card[j],alpha-1) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * value[i+t1][ii+tt][iii+ttt] * b[g1][gg][ggg];
                                            }catch (Exception e){}
                                            ttt++;ggg++;
                                        }
                                        tt++;gg++;
                                    }
                                    t1++;g1++;
                                }
                            }
            B[l] += T[l];
        }

        if (nbSingleton==2) {
            // With x = 0, both lines reduce to the two-singleton closed form of secm_maximization.
            v[(int)Math.pow(2,0)] = (B[0] - H[0][1] * B[1] / H[1][1] - x*v1) / (H[0][0] - H[1][0] * H[0][1] / H[1][1] - x);
            v[(int)Math.pow(2,1)] = (B[1] - H[1][0] * B[0] / H[0][0] - x*v0) / (H[1][1] - H[0][1] * H[1][0] / H[0][0] - x);
            if (v[(int)Math.pow(2,1)]<v[(int)Math.pow(2,0)])
            {
                double tmp=v[(int)Math.pow(2,1)];
                v[(int)Math.pow(2,1)]=v[(int)Math.pow(2,0)];
                v[(int)Math.pow(2,0)]=tmp;
            }
        } else if (nbSingleton==3){
            double H11 = H[0][0] - H[0][2] * H[2][0] / H[2][2];
            double H12 = H[0][1] - H[0][2] * H[2][1] / H[2][2];
            double H21 = H[1][0] - H[1][2] * H[2][0] / H[2][2];
            double H22 = H[1][1] - H[1][2] * H[2][1] / H[2][2];

            double B1 = B[0] - H[0][2] * B[2] / H[2][2];
            double B2 = B[1] - H[1][2] * B[2] / H[2][2];

            v[(int)Math.pow(2,0)] = (B1 - B2 * H12 / H22) / (H11 - H12 * H21 / H22);

            v[(int)Math.pow(2,1)] = (B2 - B1 * H21 / H11) / (H22 - H21 * H12 / H11);
            v[(int)Math.pow(2,2)] = B[2] / H[2][2] - H[2][0] * v[(int)Math.pow(2,0)] / H[2][2] - H[2][1] * v[(int)Math.pow(2,1)] / H[2][2];

            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
            if (v[2]>v[4])
            {
                double tmp=v[2];
                v[2]=v[4];
                v[4]=tmp;
            }
            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
        }else{
            IJ.log("mise a jour des barycentres non programme lorsque le nb de classe > 3...rsoudre HV=B");
            throw new UnsupportedOperationException(" Not yet implemented : mise a jour des barycentres non programme lorsque le nb de classe > 3...rsoudre HV=B");
        }


    }
    /**
     * Prior-weighted centre step matching secm_expectation_prior: each H term is divided by
     * prior[j], so a prior of 0.5 doubles that hypothesis's share of H. B is multiplied by
     * prior[j]^0, which is 1 for any prior. Solving and ordering follow secm_maximization, and
     * more than three singletons throw UnsupportedOperationException.
     */
    public void secm_maximization_prior(double[][][] value, double alpha, double beta, double delta, double m, double[][][] b){
        double[][] H = new double[nb_classe][nb_classe];
        String[] labelSingl = masse[0][0][0].getLabel(1);
        int nbSingleton = labelSingl.length;

        for (int k=0;k<nbSingleton;k++){
            for (int l=0;l<nbSingleton;l++){
                H[k][l]=0;
                for (int j=0;j<nbHypothese;j++)
                    if (Utils.isInclude(Utils.union(labelSingl[k],labelSingl[l]),label[j]))
                        for (int i=0;i<value.length;i++)
                            for (int ii=0;ii<value[0].length;ii++)
                                for (int iii=0;iii<value[0][0].length;iii++) {
                                    double bttt=0;
                                    int t=-b.length/2,g=0;
                                    while (t<=b.length/2) {
                                        int tt=-b[0].length/2,gg=0;
                                        while (tt<=b[0].length/2) {
                                            int ttt=-b[0][0].length/2,ggg=0;
                                            while (ttt<=b[0][0].length/2) {
                                                try {
                                                    if (b[g][gg][ggg]>0.000001){
                                                        double montry=value[i + t][ii + tt][iii + ttt];
                                                        bttt+=b[g][gg][ggg];
                                                    }
                                                }catch (Exception e){}
                                                ttt++;ggg++;
                                            }
                                            tt++;gg++;
                                        }
                                        t++;g++;
                                    }
                                    H[k][l] += Math.pow(card[j],alpha-2) * Math.pow(prior[j],-1.) * Math.pow(masse[i][ii][iii].getMasse(j),beta)*bttt;
                                }
            }
        }

        double[] B = new double[nb_classe];

        for (int l=0;l<nbSingleton;l++)
        {
            B[l]=0.0;
            for (int j=0;j<nbHypothese;j++)
                if (Utils.isInclude(labelSingl[l],label[j]))
                    for (int i=0;i<value.length;i++)
                        for (int ii=0;ii<value[0].length;ii++)
                            for (int iii=0;iii<value[0][0].length;iii++) {
                                int t=-b.length/2,g=0;
                                while (t<=b.length/2) {
                                    int tt=-b[0].length/2,gg=0;
                                    while (tt<=b[0].length/2) {
                                        int ttt=-b[0][0].length/2,ggg=0;
                                        while (ttt<=b[0][0].length/2) {
                                            try {
                                                if (b[g][gg][ggg]>0.000001)
                                                    B[l] += Math.pow(card[j],alpha-1) * Math.pow(prior[j],0.0) * Math.pow(masse[i][ii][iii].getMasse(j),beta) * value[i+t][ii+tt][iii+ttt] * b[g][gg][ggg];
                                            }catch (Exception e){}
                                            ttt++;ggg++;
                                        }
                                        tt++;gg++;
                                    }
                                    t++;g++;
                                }
                            }
        }

        if (nbSingleton==2) {
            v[(int)Math.pow(2,0)] = (B[0] - H[0][1] * B[1] / H[1][1]) / (H[0][0] - H[1][0] * H[0][1] / H[1][1]);
            v[(int)Math.pow(2,1)] = (B[1] - H[1][0] * B[0] / H[0][0]) / (H[1][1] - H[0][1] * H[1][0] / H[0][0]);
            if (v[(int)Math.pow(2,1)]<v[(int)Math.pow(2,0)])
            {
                double tmp=v[(int)Math.pow(2,1)];
                v[(int)Math.pow(2,1)]=v[(int)Math.pow(2,0)];
                v[(int)Math.pow(2,0)]=tmp;
            }
        } else if (nbSingleton==3){
            double H11 = H[0][0] - H[0][2] * H[2][0] / H[2][2];
            double H12 = H[0][1] - H[0][2] * H[2][1] / H[2][2];
            double H21 = H[1][0] - H[1][2] * H[2][0] / H[2][2];
            double H22 = H[1][1] - H[1][2] * H[2][1] / H[2][2];

            double B1 = B[0] - H[0][2] * B[2] / H[2][2];
            double B2 = B[1] - H[1][2] * B[2] / H[2][2];

            v[(int)Math.pow(2,0)] = (B1 - B2 * H12 / H22) / (H11 - H12 * H21 / H22);

            v[(int)Math.pow(2,1)] = (B2 - B1 * H21 / H11) / (H22 - H21 * H12 / H11);
            v[(int)Math.pow(2,2)] = B[2] / H[2][2] - H[2][0] * v[(int)Math.pow(2,0)] / H[2][2] - H[2][1] * v[(int)Math.pow(2,1)] / H[2][2];

            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
            if (v[2]>v[4])
            {
                double tmp=v[2];
                v[2]=v[4];
                v[4]=tmp;
            }
            if (v[1]>v[2])
            {
                double tmp=v[1];
                v[1]=v[2];
                v[2]=tmp;
            }
        }else{
            IJ.log("mise a jour des barycentres non programme lorsque le nb de classe > 3...rsoudre HV=B");
            throw new UnsupportedOperationException(" Not yet implemented : mise a jour des barycentres non programme lorsque le nb de classe > 3...rsoudre HV=B");
        }


    }
}
