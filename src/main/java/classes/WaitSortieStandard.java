/*
 * Runs as a background thread that sends standard output to a temporary file and checks that file
 * once a second until a line starting with lectureSortie appears. It then puts the previous
 * standard output back and deletes the file.
 */
package classes;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Scanner;

/**
 *
 * Class qui attend la sortie standard
 *
 */
class WaitSortieStandard extends Thread {
    
    String chemainfichier;
    String lectureSortie;
    /**
     * Set to true only when a matching line is found; it stays false if the thread is interrupted
     * first.
     */
    boolean sortieTrouvee = false;
    
    /**
     *
     * @param chemainfichier : chemain où stocker le fichier temporaire pour la
     * sortie standard
     * @param lectureSortie : chaine de langue attendue
     */
    public WaitSortieStandard(String chemainfichier, String lectureSortie) {
        this.chemainfichier = chemainfichier;
        this.lectureSortie = lectureSortie;
        // Starting the thread in the constructor means the watch begins as soon as the object is
        // built.
        this.start();
    }
    
    @Override
    public void run() {
        PrintStream original = new PrintStream(System.out);
        File fileTMP = new File(chemainfichier + "TMP.outputtxt");
        PrintStream sortieFichier = null;
        try {
            sortieFichier = new PrintStream(fileTMP);
            // System.setOut affects the whole process, so every thread's prints go to the file
            // until it is restored.
            System.setOut(sortieFichier);
        } catch (Exception ee) {
            ij.IJ.log("WaitSortieStandard : fichier temporaire impossible ("+fileTMP+") : "+ee);
            return;
        }
        // Each pass rereads the whole file from its start, and an interrupt during the sleep ends
        // the wait without a match.
        while (true) {
            try {
                
                Thread.sleep(1000);
                try {
                    Scanner scanner = new Scanner(new FileReader(fileTMP));
                    String ligne = null;
                    while (scanner.hasNextLine()) {
                        ligne = scanner.nextLine();
                        if (ligne.startsWith(lectureSortie)) {
                            sortieTrouvee = true;
                            break;
                        }
                    }
                    scanner.close();
                    if (sortieTrouvee) {
                        break;
                    }
                } catch (Exception ee) {
                    System.out.println("probleme WaitSortieStandard");
                }
                
            } catch (InterruptedException e) {
                break;
            }
        }
        try {
            // Standard output is restored before the temporary stream is closed, so later prints
            // do not go to a closed stream.
            System.setOut(original);
        } catch (Exception ee) {

        }
        
        sortieFichier.close();
        fileTMP.delete();
    }
}
