/*
 * Computes, on one CUDA stream, a per-pixel response map of a square N×N image against a
 * dictionary of PSFs, one PSF per value of an evenly spaced range. The constructor builds index
 * tables for zero-padding, complex interleaving and a half-size circular shift, allocates every
 * device buffer, plans a double complex 2D FFT on a (2N)×(2N) grid, and precomputes each PSF's
 * normalised spectrum. setImage loads an image, applies the Anscombe transform and stores its
 * spectrum. convolveInFourierDomain combines that spectrum with each dictionary spectrum, inverts
 * it, and returns the modulus over the central N×N window. Calls go constructor, setImage,
 * convolveInFourierDomain (repeatable), then free, and every method reuses the same device scratch
 * buffers and the cudaResult field.
 */
package classes.cudaProcess;

import ij.IJ;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.jcufft.JCufft;
import jcuda.jcufft.cufftHandle;
import jcuda.jcufft.cufftResult;
import jcuda.jcufft.cufftType;
import jcuda.jcusparse.JCusparse;
import jcuda.jcusparse.cusparseIndexBase;
import jcuda.jcusparse.cusparseStatus;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaError;
import jcuda.runtime.cudaMemcpyKind;

public class Predetection {

    /**
     * Status of the most recent CUDA, cuFFT or cuSPARSE call that was stored; each is compared
     * with its own library's success constant, and setImage's return value reads whatever the last
     * stored call left here.
     */
    int cudaResult;

    /**
     * Double complex-to-complex 2D plan of (2N)×(2N), used in place on device_fftdata for every
     * forward and inverse transform; destroyed in free.
     */
    cufftHandle plan;

    /* Device memory pointers - JCUDA */
    Pointer device_fullImage;
    /**
     * Maps each of the N² image pixels, flattened row by row, to its slot in the centre of the
     * (2N)×(2N) grid; it is used to scatter into the padded buffer and to gather the central
     * window back out.
     */
    Pointer device_sparseIndexPadding;
    /**
     * Odd slots of the interleaved complex buffer: element k's imaginary part sits at 2k+1.
     */
    Pointer device_sparseIndexOdd;
    /**
     * Even slots of the interleaved complex buffer: element k's real part sits at 2k.
     */
    Pointer device_sparseIndexEven;
    /**
     * Half-size circular shift in both dimensions, always applied as a gather (out[k] =
     * in[table[k]]).
     */
    Pointer device_sparseIndexShift2D;
    Pointer device_fullImagePadded1;
    Pointer device_fullImagePadded2;
    /**
     * Interleaved complex buffer of 2·(2N)² doubles that serves as both input and output of every
     * FFT.
     */
    Pointer device_fftdata;
    Pointer device_tmp;
    Pointer device_realtmp;
    Pointer device_imagtmp;
    /**
     * Real and imaginary parts of the image spectrum, written by computeFFT and read by each pass
     * of convolveInFourierDomain.
     */
    Pointer device_realImageFourier;
    Pointer device_imagImageFourier;
    /**
     * One real and one imaginary (2N)² spectrum per range entry, filled by makeDictionnary.
     */
    Pointer device_dicReal[];
    Pointer device_dicImag[];

    /**
     * Host memory pointers
     */
    Pointer host_fullImage;
    Pointer host_dictionnary[];

    /**
     * Arrays that correspond to pointers
     */
    double[] fullImage, dictionnary[];

    /**
     * Dimensions
     */
    int width, height, totalSize, totalSizeUnpadded;

    /**
     * PSF generator sized N×N; it is freed at the end of makeDictionnary, so it only serves the
     * dictionary build.
     */
    DataPhase dparamFullImage;

    /**
     * Dictionary parameter values; its length sets the number of dictionary spectra and of result
     * maps.
     */
    public double[] range;

    /**
     * One flattened N² result per range entry, allocated once and overwritten by each
     * convolveInFourierDomain call.
     */
    double resvect[][];

    /**
     * Index passed to MyCudaStream to get this instance's stream and cuSPARSE handle.
     */
    int streamId;

    /**
     *
     * @param sizeFullImage
     *            Width (= height) of the image, doubled for the zero-padded FFT
     * @param dparam
     *            Parameters the PSF and the stream are taken from
     * @param mini
     *            First value of the dictionary range
     * @param maxi
     *            Upper bound of the dictionary range
     * @param step
     *            Step of the dictionary range
     */
    public Predetection( int sizeFullImage, DataPhase dparam , double mini, double maxi, double step) {

        streamId = dparam.getStream();
        // The FFT grid is twice the image width in each dimension, so the image sits inside a zero
        // border of N/2 on each side; for N=64, totalSize is 128²=16384 and totalSizeUnpadded is
        // 4096.
        final int sizeFullImageFFT = 2 * sizeFullImage;
        /* Signal and FFT dimension */
        totalSize = sizeFullImageFFT * sizeFullImageFFT;
        totalSizeUnpadded = sizeFullImage * sizeFullImage;
        /* We need to create dictionary ranges */
        int number = (int) Math.ceil((maxi - mini) / step);
        // With mini=0, maxi=1, step=0.3, (1−0)/0.3≈3.33 rounds up to 4 entries: 0, 0.3, 0.6, 0.9;
        // maxi equal to mini gives an empty range and no dictionary.
        range = new double[number];
        double z = mini;
        // Values come from repeated addition of step, so later entries can carry small
        // floating-point drift rather than exact mini+i·step.
        for (int i = 0; i < range.length; i++) {
            range[i] = z;
            z += step;
        }
        /* Results initialization */
        resvect = new double[range.length][totalSizeUnpadded];

        /*
         * Computing sparse masks for indexing
         */
        /* Needed to put full Image in padded format (with zero values outside) */
        final int[] sparseIndexPadding = new int[sizeFullImage * sizeFullImage];
        /*
         * Needed to interleave real image and imaginary (second set) with zeros (to complex)
         */
        final int[] sparseIndexOdd = new int[sizeFullImageFFT * sizeFullImageFFT];
        final int[] sparseIndexEven = new int[sizeFullImageFFT * sizeFullImageFFT];
        /*
         * Needed to shift image so as to retrieve correct view back
         */
        final int[] sparseIndexShift2D = new int[sizeFullImageFFT * sizeFullImageFFT];
        for (int i = 0; i < sizeFullImage; i++) {
            for (int ii = 0; ii < sizeFullImage; ii++) {
                // Offsets by N/2 in row and column; with N=4, M=8, pixel (0,0) maps to 2·8+2=18
                // and (3,3) to 5·8+5=45.
                sparseIndexPadding[i * sizeFullImage + ii] = (i + sizeFullImage / 2) * sizeFullImageFFT + (ii + sizeFullImage / 2);
            }
        }
        // For element 3, the real slot is 6 and the imaginary slot is 7.
        for (int i = 0; i < sizeFullImageFFT * sizeFullImageFFT; i++) {
            sparseIndexOdd[i] = i * 2 + 1;
            sparseIndexEven[i] = i * 2;
        }
        for (int i = 0; i < sizeFullImageFFT; i++) {
            for (int ii = 0; ii < sizeFullImageFFT; ii++) {
                // With M=8, output (0,0) reads input (4,4)=36 and (5,7) reads (1,3)=11; since M=2N
                // is always even, shifting by M/2 twice returns to the start, so one table serves
                // both directions.
                sparseIndexShift2D[i * sizeFullImageFFT + ii] = ((i + sizeFullImageFFT / 2) % sizeFullImageFFT) * sizeFullImageFFT
                        + (ii + sizeFullImageFFT / 2) % sizeFullImageFFT;
            }
        }

        // Put buffers on the device memory
        device_sparseIndexOdd = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_sparseIndexOdd, sizeFullImageFFT * sizeFullImageFFT * Sizeof.INT);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 0 " + cudaResult);
        }
        // These copies are asynchronous from local Java arrays; the stream synchronisation at the
        // end of the constructor waits for them before the dictionary build uses the tables.
        cudaResult = JCuda.cudaMemcpyAsync(device_sparseIndexOdd, Pointer.to(sparseIndexOdd), totalSize * Sizeof.INT,
                cudaMemcpyKind.cudaMemcpyHostToDevice, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 1 " + cudaResult);
        }

        device_sparseIndexEven = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_sparseIndexEven, sizeFullImageFFT * sizeFullImageFFT * Sizeof.INT);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 2 " + cudaResult);
        }
        cudaResult = JCuda.cudaMemcpyAsync(device_sparseIndexEven, Pointer.to(sparseIndexEven), totalSize * Sizeof.INT,
                cudaMemcpyKind.cudaMemcpyHostToDevice, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 3 " + cudaResult);
        }

        device_sparseIndexShift2D = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_sparseIndexShift2D, sizeFullImageFFT * sizeFullImageFFT * Sizeof.INT);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda4 " + cudaResult);
        }
        cudaResult = JCuda.cudaMemcpyAsync(device_sparseIndexShift2D, Pointer.to(sparseIndexShift2D), totalSize * Sizeof.INT,
                cudaMemcpyKind.cudaMemcpyHostToDevice, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda5 " + cudaResult);
        }

        device_sparseIndexPadding = new Pointer();
        // Only N² entries here, unlike the three other tables, which hold (2N)² entries.
        cudaResult = JCuda.cudaMalloc(device_sparseIndexPadding, totalSizeUnpadded * Sizeof.INT);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 6 " + cudaResult);
        }
        cudaResult = JCuda
                .cudaMemcpyAsync(device_sparseIndexPadding, Pointer.to(sparseIndexPadding), totalSizeUnpadded * Sizeof.INT,
                        cudaMemcpyKind.cudaMemcpyHostToDevice, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 7 " + cudaResult);
        }

        device_fullImage = new Pointer();
        // Holds the raw, then Anscombe-transformed, image in its unpadded N×N layout.
        cudaResult = JCuda.cudaMalloc(device_fullImage, sizeFullImage * sizeFullImage * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 8 " + cudaResult);
        }

        device_fullImagePadded1 = new Pointer();
        // The two padded buffers hold real values only: the first receives the centred image, the
        // second its shifted copy.
        cudaResult = JCuda.cudaMalloc(device_fullImagePadded1, totalSize * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 9 " + cudaResult);
        }

        device_fullImagePadded2 = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_fullImagePadded2, totalSize * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 10 " + cudaResult);
        }

        plan = new cufftHandle();
        // A failed plan or allocation is only logged; construction carries on with the remaining
        // steps.
        cudaResult = JCufft.cufftPlan2d(plan, sizeFullImageFFT, sizeFullImageFFT, cufftType.CUFFT_Z2Z);
        if (cudaResult != cufftResult.CUFFT_SUCCESS) {
            IJ.log("ERROR cuda 11 " + cudaResult);
        }
        // Binds the plan to the instance's stream so transforms queue behind the copies and
        // memsets issued on it.
        cudaResult = JCufft.cufftSetStream(plan, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cufftResult.CUFFT_SUCCESS) {
            IJ.log("ERROR cuda 12 " + cudaResult);
        }

        /* create PSF params */
        dparamFullImage = new DataPhase(sizeFullImage, sizeFullImage, dparam);

        /*
         * Allocate device temporary memory
         */

        device_realtmp = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_realtmp, totalSize * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 13 " + cudaResult);
        }

        device_tmp = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_tmp, totalSize * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 14 " + cudaResult);
        }

        device_imagtmp = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_imagtmp, totalSize * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 15 " + cudaResult);
        }

        device_realImageFourier = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_realImageFourier, totalSize * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 16 " + cudaResult);
        }

        device_imagImageFourier = new Pointer();
        cudaResult = JCuda.cudaMalloc(device_imagImageFourier, totalSize * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 17 " + cudaResult);
        }

        device_fftdata = new Pointer();
        // Twice totalSize because each complex element takes two doubles.
        cudaResult = JCuda.cudaMalloc(device_fftdata, totalSize * 2 * Sizeof.DOUBLE);
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR cuda 18 " + cudaResult);
        }
        // Waits for the queued index-table copies to finish before makeDictionnary reads the
        // tables.
        JCuda.cudaStreamSynchronize(MyCudaStream.getCudaStream_t(streamId));

        makeDictionnary();
    }

    /**
     * For each range value, computes a PSF, centres it in the padded grid, shifts it, FFTs it,
     * normalises it and splits it into device_dicReal[i] and device_dicImag[i], reusing the same
     * scratch buffers each time; the PSF generator is released afterwards. Each entry takes
     * 2·(2N)² doubles, 262144 bytes for N=64.
     */
    private void makeDictionnary() {

        device_dicReal = new Pointer[range.length];
        device_dicImag = new Pointer[range.length];

        for (int i = 0; i < range.length; i++) {
            IJ.log("range " + range[i]);
            // create memory
            device_dicReal[i] = new Pointer();
            device_dicImag[i] = new Pointer();
            // Allocated per entry inside the loop, so the dictionary size grows with the range
            // length and free must release each pair.
            cudaResult = JCuda.cudaMalloc(device_dicReal[i], totalSize * Sizeof.DOUBLE);
            if (cudaResult != cudaError.cudaSuccess) {
                IJ.log("ERROR cuda 19 " + cudaResult);
            }
            cudaResult = JCuda.cudaMalloc(device_dicImag[i], totalSize * Sizeof.DOUBLE);
            if (cudaResult != cudaError.cudaSuccess) {
                IJ.log("ERROR cuda 20 " + cudaResult);
            }
            /* Compute PSF */
            dparamFullImage.psf.computePSF(0.0, 0.0, 0.0, range[i]);
            /* Copy PSF to device */
            cudaResult = JCuda
                    .cudaMemcpyAsync(device_tmp, dparamFullImage.psf.getPointerPSF(), totalSizeUnpadded * Sizeof.DOUBLE,
                            cudaMemcpyKind.cudaMemcpyDeviceToDevice, MyCudaStream.getCudaStream_t(streamId));
            if (cudaResult != cudaError.cudaSuccess) {
                IJ.log("ERROR cuda 21 " + cudaResult);
            }
            // Waits until the N² PSF values have been copied into device_tmp before the padding
            // steps read it.
            JCuda.cudaStreamSynchronize(MyCudaStream.getCudaStream_t(streamId));

            /*
             * Prepare for FFT of the PSF
             */
            cudaResult = JCuda.cudaMemsetAsync(device_fftdata, 0, totalSize * 2 * Sizeof.DOUBLE, MyCudaStream.getCudaStream_t(streamId));
            if (cudaResult != cudaError.cudaSuccess) {
                IJ.log("ERROR cuda 22 " + cudaResult);
            }
            // Clearing is required on every pass: the padding scatter writes only the N² centre
            // slots, and fftdata's odd slots must be zero to act as imaginary parts, so stale
            // values from the previous PSF would otherwise remain.
            cudaResult = JCuda.cudaMemsetAsync(device_fullImagePadded1, 0,
                    totalSize * Sizeof.DOUBLE, MyCudaStream.getCudaStream_t(streamId));
            if (cudaResult != cudaError.cudaSuccess) {
                IJ.log("ERROR cuda 23 " + cudaResult);
            }
            cudaResult = JCuda.cudaMemsetAsync(device_fullImagePadded2, 0,
                    totalSize * Sizeof.DOUBLE, MyCudaStream.getCudaStream_t(streamId));
            if (cudaResult != cudaError.cudaSuccess) {
                IJ.log("ERROR cuda 24 " + cudaResult);
            }
            /* Make zero-padded */
            cudaResult = JCusparse.cusparseDsctr(MyCudaStream.getHandleCuSparse(streamId), totalSizeUnpadded, device_tmp, device_sparseIndexPadding,
                    device_fullImagePadded1, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            // The scatter just above wrote padded1[padding[k]] = tmp[k], placing the PSF in the
            // centre of the zeroed grid.
            if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
                IJ.log("ERROR cuda 25 " + cudaResult);
            }

            /* shift to correct the view */
            cudaResult = JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fullImagePadded1, device_fullImagePadded2,
                    device_sparseIndexShift2D, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            // The gather just above set padded2[k] = padded1[shift[k]], so the grid centre (M/2,
            // M/2) moves to index 0.
            if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
                IJ.log("ERROR cuda 26 " + cudaResult);
            }
            /* interleaved real and imaginary (zero imaginaires) */
            cudaResult = JCusparse.cusparseDsctr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fullImagePadded2, device_sparseIndexEven,
                    device_fftdata, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            // Only even slots were written, so each element becomes real with a zero imaginary
            // part.
            if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
                IJ.log("ERROR cuda 27 " + cudaResult);
            }

            /* compute fft */
            cudaResult = JCufft.cufftExecZ2Z(plan, device_fftdata, device_fftdata, JCufft.CUFFT_FORWARD);
            // cuFFT transforms are unscaled, so a forward then inverse pass would multiply values
            // by totalSize.
            if (cudaResult != cufftResult.CUFFT_SUCCESS) {
                IJ.log("ERROR cuda 28 " + cudaResult);
            }

            /* Compute unitary transform for Parseval */
            MyVecDouble.divScalar(MyCudaStream.getCUstream(streamId), 2 * totalSize, device_fftdata, device_fftdata, Math.sqrt(totalSize));

            /* remove zeros and put real and Imag to different pointers */

            cudaResult = JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fftdata, device_dicReal[i],
                    device_sparseIndexEven, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            // The division before this check scales all 2·(2N)² doubles by sqrt(totalSize), 128
            // for N=64, so forward and inverse together return the input and energies agree by
            // Parseval; the gathers then copy even slots to dicReal[i] and odd slots to
            // dicImag[i].
            if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
                IJ.log("ERROR cuda 29 " + cudaResult);
            }

            cudaResult = JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fftdata, device_dicImag[i],
                    device_sparseIndexOdd, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
                IJ.log("ERROR cuda 30 " + cudaResult);
            }
        }

        // release the PSF parameters
        dparamFullImage.free();
    }

    /**
     * This function initializes the image
     *
     * @param image
     * @return true when it is finished
     */
    public boolean setImage(double[][] image) {

        // Rows become width and columns height; an empty outer array throws on image[0].
        width = image.length;
        height = image[0].length;

        // Both checks only log, and processing continues with the given data.
        if (width != height) {
            IJ.log("OOPS: problems are coming: image should be squared");
        }
        // A larger image throws ArrayIndexOutOfBoundsException in the flatten loop below, while a
        // smaller one leaves trailing zeros in fullImage.
        if ((width * height) != totalSizeUnpadded) {
            IJ.log("OOPS: problems are coming: image size should be set for FFT first");
        }

        /* allocate temporal memory */
        fullImage = new double[totalSizeUnpadded];

        // Row-major flattening puts pixel (i, ii) at i·height+ii, matching the i·N+ii layout that
        // the padding table expects.
        int j = 0;
        for (int i = 0; i < width; i++) {
            for (int ii = 0; ii < height; ii++) {
                fullImage[j++] = image[i][ii];
            }
        }

        /* Put buffers on device */
        host_fullImage = Pointer.to(fullImage);

        // Waits for any pending work on the stream before device_fullImage is overwritten.
        cudaResult = JCuda.cudaStreamSynchronize(MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != 0) {
            IJ.log("ERROR synchro cuda 0 " + cudaResult + "  " + totalSizeUnpadded);
        }

        cudaResult = JCuda.cudaMemcpyAsync(device_fullImage, host_fullImage, totalSizeUnpadded * Sizeof.DOUBLE,
                cudaMemcpyKind.cudaMemcpyHostToDevice, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != 0) {
            IJ.log("ERROR cumemcpy cuda 0 " + cudaResult + "  " + totalSizeUnpadded);
        }
        // Ensures the host-to-device copy is finished before the device-side transform starts and
        // before fullImage can be replaced by the next call.
        JCuda.cudaStreamSynchronize(MyCudaStream.getCudaStream_t(streamId));

        /* Anscombe transform */
        MyVecDouble.addScalar(MyCudaStream.getCUstream(streamId), totalSizeUnpadded, device_fullImage, device_fullImage, 3.0 / 8.0);
        // Together with the add before and the doubling after, each pixel x becomes 2·sqrt(x+3/8);
        // x=0 gives about 1.225 and x=1 about 2.345.
        MyVecDouble.sqrt(MyCudaStream.getCUstream(streamId), totalSizeUnpadded, device_fullImage, device_fullImage);
        MyVecDouble.mulScalar(MyCudaStream.getCUstream(streamId), totalSizeUnpadded, device_fullImage, device_fullImage, 2.0);

        /* Make FFT */
        computeFFT();

        // cudaResult here holds the status of the last imaginary gather in computeFFT, where
        // cuSPARSE success is 0, so earlier failures show up only in the log.
        return cudaResult == 0;
    }

    /**
     * Runs the same pad, shift, interleave, forward FFT and normalise steps as the dictionary
     * build, but on device_fullImage, leaving the spectrum in device_realImageFourier and
     * device_imagImageFourier; it overwrites fftdata and both padded buffers.
     */
    private void computeFFT() {

        /*
         * Prepare for FFT of the image
         */
        cudaResult = JCuda.cudaMemsetAsync(device_fftdata, 0, totalSize * 2 * Sizeof.DOUBLE, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR memset cuda 0");
        }
        // Clearing is needed for the same reason as in the dictionary build: the scatters write
        // only part of each buffer.
        cudaResult = JCuda.cudaMemsetAsync(device_fullImagePadded1, 0, totalSize * Sizeof.DOUBLE, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR memset cuda 1");
        }
        cudaResult = JCuda.cudaMemsetAsync(device_fullImagePadded2, 0, totalSize * Sizeof.DOUBLE, MyCudaStream.getCudaStream_t(streamId));
        if (cudaResult != cudaError.cudaSuccess) {
            IJ.log("ERROR memset cuda 2");
        }
        /* Make zero-padded */
        cudaResult = JCusparse.cusparseDsctr(MyCudaStream.getHandleCuSparse(streamId), totalSizeUnpadded, device_fullImage, device_sparseIndexPadding,
                device_fullImagePadded1, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        // Checks the scatter that placed the N² image pixels into the centre of the zeroed grid.
        if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
            IJ.log("ERROR cusparseDgthr cuda 3");
        }
        /* shift to correct the view */
        cudaResult = JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fullImagePadded1, device_fullImagePadded2,
                device_sparseIndexShift2D, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        // Checks the gather that moved the grid centre to index 0.
        if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
            IJ.log("ERROR cusparseDgthr cuda 4");
        }
        /* interleaved real and imaginary (zero imaginaires) */
        cudaResult = JCusparse.cusparseDsctr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fullImagePadded2, device_sparseIndexEven,
                device_fftdata, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
            IJ.log("ERROR cusparseDgthr cuda 5");
        }

        /* compute fft */
        cudaResult = JCufft.cufftExecZ2Z(plan, device_fftdata, device_fftdata, JCufft.CUFFT_FORWARD);
        // Transform in place; the imaginary inputs are zero from the memset.
        if (cudaResult != cufftResult.CUFFT_SUCCESS) {
            IJ.log("ERROR fft cuda 6");
        }

        /* Compute unitary transform for Parseval */
        MyVecDouble.divScalar(MyCudaStream.getCUstream(streamId), 2 * totalSize, device_fftdata, device_fftdata, Math.sqrt(totalSize));

        /* remove zeros and put real and Imag to different pointers */

        cudaResult = JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fftdata, device_realImageFourier,
                device_sparseIndexEven, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        // After dividing by sqrt(totalSize) for a unitary transform, the even slots give the real
        // spectrum.
        if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
            IJ.log("ERROR cusparseDgthr cuda 7");
        }
        // The odd slots give the imaginary spectrum.
        cudaResult = JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fftdata, device_imagImageFourier,
                device_sparseIndexOdd, cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
        if (cudaResult != cusparseStatus.CUSPARSE_STATUS_SUCCESS) {
            IJ.log("ERROR cusparseDgthr cuda 8");
        }

    }
    /**
     * Convolution in Fourier Domain and Computes Standard Deviation - Using Parseval Identity (just using the center of the image)
     */
    public double[][] convolveInFourierDomain() {

        // Per element, realtmp = dR·iR + dI·iI and imagtmp = dR·iI − dI·iR, i.e. the image
        // spectrum times the complex conjugate of the dictionary spectrum; image 1+2i with
        // dictionary 3+4i gives 3+8=11 and 6−4=2, matching (1+2i)(3−4i)=11+2i.
        for (int i = 0; i < range.length; i++) {

            /* Real part of multiplication first */
            MyVecDouble.mul(MyCudaStream.getCUstream(streamId), totalSize, device_tmp, device_dicImag[i], device_imagImageFourier);
            MyVecDouble.mul(MyCudaStream.getCUstream(streamId), totalSize, device_realtmp, device_dicReal[i], device_realImageFourier);
            // device_tmp holds dI·iI from the line before and is free to reuse after this add.
            MyVecDouble.add(MyCudaStream.getCUstream(streamId), totalSize, device_realtmp, device_realtmp, device_tmp);

            /* Imag part of multiplication */
            MyVecDouble.mul(MyCudaStream.getCUstream(streamId), totalSize, device_tmp, device_dicReal[i], device_imagImageFourier);
            MyVecDouble.mul(MyCudaStream.getCUstream(streamId), totalSize, device_imagtmp, device_dicImag[i], device_realImageFourier);
            // device_tmp now holds dR·iI, and imagtmp is overwritten with tmp minus dI·iR.
            MyVecDouble.sub(MyCudaStream.getCUstream(streamId), totalSize, device_imagtmp, device_tmp, device_imagtmp);

            /* interleaved convolved real and imaginary */
            JCusparse.cusparseDsctr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_realtmp, device_sparseIndexEven, device_fftdata,
                    cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            // Between the two scatters every even and odd slot of fftdata is written, so no
            // clearing is needed before the inverse transform.
            JCusparse.cusparseDsctr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_imagtmp, device_sparseIndexOdd, device_fftdata,
                    cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);

            /* inverse FFT */
            JCufft.cufftExecZ2Z(plan, device_fftdata, device_fftdata, JCufft.CUFFT_INVERSE);

            /* Compute unitary transform for Parseval */
            MyVecDouble.divScalar(MyCudaStream.getCUstream(streamId), 2 * totalSize, device_fftdata, device_fftdata, Math.sqrt(totalSize));

            /* remove zeros and put real and Imag to different pointers and shift */
            JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fftdata, device_realtmp, device_sparseIndexEven,
                    cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            // Splits the normalised inverse result into real (realtmp) and imaginary (imagtmp)
            // parts.
            JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_fftdata, device_imagtmp, device_sparseIndexOdd,
                    cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            // Undoes the half-size shift on the real part into device_tmp.
            JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_realtmp, device_tmp, device_sparseIndexShift2D,
                    cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);

            /* compute variance */
            MyVecDouble.mul(MyCudaStream.getCUstream(streamId), totalSize, device_realtmp, device_tmp, device_tmp);
            // The real part has already been squared into realtmp, so device_tmp can now take the
            // shifted imaginary part.
            JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSize, device_imagtmp, device_tmp, device_sparseIndexShift2D,
                    cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);
            MyVecDouble.mul(MyCudaStream.getCUstream(streamId), totalSize, device_imagtmp, device_tmp, device_tmp);
            // device_tmp = re² + im², the squared modulus at every grid point.
            MyVecDouble.add(MyCudaStream.getCUstream(streamId), totalSize, device_tmp, device_realtmp, device_imagtmp);

            // Gathers the N² central values back to the image layout into the first N² entries of
            // realtmp.
            JCusparse.cusparseDgthr(MyCudaStream.getHandleCuSparse(streamId), totalSizeUnpadded, device_tmp, device_realtmp, device_sparseIndexPadding,
                    cusparseIndexBase.CUSPARSE_INDEX_BASE_ZERO);

            /* Standard deviation on the device */
            MyVecDouble.sqrt(MyCudaStream.getCUstream(streamId), totalSizeUnpadded, device_realtmp, device_realtmp);

            /* Copy to host */
            JCuda.cudaMemcpyAsync(Pointer.to(resvect[i]), device_realtmp, totalSizeUnpadded * Sizeof.DOUBLE, cudaMemcpyKind.cudaMemcpyDeviceToHost,
                    MyCudaStream.getCudaStream_t(streamId));
            // Blocks until resvect[i] is filled, so each returned row is complete when the loop
            // moves on.
            JCuda.cudaStreamSynchronize(MyCudaStream.getCudaStream_t(streamId));
        }
        // Returns the same array object on every call, so a caller keeping it sees the next call's
        // values.
        return resvect;
    }

    /**
     * Releases every device buffer, each dictionary pair and the FFT plan; the PSF generator was
     * already released in makeDictionnary, and the instance cannot be used afterwards.
     */
    public void free() {
        IJ.log("free predetection");
        /* device memory pointers */
        JCuda.cudaFree(device_realtmp);
        JCuda.cudaFree(device_imagtmp);
        JCuda.cudaFree(device_tmp);
        JCuda.cudaFree(device_realImageFourier);
        JCuda.cudaFree(device_fullImagePadded1);
        JCuda.cudaFree(device_fullImagePadded2);
        JCuda.cudaFree(device_sparseIndexPadding);
        JCuda.cudaFree(device_sparseIndexEven);
        JCuda.cudaFree(device_sparseIndexOdd);
        JCuda.cudaFree(device_sparseIndexShift2D);
        JCuda.cudaFree(device_imagImageFourier);
        /* Dictionary */
        for (int i = 0; i < range.length; i++) {
            // The null check stands for a dictionary array that was never created.
            if (device_dicReal != null) {
                JCuda.cudaFree(device_dicReal[i]);
                JCuda.cudaFree(device_dicImag[i]);
            }
        }
        JCuda.cudaFree(device_fullImage);
        JCuda.cudaFree(device_fftdata);
        // cufftPlan
        JCufft.cufftDestroy(plan);
        // Clears the reference once the plan is destroyed.
        plan = null;
    }
}
