package classes;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Window of 500 by 500 showing a single Courbe built from the points given to the constructor.
 */
public class TraceurCourbe extends JFrame {

    private Courbe courbe;

    public TraceurCourbe(){
        super("Courbe");
        this.setSize(500, 500); // dimension de la fenêtre

        // Création et ajout des points
        this.courbe = new Courbe();
        courbe.ajouterPoint(new Point(5 ,6681.8929));
        courbe.ajouterPoint(new Point( 10 ,11834.3456));
        courbe.ajouterPoint(new Point( 20 ,37059.7267));
        courbe.ajouterPoint(new Point( 30 ,32249.5167));
        courbe.ajouterPoint(new Point( 40 ,11503.6712));
        courbe.ajouterPoint(new Point( 50 ,7485.3936));
        courbe.ajouterPoint(new Point( 60 ,5720.6952));
        courbe.ajouterPoint(new Point( 70 ,4762.9483));
        courbe.ajouterPoint(new Point( 80 ,4207.3249));
        courbe.ajouterPoint(new Point( 90 ,3880.5546));
        // Ajout de la courbe à la fenêtre
        this.getContentPane().add(courbe);

        this.setVisible(true);
        // The listener does nothing, so closing falls back to JFrame's default of hiding the
        // window.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {

            }
        });
        
    }


    public TraceurCourbe(double[] val){
        super("Courbe");
        this.setSize(500, 500); // dimension de la fenêtre

        // Création et ajout des points
        this.courbe = new Courbe();
        // An extra (0,0) point comes before the data, so val[0] shares x = 0 with it.
        courbe.ajouterPoint(new Point(0 ,0));
        // Each value is plotted against its index.
        for(int i=0; i<val.length; i++) courbe.ajouterPoint(new Point(i,val[i]));

        // Ajout de la courbe à la fenêtre
        this.getContentPane().add(courbe);

        this.setVisible(true);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {

            }
        });

    }


    public TraceurCourbe(double[] x, double[] y){
        super("Courbe");
        this.setSize(500, 500); // dimension de la fenêtre

        // Création et ajout des points
        this.courbe = new Courbe();
        // Points are paired by index, so y must be at least as long as x.
        for(int i=0; i<x.length; i++) courbe.ajouterPoint(new Point(x[i],y[i]));

        // Ajout de la courbe à la fenêtre
        this.getContentPane().add(courbe);

        this.setVisible(true);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {

            }
        });

    }

}
