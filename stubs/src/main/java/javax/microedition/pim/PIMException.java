/*
 * Stand-in for JSR 75 javax.microedition.pim.PIMException, which MicroEmulator
 * lacks.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String reason) {
        super(reason);
    }
}
