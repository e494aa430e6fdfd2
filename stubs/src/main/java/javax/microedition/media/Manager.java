/*
 * Stand-in for JSR 135 javax.microedition.media.Manager, found before
 * MicroEmulator's own (classpath order, see the README's "Stand-ins"). The locators
 * "capture://video" and "capture://image" give the phone's camera
 * (stubs.camera.Camera); every other locator gets null, as from
 * MicroEmulator's Manager. Only the member PicoSMS calls.
 */
package javax.microedition.media;

import java.io.IOException;

import stubs.camera.Camera;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator) || "capture://image".equals(locator)) {
            return new Camera();
        }
        return null;
    }
}
