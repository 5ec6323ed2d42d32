/*
 * Declares a public class that has no fields, constructors or methods.
 */
package classes.VelriZa;

public class SimulationSphere {}
