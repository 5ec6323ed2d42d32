/*
 * Builds a Swing window with two tabs of reconstruction settings: image and real-time options,
 * acquisition control, and fitting parameters. The constructor calls createPage1 and createPage2.
 * Each assembles a page from titled sub-panels, then widens the shared width and height fields to
 * that page's preferred size. The window is then sized to those maxima and shown. Entry fields and
 * check boxes are fields created with default text at construction, so their values stay reachable
 * after the window is built. Label columns and field columns are laid out as two parallel grids
 * with equal row counts, so each label sits beside its field.
 */
import ij.IJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

class Mynewinterface extends JFrame {
    private JTabbedPane tabbedPane;
    private JPanel panel1, panel2;
    /**
     * Preferred size given to selected labels, fields and check boxes; its height of 25 pixels
     * sets the row height of the grids they sit in.
     */
    Dimension d = new Dimension(-1, 25);
    static boolean exists;
    JFrame frame = new JFrame("Reconstruction");
    // parameter real time reconstruction
    public JTextField snr = new JTextField("5");
    public JTextField fwhm = new JTextField("4");
    /**
     * Public, so code holding this frame can read the entered text; each field starts at the
     * default shown.
     */
    public JTextField pixSize = new JTextField("106.00");
    public JTextField render = new JTextField("30");
    public JTextField update = new JTextField("20000");
    public JTextField symmetry = new JTextField("0");
    public JTextField threshold = new JTextField("20");
    public JTextField iter = new JTextField("250");
    JCheckBox checkDrift = new JCheckBox("Drift correction (2D)");
    JCheckBox check3D = new JCheckBox("3D reconstruction, calibration file path : ");
    JCheckBox checkLaserPulse = new JCheckBox("Smart laser activation (photobleaching correction)");
    public JTextField channelPulse = new JTextField("1");
    public JTextField timePulse = new JTextField("1");
    public JTextField path = new JTextField("C:\\Program Files\\Micro-Manager-1.4ter\\plugins\\Astigmatism calibration.xls");
    /**
     * Running maxima of the pages' preferred sizes, raised by createPage1 and createPage2 and used
     * for the final setSize; they start at 0, so the window would be 0 by 0 if neither page were
     * built.
     */
    int width = 0;
    int height = 0;

    public Mynewinterface() {
        setTitle("Real Time Reconstruction");
        // Provisional size, replaced further down by the size computed from the pages.
        setSize(300, 300);
        setBackground(Color.gray);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        getContentPane().add(topPanel);

        // Both pages must be built before the tabs are added and before setSize, because building
        // them creates panel1 and panel2 and fills width and height.
        createPage1();

        createPage2();

        // Create a tabbed pane
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Settings", panel1);
        tabbedPane.addTab("Advances settings", panel2);
        topPanel.add(tabbedPane);

        // Width and height are maxima taken separately, so they may come from different pages; a
        // wide first page and a tall second page give a window with both extents.
        setSize(width, height);
        // Shows the window from the constructor, so creating the object is enough to display it.
        setVisible(true);
    }

    /**
     * Places three titled sub-panels left to right, wrapping as FlowLayout allows, then raises
     * width and height to this page's preferred size where it is larger.
     */
    public void createPage1() {

        panel1 = new JPanel();
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel1.add(createPanel1_1());
        panel1.add(createPanel1_2());
        panel1.add(createPanel1_3());

        // This local d shadows the field d; it holds the page's preferred size, not the 25 pixel
        // row size.
        Dimension d = panel1.getPreferredSize();

        if (d.width > width) {
            width = d.width;
        }
        if (d.height > height) {
            height = d.height;
        }
    }

    /**
     * Image settings box: a label grid and a field grid side by side, each with two rows, so pixel
     * size and reconstructed size line up with their labels.
     */
    JPanel createPanel1_1() {
        JPanel pane1_1 = new JPanel();
        pane1_1.setLayout(new FlowLayout(FlowLayout.LEFT));
        Border border = BorderFactory.createTitledBorder("Image settings");
        pane1_1.setBorder(border);
        // One GridLayout serves both grids; it keeps no per-container state, so sharing it gives
        // both the same 2 rows and 10 pixel gaps.
        GridLayout gridLayout1 = new GridLayout(2, 1, 10, 10);
        JPanel pane1prime = new JPanel();
       
         pane1prime.setLayout(gridLayout1);
        JLabel labelPixSize = new JLabel("Camera pixel size  (nm) : ");
        pane1prime.add(labelPixSize);
        // In a GridLayout every cell takes the tallest preferred height, so setting 25 on one
        // label makes each row at least 25 tall: 2 rows plus a 10 pixel gap give at least 60.
        labelPixSize.setPreferredSize(d);
        JLabel labelRender = new JLabel("Reconstructed pixel size (nm) : ");
        pane1prime.add(labelRender);
     
        JPanel pane1second = new JPanel();
       
         pane1second.setLayout(gridLayout1);
        pane1second.add(pixSize);
        pixSize.setPreferredSize(d);
        pane1second.add(render);
        pane1_1.add(pane1prime);
        pane1_1.add(pane1second);
        return pane1_1;
    }

    /**
     * Four stacked rows: drift check box, update-interval row, 3D check box, then the calibration
     * path field beneath it.
     */
    JPanel createPanel1_2() {
        JPanel pane1_2 = new JPanel();
        GridLayout gridLayout = new GridLayout(4, 1, 0, 0);
        pane1_2.setLayout(gridLayout);
        Border border = BorderFactory.createTitledBorder("Real time reconstruction");
        pane1_2.setBorder(border);



        // The label and its field go in an inner FlowLayout panel so that together they fill one
        // grid row.
        JPanel panpan = new JPanel();
        panpan.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel labelRender = new JLabel("Update every (particle) : ");
        panpan.add(labelRender);
        panpan.add(update);

        pane1_2.add(checkDrift);
        checkDrift.setPreferredSize(d);
        pane1_2.add(panpan);


        pane1_2.add(check3D);
        pane1_2.add(path);

        return pane1_2;
    }

    /**
     * Two rows: the laser check box above a row pairing the channel label with channelPulse.
     */
    JPanel createPanel1_3() {
        JPanel pane1_3 = new JPanel();
        GridLayout gridLayout = new GridLayout(2, 1, 0, 0);
        pane1_3.setLayout(gridLayout);
        Border border = BorderFactory.createTitledBorder("Acquisition control");
        pane1_3.setBorder(border);

        JPanel panpan = new JPanel();
        panpan.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel labelRender = new JLabel("Chanel of laser : ");
        panpan.add(labelRender);
        panpan.add(channelPulse);

        pane1_3.add(checkLaserPulse);
        checkDrift.setPreferredSize(d);
        pane1_3.add(panpan);

        return pane1_3;
    }

    /**
     * Builds the second tab from one sub-panel, grows width and height to its preferred size as
     * createPage1 does, and writes that size to the ImageJ log.
     */
    public void createPage2() {
        panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel2.add(createPanel2_1());

        Dimension d = panel2.getPreferredSize();

        if (d.width > width) {
            width = d.width;
        }
        if (d.height > height) {
            height = d.height;
        }
        IJ.log("widt" + d.width + "   " + panel2.getPreferredSize());

    }

    /**
     * Fitting-parameter box. Six rows with five components give one column, since (5 + 6 - 1) / 6
     * = 1, so the sixth row stays empty in both grids and labels still pair with fields.
     */
    JPanel createPanel2_1() {
        JPanel panel2_1 = new JPanel();
        panel2_1.setLayout(new FlowLayout(FlowLayout.LEFT));
        Border border = BorderFactory.createTitledBorder("QuickPALM parameters");
        panel2_1.setBorder(border);
        JPanel pane1prime = new JPanel();
       
         GridLayout gridLayout1 = new GridLayout(6, 1, 10, 10);
          pane1prime.setLayout(gridLayout1);
        JLabel labelSNR = new JLabel("Minimum SNR : ");
        pane1prime.add(labelSNR);
        labelSNR.setPreferredSize(d);
        JLabel labelFWHM = new JLabel("Maximum FWHM (in px) : ");
        pane1prime.add(labelFWHM);
        JLabel labelSymmetry = new JLabel("Minimum symmetry (%) : ");
        pane1prime.add(labelSymmetry);
        JLabel labelThreshold = new JLabel("Local Threshold : (% maximum intensity) : ");
        pane1prime.add(labelThreshold);
        JLabel labelMaxIter = new JLabel("Maximum iterations per frame : ");
        pane1prime.add(labelMaxIter);
      
        JPanel pane1second = new JPanel();
       
         pane1second.setLayout(gridLayout1);
        
        snr.setPreferredSize(d);
        pane1second.add(snr);
        pane1second.add(fwhm);
        pane1second.add(symmetry);
        pane1second.add(threshold);
        pane1second.add(iter);
        panel2_1.add(pane1prime);
        panel2_1.add(pane1second);
        return panel2_1;
    }
   

    /**
     * Same layout as createPanel2_1 without the titled border; since a Swing component has only
     * one parent, adding the shared fields here moves them out of any panel already holding them.
     */
    JPanel createPanel2_2() {
        JPanel panel2_2 = new JPanel();
        panel2_2.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        JPanel pane1prime = new JPanel();
       
         GridLayout gridLayout1 = new GridLayout(6, 1, 10, 10);
          pane1prime.setLayout(gridLayout1);
        JLabel labelSNR = new JLabel("Minimum SNR : ");
        pane1prime.add(labelSNR);
        labelSNR.setPreferredSize(d);
        JLabel labelFWHM = new JLabel("Maximum FWHM (in px) : ");
        pane1prime.add(labelFWHM);
        JLabel labelSymmetry = new JLabel("Minimum symmetry (%) : ");
        pane1prime.add(labelSymmetry);
        JLabel labelThreshold = new JLabel("Local Threshold : (% maximum intensity) : ");
        pane1prime.add(labelThreshold);
        JLabel labelMaxIter = new JLabel("Maximum iterations per frame : ");
        pane1prime.add(labelMaxIter);
      
        JPanel pane1second = new JPanel();
       
         pane1second.setLayout(gridLayout1);
        
        snr.setPreferredSize(d);
        pane1second.add(snr);
        pane1second.add(fwhm);
        pane1second.add(symmetry);
        pane1second.add(threshold);
        pane1second.add(iter);
        panel2_2.add(pane1prime);
        panel2_2.add(pane1second);
        return panel2_2;
    }

}
