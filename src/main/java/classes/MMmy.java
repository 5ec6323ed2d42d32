/*
 * Abstract base that adds nothing to Micro-Manager's MMPlugin interface.
 */
package classes;

import org.micromanager.api.MMPlugin;

public abstract class MMmy implements MMPlugin{
   
}
