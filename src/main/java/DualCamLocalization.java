/**
 * Declares a public class that so far holds no fields or methods.
 */
public class DualCamLocalization {

}
