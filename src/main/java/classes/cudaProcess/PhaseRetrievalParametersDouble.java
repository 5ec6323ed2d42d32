package classes.cudaProcess;

/**
 * Optical and numerical parameters of the GPU pupil model, in the conventions of
 * classes.ModelPhaseParametersGeneric: a size x size Fourier grid centred at size/2, pixel
 * xystep, the pupil disk of the frequencies below NA/wavelength (squared radius scaled by
 * weightSizePupil), and the defocus kz of the immersion index n.
 */
public class PhaseRetrievalParametersDouble {

    /** Side of the Fourier grid (FFT size) */
    public int size;
    /** Side of the PSF images that are computed (centred crop of the grid) */
    public int sizeoutput;
    /** Index of the MyCudaStream stream the computations use */
    public int stream;
    /** Order of the polynomial widths of GaussianPupil */
    public int orderGaussianPupil;

    public double xystep;
    public double zstep;
    public double wavelength;
    /** Refractive index of the immersion medium */
    public double n;
    public double NA;
    /** Scale of the squared pupil radius, as in ModelPhaseParametersGeneric */
    public double weightSizePupil;

    /** Pupil radius in grid pixels, NA / wavelength * size * xystep, before weightSizePupil */
    public double sizeRadiusRingPixel;
    /** Centre of the Fourier grid (the zero frequency before the FFT shift) */
    public int centerFourierImage;
    /** Grid coordinates [x][y] of the pupil points, in centred order */
    public int[][] disk2D;
    /** Number of pupil points */
    public int sizeDisk;

    /** Standard deviation (output pixels) of the Gaussian blur of the PSF; 0 = no blur */
    public double sigmaGaussianKernel = 0;
    /** Photon number and background of the fitted stack */
    public double A = 1, B = 0;
    /** Scale of the defocus term z * kz */
    public double weightZ = 1;
    /** Spare weight of the fits, not used by the model */
    public double weightTMP = 1;

    /**
     * @param size FFT size
     * @param sizeoutput size of the computed PSF images
     * @param stream MyCudaStream stream index
     * @param xystep pixel size (micrometers)
     * @param zstep distance between slices (micrometers)
     * @param wavelength emission wavelength (micrometers)
     * @param n refractive index of the immersion medium
     * @param NA numerical aperture
     * @param orderGaussianPupil order of the GaussianPupil width polynomials
     * @param weightSizePupil scale of the squared pupil radius (1 = NA / wavelength)
     */
    public PhaseRetrievalParametersDouble(int size, int sizeoutput, int stream, double xystep, double zstep, double wavelength, double n,
            double NA, int orderGaussianPupil, double weightSizePupil) {
        this.size = size;
        this.sizeoutput = sizeoutput;
        this.stream = stream;
        this.xystep = xystep;
        this.zstep = zstep;
        this.wavelength = wavelength;
        this.n = n;
        this.NA = NA;
        this.orderGaussianPupil = orderGaussianPupil;
        this.weightSizePupil = weightSizePupil;
        computeDisk();
    }

    /**
     * The same optics and fitted values on another grid and output size.
     */
    PhaseRetrievalParametersDouble(int size, int sizeoutput, PhaseRetrievalParametersDouble p) {
        this(size, sizeoutput, p.stream, p.xystep, p.zstep, p.wavelength, p.n, p.NA, p.orderGaussianPupil, p.weightSizePupil);
        sigmaGaussianKernel = p.sigmaGaussianKernel;
        A = p.A;
        B = p.B;
        weightZ = p.weightZ;
        weightTMP = p.weightTMP;
    }

    private void computeDisk() {
        centerFourierImage = size / 2;
        sizeRadiusRingPixel = NA / wavelength * size * xystep;
        double r2 = sizeRadiusRingPixel * sizeRadiusRingPixel * weightSizePupil;
        int count = 0;
        for (int i = 0; i < size; i++) {
            for (int ii = 0; ii < size; ii++) {
                if (dist2(i, ii) <= r2) {
                    count++;
                }
            }
        }
        sizeDisk = count;
        disk2D = new int[count][2];
        count = 0;
        for (int i = 0; i < size; i++) {
            for (int ii = 0; ii < size; ii++) {
                if (dist2(i, ii) <= r2) {
                    disk2D[count][0] = i;
                    disk2D[count][1] = ii;
                    count++;
                }
            }
        }
    }

    private double dist2(int i, int ii) {
        double x = i - centerFourierImage, y = ii - centerFourierImage;
        return x * x + y * y;
    }

    /**
     * Lateral frequencies (radians per micrometer) and defocus kz = 2 pi sqrt((n/wavelength)^2 -
     * f^2) of pupil point j: {kx, ky, kz}, as ModelPhaseParametersGeneric's kx, ky, kz.
     */
    double[] frequencies(int j) {
        double step = 1.0 / (xystep * size);
        double fx = (disk2D[j][0] - centerFourierImage) * step;
        double fy = (disk2D[j][1] - centerFourierImage) * step;
        double k = n / wavelength;
        double kz2 = k * k - fx * fx - fy * fy;
        return new double[] { 2 * Math.PI * fx, 2 * Math.PI * fy, kz2 >= 0 ? 2 * Math.PI * Math.sqrt(kz2) : 0 };
    }

    public double getweightZ() {
        return weightZ;
    }

    public void updateweightZ(double weightZ) {
        this.weightZ = weightZ;
    }

    public double getweightTMP() {
        return weightTMP;
    }

    public void updateweightTMP(double weightTMP) {
        this.weightTMP = weightTMP;
    }
}
