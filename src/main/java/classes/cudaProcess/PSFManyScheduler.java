package classes.cudaProcess;

import jcuda.Pointer;

/**
 * Gathers the PSF requests of concurrent workers (one slot each) and computes them in one batch
 * of a many-slot PSFPhaseJCudaDouble. A request waits until numberPSFToCompute requests are in,
 * then the last one in computes the batch and all of them go on. Workers with nothing to compute
 * take themselves out of the count (decrementNumberPSFToCompute) so the others don't wait for
 * them.
 */
public class PSFManyScheduler {

    PSFPhaseJCudaDouble psfMany;
    int numberPSFToCompute;
    int requests = 0;
    /** Batches computed so far; a waiting request goes on when it changes */
    long batch = 0;
    int nextSlot = 0;

    public PSFManyScheduler(PSFPhaseJCudaDouble psfMany) {
        this.psfMany = psfMany;
        numberPSFToCompute = psfMany.many;
    }

    /**
     * A free slot for a new worker (slots 0 to many-1, then -1).
     */
    public synchronized int newSlot() {
        return nextSlot < psfMany.many ? nextSlot++ : -1;
    }

    /**
     * Every slot takes part in the next batches.
     */
    public synchronized void resetNumberPSFToCompute() {
        numberPSFToCompute = psfMany.many;
    }

    /**
     * One slot less takes part; the batch starts if the others are all in.
     */
    public synchronized void decrementNumberPSFToCompute() {
        numberPSFToCompute--;
        if (requests > 0 && requests >= numberPSFToCompute) {
            computeBatch();
        }
    }

    /**
     * The PSF of a slot at (x, y), defocus z + zParticle, computed with the other slots'
     * requests; returns its device buffer (sizeoutput^2 doubles), valid until this slot's next
     * request.
     */
    public synchronized Pointer computePSF(int slot, double x, double y, double z, double zParticle) {
        psfMany.setPosition(slot, x, y, z, zParticle);
        requests++;
        if (requests >= numberPSFToCompute) {
            computeBatch();
        } else {
            long mine = batch;
            boolean interrupted = false;
            while (batch == mine) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return psfMany.getPointerPSF(slot);
    }

    private void computeBatch() {
        psfMany.compute();
        requests = 0;
        batch++;
        notifyAll();
    }
}
