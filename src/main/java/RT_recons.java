/*
 * Opens an ImageJ window holding a grid of command buttons, one per label. Each click passes the
 * button's label to a new InterfaceActions, so dispatch depends only on the label text. The static
 * instance field tracks the open window: constructing again while it is set brings that window
 * forward instead. Both close and the window-closing event clear it, so a later construction
 * builds a fresh window.
 */
import ij.IJ;
import ij.gui.GUI;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

public class RT_recons extends PlugInFrame implements ActionListener {

    Panel panel;
    int previousID;
    /**
     * Set while a window is open; the constructor reads it to decide whether to build a window or
     * just raise the existing one.
     */
    static Frame instance;

    public RT_recons() {
        super("RT_recons");
        // A repeat construction returns here after super has already run, so no buttons are built
        // and only the existing window is raised.
        if (instance != null) {
            instance.toFront();
            return;
        }
        instance = this;
        // Forwards key presses in this window to the main ImageJ window so its keyboard shortcuts
        // keep working here.
        addKeyListener(IJ.getInstance());

        setLayout(new FlowLayout());
        panel = new Panel();
        panel.setLocation(0, 0);
        // With a nonzero row count GridLayout ignores the column count, so the 74 buttons below
        // fill 13 rows of 6 columns.
        panel.setLayout(new GridLayout(13, 3, 5, 5));
        addButton("open");
        addButton("test");
        addButton("test2");
        addButton("reconsRT");
        addButton("newParticleDetection");
        addButton("simulateParticleDualobj");
        addButton("scriptSimulation");
        addButton("recomputeM");
        addButton("Load Dual Images");
        addButton("Load Dual Images manually");

        addButton("fit Parameters from Basic method");
        addButton("dual Obj registration (beads)");
        addButton("dual Obj registration (localization)");
        addButton("dual Obj fit Parameters from Basic method");
        addButton("dual Obj Separated Images");
        addButton("dual Obj Compound Images");
        addButton("DriftCorrection");
        addButton("ConsecutiveParticleFusion");
        addButton("ConsecutiveParticleLocalization");
        addButton("render");
        addButton("render3D");
        addButton("testMinimizationPhotonCount");

        addButton("testFitAA");
        addButton("testLoadFitAA");
        addButton("testPhaseRetrieval");
        addButton("testPhaseFit");
        addButton("shiftImage2D");
        addButton("phaseFiltering");
        addButton("phase2Images");
        addButton("phaseOptimization_XY");
        addButton("phase2SimulatedStack");

        addButton("testPhaseGaussPupil");
        addButton("fuseConsecutivePSF");
        addButton("mickaelRegistration");
        addButton("testPhaseFitGeneric");

        addButton("GenericPhaseRetrievalNew");
        addButton("GenericMagnitudeRetrievalNew");
        addButton("GenericPhaseRetrievalZernike");
        addButton("GenericPhaseRetrievalZernikeGPUInitPhase");
        addButton("GenericPhaseRetrievalZernikeGPU");
        addButton("GPRZernikeGPUMultiCut");
        addButton("GPRZernikeGPUMultiCutLoading");
        addButton("GPRshow");
        addButton("driftStackCrossCorrel");
        addButton("particleLocalizationGPU");
        addButton("predetectionGPU");

        addButton("GSGPU");
        addButton("PSFgenerator");
        addButton("Zernike");
        addButton("addPoissonNoise");
        addButton("myMacro");
        addButton("converToPhotonsCounts");

        addButton("pairedTableRegistration");
        addButton("decompFFT");
        addButton("GenericPhaseRetrievalCRLB");
        addButton("GenericPhaseRetrieval");
        addButton("GenericPhaseRetrievalNewTEST");
        addButton("GenericPhaseTEST");
        addButton("fuseConsecutivePSF2");
        addButton("phase2SimulatedStackGeneric");
        addButton("detecte Particles Basic method");
        addButton("fit Parameters for special Z method");
        addButton("astig 2");
        addButton("astig 1");
        addButton("test2p");
        addButton("testY");
        addButton("testZ");
        addButton("START");
        addButton("extractDataSubPart");
        addButton("extractDataDriftSubPart");
        addButton("interface");
        addButton("Mynewinterface");
        addButton("testtest");
        addButton("Calibration");

        add(panel);

        // pack sizes the frame to the button grid first, because GUI.center needs the final size
        // to place the window in the middle of the screen.
        pack();
        GUI.center(this);
        show();

    }

    /**
     * An AWT Button's action command defaults to its label, so this string is exactly what
     * actionPerformed forwards; renaming a button changes the command it sends.
     */
    void addButton(String label) {
        Button b = new Button(label);
        b.addActionListener(this);
        panel.add(b);
    }

    void addTextComponent(String label) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String label = e.getActionCommand();
        if (label == null) {
            return;
        }
        // A new InterfaceActions is constructed for every click, with the label as its only input.
        new InterfaceActions(label);

    }

    @Override
    public void close() {
        // Clearing instance after closing lets the next construction build a new window rather
        // than raise a closed one.
        super.close();
        instance = null;
    }

    @Override
    public void processWindowEvent(WindowEvent e) {
        // The superclass handles the event first; clearing instance on WINDOW_CLOSING also covers
        // a close requested through the window's title bar.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            instance = null;
        }
    }

}
