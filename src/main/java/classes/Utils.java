package classes;

import ij.IJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Random;

/**
 * 
 * Classe où sont stockées les méthodes utimes utiles
 * 
 */
public abstract class Utils {
    
    /**
     * Passe une matrice 3D en double en matrice 3D en float
     *
     * @param v
     * @return
     */
    public static float[][][] doubvle2float(double[][][] v) {
        // All three sizes come from the first row and first column, so the input must be non-empty
        // and rectangular. Narrowing to float keeps about 7 significant digits.
        float[][][] vv = new float[v.length][v[0].length][v[0][0].length];
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < v[0].length; j++) {
                for (int k = 0; k < v[0][0].length; k++) {
                    vv[i][j][k] = (float) v[i][j][k];
                }
            }
        }
        return vv;
    }
    
    /**
     * Passe une matrice 3D en double en matrice 3D en int
     *
     * @param v
     * @return
     */
    public static int[][][] double2int(double[][][] v) {
        // The result is sized from v[0] and v[0][0], so every row must be as long as the first.
        int[][][] vv = new int[v.length][v[0].length][v[0][0].length];
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < v[0].length; j++) {
                for (int k = 0; k < v[0][0].length; k++) {
                    // Math.round rounds half up before the cast: 2.5 gives 3, -2.5 gives -2, 2.4
                    // gives 2.
                    vv[i][j][k] = (int) Math.round(v[i][j][k]);
                }
            }
        }
        return vv;
    }
    
    /**
     * Passe une matrice 3D en float en matrice 3D en double
     *
     * @param v
     * @return
     */
    public static double[][][] float2double(float[][][] v) {
        // Widening float to double is exact, so every value converts back to the same float.
        double[][][] vv = new double[v.length][v[0].length][v[0][0].length];
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < v[0].length; j++) {
                for (int k = 0; k < v[0][0].length; k++) {
                    vv[i][j][k] = v[i][j][k];
                }
            }
        }
        return vv;
    }
    
    /**
     * Passe une matrice 3D en int en matrice 3D en double
     *
     * @param v
     * @return
     */
    public static double[][][] int2double(int[][][] v) {
        // Every int fits exactly in a double, so no value changes.
        double[][][] vv = new double[v.length][v[0].length][v[0][0].length];
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < v[0].length; j++) {
                for (int k = 0; k < v[0][0].length; k++) {
                    vv[i][j][k] = v[i][j][k];
                }
            }
        }
        return vv;
    }
    
    /**
     * Renvoie la valeur d'une gaussienne à une distance donnée, maximum = 1
     *
     * @param sigma
     * @param distance
     * @return
     */
    public static double getGaussValue(double sigma, double distance) {
        // Dividing by the same density at distance 0 cancels the normalising factor, leaving
        // exp(-0.5*(d/sigma)^2), which is 1 at d = 0. Example: sigma = 2, distance = 2 gives
        // exp(-0.5), about 0.607.
        return ((1 / (sigma * Math.pow((2 * Math.PI), 0.5)) * Math.exp(-0.5 * Math.pow(distance / sigma, 2.0)))) / ((1 / (sigma * Math.pow((2 * Math.PI), 0.5)) * Math.exp(-0.5 * Math.pow(0 / sigma, 2.0))));
    }
    
    /**
     * définit l'union de deux labels
     *
     * @param label1
     * @param label2
     * @return
     */
    public static String union(String label1, String label2) {
        // Labels are sets written one character per element, and "0" stands for the empty set, so
        // a union with it returns the other label unchanged.
        if (label1.equals("0")) {
            return label2;
        }
        if (label2.equals("0")) {
            return label1;
        }
        // Starting from label2 and adding only the characters of label1 it lacks avoids duplicates
        // when neither input has any. Example: "ab" and "bc" give "bca", which becomes "cba" once
        // sorted in descending order.
        String lab = label2;
        for (int t = 0; t < label1.length(); t++) {
            if (label2.indexOf(label1.charAt(t)) == -1) {
                lab += label1.charAt(t);
            }
        }
        lab = Utils.unsortString(lab);
        return lab;
    }
    
    /**
     * renvoie true si label1 est inclu dans ou égal à label2
     *
     * @param lab1
     * @param lab2
     * @return
     */
    public static boolean isInclude(String lab1, String lab2) {
        // Sorting does not change which characters are present. A one-character "0" stays "0", so
        // the empty label counts as included in any label.
        String label1 = Utils.sortString(lab1);
        String label2 = Utils.sortString(lab2);
        if (label1.equals("0")) {
            return true;
        }
        // This is inclusion by set membership, and repeats are ignored. Example: "ab" is included
        // in "cba", but "ad" is not.
        for (int t = 0; t < label1.length(); t++) {
            if (label2.indexOf(label1.charAt(t)) == -1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * décroissance donnée par une gaussienne normalisée, renvoie la distance correspondant au niveau donnée par une porte de largeur 2
     *
     * @param sigma
     * @param seuil
     * @return
     */
    public static double getGaussDistance(double sigma, double seuil) {
        // This inverts getGaussValue: d = sigma*sqrt(-2 ln seuil). Example: sigma = 2, seuil =
        // 0.607 gives d of about 2. Math.abs also yields a real distance for seuil above 1.
        if (seuil == 1.0) {
            return 0.0;
        }
        return Math.sqrt(Math.abs(Math.pow(sigma, 2.0) * 2 * Math.log(seuil)));
    }
    
    /**
     * convertie la FullWidthHalfMaximum d'une gaussienne vers sigma correspondant
     *
     * @param FWHM
     * @return
     */
    public static double FWHM2sigma(double FWHM) {
        // FWHM = 2*sqrt(2 ln 2)*sigma, about 2.3548*sigma. Example: an FWHM of 4.71 gives a sigma
        // of about 2.
        return FWHM / (2 * Math.pow(2 * Math.log(2), 0.5));
    }
    
    /**
     * renvoie une propotion donnée par une gaussienne non normalisée
     *
     * @param apriori
     * @param sigma
     * @param distance
     * @return
     */
    public static double getGaussValueNotNormalized(double apriori, double sigma, double distance) {
        // This is the normal density scaled by apriori. At distance 0 with sigma 1 it returns
        // apriori*0.3989.
        return apriori / (sigma * Math.pow((2 * Math.PI), 0.5)) * Math.exp(-0.5 * Math.pow(distance / sigma, 2.0));
    }
    
    /**
     * convertie les 0 en -1 pour la jointure des objets
     *
     * @param v
     * @return
     */
    public static int[][][] zeroBecomesMoinsUn(int[][][] v) {
        // The input array is changed in place, and the same array is returned.
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < v[0].length; j++) {
                for (int k = 0; k < v[0][0].length; k++) {
                    if (v[i][j][k] == 0) {
                        v[i][j][k] = -1;
                    }
                }
            }
        }
        return v;
    }
    
    /**
     * methode qui permet de sauvegarder sous forme de matrice toutes les intensité d'une image
     *
     * @param mat
     * @param name
     */
    public static void matriceWrite(double[][][] mat, String name) {
        // FileWriter replaces any existing file. The layout is one block per k slice, one line per
        // i, the j values separated by two tabs, and a blank line after each slice.
        File file = new File(name);
        FileWriter fw;
        try {
            fw = new FileWriter(file);
            for (int k = 0; k < mat[0][0].length; k++) {
                for (int i = 0; i < mat.length; i++) {
                    for (int j = 0; j < mat[0].length; j++) {
                        // The int cast truncates toward zero to three decimals: 1.23456 gives
                        // 1.234 and -1.23456 gives -1.234.
                        fw.write("" + ((int) (mat[i][j][k] * 1000)) / 1000.0 + "\t\t");
                    }
                    fw.write("\n");
                }
                fw.write("\n");
            }
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("arf 1");
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("arf 2");
            e.printStackTrace();
        }
        
    }
    
    /**
     * sauve une matrice
     *
     * @param value
     * @param chemain
     */
    public static void valueWrite(double[][][] value, String chemain) {
        // Every value goes on a single line, separated by commas, with i outermost and k
        // innermost.
        File file = new File(chemain);

        FileWriter fw;
        try {
            fw = new FileWriter(file);
            for (int i = 0; i < value.length; i++) {
                for (int j = 0; j < value[0].length; j++) {
                    for (int k = 0; k < value[0][0].length; k++) {
                        // Two decimals, truncated toward zero: 3.999 gives 3.99.
                        fw.write("" + ((int) (value[i][j][k] * 100.0)) / 100.0);
                        // Each index is at most its size minus one, so the sum reaches this total
                        // only at the last element, which is why no comma follows it. Example: for
                        // 2x3x4, the total 6 is reached only at (1,2,3).
                        if (i + j + k != (value.length - 1) + (value[0].length - 1) + (value[0][0].length - 1)) {
                            fw.write(",");
                        }
                    }
                }
            }
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        }
    }

    /**
     * sauve un vecteur
     *
     * @param value
     * @param chemain
     */
    public static void vectWrite(double[] value, String chemain) {
        File file = new File(chemain);

        FileWriter fw;
        try {
            fw = new FileWriter(file);
            for (int i = 0; i < value.length; i++) {
                // Each value is preceded by a space, and no newline is written.
                fw.write(" " + ((int) (value[i] * 100.0)) / 100.0);
            }
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        }
    }
    
    /**
     * méthode qui sauvegarde un histogramme à partir d'une image
     *
     * @param v
     * @param m
     * @param name
     * @param bin
     */
    public static void histWrite(double[][][] v, Belief[][][] m, String name, int bin) {
        // Each bin covers a slice of intensity divided by the maximum intensity. A bin row holds
        // the mean mass of each label over the voxels that fall in it.
        File fileHisto = new File(name);

        try {
            double nb_vox = 0;
            double pas = 1.0 / bin;
            FileWriter fw = new FileWriter(fileHisto);
            // The label list of the first voxel is used for every voxel, so all beliefs must share
            // it.
            String[] lab = m[0][0][0].getLabel();
            int nb_hist = lab.length;
            int[] nb_id = new int[bin];
            double[][] hist = new double[bin][nb_hist];
            for (int i = 0; i < bin; i++) {
                for (int j = 0; j < nb_hist; j++) {
                    hist[i][j] = 0;
                }
                nb_id[i] = 0;
            }
            double maximum = -1;
            for (int i = 0; i < v.length; i++) {
                for (int j = 0; j < v[0].length; j++) {
                    for (int k = 0; k < v[0][0].length; k++) {
                        if (v[i][j][k] > maximum) {
                            maximum = v[i][j][k];
                        }

                    }
                }
            }
            for (int i = 0; i < v.length; i++) {
                for (int j = 0; j < v[0].length; j++) {
                    for (int k = 0; k < v[0][0].length; k++) {
                        double val = v[i][j][k] / maximum;
                        int id = 0;
                        for (int t = 0; t < bin; t++) {
                            // Bins are half-open and have width 1/bin, except the last, which also
                            // holds 1.0. Example: with bin = 4, a
                            // val of 0.3 falls in bin 1, the range [0.25, 0.5).
                            if (val >= t * pas && (val < pas + t * pas || t == bin - 1)) {
                                id = t;
                                break;
                            }
                        }
                        nb_id[id]++;
                        for (int t = 0; t < lab.length; t++) {
                            hist[id][t] += m[i][j][k].getMasse(lab[t]);
                        }
                    }
                }
            }
            for (int t = 0; t < bin; t++) {
                for (int tt = 0; tt < lab.length; tt++) {
                    hist[t][tt] = hist[t][tt] / (double) nb_id[t];
                }
            }
            // The output is one line per bin, with one comma-separated column per label in
            // getLabel order.
            for (int i = 0; i < bin; i++) {
                for (int x = 0; x < nb_hist; x++) {
                    fw.write("" + hist[i][x]);
                    if (x != nb_hist - 1) {
                        fw.write(",");
                    } else {
                        fw.write("\n");
                    }
                }
            }
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("arf 1");
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("arf 2");
            e.printStackTrace();
        }
    }
    
    /**
     * sauve une image de croyance
     *
     * @param m
     * @param chemain
     */
    public static void beliefWrite(Belief[][][] m, String chemain) {
        File file = new File(chemain);
        FileWriter fw;
        try {
            // The output is one line per label, holding the mass of every voxel in i, j, k order.
            String[] s = m[0][0][0].getLabel();
            fw = new FileWriter(file);
            for (int cl = 0; cl < s.length; cl++) {
                for (int i = 0; i < m.length; i++) {
                    for (int j = 0; j < m[0].length; j++) {
                        for (int k = 0; k < m[0][0].length; k++) {
                            fw.write("" + ((int) (m[i][j][k].getMasse(s[cl]) * 100.0)) / 100.0);
                            // This uses the same last-element test as valueWrite, so no trailing
                            // comma is written on each line.
                            if (i + j + k != (m.length - 1) + (m[0].length - 1) + (m[0][0].length - 1)) {
                                fw.write(",");
                            }
                        }

                    }
                }
                fw.write("\n");
            }
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        }
    }
    
    /**
     * Sauvegarde une matrice en .csv : a;b;c pour tabular tableur
     *
     * @param v
     * @param chemain
     */
    public static void tabularCSVwrite(double[][] v, String chemain) {
        File file = new File(chemain);
        FileWriter fw;
        try {
            fw = new FileWriter(file);
            for (int i = 0; i < v.length; i++) {
                for (int j = 0; j < v[0].length; j++) {
                    // Every value, including the last of a row, is followed by ';'.
                    fw.write("" + v[i][j] + ";");
                }
                fw.write("\n");
            }
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        }
    }
    
    /**
     * Sauvegarde la moyenne et l'écart type d'un objet
     *
     * @param mean
     * @param std
     * @param chemain
     */
    public static void MSTDWrite(double mean, double std, String chemain) {
        IJ.log("chamain" + chemain);
        // The suffix is appended with no separator, so chemain must end with a separator or be
        // meant as a name prefix.
        File file = new File(chemain + "MSTD.csv");
        FileWriter fw;
        try {
            fw = new FileWriter(file);
            // This writes a header line, then a value line. MSTDRead skips the header and parses
            // only the second line.
            fw.write("moyenne;ecart-type\n");
            fw.write("" + mean + ";" + std);
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        }
    }
    
    /**
     * Lis la moyenne et l'écart. si la lecture a échoué retourne null
     *
     * @param chemain
     * @return
     */
    public static double[] MSTDRead(String chemain) {
        // The suffix must match the one in MSTDWrite.
        String fichier = chemain + "MSTD.csv";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fichier)))) {
            String ligne;
            int num_ligne = 0;
            double[] mstd = new double[2];
            // This returns null when the file is missing, has fewer than two lines, or its second
            // line does not parse. Both the writer and this reader use '.' as the decimal point.
            while ((ligne = br.readLine()) != null) {
                if (num_ligne == 1) {
                    mstd[0] = Double.parseDouble(ligne.split(";")[0]);
                    mstd[1] = Double.parseDouble(ligne.split(";")[1]);
                    return mstd;
                }
                num_ligne++;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return null;
    }
    
    /**
     * Sauve la nombre de voxel de non masque et la somme totale sur données segmentées
     *
     * @param nbVox
     * @param somTot
     * @param chemain
     */
    public static void SUValuableWrite(double nbVox, double somTot, String chemain) {
        IJ.log("chamain" + chemain);
        // The file name is chemain plus "SUValuable.csv", with no separator added. SUValuableRead
        // builds the same name.
        File file = new File(chemain + "SUValuable.csv");
        FileWriter fw;
        try {
            fw = new FileWriter(file);
            fw.write("nbVox;somTot\n");
            fw.write("" + nbVox + ";" + somTot);
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        }
    }
    
    /**
     * Lecture du nombre de voxel non masqué et de la somme totale des données
     *
     * @param chemain
     * @return
     */
    public static double[] SUValuableRead(String chemain) {
        // The suffix must match the one in SUValuableWrite. The method returns null on any
        // failure.
        String fichier = chemain + "SUValuable.csv";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fichier)))) {
            String ligne;
            int num_ligne = 0;
            double[] suvaluable = new double[2];
            while ((ligne = br.readLine()) != null) {
                if (num_ligne == 1) {
                    suvaluable[0] = Double.parseDouble(ligne.split(";")[0]);
                    suvaluable[1] = Double.parseDouble(ligne.split(";")[1]);
                    return suvaluable;
                }
                num_ligne++;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return null;
    }
    
    /**
     * sauve le barycentre d'une image
     *
     * @param bary
     * @param rayon
     * @param volume
     * @param chemain
     */
    public static void baryWrite(double[] bary, double rayon, double volume, String chemain) {
        // ".csv" is appended here, but baryRead and rayonRead take the full path as given.
        File file = new File(chemain + ".csv");
        FileWriter fw;
        try {
            fw = new FileWriter(file);
            // baryRead reads columns 0 to 2 of the second line, and rayonRead reads column 3.
            fw.write("barycentre X;barycentre Y;barycentre Z;RAYON;VOLUME\n");
            fw.write("" + bary[0] + ";" + bary[1] + ";" + bary[2] + ";" + rayon + ";" + volume);
            fw.close();
        } catch (FileNotFoundException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        } catch (IOException e) {
            IJ.log("probleme ecriture" + chemain);
            e.printStackTrace();
        }
    }
    
    /**
     * Lis le barycentre
     *
     * @param chemain
     * @return
     */
    public static double[] baryRead(String chemain) {
        // The path is used unchanged, so it must include the ".csv" written by baryWrite.
        String fichier = chemain;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fichier)))) {
            String ligne;
            int num_ligne = 0;
            double[] bary = new double[3];
            while ((ligne = br.readLine()) != null) {
                if (num_ligne == 1) {
                    bary[0] = Double.parseDouble(ligne.split(";")[0]);
                    bary[1] = Double.parseDouble(ligne.split(";")[1]);
                    bary[2] = Double.parseDouble(ligne.split(";")[2]);
                    return bary;
                }
                num_ligne++;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return null;
    }
    
    /**
     * lecture d'un apprentissage, retourne le barycentre de chaque label dans un tableau
     * 
     * @param chemain
     * @return
     */
    public static double[][] apprentissageRead(String chemain) {
        // The first pass counts lines to size the result, one row per label. If the file is
        // missing, the count stays 0 and an empty array is returned.
        int nb_line = 0;
        try {
            InputStream ips = new FileInputStream(chemain);
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);
            String ligne;
            while ((ligne = br.readLine()) != null) { //compte le nombre de ligne = label
                nb_line++;
            }
            br.close();
        } catch (Exception e) {
            IJ.log("file not found 1: " + chemain);
        }

        // Each row holds at most three values. A line with more numeric tokens throws out of
        // bounds, which is caught and logged.
        double[][] res = new double[nb_line][3];

        nb_line = 0;
        try {
            InputStream ips = new FileInputStream(chemain);
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);
            String ligne;
            while ((ligne = br.readLine()) != null) {
                String[] toto = ligne.split(" ");
                int k = 0;
                for (int i = 0; i < toto.length; i++) {
                    // Only tokens longer than one character are parsed. This drops the empty
                    // tokens that repeated spaces produce, and single-character tokens are dropped
                    // too.
                    if (toto[i].length() > 1) {
                        res[nb_line][k++] = Double.parseDouble(toto[i]);
                    }
                }
                nb_line++;
            }
            br.close();
        } catch (Exception e) {
            IJ.log("file not found : " + chemain);
        }
        return res;
    }
    
    /**
     * lecture du rayon du mask pour l'apprentissage
     *
     * @param chemain
     * @return
     */
    public static double rayonRead(String chemain) {
        String fichier = chemain;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fichier)))) {
            String ligne;
            int num_ligne = 0;
            while ((ligne = br.readLine()) != null) {
                if (num_ligne == 1) {
                    return Double.parseDouble(ligne.split(";")[3]);
                }
                num_ligne++;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        // -1 is returned when the file is missing, too short, or the fourth column does not parse.
        return -1;
    }
    
    /**
     * renvoie une valeur suivant une loi gaussienne, option bornée
     *
     * @param mini
     * @param maxi
     * @param mu
     * @param sigma
     * @return
     */
    public static double getRandGauss(double mini, double maxi, double mu, double sigma) {
        double num2;
        // Draws are rejected until one lands in [mini, maxi], so mini must not exceed maxi or the
        // loop never ends. A narrow range far from mu needs many draws.
        do {
            Random generator = new Random();
            double num = generator.nextGaussian();
            num2 = num * sigma + mu;
        } while (!(num2 >= mini && num2 <= maxi));

        return num2;
    }

    /**
     * histogramme des valeurs positives d'une image, normalisé par le bin le plus rempli
     *
     * @param v
     * @param bin
     * @return
     */
    public static double[] getHist(double[][][] v, int bin) {
        double nb_vox = 0;
        double pas = 1.0 / bin;
        double[] hist = new double[bin];
        for (int i = 0; i < bin; i++) {
            hist[i] = 0;
        }
        // The maximum starts at -1, so an image whose values are all below -1 keeps -1 as its
        // maximum.
        double maximum = -1;
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < v[0].length; j++) {
                for (int k = 0; k < v[0][0].length; k++) {
                    if (v[i][j][k] > maximum) {
                        maximum = v[i][j][k];
                    }

                }
            }
        }
        int maxi = -1;
        for (int i = 0; i < v.length; i++) {
            for (int j = 0; j < v[0].length; j++) {
                for (int k = 0; k < v[0][0].length; k++) {
                    // Only non-negative values are counted, each in the bin of value/maximum.
                    if (v[i][j][k] >= 0) {

                        double val = v[i][j][k] / maximum;
                        int id = 0;
                        for (int t = 0; t < bin; t++) {
                            if (val >= t * pas && (val < pas + t * pas || t == bin - 1)) {
                                id = t;
                                break;
                            }
                        }
                        hist[id] = hist[id] + 1;
                        // maxi tracks the count of the fullest bin, and the final division makes
                        // that bin 1.0. Example: counts [2, 4, 1] become [0.5, 1.0, 0.25].
                        if (hist[id] > maxi) {
                            maxi = (int) hist[id];
                        }

                    }
                }
            }
        }
        for (int t = 0; t < bin; t++) {
            hist[t] = hist[t] / (double) maxi;
        }
        return hist;

    }
    
    /**
     * trie une chaine
     *
     * @param s
     * @return
     */
    public static String sortString(String s) {
        char[] c = s.toCharArray();
        // Characters are sorted by char code in ascending order.
        Arrays.sort(c);
        s = String.valueOf(c);
        return s;
    }
    
    /**
     * trie à l'envers une chaine
     *
     * @param label
     * @return
     */
    public static String unsortString(String label) {
        // This gives descending order: "bca" becomes "cba". union returns labels in this form.
        return new StringBuffer(Utils.sortString(label)).reverse().toString();
    }
    
    /**
     * définit le complémentaires de label parmi l'ensemble labelTot
     *
     * @param label
     * @param labelTot
     * @return
     */
    public static String complement(String label, String labelTot) {
        // Every occurrence of each character of label is removed from labelTot. Example: "a"
        // within "cba" gives "cb".
        for (int i = 0; i < label.length(); i++) {
            String c = "" + label.charAt(i);
            labelTot = labelTot.replaceAll(c, "");
        }

        return labelTot;
    }
    
    /**
     * trie un vecteur
     *
     * @param v
     * @return
     */
    public static double[] sortVect(double[] v) {
        // The array is sorted in place, and the same array is returned.
        Arrays.sort(v);
        return v;
    }
    
    /**
     * renvoie le maximum double
     *
     * @return
     */
    public static double maxDouble() {
        return Double.MAX_VALUE;
    }
    
    /**
     * renvoie le minimum double
     *
     * @return
     */
    public static double minDouble() {
        // Negative infinity compares below every finite double, so it works as a starting value
        // for a running maximum.
        return Double.NEGATIVE_INFINITY;
    }
   
}
