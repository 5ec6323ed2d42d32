package classes;

/**
 * Element type of FrameLocalization.loc; no member of it is used yet.
 */
public class PLocalization {
}
