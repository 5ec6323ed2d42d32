/*
 * Opens a Swing window where two buttons record a cell depth and a bead depth, a text field sets
 * the bead snapshot interval in frames, and Start/Stop switch the launched flag. The static exists
 * flag stops a further instance from showing another window until the open one is closed. One
 * listener class dispatches on each button's text, so the labels double as command names.
 */
package classes;

import ij.IJ;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TheInterface{





    /**
     * Being static, this flag is shared by all instances; it is set when a window opens and
     * cleared when it closes.
     */
    static boolean exists;
    JFrame frame;

    /**
     * fusePannels fills these in and the constructor reads them afterwards to size the frame, so
     * fusePannels must run first.
     */
    int width = 0;
    int height = 0;
    int xdecal = 10;
    int ydecal = 20;
    Dimension d1 = new Dimension(50,25);
    Dimension d2 = new Dimension(50,20);

    /**
     * A value of -1 means not set yet, and valid refuses to start while either depth is still -1.
     */
    double depthcell = -1;
    double depthbead = -1;
    JLabel labeldepthcell = new JLabel("");
    JLabel labeldepthbead = new JLabel("");
    public JTextField framenum = new JTextField("100");

    /**
     * This is true after a successful Start and false after Stop.
     */
    boolean launched = false;
    
    public TheInterface() {
        frame= new JFrame("Acquisition with beads");
        // When exists is already true, the new instance keeps only an unshown JFrame and builds
        // nothing else.
        boolean canBeInstancied = false;
        try{
            if(exists) canBeInstancied = false;
            else canBeInstancied = true;
        }catch(Exception firsttime){ canBeInstancied = true; }
        if(canBeInstancied){
            exists = true;
            if(!frame.isVisible()){
                frame = new JFrame("Acquisition with beads");
                frame.add(fusePannels());
                frame.setSize(width+20,height+20);
                frame.setVisible(true);
                // Closing clears exists so that a later instance can show a window again.
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent we) {
                        exists = false;
                        we.getWindow().dispose();
                        IJ.log("closed");

                    }
                });
            }
        }
    }






    /**
     * Places the three panels with absolute bounds, 20 pixels from the left, with 20-pixel gaps
     * above and between them. height is 80 plus the three panel heights, which covers four such
     * gaps. width is the wider of the first and last panels.
     */
    private JPanel fusePannels(){
        JPanel pane = new JPanel();
        pane.setLayout(null);


        JPanel p1 = createPanel1();
        JPanel p2 = createValid();
        JPanel p3 = createNote();

        Dimension d = p1.getPreferredSize();
        p1.setBounds(20,20,d.width,d.height);
        Dimension d2 = p2.getPreferredSize();
        p2.setBounds(20,d.height+40,d2.width,d2.height);
        Dimension dd = p3.getPreferredSize();
        p3.setBounds(20,d.height+d2.height+60,dd.width,dd.height);
        pane.add(p1); pane.add(p2);pane.add(p3);

        width = Math.max(d.width,dd.width);
        height = 80+d.height+dd.height + d2.height ;
        return pane;
    }






    /**
     * Builds three columns of three rows: the labels; then the set buttons and the interval field;
     * then the depth values and "frames". Row i of each column lines up across.
     */
    private JPanel createPanel1(){
        JPanel pane = new JPanel();
        pane.setLayout(new FlowLayout(FlowLayout.LEFT));

        GridLayout gridLayout1 = new GridLayout(3,1,10,10);

        JPanel getters1 = new JPanel(); getters1.setLayout(gridLayout1);
        JLabel label1 = new JLabel("Cell position : ");  getters1.add(label1); label1.setPreferredSize(d1);
        JLabel label2 = new JLabel("Bead position : "); getters1.add(label2);


        JPanel getters2 = new JPanel(); getters2.setLayout(gridLayout1);
        JButton setCell = new JButton("set"); getters2.add(setCell); setCell.setPreferredSize(d1);
        // The spaces in " set " are what let the shared listener tell the bead button from the
        // cell button, since it dispatches on the action command.
        JButton setBead = new JButton(" set "); getters2.add(setBead);

        MyDepthActionListener alt = new MyDepthActionListener();
        setBead.addActionListener(alt);
        setCell.addActionListener(alt);


        JPanel getters3 = new JPanel(); getters3.setLayout(gridLayout1);
        getters3.add(labeldepthcell); labeldepthcell.setPreferredSize(d1);
        getters3.add(labeldepthbead);

            JLabel labelb = new JLabel("Bead snapshot every "); getters1.add(labelb);
            getters2.add(framenum);
            JLabel labelf = new JLabel("frames"); getters3.add(labelf);


        pane.add(getters1); pane.add(getters2);pane.add(getters3);

        return pane;
    }




    private JPanel createValid(){
        JPanel pane = new JPanel();
        pane.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton valid = new JButton("Start");  pane.add(valid);
        MyDepthActionListener alt = new MyDepthActionListener();
        valid.addActionListener(alt);

        JButton stop = new JButton("Stop");  pane.add(stop);
        stop.addActionListener(alt);

        return pane;
    }


    private JPanel createNote(){
        JPanel pane = new JPanel();
        pane.setLayout(new GridLayout(1,1,10,10));
        Font font = new Font("Verdana", Font.ITALIC, 10);
        JLabel label1 = new JLabel("Note : Interval point has to be higher than exposure time");
        label1.setFont(font);pane.add(label1);
        return pane;
    }
































    class MyDepthActionListener implements ActionListener{

        /**
         * Depths are shown with exactly two decimals, so 323.14556565456 appears as 323.15, using
         * the default locale's separator. Each label is hidden, updated and shown again before the
         * frame repaints.
         */
        public void actionPerformed (ActionEvent event)
        {
            String label = event.getActionCommand();
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            df.setDecimalSeparatorAlwaysShown(true);

            if(label.equals("set")){ depthcell = detectDepth(); labeldepthcell.setVisible(false); labeldepthcell.setText(df.format(depthcell)); labeldepthcell.setVisible(true); frame.repaint(); }
            else if(label.equals(" set ")){ depthbead = detectDepth(); labeldepthbead.setVisible(false); labeldepthbead.setText(df.format(depthbead)); labeldepthbead.setVisible(true); frame.repaint(); }
            else if(label.equals("Start")){valid();}
            else if(label.equals("Stop")){launched = false; }
            else{ IJ.log("problem selection"); }
        }

        double detectDepth(){
            double x = 323.14556565456;



            return x;
        }

        /**
         * The interval must parse as an integer above 0. Each failed check logs and returns
         * without changing launched.
         */
        void valid(){
            double depthcell_ = depthcell;
            double depthbead_ = depthbead;
            int frame = 100;
            if(depthcell_ == -1 || depthbead_== -1){
                IJ.log("ERROR : bead or cell depth not defined");
                return;
            }
            try{
                frame = Integer.parseInt(framenum.getText());
            }
            catch(Exception ui){ IJ.log("ERROR : frame number unreadable");  return; }

            if(frame <= 0){ IJ.log("ERROR : frame number surprisingly low"); return; }

            launched = true;
            IJ.log("start");
        }

    }


}
