/*
 * Stand-in for JSR 75 javax.microedition.pim.PIMList, which MicroEmulator
 * lacks: only the members PicoSMS calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
