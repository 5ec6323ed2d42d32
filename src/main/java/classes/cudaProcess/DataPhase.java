package classes.cudaProcess;

import classes.FileVectorLoader;

import ij.IJ;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A pupil phase and what computes with it on the GPU: the parameters (param), the Zernike
 * coefficients of the phase (phaseZer), the PSF of one position (psf) and, after setMany, the
 * PSFs of many positions at once (psf_fMany) with the scheduler that batches the workers'
 * requests (modelMany). save/DataPhase(int) write and read the phase as a text file of
 * parameters and Zernike coefficients, so it can be read back on any FFT size.
 */
public class DataPhase {

    public PhaseRetrievalParametersDouble param;
    public ZernikePhaseDouble phaseZer;
    public PSFPhaseJCudaDouble psf;
    public PSFPhaseJCudaDouble psf_fMany;
    public PSFManyScheduler modelMany;
    int many = 0;

    /**
     * Reads a phase saved by save(String), asking for the file, on an FFT grid of sizeFFT (PSFs
     * of sizeFFT x sizeFFT until setSizeoutput).
     */
    public DataPhase(int sizeFFT) {
        String path = FileVectorLoader.chooseLoadingPath("Please, select a phase file (saved by the GPU phase retrieval)");
        if (path == null) {
            throw new IllegalArgumentException("no phase file chosen");
        }
        DataPhase d = read(path, sizeFFT);
        param = d.param;
        phaseZer = d.phaseZer;
        init();
    }

    /**
     * The phase of dp on another FFT size and output size (same optics, same coefficients).
     */
    public DataPhase(int sizeFFT, int sizeoutput, DataPhase dp) {
        param = new PhaseRetrievalParametersDouble(sizeFFT, sizeoutput, dp.param);
        phaseZer = new ZernikePhaseDouble(param, dp.phaseZer.a.length, dp.phaseZer.numCoef);
        System.arraycopy(dp.phaseZer.a, 0, phaseZer.a, 0, phaseZer.a.length);
        init();
    }

    /**
     * A flat phase on zernikeCoefNumber Zernike polynomials, all of them fitted.
     */
    public DataPhase(int sizeFFT, int sizeoutput, int stream, double xystep, double zstep, double wavelength, double n, double NA,
            double weightSizePupil, int zernikeCoefNumber) {
        this(sizeFFT, sizeoutput, stream, xystep, zstep, wavelength, n, NA, weightSizePupil, zernikeCoefNumber, zernikeCoefNumber);
    }

    /**
     * A flat phase on zernikeCoefNumber Zernike polynomials, of which the fits walk through the
     * first numCoef.
     */
    public DataPhase(int sizeFFT, int sizeoutput, int stream, double xystep, double zstep, double wavelength, double n, double NA,
            double weightSizePupil, int zernikeCoefNumber, int numCoef) {
        param = new PhaseRetrievalParametersDouble(sizeFFT, sizeoutput, stream, xystep, zstep, wavelength, n, NA, 1, weightSizePupil);
        phaseZer = new ZernikePhaseDouble(param, zernikeCoefNumber, numCoef);
        init();
    }

    /**
     * Parameters and coefficients only, no device buffers.
     */
    DataPhase(PhaseRetrievalParametersDouble param, ZernikePhaseDouble phaseZer) {
        this.param = param;
        this.phaseZer = phaseZer;
    }

    private void init() {
        psf = new PSFPhaseJCudaDouble(param, 1);
        psf.updatePhase(phaseZer.computeCombination());
        if (many > 0) {
            setMany(many);
        }
    }

    public int getStream() {
        return param.stream;
    }

    /**
     * Size of the computed PSFs (centred crop of the FFT grid).
     */
    public void setSizeoutput(int sizeoutput) {
        param.sizeoutput = sizeoutput;
        psf.free();
        if (psf_fMany != null) {
            psf_fMany.free();
            psf_fMany = null;
        }
        init();
    }

    /**
     * Prepares psf_fMany and modelMany for many concurrent PSF requests.
     */
    public void setMany(int many) {
        this.many = many;
        if (psf_fMany != null) {
            psf_fMany.free();
        }
        psf_fMany = new PSFPhaseJCudaDouble(param, many);
        psf_fMany.updatePhase(phaseZer.computeCombination());
        modelMany = new PSFManyScheduler(psf_fMany);
    }

    public void free() {
        psf.free();
        if (psf_fMany != null) {
            psf_fMany.free();
        }
    }

    /**
     * Writes the parameters and the Zernike coefficients to a text file (nothing if path is
     * null, i.e. the user cancelled).
     */
    public void save(String path) {
        if (path == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("xystep", "" + param.xystep);
        p.setProperty("zstep", "" + param.zstep);
        p.setProperty("wavelength", "" + param.wavelength);
        p.setProperty("n", "" + param.n);
        p.setProperty("NA", "" + param.NA);
        p.setProperty("weightSizePupil", "" + param.weightSizePupil);
        p.setProperty("orderGaussianPupil", "" + param.orderGaussianPupil);
        p.setProperty("sigmaGaussianKernel", "" + param.sigmaGaussianKernel);
        p.setProperty("weightZ", "" + param.weightZ);
        p.setProperty("weightTMP", "" + param.weightTMP);
        p.setProperty("A", "" + param.A);
        p.setProperty("B", "" + param.B);
        p.setProperty("zernikeCoefNumber", "" + phaseZer.a.length);
        p.setProperty("numCoef", "" + phaseZer.numCoef);
        for (int i = 0; i < phaseZer.a.length; i++) {
            p.setProperty("zernike" + i, "" + phaseZer.a[i]);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            p.store(out, "pupil phase (classes.cudaProcess.DataPhase)");
            IJ.log("phase saved in " + path);
        } catch (IOException e) {
            IJ.log("ERROR saving the phase in " + path + ": " + e);
        }
    }

    /**
     * Parameters and coefficients of a file written by save, on an FFT grid of sizeFFT (output
     * size sizeFFT, stream 0); no device buffers.
     */
    static DataPhase read(String path, int sizeFFT) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read the phase file " + path + ": " + e);
        }
        PhaseRetrievalParametersDouble param = new PhaseRetrievalParametersDouble(sizeFFT, sizeFFT, 0, number(p, "xystep"), number(p, "zstep"),
                number(p, "wavelength"), number(p, "n"), number(p, "NA"), (int) number(p, "orderGaussianPupil"), number(p, "weightSizePupil"));
        param.sigmaGaussianKernel = number(p, "sigmaGaussianKernel");
        param.weightZ = number(p, "weightZ");
        param.weightTMP = number(p, "weightTMP");
        param.A = number(p, "A");
        param.B = number(p, "B");
        ZernikePhaseDouble z = new ZernikePhaseDouble(param, (int) number(p, "zernikeCoefNumber"), (int) number(p, "numCoef"));
        for (int i = 0; i < z.a.length; i++) {
            z.a[i] = number(p, "zernike" + i);
        }
        return new DataPhase(param, z);
    }

    private static double number(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null) {
            throw new IllegalArgumentException("phase file without " + key);
        }
        return Double.parseDouble(v.trim());
    }
}
