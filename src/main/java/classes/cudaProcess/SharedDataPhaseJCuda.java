/*
 * Declares an empty public class with no fields or methods.
 */
package classes.cudaProcess;

public class SharedDataPhaseJCuda {
}
